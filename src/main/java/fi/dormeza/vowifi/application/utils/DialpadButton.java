/*
 * Builds a dialpad key by inflating the layout from getLayout() into itself. Every constructor
 * then runs the same init, which finds the digit TextView and, when XML attributes are given,
 * copies dialpadDigit into it and hands dialpadLetters to setAlphabetText. Here setAlphabetText
 * does nothing and getAlphabetText is always empty, so a subclass that overrides getLayout and
 * these two methods is what shows letters.
 */
package fi.dormeza.vowifi.application.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import fi.dormeza.vowifi.R;

/**
 * Dialpad key that inflates its layout and shows the character it enters; subclasses choose the
 * layout and may show letters as well.
 */
public class DialpadButton extends FrameLayout
{
    private TextView mDigit;

    public DialpadButton(Context context) {
        super(context);
        init(context, null);
    }

    public DialpadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DialpadButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    public DialpadButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        // getLayout() is called from the constructor, so an override runs before its subclass's
        // own fields are initialised and must not depend on them.
        inflate(context, getLayout(), this);
        mDigit = findViewById(R.id.dialpad_digit_textview);
        if (attrs != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DialpadButton, 0, 0);
            try {
                mDigit.setText(typedArray.getString(R.styleable.DialpadButton_dialpadDigit));
                String letters = typedArray.getString(R.styleable.DialpadButton_dialpadLetters);
                // A missing letters attribute is passed on as an empty string, so setAlphabetText
                // never receives null from here.
                setAlphabetText(letters != null ? letters : "");
            } finally {
                // Recycling in finally returns the TypedArray even if setting the text throws.
                typedArray.recycle();
            }
        }
    }

    protected int getLayout()
    {
        return R.layout.dialpad_button_digit;
    }

    /**
     * This key has no letters; DialpadNumberButton shows them.
     */
    public void setAlphabetText(String text)
    {
    }

    public String getAlphabetText()
    {
        return "";
    }

    /**
     * The character this key enters, for example "5" or "#".
     */
    public String getText()
    {
        // Reads the text straight from the inflated TextView, so a later setText on that view
        // changes the result too.
        return mDigit.getText().toString();
    }
}
