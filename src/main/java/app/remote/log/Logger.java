/*
 * Process-wide logger that writes each record to logcat and, when file logging is on, posts it to
 * a LogHandler on a background looper. debug formats the message, prefixes the timestamp, caller
 * class and line, and thread, and dispatches it under a lock. LogHandler buffers lines and appends
 * them to a per-day file log_yyyy-MM-dd.log in config.dirPath, switching files once the stored day
 * end has passed and writing a version header whenever a file is opened. Opening a file first
 * deletes the oldest log files beyond maxFiles.
 */
package app.remote.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <pre>
 * 日志模块
 * </pre>
 */
public class Logger implements Serializable{
  public String tag = "ULogger";
  /**
   * Created lazily; getInstance is synchronized so concurrent first calls share one object.
   */
  public static Logger instance = null;

  public Context context;

  public LogConfig config;

  /**
   * fileHandler must be non-null whenever this is true, since sendToFileHandler posts to it
   * without a check.
   */
  public boolean fileEnabled = false;
  public LogHandler fileHandler;
  public File logFile;

  /**
   * Static, so every instance shares the level that initLog copies in here.
   */
  public static int consoleLevel = Log.VERBOSE;

  public static int fileLevel = Log.INFO;

  /**
   * Formatting and dispatch happen under this lock, so lines from different threads reach the file
   * queue and logcat in the same order.
   */
  public Lock lock;

  /**
   * Starts at 0, so the first handled message always counts as a new day.
   */
  public long dayEndMillis = 0; //天结束的毫秒数

  public Logger() {
    this.lock = new ReentrantLock();
  }

  public synchronized static Logger getInstance() {
    if (instance == null) {
      instance = new Logger();
    }

    return instance;
  }

  public void sendToFileHandler(int level,String text){
    // For example, with fileLevel INFO (4) a DEBUG (3) line is not written to the file.
    if(!fileEnabled || level < fileLevel){
      return;
    }
    Message msg = fileHandler.obtainMessage(1,text);
    fileHandler.sendMessage(msg);
  }

  public void debug(String format, Object... args){
    // The console level also gates the file: a debug line is dropped entirely when consoleLevel is
    // above DEBUG, whatever fileLevel is.
    if (consoleLevel > Log.DEBUG) {
      return;
    }

    lock.lock();
    try {
      String msg = formatMessage(format, args);
      msg = formatRecord(msg);
      sendToFileHandler(Log.DEBUG,msg);
      Log.d(tag, msg);
    } finally {
      lock.unlock();
    }

  }

  public final String formatRecord(String msg) {
    StackTraceElement callStackTrace = null;
    // Skips native frames, Thread frames (getStackTrace itself) and Logger frames, so the first
    // frame left is the code that called the logger.
    StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
    if (stacks != null) {
      for (StackTraceElement stack : stacks) {
        if (stack.isNativeMethod()) {
          continue;
        }

        if (stack.getClassName().equals(Thread.class.getName())) {
          continue;
        }

        if (stack.getClassName().equals(Logger.class.getName())) {
          continue;
        }

        callStackTrace = stack;
        break;
      }
    }

    long id = Thread.currentThread().getId();
    String name = Thread.currentThread().getName();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
    String date = sdf.format(new Date());
    // The result reads "<date> - [Class:line] - <threadId>-<threadName> - <msg>"; without a caller
    // frame only the date is prefixed.
    if (callStackTrace != null) {
      msg = "[" + callStackTrace.getClassName() + ":" + callStackTrace.getLineNumber() + "]"
              + " - " + String.valueOf(id) + "-" + name
              + " - " + msg;
    }
    return date + " - " + msg;
  }

  public final String formatMessage(String format, Object... args) {
    if (format == null) {
      return "null log format";
    }
    String msg = null;
    try {
      // A format that does not fit its arguments, such as "100%" or "%d" given a string, falls
      // back to the raw format text.
      msg = String.format(format, args);
    } catch (Exception e) {
      msg = format;
    }
    return msg;
  }

  public final class LogHandler extends Handler {
    public int maxBufferSize;
    public StringBuffer sb;

    public LogHandler(Looper looper, int bufferSize) {
      super(looper);
      this.maxBufferSize = bufferSize;
      this.sb = new StringBuffer(bufferSize);
    }

