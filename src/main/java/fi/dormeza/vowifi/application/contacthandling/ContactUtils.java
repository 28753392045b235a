package fi.dormeza.vowifi.application.contacthandling;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.InputStream;
import java.util.Locale;

public class ContactUtils {
    private static final String DLOG_TAG = "ContactUtils";

    private static final String LOOKUP_PHOTO_URI_PART = "/photo";
    private static final String DIRECT_PHOTO_URI_PART = "/display_photo/";

    /**
     * Returns the first character in upper case using the default locale. It returns "" for a null
     * contact, an empty name, or a non-letter. A surrogate pair also gives "", since only one
     * UTF-16 unit is taken.
     */
    public static String formatNameForPhoto(Contact contact) {
        String name = "";
        // Extract character for contact photo
        if (contact != null) {
            String contactDisplayName = contact.getDisplayName();
            if (!contactDisplayName.isEmpty()) {
                name = contactDisplayName.substring(0, 1).toUpperCase(Locale.getDefault());
                if (!Character.isLetter(name.codePointAt(0))) {
                    name = "";
                }
            }
        }
        return name;
    }

    /**
     * Numbers containing /display_photo/ are opened as a file descriptor; other URIs go through
     * the contacts provider, preferring the high-resolution photo. Returns null on any exception,
     * and the caller closes the stream.
     */
    static InputStream getPhotoStream(ContentResolver contentResolver, Uri photoUri) {
        InputStream is = null;

        try {
            // Check if it is direct or lookup based query
            if (!photoUri.toString().contains(DIRECT_PHOTO_URI_PART)) {
                is = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, photoUri, true);
            } else {
                AssetFileDescriptor fd = contentResolver.openAssetFileDescriptor(photoUri, "r");
                is = fd.createInputStream();
            }
        } catch (Exception exception) {
            Log.w(DLOG_TAG, "getPhotoStream", exception);
            is = null;
        }

        return is;
    }

    /*
    Constructing photo URI from photo full URI by checking if non-lookup or lookup based query is used
     */
    static Uri getPhotoUri(String photo_uri_str) {
        if (photo_uri_str == null) {
            return null;
        }

        Uri final_photo_uri = null;
        // Check if it is lookup based or non-lookup based photo URI string
        if (photo_uri_str.contains(DIRECT_PHOTO_URI_PART)) {
            final_photo_uri = Uri.parse(photo_uri_str);
        } else if (photo_uri_str.endsWith(LOOKUP_PHOTO_URI_PART)) {
            // Lookup based query
            // remove "/photo" from the end
            final_photo_uri = Uri.parse(photo_uri_str.replace(LOOKUP_PHOTO_URI_PART, ""));
        }

        return final_photo_uri;
    }
}
