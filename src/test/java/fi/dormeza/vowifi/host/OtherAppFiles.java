package fi.dormeza.vowifi.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Another app on the phone (a gallery, a file manager) and the files it hands over in a share:
 * content URIs of its provider, with the openable columns (name, size) and the file's bytes.
 */
public class OtherAppFiles extends ContentProvider {
    public static final String AUTHORITY = "com.example.files";

    /** Installs the other app's provider. */
    public static OtherAppFiles install() {
        return Robolectric.setupContentProvider(OtherAppFiles.class, AUTHORITY);
    }

    /** A file of the other app with that name and size (in bytes); returns its content URI. */
    public Uri add(String name, long size) {
        File file = new File(getContext().getCacheDir(), "other-app/" + name);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Uri uri = new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build();
        // the bytes as the resolver streams them (a provider's file descriptor needs java.io opened)
        shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }

    private File file(Uri uri) {
        return new File(getContext().getCacheDir(), "other-app/" + uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        File file = file(uri);
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        if (file.exists()) {
            cursor.addRow(new Object[] { file.getName(), file.length() });
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
