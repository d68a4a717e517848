/*
 * Wraps android.util.Log behind one switch. Each public method passes its tag and message to the
 * private log method with a fixed level. That method writes nothing unless debug is true, and
 * otherwise picks the matching android.util.Log call.
 */
package com.zalvilor.coordinaterecorder.utils;

public class Log {

    // Set this to true to enable logging statements
    private static boolean debug = false;
    private static final String TAG = "MapMakerLog";

    public enum Level{
        ERROR, WARNING, DEBUG, VERBOSE, INFO, WTF
    }

    /**
     * Logs a message with the provided tag and level. Callers use the public static
     * methods (e.g. {@link Log#e(String, String)}).
     */
    private static void log(Level level, String tag, String msg){
        if (debug){
            // A null message is replaced and a null tag falls back to TAG, so the platform call
            // always gets non-null strings.
            if (msg == null){msg = "logging null message";}
            if (tag == null) tag = TAG;
            switch (level){
            case ERROR:
                android.util.Log.e(tag, msg);
                break;
            case WARNING:
                android.util.Log.w(tag, msg);
                break;
            case DEBUG:
                android.util.Log.d(tag, msg);
                break;
            case VERBOSE:
                android.util.Log.v(tag, msg);
                break;
            case INFO:
                android.util.Log.i(tag, msg);
                break;
            // Only WTF reaches this branch, since every other level has its own case.
            default:
                android.util.Log.wtf(tag, msg);
                break;
            }
        }
    }
    
    public static void e(String tag, String msg){
        log(Level.ERROR, tag, msg);
    }

    public static void d(String tag, String msg){
        log(Level.DEBUG, tag, msg);
    }

    public static void w(String tag, String msg){
        log(Level.WARNING, tag, msg);
    }

    public static void v(String tag, String msg){
        log(Level.VERBOSE, tag, msg);
    }

    public static void i(String tag, String msg){
        log(Level.INFO, tag, msg);
    }

    public static void wtf(String tag, String msg){
        log(Level.WTF, tag, msg);
    }
}
