/*
 * A mutable pair carrying an accept decision and an address value.
 */
package com.samsung.android.allshare.stack.fileshare.data;

public class FTDSessionAcceptInfo {

	public boolean isAccept;
	public long acceptAddress;
}
