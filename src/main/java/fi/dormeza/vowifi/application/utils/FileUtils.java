/*
 * Turns content URIs and paths into local working copies and classifies or shares files.
 * detectFileType sorts a name into image, video or unknown by its guessed MIME type, and
 * getUriForFile wraps a path for FileProvider sharing. Both copyToWorkingDirectory variants and
 * createVCardFile follow one path: pick a display name, make it unique with getUniqueFileName,
 * then stream the content into the working directory. The copy methods report failure by returning
 * null rather than throwing. getFileExtension and getFileName split a name at its last dot, and
 * the extension keeps that dot.
 */
package fi.dormeza.vowifi.application.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import fi.dormeza.rcssdk.utils.RcsMimeUtils;
import fi.dormeza.vowifi.BuildConfig;
import fi.dormeza.vowifi.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class FileUtils {
    /**
     * Return codes of detectFileType.
     */
    public static final int MEDIA_FILE_TYPE_UNKNOWN = -1;
    public static final int MEDIA_FILE_TYPE_IMAGE = 0;
    public static final int MEDIA_FILE_TYPE_VIDEO = 1;

    private static final String DLOG_TAG = "FileUtils";
    private static final String PROVIDER_ID = "fi.rcshub.vowifimessaging.fileprovider";
    private static final String MULTI_VCARD_PART = "as_multi_vcard";
    private static final String VCARD_FILE_EXT = ".vcf";
    /**
     * Format pattern that appends ".vcf" to a contact or resource name.
     */
    private static final String VCARD_NAME_TEMPL = "%s" + VCARD_FILE_EXT;

    /**
     * Matches on a substring of the guessed MIME type, so "image/png" gives 0, "video/mp4" gives
     * 1, and a null or any other type such as "audio/mpeg" gives -1.
     */
    public static int detectFileType(String filename) {
        int retVal;
        String mime = RcsMimeUtils.guessMimeType(filename);
        Log.d(DLOG_TAG, "detectFileType mime is: "+mime);
        if ((mime != null) && (mime.contains("image/")))
            retVal = FileUtils.MEDIA_FILE_TYPE_IMAGE;
        else
            retVal = ((mime != null) && (mime.contains("video/"))) ? FileUtils.MEDIA_FILE_TYPE_VIDEO : FileUtils.MEDIA_FILE_TYPE_UNKNOWN;
        return retVal;
    }

    /**
     * Returns null when FileProvider rejects the path with IllegalArgumentException, which it does
     * for a file outside the roots set up for this authority.
     */
    @Nullable
    public static Uri getUriForFile(Context ctx, String filename) {
        Uri fileUri = null;
        try {
            File file = new File(filename);
            fileUri = FileProvider.getUriForFile(ctx, PROVIDER_ID, file);
            Log.d(DLOG_TAG, "getUriForFile fileUri: "+fileUri+" fileName: "+filename);
        } catch (IllegalArgumentException e) {
            Log.e(DLOG_TAG, "getUriForFile exception filename: "+filename, e);
        }
        return fileUri;
    }

    /**
     * Resolves the name to give a local copy: the last path segment for file URIs, otherwise the
     * provider's DISPLAY_NAME. An exception is logged rather than thrown, so null comes back
     * unless a name was read first.
     */
    private static String getDisplayName(ContentResolver cr, Uri uri) {
        String ret = null;
        Cursor cursor = null;
        String scheme = uri.getScheme();
        Log.d(DLOG_TAG, "getDisplayName scheme: " + scheme);
        // Throws NullPointerException for a URI without a scheme, and this happens before the try
        // block.
        if (scheme.equals("file"))
            ret = uri.getLastPathSegment();
        else {
            try {
                cursor = cr.query(uri, null, null, null, null);
                if ((cursor!= null) && (cursor.moveToFirst())) {
                    // Debug builds log every column of the first row to show what the provider
                    // exposes.
                    if (BuildConfig.DEBUG) {
                        String[] cols = cursor.getColumnNames();
                        Log.d(DLOG_TAG, "getDisplayName cols: " + TextUtils.join(", ", cols));
                        String[] data = new String[cursor.getColumnCount()];
                        for (int k = 0; k < cursor.getColumnCount(); k++)
                            data[k] = cursor.getString(k);
                        Log.d(DLOG_TAG, "getDisplayName data: " + TextUtils.join(", ", data));
                    }
                    // Throws if the provider has no DISPLAY_NAME column, and the catch below then
                    // turns that into a null result.
                    int column_index = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                    ret = cursor.getString(column_index);
                    //try mimetype if filename does not have extension
                    if ((ret != null) && (getFileExtension(ret)==null)) {
                        int mime_idx = cursor.getColumnIndex("mime_type");
                        if (mime_idx != -1) {
                            String mime = cursor.getString(mime_idx);
                            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
                            if (ext != null)
                                ret += "."+ext;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(DLOG_TAG, "getDisplayName", e);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        Log.d(DLOG_TAG, "getDisplayName returning: "+ret);
        return ret;
    }

    /**
     * Returns the given path on success and null otherwise; the target must not already exist,
     * because createNewFile fails on an existing file.
     */
    private static String copyFile(ContentResolver cr, Uri uri, String filename) {
        OutputStream fos = null;
        InputStream fis = null;
        try {
            File workfile = new File(filename);
            if (!workfile.createNewFile()) {
                Log.e(DLOG_TAG, "copyFile createNewFile failed");
                return null;
            }
            fos = new FileOutputStream(workfile);
            fis = cr.openInputStream(uri);
            if (fis == null) {
                Log.e(DLOG_TAG, "copyFile null inputstream");
                fos.close();
                return null;
            }
            byte[] buffer = new byte[1024];
            int read;
            while ((read = fis.read(buffer)) != -1)
                fos.write(buffer, 0, read);

            fos.flush();
            fis.close();
            fos.close();
            Log.d(DLOG_TAG, "copyFile returning: "+filename);
            return filename;
        } catch (Exception e) {
            Log.e(DLOG_TAG, "copyFile", e);
            return null;
        } finally {
            // Closing again after the explicit closes is harmless and covers the early returns and
            // exceptions.
            closeQuietly(fis);
            closeQuietly(fos);
        }
    }

    /**
     * Returns the full path of the new copy, or null if no name could be found or the copy failed.
     */
    public static String copyToWorkingDirectory(ContentResolver cr, String workdir, Uri uri) {
        String fn = getDisplayName(cr, uri);
        if (fn != null) {
            fn = getUniqueFileName(workdir, fn);
            fn = FileUtils.copyFile(cr, uri, workdir+File.separator+fn);
        }
        Log.d(DLOG_TAG, "copyToWorkingDirectory returning: "+fn+" from: "+uri.toString());
        return fn;
    }

    /**
     * Unlike the other overload, the name comes from the caller, and the extension is taken from
     * the given MIME type when that name has none.
     */
    public static String copyToWorkingDirectory(ContentResolver cr, Uri from, String mime, String workdir, String filename) {
        String fn = filename;
        if (getFileExtension(fn)==null) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            if (ext != null)
                fn += "."+ext;
        }
        fn = getUniqueFileName(workdir, fn);
        fn = workdir + File.separator + fn;
        fn = FileUtils.copyFile(cr, from, fn);
        return fn;
    }

    /**
     * Takes the text after the first "LN:" or "FN:" line up to any carriage return, so "FN:Team
     * A\r" yields "Team A.vcf". Multi-contact data, or data with neither line, falls back to a
     * localized resource name.
     */
    private static String getVcardFileName(Context context, String vcardContent, boolean isMulti) {
        if (isMulti)
            return String.format(VCARD_NAME_TEMPL, context.getResources().getString(R.string.file_send_to_multivcard));
        String[] split = vcardContent.split("\n");
        for (String s : split) {
            if (s.startsWith("LN:") || s.startsWith("FN:")) {
                String name = s.substring(3);
                int end = name.indexOf("\r");
                return String.format(VCARD_NAME_TEMPL, end != -1 ? name.substring(0, end) : name);
            }
        }
        return String.format(VCARD_NAME_TEMPL, context.getResources().getString(R.string.file_send_to_multivcard));

    }

    private static boolean isMultiVcard(String u) {
        return u.contains(MULTI_VCARD_PART);
    }

    /**
     * Adds an increasing counter before the extension until no file with that name exists. For
     * example, "photo.jpg" becomes "photo(1).jpg", then "photo(2).jpg", and "notes" becomes
     * "notes(1)". Only the name is returned, not the directory.
     */
    private static String getUniqueFileName(@NonNull final String directory,  @NonNull String fileName) {
        File dir = new File(directory);
        int num = 0;
        String ext = getFileExtension(fileName);
        String name = getFileName(fileName);
        File file = new File(dir, fileName);
        while (file.exists()) {
            num++;
            file = new File(dir, name+"("+num+")"+(ext != null ? ext : ""));
        }
        return file.getName();
    }

    /**
     * Includes the dot: "a.tar.gz" gives ".gz", "a." gives ".", and a name with no dot gives null.
     */
    private static String getFileExtension(@NonNull String fileName) {
        return fileName.lastIndexOf('.') != -1 ? fileName.substring(fileName.lastIndexOf('.')) : null;
    }

    /**
     * The counterpart of getFileExtension, so "a.tar.gz" gives "a.tar" and a name with no dot
     * comes back unchanged.
     */
    private static String getFileName(@NonNull String fileName) {
        return fileName.lastIndexOf('.') != -1 ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
    }

    private static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException e) {
            Log.e(DLOG_TAG, "closeQuietly", e);
        }
    }

    /**
     * Name priority: a URI already ending in ".vcf" keeps its last segment, then a name read from
     * the content when none is given, then the given name plus ".vcf". Returns a full path that
     * does not yet exist.
     */
    private static String getSendableVcardName(Context c, String workDir, String data, String name, Uri vcard) {
        String vfile;
        if (vcard.getLastPathSegment().endsWith(".vcf"))
            vfile = vcard.getLastPathSegment();
        else if (name == null)
            vfile = getVcardFileName(c, data, isMultiVcard(vcard.toString()));
        else
            vfile = String.format(VCARD_NAME_TEMPL, name);
        String uniqueName = getUniqueFileName(workDir+File.separator, vfile);
        return workDir+File.separator+uniqueName;
    }

    /**
     * True for the contacts vCard content URI, anything ending in ".vcf", or URIs marked as
     * multi-contact.
     */
    public static boolean isVcardUri(Uri u) {
        String uri_str = u.toString();
        return uri_str.contains(ContactsContract.Contacts.CONTENT_VCARD_URI.toString()) ||
               uri_str.endsWith(VCARD_FILE_EXT) ||
               isMultiVcard(uri_str);
    }

    /**
     * Copies the vCard into a temp file in workDir and keeps the text, because the final name may
     * have to be read from the content. It then renames the temp file to that name and returns the
     * full path, or null on failure.
     */
    public static String createVCardFile(Context c, Uri vcard, String workDir, String name) {
        Log.d(DLOG_TAG, "createVCardFile vcard: "+vcard+" workdir: "+workDir+" name: "+name);
        Log.d(DLOG_TAG, "createVCardFile getLastPathSegment: "+vcard.getLastPathSegment());
        OutputStream fos = null;
        InputStream fis = null;
        try {
            File workfile = File.createTempFile("vcard-work", "vcf", new File(workDir));
            fos = new FileOutputStream(workfile);
            fis = c.getContentResolver().openInputStream(vcard);
            if (fis == null) {
                Log.e(DLOG_TAG, "createVCardFile null inputstream");
                fos.close();
                return null;
            }
            byte[] buffer = new byte[1024];
            String data = "";
            int read;
            while ((read = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
                // Each chunk is decoded on its own with the default charset, and the result is
                // used only to pick a file name.
                data += new String (buffer, 0, read);
            }
            fos.flush();
            fis.close();
            fos.close();
            String vfile = getSendableVcardName(c, workDir, data, name, vcard);
            workfile.renameTo(new File(vfile));
            Log.d(DLOG_TAG, "createVCardFile returning: "+vfile);
            return vfile;
        } catch (Exception e) {
            Log.e(DLOG_TAG, "createVCardFile", e);
            return null;
        } finally {
            closeQuietly(fis);
            closeQuietly(fos);
        }
    }

    /**
     * Counts files strictly larger than size bytes; File.length() is 0 for a missing file, so a
     * missing file is counted only when size is negative.
     */
    public static int countFilesOverSize(ArrayList<String> files, long size) {
        int c = 0;
        for (String f : files) {
            File file = new File(f);
            if (file.length() > size)
                c++;
        }
        return c;
    }
}
