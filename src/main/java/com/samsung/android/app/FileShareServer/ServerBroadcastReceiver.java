/*
 * Reacts to three system broadcasts to keep the file-share server running and to reset its stored
 * counters. On a Wi-Fi P2P connection change, when the common share UI is supported, it records
 * the connected peer: each client when this device is group owner, the owner otherwise. It then
 * starts ServerService if P2P is connected. On boot it clears the database table and resets the
 * inbound-ID and notification-count preferences. When this app's own package changes, it starts
 * the service again under the same P2P check.
 */
package com.samsung.android.app.FileShareServer;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

import com.samsung.android.qconnect.adapter.Wifip2pFileShareUiAdapter;

public class ServerBroadcastReceiver extends BroadcastReceiver {
    private static final String TAGClass = "ServerBroadcastReceiver";
    /**
     * Read once when the receiver object is created, then sent to ServerService as the
     * "CurrentUser" extra.
     */
    private int mCurrentUser = ActivityManager.getCurrentUser();


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only the package-changed branch reads this, where it holds "package:" followed by the
        // package name.
        String dataString = intent.getDataString();
		
        DLog.d(TAGClass, "onReceive", "action " + action + " // " +dataString);


		if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {


            if (Wifip2pFileShareUiAdapter.isSupportedCommonUi(context)) {
                NetworkInfo networkInfo = intent
                        .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                // Sender details are recorded only on a connected state; a disconnect leaves
                // whatever was recorded before.
                if (networkInfo != null && networkInfo.isConnected()) {
                    DLog.d(TAGClass, "onReceive", "[Common_Share_UI] p2p connected");

                    WifiP2pGroup groupinfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);

                    if (groupinfo != null) {
                        if (groupinfo.isGroupOwner()) {
                            DLog.d(TAGClass, "onReceive","isWifiP2pConnected : I'm GO");
                            // Cleared before the loop, then setSenderDeviceInfo is called once for
                            // each client in the group's current list.
                            Utils.resetSenderDevice();
                            for (WifiP2pDevice g : groupinfo.getClientList()) {
                                DLog.d(TAGClass, "onReceive", "peer MacAddr : "+ g.deviceAddress);
                                Utils.setSenderDeviceInfo(g);
                            }
                        } else {
                            DLog.d(TAGClass, "onReceive", "isWifiP2pConnected : I'm GC");
                            // getOwner may return null; the NullPointerException is caught and
                            // logged so the service-start check below still runs.
                            try {
                                        DLog.d(TAGClass,"onReceive","peer MacAddr : "+ groupinfo.getOwner().deviceAddress);
                                        Utils.setSenderDeviceInfo(groupinfo.getOwner());

                            } catch (NullPointerException nullex) {
                                DLog.d(TAGClass, "onReceive", "groupowner is null" + nullex);
                            }

                        }
                    }
                }

            }

            // Runs whether or not the common-UI branch did anything, so any connected P2P change
            // starts the service.
            if (Utils.isWifiP2pConnected(context)) {
                DLog.d(TAGClass, "onReceive",
                        "isWifiP2pConnected : true");
                Intent intentSend = new Intent();
                intentSend.setClass(context, ServerService.class);
                intentSend.setAction("com.samsung.android.app.FileShareServer.SERVICE_START");
                intentSend.putExtra("CurrentUser", mCurrentUser);
                context.startService(intentSend);
            }
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {

            DbAdapter dbAdapter = new DbAdapter(context);
            try {
                dbAdapter.open();
                dbAdapter.clearDbTable();
                dbAdapter.close();
            } catch (Exception ex) {
                DLog.e(TAGClass, "onReceive", "exception " + ex);

            } finally {
                // In finally so the preferences are reset even when the database could not be
                // opened or cleared; 1000 matches the default InboundInfo reads, so inbound IDs
                // start again at 1000.
                SharedPreferences pref = context.getSharedPreferences(
                        "inboundIdPref", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                edit.putInt("InboundId", 1000);
                edit.commit();

                pref = context.getSharedPreferences("notiCntPref",
                        Context.MODE_PRIVATE);
                edit = pref.edit();
                edit.putInt("notiCnt", 0);
                edit.commit();
            }

        } else if (action.equals(Intent.ACTION_PACKAGE_CHANGED)) {
            // Limits the restart to changes of this app's own package; changes to other packages
            // are ignored.
            if (dataString.equals("package:com.samsung.android.app.FileShareServer")) { 
                    if (Utils.isWifiP2pConnected(context)) {
                        DLog.d(TAGClass, "onReceive","isWifiP2pConnected : true");
                        Intent intentSend = new Intent();
                        intentSend.setClass(context, ServerService.class);
                        intentSend.setAction("com.samsung.android.app.FileShareServer.SERVICE_START");
                        intentSend.putExtra("CurrentUser", mCurrentUser);
                        context.startService(intentSend);
                    }
            }
        }
	}

}
