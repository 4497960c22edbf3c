/*
 * Checks FileTypeManager's extension lookups under Robolectric, covering the media store check for
 * ambiguous containers and each branch of the icon choice.
 */
package com.samsung.android.app.FileShareServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.console.Phone;

@RunWith(RobolectricTestRunner.class)
public class FileTypeManagerTest {

    @Test
    public void mimeTypeFollowsTheExtension() {
        // The upper-case "JPG" still matches, because the extension is lowercased before the
        // lookup.
        assertEquals("image/jpeg", FileTypeManager.getMimeType(null, "/x/Photo.JPG"));
        assertEquals("text/x-vcard", FileTypeManager.getMimeType(null, "/x/card.vcf"));
        assertEquals("application/octet-stream", FileTypeManager.getMimeType(null, "/x/data.xyz"));
        // The dot belongs to a directory name, so the file has no extension and falls to the
        // default.
        assertEquals("application/octet-stream", FileTypeManager.getMimeType(null, "/x.jpg/README"));
        assertTrue(FileTypeManager.isImageFileType("/x/a.png"));
        assertFalse(FileTypeManager.isImageFileType("/x/a.mp4"));
    }

    @Test
    public void containersListedAsAudioAreNotVideo() {
        Context context = new Phone().app;
        assertTrue(FileTypeManager.needToCheckMimeType("/x/clip.3gp"));
        assertFalse(FileTypeManager.needToCheckMimeType("/x/clip.mkv"));
        // "mkv" is not one of the checked containers, so it counts as video without a media store
        // query.
        assertTrue(FileTypeManager.isVideoFileType("/x/clip.mkv", context));
        // Before any insert the media store has no audio row for this path, so the "3gp" file
        // still counts as video.
        assertTrue(FileTypeManager.isVideoFileType("/x/voice.3gp", context));
        assertFalse(FileTypeManager.isVideoFileType("/x/song.mp3", context));

        // Adding an audio row whose DATA column holds the path makes the store list the file as
        // audio, which flips the "3gp" answer. The "mkv" answer stays the same because it is never
        // queried.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, "/x/voice.3gp");
        context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        assertFalse(FileTypeManager.isVideoFileType("/x/voice.3gp", context));
        assertTrue(FileTypeManager.isVideoFileType("/x/clip.mkv", context));
    }

    @Test
    public void iconTellsTheTypes() {
        // Each assertion hits a different branch of getIcon, in order. "zip" is not in the table,
        // so it gets octet-stream and the etc icon.
        assertEquals(R.drawable.fileshare_image_thumb, FileTypeManager.getIcon("a.gif"));
        assertEquals(R.drawable.fileshare_video_thumb, FileTypeManager.getIcon("a.mp4"));
        assertEquals(R.drawable.fileshare_music_thumb, FileTypeManager.getIcon("a.amr"));
        assertEquals(R.drawable.fileshare_vcard_thumb, FileTypeManager.getIcon("a.vcf"));
        assertEquals(R.drawable.fileshare_vcalender_thumb, FileTypeManager.getIcon("a.vcs"));
        assertEquals(R.drawable.fileshare_eml_thumb, FileTypeManager.getIcon("a.eml"));
        assertEquals(R.drawable.fileshare_doc_thumb, FileTypeManager.getIcon("a.pdf"));
        assertEquals(R.drawable.fileshare_doc_thumb, FileTypeManager.getIcon("a.txt"));
        assertEquals(R.drawable.fileshare_etc_thumb, FileTypeManager.getIcon("a.zip"));
    }
}
