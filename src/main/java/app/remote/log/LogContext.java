/*
 * Holds one process-wide Context, which initLog sets before choosing a log path.
 */
package app.remote.log;

import android.content.Context;

public class LogContext {

    /** 设置全局的 context **/
    public static Context context;
}
