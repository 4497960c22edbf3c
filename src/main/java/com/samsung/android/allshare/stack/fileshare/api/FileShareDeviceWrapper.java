/*
 * Wraps the native FTD file-share stack behind a lazily created singleton and relays its session
 * events to a UI thread. initialize starts the core framework, copies two XML deployment resources
 * into external storage, starts network monitoring and initializes FTD with that directory; start,
 * stop and terminate then drive the native lifecycle. The package-private on*Received callbacks
 * pack session and transport data into EventData and post it to the Handler built by
 * setGUIEventListenr, whose looper runs handleEventMessage and calls the registered ISessionEvent.
 * A new-session callback blocks its thread for up to 30 seconds while acceptSession or
 * rejectSession mark the request kept in sessionInfoMaps. The expected order is initialize,
 * setGUIEventListenr, start, then stop and terminate.
 */
package com.samsung.android.allshare.stack.fileshare.api;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.samsung.android.allshare.stack.fileshare.AllShareFrameworkCoreNativeAPI;
import com.samsung.android.allshare.stack.fileshare.data.DLog;
import com.samsung.android.allshare.stack.fileshare.data.FTDRequestSessionInfo;
import com.samsung.android.allshare.stack.fileshare.data.FTDSessionAcceptInfo;
import com.samsung.android.allshare.stack.fileshare.data.FileShareDeviceSessionInfo;
import com.samsung.android.allshare.stack.fileshare.data.FileShareDeviceTransportInfo;
import com.samsung.android.allshare.stack.fileshare.data.FileShareHTTPPortInfo;
import com.samsung.android.allshare.stack.fileshare.monitor.NetworkStatusListener;
import com.samsung.android.allshare.stack.fileshare.monitor.SystemEventMonitor;
import com.samsung.android.app.FileShareServer.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class FileShareDeviceWrapper
{
    private static final String LOG_TAG = "FileShareDeviceWrapper";     // Log Tag
    /**
     * These codes are the Message.what values posted by the on*Received callbacks and switched on
     * in handleEventMessage; stop removes queued messages of every one of them.
     */
    private static final int EVENT_SESSION_CANCEL = 1;                  // session cancel event
    private static final int EVENT_SESSION_CLOSE = 2;                   // session close event
    private static final int EVENT_SESSION_CREATE = 3;                  // new session request event
    private static final int EVENT_TRANSFER_ERROR = 4;                  // session transport error event
    private static final int EVENT_TRANSFER_REQUEST = 5;                // session transport request event
    private static final int EVENT_TRANSFER_PROGRESS = 6;               // session transport progress event
    private static final int EVENT_TRANSFER_FINISH = 7;                 // session transport finish event
    
    /**
     * Returned by initialize, which returns 0 on success and otherwise the code of the first step
     * that failed.
     */
    public static final int ERROR_INIT_ASF = -1;                    // Error code : ASF initialization failed
	public static final int ERROR_DEPLOY_FILE = -2;                 // Error code : deployment file copy failed
	public static final int ERROR_INIT_FTD = -3;                    // Error code : FTD initialization failed

	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built instance to
	 * other threads.
	 */
	private static volatile FileShareDeviceWrapper instance = null;	// singleton instance
    /**
     * Static and shared: initialize resets it to the external storage root, and
     * copyDeploymentFilesFromRaw may extend it with the caller's subdirectory before FTD reads it
     * as its config path.
     */
    private static String deploymentFilePath = null;                // deployment file path
    /**
     * Names under which the two raw resources are written in the deployment directory.
     */
    private static String DEVICE_DECRIPTION_FILE_NAME = "DeviceDescription.xml"; // device description file name
    private static String FILE_TRANSPORT_FILE_NAME = "FileTransport_1.xml";      // file transport file name

    /**
     * Holds a request only while onCreateSessionReceived waits for an answer; every access
     * synchronizes on the map itself, and acceptSession and rejectSession find requests here by
     * session ID.
     */
    public HashMap<String, FTDRequestSessionInfo> sessionInfoMaps = new HashMap<String, FTDRequestSessionInfo>();	// session info map
    /**
     * Each listener is a single slot: adding replaces the previous listener and removing sets it
     * to null.
     */
    public ISessionEvent mSessionEventListener = null;              // FTD session event listener
    public IDeviceEvent mDeviceEventListener = null;                // FTD device event listener
    /**
     * Null until setGUIEventListenr and set back to null by stop; while it is null every callback
     * logs and drops its event.
     */
    private Handler mGUIEventHandler = null;                        // event handler
	/**
	 * Created and started in initialize, stopped and finalized in terminate.
	 */
	private SystemEventMonitor mSystemEventMonitor = null;          // SystemEventMonitor
    
    /**
     *  Device Interface
     */
    public interface IDeviceEvent 
    {
        void onStart(boolean success);
        void onStop(boolean success);
    }

    /**
     *  Event Interface
     */
    public interface ISessionEvent 
    {
        void onSessionCancel(FileShareDeviceSessionInfo session, boolean byClient);                      // session cancel notification
        void onSessionClose(FileShareDeviceSessionInfo session);                                         // session close notification
        void onNewSessionRequest(FileShareDeviceSessionInfo session);                                    // new session request notification
        void onSessionTransportError(FileShareDeviceSessionInfo session, int errorCode, 
                FileShareDeviceTransportInfo transportInfo);                                             // session transport error notification
        void onSessionTransportStart(FileShareDeviceSessionInfo session, 
                FileShareDeviceTransportInfo transportInfo);                                             // session transport request notification
        void onSessionTransportProgress(FileShareDeviceSessionInfo session, 
                FileShareDeviceTransportInfo transportInfo);                                             // session transport progress notification
        void onSessionTransportFinish(FileShareDeviceSessionInfo session, 
                FileShareDeviceTransportInfo transportInfo);                                             // session transport finish notification
    }
    
    /**
     *  Event Data class
     */
    private static class EventData 
    {
        /**
         * One instance per posted message; mTransData carries only the first transport, nErrorCode
         * keeps -1 except for transfer errors, and byClient is set only for cancel events.
         */
        FileShareDeviceSessionInfo mSessData = null;
        FileShareDeviceTransportInfo mTransData = null;
        int nErrorCode = -1;
        boolean byClient = false;
    }

    /**
     *  Device Event handler
     *  @param msg : Event message
     */
    private void handleEventMessage(Message msg)
    {
        
        // Runs on the handler's looper thread; the listener is read at delivery time, so events
        // still queued when the listener is removed are logged and dropped.
        if(mSessionEventListener == null) 
        {
            DLog.e_service(LOG_TAG, "handleEventMessage", "mSessionEventListener is null");
        } 
        else 
        {
            EventData mEventData = (EventData)msg.obj;
            if(mEventData == null) 
            {
                DLog.e_service(LOG_TAG, "handleEventMessage", "mEventData is null");
            } 
            else 
            {
                switch (msg.what)
                {
                    // session cancel
                    case EVENT_SESSION_CANCEL:
                        DLog.d_service(LOG_TAG, "handleEventMessage", "onSessionCancel is called");
                        mSessionEventListener.onSessionCancel(mEventData.mSessData, mEventData.byClient);
                        break;

                    // session close
                    case EVENT_SESSION_CLOSE:
                        DLog.d_service(LOG_TAG, "handleEventMessage", "onSessionClose is called");
                        mSessionEventListener.onSessionClose(mEventData.mSessData);
                        break;

                    // new session request
                    case EVENT_SESSION_CREATE:
                        DLog.d_service(LOG_TAG, "handleEventMessage", "onNewSessionRequest is called");
                        mSessionEventListener.onNewSessionRequest(mEventData.mSessData);
                        break;

                    // transport error
                    case EVENT_TRANSFER_ERROR:
                        DLog.d_service(LOG_TAG, "handleEventMessage", "onSessionTransportError is called - " + mEventData.nErrorCode);
                        mSessionEventListener.onSessionTransportError(mEventData.mSessData, mEventData.nErrorCode, mEventData.mTransData);
                        break;

                    // transport start 
                    case EVENT_TRANSFER_REQUEST:
                        DLog.d_service(LOG_TAG, "handleEventMessage", "onSessionTransportStart is called");
                        mSessionEventListener.onSessionTransportStart(mEventData.mSessData, mEventData.mTransData);
                        break;

                    // transport progress
                    case EVENT_TRANSFER_PROGRESS:
                        // Progress events, unlike the others, are delivered without a log line.
                        mSessionEventListener.onSessionTransportProgress(mEventData.mSessData, mEventData.mTransData);
                        break;

                    // transport finish
                    case EVENT_TRANSFER_FINISH:
                        DLog.d_service(LOG_TAG, "handleEventMessage", "onSessionTransportFinish is called");
                        mSessionEventListener.onSessionTransportFinish(mEventData.mSessData, mEventData.mTransData);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     *  Get instance of FileShareDeviceWrapper
     *  @return FileShareDeviceWrapper
     */
    public static FileShareDeviceWrapper getInstance() 
	{
		// First check avoids locking once the instance exists; the second check inside the lock
		// stops two threads that both saw null from each building one.
		if (instance == null) 
		{
			synchronized (FileShareDeviceWrapper.class) 
			{
				if (instance == null) 
				{
					instance = new FileShareDeviceWrapper();
				}
			}
		}

		return instance;
	}
	
    /**
     *  Add Device event listener
     *  @param listener : Device event listener
     */
    public void addDeviceEventListener(IDeviceEvent listener)
    {
        mDeviceEventListener = listener;
    }
    
    /**
     *  Remove Device event listener
     */
    public void removeDeviceEventListener()
    {
        mDeviceEventListener = null;
    }
    
	/**
	 *  Add Session event listener
	 *  @param listener : Session event listener
	 */
	public void addSessionEventListener(ISessionEvent listener) 
	{
		mSessionEventListener = listener;
	}
	
	/**
	 *  Remove Session event listener
	 */
	public void removeSessionEventListener()
	{
	    mSessionEventListener = null;
	}

	/**
	 *  Initialize ASF
	 *  @param svcCoxt : Context
	 *  @param filePath : FTD deployment file path
	 *  @return int error value
	 */
	public synchronized int initialize(Context svcCoxt, String filePath) 
	{
		// Steps run in order and stop at the first failure, whose error code is returned; core
		// framework failure skips file copying, monitoring and FTD entirely.
		int nState = AllShareFrameworkCoreWrapper.getInstance().initialize();
		int ret = 0;

		if (nState != 0) 
		{
		    DLog.e_service(LOG_TAG, "initialize", "initialize AllShareFrameworkCore failed !");
			ret = ERROR_INIT_ASF;
		} 
		else 
		{
		    // deployment file pre-installation
			deploymentFilePath = Environment.getExternalStorageDirectory().getPath();
			// The path was just reset to the storage root, so repeated calls do not nest
			// subdirectories; with root /storage and filePath "ftd" the files land in
			// /storage/ftd.
			if (copyDeploymentFilesFromRaw(svcCoxt, filePath)) 
			{
			    // Both config paths are read only after the copy, because the copy may have
			    // extended deploymentFilePath with filePath.
			    String sConfigPath_DeviceDescription = deploymentFilePath;
			    String sConfigPath_Service = deploymentFilePath;
                // start system event monitoring
                mSystemEventMonitor = new SystemEventMonitor(svcCoxt);
                // Monitoring starts before FTD initialization and stays running if that
                // initialization fails, until terminate stops it.
                mSystemEventMonitor.addSystemEventListener(new NetworkStatusListener());
                mSystemEventMonitor.startMonitor();
				// initialize FTD
				nState = AllShareFrameworkCoreNativeAPI.initializeFTD(sConfigPath_DeviceDescription, sConfigPath_Service);
				if (nState != 0) 
				{
				    DLog.e_service(LOG_TAG, "initialize", "initialize FTD failed : deviceConfigPath = " 
				            + sConfigPath_DeviceDescription + ", serviceConfigPath = " + sConfigPath_Service);
					ret = ERROR_INIT_FTD;
				}
			} 
			else 
			{
			    DLog.e_service(LOG_TAG, "initialize", "copyDeploymentFilesFromRaw failed !");
				ret = ERROR_DEPLOY_FILE;
			}
		}

		return ret;
	}

	/**
	 *  Terminate ASF
	 *  @return int error value
	 */
	public int terminate() 
	{
	    // terminate FTD
		int ret = AllShareFrameworkCoreNativeAPI.terminateFTD();
        // An FTD termination failure is only logged; the method goes on to stop monitoring and
        // terminate the core, and ret is then overwritten by the core's result.
        if(ret != 0) {
            DLog.e_service(LOG_TAG, "terminate", "terminate FTD failed !");
		}

        // stop system event monitoring
        if(mSystemEventMonitor != null) 
        {
            // The monitor is null when initialize never reached the monitoring step; the field is
            // not cleared afterwards, so a second terminate calls stopMonitor and fini again.
            mSystemEventMonitor.stopMonitor();
            mSystemEventMonitor.fini();
        }
        
        // terminate ASF
		ret = AllShareFrameworkCoreWrapper.getInstance().terminate();
		// The returned value reflects only core framework termination.
		if (ret != 0) 
		{
		    DLog.e_service(LOG_TAG, "terminate", "terminate AllShareFrameworkCore failed !");
		}
		
		return ret;
	}

	/**
	 *  Start FTD
	 *  @param sDownLoadPath : download path
	 *  @return int error value
	 */
	public int start(String sDownLoadPath) 
	{
	    // start FTD
		int nState = AllShareFrameworkCoreNativeAPI.startFTD(sDownLoadPath);
		
		// The native result is returned unchanged; 0 means FTD started.
		if (nState != 0) 
		{
		    DLog.e_service(LOG_TAG, "start", "start FTD failed : downloadPath = " + sDownLoadPath);
		}
		
		return nState;
	}

	/**
	 *  Stop FTD
	 *  @return int error value
	 */
	public int stop() 
	{
        // Queued events are removed before FTD stops so the listener receives none posted before
        // stop, and nulling the handler makes later callbacks drop their events.
        if(mGUIEventHandler != null) 
        {
            // delete all pending event message
            mGUIEventHandler.removeMessages(EVENT_SESSION_CREATE);
            mGUIEventHandler.removeMessages(EVENT_SESSION_CANCEL);
            mGUIEventHandler.removeMessages(EVENT_SESSION_CLOSE);
            mGUIEventHandler.removeMessages(EVENT_TRANSFER_REQUEST);
            mGUIEventHandler.removeMessages(EVENT_TRANSFER_PROGRESS);
            mGUIEventHandler.removeMessages(EVENT_TRANSFER_FINISH);
            mGUIEventHandler.removeMessages(EVENT_TRANSFER_ERROR);
            mGUIEventHandler = null;
        }
        
        // stop FTD
		int nState = AllShareFrameworkCoreNativeAPI.stopFTD();
        if(nState != 0) {
            DLog.e_service(LOG_TAG, "stop", "stop FTD failed!");
        }

		return nState;
	}

	/**
	 *  Cancel session
	 *  @param sSessionID : session id
	 *  @return int error value
	 */
	public int cancelSession(String sSessionID) 
	{
		int nState = 0;

		// On success the cancel event is raised here with byClient false, using session data
		// fetched through getSession; it is delivered only if a handler is set.
		nState = AllShareFrameworkCoreNativeAPI.cancelFTDSession(sSessionID);
        if(nState != 0) {
            DLog.e_service(LOG_TAG, "cancelSession", "cancel FTD failed! sessionId = " + sSessionID);
        }
        else {
            // fire Session Cancel Event manually
            FileShareDeviceSessionInfo sessionInfo = getSessionInfo(sSessionID);
            onCancelSessionReceived(sessionInfo, false);
        }

        return nState;
	}

    /**
     *  Get session info
     *  @param sSessionID : session Id
     *  @param session : Session info
     *  @param trasports : Transport info
     *  @return int error value
     */
    public int getSession(String sSessionID, FileShareDeviceSessionInfo session, ArrayList<FileShareDeviceTransportInfo> trasports) 
    {
        int nState = 0;

        // Null holders are replaced with throwaway objects so the native call always receives
        // non-null arguments; a caller passing null gets only the status code back.
        nState = AllShareFrameworkCoreNativeAPI.getFTDSession(sSessionID,
                (session == null) ? new FileShareDeviceSessionInfo() : session,
                (trasports == null) ? new ArrayList<FileShareDeviceTransportInfo>() : trasports);
        
        if(nState != 0) {
            DLog.e_service(LOG_TAG, "getSession", "get FTD session(" + sSessionID + ") failed!");
        }

        return nState;
    }

    /**
     *  Set Friendly Name
     *  @param sFreindlyName : Friendly Name
     *  @return int error value
     */
    public int setFreindlyName(String sFreindlyName)
    {
        int nState = 0;

        // Returns the native status unchanged; a failure is only logged.
        nState = AllShareFrameworkCoreNativeAPI.setFTDFreindlyName(sFreindlyName);
        if(nState != 0) {
            DLog.e_service(LOG_TAG, "setFreindlyName", "set FTD name(" + sFreindlyName + ") failed!");
        }

        return nState;
    }

    /**
     *  Get Friendly Name
     *  @param friendlyName : Friendly Name
     *  @return int error value
     */
	public int getFriendlyName(StringBuffer friendlyName) 
	{
		int nState = 0;

		// The native call fills the caller's StringBuffer; its contents are logged on failure.
		nState = AllShareFrameworkCoreNativeAPI.getFTDFriendlyName(friendlyName);
		if (nState != 0) 
		{
			DLog.e_service(LOG_TAG, "getFriendlyName", "get FTD name(" + friendlyName + ") failed!");
		}

		return nState;
	}
    
    /**
     *  Set SecProductCap
     *  @param sSecProductCap : SecProductCap value
     *  @return int error value
     */
	public int setFTDSecProductCap(String sSecProductCap)
    {
        int nState = 0;
        
        nState = AllShareFrameworkCoreNativeAPI.setFTDSecProductCap(sSecProductCap);
        if(nState != 0) {
            DLog.e_service(LOG_TAG, "setFTDSecProductCap", "set FTD SecProductCap(" + sSecProductCap + ") failed!");
        }

        return nState;
    }

    /**
     *  get UDN
     *  @param udn : UDN
     *  @return int error value
     */
	public int getUDN(StringBuffer udn)
    {
        int nState = 0;
        
        // The UDN is written into the caller's StringBuffer.
        nState = AllShareFrameworkCoreNativeAPI.getFTDUDN(udn);
        if(nState != 0) {
            DLog.e_service(LOG_TAG, "getUDN", "get FTD udn failed!, UDN= " + udn);
        }

        return nState;
    }
    
    /**
     *  get HTTP port
     *  @param port : HTTP port
     *  @return int error value
     */
	public int getHTTPPort(FileShareHTTPPortInfo port)
    {
        int nState = 0;
        
        // The port is written into the caller's FileShareHTTPPortInfo.
        nState = AllShareFrameworkCoreNativeAPI.getFTDHTTPPort(port);
        if(nState != 0) {
            DLog.e_service(LOG_TAG, "getHTTPPort", "get HTTP port failed!, HTTP port= " + port);
        }

        return nState;
    }

	/**
	 *  Accept session
	 *  @param sSessonID : session Id
	 *  @return int error value
	 */
	public int acceptSession(String sSessonID) 
	{
		// Returns -1 when no request with this ID is waiting, for example after the 30-second wait
		// already ended and removed it; otherwise marks it accepted and returns 0.
		int ret = -1;

		synchronized (sessionInfoMaps) 
		{
			FTDRequestSessionInfo requestSessionInfo = sessionInfoMaps.get(sSessonID);

			if (requestSessionInfo != null) 
			{
				requestSessionInfo.setRequestStatus(true);
				ret = 0;
			}
		}

		return ret;
	}

    /**
     *  Reject session
     *  @param sSessonID : session Id
     *  @return int error value
     */
	public int rejectSession(String sSessonID) 
    {
	    // Mirrors acceptSession: 0 when a waiting request was marked rejected, -1 when the ID is
	    // not in the map.
	    int ret = 0;

		synchronized (sessionInfoMaps) 
		{
			FTDRequestSessionInfo requestSessionInfo = sessionInfoMaps.get(sSessonID);

			if (requestSessionInfo != null) 
			{
				requestSessionInfo.setRequestStatus(false);
			}
			else 
			{
			    ret = -1;
			}
		}

		return ret;
	}

    /**
     *  Set GUI event listener
     *  @param looper : event looper
     */
	public void setGUIEventListenr(Looper looper)
	{
	    // Each call builds a new handler on the given looper and replaces the old one without
	    // removing the old one's queued messages.
	    mGUIEventHandler = new Handler(looper)
	    {
	        @Override
	        public void handleMessage(Message msg)
	        {
	            handleEventMessage(msg);
	        }
	    };
	}
	
	/**
     *  Event callback functions
     *  @param sSessionID : session id
     *  @param nTotalCount : total file/folder count
     *  @param nTotalSize : total file size
     *  @param fileAcceptInfo : file accept info
     */
	void onCreateSessionReceived(String sSessionID, int nTotalCount, long nTotalSize, FTDSessionAcceptInfo fileAcceptInfo) 
	{
		// fileAcceptInfo must be non-null, as its isAccept field is read while building this log
		// line.
		DLog.d_service(LOG_TAG, "onCreateSessionReceived ","sessionId=" + sSessionID + 
					   ",count=" + nTotalCount + ",totalSize=" + nTotalSize + ",isAccept.addr=" +
					   ",isAccept=" + fileAcceptInfo.isAccept);
					   
		// save session 
		FTDRequestSessionInfo requestSessionInfo = new FTDRequestSessionInfo(); 
		// The accept info, count and size are kept together so the UI's answer can be recorded
		// against this request.
		requestSessionInfo.setAcceptInfo(fileAcceptInfo);
		requestSessionInfo.setCount(nTotalCount);
		requestSessionInfo.setTotalSize(nTotalSize);

		// The request is stored before the event is posted, so an accept or reject arriving from
		// the UI can always find it.
		synchronized (sessionInfoMaps)
		{
		    sessionInfoMaps.put(sSessionID, requestSessionInfo);
		}

        // check listener
        if(mGUIEventHandler == null)
        {
            // Without a handler nobody can answer, so the request is removed and the method
            // returns at once without waiting or changing its status.
            DLog.d_service(LOG_TAG, "onCreateSessionReceived", "mGUIEventHandler is null. ");
            synchronized (sessionInfoMaps)
            {
                sessionInfoMaps.remove(sSessionID);
            }

        }
        else
        {
            // fire event
            FileShareDeviceSessionInfo session = getSessionInfo(sSessionID);
            // Session data comes from a fresh getSession call; if that fails the event carries a
            // default-filled session object.
            EventData mMsgData = new EventData();
            mMsgData.mSessData = session;
            Message eventMsg = mGUIEventHandler.obtainMessage(EVENT_SESSION_CREATE, mMsgData);
            mGUIEventHandler.sendMessage(eventMsg);
            
            // The labelled block lets an already answered request skip the wait; isHandled is
            // checked under the request's monitor, so an answer given before this thread reaches
            // the wait is not waited for.
            loop: 
            {
                synchronized (requestSessionInfo) 
                {
                    if (requestSessionInfo.isHandled()) 
                    {
                        break loop;
                    }
                    try 
                    {
                        // A single wait of at most 30000 ms that ends on notify, timeout or
                        // spurious wakeup; an interruption is only logged and also falls through
                        // to removal.
                        requestSessionInfo.wait(30 * 1000);
                    }
                    catch(InterruptedException e) 
                    {
                        DLog.e_service(LOG_TAG, "onCreateSessionReceived", "Waiting for accept timeout....");
                    }
                }
            }

            synchronized (sessionInfoMaps) 
            {
                // The request is removed whether answered or not, so any later acceptSession or
                // rejectSession for this ID returns -1.
                sessionInfoMaps.remove(sSessionID);
            }
		}
	}

    /**
     *  Event callback functions
     *  @param session : session info
     *  @param isReqByClient : 'isReqByClient' value is true if session cancel by client, else false.
     */
	void onCancelSessionReceived(FileShareDeviceSessionInfo session, boolean isReqByClient) 
	{
	    // session must be non-null, since its sessionId is read for this log line before anything
	    // else.
	    DLog.d_service(LOG_TAG, "onCancelSessionReceived"," sessionId = " + session.sessionId + ", byClient = " + isReqByClient);

        if(mGUIEventHandler == null)
        {
            DLog.d_service(LOG_TAG, "onCancelSessionReceived", "mGUIEventHandler is null. ");
        } 
        else 
        {
            // fire event
            EventData mMsgData = new EventData();
            mMsgData.mSessData = session;
            mMsgData.byClient = isReqByClient;
            // byClient is true when the client cancelled and false when cancelSession raised the
            // event locally.
            Message eventMsg = mGUIEventHandler.obtainMessage(EVENT_SESSION_CANCEL, mMsgData);
            mGUIEventHandler.sendMessage(eventMsg);
        }
	}

    /**
     *  Event callback functions
     *  @param session : session info
     */
	void onCloseSessionReceived(FileShareDeviceSessionInfo session)
	{
        // Close events carry only the session; no transport data is attached.
        if(mGUIEventHandler == null)
        {
            DLog.d_service(LOG_TAG, "onCloseSessionReceived", "mGUIEventHandler is null. ");
        } 
        else 
        {
            // fire event
            EventData mMsgData = new EventData();
            mMsgData.mSessData = session;
            Message eventMsg = mGUIEventHandler.obtainMessage(EVENT_SESSION_CLOSE, mMsgData);
            mGUIEventHandler.sendMessage(eventMsg);
        }
	}

    /**
     *  Event callback functions
     *  @param session : session info
     *  @param transports : transport info
     */
	void onTransferItemRequestReceived(FileShareDeviceSessionInfo session, 
	                                   ArrayList<FileShareDeviceTransportInfo> transports)
	{
		// session must be non-null, as its sessionId is dereferenced here.
		DLog.d_service(LOG_TAG, "onTransferItemRequestReceived", " sessionId = " + session.sessionId);

        if(mGUIEventHandler == null)
        {
            DLog.d_service(LOG_TAG, "onTransferItemRequestReceived", " mGUIEventHandler is null. ");
        }
        else 
        {
            // fire event
            EventData mMsgData = new EventData();
            mMsgData.mSessData = session;
            // Only the first transport is forwarded; a null or empty list leaves mTransData null
            // for the listener.
            if(transports != null && transports.size() > 0) {
                mMsgData.mTransData = transports.get(0);
            }
            Message eventMsg = mGUIEventHandler.obtainMessage(EVENT_TRANSFER_REQUEST, mMsgData);
            mGUIEventHandler.sendMessage(eventMsg);
        }
	}

    /**
     *  Event callback functions
     *  @param session : session info
     *  @param transports : transport info
     */
	void onTransferItemProgressReceived(FileShareDeviceSessionInfo session, 
	        ArrayList<FileShareDeviceTransportInfo> transports)
	{
        if(mGUIEventHandler == null)
        {
            DLog.d_service(LOG_TAG, "onTransferItemProgressReceived", "mGUIEventHandler is null. ");
        } 
        else 
        {
            // fire event
            EventData mMsgData = new EventData();
            mMsgData.mSessData = session;
            if(transports != null && transports.size() > 0) 
            {
                // Same first-transport rule as the request event; progress arrives through the
                // same queue, so it is delivered in posting order with the other events.
                mMsgData.mTransData = transports.get(0);
            }
            Message eventMsg = mGUIEventHandler.obtainMessage(EVENT_TRANSFER_PROGRESS, mMsgData);
            mGUIEventHandler.sendMessage(eventMsg);
        }
	}

    /**
     *  Event callback functions
     *  @param session : session info
     *  @param transports : transport info
     */
	void onTransferItemFinishedReceived(FileShareDeviceSessionInfo session, 
	                                    ArrayList<FileShareDeviceTransportInfo> transports) 
	{
	    if(mGUIEventHandler == null) 
	    {
	        DLog.d_service(LOG_TAG, "onTransferItemFinishedReceived", "mGUIEventHandler is null. ");
	    } 
	    else 
	    {
			// Session totals are logged only when a handler exists; with no handler the event is
			// dropped after the null log.
			DLog.d_service(LOG_TAG, "onTransferItemFinishedReceived", "sessionId=" + session.sessionId + 
			        ",totalSize=" + session.totalSize + ",totalCount=" + session.totalCount + 
					",successCount=" + session.successCount);
            // fire event
            EventData mMsgData = new EventData();
            mMsgData.mSessData = session;
            if(transports != null && transports.size() > 0) {
                mMsgData.mTransData = transports.get(0);
            }
            Message eventMsg = mGUIEventHandler.obtainMessage(EVENT_TRANSFER_FINISH, mMsgData);
            mGUIEventHandler.sendMessage(eventMsg);
		}
	}

    /**
     *  Event callback functions
     *  @param session : session info
     *  @param errDesc : error info
     *  @param transports : transport info
     */
	void onTransferItemErrorReceived(FileShareDeviceSessionInfo session, int errDesc, 
	                                    ArrayList<FileShareDeviceTransportInfo> transports)
	{
	    DLog.d_service(LOG_TAG, "onTransferItemErrorReceived", " sessionId = " + session.sessionId +
	            ", errorDesc = " + errDesc);

	    // The transport list size is logged before the handler check, so it appears even when the
	    // event is dropped.
	    if(transports != null) 
        {
            DLog.d_service(LOG_TAG, "onTransferItemErrorReceived", "transport.size() = " + transports.size());
        } 
        else 
        {
            DLog.d_service(LOG_TAG, "onTransferItemErrorReceived", "transport is null!");
        }

        if(mGUIEventHandler == null) 
        {
            DLog.d_service(LOG_TAG, "onTransferItemErrorReceived", "mGUIEventHandler is null. ");
        } 
        else 
        {
            // fire event
            EventData mMsgData = new EventData();
            mMsgData.mSessData = session;
            if(transports != null && transports.size() > 0) 
            {
                mMsgData.mTransData = transports.get(0);
            }
            // The error code travels in nErrorCode; every other event type leaves it at -1.
            mMsgData.nErrorCode = errDesc;
            Message eventMsg = mGUIEventHandler.obtainMessage(EVENT_TRANSFER_ERROR, mMsgData);
            mGUIEventHandler.sendMessage(eventMsg);
        }
	}

    /**
     *  Copy deployment files
     *  @param context : context
     *  @param filePath : copy path
     *  @return boolean
     */
	private synchronized boolean copyDeploymentFilesFromRaw(Context context, String filePath) 
    {
		// Returns true only if both resources were copied; an IOException or missing file yields
		// false, and the early returns also yield false while the finally block still closes what
		// was opened.
		InputStream inDeviceDescription = null;
		OutputStream outDeviceDescription = null;
		InputStream inFileTransport = null;
		OutputStream outFileTransport = null;
        boolean ret = true;

        try 
		{
            // open devicedescription in raw resources
			inDeviceDescription = context.getResources().openRawResource(R.raw.devicedescription);
			// A null stream ends the copy with false before any file is written.
			if (inDeviceDescription == null) 
			{
			    DLog.e_service(LOG_TAG, "copyDeploymentFilesFromRaw", "openRawResource devicedescription failed!");
				return false;
			}
            // check directory
			File file = null;
            File dir = null;
            // filePath must be non-null; an empty string writes straight into deploymentFilePath,
            // otherwise into a subdirectory created if missing, and a failed mkdirs is only
            // logged, so the FileOutputStream below then throws FileNotFoundException and the
            // method returns false.
            if (filePath.length() == 0) 
            {
                file = new File(deploymentFilePath + "/" + DEVICE_DECRIPTION_FILE_NAME);
                dir = new File(deploymentFilePath);
            } 
            else 
            {
                file = new File(deploymentFilePath + "/" + filePath + "/" + DEVICE_DECRIPTION_FILE_NAME);
                dir = new File(deploymentFilePath + "/" + filePath);
                if (!dir.exists()) 
                {
                    if (!dir.mkdirs()) 
                    {
                        DLog.e_service(LOG_TAG, "copyDeploymentFilesFromRaw", "mkdirs[" + 
                                DEVICE_DECRIPTION_FILE_NAME + "] failed!");
                    }
                }
			}

            // copy
			outDeviceDescription = new FileOutputStream(new File(dir, DEVICE_DECRIPTION_FILE_NAME));
			// Copies in 1024-byte chunks until read stops returning positive counts; a 2500-byte
			// resource is written as 1024, 1024 and 452 bytes.
			byte[] buf = new byte[1024];
			int len;
			while ((len = inDeviceDescription.read(buf)) > 0) 
			{
				outDeviceDescription.write(buf, 0, len);
			}
			DLog.d_service(LOG_TAG, "copyDeploymentFilesFromRaw", "copy " + DEVICE_DECRIPTION_FILE_NAME
					+ " successfully from " + dir + " to " + file);

            // open filetransport in raw resources
			inFileTransport = context.getResources().openRawResource(R.raw.filetransport);
			// As with the first resource, a null stream returns false; the device description file
			// is already written by then.
			if (inFileTransport == null) 
			{
			    DLog.e_service(LOG_TAG, "copyDeploymentFilesFromRaw", "openRawResource filetransport failed!");
				return false;
			}

            // check directory
            File destDir;
            // Same directory choice as for the first file; only the non-empty branch changes
            // deploymentFilePath.
            if (filePath.length() == 0) 
            {
                file = new File(deploymentFilePath + "/" + FILE_TRANSPORT_FILE_NAME);
                destDir = new File(deploymentFilePath);

            } 
            else 
            {
                // file is used only in the log line below; the stream is opened on destDir with
                // FILE_TRANSPORT_FILE_NAME.
                file = new File(deploymentFilePath + "/" + filePath + "/" + DEVICE_DECRIPTION_FILE_NAME);
                destDir = new File(deploymentFilePath + "/" +  filePath);
                // Changes the static deploymentFilePath, which initialize reads afterwards as the
                // config path: the same subdirectory the files are copied into.
                deploymentFilePath = deploymentFilePath + "/" + filePath;

                // Normally the directory exists already from the first copy; a failed mkdirs is
                // only logged here too.
                if (!destDir.exists()) 
                {
                    if (!destDir.mkdirs()) 
                    {
                        DLog.e_service(LOG_TAG, "copyDeploymentFilesFromRaw", "mkdirs[" + 
                                DEVICE_DECRIPTION_FILE_NAME + "] failed!");
                    }
                }
            }

            // copy
			outFileTransport = new FileOutputStream(new File(destDir, FILE_TRANSPORT_FILE_NAME));
			// A fresh buffer of the same size; len is reused from the first copy loop.
			buf = new byte[1024];
			while ((len = inFileTransport.read(buf)) > 0) 
			{
				outFileTransport.write(buf, 0, len);
			}
			DLog.d_service(LOG_TAG, "copyDeploymentFilesFromRaw", "copy " + FILE_TRANSPORT_FILE_NAME
					+ " successfully from " + destDir + " to " + file);

		} 
		catch (FileNotFoundException e) 
		{
			// Covers the output file failing to open, such as when the target directory could not
			// be created.
			DLog.e_service(LOG_TAG, "copyDeploymentFilesFromRaw", "File not Found!!! FileNotFoundException:" + e);
			ret = false;
		} 
		catch (IOException e)
		{
			DLog.e_service(LOG_TAG, "copyDeploymentFilesFromRaw", "IOException:" + e);
			e.printStackTrace();
			ret = false;
		} 
		finally 
		{
			// All four streams are closed in a fixed order inside one try, so the first close that
			// throws skips the remaining closes; close errors are logged but do not change ret.
			try 
			{
				if (inDeviceDescription != null) 
				{
					inDeviceDescription.close();
				}
				if (outDeviceDescription != null) 
				{
					outDeviceDescription.close();
				}
				if (inFileTransport != null) 
				{
					inFileTransport.close();
				}
				if (outFileTransport != null) 
				{
					outFileTransport.close();
				}
			} 
			catch (IOException e) 
			{
				DLog.e_service(LOG_TAG, "copyDeploymentFilesFromRaw", "IOException:" + e);
			}

		}

		// True unless an exception path set ret to false.
		return ret;
	}
	
    /**
     *  Get session info
     *  @param sSessionID : session Id
     *  @return Session info
     */
	private FileShareDeviceSessionInfo getSessionInfo(String sSessionID) 
	{
	    // A fresh session object is returned even if getSession fails, in which case its fields
	    // keep their defaults.
	    FileShareDeviceSessionInfo session = new FileShareDeviceSessionInfo();
        getSession(sSessionID, session, null);

        return session;
	}
}
