/*
 * Shows a contact photo as a rounded-rectangle drawable, falling back to a default resource image
 * or a rendered text label. XML attributes or the setters fill the fields, and updatePhoto reads
 * them to pick a source. Setters only store values, so nothing redraws until updatePhoto runs,
 * either directly or from onSizeChanged once the view has a nonzero, changed size. getBitmap
 * renders the current view into a bitmap.
 */
package fi.dormeza.vowifi.application.contacthandling;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.utils.BitmapUtils;
import fi.dormeza.vowifi.application.utils.RoundedRectBitmapDrawable;

import java.io.InputStream;

public class ContactPhotoImageView extends AppCompatImageView {
    private static final String DLOG_TAG = "ContactPhotoImageView";

    private int mDefaultPhotoResourceId;
    private String mText;
    private int mTextColor;
    private float mTextSize;
    private int mLabelBackgroundColor;
    /**
     * When greater than zero, updatePhoto uses this as both target width and height instead of the
     * view's own size.
     */
    private int mPhotoSize;
    private Uri mContactPhotoUri;
    /**
     * Passed unchanged to every RoundedRectBitmapDrawable built here; the default is 0.
     */
    private float mCornerRadiusRatio;

    public ContactPhotoImageView(Context context) {
        super(context);
        init(null);
    }

