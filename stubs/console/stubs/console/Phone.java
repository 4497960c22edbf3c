// Stand-in for the phone around the app: its OS, media store and owner's hands.
package stubs.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;

import com.samsung.android.app.FileShareServer.InboundActivity;
import com.samsung.android.app.FileShareServer.R;
import com.samsung.android.app.FileShareServer.ServerBroadcastReceiver;
import com.samsung.android.app.FileShareServer.ServerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the phone around the app (its OS and its owner's hands) on Robolectric: it sends
 * the system broadcasts, creates ServerService when the app starts it, answers bindService, and
 * taps notifications, menu items and list rows. The device console and the tests drive it.
 */
public class Phone {

    public static final String PACKAGE = "com.samsung.android.app.FileShareServer";
    public static final String PEER_NAME = "Peer phone";
    public static final String PEER_ADDRESS = "02:11:22:33:44:55";
    public static final String PEER_INTERFACE = "02:11:22:33:c4:55";

    public final Application app = RuntimeEnvironment.getApplication();
    public final ShadowApplication shadowApp = shadowOf(app);
    public ServiceController<ServerService> service;
    public ActivityController<InboundActivity> screen;
    /** Services of other packages that the app started. */
    public final List<Intent> otherServices = new ArrayList<Intent>();
    private int startId = 0;

    public Phone() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /**
     * The device's media store, as far as the app uses it: rows keyed by file path (_data), each
     * under the content URI it was inserted at.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        private final List<Object[]> rows = new ArrayList<Object[]>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "_data", "orientation" });
            for (Object[] row : rows) {
                String data = (String) row[2];
                if (row[0].equals(uri.toString()) && (selection == null
                        || (args != null && Arrays.asList(args).contains(data))
                        || selection.contains(DatabaseUtils.sqlEscapeString(data)))) {
                    cursor.addRow(new Object[] { row[1], data, 0 });
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = rows.size() + 1;
            rows.add(new Object[] { uri.toString(), id, values.getAsString("_data") });
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    public File savedFolder() {
        return Environment.getExternalStoragePublicDirectory(app.getString(R.string.saved_folder));
    }

    public void setFreeStorage(long bytes) {
        ShadowStatFs.registerStats(savedFolder(), (int) (bytes / ShadowStatFs.BLOCK_SIZE),
                (int) (bytes / ShadowStatFs.BLOCK_SIZE), (int) (bytes / ShadowStatFs.BLOCK_SIZE));
    }

    public void boot() {
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    /** Wi-Fi Direct state as the system reports it; the peer is the group's owner. */
    public void setP2pConnected(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI_P2P, info);
        Intent intent = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intent.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, info);
        if (connected) {
            WifiP2pDevice owner = new WifiP2pDevice();
            owner.deviceName = PEER_NAME;
            owner.deviceAddress = PEER_ADDRESS;
            owner.setInterfaceMacAddress(MacAddress.fromString(PEER_INTERFACE));
            WifiP2pGroup group = new WifiP2pGroup();
            group.setOwner(owner);
            group.setIsGroupOwner(false);
            intent.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group);
        }
        app.sendStickyBroadcast(intent);
    }

    /**
     * Robolectric registers manifest receivers with their actions only, so an intent with data never
     * reaches them: the system's delivery to the receiver declared for it is done here.
     */
    public void packageChanged() {
        new ServerBroadcastReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:" + PACKAGE)));
    }

    public void send(Intent intent) {
        app.sendBroadcast(intent);
    }

    /**
     * Runs what is due on the main looper, creates ServerService on its first start and hands it
     * later start commands, until nothing is left to do.
     */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component != null && component.getClassName().equals(ServerService.class.getName())) {
                serverService();
                service.withIntent(intent).startCommand(0, ++startId);
            } else {
                otherServices.add(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the app's worker threads post to the main looper, then runs what they posted. */
    public void settle() {
        for (int i = 0; i < 4; i++) {
            pump();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
        }
        pump();
    }

    /** The running ServerService, created as the system would on first use. */
    public ServerService serverService() {
        if (service == null) {
            Intent intent = new Intent(app, ServerService.class);
            service = Robolectric.buildService(ServerService.class, intent).create();
            shadowApp.setComponentNameAndServiceForBindService(
                    new ComponentName(app, ServerService.class), service.get().onBind(intent));
        }
        return service.get();
    }

    public Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("FileShareServer", id);
    }

    public StatusBarNotification[] notifications() {
        return ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    /**
     * Taps a notification: its activity opens, or the open one gets the new intent; as on a device,
     * it is paused before and resumed after.
     */
    public InboundActivity tap(int id) {
        Notification notification = notification(id);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel("FileShareServer", id);
        }
        if (screen != null && !screen.get().isFinishing()) {
            screen.pause().newIntent(intent).resume();
        } else {
            screen = Robolectric.buildActivity(InboundActivity.class, intent).setup();
        }
        settle();
        return screen.get();
    }

    /** Swipes a notification away: the system sends its delete intent. */
    public void dismiss(int id) {
        Notification notification = notification(id);
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel("FileShareServer", id);
        if (notification.deleteIntent != null) {
            serverService();
            service.withIntent(shadowOf(notification.deleteIntent).getSavedIntent()).startCommand(0, ++startId);
        }
        pump();
    }

    /** Picks an item of the open screen's options menu by its title; false when it is not shown. */
    public boolean menu(String title) {
        InboundActivity activity = screen.get();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && title.contentEquals(item.getTitle())) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                activity.invalidateOptionsMenu();
                settle();
                return true;
            }
        }
        return false;
    }

    /** Taps the n-th row (from 0) of the open screen's file list. */
    public void open(int position) {
        ListView list = (ListView) screen.get().findViewById(R.id.receiveFiles_listView);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    public void back() {
        screen.get().onBackPressed();
        if (screen.get().isFinishing()) {
            screen.pause().stop().destroy();
            screen = null;
        }
        settle();
    }

    public void rotate(boolean landscape) {
        RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
        if (screen != null) {
            screen.configurationChange(new Configuration(app.getResources().getConfiguration()));
        }
        settle();
    }
}
