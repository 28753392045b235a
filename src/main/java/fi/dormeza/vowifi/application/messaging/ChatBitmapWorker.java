package fi.dormeza.vowifi.application.messaging;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads one chat picture through the cache off the UI thread. The picture is shown only if the
 * view still wants that file when loading ends, since a recycled row may show another message by
 * then. The parameter is the largest size of the picture in pixels.
 */
class ChatBitmapWorker extends AsyncTask<Integer, Void, Bitmap> {

    private final WeakReference<ImageView> mImageView;
    private final ChatBitmapCache mCache;
    private final String mFileName;

    ChatBitmapWorker(ImageView imageView, ChatBitmapCache cache, String fileName) {
        mImageView = new WeakReference<>(imageView);
        mCache = cache;
        mFileName = fileName;
        // The view's tag names the file it waits for; a later worker or setBitmap replaces it.
        imageView.setTag(fileName);
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {
        int maxSize = (params.length > 0 && params[0] != null) ? params[0] : 0;
        return mCache.loadBitmap(mFileName, maxSize);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView imageView = mImageView.get();
        if (bitmap != null && imageView != null && mFileName.equals(imageView.getTag())) {
            setBitmap(imageView, bitmap);
        }
    }

    /**
     * Shows the picture in its own colours, replacing the tinted file type icon, and cancels the
     * view's wait for any earlier file.
     */
    static void setBitmap(ImageView imageView, Bitmap bitmap) {
        imageView.setTag(null);
        imageView.clearColorFilter();
        imageView.setImageBitmap(bitmap);
    }
}
