/*
 * Shows one animated tutorial slide with a description and up to three images. Each image can have
 * its own animation, and both are found by resource names built from the page index and the slot
 * number. Only the images that exist are wrapped in PageElement and kept in mElements.
 * TutorialActivity calls showElements and hideElements as pages settle, and the elements start
 * hidden after the view is created.
 */
package fi.dormeza.vowifi.application.setupwizard;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.heinrichreimersoftware.materialintro.app.SlideFragment;

import fi.dormeza.vowifi.R;

import java.util.ArrayList;
import java.util.List;

public class TutorialFragment extends SlideFragment {
    private static final String DLOG_TAG = "TutorialFragment";
    private static final String KEY_ARG_PAGE_IDX = "TutorialFragment_PAGE_IDX";
    private static final String KEY_ARG_TEXT_ID = "TutorialFragment_TEXT_ID";
    private int mPageIndex;
    private final List<PageElement> mElements = new ArrayList<>();
    /**
     * Set in onCreateView before loadPage uses it as the tint color for each image.
     */
    private int mIconColorId = 0;

    public static TutorialFragment newInstance(int textId, int pageIndex) {
        TutorialFragment frag = new TutorialFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_ARG_TEXT_ID, textId);
        args.putInt(KEY_ARG_PAGE_IDX, pageIndex);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        String pkg_name = getContext().getPackageName();
        int txt_id;
        // Tint 1 is the default; the check below replaces it when the button tint mode resource
        // equals 2.
        mIconColorId = R.color.tutorial_icon_tint_1;
        // tint mode 2 uses the alternative icon tint
        if (getResources().getInteger(R.integer.tutorial_page_button_tint_mode) == 2) {
            mIconColorId = R.color.tutorial_icon_tint_2;
        }
        mPageIndex = getArguments().getInt(KEY_ARG_PAGE_IDX);
        txt_id = getArguments().getInt(KEY_ARG_TEXT_ID);
        if (txt_id == 0) {
            Log.e(DLOG_TAG, "onCreateView text ID is zero");
        }
        View v = inflater.inflate(R.layout.tutorial_fragment, container, false);
        AppCompatTextView txt_view = v.findViewById(R.id.tutorial_fragment_description);
        txt_view.setText(txt_id);
        // onCreateView can run again on the same fragment instance when its view is re-created.
        // Clearing the list keeps elements that point at the old views from building up and being
        // shown or hidden later.
        mElements.clear();
        loadPage(v.findViewById(R.id.tutorial_fragment_image_1), pkg_name, 1);
        loadPage(v.findViewById(R.id.tutorial_fragment_image_2), pkg_name, 2);
        loadPage(v.findViewById(R.id.tutorial_fragment_image_3), pkg_name, 3);
        // Every element starts hidden, so an image appears and animates only once the activity
        // calls showElements for the settled page.
        hideElements();
        return v;
    }
    public void showElements() {
        for (PageElement e : mElements) {
            e.show();
        }
    }
    public void hideElements() {
        for (PageElement e : mElements) {
            e.hide();
        }
    }
    /**
     * Example: page 2, slot 3 looks up "tutorial_anim_page_2_item_3". It returns null when there
     * is no such animation, and PageElement then only toggles the view's visibility.
     */
    private Animation loadAnimation(String pkgName, int animIdx) {
        String res_name = "tutorial_anim_page_" + mPageIndex + "_item_" + animIdx;
        int res_id = getResources().getIdentifier(res_name, "anim", pkgName);
        if (res_id != 0) {
            return AnimationUtils.loadAnimation(getContext(), res_id);
        }
        return null;
    }
    /**
     * Example: page 2, slot 3 looks up "ic_welcome_page_2_image_3"; the result is 0 when no such
     * drawable exists.
     */
    private int getImageResourceId(String pkgName, int imageIdx) {
        String res_name = "ic_welcome_page_" + mPageIndex + "_image_" + imageIdx;
        return getResources().getIdentifier(res_name, "drawable", pkgName);
    }
    /**
     * Only slots with an image become elements; a missing slot is hidden and never added, so
     * showElements and hideElements never touch it.
     */
    private void loadPage(AppCompatImageView v, String pkgName, int idx) {
        int img_res = getImageResourceId(pkgName, idx);
        if (img_res != 0) {
            v.setImageResource(img_res);
            v.setColorFilter(ContextCompat.getColor(getContext(), mIconColorId));
            mElements.add(new PageElement(v, loadAnimation(pkgName, idx)));
        } else {
            Log.w(DLOG_TAG, "loadPage image resource with idx " + idx + " does not exist");
            v.setVisibility(View.GONE);
        }
    }

    private class PageElement {
        private final View mView;
        private final Animation mAnim;
        PageElement(View v, Animation a) {
            mView = v;
            mAnim = a;
        }
        /**
         * The animation is cleared and cancelled before the view is hidden, so the next show
         * starts it again from the beginning.
         */
        void hide() {
            mView.clearAnimation();
            if (mAnim != null) {
                mAnim.cancel();
            }
            mView.setVisibility(View.GONE);
        }
        /**
         * The view is made visible before the animation starts. The same Animation object is
         * reused on each show.
         */
        void show() {
            mView.setVisibility(View.VISIBLE);
            if (mAnim != null) {
                mView.startAnimation(mAnim);
            }
        }
    }
}
