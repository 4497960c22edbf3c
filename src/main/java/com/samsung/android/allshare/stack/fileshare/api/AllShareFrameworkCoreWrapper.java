/*
 * Manages the native core's lifecycle as a single process-wide instance. initialize loads the
 * native library once, then starts the core. terminate stops the core and drops all
 * network-exception listeners. Listeners registered here get each network event passed to
 * onNetworkExceptionNotify. The NIC methods forward straight to the native API.
 */
package com.samsung.android.allshare.stack.fileshare.api;

import com.samsung.android.allshare.stack.fileshare.AllShareFrameworkCoreNativeAPI;
import com.samsung.android.allshare.stack.fileshare.data.DLog;

import java.util.LinkedList;
import java.util.List;

public class AllShareFrameworkCoreWrapper {

	/**
	 * Unchecked, so callers need not declare it.
	 */
	public static class TypeMismatchException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public TypeMismatchException(String errorMsg) {
			super(errorMsg);
		}
	}

	/**
	 * The codes initialize can return besides a raw nonzero native result.
	 */
	public static class ErrorCode {
		public final static int SUCCESS = 0;
		public final static int COMMON_FAIL = 1;
		public final static int ALLSHAREWRAPPER_ALREADY_START = 2;
	}

	public interface INetworkExceptionListener {
		public void onNetworkExceptionNotify(String notifyEventType, String notifyEventValue, String caller);
	}

	private static AllShareFrameworkCoreWrapper instance = null;

	private static final String LOG_TAG = AllShareFrameworkCoreWrapper.class.getSimpleName();
	
	private boolean isAllShareFrameworkCoreStarted = false;
	
	/**
	 * Static and never reset by terminate, so after the first successful load a later initialize
	 * skips loading.
	 */
	private static boolean libraryLoaded = false;

	private List<INetworkExceptionListener> networkExceptionListeners = new LinkedList<INetworkExceptionListener>();

	/**
	 * Synchronized so that concurrent first calls create one instance.
	 */
	public static synchronized AllShareFrameworkCoreWrapper getInstance() {
		if (instance == null) {
			instance = new AllShareFrameworkCoreWrapper();
		}

		return instance;
	}

	/**
	 * Returns ALLSHAREWRAPPER_ALREADY_START while started, COMMON_FAIL if loading fails, otherwise
	 * the native result. The started flag is set only when that result is 0.
	 */
	int initialize() {
		if(isAllShareFrameworkCoreStarted) {
			return ErrorCode.ALLSHAREWRAPPER_ALREADY_START;
		} else {
			if (libraryLoaded == false) {
				try {
					System.loadLibrary("asf_fileshareserver");
					libraryLoaded = true;
				} catch (Exception | UnsatisfiedLinkError ex) {
					libraryLoaded = false;
					DLog.e_service(LOG_TAG, "initialize", "loadLibrary failure!", ex);
					return ErrorCode.COMMON_FAIL;
				}
			}
			
			int result = AllShareFrameworkCoreNativeAPI.initializeAllShareFrameworkCore();
			if (result != 0) {
				DLog.e_service(LOG_TAG, "initialize", "Initialize AllShareFrameworkCore failed!");
			} else {
				this.isAllShareFrameworkCoreStarted = true;
			}

			return result;
		}
	}

	/**
	 * Clears the started flag and the listeners even when the native call fails, so initialize can
	 * be called again.
	 */
	int terminate() {
		int result = AllShareFrameworkCoreNativeAPI.terminateAllShareFrameworkCore();
		if (result != 0) {
			DLog.e_service(LOG_TAG, "terminate", "Terminate AllShareFrameworkCore failed!");
		}
		
		this.isAllShareFrameworkCoreStarted = false;
		this.networkExceptionListeners.clear();
		
		return result;
	}

	public boolean addNetworkExceptionListener(INetworkExceptionListener listener) {
		return this.networkExceptionListeners.add(listener);
	}

	public boolean removeNetworkExceptionListener(INetworkExceptionListener listener) {
		return this.networkExceptionListeners.remove(listener);
	}
	
	/**
	 * Calls listeners in the order they were added; the list is not synchronized.
	 */
	protected void onNetworkExceptionNotify(String notifyEventType, String notifyEventValue, String caller) {
		for (int i = 0; i < this.networkExceptionListeners.size(); i++) {
			this.networkExceptionListeners.get(i).onNetworkExceptionNotify(notifyEventType, notifyEventValue, caller);
		}
	}

	public int notifyNICAdded(String nicName, String ipAddr, String netmask) {
		return AllShareFrameworkCoreNativeAPI.notifyNICAdded(nicName, ipAddr, netmask);
	}

	public int notifyNICRemoved(String nicName) {
		return AllShareFrameworkCoreNativeAPI.notifyNICRemoved(nicName);
	}
}
