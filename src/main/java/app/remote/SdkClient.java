/*
 * Connects an app process to a remote service over AIDL. initSDK starts the timeout worker, sets
 * up file logging and binds the service. sendRequest then stamps each WsPackage with a sequence
 * number and key, registers it for a 5-second timeout and sends it as JSON. Packages sent while no
 * binder is connected wait in map and are flushed in insertion order once onServiceConnected has
 * registered the callback. Replies arrive on ServiceCallback, are posted through mHandler and
 * matched to their pending request by RequestQueue.deliver, while sendRes builds and sends a reply
 * to a received request.
 */
package app.remote;

import app.remote.aidl.RemoteCallback;
import app.remote.aidl.RemoteService;
import app.remote.log.LogContext;
import app.remote.log.Logger;
import app.remote.message.WsPackage;
import app.remote.queue.DelayedRequest;
import app.remote.queue.RequestQueue;

import com.alvedex.chinacsdk.bean.CResponseCode;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户端
 */
public class SdkClient implements ServiceConnection {

    /**
     * bindRemoteService sets both this action and this package on the intent, so only a service in
     * that package can be bound.
     */
    public static final String ACTION_BIND_SDK_SERVICE = "com.alvedex.remote.action.BIND_SDK_SERVICE";
    public static final String REMOTE_PACKAGE = "com.alvedex.remote";

    /**
     * Extra name carrying the caller id "sdk:" plus the package name, the same id string that
     * onServiceConnected passes to register.
     */
    public static final String KEY_FROM_ID = "FROM_ID";
    public static final int MAX_SEQ = Integer.MAX_VALUE;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; sendMsg and sendPkg
     * both test it before sending.
     */
    public RemoteService remoteService;
    public ServiceCallback remoteCallback = new ServiceCallback();
    public Context mContext;

    public RequestQueue requestQueue = new RequestQueue();
    public Logger logger = Logger.getInstance();
    public int seq = 0;

    /**
     * Packages parked while remoteService is null, keyed by pk.key; a second package with the same
     * key replaces the first, and LinkedHashMap keeps the send order for sendBlockPkg.
     */
    public LinkedHashMap<String, WsPackage> map = new LinkedHashMap<>();

    /**
     * 发送阻塞的 package
     */
    private void sendBlockPkg() {
        // Iterates over a copy so removing from map inside the loop cannot throw
        // ConcurrentModificationException; sendMsg parks a package again if the binder is gone.
        for (WsPackage p : new ArrayList<>(map.values())) {
            map.remove(p.key);
            sendMsg(p);
        }
    }

