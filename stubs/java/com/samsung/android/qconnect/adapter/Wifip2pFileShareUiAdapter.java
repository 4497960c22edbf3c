// Stand-in for the vendor framework's common share UI adapter (no registry serves it).
package com.samsung.android.qconnect.adapter;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;

/**
 * Stand-in for the system's common share UI adapter of the vendor framework, which no registry
 * serves. The UI is present only while setSupportedCommonUi(true) was called (by the device
 * console or a test); each other call prints what that UI would show.
 */
public class Wifip2pFileShareUiAdapter {

    private static volatile boolean sSupported = false;

    public static void setSupportedCommonUi(boolean supported) {
        sSupported = supported;
    }

    public static boolean isSupportedCommonUi(Context context) {
        return sSupported;
    }

    public static void startDownloadSession(Context context, WifiP2pDevice sender, String sessionId,
            int count, long totalSize, String description) {
        show("startDownloadSession " + sessionId + " from " + sender.deviceName + " ["
                + sender.deviceAddress + "] " + count + " files, " + totalSize + " bytes, " + description);
    }

    public static void startDownloadFile(Context context, String sessionId, String fileName, long size) {
        show("startDownloadFile " + sessionId + " " + fileName + " " + size + " bytes");
    }

    public static void updateDownloadSession(Context context, String sessionId, int percent) {
        show("updateDownloadSession " + sessionId + " " + percent + "%");
    }

    public static void stopDownloadFile(Context context, String sessionId, Uri uri, String fileName,
            int result) {
        show("stopDownloadFile " + sessionId + " " + fileName + " " + uri + " result " + result);
    }

    public static void stopDownloadSession(Context context, String sessionId, int count, int result) {
        show("stopDownloadSession " + sessionId + " " + count + " files, result " + result);
    }

    private static void show(String line) {
        System.out.println("[common share UI] " + line);
    }
}
