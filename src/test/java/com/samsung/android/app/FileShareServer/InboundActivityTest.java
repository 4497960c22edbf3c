/*
 * Tests the inbound result screen against a transfer that setup writes straight to the database,
 * with no network involved. Setup writes a photo and a note, records a third file that never
 * exists on disk, and stores an InboundInfo with id 1000 as completed. openResult then launches
 * InboundActivity with that id, as a result notification's intent would. The remaining tests cover
 * list rows, thumbnails, tapping files, the reset after boot, and layout choices driven by system
 * properties.
 */
package com.samsung.android.app.FileShareServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import stubs.console.Phone;

/** The inbound screen on a finished transfer, read back from the database as the service stored it. */
@RunWith(RobolectricTestRunner.class)
public class InboundActivityTest {

    private Phone phone;
    private Context app;
    /**
     * photo and note are written to disk; missing is recorded in the transfer but never created.
     */
    private File photo;
    private File note;
    private File missing;

    @Before
    public void storeTransfer() throws Exception {
        phone = new Phone();
        app = phone.app;
        phone.serverService();
        phone.savedFolder().mkdirs();
        photo = new File(phone.savedFolder(), "photo.jpg");
        note = new File(phone.savedFolder(), "note.txt");
        missing = new File(phone.savedFolder(), "song.mp3");
        writeJpeg(40, 30);
        Files.write(note.toPath(), "hello".getBytes());

        // Id 1000 must match the action suffix and the "inboundId" extra in openResult, and the
        // queries in bootResetsTheStore.
        InboundInfo info = new InboundInfo(1000);
        info.setSenderName("Alice");
        // 2048 bytes shows as "(Total : 2.05 kB)": 2048 / 1000 = 2.048, rounded to two places.
        info.setTotalSize(2048);
        // The count of 3 matches the three addFile calls below, including the missing file.
        info.setTotalCount(3);
        info.setCurrentStatus(InboundInfo.STATUS_COMPLETED);
        info.addFile(photo);
        info.addFile(note);
        info.addFile(missing);
        DbAdapter db = new DbAdapter(app).open();
        db.insertInboundInfo(info);
        db.close();
    }

