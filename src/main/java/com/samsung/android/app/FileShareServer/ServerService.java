/*
 * Receives files pushed by peer devices over a Wi-Fi Direct file-share stack and tracks each
 * incoming transfer from request to result. onStartCommand starts the stack device and registers
 * this service as its listener, and the stack then calls back for each session: a new request, the
 * start, progress and finish of each file, and a cancel, close or error. An accepted session lives
 * as an InboundInfo in the static mWorkingList. When it ends, it is written to the database, moved
 * to mFinishedList, given a result notification and removed from the working list. Progress shows
 * as ongoing notifications, or through the common share UI adapter when Utils reports that UI as
 * supported. A partial wake lock and the process-importance flag are held while a session runs,
 * and a persisted notification counter decides when the database table is cleared.
 */
package com.samsung.android.app.FileShareServer;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.StatFs;
import android.os.UserHandle;
import android.provider.Settings;
import android.sec.enterprise.auditlog.AuditLog;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.samsung.android.allshare.stack.fileshare.api.FileShareDeviceWrapper;
import com.samsung.android.allshare.stack.fileshare.data.FileShareDeviceSessionInfo;
import com.samsung.android.allshare.stack.fileshare.data.FileShareDeviceTransportInfo;
import com.samsung.android.qconnect.adapter.Wifip2pFileShareUiAdapter;

import java.io.File;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Implements both wrapper listener interfaces, so the stack's device and session callbacks arrive
 * on this instance. startFileShareDevice registers it for them, and stopFileShareDevice removes
 * it.
 */
