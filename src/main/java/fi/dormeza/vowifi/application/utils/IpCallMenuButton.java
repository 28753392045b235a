/*
 * Compound menu button made of a label and an icon. Its text, drawables and two sets of colors
 * come from XML attributes. Every selection change re-tints the label text, icon and icon
 * background with either the selected or the unselected color. Subclasses can swap the inflated
 * layout through getLayout.
 */
package fi.dormeza.vowifi.application.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ImageViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fi.dormeza.vowifi.R;

public class IpCallMenuButton extends ConstraintLayout {

    private static final String DLOG_TAG = "IpCallMenuButton";
    private TextView mLabel;
    private ImageView mImage;
    /**
     * Six tint colors read in init: selected and unselected colors for background, icon and text.
     */
    private int mSelectedBackgroundTint;
    private int mSelectedIconTint;
    private int mSelectedTextTint;
    private int mUnselectedBackgroundTint;
    private int mUnselectedIconTint;
    private int mUnselectedTextTint;

    public IpCallMenuButton(Context context) {
        super(context);
        init(context, null);
    }

    public IpCallMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public IpCallMenuButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Inflates the layout into this view before looking up children, so the layout must contain
     * both the label and image ids. Styleable indexes 0 to 8 map to text, background, icon, then
     * selected and unselected background, icon and text colors, each defaulting to cyan. Built
     * without attributes, every tint stays 0, which is transparent, and no tint is applied until
     * the first selection change.
     */
    private void init(Context context, AttributeSet attrs) {
        View.inflate(context, getLayout(), this);
        mLabel = findViewById(R.id.label);
        mImage = findViewById(R.id.image);
        if (attrs != null){
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.IpcallMenuButton, 0, 0);
            try {
                setText(typedArray.getString(0));
                mImage.setImageDrawable(typedArray.getDrawable(2));
                mImage.setBackground(typedArray.getDrawable(1));
                mSelectedBackgroundTint = typedArray.getColor(3, Color.CYAN);
                mSelectedIconTint = typedArray.getColor(4, Color.CYAN);
                mSelectedTextTint = typedArray.getColor(5, Color.CYAN);
                mUnselectedBackgroundTint = typedArray.getColor(6, Color.CYAN);
                mUnselectedIconTint = typedArray.getColor(7, Color.CYAN);
                mUnselectedTextTint = typedArray.getColor(8, Color.CYAN);
                // Applies the colors matching the current state at once, instead of waiting for
                // the first selection change.
                onSelectionChanged();
            } catch (Exception e) {
                Log.e(DLOG_TAG, "init", e);
            } finally {
                typedArray.recycle();
            }
        }
    }

    /**
     * Overridable layout resource, inflated in init during construction.
     */
    protected int getLayout() {
        return R.layout.ip_call_menu_button;
    }

    public void setText(String text) {
        mLabel.setText(text);
    }

    public String getText() {
        return mLabel.getText().toString();
    }

    /**
     * setSelected passes through here and isSelected already reports the new state, so the tint
     * always follows selection. The super call keeps selection passing down to child views.
     */
    @Override
    public void dispatchSetSelected(boolean selected) {
        super.dispatchSetSelected(selected);
        onSelectionChanged();
    }

    private void onSelectionChanged() {
        boolean selected = isSelected();
        mLabel.setTextColor(selected ? mSelectedTextTint : mUnselectedTextTint);
        ImageViewCompat.setImageTintList(mImage, ColorStateList.valueOf( selected ? mSelectedIconTint : mUnselectedIconTint));
        ViewCompat.setBackgroundTintList(mImage, ColorStateList.valueOf( selected?mSelectedBackgroundTint : mUnselectedBackgroundTint));
    }
}