    public ContactPhotoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ContactPhotoImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }


    /**
     * With no attributes, the same defaults are used as the attribute fallbacks below; mText is
     * left null unless a text attribute is given.
     */
    private void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.ContactPhotoImageView, 0, 0);
            try {
                mDefaultPhotoResourceId =
                        a.getResourceId(R.styleable.ContactPhotoImageView_information_resource_id, 0);

                mCornerRadiusRatio = a.getFloat(R.styleable.ContactPhotoImageView_cornerRadiusRatio, 0.0f);

                mLabelBackgroundColor =
                        a.getColor(R.styleable.ContactPhotoImageView_labelBackgroundColor, Color.WHITE);

                CharSequence text = a.getText(R.styleable.ContactPhotoImageView_android_text);
                if (text != null) {
                    mText = text.toString();
                }

                mTextColor = a.getColor(R.styleable.ContactPhotoImageView_android_textColor, Color.BLACK);
                mTextSize = a.getDimension(R.styleable.ContactPhotoImageView_android_textSize, -1);
            } finally {
                // Recycling in finally returns the TypedArray even if reading an attribute throws.
                a.recycle();
            }
        } else {
            mDefaultPhotoResourceId = 0;
            mCornerRadiusRatio = 0;
            mLabelBackgroundColor = Color.WHITE;
            mTextColor = Color.BLACK;
            mTextSize = -1;
        }
    }

    public void setText(String text) {
        mText = text;
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
    }

    public void setTextSize(float textSize) {
        mTextSize = textSize;
    }

    public void setLabelBackgroundColor(int color) {
        mLabelBackgroundColor = color;
    }

    public void setPhotoSize(int size) {
        mPhotoSize = size;
    }

    public void setDefaultPhotoResourceId(int resourceId) {
        mDefaultPhotoResourceId = resourceId;
    }

    public void setPhotoUri(Uri photoUri) {
        mContactPhotoUri = photoUri;
    }

    public void setCornerRadiusRatio(float ratio) {
        mCornerRadiusRatio = ratio;
    }

    /**
     * Relies on the measured size, so the view must have been measured first; a zero width or
     * height makes createBitmap throw, and that ends as a null return.
     */
    public Bitmap getBitmap() {
        try {
            Bitmap bitmap = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Lays the view out at the origin so draw paints into the bitmap from its top-left
            // corner.
            this.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
            this.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    public void updatePhoto() {
        int w = mPhotoSize > 0 ? mPhotoSize : this.getWidth();
        int h = mPhotoSize > 0 ? mPhotoSize : this.getHeight();

        if (w == 0 && h == 0) {
            return;
        }
        RoundedRectBitmapDrawable drawable = null;

        if (mContactPhotoUri != null && mContactPhotoUri.toString().length() > 0) {
            InputStream input_stream = null;

            try {
                input_stream = ContactUtils.getPhotoStream(getContext().getContentResolver(), mContactPhotoUri);
                Bitmap bitmap = BitmapFactory.decodeStream(input_stream);
                // Both ratios come from the unpadded box, so the padded box keeps its shape.
                // Example: w=200, h=100, padding 10 on every side gives 180x80, then width becomes
                // (int)(80*2.0)=160, and the photo is scaled to 160x80.
                float widthRatio = ((float) w / (float) h);
                float heightRatio = ((float) h / (float) w);
                int new_width = w - getPaddingLeft() - getPaddingRight();
                int new_height = h - getPaddingTop() - getPaddingBottom();
                if (new_width < new_height) {
                    new_height = (int) (new_width * heightRatio);
                } else if (new_width > new_height) {
                    new_width = (int) (new_height * widthRatio);
                }
                // The photo is stretched to the box without keeping its own aspect ratio, then cut
                // to a square of the shorter side (80x80 in the example).
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, new_width, new_height, true);
                int size = (new_width < new_height) ? new_width : new_height;
                Bitmap croppedBitmap = BitmapUtils.crop(scaledBitmap, size, size);
                drawable = new RoundedRectBitmapDrawable(croppedBitmap, mCornerRadiusRatio, 0, true);
                setImageDrawable(drawable);
            } catch (OutOfMemoryError err) {
                Log.e(DLOG_TAG, "Failed to load photo, out of memory", err);
                drawable = null;
            } catch (Exception e) {
                Log.e(DLOG_TAG, "Failed to load photo, Exception", e);
                drawable = null;
            } finally {
                // Closed in finally so the stream is released on success and on every failure
                // path.
                if (input_stream != null) {
                    try {
                        input_stream.close();
                    } catch (Exception ex) {
                        Log.e(DLOG_TAG, "Exception in closing photoInputStream", ex);
                    }
                }
            }
        }

        // Fallback order is the default resource first, then the text label, otherwise the image
        // is cleared; a set text never shows while a positive default resource id is set.
        if (drawable == null) {
            if (mDefaultPhotoResourceId > 0) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), mDefaultPhotoResourceId);
                setImageDrawable(new RoundedRectBitmapDrawable(bitmap, mCornerRadiusRatio, 0, true));
            } else if (mText != null && !mText.isEmpty()) {
                Bitmap bitmap = createDefaultContactPhotoFromContactName(w, h);
                if (bitmap != null) {
                    setImageDrawable(new RoundedRectBitmapDrawable(bitmap, mCornerRadiusRatio, 0, true));
                } else {
                    setImageResource(0);
                }
            } else {
                setImageResource(0);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only real size changes to a nonzero size trigger a reload, so repeated layouts at the
        // same size do not decode the photo again.
        if (w != 0 && h != 0 && (w != oldw || h != oldh)) {
            updatePhoto();
        }
    }

    /**
     * Draws an offscreen TextView measured with EXACTLY specs, so the label fills the whole w by h
     * bitmap with its background color and the text centered.
     */
    private Bitmap createDefaultContactPhotoFromContactName(int w, int h) {
        if (w == 0 || h == 0) {
            return null;
        }
        TextView textLabel = new TextView(getContext());
        // -1 means no size was given, so the TextView keeps its default text size; the value is
        // applied in pixels.
        if (mTextSize > -1) {
            textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        }
        textLabel.setTextColor(mTextColor);
        textLabel.setBackgroundColor(mLabelBackgroundColor);
        textLabel.setText(mText != null ? mText : "");
        textLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        int measureSpecWidth = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
        int measureSpecHeight = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY);
        textLabel.measure(measureSpecWidth, measureSpecHeight);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The label must be laid out before draw, or it would paint with zero bounds.
        textLabel.layout(0, 0, textLabel.getMeasuredWidth(), textLabel.getMeasuredHeight());
        textLabel.draw(canvas);

        return bitmap;
    }
}
