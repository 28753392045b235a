/*
 * Runs the tutorial as an intro screen whose slides are built from consecutively numbered
 * resources. A boolean resource picks simplified or animated fragments. Only the call-to-action
 * button is shown: it reads "skip" on every page except the last, where it reads "get started". In
 * animated mode a page-change listener tracks the position and the scroll state, and shows the
 * elements of the page that has settled while hiding all others. Autoplay starts in onResume and
 * is cancelled in onPause.
 */
package fi.dormeza.vowifi.application.setupwizard;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.heinrichreimersoftware.materialintro.app.IntroActivity;
import com.heinrichreimersoftware.materialintro.slide.FragmentSlide;
import com.heinrichreimersoftware.materialintro.slide.Slide;

import fi.dormeza.vowifi.R;

import java.util.List;

public class TutorialActivity extends IntroActivity {
    private static final String DLOG_TAG = "TutorialActivity";
    private boolean mSimplifiedTutorial;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        // This must be read before loadPages, because it decides both the fragment type and when
        // loading stops.
        mSimplifiedTutorial = res.getBoolean(R.bool.tutorial_use_simplified);
        loadPages();
        setButtonBackVisible(false);
        setButtonNextVisible(false);
        setButtonCtaVisible(true);
        setButtonCtaTintMode(res.getInteger(R.integer.tutorial_page_button_tint_mode));
        setPageScrollDuration(res.getInteger(R.integer.tutorial_page_scroll_time_ms));
        addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private int mCurrentState = ViewPager.SCROLL_STATE_IDLE;
            // Starting at -1 makes the first onPageScrolled call for position 0 count as a change,
            // so the label is set and the animation runs for the first page.
            private int mCurrentPosition = -1;
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled fires many times during a drag; this check limits the label
                // update and the animation pass to real position changes.
                if (mCurrentPosition != position) {
                    Log.d(DLOG_TAG, "onPageScrolled position " + position + " current " + getCurrentSlidePosition());
                    mCurrentPosition = position;
                    // Example: with 3 slides, getCount() - 1 is 2, so only position 2 gets the
                    // "get started" label.
                    if (mCurrentPosition == getCount() - 1) {
                        setButtonCtaLabel(R.string.label_tutorial_get_started);
                    } else {
                        setButtonCtaLabel(R.string.label_skip);
                    }
                    startAnimation();
                }
            }
            @Override
            public void onPageSelected(int position) {
                Log.d(DLOG_TAG, "onPageSelected " + position + " current "+ getCurrentSlidePosition());
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state != mCurrentState) {
                    mCurrentState = state;
                    Log.d(DLOG_TAG, "onPageScrollStateChanged current: " + mCurrentState);
                    startAnimation();
                }
            }
            private void startAnimation() {
                if (mSimplifiedTutorial == false) {
                    Log.d(DLOG_TAG, "startAnimation position " + mCurrentPosition + " state " + mCurrentState);
                    List<Slide> slides = getSlides();
                    // Elements are shown only when the tracked position matches the current slide
                    // and the pager is idle. While the pager is moving, everything is hidden, so
                    // the settled page's animations start again from the beginning.
                    if (mCurrentPosition == getCurrentSlidePosition() && mCurrentState == ViewPager.SCROLL_STATE_IDLE) {
                        for (int k = 0; k < slides.size(); k++) {
                            // The cast relies on every slide holding a TutorialFragment, which is
                            // true in this non-simplified branch because loadPages then creates
                            // only TutorialFragment slides.
                            TutorialFragment tf = (TutorialFragment) slides.get(k).getFragment();
                            if (k == mCurrentPosition) {
                                tf.showElements();
                            } else {
                                tf.hideElements();
                            }
                        }
                    } else {
                        for (Slide s : slides) {
                            TutorialFragment hf = (TutorialFragment) s.getFragment();
                            hf.hideElements();
                        }
                    }
                }
            }
        });
        Log.d(DLOG_TAG, "onCreate");
    }
    /**
     * Counts from 1 and stops at the first missing "tutorial_text_page_n" string; in simplified
     * mode it also stops at the first missing "ic_simple_welcome_page_n" drawable. Example: texts
     * 1 to 4 with simple images 1 to 3 give 3 slides. A gap ends the sequence, and a missing page
     * 1 gives no slides at all.
     */
    private void loadPages() {
        int n = 1;
        String pkgName = getPackageName();
        while (true) {
            int textId = getResources().getIdentifier("tutorial_text_page_" + n, "string", pkgName);
            boolean simple_ok = true;
            if (mSimplifiedTutorial == true) {
                int simpleImgId = getResources().getIdentifier("ic_simple_welcome_page_" + n, "drawable", pkgName);
                if (simpleImgId == 0) {
                    simple_ok = false;
                }
            }
            if (textId == 0 || simple_ok == false) break;
            Fragment f;
            if (mSimplifiedTutorial == true) {
                f = SimpleTutorialFragment.newInstance(textId, n);
            } else {
                f = TutorialFragment.newInstance(textId, n);
            }
            addSlide(new FragmentSlide.Builder().background(R.color.tutorial_background)
                     .backgroundDark(R.color.tutorial_background_dark).fragment(f).build());
            n++;
        }
        Log.d(DLOG_TAG, "loadPages loaded " + getCount() + (mSimplifiedTutorial == true ? " simplified " : " normal ") + "tutorial pages");
    }
    @Override
    protected void onPause() {
        Log.d(DLOG_TAG, "onPause");
        super.onPause();
        // Stops autoplay so slides do not keep advancing while the activity is not in the
        // foreground; onResume starts it again with the page duration and repeat count from
        // resources.
        cancelAutoplay();
    }
    @Override
    protected void onResume() {
        Log.d(DLOG_TAG, "onResume");
        super.onResume();
        autoplay(getResources().getInteger(R.integer.tutorial_page_visibility_ms),
            getResources().getInteger(R.integer.tutorial_page_scroll_repeat_count));
    }
}
