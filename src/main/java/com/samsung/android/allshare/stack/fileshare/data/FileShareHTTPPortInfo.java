/*
 * A holder for an HTTP port number, starting at 0, passed to the native getFTDHTTPPort.
 */
package com.samsung.android.allshare.stack.fileshare.data;

public class FileShareHTTPPortInfo
{
	int httpPort; 

	public FileShareHTTPPortInfo()
	{
		httpPort = 0;
	}
}
