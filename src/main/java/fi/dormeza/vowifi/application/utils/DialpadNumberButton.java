/*
 * A DialpadButton that supplies R.layout.dialpad_button and keeps its letter text in that layout's
 * dialpad_alphabet_textview. Each call reads or writes that TextView directly instead of caching
 * the text.
 */
package fi.dormeza.vowifi.application.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import fi.dormeza.vowifi.R;

public class DialpadNumberButton extends DialpadButton
{
    public DialpadNumberButton(Context context) {
        super(context);
    }

    public DialpadNumberButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialpadNumberButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    public DialpadNumberButton(Context context, AttributeSet attrs, int defStyleAttr,
                               int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getLayout()
    {
        // This layout must contain dialpad_alphabet_textview, otherwise the alphabet accessors
        // throw NullPointerException.
        return R.layout.dialpad_button;
    }

    @Override
    public void setAlphabetText(String text)
    {
        ((TextView)findViewById(R.id.dialpad_alphabet_textview)).setText(text);
    }

    @Override
    public String getAlphabetText()
    {
        return ((TextView)findViewById(R.id.dialpad_alphabet_textview)).getText().toString();
    }
}
