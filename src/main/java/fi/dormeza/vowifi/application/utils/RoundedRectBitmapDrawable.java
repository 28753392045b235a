/*
 * Draws a bitmap through a clamped BitmapShader, clipped to a rounded rectangle inset by a margin.
 * The rectangle and the corner radius in pixels are computed only in onBoundsChange, so draw
 * relies on bounds having been set. With a null bitmap nothing is drawn and the intrinsic size is
 * -1.
 */
package fi.dormeza.vowifi.application.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

/**
 * Drawable that draws a bitmap clipped to a rounded rectangle.
 */
public class RoundedRectBitmapDrawable extends Drawable {

    private Paint mPaint;

    private BitmapShader mBitmapShader;

    private int mBitmapWidth, mBitmapHeight;

    private final RectF mRect = new RectF();

    private float mCornerRadius;

    private int mMargin;

    /**
     * When true, mCornerRadius is a fraction of the width, not pixels.
     */
    private boolean mUseCornerRadiusAsRatio = false;

    /**
     * The resolved radius used by draw; it stays zero until the bounds first change.
     */
    private float mCornerRadiusInPixels;

    /**
     * @param cornerRadius corner radius in pixels
     */
    public RoundedRectBitmapDrawable(Bitmap bitmap, float cornerRadius, int margin) {
        init(bitmap, cornerRadius, margin);
    }

    /**
     * @param cornerRadius corner radius in pixels, or as a ratio of the width if useCornerRadiusAsRatio is set
     */
    public RoundedRectBitmapDrawable(Bitmap bitmap, float cornerRadius, int margin, boolean useCornerRadiusAsRatio) {
        mUseCornerRadiusAsRatio = useCornerRadiusAsRatio;
        init(bitmap, cornerRadius, margin);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // No shader means the bitmap was null, so nothing is painted.
        if (mBitmapShader != null) {
            canvas.drawRoundRect(mRect, mCornerRadiusInPixels, mCornerRadiusInPixels, mPaint);
        }
    }

    @Override
    public int getOpacity() {
        // The rounded corners leave transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The rectangle starts at the margin, not at bounds.left or bounds.top; for example,
        // bounds 100x80 with margin 4 give (4, 4, 96, 76).
        mRect.set(
                mMargin,
                mMargin,
                bounds.width() - mMargin,
                bounds.height() - mMargin);

        if (mUseCornerRadiusAsRatio) {
            // This works out to ceil(width × ratio); for example, width 101 with ratio 0.25 gives
            // ceil(25.25) = 26.
            mCornerRadiusInPixels = (float)Math.ceil(((float)bounds.width() / 2f) * (mCornerRadius  * 2));
        } else {
            mCornerRadiusInPixels = mCornerRadius;
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmapWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmapHeight;
    }

    private void init(Bitmap bitmap, float cornerRadius, int margin) {
        mCornerRadius = cornerRadius;
        mPaint = new Paint();
        // -1 tells layouts that there is no intrinsic size when the bitmap is null.
        mBitmapWidth = -1;
        mBitmapHeight = -1;

        if (bitmap != null) {
            mBitmapWidth = bitmap.getWidth();
            mBitmapHeight = bitmap.getHeight();
            mBitmapShader = new BitmapShader(
                    bitmap,
                    SHADER_TILE_MODE,
                    SHADER_TILE_MODE);
            mPaint.setAntiAlias(true);
            mPaint.setShader(mBitmapShader);
        }
        mMargin = margin;
    }

    /**
     * The shader is not scaled, so the bitmap is drawn at its own size, and CLAMP stretches its
     * edge pixels over any larger area.
     */
    private static final Shader.TileMode SHADER_TILE_MODE = Shader.TileMode.CLAMP;
}