    /**
     * 初始化日志
     */
    private void initLog(Context context) {
        Logger.LogConfig logConfig = new Logger.LogConfig();
        // Must be set before the path is chosen, because the cache-dir branch reads
        // LogContext.context.
        LogContext.context = context;
        //为全局的context 赋值
        String logPath;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            logPath = Environment.getExternalStorageDirectory().toString() + File.separator + "RC" + File.separator;
        } else {
            logPath = LogContext.context.getCacheDir().getPath() + File.separator;
        }
        //SDCard/DIR/log
        String sourceDir = logPath + "log";
        //这里分进行存储 分进程存储
        String currentProcessName = getCurProcessName(context);
        //SDCard/DIR/log/process
        // This gives <base>/log/<process name>, so each process writes its own directory; a null
        // process name ends the path in "null".
        String logName = sourceDir + "/" + currentProcessName;
        System.out.println("logPath：" + logName);
        logConfig.consoleLevel = Log.VERBOSE;
        logConfig.enabled = true;
        logConfig.fileLevel = Log.VERBOSE;
        logConfig.dirPath = logName;
        logConfig.maxFiles = 10;
        // The LogHandler buffer is cleared after each write; a backlog larger than this many chars
        // is discarded rather than written.
        logConfig.maxBufferSize = 65536;
        //设置ULogger 的我们自己定义好的配置参数
        Logger logInstance = Logger.getInstance();
        logInstance.context = context;
        logInstance.config = logConfig;
        Logger.consoleLevel = logConfig.consoleLevel;
        Logger.fileLevel = logConfig.fileLevel;
        logInstance.fileEnabled = logConfig.enabled;
        if (!logInstance.fileEnabled) {
            Log.d(logInstance.tag, "Not need to save log.");
        } else {
            String path = logConfig.dirPath;
            Log.d(logInstance.tag, "initLogFile " + path);
            HandlerThread handlerThread = new HandlerThread("LOGGER thread");
            handlerThread.start();
            Looper looper = handlerThread.getLooper();
            logInstance.fileHandler = logInstance.new LogHandler(looper, logInstance.config.maxBufferSize);
        }
    }

    /**
     * 发送消息
     */
    private void sendPkg(String pkg) {
        // With no binder the string is dropped; a RemoteException is only printed, but a request
        // sent through sendRequest still ends by timeout.
        if (remoteService != null) {
            try {
                remoteService.sendMessage(pkg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 初始化 SDK 连接
     */
    public void initSDK(Context context) {
        mContext = context;
        // 初始化消息队列
        synchronized (requestQueue) {
            if (requestQueue.worker == null) {
                requestQueue.worker = new Thread(requestQueue);
                requestQueue.worker.start();
            }
        }
        // 日志
        initLog(context);
        // 绑定远程服务
        if (CheckInit()) {
            bindRemoteService();
        }
        // 日志
        logger = Logger.getInstance();
    }

    /**
     * 检查初始化
     */
    public boolean CheckInit() {
        // True only for a non-null Application; an Activity or Service context gives false.
        if (mContext == null) {
            return false;
        }
        if (!(mContext instanceof Application)) {
            return false;
        }
        return true;
    }

    /**
     * 绑定远程服务
     */
    public void bindRemoteService() {
        try {
            Intent intent = new Intent();
            intent.setAction(ACTION_BIND_SDK_SERVICE);
            intent.setPackage(REMOTE_PACKAGE);
            intent.putExtra(KEY_FROM_ID, "sdk:" + mContext.getPackageName());
            // The connection result arrives later through onServiceConnected; any exception thrown
            // here is only printed.
            mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送请求
     */
    public DelayedRequest sendRequest(WsPackage pk) {
        // The 5-second deadline starts here, before the package is sent or parked.
        DelayedRequest delayedRequest = new DelayedRequest(pk);
        setSeq(pk);
        // For example service "chat" with seq 7 gives "chat7"; a reply is matched only through
        // this key, and a repeated key replaces the earlier pending entry.
        String key = pk.service + pk.seq;
        pk.key = key;
        synchronized (requestQueue) {
            // deliver is synchronized on the same queue object, so it never sees the request in
            // one structure but not the other.
            requestQueue.timeoutQueue.offer(delayedRequest);
            requestQueue.pendingRequests.put(key, delayedRequest);
        }
        sendMsg(pk);
        // The caller may set callback on the returned object; deliver skips reporting while it is
        // null.
        return delayedRequest;
    }

    /**
     * 发送消息
     */
    private void sendMsg(WsPackage pkg) {
        if (remoteService == null) {
            logger.debug("remoteService == null");
            map.put(pkg.key, pkg);
            return;
        }
        String json = WsPackage.toJson(pkg);
        // 发送到 SERVER
        sendPkg(json);
    }

    /**
     * 设置序列号
     */
    private WsPackage setSeq(WsPackage pk) {
        // A caller-supplied non-zero seq is kept; otherwise the next counter value is used.
        if (pk.seq == 0) {
            pk.seq = getSeq();
        }
        return pk;
    }

    /**
     * 处理消息
     */
    public void handlerMsg(WsPackage pkg) {
        // Binder callbacks come in on a binder thread; posting moves deliver onto the looper
        // thread that constructed this client.
        Message message = mHandler.obtainMessage();
        message.what = 1;
        message.obj = pkg;
        mHandler.sendMessage(message);
    }


    /**
     * Handler() takes the constructing thread's looper, so SdkClient must be created on a thread
     * that has one, such as the main thread.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                requestQueue.deliver((WsPackage) msg.obj);
            }
        }
    };

    /**
     * 获取序列号
     */
    public synchronized int getSeq() {
        // For example seq 5 gives 6; once seq is Integer.MAX_VALUE the next call returns 0 instead
        // of overflowing, and synchronized keeps callers from getting the same value.
        if (seq >= MAX_SEQ) {
            seq = 0;
        } else {
            seq = seq + 1;
        }
        return seq;
    }

    /**
     * 获取当前进程名称
     */
    public String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
                .getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        // Reached when no running process matches this pid.
        return null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        logger.debug("onServiceConnected");
        remoteService = RemoteService.Stub.asInterface(service);
        try {
            // 注册本地对象
            remoteService.register("sdk:" + mContext.getPackageName(), remoteCallback);
            // 发送阻塞消息
            sendBlockPkg();
        } catch (RemoteException e) {
            // If register throws, sendBlockPkg is skipped and the parked packages stay in map.
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        logger.debug("onServiceDisconnected");
        // Later sends are parked again; requests already sent are left to time out.
        remoteService = null;
    }

    public class ServiceCallback extends RemoteCallback.Stub {

        public ServiceCallback() {
        }

        @Override
        public void onMessage(String pkg) {
            handlerMsg(WsPackage.parse(pkg));
        }
    }

    /**
     * 发送返回数据
     * @param reqPkg  请求 WsPackage
     * @param code  错误编码
     * @param message 错误信息
     * @param data  消息数据
     */
    public void sendRes(WsPackage reqPkg, String code, String message, JSONObject data) {
        // Non-success codes are logged at INFO under the shared logger lock, the same way
        // Logger.debug does; success codes are not logged.
        if (!code.equals(CResponseCode.SUCCESS)) {
            String resMsg = "errorCode:" + code + " errMsg:" + message;
            if (Logger.consoleLevel <= Log.INFO) {
                logger.lock.lock();
                try {
                    String msg = logger.formatRecord(logger.formatMessage(resMsg));
                    logger.sendToFileHandler(Log.INFO, msg);
                    Log.i(logger.tag, msg);
                } finally {
                    logger.lock.unlock();
                }
            }
        }
        // The reply echoes service, cmd and seq from the request and addresses it to the request's
        // sender.
        JSONObject json = new JSONObject();
        try {
            json.put("service", reqPkg.service);
            json.put("cmd", reqPkg.cmd);
            json.put("seq", reqPkg.seq);
            json.put("code", code);
            json.put("message", message);
            // JSONObject.put with a null value removes the name, so the reply has no "from" field,
            // and a null data is likewise left out.
            json.put("from", null);
            json.put("to", reqPkg.from);
            json.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent through sendPkg directly, so a reply made while disconnected is dropped instead of
        // parked.
        sendPkg(json.toString());
    }
}