public class ServerService extends Service implements FileShareDeviceWrapper.IDeviceEvent,
        FileShareDeviceWrapper.ISessionEvent {

    private static final String TAGClass = "ServerService";
    /**
     * Guards registration, so the receiver is registered at most once even though onStartCommand
     * can run many times. It is reset only when unregistration succeeds.
     */
    private boolean bRegisterReceiver = false;
    /**
     * One of these prefixes goes in front of the friendly name in startFileShareDevice, so a
     * device named "My Device" is announced as "[Phone] My Device".
     */
    private static final String DEVICE_TYPE_MOBILE = "[Phone] ";
    private static final String DEVICE_TYPE_TABLET = "[Tablet] ";

    // Receiver Sources
    private static final String FILESHARE_CANCEL = "com.samsung.android.quickconnect.FILE_CANCEL";
    /**
     * Holds sessions that are accepted but not yet finished. An index returned by
     * findCurrentSession is valid only until this list changes, so callers use it before
     * destroyInbound removes the entry.
     */
    private static ArrayList<InboundInfo> mWorkingList = new ArrayList<InboundInfo>();
    /**
     * Holds sessions that have ended and whose result notification may still be showing. An entry
     * is removed only when that notification's delete intent comes back through onStartCommand.
     */
    private static ArrayList<InboundInfo> mFinishedList = new ArrayList<InboundInfo>();

    /**
     * Assigned in startFileShareDevice from getSavePath. onNewSessionRequest creates the directory
     * if it is missing before it measures free space.
     */
    private File mSaveFilePath = null;
    private NotificationManager mNotiManager = null;
    /**
     * True between startInboundForeground and the release in releaseWakeLock. This keeps wake-lock
     * setup and the process-importance call from repeating for every new session.
     */
    private boolean mbForeground = false;
    private Context mThemeContext = null;
    /**
     * Maps a session ID to the builder of its ongoing notification. AddOngoing can then update the
     * progress on the same builder instead of creating a new notification each time.
     */
    private HashMap<String, Notification.Builder> mBuilderList = new HashMap<String, Notification.Builder>();

    private WifiManager.MulticastLock mMulticastLock;
    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Used as the default user ID when a start intent carries no "CurrentUser" extra. The shown
     * code never changes it from 0.
     */
    public int mGetCurrenUserFromIntent = 0;
    DbAdapter mDbAdapter;

    /**
     * Each file received in onSessionTransportFinish is inserted as a row into this provider
     * table, using the column names below.
     */
    public static final Uri MYFILES_CONTENT_URI = Uri
            .parse("content://myfiles/download_history");
    public static interface FilesColumnsFromFileShare {

        public static final String DATA = "_data";

        public static final String DESCRIPTION = "_description";

        public static final String DOWNLOAD_BY = "_download_by";
    }
    /**
     * The theme context is created first, because the toasts and the common UI adapter calls all
     * use mThemeContext. A failure to open the database is only logged, and mDbAdapter is kept.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        setThemeContext();
        mDbAdapter = new DbAdapter(this);
        try {
            mDbAdapter.open();
        } catch(Exception e) {
            DLog.e(TAGClass, "onCreate", "exception " + e);
        }
        DLog.i(TAGClass, "onCreate", "");
    }

    /**
     * Takes one of three paths. A null intent, as when the system restarts the sticky service,
     * registers the receiver and starts the device without any user check. An action containing
     * REMOVE_INBOUND_INFO comes from a result notification's delete intent and only drops the
     * finished entry. Any other intent starts the device only when its user matches this process's
     * user.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

        if (intent == null) {
            DLog.i(TAGClass, "onStartCommand", "onStartCommand with null intent");
            setBroadcastReceiver();
            try {
                startFileShareDevice();
            } catch (SocketException e) {
                e.printStackTrace();
            }
            if (null == mNotiManager) {
                mNotiManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            }
        } else {
            DLog.i(TAGClass, "onStartCommand", "intent.getAction() : " + intent.getAction());
            if(intent.getAction() != null && intent.getAction().contains(InboundInfo.REMOVE_INBOUND_INFO)){
                // The persisted notification counter is decremented for every dismissal, even when
                // the matching finished entry is not found below.
                deletedNotification();
                // The delete intent's action is REMOVE_INBOUND_INFO followed by the inbound ID, so
                // stripping the prefix leaves just the ID. For example, prefix plus "7" becomes
                // "7", which is then compared against the string form of each getInboundID().
                String inboundID = intent.getAction().replace(InboundInfo.REMOVE_INBOUND_INFO, "");
                if(inboundID !=null && mFinishedList !=null){
                    DLog.i(TAGClass, "onStartCommand", "inboundID:" + inboundID);
                    int index = -1;
                    for (int i = 0; i < mFinishedList.size(); i++) {
                        InboundInfo info = mFinishedList.get(i);
                        if(inboundID.equals(""+info.getInboundID())){
                            DLog.i(TAGClass, "onStartCommand", "FOUND:" + inboundID);
                            index = i;
                            break;
                        }
                    }
                    // Removal happens only when the loop found a match, so dismissing an unknown
                    // ID leaves mFinishedList unchanged.
                    if (index != -1 && mFinishedList.size() > index) {
                        DLog.i(TAGClass, "onStartCommand", "remove:" + inboundID);
                        mFinishedList.remove(index);
                    }
                    // Returns without starting the device: dismissing a result notification only
                    // updates the bookkeeping.
                    return START_STICKY;
                }
            } else {
                final int mCurrentUser = intent.getIntExtra("CurrentUser", mGetCurrenUserFromIntent);
                DLog.d(TAGClass,"onStartCommand","mUser.getUserHandle() : "+UserHandle.myUserId());
                DLog.d(TAGClass,"onStartCommand","mGetCurrentUserFromIntent : "+mCurrentUser);
                // Only the instance running as the requested user registers the receiver and
                // starts the device. Other users' instances stay idle but sticky.
                if(UserHandle.myUserId() == mCurrentUser) {
                    setBroadcastReceiver();
                    try {
                        startFileShareDevice();
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                    if (null == mNotiManager) {
                        mNotiManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
                    }
                }
            }
        }
        return START_STICKY;
    }
    /**
     * Returns the local binder. A client in this process casts it to ServerServiceBinder and calls
     * getService to reach this instance directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        DLog.i(TAGClass, "onBind", "intent.getAction() " + intent.getAction());
        return mBinder;
    }

    public class ServerServiceBinder extends Binder {
        ServerService getService() {
            return ServerService.this;
        }
    }

    /**
     * The same binder also serves as the token passed to setProcessImportant in
     * manageProcessForeground.
     */
    private final IBinder mBinder = new ServerServiceBinder();


    /**
     * Tears down in a fixed order: wake lock, receiver, then the stack device, which also drops
     * the multicast lock and the listeners. After that it clears the builders and cancels the
     * ongoing notification (tag plus inboundID*2) of each unfinished session. Each canceled
     * notification also decrements the persisted counter through deletedNotification, and the
     * database is closed last.
     */
    @Override
    public void onDestroy() {
        DLog.d(TAGClass, "onDestroy", "releaseWakeLock");
        // releaseWakeLock keeps the lock while any working session is still in STATUS_PROGRESS.
        releaseWakeLock();
        unregBroadcastReceiver();
        stopFileShareDevice(false);
        if (null != mBuilderList) {
            mBuilderList.clear();
            mBuilderList = null;
        }
        for (int i = 0; i < mWorkingList.size(); i++) {
            InboundInfo info = mWorkingList.get(i);
            if (((info.getCurrentStatus() == InboundInfo.STATUS_PROGRESS)
                    || (info.getCurrentStatus() == InboundInfo.STATUS_TRANSPORTED)
                    || (info.getCurrentStatus() == InboundInfo.STATUS_NONE))
                    && null != mNotiManager) {
                DLog.d(TAGClass, "onDestroy", "mNotiManager.cancel");
                mNotiManager.cancel("FileShareServer",
                        info.getInboundID() * 2);
                deletedNotification();
            }
        }
        try {
            mDbAdapter.close();
        } catch(Exception e) {
            DLog.e(TAGClass, "onDestroy", "exception " + e);
        }
        super.onDestroy();
    }

    /**
     * Searches only the working list by inbound ID. A session that has already moved to
     * mFinishedList returns null.
     */
    public InboundInfo getInboundInfo(int InboundID) {
        InboundInfo info = null;
        DLog.i(TAGClass, "getInboundInfo", "InboundID > " + InboundID);

        for (int i = 0; i < mWorkingList.size(); i++) {
            info = mWorkingList.get(i);

            if (info.getInboundID() == InboundID) {
                return info;
            }
        }

        return null;
    }

    /**
     * Null until startFileShareDevice creates it, and set back to null by stopFileShareDevice,
     * even when stopping throws.
     */
    private FileShareDeviceWrapper mFileShareDevice = null;

    // cancel and destroy the inbound when "stop receiving is selected"
    public void cancelSession(String sessionID) throws RemoteException {
        int idx;
        InboundInfo info = null;
        DLog.i(TAGClass, "cancelSession", "User canceled > sessionID [" + sessionID + "]");

        // find current inbound
        idx = findCurrentSession(sessionID);
        if (idx == -1) {
            DLog.d(TAGClass, "cancelSession", "findCurrentSession return -1!");
        } else {
            info = mWorkingList.get(idx);
            if (Utils.isSupportCommonUI(mThemeContext)) {
                // A file-level stop is reported only while a file is actually in transfer or has
                // just finished transferring. A session still in STATUS_NONE gets only the
                // session-level stop.
                if(info.getCurrentStatus() == InboundInfo.STATUS_PROGRESS || info.getCurrentStatus() == InboundInfo.STATUS_TRANSPORTED) {
                    DLog.d(TAGClass, "cancelSession", "[Common_Share_UI] stopDownloadFile - CANCELLED :  sessionId ["+sessionID+"], FileName ["+info.getFileName()+"], status ["+info.getCurrentStatus()+"]");
                    Wifip2pFileShareUiAdapter.stopDownloadFile(mThemeContext, sessionID, null, info.getFileName(), 400);
                }
                DLog.d(TAGClass,"cancelSession", "[Common_Share_UI] stopDownloadSession - CANCELLED : sessionId ["+sessionID+"], totalsavedCount ["+info.getTotalSavedCount()+"]");
                Wifip2pFileShareUiAdapter.stopDownloadSession(mThemeContext, sessionID, info.getTotalSavedCount(), 402);
            }

            // The status is set on both branches, so the record ends as canceled even after the
            // stack device has been stopped.
            if (null != mFileShareDevice) {
                mFileShareDevice.cancelSession(sessionID);
                setErrorInboundInfo(idx, InboundInfo.STATUS_CANCELED);
            } else {
                DLog.d(TAGClass, "cancelSession", "mFileShareDevice is null;;;");
                setErrorInboundInfo(idx, InboundInfo.STATUS_CANCELED);
            }

            DLog.i(TAGClass, "cancelSession", "DB - add");
            mDbAdapter.insertInboundInfo(info);
            mFinishedList.add(mWorkingList.get(idx));
            AddResultNotification(sessionID);
            // Removes by inbound ID rather than by idx, so this step does not depend on the index
            // still being current.
            destroyInbound(mWorkingList.get(idx).getInboundID());
        }
    }

    /**
     * Stack start and stop results are only logged. Nothing here depends on them.
     */
    @Override
    public void onStart(boolean result) {
        DLog.i(TAGClass, "onStart", "result : " + result);
    }

    @Override
    public void onStop(boolean result) {
        DLog.i(TAGClass, "onStop", "result : " + result);
    }

    /**
     * Checks free space, builds the session record, accepts it and shows progress. Free space is
     * block size times available blocks: 4096 × 1000 = 4,096,000 bytes, so a 5,000,000-byte
     * session is refused with a toast and canceled in the stack. If the stack cannot describe the
     * session, the method returns without accepting or canceling it. Otherwise the session is
     * counted, the ongoing notification is shown and the service enters the foreground.
     */
    @Override
    public void onNewSessionRequest(FileShareDeviceSessionInfo session) {
        InboundInfo inbound;
        DLog.i(TAGClass, "onNewSessionRequest", "sessionID [" + session.sessionId + "]");
        try {
            // mSaveFilePath comes from startFileShareDevice. The directory is created here because
            // StatFs below needs an existing path.
            if (!mSaveFilePath.exists()) {
                mSaveFilePath.mkdir();
            }

            StatFs stat = new StatFs(getSavePath());

            long bytesAvailable = stat.getBlockSizeLong()
                    * stat.getAvailableBlocksLong();

            DLog.w(TAGClass, "onNewSessionRequest",
                    "availableMemory :" + bytesAvailable
                    + ", mTotalByte is : " + session.totalSize);
            if (bytesAvailable < session.totalSize) {
                DLog.w(TAGClass, "onNewSessionRequest",
                        "Not enough memory in device");
                Toast.makeText(mThemeContext, R.string.not_enough_memory, Toast.LENGTH_SHORT)
                        .show();
                mFileShareDevice.cancelSession(session.sessionId);
                return;
            }
            inbound = convertInboundInfo(session.sessionId);

            DLog.d(TAGClass, "onNewSessionRequest", "CP IP address : " + session.ipAddress);
            if (inbound == null) {
                DLog.e(TAGClass, "onNewSessionRequest",
                        "InbountInfo is null, maybe session has already been cancelled.");
                return;
            }

            // The entry is added before acceptSession, so transport callbacks that follow the
            // accept can already find it through findCurrentSession.
            mWorkingList.add(inbound);

            mFileShareDevice.acceptSession(session.sessionId);
            if (Utils.isSupportCommonUI(mThemeContext) == true) {
                WifiP2pDevice device = new WifiP2pDevice();
                device.deviceName = session.friendlyName;
                device.primaryDeviceType = "10-";
                // The common UI needs the sender's address. The interface MAC is looked up in the
                // ARP table by IP, then mapped to the sender's device address. If no sender
                // address is known, it is derived with revertInterfaceMacAddress instead.
                String interfaceAddress = Utils.getMacAddrFromArpTable(session.ipAddress);
                DLog.d(TAGClass,"onNewSessionRequest", "[Common_Share_UI] interfaceAddr: " + interfaceAddress);
                String devAddr = Utils.getSenderAddrFromInterfaceAddr(interfaceAddress);
                DLog.d(TAGClass,"onNewSessionRequest", "[Common_Share_UI] MacAddr: " + devAddr);
                // if no sender address is known, revert it from the interface address.
                if (devAddr == null) {
                    devAddr = Utils.revertInterfaceMacAddress(interfaceAddress);
                    DLog.d(TAGClass,"onNewSessionRequest", "[Common_Share_UI] MacAddr: " + devAddr);
                }
                device.deviceAddress = devAddr;
                DLog.d(TAGClass,"onNewSessionRequest", "[Common_Share_UI] StartDownloadSession - sessionId [ "+session.sessionId
                        +"], senderName ["+session.friendlyName+"], senderIp["+device.deviceAddress+"]");
                Wifip2pFileShareUiAdapter.startDownloadSession(mThemeContext, device,
                        session.sessionId, (int)session.totalCount, session.totalSize, session.transportDescription);
                Toast.makeText(mThemeContext, getString(R.string.start_to_receive_files_from,session.friendlyName),Toast.LENGTH_LONG).show();
            }

            // The running-session counter is incremented only from a non-negative value. The
            // result is then published with setServerIsRunning and decremented again on close,
            // cancel or disconnect.
            if (Utils.mServerProperty >= 0) {
                Utils.mServerProperty++;
                DLog.d(TAGClass, "onNewSessionRequest", "mServerProperty : " + Utils.mServerProperty);
            }
            Utils.setServerIsRunning(mThemeContext, Utils.mServerProperty);

        } catch (IllegalArgumentException e) {
            DLog.w(TAGClass, "onNewSessionRequest", "Check Memory Full: " + e);
            Toast.makeText(mThemeContext, R.string.not_enough_memory, Toast.LENGTH_SHORT).show();
            mFileShareDevice.cancelSession(session.sessionId);
            return;
        }

        // Cleared so that AddOngoing builds a new ongoing notification for this session instead of
        // trying to update an existing builder.
        mIsUpdate = false;

        AddOngoing(session.sessionId);

        // The counter rises once per accepted session and falls once per dismissed or destroyed
        // notification in deletedNotification. It is persisted, so it survives process restarts.
        int notiCnt = getNotiCntPreference();
        notiCnt++;
        setNotiCntPreference(notiCnt);

        DLog.d(TAGClass, "onNewSessionRequest", "NotiCnt = ["+notiCnt+"]");

        startInboundForeground();
    }

    /**
     * A cancel with byClient true came from the sender. The record is finished as STATUS_FAILED
     * using the same persist, move, notify and remove sequence as the other end paths. A cancel
     * with byClient false was started on this side, which has already finished the record, so only
     * the counters and the wake lock are handled.
     */
    @Override
    public void onSessionCancel(FileShareDeviceSessionInfo session, boolean byClient) {
        int idx;
        InboundInfo info = null;

        DLog.i(TAGClass, "onSessionCancel", "sessionID [" + session.sessionId + "], byClient : "
                + byClient);

        if (byClient) {
            idx = findCurrentSession(session.sessionId);
            if (idx == -1) {
                DLog.d(TAGClass, "onSessionCancel", "findCurrentSession return -1!");
            } else {
                info = mWorkingList.get(idx);
                // currentIndex is incremented at each transport start, so subtracting one leaves
                // out the file that was interrupted. For example, an index of 3 while the third
                // file was in flight leaves 2.
                int downloadedCount = info.getCurrentIndex() - 1;

                if (Utils.isSupportCommonUI(mThemeContext) == true) {
                    if (info.getCurrentStatus() == InboundInfo.STATUS_PROGRESS
                            || info.getCurrentStatus() == InboundInfo.STATUS_TRANSPORTED) {
                        DLog.d(TAGClass, "onSessionCancel",
                                "[Common_Share_UI] stopDownloadFile - FAIL : sessionId ["
                                        + session.sessionId + "], filename [" + info.getFileName() + "]");
                        Wifip2pFileShareUiAdapter.stopDownloadFile(
                                mThemeContext, session.sessionId, null, info.getFileName(), 400);
                    }

                    DLog.d(TAGClass, "onSessionCancel",
                            "[Common_Share_UI] stopDownloadSession - FAIL : sessionId ["
                                    + session.sessionId + "], totalsavedCount ["
                                    + info.getTotalSavedCount() + "]");
                    Wifip2pFileShareUiAdapter.stopDownloadSession(mThemeContext,
                            session.sessionId, info.getTotalSavedCount(), 401);
                }
                info.setCurrentStatus(InboundInfo.STATUS_FAILED);
                info.setCurrentIndex(downloadedCount);
                // set the failed count.
                int workingListFailedCnt = info.getTotalCount() - info.getTotalSavedCount();
                if (workingListFailedCnt < 0) {
                    DLog.i(TAGClass, "onSessionCancel", "totalCount[" + session.totalCount
                            + ", successCount[" + session.successCount + "]");
                    int SessionFailedCnt = (int) (session.totalCount - session.successCount);
                    if (SessionFailedCnt < 0) {
                        DLog.d(TAGClass, "onSessionCancel",
                                "FailedCount is Wrong." + "TotalCount: " + info.getTotalCount()
                                        + "TotalSavedCount: " + info.getTotalSavedCount());
                    } else {
                        info.setTotalFailedCount(SessionFailedCnt);
                    }
                } else {
                    info.setTotalFailedCount(info.getTotalCount() - info.getTotalSavedCount());
                }
                info.update();
                DLog.i(TAGClass, "onSessionCancel", "DB - add");
                mDbAdapter.insertInboundInfo(info);
                mFinishedList.add(info);
                AddResultNotification(session.sessionId);

                destroyInbound(info.getInboundID());
            }
        } else {
            DLog.i(TAGClass, "onSessionCancel", "Cancel myself! So This Event PASS. session ID ["
                    + session.sessionId + "]");
        }

        // The counter is decremented only while positive, so repeated cancels cannot push it below
        // zero. It is republished whether or not it changed.
        if (Utils.mServerProperty > 0) {
            Utils.mServerProperty--;
            DLog.d(TAGClass, "onSessionCancel", "mServerProperty : " + Utils.mServerProperty);
        }
        Utils.setServerIsRunning(mThemeContext, Utils.mServerProperty);
        // The wake lock is kept while any working session is still running, pending or just
        // transported. Otherwise releaseWakeLock may release it.
        if (true == checkForDeviceRunning()) {
            DLog.d(TAGClass, "onSessionCancel", "There are Running Devices.");
        } else {
            releaseWakeLock();
        }
    }

    /**
     * Handles a normal close from the stack. The running counter is decremented before the lookup,
     * so even an unknown session lowers it. The record is marked COMPLETED whatever its failed
     * count, and AddResultNotification then chooses the title from the failed and success counts.
     */
    @Override
    public void onSessionClose(FileShareDeviceSessionInfo session) {
        int idx;
        InboundInfo info = null;

        DLog.i(TAGClass, "onSessionClose", "sessionID [" + session.sessionId + "]");

        idx = findCurrentSession(session.sessionId);
        if (Utils.mServerProperty > 0) {
            Utils.mServerProperty--;
            DLog.d(TAGClass, "onSessionClose", "mServerProperty : " + Utils.mServerProperty);
        }
        Utils.setServerIsRunning(mThemeContext, Utils.mServerProperty);
        if (idx == -1) {
            DLog.d(TAGClass, "onSessionClose", "findCurrentSession return -1!");
        } else {
            info = mWorkingList.get(idx);
            info.setCurrentStatus(InboundInfo.STATUS_COMPLETED);
            info.update();

            DLog.i(TAGClass, "onSessionClose", "DB - add");
            mDbAdapter.insertInboundInfo(info);
            mFinishedList.add(info);
            AddResultNotification(session.sessionId);

            if (Utils.isSupportCommonUI(mThemeContext) == true) {
                DLog.d(TAGClass,"onSessionClose", "[Common_Share_UI] stopDownloadSession - Success : sessionId ["+session.sessionId
                        +"], successCount ["+info.getTotalSuccessCount()+"]");
                Wifip2pFileShareUiAdapter.stopDownloadSession(
                        mThemeContext, session.sessionId, info.getTotalSuccessCount(), 200);
            }

            destroyInbound(info.getInboundID());
        }

        if (true == checkForDeviceRunning()) {
            DLog.d(TAGClass, "onSessionClose", "There are Running Devices.");
        } else {
            releaseWakeLock();
        }
    }

    /**
     * Advances the one-based index of the file being received, then lets sessionTransportStart
     * refresh the record and the notification. Any exception is logged and kept inside this
     * method, so the callback never throws back into the stack.
     */
    @Override
    public void onSessionTransportStart(FileShareDeviceSessionInfo session,
            FileShareDeviceTransportInfo transport) {
        int idx;
        int currentIdx;

        try {

            DLog.i(TAGClass, "onSessionTransportStart", "sessionID [" + session.sessionId + "]");
            idx = findCurrentSession(session.sessionId);
            if (idx == -1) {
                DLog.d(TAGClass, "onSessionTransportStart", "findCurrentSession return -1!");
            } else {
                InboundInfo info = mWorkingList.get(idx);
                currentIdx = info.getCurrentIndex();
                currentIdx++;
                info.setCurrentIndex(currentIdx);

                sessionTransportStart(session, transport);
            }

        } catch (Exception e) {
            DLog.e(TAGClass, "onSessionTransportStart", "Exception onSessionTransportStart" + e);
        }
    }

    /**
     * Forwards to sessionTransportProgress. Any exception is logged and kept inside this method,
     * like the other transport callbacks.
     */
    @Override
    public void onSessionTransportProgress(FileShareDeviceSessionInfo session,
            FileShareDeviceTransportInfo transport) {

        try {

            DLog.i(TAGClass, "onSessionTransportProgress", "");
            sessionTransportProgress(session.sessionId, transport);

        } catch (Exception e) {
            DLog.e(TAGClass, "onSessionTransportProgress", "Exception onSessionTransportProgress"
                    + e);
        }
    }

    /**
     * Handles the end of one file. The record becomes TRANSPORTED, the success and saved counts
     * rise by one, and the file's length is added to the downloaded size. The file is added to the
     * record, announced to the media scanner and inserted into the download history. When saved
     * plus failed equals the total, for example 3 + 0 = 3, the session is finished like a close.
     * Otherwise the record is only persisted with update.
     */
    @Override
    public void onSessionTransportFinish(FileShareDeviceSessionInfo session,
            FileShareDeviceTransportInfo transport) {
        int idx;
        File receivedFile;
        InboundInfo info;

        try {
            DLog.i(TAGClass, "onSessionTransportFinish", "");
            if (transport == null) {
                DLog.e(TAGClass, "onSessionTransportFinish", "cannot get session info!");
            } else {
                receivedFile = new File(transport.targetURL);
                idx = findCurrentSession(session.sessionId);
                // The audit entry is written before the session lookup, so it is logged even for a
                // file whose session is no longer in the working list.
                AuditLog.logAsUser(5, 5, false, android.os.Process.myPid(),
                        getClass().getSimpleName(), "Receiving file " + receivedFile.getName()
                                + " finished", UserHandle.getCallingUserId());

                if (idx == -1) {
                    DLog.e(TAGClass, "onSessionTransportFinish", "findCurrentSession return -1!");
                } else {
                    info = mWorkingList.get(idx);
                    info.setCurrentStatus(InboundInfo.STATUS_TRANSPORTED);
                    info.setTotalSuccessCount(info.getTotalSuccessCount() + 1);
                    long downloadedSize = mWorkingList.get(idx).getDownloadedSize()
                            + transport.downloadLength;
                    info.setDownloadedSize(downloadedSize);
                    // Resets the per-file transfer size, because this file's bytes have just been
                    // added to the downloaded size.
                    info.setTransportSize(0);
                    DLog.d(TAGClass, "onSessionTransportFinish", "sessionID [" + session.sessionId
                            + "] " + receivedFile);

                    info.addFile(receivedFile);

                    // This code is for send message to media scanner.
                    Uri fileUri = Uri.fromFile(receivedFile);
                    // Sends the media scanner scan-file broadcast for this file URI, so the file
                    // gets indexed by the media provider.
                    sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", fileUri));

                    info.setTotalSavedCount(info.getTotalSavedCount() + 1);
                    if (Utils.isSupportCommonUI(mThemeContext) == true) {
                        DLog.d(
                                TAGClass,
                                "onSessionTransportFinish",
                                "[Common_Share_UI] stopDownloadFile - Success :sessionId ["
                                        + session.sessionId + "], FileName ["
                                        + info.getFileName() + "], indexed Name ["
                                        + receivedFile.getName() + "]");
                        Wifip2pFileShareUiAdapter.stopDownloadFile(mThemeContext, session.sessionId,
                                fileUri, info.getFileName(), 200);
                    }

                    // add the received file to the download history
                    ContentValues values = new ContentValues();
                    ContentResolver cr = getContentResolver();
                    values.put(FilesColumnsFromFileShare.DATA, receivedFile.getPath());
                    // The value 4 goes into DOWNLOAD_BY as it stands, and the sender's name goes
                    // in as the description.
                    values.put(FilesColumnsFromFileShare.DOWNLOAD_BY, 4);
                    values.put(FilesColumnsFromFileShare.DESCRIPTION, info.getSenderName());
                    cr.insert(MYFILES_CONTENT_URI, values);
                    DLog.e(TAGClass, "onSessionTransportFinish", "Add Download history");

                    // The session completes here only once every file is accounted for as saved or
                    // failed.
                    if ((info.getTotalSavedCount() + info.getTotalFailedCount()) == info
                            .getTotalCount()) {
                        info.setCurrentStatus(InboundInfo.STATUS_COMPLETED);
                        info.update();
                        DLog.i(TAGClass, "onSessionTransportFinish", "DB - add");
                        mDbAdapter.insertInboundInfo(info);
                        mFinishedList.add(info);
                        AddResultNotification(session.sessionId);

                        if (Utils.isSupportCommonUI(mThemeContext) == true) {
                            DLog.d(TAGClass,
                                    "onSessionTransportFinish",
                                    "[Common_Share_UI] stopDownloadSession - Success : sessionId ["
                                            + session.sessionId + "], successCount ["
                                            + info.getTotalSuccessCount() + "]");
                            Wifip2pFileShareUiAdapter.stopDownloadSession(mThemeContext,
                                    session.sessionId, info.getTotalSuccessCount(), 200);
                        }
                        destroyInbound(info.getInboundID());
                        // The wake lock is checked only when the session completes. A single
                        // finished file leaves it as it is.
                        if (true == checkForDeviceRunning()) {
                            DLog.d(TAGClass, "onSessionTransportFinish", "There are Running Devices.");
                        } else {
                            releaseWakeLock();
                        }
                    } else {
                        info.update();
                    }
                }
            }
        } catch (Exception e) {
            DLog.e(TAGClass, "onSessionTransportFinish", "Exception onSessionTransportFinish" + e);
        }
    }

    /**
     * Finishes the session as STATUS_ERROR. It uses the same common UI stops, failed-count rule
     * and persist, move, notify and remove sequence as a client cancel in onSessionCancel. The
     * audit entry is written only when the stack supplies transport info, and it is written even
     * if the session is unknown.
     */
    @Override
    public void onSessionTransportError(FileShareDeviceSessionInfo session, int ErrorDesc,
            FileShareDeviceTransportInfo transport) {
        int idx;
        int workingListFailedCnt;
        int SessionFailedCnt;
        File receivedFile;

        DLog.i(TAGClass, "onSessionTransportError", "sessionID [" + session.sessionId + "]");

        idx = findCurrentSession(session.sessionId);
        if (transport != null) {
            receivedFile = new File(transport.targetURL);
            AuditLog.logAsUser(5, 5, false, android.os.Process.myPid(), getClass().getSimpleName(),
                    "Receiving file " + receivedFile.getName() + " failed",
                    UserHandle.getCallingUserId());
        }
        if (idx == -1) {
            DLog.e(TAGClass, "onSessionTransportError", "findCurrentSession return -1!");
        } else {
            InboundInfo info = mWorkingList.get(idx);
            // The file that hit the error is not counted, so the index drops back by one, for
            // example from 4 to 3.
            int downloadedCount = info.getCurrentIndex() - 1;

            if (Utils.isSupportCommonUI(mThemeContext) == true) {
                if (info.getCurrentStatus() == InboundInfo.STATUS_PROGRESS
                        || info.getCurrentStatus() == InboundInfo.STATUS_TRANSPORTED) {
                    DLog.d(TAGClass, "onSessionTransportError",
                            "[Common_Share_UI] stopDownloadFile - FAILED :  sessionId ["
                                    + session.sessionId + "], FileName [" + info.getFileName()
                                    + "], status [" + info.getCurrentStatus() + "]");
                    Wifip2pFileShareUiAdapter.stopDownloadFile(mThemeContext, session.sessionId,
                            null, info.getFileName(), 400);
                }

                DLog.d(TAGClass, "onSessionTransportError",
                        "[Common_Share_UI] stopDownloadSession - FAILED : sessionId [" + session.sessionId
                                + "], totalsavedCount [" + info.getTotalSavedCount() + "]");
                Wifip2pFileShareUiAdapter.stopDownloadSession(mThemeContext, session.sessionId,
                        info.getTotalSavedCount(), 401);
            }
            info.setCurrentStatus(InboundInfo.STATUS_ERROR);
            info.setCurrentIndex(downloadedCount);
            // set the failed count.
            workingListFailedCnt = info.getTotalCount() - info.getTotalSavedCount();
            if (workingListFailedCnt < 0) {
                SessionFailedCnt = (int) (session.totalCount - session.successCount);
                if (SessionFailedCnt < 0) {
                    DLog.d(TAGClass, "onSessionTransportError",
                            "FailedCount is Wrong. " +
                            "TotalCount: " + info.getTotalCount() +
                            " TotalSavedCount: " + info.getTotalSavedCount());
                } else {
                    info.setTotalFailedCount(SessionFailedCnt);
                }
            } else {
                info.setTotalFailedCount(info.getTotalCount() - info.getTotalSavedCount());
            }
            info.update();
            DLog.i(TAGClass, "onSessionTransportError", "DB - add");
            mDbAdapter.insertInboundInfo(info);
            mFinishedList.add(info);
            AddResultNotification(session.sessionId);

            destroyInbound(info.getInboundID());
        }


        if (true == checkForDeviceRunning()) {
            DLog.d(TAGClass, "onSessionTransportError", "There are Running Devices.");
        } else {
            releaseWakeLock();
        }
    }

    /**
     * Removes the first working entry whose inbound ID matches. An ID of -1 means no session and
     * is skipped. The loop breaks right after list.remove, because calling next() on the iterator
     * after the list has changed would throw ConcurrentModificationException.
     */
    public void destroyInbound(int nId) {
        DLog.d(TAGClass, "destroyInbound", "ID[" + nId + "]");

        if (null != mWorkingList && -1 != nId) {
            try {
                Iterator<InboundInfo> iterator = mWorkingList.iterator();

                while (iterator.hasNext()) {
                    InboundInfo info = iterator.next();
                    if (info.getInboundID() == nId) {
                        mWorkingList.remove(info);
                        break;
                    }
                }
            } catch (Exception e) {
                DLog.e(TAGClass, "destroyInbound", "Exception on destroyInbound " + e);
            }
        } else {
            DLog.d(TAGClass, "destroyInbound", (nId) + "'s Workinglist is already Null! ");
        }
    }

    /**
     * Cancels every notification this app has posted. It leaves the persisted counter and both
     * lists unchanged.
     */
    private void cancelNotification() {
        DLog.d(TAGClass, "cancelNotification", "");
        if (null != mNotiManager) {
            mNotiManager.cancelAll();
        }
    }

    /**
     * Rebuilds every notification after a locale change, so that titles and texts are resolved in
     * the new language. Running sessions have their even-numbered ongoing notification canceled
     * and re-added through AddOngoing. Finished ones have their odd-numbered result notification
     * canceled and re-added through AddResultNotification.
     */
    private void updateNotification() {
        DLog.d(TAGClass, "updateNotification", "");
        if (null != mWorkingList && !mWorkingList.isEmpty()) {
            Iterator<InboundInfo> WorkingIterator = mWorkingList.iterator();

            while (WorkingIterator.hasNext()) {
                InboundInfo infoIterator = WorkingIterator.next();
                if (infoIterator.getCurrentStatus() == InboundInfo.STATUS_PROGRESS
                        || infoIterator.getCurrentStatus() == InboundInfo.STATUS_TRANSPORTED
                        || infoIterator.getCurrentStatus() == InboundInfo.STATUS_NONE) {
                    DLog.d(TAGClass, "updateNotification", "AddOngoing:"
                            + infoIterator.getSessionID());
                    if (null != mNotiManager) {
                        DLog.d(TAGClass, "mBroadcastReceiver","onReceive Remove Progressing Notification. ID = "
                                + infoIterator.getInboundID());
                        mNotiManager.cancel("FileShareServer",
                                infoIterator.getInboundID() * 2);
                        AddOngoing(infoIterator.getSessionID());
                    }
                }
            }
        }
        if (null != mFinishedList && !mFinishedList.isEmpty()) {
            Iterator<InboundInfo> FinishIterator = mFinishedList.iterator();

            while (FinishIterator.hasNext()) {
                InboundInfo infoIterator = FinishIterator.next();

                if (null != mNotiManager) {
                    DLog.d(TAGClass, "mBroadcastReceiver",
                            "onReceive Remove Progressing Notification. ID = "
                                    + infoIterator.getInboundID());
                    mNotiManager.cancel("FileShareServer",
                            infoIterator.getInboundID() * 2 + 1);
                    AddResultNotification(infoIterator.getSessionID(), false);
                }
            }
        }
    }

    /**
     * Decrements the persisted notification count. When it reaches zero or less and the adapter
     * exists, the database table is cleared. For example, two accepted sessions leave the count at
     * 2, and dismissing both results brings it to 0 and clears the table.
     */
    public void deletedNotification() {
        int notiCnt = getNotiCntPreference();
        notiCnt--;
        setNotiCntPreference(notiCnt);

        DLog.d(TAGClass, "deletedNotification", "NotiCnt = ["+notiCnt+"]");

        if (notiCnt <= 0 && null != mDbAdapter) {
            DLog.d(TAGClass, "deletedNotification", "clearDbTable()");
            mDbAdapter.clearDbTable();
        }
    }

    /**
     * Returns the working-list position of the first entry whose session ID equals id, or -1 if
     * there is none. An exception during the search, for example an entry with a null session ID,
     * is logged and also yields -1.
     */
    private int findCurrentSession(String id) {
        InboundInfo info;
        int size;
        int i;

        try {
            size = mWorkingList.size();

            for (i = 0; i < size; i++) {
                info = mWorkingList.get(i);

                if (info.getSessionID().equals(id)) {
                    return i;
                }
            }
            DLog.d(TAGClass, "findCurrentSession", "Can't find session");

        } catch (Exception e) {
            DLog.e(TAGClass, "findCurrentSession", "Exception on findCurrentSession " + e);
        }

        return -1;
    }

    /**
     * Does the same search as findCurrentSession, but over mFinishedList. Only
     * AddResultNotification and the disconnect path use it, each right after adding the session to
     * that list.
     */
    private int findResultSession(String id) {
        InboundInfo info;
        int size;
        int i;

        try {
            size = mFinishedList.size();

            for (i = 0; i < size; i++) {
                info = mFinishedList.get(i);

                if (info.getSessionID().equals(id)) {
                    return i;
                }
            }
            DLog.d(TAGClass, "findResultSession", "Can't find session");

        } catch (Exception e) {
            DLog.e(TAGClass, "findResultSession", "Exception on findCurrentSession " + e);
        }

        return -1;
    }

    // add BroadcastReceiver
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int index;
            DLog.w(TAGClass, "mBroadcastReceiver", "onReceive " + intent.getAction());

            try {
                String action = intent.getAction();
                if (action.equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {
                    NetworkInfo networkInfo = intent
                            .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                    DLog.d(TAGClass, "mBroadcastReceiver", "onReceive state = "
                            + networkInfo.getDetailedState());
                    // When the P2P link drops, every running session is failed at once and the
                    // stack device is stopped. The running counter is reset to 0 instead of being
                    // decremented per session.
                    if (NetworkInfo.DetailedState.DISCONNECTED.equals(networkInfo
                            .getDetailedState())) {
                        if (Utils.mServerProperty > 0) {
                            Utils.mServerProperty = 0;
                            Utils.setServerIsRunning(mThemeContext, Utils.mServerProperty);
                        }

                        for (int i = 0; i < mWorkingList.size(); i++) {
                            InboundInfo infoIterator = mWorkingList.get(i);
                            // The failed count is recomputed for every working entry, including
                            // ones in other states that are then dropped by the clear below.
                            infoIterator
                                    .setTotalFailedCount(infoIterator.getTotalCount() - infoIterator.getTotalSavedCount());
                            if (infoIterator.getCurrentStatus() == InboundInfo.STATUS_PROGRESS
                                    || infoIterator.getCurrentStatus() == InboundInfo.STATUS_TRANSPORTED
                                    || infoIterator.getCurrentStatus() == InboundInfo.STATUS_NONE) {
                                if (null != mNotiManager) {
                                    DLog.d(TAGClass, "mBroadcastReceiver",
                                            "onReceive Remove Progressing Notification. ID = "
                                                    + infoIterator.getInboundID());
                                    mNotiManager.cancel("FileShareServer",
                                            infoIterator.getInboundID() * 2);
                                }
                                // destroyInbound is not called inside this loop, so index i still
                                // points at the same entry. The whole working list is cleared
                                // after the loop instead.
                                setErrorInboundInfo(i, InboundInfo.STATUS_FAILED);
                                String sessionID = infoIterator.getSessionID();
                                if (sessionID != null) {
                                    DLog.i(TAGClass, "mBroadcastReceiver", "onReceive DB - add");
                                    mDbAdapter.insertInboundInfo(infoIterator);
                                    mFinishedList.add(infoIterator);
                                    AddResultNotification(sessionID);

                                    // Common UI
                                    if (Utils.isSupportCommonUI(mThemeContext) == true) {
                                        // The session was just added to mFinishedList above, so
                                        // the common UI gets the file and session failure from
                                        // that record.
                                        index = findResultSession(sessionID);
                                        if (index == -1) {
                                            DLog.d(TAGClass, "mBroadcastReceiver",
                                                    "[Common_Share_UI] find ResultSession return -1!");
                                        } else {
                                            InboundInfo info = mFinishedList.get(index);
                                            DLog.d(TAGClass, "mBroadcastReceiver",
                                                    "[Common_Share_UI] FAILED :sessionId [" + sessionID
                                                            + "], FileName [" + info.getFileName()
                                                            + "], totalsavedCount ["
                                                            + info.getTotalSavedCount() + "]");
                                            Wifip2pFileShareUiAdapter.stopDownloadFile(
                                                    mThemeContext, sessionID, null,
                                                    info.getFileName(), 400);
                                            Wifip2pFileShareUiAdapter.stopDownloadSession(
                                                    mThemeContext, sessionID,
                                                    info.getTotalSavedCount(), 401);
                                        }
                                    }
                                } else {
                                    DLog.d(TAGClass, "mBroadcastReceiver",
                                            "onReceive No RunnningSessions.");
                                }
                            } else {
                                DLog.d(TAGClass, "mBroadcastReceiver",
                                        "onReceive getCurrentStatus()"
                                                + infoIterator.getCurrentStatus());
                            }
                        }
                        // The device is stopped first. Because the running sessions are already
                        // marked FAILED, releaseMulticastLock sees none in progress and releases
                        // the lock. The clear that follows also lets releaseWakeLock drop the wake
                        // lock.
                        stopFileShareDevice(false);
                        mWorkingList.clear();
                        Utils.resetSenderDevice();
                        releaseWakeLock();
                    }
                } else if (action.equals("com.samsung.intent.action.EMERGENCY_STATE_CHANGED")) {
                    int reason = intent.getIntExtra("reason", 0);
                    DLog.d(TAGClass, "onReceive", " Emergency State Change Received "+reason);

                    // For reason values 2 or 3, all of this app's notifications are canceled.
                    // Sessions and counters are left unchanged.
                    if (reason == 2 || reason == 3) {
                        DLog.d(TAGClass, "onReceive", " Emergency State Change Enable");
                        cancelNotification();
                    }
                } else if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
                    DLog.d(TAGClass, "mBroadcastReceiver", "ACTION_LOCALE_CHANGED");
                    updateNotification();
                } else if (action.equals(FILESHARE_CANCEL)
                        || action.equals("com.samsung.android.app.fileshareserver.FILE_CANCEL")) {
                    if (Utils.isSupportCommonUI(mThemeContext) == true) {
                        String sessionId = intent.getStringExtra("SESSION_ID");
                        if (sessionId != null) {
                            DLog.d(TAGClass, "mBroadcastReceiver",
                                    "[Common_Share_UI] FILESHARE_CANCEL sessionId ["+sessionId+"]");
                            cancelSession(sessionId);
                        }
                    }
                }
            } catch (Resources.NotFoundException e) {
                DLog.e(TAGClass, "mBroadcastReceiver",
                        "onReceive NotFoundException on broadcast receiver" + e);
            } catch (Exception e) {
                DLog.e(TAGClass, "mBroadcastReceiver", "onReceive Exception on broadcast receiver"
                        + e);
            }
        }
    };

    /**
     * Registers a single receiver for all five actions. Any registration exception is logged, and
     * the flag then stays false, so a later start tries again.
     */
    private void setBroadcastReceiver() {
        try {
            if (bRegisterReceiver == false) {
                IntentFilter DirectFilter = new IntentFilter();
                DirectFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
                DirectFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
                DirectFilter.addAction("com.samsung.intent.action.EMERGENCY_STATE_CHANGED");
                DirectFilter.addAction(FILESHARE_CANCEL);
                DirectFilter.addAction("com.samsung.android.app.fileshareserver.FILE_CANCEL");
                registerReceiver(mBroadcastReceiver, DirectFilter);
                bRegisterReceiver = true;
            }
        } catch (Exception e) {
            DLog.e(TAGClass, "setBroadcastReceiver", "Exception on setBroadcastReceiver" + e);
        }
    }

    private void unregBroadcastReceiver() {
        try {
            if (bRegisterReceiver != false) {
                unregisterReceiver(mBroadcastReceiver);
                bRegisterReceiver = false;
            }
        } catch (Exception e) {
            DLog.e(TAGClass, "unregBroadcastReceiver",
                    "Exception on unregBroadcastReceiver" + e);
        }
    }

    /**
     * Chooses how AddOngoing behaves. True means updating an existing builder, limited to one
     * update per 500 ms. False means building a new notification. New sessions clear it, and
     * transport start and progress set it.
     */
    private boolean mIsUpdate;

    /**
     * Copies the sender name, total size and count from the session into the record. It also
     * copies the current file name and size from the transport and tells the common UI that a file
     * started. The record is set to PROGRESS and persisted, and the ongoing notification is then
     * refreshed as an update.
     */
    private void sessionTransportStart(FileShareDeviceSessionInfo session,
            FileShareDeviceTransportInfo transport) {

        DLog.d(TAGClass, "sessionTransportStart()", "sessionID[" + session.sessionId + "]");

        int idx = findCurrentSession(session.sessionId);
        if (idx == -1) {
            DLog.d(TAGClass, "sessionTransportStart", "findCurrentSession return -1!");
        } else {
            InboundInfo info = mWorkingList.get(idx);

            info.setSenderName(session.friendlyName);
            info.setTotalSize(session.totalSize);
            info.setTotalCount((int) session.totalCount);
            if (transport != null) {
                info.setCurrentSize(transport.downloadLength);
                info.setFileName(transport.name);
                if (Utils.isSupportCommonUI(mThemeContext) == true) {
                    Wifip2pFileShareUiAdapter.startDownloadFile(mThemeContext, session.sessionId,
                            transport.name, transport.length);
                    DLog.d(TAGClass, "sessionTransportStart",
                            "[Common_Share_UI] startDownloadFile - sessionId ["
                                    + session.sessionId + "], FileName ["
                                    + transport.name + "], FileSize ["
                                    + transport.length + "]");
                }
            } else {
                DLog.e(TAGClass, "sessionTransportStart", "cannot get transport info!");
            }

            info.setCurrentStatus(InboundInfo.STATUS_PROGRESS);
            info.update();

        }

        // Set even when the session was not found. AddOngoing then finds nothing and returns.
        mIsUpdate = true;

        AddOngoing(session.sessionId);
    }

    /**
     * Ignores updates for sessions already canceled or completed. Otherwise it records the
     * transport size and the file name, reports a percentage to the common UI and refreshes the
     * ongoing notification. The percentage is current size × 100 / total size, so 2,500,000 of
     * 10,000,000 gives 25, and a zero total gives 0 instead of dividing by zero.
     */
    private void sessionTransportProgress(String sessionId, FileShareDeviceTransportInfo transport) {

        int idx = findCurrentSession(sessionId);
        if (idx == -1) {
            DLog.e(TAGClass, "sessionTransportProgress", "findCurrentSession return -1!");
        } else {
            InboundInfo info = mWorkingList.get(idx);
            // cancelled or closed sessions get no progress update
            if (info.getCurrentStatus() != InboundInfo.STATUS_CANCELED
                    && info.getCurrentStatus() != InboundInfo.STATUS_COMPLETED) {
                if (transport != null) {
                    DLog.e(TAGClass, "sessionTransportProgress", "sessionID[" + sessionId
                            + "], downloadLength[" + transport.downloadLength + "]");
                    mWorkingList.get(idx)
                            .setTransportSize(transport.downloadLength);
                    mWorkingList.get(idx).setFileName(transport.name);

                    if (Utils.isSupportCommonUI(mThemeContext) == true) {
                        int percent = (info.getTotalSize() == 0) ? 0
                                : (int) (info.getCurrentSize() * 100 / info.getTotalSize());
                        DLog.d(TAGClass, "sessionTransportProgress",
                                "[Common_Share_UI] updateDownloadSession - sessionId ["
                                        + sessionId + "], percent ["
                                        + percent + "], downloadLength ["
                                        + transport.downloadLength + "]");
                        Wifip2pFileShareUiAdapter.updateDownloadSession(
                                mThemeContext, sessionId, percent);
                    }
                    info.setCurrentStatus(InboundInfo.STATUS_PROGRESS);
                    mIsUpdate = true;
                    AddOngoing(sessionId);
                } else {
                    DLog.e(TAGClass, "sessionTransportProgress", "Cannot get transport info!");
                }
            }
        }
    }

    /**
     * Does nothing when any working session is running or pending, or when a device already
     * exists. Otherwise it takes the multicast lock and gets the wrapper instance, builds the
     * announced name and initializes the stack in the app's files directory. It then starts the
     * stack on the save path, registers both listeners, sets the name and capability string, and
     * passes the main looper.
     */
    private void startFileShareDevice() throws SocketException {
        String deviceName;

        if (true == checkForDeviceRunning()) {
            if (null != mFileShareDevice) {
                DLog.e(TAGClass, "startFileShareDevice",
                        "There is DeviceRunning & mFileShareDevice() is not null");
            }
        } else if (null != mFileShareDevice) {
            DLog.d(TAGClass, "startFileShareDevice", "mFileShareDevice() is not null. return!");
            return;
        } else {
            int ret = -1;
            DLog.d(TAGClass, "startFileShareDevice", "");

            // Takes the Wi-Fi multicast lock, which lets the device receive multicast packets that
            // Wi-Fi would otherwise filter out.
            acquireMulticastLock();
            mFileShareDevice = FileShareDeviceWrapper.getInstance();

            // The name comes from the system "device_name" setting, then the global one, then
            // Build.MODEL, and is then given the phone or tablet prefix.
            deviceName = Settings.System.getString(getContentResolver(), "device_name");
            String deviceType = DEVICE_TYPE_MOBILE;

            if (deviceName == null) {
                deviceName = Settings.Global.getString(getContentResolver(), "device_name");
            }

            if (deviceName == null) {
                deviceName = Build.MODEL;
            }
            if (Utils.isTablet()) {
                deviceType = DEVICE_TYPE_TABLET;
                deviceName = deviceType + deviceName;
            } else {
                deviceName = deviceType + deviceName;
            }
            DLog.d(TAGClass, "startFileShareDevice", "DeviceName set : " + deviceName);

            String deploymentFilePath = getFilesDir().toString();
            DLog.d(TAGClass, "startFileShareDevice", "deploymentFilePath : " + deploymentFilePath);
            ret = mFileShareDevice.initialize(this, deploymentFilePath);

            // A deployment failure only shows a not-enough-memory toast. Startup continues with
            // the save path and start.
            if (ret == FileShareDeviceWrapper.ERROR_DEPLOY_FILE) {
                Toast.makeText(mThemeContext, R.string.not_enough_memory,
                        Toast.LENGTH_LONG).show();
            }

            String savePath = getSavePath();

            mSaveFilePath = new File(savePath);
            DLog.d(TAGClass, "startFileShareDevice", "save path : " + savePath);

            mFileShareDevice.start(savePath);
            mFileShareDevice.addDeviceEventListener(this);
            mFileShareDevice.addSessionEventListener(this);
            mFileShareDevice.setFreindlyName(deviceName);
            DLog.d(TAGClass, "startFileShareDevice", "Utils.getMacAddress(mThemeContext) : " + Utils.getMacAddress(mThemeContext));
            // Advertises this device's P2P MAC to peers as a "p2pmac=" entry ending in a
            // semicolon.
            mFileShareDevice.setFTDSecProductCap("p2pmac=" + Utils.getMacAddress(mThemeContext) + ";");
            mFileShareDevice.setGUIEventListenr(this.getMainLooper());
        }
    }

    /**
     * Releases the multicast lock, which is skipped while any session is in progress. It then
     * removes both listeners, stops and terminates the stack. The field is nulled on success and
     * on exception alike, so the next startFileShareDevice creates a fresh instance.
     */
    public void stopFileShareDevice(boolean doByeBye) {
        DLog.i(TAGClass, "stopFileShareDevice", "");
        try {
            releaseMulticastLock();
            if (null != mFileShareDevice) {
                mFileShareDevice.removeDeviceEventListener();
                mFileShareDevice.removeSessionEventListener();
                mFileShareDevice.stop();
                mFileShareDevice.terminate();
            }
            mFileShareDevice = null;
        } catch(Exception e) {
            mFileShareDevice = null;
            DLog.e(TAGClass, "stopFileShareDevice",
                    "Exception on stopFileShareDevice of Device, Noti" + e);
        }
    }

    /**
     * Asks the stack for the session's details and copies them into a new InboundInfo. Any
     * non-zero return from getSession yields null. The record starts as STATUS_NONE, with the
     * session's transport description as its file name until the first file starts.
     */
    private InboundInfo convertInboundInfo(String sessionId) {
        InboundInfo inboundInfo = new InboundInfo(this);

        DLog.i(TAGClass, "convertInboundInfo", "sessionID [" + sessionId + "]");

        FileShareDeviceSessionInfo session = new FileShareDeviceSessionInfo();
        ArrayList<FileShareDeviceTransportInfo> transportInfos = new ArrayList<FileShareDeviceTransportInfo>();

        if (mFileShareDevice.getSession(sessionId, session, transportInfos) != 0) {
            DLog.e(TAGClass, "convertInboundInfo", "Cannot get session info!");
            inboundInfo = null;
        } else {
            inboundInfo.setSessionID(sessionId);
            inboundInfo.setTotalSize(session.totalSize);
            inboundInfo.setTotalCount((int)session.totalCount);
            inboundInfo.setCurrentStatus(InboundInfo.STATUS_NONE);
            inboundInfo.setSenderName(session.friendlyName);
            inboundInfo.setFileName(session.transportDescription);
            inboundInfo.setIPAddress(session.ipAddress);
        }

        return inboundInfo;
    }

    /**
     * Only posts notifications when the common UI is not supported. In update mode, it skips calls
     * less than 500 ms after the record's last update, so with a last update at 1000 ms a call at
     * 1300 is dropped and one at 1600 updates. An update changes only the progress on the stored
     * builder. With no stored builder it falls through and builds a new notification.
     */
    private void AddOngoing(String sessionId) {
        int idx = 0;
        InboundInfo info;
        if (Utils.isSupportCommonUI(mThemeContext) == false) {
            idx = findCurrentSession(sessionId);
            if (idx == -1) {
                DLog.d(TAGClass, "AddOngoing", "findCurrentSession return -1!");
            } else {
                info = mWorkingList.get(idx);
                if (mNotiManager == null) {
                    mNotiManager = (NotificationManager) this
                            .getSystemService(NOTIFICATION_SERVICE);
                }
                if (mIsUpdate == true) {
                    if (System.currentTimeMillis() - info.getLastUpdateTime() < 500) {
                        DLog.i(TAGClass, "AddOngoing", "Notify: DO NOT UPDATE "
                                + (System.currentTimeMillis() - info.getLastUpdateTime()));
                        return;
                    } else {
                        info.updateLastUpdateTime();
                        info.update();

                        Notification.Builder builder = mBuilderList
                                .get(sessionId);
                        if (builder != null) {
                            DLog.d(TAGClass, "AddOngoing", "Update onGoing Notification");
                            int percent = (info.getTotalSize() == 0) ? 0
                                    : (int) (info.getCurrentSize() * 100 / info.getTotalSize());
                            builder.setProgress(100, percent, false);
                            // Setting the defaults to 0 keeps progress updates from triggering
                            // sound, vibration or lights again.
                            builder.setDefaults(0);

                            builder.setContentInfo(String.format("%d%%", percent));

                            mNotiManager.notify("FileShareServer",
                                    info.getInboundID() * 2, builder.build());
                            return;
                        }
                    }
                }

                Notification.Builder builder = new Notification.Builder(this);

                // This toast appears whenever a new ongoing notification is built, not on
                // throttled progress updates.
                Toast.makeText(mThemeContext, getString(R.string.start_to_receive_files_from,
                        info.getSenderName()), Toast.LENGTH_LONG).show();

                // For several files, the title is the first received file's name, or the record's
                // file name if none has arrived yet, plus the count of the rest. For example, 4
                // files whose first is "a.jpg" give ps_and_pd_more("a.jpg", 3).
                if (info.getTotalCount() > 1) {
                    String fileName = info.getFileName();
                    if (info.getFileList() != null && info.getFileList().size() > 0) {
                        fileName = info.getFileList().get(0).getName();
                    }
                    builder.setContentTitle(getString(R.string.ps_and_pd_more,fileName,
                            info.getTotalCount() - 1));
                } else {
                    builder.setContentTitle(info.getFileName());
                }

                int percent = (info.getTotalSize() == 0) ? 0
                        : (int) (info.getCurrentSize() * 100 / info.getTotalSize());
                builder.setProgress(100, percent, false);
                builder.setContentInfo(String.format("%d%%", percent));
                builder.setShowWhen(false);
                builder.setSmallIcon(android.R.drawable.stat_sys_download);
                builder.setOngoing(true);

                Intent it = new Intent(this, InboundActivity.class);
                // Putting the inbound ID in the action, and using it as the request code, gives
                // each session a distinct PendingIntent. FLAG_UPDATE_CURRENT then only refreshes
                // that session's extras.
                it.setAction(InboundInfo.RECEIVE_PROGRESS + info.getInboundID());
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                it.putExtra("inboundId", info.getInboundID());

                PendingIntent contentIntent = PendingIntent.getActivity(
                        this, info.getInboundID(), it, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(contentIntent);

                info.updateLastUpdateTime();
                DLog.i(TAGClass, "AddOngoing", "Notify");
                // Ongoing notifications use the even ID inboundID × 2, and result notifications
                // use inboundID × 2 + 1. For inbound 5 that means 10 and 11, so they never
                // collide.
                mNotiManager.notify("FileShareServer",
                        info.getInboundID() * 2, builder.build());

                mBuilderList.put(sessionId, builder);
            }
        }

    }

    /**
     * Posts the result notification with the default-sound argument set to true.
     */
    private void AddResultNotification(String sessionID) {
        AddResultNotification(sessionID, true);
    }

    /**
     * Builds the result notification from the finished record, and only when the common UI is not
     * supported. The final title is "files received" when nothing failed, or "cancelled" or
     * "failed" when some files failed, depending on the status. The text is the single file's
     * name, or the first file plus the count of the rest, or the record's file name.
     */
    private void AddResultNotification(String sessionID, boolean isDefaultSound) {
        int idx = 0;
        InboundInfo info;
        if (Utils.isSupportCommonUI(mThemeContext) == false) {
            idx = findResultSession(sessionID);
            if (idx == -1) {
                DLog.d(TAGClass, "AddResultNotification", "findResultSession return -1!");
            } else {
                CharSequence notiText = null, notiTitle = null;
                info = mFinishedList.get(idx);
                if (mNotiManager == null) {
                    mNotiManager = (NotificationManager) this
                            .getSystemService(NOTIFICATION_SERVICE);
                }

                Notification.Builder builder = new Notification.Builder(this);

                int downloadIcon = android.R.drawable.stat_sys_download_done;

                if (info.getTotalFailedCount() == 0
                        && info.getCurrentStatus() == InboundInfo.STATUS_COMPLETED) {
                    DLog.d(TAGClass, "AddResultNotification", "receiving_files_completed ");
                    builder.setContentTitle(getString(
                            R.string.files_received));
                    builder.setSmallIcon(downloadIcon);
                    builder.setWhen(System.currentTimeMillis());
                } else if (info.getCurrentStatus() == InboundInfo.STATUS_CANCELED) {
                    DLog.d(TAGClass, "AddResultNotification", "receiving_canceled ");
                    builder.setContentTitle(getString(
                            R.string.receiving_cancelled));
                    builder.setSmallIcon(downloadIcon);
                    builder.setWhen(System.currentTimeMillis());
                } else {
                    DLog.d(TAGClass, "AddResultNotification", "receiving_failed ");
                    builder.setContentTitle(getString(
                            R.string.receiving_failed));
                    builder.setSmallIcon(downloadIcon);
                    builder.setWhen(System.currentTimeMillis());
                }

                DLog.d(TAGClass, "AddResultNotification",
                        "getTotalFailedCount()= " + info.getTotalFailedCount()
                                + " getTotalSuccessCount()= " + info.getTotalSuccessCount());

                Intent it;
                // Failed sessions open the activity with REORDER_TO_FRONT. Successful ones, and
                // the case with no failures and no successes, open it excluded from recents.
                if ((info.getTotalFailedCount() == 0) && (info.getTotalSuccessCount() >= 1)) {
                    notiTitle = getString(R.string.files_received);
                    it = new Intent(this, InboundActivity.class);
                    it.setAction(InboundInfo.RECEIVE_RESULT + info.getInboundID());
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                }
                else if (info.getTotalFailedCount() > 0) {
                    if (info.getCurrentStatus() == InboundInfo.STATUS_CANCELED) {
                        notiTitle = getString(R.string.receiving_cancelled);
                    } else {
                        notiTitle = getString(R.string.receiving_failed);
                    }
                    it = new Intent(this, InboundActivity.class);
                    it.setAction(InboundInfo.RECEIVE_RESULT + info.getInboundID());
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }
                else {
                    DLog.d(TAGClass, "AddResultNotification", "Need Check Received Count, Failed Count.");
                    DLog.d(TAGClass, "AddResultNotification",
                            "TotalSavedCount: " + info.getTotalSavedCount()
                                    + "TotalCount: " + info.getTotalCount());
                    notiTitle = getString(R.string.files_received);
                    it = new Intent(this, InboundActivity.class);
                    it.setAction(InboundInfo.RECEIVE_RESULT + info.getInboundID());
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                }

                if (info.getFileList() != null && info.getFileList().size() > 0) {
                    if (info.getFileList().size() == 1) {
                        notiText = info.getFileName();
                    } else {
                        notiText = getString(R.string.ps_and_pd_more, info.getFileList().get(0).getName(),
                                (info.getFileList().size() - 1));
                    }
                } else if (info.getFileName() != null) {
                    notiText = info.getFileName();
                }

                it.putExtra("inboundId", info.getInboundID());
                DLog.e(TAGClass, "AddResultNotification", "inboundId = " + info.getInboundID());

                PendingIntent contentIntent = PendingIntent.getActivity(
                        this, info.getInboundID(), it, 0);

                Intent clearIntent = new Intent(this, ServerService.class);

                // The delete intent targets this service with REMOVE_INBOUND_INFO plus the inbound
                // ID, which onStartCommand parses to drop the finished entry and decrement the
                // counter.
                clearIntent.setAction(InboundInfo.REMOVE_INBOUND_INFO + info.getInboundID());
                clearIntent.putExtra("inboundId", info.getInboundID());
                PendingIntent deleteIntent = PendingIntent.getService(
                        this, info.getInboundID(), clearIntent, 0);

                builder.setContentIntent(contentIntent);
                builder.setDeleteIntent(deleteIntent);
                builder.setWhen(System.currentTimeMillis());
                builder.setAutoCancel(true);
                builder.setContentTitle(notiTitle);
                builder.setContentText(notiText);

                Notification notification = builder.build();

                // FLAG_ONLY_ALERT_ONCE keeps a re-posted result, for example after a locale
                // change, from sounding again.
                notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

                // Cancels the session's ongoing notification (even ID) before posting the result
                // under the odd ID, so only the result stays visible.
                mNotiManager.cancel("FileShareServer", info.getInboundID() * 2);

                mNotiManager.notify("FileShareServer", info.getInboundID() * 2 + 1,
                        notification);
            }
        }
    }

    /**
     * Resolves the public external storage directory named by the saved_folder string resource.
     * The directory is created later, in onNewSessionRequest, if it is missing.
     */
    private String getSavePath() {
        String savePath = Environment.getExternalStoragePublicDirectory(getString(R.string.saved_folder)).getAbsolutePath();

        DLog.d(TAGClass, "getSavePath", "SavePath " + savePath);

        return savePath;
    }

    /**
     * Runs at most once per foreground period. It creates the partial wake lock on first use,
     * which keeps the CPU running while the screen may turn off. It then acquires the lock and
     * marks the process important; releaseWakeLock undoes both.
     */
    private void startInboundForeground() {
        if (mbForeground == false) {
            try {
                if (null == mPowerManager) {
                    mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            "ServerService Wake Lock");
                }
                acquireWakeLock();
            } catch (Exception e) {
                DLog.e(TAGClass, "startInboundForeground",
                        "Exception on startInboundForeground " + e);
            }
            manageProcessForeground(true);
            mbForeground = true;
            DLog.d(TAGClass, "startInboundForeground", "");
        }
    }

    /**
     * Wake locks are reference-counted by default, so an already-held lock is released before
     * acquiring. This keeps a single hold that one release can drop.
     */
    private void acquireWakeLock() {
        DLog.i(TAGClass, "startInboundForeground", "acquire Wake lock");

        try {
            if (null != mWakeLock) {
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
                mWakeLock.acquire();
            }
        } catch (Exception e) {
            DLog.e(TAGClass, "startInboundForeground", "Exception on acquireWakeLock" + e);
        }
    }

    /**
     * Returns early while any working session is in STATUS_PROGRESS. Otherwise, if the lock is
     * held, it releases it and clears the process-importance flag and mbForeground. Sessions in
     * NONE or TRANSPORTED do not block the release here.
     */
    private void releaseWakeLock() {
        int idx;
        try {

            for (idx = 0; idx < mWorkingList.size(); idx++) {
                if (mWorkingList.get(idx).getCurrentStatus() == InboundInfo.STATUS_PROGRESS) {
                    DLog.i(TAGClass, "releaseWakelock", "Any sessions are ongoing ["
                            + mWorkingList.get(idx).getInboundID() + "]");
                    return;
                }
            }
            if (null != mWakeLock && true == mWakeLock.isHeld()) {
                DLog.i(TAGClass, "releaseWakelock", "");
                mWakeLock.release();
                manageProcessForeground(false);
                mbForeground = false;
            }
        } catch (Exception e) {
            DLog.e(TAGClass, "releaseWakelock", "Exception on releaseWakeLock" + e);
        }
    }

    /**
     * The multicast lock is created once and kept in the field. It is released before acquiring
     * because it is reference-counted by default, so a single release in releaseMulticastLock
     * drops it.
     */
    private void acquireMulticastLock() {
        DLog.i(TAGClass, "acquireMulticastLock", "acquire Multicast lock");

        try {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

            if (null == mMulticastLock && null != wifiManager) {
                mMulticastLock = wifiManager.createMulticastLock("ServerService");
            }

            if (null != mMulticastLock) {
                if (mMulticastLock.isHeld()) {
                    mMulticastLock.release();
                }

                mMulticastLock.acquire();
            }
        } catch (Exception e) {
            DLog.e(TAGClass, "acquireMulticastLock", "Exception on acquireWakeLock" + e);
        }
    }

    /**
     * Like releaseWakeLock, keeps the lock while any working session is in STATUS_PROGRESS and
     * releases it only if held.
     */
    private void releaseMulticastLock() {
        int idx;
        try {
            for (idx = 0; idx < mWorkingList.size(); idx++) {
                if (mWorkingList.get(idx).getCurrentStatus() == InboundInfo.STATUS_PROGRESS) {
                    DLog.i(TAGClass, "releaseMulticastLock", "Any sessions are ongoing ["
                            + mWorkingList.get(idx).getInboundID() + "]");
                    return;
                }
            }
            if (null != mMulticastLock && true == mMulticastLock.isHeld()) {
                DLog.i(TAGClass, "releaseMulticastLock", "");
                mMulticastLock.release();
            }
        } catch (Exception e) {
            DLog.e(TAGClass, "releaseMulticastLock",
                    "Exception on releaseMulticastLock" + e);
        }
    }

    /**
     * Persists the notification counter in a private preferences file. commit writes it
     * synchronously, so the next read sees the new value.
     */
    private void setNotiCntPreference(int notiCnt) {
        SharedPreferences prefs = getSharedPreferences(
                "notiCntPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("notiCnt", notiCnt);
        ed.commit();
    }

    /**
     * Returns 0 when the counter has never been stored.
     */
    private int getNotiCntPreference() {
        SharedPreferences prefs = getSharedPreferences(
                "notiCntPref", Context.MODE_PRIVATE);
        return prefs.getInt("notiCnt", 0);
    }

    /**
     * Passes the start or stop flag for this process to the activity manager's
     * setProcessImportant, using mBinder as the token and the class tag as the reason. A
     * RemoteException is only printed.
     */
    private void manageProcessForeground(boolean start) {
        IActivityManager mAm = ActivityManagerNative.getDefault();
        if (mAm != null) {
            try {
                if (mBinder != null) {
                    mAm.setProcessImportant(mBinder, android.os.Process.myPid(), start, TAGClass);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends a working session with the given status. The in-flight file is dropped from the index,
     * and the failed count is set to total minus saved, for example 5 − 3 = 2. The record is
     * persisted through update, but the session stays in mWorkingList for the caller to move.
     */
    private void setErrorInboundInfo(int index, int status){
        InboundInfo info = mWorkingList.get(index);
        int downloadedCount = info.getCurrentIndex() - 1;
        info.setCurrentStatus(status);
        info.setCurrentIndex(downloadedCount);
        info.setTotalFailedCount(info.getTotalCount() - info.getTotalSavedCount());
        DLog.d(TAGClass, "setErrorInboundInfo", "TotalFailedCount = " + info.getTotalFailedCount());
        info.update();
    }

    /**
     * Returns true if any working session is in progress, just transported or still pending in
     * STATUS_NONE. An empty list returns false.
     */
    private boolean checkForDeviceRunning(){
        if (mWorkingList.size() > 0) {
            for (int i = 0; i < mWorkingList.size(); i++) {
                InboundInfo info = mWorkingList.get(i);
                if ((info.getCurrentStatus() == InboundInfo.STATUS_PROGRESS)
                        || (info.getCurrentStatus() == InboundInfo.STATUS_TRANSPORTED)
                        || (info.getCurrentStatus() == InboundInfo.STATUS_NONE)
                        ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Wraps this service in the app theme, so the toasts and common UI adapter calls made through
     * mThemeContext use that style.
     */
    private void setThemeContext() {
        mThemeContext = new ContextThemeWrapper(this, R.style.Theme_App);
    }
}
