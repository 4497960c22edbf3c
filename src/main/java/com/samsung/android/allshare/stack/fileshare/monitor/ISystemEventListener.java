package com.samsung.android.allshare.stack.fileshare.monitor;

/**
 * Event IDs travel as plain ints, so any other value reaches implementations and must be
 * tolerated.
 */
public interface ISystemEventListener {

    public static final int EVENT_WIFI_P2P_CONNECTED    = 0;
    public static final int EVENT_WIFI_P2P_DISCONNECTED = 1;

    /**
     * Receive the NIC event notification: EVENT_WIFI_P2P_CONNECTED, EVENT_WIFI_P2P_DISCONNECTED.
     * @param event The NIC event ID
     * @param nic The NIC string
     */
    public void eventNotifyReceived(int event, String nic);
}
