/*
 * Holds a file-share request's count and total size, plus the accept decision another thread waits
 * for. setAcceptInfo must be called before setRequestStatus, which writes into that object.
 */
package com.samsung.android.allshare.stack.fileshare.data;

public class FTDRequestSessionInfo {
	
	int count;
	long totalSize;
	
	FTDSessionAcceptInfo requestStatus;
	
	boolean isHandled = false;
	
	/**
	 * Synchronized because notify() needs the monitor; it sets isHandled before notifying, so a
	 * waiter can check it after waking.
	 */
	public synchronized void setRequestStatus(boolean isAccept) {
		this.requestStatus.isAccept = isAccept;
		this.isHandled = true;
		notify();
	}
	
	public void setAcceptInfo(FTDSessionAcceptInfo requestStatus) {
		this.requestStatus = requestStatus;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
	
	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}
	
	public boolean isHandled() {
		return this.isHandled;
	}
}
