/*
 * A parcelable snapshot of one file-share session: text details plus size and count totals.
 */
package com.samsung.android.allshare.stack.fileshare.data;

import android.os.Parcel;
import android.os.Parcelable;

public class FileShareDeviceSessionInfo implements Parcelable{
	
	public String			status;
	public String			sessionId;
	public String			friendlyName;
	public String			ipAddress;
	public String			description;
	public String			transportDescription;
	
	public long				totalSize;
	public long				totalCount;
	public long				successCount;
	
	/**
	 * Strings start empty, not null, so callers can use them before any fill.
	 */
	public FileShareDeviceSessionInfo() {
		status 			    	= "";
		sessionId 				= "";
		friendlyName 			= "";
		ipAddress 				= "";
		description 			= "";
		transportDescription 	= "";
		totalSize				= 0;
		totalCount				= 0;
		successCount			= 0;
	}
	
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match the read order in createFromParcel exactly, or fields shift into
	 * the wrong slots.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(status);
		dest.writeString(sessionId);
		dest.writeString(friendlyName);
		dest.writeString(ipAddress);
		dest.writeString(description);
		dest.writeString(transportDescription);
		dest.writeLong(totalSize);
		dest.writeLong(totalCount);
		dest.writeLong(successCount);
	}

	/**
	 * Builds the object through the default constructor, then overwrites every field from the
	 * parcel.
	 */
	public static final Creator<FileShareDeviceSessionInfo> CREATOR = new Creator<FileShareDeviceSessionInfo>() {
		public FileShareDeviceSessionInfo createFromParcel(Parcel in) {
			FileShareDeviceSessionInfo session = new FileShareDeviceSessionInfo();
			session.status					= in.readString();
			session.sessionId 				= in.readString();
			session.friendlyName 			= in.readString();
			session.ipAddress 				= in.readString();
			session.description 			= in.readString();
			session.transportDescription 	= in.readString();
			session.totalSize				= in.readLong();
			session.totalCount				= in.readLong();
			session.successCount			= in.readLong();
			return session;
		}

		public FileShareDeviceSessionInfo[] newArray(int size) {
			return new FileShareDeviceSessionInfo[size];
		}
	};
}
