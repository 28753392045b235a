/*
 * Stand-in for material-intro's com.heinrichreimersoftware.materialintro.slide.FragmentSlide and
 * its Builder (the library is not served by any registry). Written from its callers in
 * setupwizard/: a slide showing a given fragment on the given background colours.
 */
package com.heinrichreimersoftware.materialintro.slide;

import android.support.annotation.ColorRes;
import android.support.v4.app.Fragment;

public class FragmentSlide implements Slide {
    private final Fragment mFragment;
    private final int mBackground;
    private final int mBackgroundDark;

    private FragmentSlide(Builder builder) {
        mFragment = builder.mFragment;
        mBackground = builder.mBackground;
        mBackgroundDark = builder.mBackgroundDark;
    }

    @Override
    public Fragment getFragment() {
        return mFragment;
    }

    @Override
    public int getBackground() {
        return mBackground;
    }

    @Override
    public int getBackgroundDark() {
        return mBackgroundDark;
    }

    public static class Builder {
        private Fragment mFragment;
        private int mBackground;
        private int mBackgroundDark;

        public Builder background(@ColorRes int background) {
            mBackground = background;
            return this;
        }

        public Builder backgroundDark(@ColorRes int backgroundDark) {
            mBackgroundDark = backgroundDark;
            return this;
        }

        public Builder fragment(Fragment fragment) {
            mFragment = fragment;
            return this;
        }

        public FragmentSlide build() {
            return new FragmentSlide(this);
        }
    }
}
