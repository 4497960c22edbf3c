/*
 * Static helpers for the file-share server: a process-wide list of Wi-Fi P2P sender devices with
 * lookups by interface MAC or name, MAC address rewriting, reading the kernel ARP table, a
 * media-store audio check, and device and connectivity queries. The sender list is filled by
 * setSenderDeviceInfo and emptied by resetSenderDevice; the lookups return null while it is empty.
 */
package com.samsung.android.app.FileShareServer;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.SystemProperties;
import android.provider.MediaStore;

import com.samsung.android.qconnect.adapter.Wifip2pFileShareUiAdapter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

public class Utils {	
	private static final String TAGClass = "Utils";
	private static Uri[] MEDIA_STORE_URIS_AUDIO = { MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
			MediaStore.Audio.Media.INTERNAL_CONTENT_URI };

	public static int mServerProperty = 0;

	private static boolean mbSupportCommonUI = false;
	private static List<WifiP2pDevice> mSenderList = null;
	private static boolean mIsTablet = false;

	/**
	 * Once support has been seen, mbSupportCommonUI stays true. This method still returns false
	 * whenever the adapter reports no support.
	 */
	public static boolean isSupportCommonUI(Context context) {
		if (Wifip2pFileShareUiAdapter.isSupportedCommonUi(context)) {
			mbSupportCommonUI = true;
			return mbSupportCommonUI;
		}
		return false;
	}

	/**
	 * Duplicates are not filtered, and lookups return the first match.
	 */
	public static void setSenderDeviceInfo(WifiP2pDevice device){
		if (mSenderList == null) mSenderList = new ArrayList<WifiP2pDevice>();
		mSenderList.add(device);
	}

	/**
	 * A null interfaceMac matches nothing in the loop, because String.valueOf gives "null" and
	 * that never equals null. So a null argument resolves to a sender only when exactly one sender
	 * is recorded.
	 */
	public static String getSenderAddrFromInterfaceAddr(String interfaceMac) {
		String senderAddr = null;
		if (mSenderList == null || mSenderList.size() == 0) return senderAddr;

		if (interfaceMac == null && mSenderList.size() == 1) {
			DLog.d(TAGClass, "getSenderAddrFromInterfaceAddr", "[Common_Share_UI] interfaceMac is null && 1:1 connected -> return sender mac");
			senderAddr = mSenderList.get(0).deviceAddress;
		} else {
			for(int i=0; i < mSenderList.size(); i++) {
				if (String.valueOf(mSenderList.get(i).getInterfaceMacAddress()).equals(interfaceMac)) {
					senderAddr = mSenderList.get(i).deviceAddress;
					DLog.d(TAGClass, "getSenderAddrFromInterfaceAddr", "[Common_Share_UI] senderAddr :" + senderAddr);
					break;
				}
			}
		}
		return senderAddr;
	}

	/**
	 * Expects the colon-separated form, in which characters 12–13 are the fifth octet. Example:
	 * "02:11:22:33:44:55" gives 0x44 ^ 0x80 = 0xc4, so "02:11:22:33:c4:55". Applying it twice
	 * restores the input. On a parse failure the address comes back unchanged.
	 */
	public static String revertInterfaceMacAddress(String macAddress) {
		if (macAddress == null) {
			DLog.e(TAGClass, "revertInterfaceMacAddress", "[Common_Share_UI] macAddr is null");
			return null;
		}
		Formatter format = new Formatter();

		try {
			// flip bit 0x80 of the fifth octet
			int temp = Integer.parseInt(macAddress.substring(12, 14), 16);
			temp = temp ^ 0x80;
			format.format("%02x", temp);
			macAddress = macAddress.substring(0, 12) + format.toString()
					+ macAddress.substring(14, macAddress.length());
			format.close();
		} catch (NumberFormatException e) {
			DLog.e(TAGClass, "revertInterfaceMacAddress", "[Common_Share_UI] NumberFormatException", e);
			format.close();
		}
		return macAddress;
	}
	
	public static WifiP2pDevice getSenderDevice(String name) {
		WifiP2pDevice device = null;
		if (mSenderList == null || mSenderList.size() == 0) return device;
		for(int i=0; i < mSenderList.size(); i++) {
			if (mSenderList.get(i).deviceName.equals(name)) {
				device = mSenderList.get(i);
				DLog.d(TAGClass, "getSenderDevice", "[Common_Share_UI] senderAddr :" + device.deviceAddress);
				break;
			}
		}
		return device;
	}
	
