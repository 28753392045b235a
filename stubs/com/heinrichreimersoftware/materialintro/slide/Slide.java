/*
 * Stand-in for material-intro's com.heinrichreimersoftware.materialintro.slide.Slide (the library
 * is not served by any registry). Written from its callers in setupwizard/: a page of an
 * IntroActivity, with the fragment it shows and its background colours.
 */
package com.heinrichreimersoftware.materialintro.slide;

import android.support.annotation.ColorRes;
import android.support.v4.app.Fragment;

public interface Slide {

    Fragment getFragment();

    /** Colour resource of the page background, 0 for none. */
    @ColorRes
    int getBackground();

    /** Colour resource of the status bar and the call-to-action tint, 0 for none. */
    @ColorRes
    int getBackgroundDark();
}