    /**
     * Overwrites photo with a solid magenta picture at quality 100. A single colour keeps the JPEG
     * close enough to pure magenta for the pixel check in resultShowsTheStoredTransfer.
     */
    private void writeJpeg(int width, int height) throws Exception {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.MAGENTA);
        try (OutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    private InboundActivity openResult() {
        // The action is RECEIVE_RESULT followed by the id, 1000 here.
        Intent intent = new Intent(app, InboundActivity.class)
                .setAction(InboundInfo.RECEIVE_RESULT + 1000).putExtra("inboundId", 1000);
        // setup() drives the activity to resumed, and settle then lets queued work finish before
        // the views are read.
        phone.screen = Robolectric.buildActivity(InboundActivity.class, intent).setup();
        phone.settle();
        return phone.screen.get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void resultShowsTheStoredTransfer() {
        InboundActivity screen = openResult();
        // A completed transfer hides the progress panel, and the complete panel carries the
        // summary.
        assertEquals(View.GONE, screen.findViewById(R.id.item_progress).getVisibility());
        View panel = screen.findViewById(R.id.item_complete);
        assertEquals(app.getString(R.string.files_received_ps, "Alice"), text(panel, R.id.complete_textView));
        assertEquals(app.getString(R.string.pd_received, 3), text(panel, R.id.transferInfo_textView));
        assertEquals("(Total : 2.05 kB)", text(panel, R.id.totalsize_textView));

        ListView list = (ListView) screen.findViewById(R.id.receiveFiles_listView);
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        View missingRow = list.getAdapter().getView(2, null, list);
        assertEquals("photo.jpg", text(row, R.id.fileName_textView));
        assertEquals(app.getString(R.string.tap_to_open), text(row, R.id.fileInfo_textView));
        // The second row is note.txt, which holds "hello", so it shows 5 B.
        assertEquals("5 B", text(list.getAdapter().getView(1, null, list), R.id.fileInfo_fileSize));
        assertEquals(app.getString(R.string.unknown_file), text(missingRow, R.id.fileInfo_textView));

        // The missing row gets the resource that getIcon picks for ".mp3".
        assertEquals(R.drawable.fileshare_music_thumb, shadowOf(thumbnail(missingRow)).getCreatedFromResId());
        // (20, 20) lies inside the 40 by 30 picture. The bounds allow for JPEG drift away from
        // exact magenta, which is (255, 0, 255).
        int centre = thumbnail(row).getPixel(20, 20);
        assertTrue(Integer.toHexString(centre),
                Color.red(centre) > 240 && Color.green(centre) < 16 && Color.blue(centre) > 240);
    }

    @Test
    public void imageOfTheThumbnailSizeKeepsItsThumbnail() throws Exception {
        // The picture is rewritten before the screen opens, so the row decodes the 64 by 64
        // version, and its bitmap must still be usable afterwards.
        writeJpeg(64, 64);
        ListView list = (ListView) openResult().findViewById(R.id.receiveFiles_listView);
        assertFalse(thumbnail(list.getAdapter().getView(0, null, list)).isRecycled());
    }

    @Test
    public void fullThumbnailCacheDropsItsOldestEntries() {
        Map<String, Bitmap> cache = new HashMap<String, Bitmap>();
        // With these arguments, three puts leave two entries and recycle the bitmap that was put
        // first.
        ThumbnailBuffer buffer = new ThumbnailBuffer(cache, 3, 1);
        Bitmap oldest = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        buffer.put("a", oldest);
        buffer.put("b", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        buffer.put("c", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        assertEquals(2, cache.size());
        assertTrue(oldest.isRecycled());
    }

    /**
     * Settles the phone for up to 10 s until the row's ImageView holds a BitmapDrawable, because
     * the thumbnail appears only after background work. If it never appears, the cast or getBitmap
     * fails and the test errors.
     */
    private Bitmap thumbnail(View row) {
        long end = System.currentTimeMillis() + 10000;
        ImageView icon = (ImageView) row.findViewById(R.id.thumbNail_imageView);
        while (!(icon.getDrawable() instanceof BitmapDrawable) && System.currentTimeMillis() < end) {
            phone.settle();
        }
        return ((BitmapDrawable) icon.getDrawable()).getBitmap();
    }

    @Test
    public void tappingAFileOpensItWithItsType() {
        openResult();
        phone.open(0);
        // The image is opened through a media store content URI, while the text file is opened by
        // its file path.
        Intent view = phone.shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        assertTrue(view.getData().toString(), view.getData().toString().startsWith("content://media/external/images/media/"));

        phone.open(1);
        view = phone.shadowApp.getNextStartedActivity();
        assertEquals("text/plain", view.getType());
        assertEquals(note.getAbsolutePath(), view.getData().getPath());

        // The missing file starts no activity and shows a toast instead.
        phone.open(2);
        assertEquals(null, phone.shadowApp.getNextStartedActivity());
        assertEquals(app.getString(R.string.this_file_does_not_exist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bootResetsTheStore() {
        // Nonzero starting values make the reset by boot visible.
        app.getSharedPreferences("inboundIdPref", 0).edit().putInt("InboundId", 1007).commit();
        app.getSharedPreferences("notiCntPref", 0).edit().putInt("notiCnt", 3).commit();
        phone.boot();
        phone.pump();

        // After boot the id counter is back to 1000, the notification count is 0, and the rows for
        // id 1000 are gone, so a new InboundInfo takes id 1000 again.
        assertEquals(1000, app.getSharedPreferences("inboundIdPref", 0).getInt("InboundId", -1));
        assertEquals(0, app.getSharedPreferences("notiCntPref", 0).getInt("notiCnt", -1));
        DbAdapter db = new DbAdapter(app).open();
        assertEquals(0, db.queryStatusInfo(1000).getCount());
        assertEquals(0, db.queryReceivedFileInfo(1000).getCount());
        db.close();
        assertEquals(1000, new InboundInfo(app).getInboundID());
    }

    @Test
    public void tabletScreenIsFullScreen() {
        // The overridden property makes the device report the tablet characteristic, which should
        // give a full-screen window.
        ShadowSystemProperties.override("ro.build.characteristics", "tablet");
        InboundActivity screen = openResult();
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void grandeLandscapeCentersTheScreen() {
        ShadowSystemProperties.override("ro.build.scafe.size", "grande");
        RuntimeEnvironment.setQualifiers("+land");
        InboundActivity screen = openResult();
        LinearLayout blank = (LinearLayout) screen.findViewById(R.id.blank_layout);
        // In grande landscape, blank_layout holds left, spacer, centre, spacer and right. The
        // spacers are 2 wide, the left container has weight 1, and the centre width comes from the
        // landscape dimension.
        assertEquals(5, blank.getChildCount());
        assertEquals(R.id.left_container, blank.getChildAt(0).getId());
        assertEquals(R.id.center_container, blank.getChildAt(2).getId());
        assertEquals(R.id.right_container, blank.getChildAt(4).getId());
        assertEquals(2, blank.getChildAt(1).getLayoutParams().width);
        assertEquals(1.0f, ((LinearLayout.LayoutParams) blank.getChildAt(0).getLayoutParams()).weight, 0f);
        assertEquals((int) app.getResources().getDimension(R.dimen.activity_width_land),
                blank.getChildAt(2).getLayoutParams().width);

        // After rotation only three children remain, and the centre container takes weight 1.
        phone.rotate(false);
        assertEquals(3, blank.getChildCount());
        assertEquals(R.id.center_container, blank.getChildAt(1).getId());
        assertEquals(1.0f, ((LinearLayout.LayoutParams) blank.getChildAt(1).getLayoutParams()).weight, 0f);
    }
}
