/*
 * Declares the Java entry points into the native file-share core library. Each method is static
 * and native and returns an int status; the wrapper treats 0 as success. Every call needs the
 * library loaded by AllShareFrameworkCoreWrapper.initialize first, or Java throws
 * UnsatisfiedLinkError.
 */
package com.samsung.android.allshare.stack.fileshare;

import com.samsung.android.allshare.stack.fileshare.data.FileShareDeviceSessionInfo;
import com.samsung.android.allshare.stack.fileshare.data.FileShareDeviceTransportInfo;
import com.samsung.android.allshare.stack.fileshare.data.FileShareHTTPPortInfo;

import java.util.ArrayList;

public class AllShareFrameworkCoreNativeAPI {

	public static native int initializeAllShareFrameworkCore();
	
	public static native int terminateAllShareFrameworkCore();
	
	public static native int setFTDSecProductCap(String productCap);
	
	public static native int initializeFTD(String ipAddress, String vsourceDirPath);
	
	/**
	 * The caller passes in an object for the port, separate from the int status.
	 */
	public static native int getFTDHTTPPort(FileShareHTTPPortInfo httpPort);
	
	public static native int terminateFTD();
	
	public static native int cancelFTDSession(String sessionID);
	
	public static native int startFTD(String ipAddr);
	
	public static native int stopFTD();
	
	public static native int getFTDUDN(StringBuffer ftdUDN);
	
	public static native int notifyNICAdded(String nicName, String ipAddr, String netmask);

	public static native int notifyNICRemoved(String nicName);
	
	public static native int getFTDFriendlyName(StringBuffer friendlyName);
	
	/**
	 * The caller supplies a session object and a transport list, both tied to the given session
	 * ID.
	 */
	public static native int getFTDSession(String sessionID, 
			FileShareDeviceSessionInfo tempSessionInfo,
			ArrayList<FileShareDeviceTransportInfo> tempTransportInfoList);
	
	public static native int setFTDFreindlyName(String ftdFriendlyName);
}
