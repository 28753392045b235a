package fi.dormeza.vowifi.application.messaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;

import fi.dormeza.rcssdk.utils.RcsMimeUtils;

/**
 * Memory cache of the pictures shown in chat rows, keyed by file name. Pictures are decoded at a
 * bounded size and videos are shown by a thumbnail, so a large photo never enters the cache in
 * full.
 */
class ChatBitmapCache {

    private static final String DTAG = "ChatBitmapCache";

    /**
     * Largest width or height of a decoded picture in pixels, also when the view gives no smaller
     * limit.
     */
    private static final int MAX_SIZE_PX = 512;

    private final LruCache<String, Bitmap> mCache;

    ChatBitmapCache() {
        // An eighth of the heap, counted in bytes.
        int maxBytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
        mCache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /**
     * Returns the cached picture of the file, or null if it has not been loaded yet. Each call
     * counts as a hit or a miss in the statistics.
     */
    Bitmap getBitmap(String fileName) {
        if (fileName == null) {
            return null;
        }
        return mCache.get(fileName);
    }

    /**
     * Decodes the file so that neither side exceeds maxSize (or MAX_SIZE_PX) and caches the
     * result. Returns null if the file cannot be decoded. Called off the UI thread.
     */
    Bitmap loadBitmap(String fileName, int maxSize) {
        int bound = (maxSize > 0 && maxSize < MAX_SIZE_PX) ? maxSize : MAX_SIZE_PX;
        Bitmap bm;
        try {
            String mime = RcsMimeUtils.guessMimeType(fileName);
            if (mime != null && mime.startsWith("video/")) {
                bm = ThumbnailUtils.createVideoThumbnail(fileName,
                        MediaStore.Images.Thumbnails.MINI_KIND);
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(fileName, options);
                // Halve until the larger side fits, e.g. 4000x3000 with a bound of 512 gives 8.
                int sample = 1;
                while (Math.max(options.outWidth, options.outHeight) / sample > bound) {
                    sample *= 2;
                }
                options.inJustDecodeBounds = false;
                options.inSampleSize = sample;
                bm = BitmapFactory.decodeFile(fileName, options);
            }
            if (bm != null && Math.max(bm.getWidth(), bm.getHeight()) > bound) {
                float scale = (float) bound / Math.max(bm.getWidth(), bm.getHeight());
                bm = Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(bm.getWidth() * scale)),
                        Math.max(1, Math.round(bm.getHeight() * scale)), true);
            }
        } catch (OutOfMemoryError oom) {
            Log.e(DTAG, "loadBitmap OOM " + fileName, oom);
            bm = null;
        } catch (Exception e) {
            Log.e(DTAG, "loadBitmap " + fileName, e);
            bm = null;
        }

        if (bm != null) {
            mCache.put(fileName, bm);
        } else {
            Log.w(DTAG, "loadBitmap cannot decode " + fileName);
        }
        return bm;
    }

    void dumpStatistics() {
        Log.d(DTAG, "dumpStatistics hits: " + mCache.hitCount() + " misses: " + mCache.missCount()
                + " size: " + mCache.size() + "/" + mCache.maxSize() + " bytes");
    }
}
