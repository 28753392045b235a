/*
 * Maps a file name to a MIME type through Android's MimeTypeMap, and keeps string constants for
 * common image, audio, video, contact card and location types.
 */
package fi.dormeza.rcssdk.utils;

import android.util.Log;
import android.webkit.MimeTypeMap;

public class RcsMimeUtils {
    // Log tag for this class
    private static final String DLOG_TAG = "RcsMimeUtils";

    // Pre-defined MIME type constants
    public static final String MIME_IMAGE_GIF = "image/gif";
    public static final String MIME_IMAGE_JPEG = "image/jpeg";
    public static final String MIME_IMAGE_TIFF = "image/tiff";
    public static final String MIME_IMAGE_PNG = "image/png";
    public static final String MIME_AUDIO_AMR = "audio/amr";
    public static final String MIME_AUDIO_MPEG = "audio/mpeg";
    public static final String MIME_VIDEO_3GPP = "video/3gpp";
    public static final String MIME_VIDEO_MP4 = "video/mp4";
    public static final String MIME_VIDEO_MOV = "video/quicktime";
    public static final String MIME_TEXT_VCARD = "text/directory";
    public static final String MIME_RCSLOCATION_LOC = "application/rcspushlocation+xml";

    /*
        Recognize MIME type by specified file name
     */
    public static String guessMimeType(String name) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(name);
        // When the URL-style parse yields no extension, fall back to the text after the last dot;
        // a name ending in "." still leaves the extension empty.
        if(ext.isEmpty()) {
            int last_idx = name.lastIndexOf(".");
            if(last_idx != -1) {
                ext = name.substring(last_idx + 1);
            }
        }

        if(!ext.isEmpty()) {
            // The extension is lowercased before lookup, so "photo.PNG" resolves like "png"; an
            // unrecognised extension makes this return null.
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
            Log.d(DLOG_TAG, "guessMimeType name: " + name + " ext: " + ext + " mime: " + mime);
            return mime;
        }

        // Names with no usable extension also end in null, so callers must handle null for both
        // unknown and missing extensions.
        Log.w(DLOG_TAG, "guessMimeType extension empty, name: " + name);
        return null;
    }
}
