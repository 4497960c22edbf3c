/*
 * Carries a transfer's ID, status code and its current and total byte lengths.
 */
package com.samsung.android.allshare.stack.fileshare.data;

public class TransferProgressResponse {

    public String transferID;
    public int status;
    public long currentLength;
    public long totalLength;

    /**
     * Values for status, from 0 (not started) through 5 (error).
     */
    public static final int TRANSPORT_NOT_STARTED = 0;
    public static final int READY_FOR_TRANSPORT = 1;
    public static final int TRANSPORTING = 2;
    public static final int TRANSPORT_FINISHED = 3;
    public static final int TRANSPORT_CANCELED = 4;
    public static final int TRANSFER_ERROR = 5;

}
