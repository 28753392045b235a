/*
 * A FrameLayout dial pad that inflates its own layout and writes pressed keys into an embedded
 * EditText. Each key button gets a touch listener that appends the key's text on press and reports
 * press and release to an optional OnDialpadButtonEventListener. DTMF mode hides the backspace key
 * and turns the overflow button into a close button; that close button forwards clicks to the
 * listener set with setOnCloseButtonClickListener. The backspace key removes the last character
 * from the editor.
 */
package fi.dormeza.vowifi.application.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import fi.dormeza.vowifi.R;

public class Dialpad extends FrameLayout
{
    /**
     * Press is reported on ACTION_DOWN; release is reported on ACTION_UP or ACTION_CANCEL.
     */
    public interface OnDialpadButtonEventListener
    {
        void onDialpadButtonPressed(DialpadButton button);

        void onDialpadButtonReleased(DialpadButton button);
    }

    private EditText                        mEditor;
    /**
     * Null means no listener; both touch paths check for it before calling.
     */
    private OnDialpadButtonEventListener    mListener;

    private boolean             mDtmfModeEnabled;
    /**
     * Read at click time rather than when DTMF mode is enabled, so it can be set before or after
     * setDtmfModeEnabled.
     */
    private View.OnClickListener mCloseButtonClickListener;

    public Dialpad(Context context)
    {
        super(context);
        init(context);
    }

    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Dialpad(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    public Dialpad(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context)
    {
        // Every constructor runs this, so the layout, mEditor and all key listeners exist before
        // any public method is called.
        inflate(context, R.layout.dialpad, this);
        mEditor = findViewById(R.id.dialpad_editor);
        setupNumberButton(R.id.one);
        setupNumberButton(R.id.two);
        setupNumberButton(R.id.three);
        setupNumberButton(R.id.four);
        setupNumberButton(R.id.five);
        setupNumberButton(R.id.six);
        setupNumberButton(R.id.seven);
        setupNumberButton(R.id.eight);
        setupNumberButton(R.id.nine);
        setupNumberButton(R.id.zero);
        setupStarButton();
        setupPoundButton();
        setupBackspaceButton();
    }

    public void setOnDialpadButtonClickListener(OnDialpadButtonEventListener listener)
    {
        mListener = listener;
    }

    public void clearEditor()
    {
        mEditor.setText("");
    }

    public void setDtmfModeEnabled(final boolean enabled)
    {
        // Both the enabled state and the visibility change, so the hidden backspace cannot fire.
        // INVISIBLE rather than GONE keeps its space, so the other views stay in place.
        findViewById(R.id.dialpad_backspace).setEnabled(!enabled);
        findViewById(R.id.dialpad_backspace).setVisibility(enabled ? INVISIBLE : VISIBLE);

        ImageButton overflowButton = findViewById(R.id.dialpad_overflow);
        if (enabled)
        {
            overflowButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_close_24px));
            overflowButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (mCloseButtonClickListener != null)
                    {
                        mCloseButtonClickListener.onClick(view);
                    }
                }
            });
        }
        else
        {
            overflowButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_more_vert_black_24px));
            // Clearing the listener leaves the overflow icon with no click action outside DTMF
            // mode.
            overflowButton.setOnClickListener(null);
        }
    }

    public void setOnCloseButtonClickListener(View.OnClickListener listener)
    {
        mCloseButtonClickListener = listener;
    }

    /**
     * Digits, star and pound all share setButtonClickListener; the ids refer to views inside
     * R.layout.dialpad.
     */
    private void setupNumberButton(int buttonId)
    {
        setButtonClickListener(buttonId);
    }

    private void setupStarButton()
    {
        setButtonClickListener(R.id.star);
    }

    private void setupPoundButton()
    {
        setButtonClickListener(R.id.pound);
    }

    private void setupBackspaceButton()
    {
        findViewById(R.id.dialpad_backspace).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String editorText = mEditor.getText().toString();
                if (!editorText.isEmpty())
                {
                    // Drops one character from the end; an empty editor is left unchanged.
                    mEditor.setText(editorText.substring(0, editorText.length() - 1));
                }
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setButtonClickListener(int buttonId)
    {
        final DialpadButton button = findViewById(buttonId);
        // An id missing from the layout gives null and is skipped. findViewById casts to
        // DialpadButton, so an id that is present must point at a DialpadButton.
        if (button != null)
        {
            button.setOnTouchListener(new OnTouchListener() {
               @Override
               public boolean onTouch(View v, MotionEvent event)
               {
                   switch(event.getAction()) {
                       case MotionEvent.ACTION_DOWN: {
                           // Appends the button's text and moves the cursor to the end. For
                           // example, "12" plus "3" gives "123" with the cursor at 3.
                           mEditor.setText(mEditor.getText().toString() + button.getText());
                           mEditor.setSelection(mEditor.getText().length());

                           if (mListener != null) {
                               mListener.onDialpadButtonPressed(button);
                           }
                       }
                       break;

                       case MotionEvent.ACTION_CANCEL:
                       case MotionEvent.ACTION_UP: {
                           if (mListener != null) {
                               mListener.onDialpadButtonReleased(button);
                           }
                       }
                       break;

                       default:
                           break;
                   }
                   // Returning false leaves the event unconsumed, so the button's own touch
                   // handling still runs after this listener.
                   return false;
               }
            });
        }
    }
}
