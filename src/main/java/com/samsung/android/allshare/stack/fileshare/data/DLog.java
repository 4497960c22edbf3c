/*
 * Writes file-share logs under one Android log tag, prefixing each message with the class and
 * method names. A global mode flag gates every method, and all but the verbose one also compare a
 * fixed debug level against a per-method threshold. dumpLog writes a heap dump to external
 * storage.
 */
package com.samsung.android.allshare.stack.fileshare.data;

import android.os.Debug;
import android.os.Environment;
import android.util.Log;

import java.io.IOException;

public class DLog {

	private static final String TAG = "FileShareDevice(ASF)";
	
	/**
	 * setLogMode and setServiceLogMode both write this one flag; false silences all logging.
	 */
	private static boolean SERVICE_DEV_MODE = true;

	private static final int LEVEL_ERROR = 0;
	private static final int LEVEL_WARNING = 1;
	private static final int LEVEL_INFO = 2;
	private static final int LEVEL_DEBUG = 3;
	private static final int LEVEL_ALL = 9;

	/**
	 * Nothing in this class changes it, so with 9 every level check passes and only the mode flag
	 * decides output.
	 */
	private static int debugLevel = LEVEL_ALL; 

	public static final void setLogMode(boolean mode) {
		SERVICE_DEV_MODE = mode;
	}
	
	public static final void setServiceLogMode(boolean mode) {
		SERVICE_DEV_MODE = mode;
	}
	
	/**
	 * Verbose messages check only the mode flag, not the level.
	 */
	public static final void v_service(String className, String methodName, String msg) {
		if (SERVICE_DEV_MODE) {
			Log.v(TAG, className + " - " + methodName + " - " + msg);
		}
	}
	
	public static final void d_service(String className, String methodName, String msg) {
		if (SERVICE_DEV_MODE && debugLevel >= LEVEL_DEBUG) {
			Log.d(TAG, className + " - " + methodName + " - " + msg);
		}
	}
	
	public static final void i_service(String className, String methodName, String msg) {
		if (SERVICE_DEV_MODE && debugLevel >= LEVEL_INFO) {
			Log.i(TAG, className + " - " + methodName + " - " + msg);
		}
	}
	
	public static final void w_service(String className, String methodName, String msg) {
		if (SERVICE_DEV_MODE && debugLevel >= LEVEL_WARNING) {
			Log.w(TAG, className + " - " + methodName + " - " + msg);
		}
	}
	
	public static final void e_service(String className, String methodName, String msg) {
		if (SERVICE_DEV_MODE && debugLevel >= LEVEL_ERROR) {
			Log.e(TAG, className + " - " + methodName + " - " + msg);
		}
	}
	
	public static final void w_service(String className, String methodName, String msg, Exception ex) {
		if (SERVICE_DEV_MODE && debugLevel >= LEVEL_WARNING) {
			Log.w(TAG, className + " - " + methodName + " - " + msg, ex);
		}
	}
	
	public static final void e_service(String className, String methodName, String msg, Throwable ex) {
		if (SERVICE_DEV_MODE && debugLevel >= LEVEL_ERROR) {
			Log.e(TAG, className + " - " + methodName + " - " + msg, ex);
		}
	}
	
	/**
	 * An IOException while dumping is printed and not rethrown, so callers are not told of a
	 * failure.
	 */
	public static void dumpLog() {
		try {
			
			String logFile = Environment.getExternalStorageDirectory().getAbsolutePath() + 
					"/Android/data/com.sec.android.allshare/" + "allshare_log.hprof";
			Debug.dumpHprofData(logFile);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}
