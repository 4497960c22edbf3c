/*
 * Holds the state of one inbound file transfer: sender, session, file counts, byte sizes, a status
 * code and the list of received files. Callers fill it through setters while the transfer runs.
 * addFile, update and updateFileList pass changes to one optional IInboundInfoListener, and each
 * does nothing when no listener is set. The Context constructor takes a lasting, rising inbound ID
 * from the "inboundIdPref" preferences through getIdPreference and setIdPreference, while the int
 * constructor uses the given ID and touches no storage.
 */
package com.samsung.android.app.FileShareServer;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;

public class InboundInfo {
    private static final String TAGClass = "InboundInfo : ";

    public static final String RECEIVE_PROGRESS = "com.samsung.android.app.FileShareServer.RECEIVE_PROGRESS";
    public static final String RECEIVE_RESULT = "com.samsung.android.app.FileShareServer.RECEIVE_RESULT";
    public static final String REMOVE_INBOUND_INFO = "com.samsung.android.app.FileShareServer.REMOVE_INBOUND_INFO";

    public static final int NOT_USED = 0;
    public static final int USED = 1;
    public static final int NEED_TO_REMOVE = 2;

    /** File Transfer StatusCode */
    public static final int STATUS_NONE = 1000;
    public static final int STATUS_FAILED = 1001;
    public static final int STATUS_PROGRESS = 1002;
    public static final int STATUS_CANCELED = 1003;
    public static final int STATUS_COMPLETED = 1004;
    public static final int STATUS_TRANSPORTED = 1005;
    public static final int STATUS_ERROR = 1006;

    private Context mContext;
    private int mInboundID;
    private String mSessionID;
    private String mFileName;
    private String mSenderName;
    private String mIpAddress;
    private int mTotalCount;
    private int mCurrentCount;
    private int mTotalSuccessCount;
    private int mTotalFailedCount;
    private int mTotalSavedCount;
    private long mTotalSize;
    private long mDownloadedSize;
    private long mTransportSize;
    /**
     * Holds the last value from getCurrentSize or setCurrentSize; getCurrentSize overwrites it on
     * every call.
     */
    private long mCurrentSize;
    /**
     * Stays 0 until updateLastUpdateTime first stores the wall-clock time in milliseconds.
     */
    private long mLastUpdatedTime = 0;
    private int mCurrentIndex; /* current processing file */
    /**
     * One of the STATUS_ codes; both constructors start it at STATUS_NONE, and only
     * setCurrentStatus changes it afterwards.
     */
    private int mCurrentStatus;
    /**
     * Both constructors create it empty; after setFileList, addFile appends to the caller's list
     * instead.
     */
    private ArrayList<File> mFileList;

    /** File Update */
    public interface IInboundInfoListener {
        void updateProgress(InboundInfo progressUpdateItem);

        void updateFileList();
    }

    /**
     * Null until setListener is called; every notify method checks for null first, so
     * notifications sent before then are dropped.
     */
    private IInboundInfoListener mListener;

    public InboundInfo(int id) {
        this.setInboundID(id);
        this.mCurrentStatus = STATUS_NONE;
        mFileList = new ArrayList<File>();
    }

    /**
     * Needs a non-null Context, because the ID preference is read and written during construction.
     */
    public InboundInfo(Context context) {
        mContext = context;
        int u_id = getIdPreference();
        // Post-increment: this object gets the stored value and the next value is saved. For
        // example, a stored 1000 gives this transfer ID 1000 and leaves 1001 for the next one.
        this.setInboundID(u_id++);
        this.setIdPreference(u_id);
        this.mCurrentStatus = STATUS_NONE;
        mFileList = new ArrayList<File>();
    }

    public int getInboundID() {
        return mInboundID;
    }

    public void setInboundID(int iD) {
        this.mInboundID = iD;
    }

    public String getSessionID() {
        return mSessionID;
    }

    public void setSessionID(String sessionID) {
        this.mSessionID = sessionID;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }

    public String getSenderName() {
        return mSenderName;
    }

