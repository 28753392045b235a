package fi.dormeza.vowifi.application.utils;

import android.widget.TextView;

/**
 * Replaces a TextView's text with a short fade out and in.
 */
public class TextChangeAnimator {

    private static final long FADE_DURATION_MS = 150L;

    /**
     * An unchanged text is left as it is; a pending change is dropped so the latest text wins.
     */
    public static void animateTextChange(final TextView textView, final String text) {
        // Cancelling first lets another animation on the view (such as ViewAnimator's) finish its
        // cleanup before its listener is cleared below.
        textView.animate().cancel();
        if (text.equals(textView.getText().toString())) {
            textView.setAlpha(1.0f);
            return;
        }
        textView.animate().setListener(null).alpha(0.0f).setDuration(FADE_DURATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                textView.setText(text);
                textView.animate().alpha(1.0f).setDuration(FADE_DURATION_MS);
            }
        });
    }
}