    @Override
    public void handleMessage(Message msg) {
      //判断此刻是否是过期的logFile
      if(dayEndMillis < System.currentTimeMillis()){
        Log.d(tag, "this is new day log.");
        // Clearing the file makes prepareLogFile open the file for the new date.
        logFile = null;
      }
      int type = msg.what;
      String content = (String) msg.obj;
      if (TextUtils.isEmpty(content) && sb.length() == 0) {
        return;
      }
      // True only when a file was just opened, so the version header goes into the buffer ahead of
      // the line.
      boolean needWriteConfig = prepareLogFile();
      if (needWriteConfig) {
        sb.append(getVersionInfo(context)).append("\n");
      }

      // 将消息字符串放入buffer
      if (TextUtils.isEmpty(content) == false) {
        sb.append(content);
        sb.append("\n");
      }

      // 超出缓存上限时直接清空数据
      if (type == 1 && sb.length() > this.maxBufferSize) {
        sb.setLength(0);
        Log.d(tag, "Clear cache");
        return;
      }

      // 保存
      synchronized (this) {
        if (logFile == null) {
          Log.e(tag, "mLogFile == null");
          return;
        }
        if (sb.length() == 0) {
          Log.e(tag, "sb.length() == 0");
          return;
        }
        // Usually false, because the call above already opened the file; true only if the file
        // vanished in between.
        boolean needWriteVersion = prepareLogFile();
        BufferedWriter writer = null;
        try {
          writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile, true)));
          if (needWriteVersion) {
            writer.write(getVersionInfo(context));
            writer.write("\n");
          }
          String logMsg = sb.toString();
          // Cleared before writing, so a failed write loses these lines instead of retrying them.
          sb.setLength(0); // 清空Buffer
          writer.write(logMsg);
          writer.flush();
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        finally {
          if (writer != null) {
            try {
              writer.close();
            }
            catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
      }
    }
    /**
     * 创建日志文件，并获取日志版本标识，true(新创建)，false
     */
    public boolean prepareLogFile() {
      // Does nothing and returns false while the current file still exists.
      if (logFile == null || !logFile.exists()) {
        //查找文件，目的是为了删除超出数量的多余的文件
        File dir = new File(config.dirPath);
        //获取文件夹下面的log .log文件的File数组
        File[] fs;
        // 判断目录下文件个数是否超出最大限制，若超出，则删除最旧的文件
        if (dir.exists() && (fs = dir.listFiles(logFileFilter)) != null && fs.length != 0
                && fs.length >= config.maxFiles) {
          // Frees one slot for the new file, e.g. maxFiles 10 with 12 files removes 3, oldest date
          // first.
          int removeFiles = fs.length - config.maxFiles;
          removeFiles += 1;
          List<File> fList = Arrays.asList(fs);
          Collections.sort(fList, fileComparator);
          for(int i = 0; i <removeFiles; i++){
            fList.get(i).delete();
          }
        }
        String dirPath = config.dirPath;
        //获取系统时间
        String nowTime = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis());
        //获取格式化器
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh-mm-ss");
        //yyyy-MM-dd hh-mm-ss转毫秒数
        try {
          // On a ParseException dayEndMillis keeps its earlier value.
          dayEndMillis  = simpleDateFormat.parse(nowTime + " 23-59-59").getTime();
        }catch (ParseException e){
          e.printStackTrace();
        }
        String filename = "log_" + nowTime + ".log";
        //创建文件夹
        File _dir = new File(dirPath);
        if (!_dir.exists()){
            _dir.mkdirs();
        }

        String _filepath = dirPath + File.separator + filename;
        Log.d(tag, "createLogFile " + _filepath);
        File file = new File(_filepath);
        // An existing file for today is reused and appended to.
        if (!file.exists()) {
          try {
            file.createNewFile();
          } catch (IOException e) {
            Log.d(tag, "createLogFile fail");
            // With a null file, handleMessage keeps its buffer and tries again on the next
            // message.
            file = null;
          }
        }
        logFile = file;
        if(logFile != null){
          return true;
        }
      }
      return false;
    }

    /**
     * Produces "<versionName>; <Android release>; <device model>; ", with "Unknown" as the version
     * when the package lookup fails.
     */
    public String getVersionInfo(Context context) {
      String appVersion = "Unknown";
      try {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        appVersion = packageInfo.versionName;
      }
      catch (PackageManager.NameNotFoundException e) {}

      StringBuilder sb = new StringBuilder();
      sb.append(appVersion).append("; ");
      sb.append(android.os.Build.VERSION.RELEASE).append("; ");
      sb.append(android.os.Build.MODEL).append("; ");

      return sb.toString();
    }

  }
  public Comparator<File> fileComparator = new Comparator<File>() {
    /**
     * 从log文件名中取出 yyyy-MM-dd 格式的日期，用于比较前后顺序
     * @param file 拥有log文件名的file对象
     * @return 如果不能查找到日期就返回null
     */
    Date parseDate(File file){
      String filename = file.getName();
      // Uses the first yyyy-MM-dd run in the name; a name without one compares equal to every
      // file.
      Pattern p = Pattern.compile("\\d\\d\\d\\d-\\d\\d-\\d\\d");
      Matcher m = p.matcher(filename);
      if(m.find()){
        String time = m.group();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        try {
          return f.parse(time);
        } catch (ParseException e) {
          e.printStackTrace();
        }
      }
      return null;
    }
    @Override
    public int compare(File f1, File f2) {
      Date d1 = parseDate(f1);
      Date d2 = parseDate(f2);
      if(d1 != null && d2 != null){
        // Oldest date sorts first, which is the order prepareLogFile deletes in.
        return d1.before(d2) ? -1 : 1;
      }
      return 0;
    }
  };
  public FileFilter logFileFilter = new FileFilter() {
    @Override
    public boolean accept(File file) {
      String filename = file.getName();
      // Any name starting with "log" counts, with or without the .log extension.
      if(filename.startsWith("log")){
        //log 开头的true
        return true;
      }
      return false;
    }
  };

  /**
   * Defaults until initLog overwrites them; the default dirPath is <external storage>/log.
   */
  public static class LogConfig {
    public boolean enabled = false;
    public int consoleLevel = Log.VERBOSE;
    public int fileLevel = Log.INFO;
    public String dirPath;
    public int maxBufferSize = 16 * 1024;
    public int maxFiles = 10; //文件夹中文件数量(日志文件数量)

    public LogConfig() {
      this.dirPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "log";
    }
  }


}