    public void setSenderName(String sendername) {
        this.mSenderName = sendername;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public void setIPAddress(String ipAddress) {
        this.mIpAddress = ipAddress;
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    public void setTotalCount(int totalCount) {
        this.mTotalCount = totalCount;
    }

    public int getCurrentCount() {
        return mCurrentCount;
    }

    public void setCurrentCount(int current) {
        this.mCurrentCount = current;
    }

    public int getTotalSuccessCount() {
        return mTotalSuccessCount;
    }

    public void setTotalSuccessCount(int TotalSuccessCount) {
        this.mTotalSuccessCount = TotalSuccessCount;
    }

    public int getTotalFailedCount() {
        return mTotalFailedCount;
    }

    public void setTotalFailedCount(int TotalFailedCount) {
        this.mTotalFailedCount = TotalFailedCount;
    }

    public int getTotalSavedCount() {
        return mTotalSavedCount;
    }

    public void setTotalSavedCount(int TotalSavedCount) {
        this.mTotalSavedCount = TotalSavedCount;
    }

    public long getTotalSize() {
        return mTotalSize;
    }

    public void setTotalSize(long size) {
        this.mTotalSize = size;
    }

    public long getDownloadedSize() {
        return mDownloadedSize;
    }

    public void setDownloadedSize(long size) {
        this.mDownloadedSize = size;
    }

    public long getTransportSize() {
        return mTransportSize;
    }

    public void setTransportSize(long size) {
        this.mTransportSize = size;
    }

    public long getCurrentSize() {
        // Ignores any value given to setCurrentSize and recomputes transported plus downloaded
        // bytes on each call, e.g. 300 transported and 200 downloaded returns 500.
        this.mCurrentSize = getTransportSize() + getDownloadedSize();
        return mCurrentSize;
    }

    public void setCurrentSize(long size) {
        this.mCurrentSize = size;
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    public void setCurrentIndex(int index) {
        this.mCurrentIndex = index;
    }

    public int getCurrentStatus() {
        return mCurrentStatus;
    }

    public void setCurrentStatus(int currentStatus) {
        this.mCurrentStatus = currentStatus;
    }

    public void updateLastUpdateTime() {
        this.mLastUpdatedTime = System.currentTimeMillis();
    }

    public long getLastUpdateTime() {
        return mLastUpdatedTime;
    }

    /**
     * Returns the field itself, so changes made by the caller show up in this object;
     * InboundListAdaptor copies the elements into its own list.
     */
    public ArrayList<File> getFileList() {
        return mFileList;
    }

    public void setFileList(ArrayList<File> FileList) {
        this.mFileList = FileList;
    }

    // Add a received file and notify the listener
    public void addFile(File item) {
        mFileList.add(item);
        DLog.d(TAGClass, "addFile", "(ID - " + mInboundID
                + ")" + mFileList.size() + ", Name[" + item.getName() + "]");
        // Notifies after the add, so the listener sees a list that already holds the new file;
        // with no listener the file is still added.
        updateFileList();
    }

    /*************** File Update **********************************************/
    public void setListener(IInboundInfoListener listener) {
        this.mListener = listener;
    }

    public boolean isListener() {
        if (mListener != null) {
            return true;
        } else
            return false;
    }

    public void update() {
        if (mListener != null) {
            // Passes this object, so the listener reads current values through the getters.
            mListener.updateProgress(this);
        }
    }

    public void updateFileList() {
        if (mListener != null) {
            mListener.updateFileList();
        }
    }

    /*************** End of File Update ***************************************/

    private void setIdPreference(int id) {
        SharedPreferences pref = mContext.getSharedPreferences(
                "inboundIdPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("InboundId", id);
        // The "inboundIdPref"/"InboundId" names must match the ones ServerBroadcastReceiver resets
        // on boot.
        edit.commit();
    }

    private int getIdPreference() {
        SharedPreferences pref = mContext.getSharedPreferences(
                "inboundIdPref", Context.MODE_PRIVATE);
        // Defaults to 1000 when no ID is stored, the same value ServerBroadcastReceiver writes on
        // boot, so numbering starts again at 1000 after each reboot.
        int id = pref.getInt("InboundId", 1000);

        return id;
    }

}
