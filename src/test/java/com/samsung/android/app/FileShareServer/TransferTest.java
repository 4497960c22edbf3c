/*
 * Runs whole transfers through the file-transfer core, with Peer acting as the sending device over
 * loopback. Setup gives the phone 1 GiB of free storage, boots it and connects Wi-Fi Direct, which
 * starts the server. Each test then posts a session and PUTs its files. The tests check the saved
 * files, the notifications by id, the database rows, the inbound screen and what the peer receives
 * back. Teardown resets the static common-UI flag and disconnects, so each test starts from a
 * stopped server.
 */
package com.samsung.android.app.FileShareServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.allshare.stack.fileshare.api.AllShareFrameworkCoreWrapper;
import com.samsung.android.allshare.stack.fileshare.api.FileShareDeviceWrapper;
import com.samsung.android.allshare.stack.fileshare.data.FileShareDeviceSessionInfo;
import com.samsung.android.allshare.stack.fileshare.monitor.ISystemEventListener;
import com.samsung.android.allshare.stack.fileshare.monitor.NetworkStatusListener;
import com.samsung.android.allshare.stack.fileshare.monitor.SystemEventMonitor;
import com.samsung.android.qconnect.adapter.Wifip2pFileShareUiAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import stubs.console.Phone;

/** Jobs that run through the file-transfer core: the peer is an HTTP client on loopback. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    /**
     * These are the notification ids of the first transfer, whose inbound id is 1000: twice the
     * id, and twice the id plus one. Later transfers in the same test are found at RESULT + 2 and
     * RESULT + 4.
     */
    private static final int ONGOING = 1000 * 2;
    private static final int RESULT = 1000 * 2 + 1;

    private Phone phone;
    private Peer peer;
    private String sessionId;
    private Context app;

    @Before
    public void connect() {
        phone = new Phone();
        app = phone.app;
        peer = new Peer(phone);
        // 1L << 30 is 1 GiB, enough that no session here is refused for space, except where
        // notEnoughStorageRefusesTheSession lowers it.
        phone.setFreeStorage(1L << 30);
        phone.boot();
        phone.setP2pConnected(true);
        phone.pump();
    }

    @After
    public void disconnect() {
        // The flag is static, so it is reset here so that it does not carry into the next test.
        Wifip2pFileShareUiAdapter.setSupportedCommonUi(false);
        phone.setP2pConnected(false);
        phone.pump();
    }

    private String title(int id) {
        return phone.notification(id).extras.getString(Notification.EXTRA_TITLE);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /**
     * Pumps the whole phone, services included, every 5 ms, and fails with "timed out" after 10 s.
     */
    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            phone.pump();
            Peer.sleep(5);
        }
    }

    /** Runs the main looper only, so no service is started meanwhile. */
    private void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Only the main looper is idled here, unlike phone.pump.
            shadowOf(Looper.getMainLooper()).idle();
            Peer.sleep(5);
        }
    }

    private String text(InboundActivity activity, int panel, int id) {
        return ((TextView) activity.findViewById(panel).findViewById(id)).getText().toString();
    }

    /** Starts a two-file session whose first upload stops halfway until the latch opens. */
    private CompletableFuture<Peer.Response> halfUpload(CountDownLatch latch) {
        sessionId = peer.createSession("big.bin", 200000, "c.txt", 1);
        CompletableFuture<Peer.Response> upload = peer.send("PUT", "/sessions/" + sessionId + "/big.bin",
                new byte[200000], latch);
        waitFor(() -> phone.serverService().getInboundInfo(1000) != null
                && phone.serverService().getInboundInfo(1000).getCurrentSize() > 0);
        return upload;
    }

    @Test
    public void connectStartsServerWithNameAndCap() {
        String root = peer.request("GET", "/", null).body;
        // The root answer carries the friendly name with its device-type prefix and the Wi-Fi
        // Direct MAC address as the product capability.
        assertTrue(root, root.contains("friendlyName: [Phone] " + Build.MODEL + "\n"));
        assertTrue(root, root.contains("productCap: p2pmac=" + Utils.getMacAddress(app) + ";\n"));
        assertTrue(peer.request("GET", "/FileTransport_1.xml", null).body.contains("<scpd"));

        // A package change should start ServerService with the SERVICE_START action.
        phone.packageChanged();
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = phone.shadowApp.getNextStartedService();
        assertEquals("com.samsung.android.app.FileShareServer.SERVICE_START", start.getAction());
        assertEquals(ServerService.class.getName(), start.getComponent().getClassName());
    }

    @Test
    public void tabletIsNamedTablet() {
        // The server is stopped before the override and restarted after it, so the name is built
        // again with the tablet prefix.
        phone.setP2pConnected(false);
        phone.pump();
        ShadowSystemProperties.override("ro.build.characteristics", "tablet");
        phone.setP2pConnected(true);
        phone.pump();
        assertTrue(peer.request("GET", "/", null).body.contains("friendlyName: [Tablet] " + Build.MODEL + "\n"));
    }

    @Test
    public void receivesTwoFiles() throws Exception {
        // The declared sizes match the bodies that follow: "hello" is 5 bytes and "abc" is 3.
        String id = peer.createSession("a.jpg", 5, "b.txt", 3);
        assertEquals(200, peer.request("PUT", "/sessions/" + id + "/a.jpg", "hello".getBytes()).code);
        assertEquals(200, peer.request("PUT", "/sessions/" + id + "/b.txt", "abc".getBytes()).code);

        assertEquals("hello", read(new File(phone.savedFolder(), "a.jpg")));
        assertEquals("abc", read(new File(phone.savedFolder(), "b.txt")));
        // Completion posts the result notification and removes the ongoing one.
        assertEquals(app.getString(R.string.files_received), title(RESULT));
        assertNull(phone.notification(ONGOING));

        DbAdapter db = new DbAdapter(app).open();
        Cursor status = db.queryStatusInfo(1000);
        assertEquals(InboundInfo.STATUS_COMPLETED, status.getInt(status.getColumnIndex(DbAdapter.KEY_STATUS)));
        assertEquals(2, db.queryReceivedFileInfo(1000).getCount());
        db.close();

        // Each saved file gets one media scan broadcast and one insert into the My Files history,
        // so both counts equal the file count.
        long scans = phone.shadowApp.getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.MEDIA_SCANNER_SCAN_FILE".equals(i.getAction())).count();
        assertEquals(2, scans);
        long history = shadowOf(app.getContentResolver()).getInsertStatements().stream()
                .filter(s -> s.getUri().equals(ServerService.MYFILES_CONTENT_URI)).count();
        assertEquals(2, history);
        // Of the intents recorded for other services, the last goes to the client package with
        // server_is_running 0, and the first carries 1.
        Intent property = phone.otherServices.get(phone.otherServices.size() - 1);
        assertEquals("com.samsung.android.app.FileShareClient", property.getPackage());
        assertEquals(0, property.getIntExtra("server_is_running", -1));
        assertEquals(1, phone.otherServices.get(0).getIntExtra("server_is_running", -1));

        // a second file of the same name is stored beside the first
        String again = peer.createSession("a.jpg", 2);
        assertEquals(200, peer.request("PUT", "/sessions/" + again + "/a.jpg", "hi".getBytes()).code);
        assertEquals("hi", read(new File(phone.savedFolder(), "a (1).jpg")));
        assertEquals("hello", read(new File(phone.savedFolder(), "a.jpg")));

        // a session of empty files has no size to take a percentage of
        String empty = peer.createSession("e.txt", 0, "f.txt", 0);
        assertEquals(200, peer.request("PUT", "/sessions/" + empty + "/e.txt", new byte[0]).code);
        assertEquals(200, peer.request("PUT", "/sessions/" + empty + "/f.txt", new byte[0]).code);
        // This third transfer's result is at RESULT + 4. Empty files must still complete without
        // dividing by a zero total.
        assertEquals(app.getString(R.string.files_received), title(RESULT + 4));
    }

    @Test
    public void progressScreenFollowsTheTransfer() {
        CountDownLatch latch = new CountDownLatch(1);
        CompletableFuture<Peer.Response> upload = halfUpload(latch);
        Notification ongoing = phone.notification(ONGOING);
        // While bytes are in flight, the notification is ongoing and cannot be swiped away.
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        InboundActivity screen = phone.tap(ONGOING);
        InboundInfo info = phone.serverService().getInboundInfo(1000);
        assertEquals("Alice", text(screen, R.id.item_progress, R.id.senderName_textView1));
        assertEquals("1/2", text(screen, R.id.item_progress, R.id.count_textView));
        // The percentage uses integer division over 200001: 100000 bytes received gives 10000000 /
        // 200001 = 49%.
        assertEquals(info.getCurrentSize() * 100 / 200001 + "%", text(screen, R.id.item_progress, R.id.progressRate_textView));
        assertEquals(app.getString(R.string.receiving_filename, "big.bin"),
                text(screen, R.id.item_progress, R.id.fileName_textView));
        assertTrue(text(screen, R.id.item_progress, R.id.totalsize_textView).contains("200"));

        // Releasing the latch lets big.bin finish. 200000 of 200001 bytes gives 20000000 / 200001
        // = 99%, and the list then shows the one finished file.
        latch.countDown();
        assertEquals(200, peer.await(upload).code);
        ListView list = (ListView) screen.findViewById(R.id.receiveFiles_listView);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(text(screen, R.id.item_progress, R.id.progressRate_textView).startsWith("99"));
    }

    @Test
    public void cancelFromTheProgressScreen() {
        CountDownLatch latch = new CountDownLatch(1);
        CompletableFuture<Peer.Response> upload = halfUpload(latch);
        InboundActivity screen = phone.tap(ONGOING);

        // The cancel is chosen while the upload is held at half. Releasing the latch afterwards
        // lets the peer's request end, and it must not succeed.
        assertTrue(phone.menu(app.getString(R.string.cancel)));
        latch.countDown();
        assertNotEquals(200, peer.await(upload).code);

        assertEquals(app.getString(R.string.receiving_cancelled), title(RESULT));
        assertFalse(new File(phone.savedFolder(), "big.bin").exists());
        // Nothing was received, and both files of the session count as cancelled.
        assertEquals(app.getString(R.string.pd_received, 0) + " / " + app.getString(R.string.pd_cancelled, 2),
                text(screen, R.id.item_complete, R.id.transferInfo_textView));
        DbAdapter db = new DbAdapter(app).open();
        Cursor status = db.queryStatusInfo(1000);
        assertEquals(InboundInfo.STATUS_CANCELED, status.getInt(status.getColumnIndex(DbAdapter.KEY_STATUS)));
        db.close();
        // A cancelled session answers 410 to further uploads.
        assertEquals(410, peer.request("PUT", "/sessions/" + sessionId + "/c.txt", "x".getBytes()).code);
    }

    @Test
    public void peerCancelFailsTheRest() {
        String id = peer.createSession("a.txt", 2, "b.txt", 2);
        assertEquals(200, peer.request("PUT", "/sessions/" + id + "/a.txt", "aa".getBytes()).code);
        // The peer ends the session after one of two files, so the result is failed, with one file
        // received and one failed.
        assertEquals(200, peer.request("DELETE", "/sessions/" + id, null).code);

        assertEquals(app.getString(R.string.receiving_failed), title(RESULT));
        InboundActivity screen = phone.tap(RESULT);
        assertEquals(app.getString(R.string.receiving_failed), text(screen, R.id.item_complete, R.id.complete_textView));
        assertEquals(app.getString(R.string.pd_received, 1) + " / " + app.getString(R.string.pd_failed, 1),
                text(screen, R.id.item_complete, R.id.transferInfo_textView));
        assertEquals(410, peer.request("PUT", "/sessions/" + id + "/b.txt", "bb".getBytes()).code);
    }

    @Test
    public void secondResultTappedReplacesTheOpenOne() {
        String first = peer.createSession("a.txt", 1);
        assertEquals(200, peer.request("PUT", "/sessions/" + first + "/a.txt", "a".getBytes()).code);
        InboundActivity screen = phone.tap(RESULT);
        // The second session comes from "Bob". Its result at RESULT + 2 must reuse the open screen
        // and show only Bob's file.
        peer.sender = "Bob";
        String second = peer.createSession("b.txt", 2);
        assertEquals(200, peer.request("PUT", "/sessions/" + second + "/b.txt", "bb".getBytes()).code);

        assertSame(screen, phone.tap(RESULT + 2));
        assertEquals(app.getString(R.string.file_received_ps, "Bob"),
                text(screen, R.id.item_complete, R.id.complete_textView));
        ListView list = (ListView) screen.findViewById(R.id.receiveFiles_listView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("b.txt", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.fileName_textView)).getText().toString());
    }

    @Test
    public void shortUploadIsATransportError() {
        String id = peer.createSession("a.bin", 10);
        // 4 bytes against a declared 10 gives 400. The partial file is removed and the status is
        // stored as an error with a fail count of 1.
        assertEquals(400, peer.request("PUT", "/sessions/" + id + "/a.bin", "abcd".getBytes()).code);

        assertEquals(app.getString(R.string.receiving_failed), title(RESULT));
        assertFalse(new File(phone.savedFolder(), "a.bin").exists());
        DbAdapter db = new DbAdapter(app).open();
        Cursor status = db.queryStatusInfo(1000);
        assertEquals(InboundInfo.STATUS_ERROR, status.getInt(status.getColumnIndex(DbAdapter.KEY_STATUS)));
        assertEquals(1, status.getInt(status.getColumnIndex(DbAdapter.KEY_FAIL_COUNT)));
        db.close();
    }

    @Test
    public void notEnoughStorageRefusesTheSession() {
        // 8192 bytes free against a 100000-byte offer means the session is refused: createSession
        // answers null, the refusal returns within 10 s, and no transfer or ongoing notification
        // is created.
        phone.setFreeStorage(8192);
        long start = System.currentTimeMillis();
        assertNull(peer.createSession("big.bin", 100000));
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertEquals(app.getString(R.string.not_enough_memory), ShadowToast.getTextOfLatestToast());
        assertNull(phone.serverService().getInboundInfo(1000));
        assertNull(phone.notification(ONGOING));
    }

    @Test
    public void dismissingTheLastResultClearsTheDatabase() {
        String id = peer.createSession("a.txt", 1);
        peer.request("PUT", "/sessions/" + id + "/a.txt", "a".getBytes());
        // One result notification sets the count to 1. Dismissing it brings the count to 0 and
        // clears the rows for id 1000.
        assertEquals(1, app.getSharedPreferences("notiCntPref", 0).getInt("notiCnt", -1));

        phone.dismiss(RESULT);
        assertEquals(0, app.getSharedPreferences("notiCntPref", 0).getInt("notiCnt", -1));
        DbAdapter db = new DbAdapter(app).open();
        assertEquals(0, db.queryStatusInfo(1000).getCount());
        assertEquals(0, db.queryReceivedFileInfo(1000).getCount());
        db.close();
    }

    @Test
    public void wifiDirectDropFailsRunningSessionsAndStopsTheServer() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        CompletableFuture<Peer.Response> upload = halfUpload(latch);
        // Wi-Fi Direct drops while the upload is held at half. The upload then fails, the server
        // stops, so port() gives -1 and a GET fails with code 0. Reconnecting brings the server
        // back.
        phone.setP2pConnected(false);
        phone.pump();
        latch.countDown();
        assertNotEquals(200, peer.await(upload).code);

        assertEquals(app.getString(R.string.receiving_failed), title(RESULT));
        assertNull(phone.notification(ONGOING));
        assertEquals(-1, Peer.port());
        assertEquals(0, peer.request("GET", "/", null).code);

        phone.setP2pConnected(true);
        phone.pump();
        assertEquals(200, peer.request("GET", "/", null).code);
    }

    @Test
    public void localeRebuildsAndEmergencyClearsNotifications() {
        String id = peer.createSession("a.txt", 1);
        peer.request("PUT", "/sessions/" + id + "/a.txt", "a".getBytes());
        ((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel("FileShareServer", RESULT);

        phone.send(new Intent(Intent.ACTION_LOCALE_CHANGED));
        phone.pump();
        assertEquals(app.getString(R.string.files_received), title(RESULT));

        // Reason 1 leaves notifications in place, while reason 3 removes them all.
        phone.send(new Intent("com.samsung.intent.action.EMERGENCY_STATE_CHANGED").putExtra("reason", 1));
        phone.pump();
        assertNotNull(phone.notification(RESULT));
        phone.send(new Intent("com.samsung.intent.action.EMERGENCY_STATE_CHANGED").putExtra("reason", 3));
        phone.pump();
        assertEquals(0, phone.notifications().length);
    }

    @Test
    public void commonShareUiGetsTheSessionAndCancelsIt() {
        // In common-UI mode the adapter's callbacks are checked through standard output, so output
        // is captured into a buffer and restored in finally even when an assertion fails.
        Wifip2pFileShareUiAdapter.setSupportedCommonUi(true);
        phone.setP2pConnected(true);
        phone.pump();
        PrintStream out = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        System.setOut(new PrintStream(shown, true));
        try {
            String id = peer.createSession("a.txt", 1, "b.txt", 1);
            peer.request("PUT", "/sessions/" + id + "/a.txt", "a".getBytes());
            // The cancel broadcast names the session, after which the peer's next upload gets 410.
            phone.send(new Intent("com.samsung.android.quickconnect.FILE_CANCEL").putExtra("SESSION_ID", id));
            phone.pump();
            assertEquals(410, peer.request("PUT", "/sessions/" + id + "/b.txt", "b".getBytes()).code);

            String ui = shown.toString();
            assertTrue(ui, ui.contains("startDownloadSession " + id + " from Alice [" + Phone.PEER_ADDRESS + "] 2 files"));
            assertTrue(ui, ui.contains("startDownloadFile " + id + " a.txt 1 bytes"));
            assertTrue(ui, ui.contains("stopDownloadFile " + id + " a.txt file://"));
            assertTrue(ui, ui.contains("stopDownloadSession " + id + " 1 files, result 402"));
            // In this mode the transfer posts no notifications of its own.
            assertEquals(0, phone.notifications().length);
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void monitorTellsTheCoreWhenWifiDirectGoesAway() {
        // The server is stopped first, so the wrapper is initialised and the monitor driven
        // directly, with one listener recording every event.
        phone.setP2pConnected(false);
        phone.pump();
        FileShareDeviceWrapper wrapper = FileShareDeviceWrapper.getInstance();
        assertEquals(0, wrapper.initialize(app, app.getFilesDir().toString()));
        AllShareFrameworkCoreWrapper core = AllShareFrameworkCoreWrapper.getInstance();
        SystemEventMonitor monitor = new SystemEventMonitor(app);
        List<Integer> events = new ArrayList<Integer>();
        monitor.addSystemEventListener(new NetworkStatusListener());
        monitor.addSystemEventListener((event, nic) -> events.add(event));
        monitor.startMonitor();
        try {
            // the interface as the device reports it; this machine has no p2p-wlan0-0
            assertEquals(0, core.notifyNICAdded("p2p-wlan0-0", "127.0.0.2", "255.0.0.0"));
            phone.setP2pConnected(true);
            // Waits for the connect event on the main looper alone.
            idleUntil(() -> events.contains(ISystemEventListener.EVENT_WIFI_P2P_CONNECTED));
            assertTrue(monitor.isNetworkAvailable("p2p-wlan0-0"));
            assertFalse(monitor.isNetworkAvailable("wlan0"));

            events.clear();
            phone.setP2pConnected(false);
            idleUntil(() -> events.contains(ISystemEventListener.EVENT_WIFI_P2P_DISCONNECTED));
            assertFalse(monitor.isNetworkAvailable("p2p-wlan0-0"));
            assertNotEquals(0, core.notifyNICRemoved("p2p-wlan0-0"));
        } finally {
            monitor.stopMonitor();
            wrapper.terminate();
            // the service stays as it was: the connect above does not start it
            while (phone.shadowApp.getNextStartedService() != null) {
                continue;
            }
        }
    }

    @Test
    public void libraryCallsAnswerFromTheRunningCore() throws Exception {
        FileShareDeviceWrapper wrapper = FileShareDeviceWrapper.getInstance();
        // The wrapper fills these buffers as out-parameters and returns 0 on success.
        StringBuffer udn = new StringBuffer();
        StringBuffer name = new StringBuffer();
        assertEquals(0, wrapper.getUDN(udn));
        assertEquals(0, wrapper.getFriendlyName(name));
        String description = peer.request("GET", "/DeviceDescription.xml", null).body;
        assertTrue(description.contains("<UDN>" + udn + "</UDN>"));
        assertEquals("[Phone] " + Build.MODEL, name.toString());
        assertTrue(Peer.port() > 0);

        // network exceptions of the core reach the listeners
        List<String> heard = new ArrayList<String>();
        AllShareFrameworkCoreWrapper.INetworkExceptionListener listener = (type, value, caller) -> heard.add(type + " " + value);
        AllShareFrameworkCoreWrapper.getInstance().addNetworkExceptionListener(listener);
        CountDownLatch latch = new CountDownLatch(1);
        CompletableFuture<Peer.Response> upload = halfUpload(latch);
        // The interface is added and removed while an upload is held at half. Only the removal
        // reaches the listener, and removing the listener reports true.
        AllShareFrameworkCoreWrapper.getInstance().notifyNICAdded("p2p-wlan0-0", "127.0.0.2", "255.0.0.0");
        AllShareFrameworkCoreWrapper.getInstance().notifyNICRemoved("p2p-wlan0-0");
        assertEquals(List.of("NIC_REMOVED p2p-wlan0-0"), heard);
        assertTrue(AllShareFrameworkCoreWrapper.getInstance().removeNetworkExceptionListener(listener));
        // The held upload is released and awaited so that the next offer starts with no other
        // session in flight.
        latch.countDown();
        peer.await(upload);

        // a pending session refused by the library
        CompletableFuture<Peer.Response> offer = peer.send("POST", "/sessions", Peer.list("a.txt", 1), null);
        long end = System.currentTimeMillis() + 10000;
        // The loop polls without running the looper, waiting up to 10 s for the offer to appear in
        // the wrapper's map. The map is shared with the thread serving the request, hence the lock
        // while its first key is read.
        while (wrapper.sessionInfoMaps.isEmpty() && System.currentTimeMillis() < end) {
            Peer.sleep(5);
        }
        String pending;
        synchronized (wrapper.sessionInfoMaps) {
            pending = wrapper.sessionInfoMaps.keySet().iterator().next();
        }
        // Rejecting the pending session answers the peer with 403, after which accepting the same
        // id returns -1.
        assertEquals(0, wrapper.rejectSession(pending));
        assertEquals(403, peer.await(offer).code);
        assertEquals(-1, wrapper.acceptSession(pending));
    }

    @Test
    public void unknownSessionsAreRefused() {
        FileShareDeviceWrapper wrapper = FileShareDeviceWrapper.getInstance();
        // Id 999 was never created, so every wrapper call fails and the HTTP routes answer 404.
        assertEquals(-1, wrapper.acceptSession("999"));
        assertEquals(-1, wrapper.rejectSession("999"));
        assertNotEquals(0, wrapper.getSession("999", new FileShareDeviceSessionInfo(), null));
        assertNotEquals(0, wrapper.cancelSession("999"));
        assertEquals(404, peer.request("PUT", "/sessions/999/a.txt", "a".getBytes()).code);
        assertEquals(404, peer.request("DELETE", "/sessions/999", null).code);
        // A list line without a tab-separated size is a bad request.
        assertEquals(400, peer.request("POST", "/sessions", "no size\n".getBytes()).code);
        String id = peer.createSession("a.txt", 1);
        // A file not offered in the session is not found, even though the session exists.
        assertEquals(404, peer.request("PUT", "/sessions/" + id + "/other.txt", "a".getBytes()).code);
    }
}
