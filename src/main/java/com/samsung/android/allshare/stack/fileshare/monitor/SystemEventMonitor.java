/*
 * Watches Wi-Fi P2P connection broadcasts and passes connect and disconnect events to the
 * registered listeners on a background thread of their own. startMonitor registers a broadcast
 * receiver. Each broadcast sets the availability flag and posts one message to a lazily created
 * HandlerThread. That thread calls every listener with a fixed P2P interface name. stopMonitor
 * unregisters the receiver and shuts the thread down, and a later event creates a fresh thread.
 * The constructor must get a non-null context, or startMonitor never registers and no events
 * arrive.
 */
package com.samsung.android.allshare.stack.fileshare.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.samsung.android.allshare.stack.fileshare.data.DLog;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is monitoring the system events, such as NIC and P2P state change.
 */

public class SystemEventMonitor {
    private final String mTag = getClass().getSimpleName();

    private Context mContext = null;
    private ConnectivityManager mConnectivityManager = null;

    /**
     * Every listener gets this fixed name, set in init, rather than a name taken from the
     * broadcast.
     */
    private String mP2pInterfaceName = null;

    private boolean mStarted = false;

    /**
     * Listeners are added from the caller's thread and iterated on the handler thread. There is no
     * way to remove one.
     */
    private List<ISystemEventListener> mSystemEventListeners = new ArrayList<ISystemEventListener>();

    private HandlerThread handlerThread = null;
    private Handler handler = null;
    private static final int EVENT_NOTIFY_RECEIVED = 1;

    public SystemEventMonitor(Context context) {
        mContext = context;
        init();
    }

    private void init() {
        if (mContext == null) {
            DLog.e_service(mTag, "init", "the context is null!");
            return;
        }
        mConnectivityManager
            = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        mP2pInterfaceName = "p2p-wlan0-0";
        mStarted = false;
    }

    /**
     * The filter registers four P2P actions, but only connection-change broadcasts lead to any
     * work here.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {
                DLog.w_service(mTag, "onReceive", "intent.getAction() == null!");
            } else if (action.equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {
                checkP2PState(intent);
            }
        }
    };

    /**
     * Set from broadcasts and read by isNetworkAvailable. It stays false until the first CONNECTED
     * state arrives.
     */
    private boolean mIsP2pAvailable = false;

    private void checkP2PState(Intent intent) {
        NetworkInfo networkState = null;
        NetworkInfo networkP2P = null;
        NetworkInfo.State p2pState = NetworkInfo.State.UNKNOWN;

        // If the broadcast carries no network info, the method falls back to asking
        // ConnectivityManager for the P2P network's current state.
        networkState = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
        if (networkState != null) {
            p2pState = networkState.getState();
        } else {
            networkP2P = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI_P2P);
            p2pState = networkP2P.getState();
        }

        // Only the two settled states produce events. The transitional and unknown states leave
        // both the flag and the listeners untouched.
        switch (p2pState) {
            case CONNECTED:
                DLog.v_service(mTag, "checkP2PState", "WIFI P2P STATE: CONNECTED");
                mIsP2pAvailable = true;
                notifyEvent(ISystemEventListener.EVENT_WIFI_P2P_CONNECTED);
                break;
            case DISCONNECTED:
                DLog.v_service(mTag, "checkP2PState", "WIFI P2P STATE: DISCONNECTED");
                mIsP2pAvailable = false;
                notifyEvent(ISystemEventListener.EVENT_WIFI_P2P_DISCONNECTED);
                break;
            case CONNECTING:
            case DISCONNECTING:
            case SUSPENDED:
            case UNKNOWN:
                // Do nothing
                break;
            default:
                break;
        }
    }

    /**
     * Creates the thread and handler on first use, or after stopMonitor has cleared them. Events
     * therefore reach listeners in order but off the broadcast thread.
     */
    private void notifyEvent(int event) {
        if (handler == null) {
            if (handlerThread == null) {
                handlerThread = new HandlerThread("SystemEventMonitorHandlerThread");
                handlerThread.start();
            }
            handler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case EVENT_NOTIFY_RECEIVED: {
                            // The event was autoboxed into an Integer when it was posted, so the
                            // cast unboxes it back to the event code.
                            int evt = (int) (msg.obj);
                            for (ISystemEventListener l : mSystemEventListeners) {
                                l.eventNotifyReceived(evt, mP2pInterfaceName);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            };
        }

        Message msg = handler.obtainMessage();
        if (handler == null || msg == null) {
            return; // Handler or Message is released!
        }

        msg.what = EVENT_NOTIFY_RECEIVED;
        // Boxing the int into msg.obj is what makes the cast in handleMessage work.
        msg.obj = event;
        handler.sendMessage(msg);
    }

    /**
     * Unregisters only if started, and stops the handler thread, as stopMonitor does.
     */
    public void fini() {
        // Does nothing before startMonitor or after stopMonitor, so calling it twice is harmless.
        if (mStarted && mContext != null) {
            stopMonitor();
        }
    }

    public void startMonitor() {
        // The mStarted guard keeps the same receiver from being registered twice.
        if (!mStarted && mContext != null) {
            IntentFilter receiverFilter = new IntentFilter();
            receiverFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            receiverFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            receiverFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            receiverFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

            mContext.registerReceiver(mBroadcastReceiver, receiverFilter);
            mStarted = true;
        }
    }

    public void stopMonitor() {
        if (mStarted && mContext != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mStarted = false;
            if (handlerThread != null) {
                // Quitting the looper drops any messages still queued, so events posted just
                // before stop may never reach listeners.
                handlerThread.quit();
                handlerThread = null;
                handler = null;
            }
        }
    }

    /**
     * The name must be non-null, since equals is called on it. Any name other than the fixed P2P
     * one reports false.
     */
    public boolean isNetworkAvailable(String nic) {
        if (nic.equals(mP2pInterfaceName)) {
            return mIsP2pAvailable;
        } else {
            return false;
        }
    }

    /**
    *
    * Clients can implements ISystemEventListener and add to the monitor client
    * for NIC and P2P state change notification.
    *
    */
    public void addSystemEventListener(ISystemEventListener listener) {
        if (listener == null) {
            DLog.e_service(mTag, "addSystemEventListener", "the paramter is null!");
            return;
        }
        mSystemEventListeners.add(listener);
    }
}
