/*
 * A name and value pair of strings for a file-share event.
 */
package com.samsung.android.allshare.stack.fileshare.data;

public class FileShareEventItem {
	public String name;
	public String value;
}
