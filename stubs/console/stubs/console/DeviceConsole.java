// The device console: the start command, run by stubs/console.sh.
package stubs.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.android.allshare.stack.fileshare.api.FileShareDeviceWrapper;
import com.samsung.android.allshare.stack.fileshare.data.FileShareHTTPPortInfo;
import com.samsung.android.qconnect.adapter.Wifip2pFileShareUiAdapter;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The device console: runs the app on Robolectric with the phone (Phone) around it, reads one
 * command a line from standard input and prints what the app shows or sends. Started by
 * stubs/console.sh; see the README for the commands.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceConsole {

    private static final String EOF = "\u0000eof";

    private final PrintStream out = System.out;
    private Phone phone;
    private final Map<String, String> shownNotifications = new LinkedHashMap<String, String>();
    private int shownToasts;
    private int shownBroadcasts;
    private int shownServices;
    private int shownInserts;
    private int screenshots;

    public static void main(String[] args) {
        for (Failure failure : JUnitCore.runClasses(DeviceConsole.class).getFailures()) {
            System.err.println(failure.getTrace());
            System.exit(1);
        }
        System.exit(0);
    }

    @Test
    public void run() throws Exception {
        File logFile = new File(System.getProperty("console.log", "target/console.log"));
        ShadowLog.stream = new PrintStream(new FileOutputStream(logFile), true);
        phone = new Phone();
        String free = System.getenv("DEVICE_FREE_BYTES");
        phone.setFreeStorage((free == null) ? 8L << 30 : Long.parseLong(free));
        phone.boot();
        phone.setP2pConnected(true);
        phone.pump();

        FileShareDeviceWrapper device = FileShareDeviceWrapper.getInstance();
        StringBuffer udn = new StringBuffer();
        StringBuffer name = new StringBuffer();
        FileShareHTTPPortInfo port = new FileShareHTTPPortInfo();
        device.getUDN(udn);
        device.getFriendlyName(name);
        device.getHTTPPort(port);
        java.lang.reflect.Field portField = FileShareHTTPPortInfo.class.getDeclaredField("httpPort");
        portField.setAccessible(true);
        out.println("app log: " + logFile.getAbsolutePath());
        out.println("saved folder: " + phone.savedFolder());
        out.println("UDN: " + udn);
        out.println("friendly name: " + name);
        out.println("HTTP port: " + portField.getInt(port));
        shownBroadcasts = phone.shadowApp.getBroadcastIntents().size();
        report();
        out.println("ready");

        BlockingQueue<String> input = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null) {
                    input.add(line);
                }
            } catch (Exception e) {
                // stdin closed
            }
            input.add(EOF);
        });
        reader.setDaemon(true);
        reader.start();

        while (true) {
            String line = input.poll(50, TimeUnit.MILLISECONDS);
            phone.pump();
            report();
            if (line == null || line.trim().isEmpty()) {
                continue;
            }
            if (line.equals(EOF) || line.trim().equals("quit")) {
                break;
            }
            out.println("> " + line.trim());
            try {
                command(line.trim().split("\\s+"));
            } catch (Exception e) {
                out.println("error: " + e);
            }
        }
        phone.setP2pConnected(false);
        phone.pump();
        out.println("bye");
    }

    private void command(String[] words) throws Exception {
        String arg = (words.length > 1) ? words[1] : null;
        boolean screenChanged = false;
        if ((words[0].equals("tap") || words[0].equals("dismiss"))
                && phone.notification(Integer.parseInt(arg)) == null) {
            out.println("no notification " + arg);
            return;
        }
        switch (words[0]) {
            case "notifications":
                for (StatusBarNotification sbn : phone.notifications()) {
                    out.println("  " + describe(sbn));
                }
                break;
            case "tap":
                phone.tap(Integer.parseInt(arg));
                screenChanged = true;
                break;
            case "dismiss":
                phone.dismiss(Integer.parseInt(arg));
                break;
            case "cancel":
                if (phone.screen == null || !phone.menu(phone.app.getString(
                        com.samsung.android.app.FileShareServer.R.string.cancel))) {
                    out.println("no Cancel item on the screen");
                }
                screenChanged = true;
                break;
            case "open":
                phone.open(Integer.parseInt(arg));
                break;
            case "back":
                phone.back();
                screenChanged = true;
                break;
            case "connect":
                phone.setP2pConnected(true);
                break;
            case "disconnect":
                phone.setP2pConnected(false);
                break;
            case "boot":
                phone.boot();
                break;
            case "package-changed":
                phone.packageChanged();
                break;
            case "locale":
                Locale.setDefault(Locale.forLanguageTag(arg));
                RuntimeEnvironment.setQualifiers("+" + Locale.forLanguageTag(arg).getLanguage());
                phone.send(new Intent(Intent.ACTION_LOCALE_CHANGED));
                break;
            case "emergency":
                phone.send(new Intent("com.samsung.intent.action.EMERGENCY_STATE_CHANGED")
                        .putExtra("reason", Integer.parseInt(arg)));
                break;
            case "commonui":
                Wifip2pFileShareUiAdapter.setSupportedCommonUi("on".equals(arg));
                break;
            case "file-cancel":
                phone.send(new Intent("com.samsung.android.quickconnect.FILE_CANCEL").putExtra("SESSION_ID", arg));
                break;
            case "storage":
                phone.setFreeStorage(Long.parseLong(arg));
                break;
            case "prop":
                ShadowSystemProperties.override(arg, words.length > 2 ? words[2] : "");
                break;
            case "rotate":
                phone.rotate("land".equals(arg));
                screenChanged = true;
                break;
            default:
                out.println("unknown command; see the README");
                return;
        }
        shownBroadcasts = phone.shadowApp.getBroadcastIntents().size();
        phone.settle();
        report();
        if (screenChanged) {
            screen();
        }
    }

    /** Prints what the app posted, updated, cancelled, showed or sent since the last report. */
    private void report() {
        Map<String, String> now = new LinkedHashMap<String, String>();
        for (StatusBarNotification sbn : phone.notifications()) {
            now.put(sbn.getTag() + ":" + sbn.getId(), describe(sbn));
        }
        for (Map.Entry<String, String> entry : now.entrySet()) {
            String before = shownNotifications.get(entry.getKey());
            if (before == null) {
                out.println("notification posted: " + entry.getValue());
            } else if (!before.equals(entry.getValue())) {
                out.println("notification updated: " + entry.getValue());
            }
        }
        for (String key : shownNotifications.keySet()) {
            if (!now.containsKey(key)) {
                out.println("notification cancelled: " + key);
            }
        }
        shownNotifications.clear();
        shownNotifications.putAll(now);

        if (ShadowToast.shownToastCount() > shownToasts) {
            shownToasts = ShadowToast.shownToastCount();
            out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Intent> broadcasts = phone.shadowApp.getBroadcastIntents();
        for (; shownBroadcasts < broadcasts.size(); shownBroadcasts++) {
            out.println("broadcast: " + describe(broadcasts.get(shownBroadcasts)));
        }
        for (; shownServices < phone.otherServices.size(); shownServices++) {
            out.println("service started: " + describe(phone.otherServices.get(shownServices)));
        }
        Intent activity;
        while ((activity = phone.shadowApp.getNextStartedActivity()) != null) {
            out.println("activity started: " + describe(activity));
        }
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(phone.app.getContentResolver()).getInsertStatements();
        for (; shownInserts < inserts.size(); shownInserts++) {
            out.println("content insert: " + inserts.get(shownInserts).getUri() + " "
                    + inserts.get(shownInserts).getContentValues());
        }
    }

    /** Prints the open screen's visible texts and writes its window as a PNG. */
    private void screen() throws Exception {
        if (phone.screen == null) {
            out.println("screen: (none)");
            return;
        }
        View root = phone.screen.get().getWindow().getDecorView();
        List<String> texts = new ArrayList<String>();
        collectTexts(root, texts);
        out.println("screen: " + String.join(" | ", texts));
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("console.screens", "target/screens"),
                    "screen-" + (++screenshots) + ".png");
            png.getParentFile().mkdirs();
            try (OutputStream stream = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            out.println("screenshot: " + png.getAbsolutePath());
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static String describe(StatusBarNotification sbn) {
        Bundle extras = sbn.getNotification().extras;
        StringBuilder sb = new StringBuilder("[" + sbn.getTag() + " " + sbn.getId() + "] ");
        sb.append(extras.getCharSequence(Notification.EXTRA_TITLE));
        if (extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
            sb.append(" / ").append(extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        if (extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0) {
            sb.append(" progress ").append(extras.getInt(Notification.EXTRA_PROGRESS)).append('%');
        }
        if ((sbn.getNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0) {
            sb.append(" (ongoing)");
        }
        return sb.toString();
    }

    private static String describe(Intent intent) {
        StringBuilder sb = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            sb.append(' ').append(intent.getData());
        }
        if (intent.getType() != null) {
            sb.append(" type=").append(intent.getType());
        }
        if (intent.getPackage() != null) {
            sb.append(" package=").append(intent.getPackage());
        }
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                sb.append(' ').append(key).append('=').append(intent.getExtras().get(key));
            }
        }
        return sb.toString();
    }
}
