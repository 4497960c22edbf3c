/*
 * Maps a file path's extension to a MIME type, and from that to image or video checks and a
 * fallback icon id. getExtension lowercases the text after the last dot, MIME_TYPES turns it into
 * a type, and every other method builds on getMimeType's answer. isVideoFileType adds a media
 * store query, but only for the containers that needToCheckMimeType lists. The only shared state
 * is the static table, which is filled once when the class loads and is only read after that.
 */
package com.samsung.android.app.FileShareServer;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;

/**
 * Tells a received file's type from its extension: MIME type, image or video, and the icon shown
 * when no thumbnail can be made.
 */
public class FileTypeManager {

    /**
     * Keys are lowercase extensions without the dot. The table has no empty key, so a path with no
     * extension falls through to the octet-stream default.
     */
    private static final HashMap<String, String> MIME_TYPES = new HashMap<String, String>();
    static {
        String[][] types = {
                { "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" }, { "png", "image/png" },
                { "gif", "image/gif" }, { "bmp", "image/bmp" }, { "webp", "image/webp" },
                { "mp4", "video/mp4" }, { "3gp", "video/3gpp" }, { "3g2", "video/3gpp2" },
                { "avi", "video/avi" }, { "mkv", "video/x-matroska" }, { "webm", "video/webm" },
                { "wmv", "video/x-ms-wmv" }, { "asf", "video/x-ms-asf" },
                { "mp3", "audio/mpeg" }, { "m4a", "audio/mp4" }, { "aac", "audio/aac" },
                { "wav", "audio/x-wav" }, { "ogg", "audio/ogg" }, { "amr", "audio/amr" },
                { "flac", "audio/flac" }, { "wma", "audio/x-ms-wma" },
                { "txt", "text/plain" }, { "pdf", "application/pdf" }, { "doc", "application/msword" },
                { "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
                { "xls", "application/vnd.ms-excel" },
                { "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
                { "ppt", "application/vnd.ms-powerpoint" },
                { "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation" },
                { "vcf", "text/x-vcard" }, { "vcs", "text/x-vcalendar" }, { "eml", "message/rfc822" },
        };
        for (String[] type : types) {
            MIME_TYPES.put(type[0], type[1]);
        }
    }

    /**
     * Returns the text after the last dot, lowercased with Locale.ROOT so the result does not
     * depend on the device language. It returns an empty string when there is no dot or the dot
     * sits in a directory name: for "/x.jpg/README" the dot is at index 2 and the last slash at 6,
     * so the result is "". A path ending in "." also gives "".
     */
    private static String getExtension(String path) {
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return "";
        }
        return path.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Unknown extensions give "application/octet-stream".
     */
    public static String getMimeType(Context context, String path) {
        // The context is not read here, which is why callers such as isImageFileType pass null.
        String mimeType = MIME_TYPES.get(getExtension(path));
        return (mimeType != null) ? mimeType : "application/octet-stream";
    }

    public static boolean isImageFileType(String path) {
        return getMimeType(null, path).startsWith("image/");
    }

    /**
     * A container that may hold sound alone counts as video only while the media store does not
     * list it as audio.
     */
    public static boolean isVideoFileType(String path, Context context) {
        // Types that are not video return early, before any media store query.
        if (!getMimeType(context, path).startsWith("video/")) {
            return false;
        }
        // Short-circuiting means context is dereferenced only for extensions that
        // needToCheckMimeType lists. A null context is therefore fine for "mkv" but not for "mp4".
        return !(needToCheckMimeType(path)
                && Utils.isAudioInMediaStore(path, context.getContentResolver()));
    }

    /**
     * Containers whose extension does not tell audio from video.
     */
    public static boolean needToCheckMimeType(String path) {
        String extension = getExtension(path);
        return extension.equals("mp4") || extension.equals("3gp") || extension.equals("3g2")
                || extension.equals("asf") || extension.equals("webm") || extension.equals("ogg");
    }

    /**
     * Order matters: "vcf" and "vcs" map to text/ types, so their own checks must come before the
     * text/ branch, or they would get the document icon.
     */
    public static int getIcon(String path) {
        String extension = getExtension(path);
        String mimeType = getMimeType(null, path);
        if (mimeType.startsWith("image/")) {
            return R.drawable.fileshare_image_thumb;
        } else if (mimeType.startsWith("video/")) {
            return R.drawable.fileshare_video_thumb;
        } else if (mimeType.startsWith("audio/")) {
            return R.drawable.fileshare_music_thumb;
        } else if (extension.equals("vcf")) {
            return R.drawable.fileshare_vcard_thumb;
        } else if (extension.equals("vcs")) {
            return R.drawable.fileshare_vcalender_thumb;
        } else if (extension.equals("eml")) {
            return R.drawable.fileshare_eml_thumb;
        } else if (mimeType.startsWith("text/") || mimeType.startsWith("application/")
                && !mimeType.equals("application/octet-stream")) {
            return R.drawable.fileshare_doc_thumb;
        }
        return R.drawable.fileshare_etc_thumb;
    }
}