	public static void resetSenderDevice() {
		if (mSenderList == null || mSenderList.size() == 0) return;
		mSenderList.clear();
		DLog.d(TAGClass, "resetSenderDevice", "[Common_Share_UI] clear all");
	}

	public static void setServerIsRunning(Context context, int property) {
		DLog.d(TAGClass, "setServerIsRunning", "set : " + property);
		
		// Sent with startService to an explicit package, not broadcast, so only that package's
		// service receives the property.
		Intent mBroadcastIntent = new Intent("com.samsung.android.app.fileshareclient.SET_SERVER_PROPERTY");
		mBroadcastIntent.putExtra("server_is_running", property);
		mBroadcastIntent.setPackage("com.samsung.android.app.FileShareClient");
		context.startService(mBroadcastIntent);
	}
	
	public static boolean isWifiP2pConnected(Context context) {
		boolean isConnected = false;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkP2P = (manager != null) ? manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI_P2P) : null;
		if (networkP2P != null) {
			isConnected = networkP2P.isConnected();
		}
		return isConnected;
	}

    public static String getMacAddrFromArpTable(String inetAddr) {
        if (inetAddr == null) {
            return null;
        }

        inetAddr = inetAddr.replace("/", "");

        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;

            while ((line = br.readLine()) != null) {
                String[] splitted = line.split(" +");

                if (splitted != null && splitted.length >= 4 && inetAddr.equals(splitted[0])) {
                    String flag = splitted[2];
                    String device = splitted[3];

                    // only the first entry for the address is considered
                    if (flag.contains("0x2") &&
                        device.matches("..:..:..:..:..:..")) {
                        return device.trim();
                    }
                    return null;
                }
            }
        } catch (Exception e) {
            DLog.w(TAGClass, "getMacAddrFromArpTable Exception", e.toString());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    DLog.w(TAGClass, "getMacAddrFromArpTable br.close() IOE", e.toString());
                } catch (Exception e) {
                    DLog.w(TAGClass, "getMacAddrFromArpTable br.close() E", e.toString());
                }
            }
        }

        return null;
    }

	public static boolean isAudioInMediaStore(String path, ContentResolver cr) {
		int iMediaStoreIsMember = 0;
		String sqlfilePath = DatabaseUtils.sqlEscapeString(URLDecoder.decode(path).replace("file://", ""));
		for (Uri uri : MEDIA_STORE_URIS_AUDIO) {

			Cursor c = cr.query(uri, null, MediaStore.MediaColumns.DATA + " = " + sqlfilePath, null, null);
			if (c == null) {
				DLog.w(TAGClass, "isAudioInMediaStore", "Cursor is null");
			} else {
				iMediaStoreIsMember = c.getCount();
				if (iMediaStoreIsMember > 0) {
					c.close();
					return true;
				}
				c.close();
			}
		}
		return false;
	}

	/**
	 * Sets bit 0x02 of the first octet, the locally administered bit. Integer.toHexString drops a
	 * leading zero, hence the added "0". Example: "00:11:…" becomes "0" + "2", giving "02:11:…",
	 * while "a4:…" becomes "a6:…".
	 */
	public static String getMacAddress(Context context) {

		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = wm.getConnectionInfo();

		String wifiMacAddress = wi.getMacAddress().substring(0, 2);
		String restWifiMacAddress = wi.getMacAddress().substring(2, wi.getMacAddress().length());
		if (wifiMacAddress.substring(0, 1).equals("0")) {
			wifiMacAddress = "0" + Integer.toHexString(Integer.parseInt(wifiMacAddress, 16) | 0x02);
			wifiMacAddress += restWifiMacAddress;
		} else {
			wifiMacAddress = Integer.toHexString(Integer.parseInt(wifiMacAddress, 16) | 0x02);
			wifiMacAddress += restWifiMacAddress;
		}
		wifiMacAddress = wifiMacAddress.toLowerCase();

		return wifiMacAddress;
	}
	
	/**
	 * Re-reads the system property on every call and overwrites mIsTablet with the result.
	 */
	public static boolean isTablet() {
		String sDeviceType = SystemProperties.get("ro.build.characteristics");
		if (sDeviceType != null && sDeviceType.contains("tablet")) {
			mIsTablet = true;
		} else {
			mIsTablet = false;
		}
		return mIsTablet;
	}

}
