/*
 * Shows one simplified tutorial slide with a description text and one image. newInstance stores
 * the text resource id and the page index in the arguments. onCreateView reads them, inflates the
 * layout, sets the text and looks up the page's image by a resource name built from the index.
 */
package fi.dormeza.vowifi.application.setupwizard;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.heinrichreimersoftware.materialintro.app.SlideFragment;

import fi.dormeza.vowifi.R;

public class SimpleTutorialFragment extends SlideFragment {
    private static final String DLOG_TAG = "SimpleTutorialFragment";
    private static final String KEY_ARG_PAGE_IDX = "SimpleTutorialFragment_PAGE_IDX";
    private static final String KEY_ARG_TEXT_ID = "SimpleTutorialFragment_TEXT_ID";
    private int mPageIndex;

    public static SimpleTutorialFragment newInstance(int textId, int pageIndex) {
        SimpleTutorialFragment frag = new SimpleTutorialFragment();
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
        // mPageIndex must be set before loadPage runs, because loadPage builds the drawable name
        // from it.
        mPageIndex = getArguments().getInt(KEY_ARG_PAGE_IDX);
        txt_id = getArguments().getInt(KEY_ARG_TEXT_ID);
        // A zero text id is only logged; the layout is still inflated and used.
        if (txt_id == 0) {
            Log.e(DLOG_TAG, "onCreateView text ID is zero");
        }
        View v = inflater.inflate(R.layout.simple_tutorial_fragment, container, false);
        AppCompatTextView txt_view = v.findViewById(R.id.simple_tutorial_fragment_description);
        txt_view.setText(txt_id);
        loadPage(v.findViewById(R.id.simple_tutorial_fragment_image), pkg_name);
        return v;
    }

    /**
     * Builds the drawable name from the page index; for example, index 2 gives
     * "ic_simple_welcome_page_2". getIdentifier returns 0 when no such drawable exists, and in
     * that case the image view is hidden instead of being left as an empty slot.
     */
    private void loadPage(AppCompatImageView v, String pkgName) {
        String res_name = "ic_simple_welcome_page_" + mPageIndex;
        int img_res = getResources().getIdentifier(res_name, "drawable", pkgName);
        if (img_res != 0) {
            Log.d(DLOG_TAG, "loadPage resname: " + getResources().getResourceName(img_res));
            v.setImageResource(img_res);
        } else {
            Log.e(DLOG_TAG, "onCreateView image resource " + res_name + " does not exist!");
            v.setVisibility(View.GONE);
        }
    }
}
