/*
 * Describes one file transfer within a session and parcels only its name, type, source, target and
 * length. sessionId, Id and downloadLength are not written, so a copy read from a parcel has them
 * null, 0 and 0. getKeyValue derives a number from sessionId and Id.
 */
package com.samsung.android.allshare.stack.fileshare.data;

import android.os.Parcel;
import android.os.Parcelable;

public class FileShareDeviceTransportInfo implements Parcelable{

	public String sessionId;
	public String name;
	public String type;
	public String sourceURL;
	public String targetURL;
	public long length;
	
	public int Id;
	public long downloadLength;
	
	public FileShareDeviceTransportInfo() {
	}
	
	public int describeContents() {
		return 0;
	}
	
	public String getSessionId() {
		return this.sessionId;
	}
	
	public void setId(int Id) {
		this.Id = Id;
	}
	
	/**
	 * For sessionId "12" and Id 3 this gives 15. It throws NumberFormatException if sessionId is
	 * null or not numeric.
	 */
	public int getKeyValue() {
		return Integer.parseInt(this.sessionId) + this.Id;
	}
	
	/**
	 * Compares name, source, target, type and length only. It throws NullPointerException if any
	 * of this object's four strings is null.
	 */
	public boolean equalsObj(FileShareDeviceTransportInfo t) {
		boolean ret = false;
		
		if (name.equals(t.name) && sourceURL.equals(t.sourceURL) &&
				targetURL.equals(t.targetURL) && type.equals(t.type)&&
				length == t.length)
			ret = true;
		return ret;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(type);
		dest.writeString(sourceURL);
		dest.writeString(targetURL);
		dest.writeLong(length);
	}

	/**
	 * Reads the same five fields in the order writeToParcel writes them.
	 */
	public FileShareDeviceTransportInfo(Parcel in) {
		name			= in.readString();
		type			= in.readString();
		sourceURL		= in.readString();
		targetURL		= in.readString();
		length			= in.readLong();
	}

	public static final Creator<FileShareDeviceTransportInfo> CREATOR = new Creator<FileShareDeviceTransportInfo>() {
		public FileShareDeviceTransportInfo createFromParcel(Parcel in) {
			return new FileShareDeviceTransportInfo(in);
		}

		public FileShareDeviceTransportInfo[] newArray(int size) {
			return new FileShareDeviceTransportInfo[size];
		}
	};
}
