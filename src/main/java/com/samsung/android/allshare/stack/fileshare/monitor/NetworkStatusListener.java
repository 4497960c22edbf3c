/*
 * Handles Wi-Fi P2P connect and disconnect events for a named network interface and forwards them
 * to the framework core. A connect event looks up the interface's first non-loopback IPv4 address,
 * turns its prefix length into a dotted subnet mask, and passes the address and mask on. A
 * disconnect event passes only the interface name. The core's return value is only logged when
 * non-zero, and lookup failures are logged and end the call without notifying the core. In
 * SystemEventMonitor, these callbacks run on that monitor's handler thread.
 */
package com.samsung.android.allshare.stack.fileshare.monitor;

import com.samsung.android.allshare.stack.fileshare.api.AllShareFrameworkCoreWrapper;
import com.samsung.android.allshare.stack.fileshare.data.DLog;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

/**
 * Keeps no state between events, so one instance can serve any number of interfaces.
 */
public class NetworkStatusListener implements ISystemEventListener {

    private static final String TAG = "NetworkStatusListener";

    private static final short MAX_SUBMASK_LENGTH = 32;

    /**
     * Holds both strings in one return value from getNetworkInfo, which returns null when no
     * usable address is found.
     */
    private static class NetworkInfo {
        public String ip;
        public String subnetMask;

        public NetworkInfo(String ip, String subnetMask) {
            this.ip = ip;
            this.subnetMask = subnetMask;
        }
    }

    @Override
    public void eventNotifyReceived(int event, String nic) {
        // A null interface name ends the call before any event is dispatched, so neither core
        // notification runs.
        if (nic == null) {
            DLog.e_service(TAG, "eventNotifyReceived", "the parameter is null !");
            return;
        }

        switch (event) {
            case EVENT_WIFI_P2P_CONNECTED:
                notifyNICAdded(nic);
                break;
            case EVENT_WIFI_P2P_DISCONNECTED:
                notifyNICRemoved(nic);
                break;
            default:
                DLog.e_service(TAG, "eventNotifyReceived", "Unsupported event type: " + event);
                break;
        }
    }

    private void notifyNICAdded(String nic) {
        DLog.d_service(TAG, "notifyNICAdded", "NIC: " + nic);

        NetworkInfo networkInfo = getNetworkInfo(nic);
        // The mask can be null even when an address was found, for example when getSubnetMask
        // rejects the prefix length, and the core is then not told.
        if (networkInfo == null || networkInfo.ip == null || networkInfo.subnetMask == null) {
            DLog.e_service(TAG, "notifyNICAdded", "The network info is null !");
            return;
        }

        // Notify to framework core with the synchronization method.
        int ret = AllShareFrameworkCoreWrapper.getInstance().notifyNICAdded(nic, networkInfo.ip, networkInfo.subnetMask);
        if (ret != 0) {
            DLog.e_service(TAG, "notifyNICAdded", "notify to core failed, return value: " + ret);
        }
    }

    private void notifyNICRemoved(String nic) {
        DLog.d_service(TAG, "notifyNICRemoved", "NIC: " + nic);

        // Notify to framework core with the synchronization method.
        int ret = AllShareFrameworkCoreWrapper.getInstance().notifyNICRemoved(nic);
        if (ret != 0) {
            DLog.e_service(TAG, "notifyNICRemoved", "notify to core failed, return value: " + ret);
        }
    }

    private NetworkInfo getNetworkInfo(String nic) {
        String ip = null;
        String subnetMask = null;

        try {
            // Scans every interface on the device but keeps only the one whose name matches nic
            // exactly.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                if (!nic.equals(intf.getName())) {
                    continue;
                }

                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress.isLoopbackAddress()) {
                        continue;
                    }

                    // We just support IPV4
                    ip = inetAddress.getHostAddress();

                    // A colon marks an IPv6 literal and a percent sign marks a scoped address, so
                    // the loop moves on to the interface's next address.
                    if (ip.isEmpty() || ip.contains(":") || ip.contains("%")) {
                        continue;
                    }

                    subnetMask = getSubnetMask(ip, intf);

                    // Returns on the first address that passes the filters, so any further IPv4
                    // addresses on the same interface are ignored.
                    return new NetworkInfo(ip, subnetMask);
                }
            }
        } catch (SocketException se) {
            DLog.e_service(TAG, "getNetworkInfo", "SocketException: " + se);
        } catch (Exception e) {
            DLog.e_service(TAG, "getNetworkInfo", "Exception: " + e);
        }

        // Reached when no interface has that name, when it has no usable IPv4 address, or after an
        // exception was logged.
        return null;
    }

    private String getSubnetMask(String ip, NetworkInterface networkInterface) {
        String subnetMask = null;
        if (ip == null || networkInterface == null) {
            DLog.e_service(TAG, "getSubnetMask", "the parameter is null !");
            return subnetMask;
        }

        // Get the network prefix length
        int networkPrefixLength = 0;
        List<InterfaceAddress> interfaceAddressList = networkInterface.getInterfaceAddresses();
        // Matches on the address text, so the prefix length comes from the same address that
        // getNetworkInfo picked.
        for (InterfaceAddress interAddr : interfaceAddressList) {
            InetAddress inetAddr = interAddr.getAddress();
            if (inetAddr == null || !ip.equals(inetAddr.getHostAddress())) {
                continue;
            }
            networkPrefixLength = interAddr.getNetworkPrefixLength();
            break;
        }

        // A prefix of 32 or more yields a null mask, which makes notifyNICAdded skip the core
        // notification.
        if (networkPrefixLength >= MAX_SUBMASK_LENGTH) {
            DLog.e_service(TAG, "getSubnetMask", "Invalid subnet mask length: " + networkPrefixLength);
            return subnetMask;
        }

        // Get the subnet mask
        int shiftby = 0x80000000;
        for (int i = networkPrefixLength - 1; i > 0; i--) {
            shiftby = shiftby >> 1;
        }
        subnetMask = Integer.toString(shiftby >> 24 & 0xff) + "."
                     + Integer.toString((shiftby >> 16) & 0xff) + "."
                     + Integer.toString((shiftby >> 8) & 0xff) + "."
                     + Integer.toString(shiftby & 0xff);

        return subnetMask;
    }
}
