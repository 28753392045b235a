/*
 * Stand-in for material-intro's com.heinrichreimersoftware.materialintro.app.SlideFragment (the
 * library is not served by any registry). Written from its subclasses in setupwizard/: the
 * fragment of a slide, which can hold its IntroActivity on the slide and move it on.
 */
package com.heinrichreimersoftware.materialintro.app;

import android.support.v4.app.Fragment;

public class SlideFragment extends Fragment {

    public IntroActivity getIntroActivity() {
        return (IntroActivity) getActivity();
    }

    /**
     * Whether the intro may leave this slide forwards (next button, swipe, autoplay, finishing on
     * the last slide). Subclasses override it; the default allows it.
     */
    public boolean canGoForward() {
        return true;
    }

    /** Moves the intro to the next slide, or finishes it on the last one, if allowed. */
    public void nextSlide() {
        // Ignored once the fragment has left its activity.
        IntroActivity activity = getIntroActivity();
        if (activity != null) {
            activity.nextSlide();
        }
    }

    /** Lets the intro refresh its buttons and swiping after canGoForward() changed. */
    public void updateNavigation() {
        IntroActivity activity = getIntroActivity();
        if (activity != null) {
            activity.updateNavigation();
        }
    }
}
