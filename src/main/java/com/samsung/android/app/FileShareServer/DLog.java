/*
 * Logs through android.util.Log under one fixed tag, prefixing each message with "class.function -
 * ". A static switch can mute the verbose level. The debug and info levels also prepend
 * VERSION_NAME, which is empty here.
 */
package com.samsung.android.app.FileShareServer;

import android.util.Log;

public class DLog {
    /**
     * Every level logs under this one tag, so the class and function names in the message are what
     * tell the callers apart.
     */
    private static String TAG = "FileShare-Server";
    private static String VERSION_NAME = "";
    /**
     * Only v checks this flag, so muting affects the verbose level alone.
     */
    private static boolean LEVEL_VER_OFF = false;

    public static final void offVerbLevel(boolean value){
        LEVEL_VER_OFF = value;
    }

    /**
     * Unlike d and i, this omits VERSION_NAME.
     */
    public static final void v(String className, String functionName, String msg) {
        if (!LEVEL_VER_OFF)
            Log.v(TAG, className+"."+functionName + " - " + msg);
    }
    public static final void d(String className, String functionName, String msg) {
        Log.d(TAG, VERSION_NAME + className+"."+functionName + " - " + msg);
    }
    public static final void i(String className, String functionName, String msg) {
        Log.i(TAG, VERSION_NAME + className+"."+functionName + " - " + msg);
    }
    public static final void w(String className, String functionName, String msg) {
        Log.w(TAG, className+"."+functionName + " - " + msg);
    }
    public static final void w(String className, String functionName, String msg, Throwable tr) {
        Log.w(TAG, className+"."+functionName + " - " + msg, tr);
    }
    public static final void w(String className, String functionName, String msg, Error e) {
        Log.w(TAG, className+"."+functionName + " - " + msg, e);
    }
    public static final void e(String className, String functionName, String msg) {
        Log.e(TAG, className+"."+functionName + " - " + msg);
    }
    public static final void e(String className, String functionName, String msg, Exception ex) {
        Log.e(TAG, className+"."+functionName + " - " + msg, ex);
    }
}
