/*
 * Checks Utils' Wi-Fi Direct address helpers under Robolectric. One test hands
 * ServerBroadcastReceiver a connection broadcast in which this device owns a group of two clients.
 * It then asks Utils to map interface MACs back to device addresses, so the receiver must run
 * before the lookups. The other test sets the Wi-Fi MAC through the WifiManager shadow and checks
 * the P2P MAC that Utils derives from it.
 */
package com.samsung.android.app.FileShareServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.MacAddress;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

import com.samsung.android.qconnect.adapter.Wifip2pFileShareUiAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Builds a group client whose device address and interface MAC differ, so a correct lookup has
     * to go through the interface MAC.
     */
    private static WifiP2pDevice client(String address, String interfaceAddress) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = address;
        device.setInterfaceMacAddress(MacAddress.fromString(interfaceAddress));
        return device;
    }

    @Test
    public void groupOwnerRecordsClientsMatchedByInterfaceMac() {
        Context app = RuntimeEnvironment.getApplication();
        WifiP2pGroup group = new WifiP2pGroup();
        group.setIsGroupOwner(true);
        group.addClient(client("02:00:00:00:00:0a", "02:00:00:00:80:0a"));
        group.addClient(client("02:00:00:00:00:0b", "02:00:00:00:80:0b"));
        Intent connected = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, 13, 0, true, NetworkInfo.State.CONNECTED))
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group);
        // Common UI support is switched on before the broadcast and switched off in finally,
        // together with resetSenderDevice, so this static state does not reach other tests.
        Wifip2pFileShareUiAdapter.setSupportedCommonUi(true);
        try {
            new ServerBroadcastReceiver().onReceive(app, connected);
            assertEquals("02:00:00:00:00:0b", Utils.getSenderAddrFromInterfaceAddr("02:00:00:00:80:0b"));
            assertNull(Utils.getSenderAddrFromInterfaceAddr("02:00:00:00:80:0c"));
            // with two senders an unknown interface tells none of them
            assertNull(Utils.getSenderAddrFromInterfaceAddr(null));
            // Example: the fifth byte 44 becomes c4 and the other bytes are kept, which matches
            // the peer interface address used elsewhere.
            assertEquals("02:11:22:33:c4:55", Utils.revertInterfaceMacAddress("02:11:22:33:44:55"));
        } finally {
            Wifip2pFileShareUiAdapter.setSupportedCommonUi(false);
            Utils.resetSenderDevice();
        }
    }

    @Test
    public void p2pMacIsTheLocallyAdministeredWifiMac() {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf(info).setMacAddress("A4:11:22:33:44:55");
        // Bit 0x02 of the first byte is set and the result is lower case, so A4 becomes a6 and 00
        // becomes 02.
        assertEquals("a6:11:22:33:44:55", Utils.getMacAddress(app));
        shadowOf(info).setMacAddress("00:11:22:33:44:55");
        assertEquals("02:11:22:33:44:55", Utils.getMacAddress(app));
    }
}
