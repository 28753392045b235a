/*
 * Shows a heading row in the send-to list, where the data item is the heading text itself. Rows of
 * any other view type are only logged.
 */
package fi.dormeza.vowifi.application.sendto;

import android.util.Log;
import android.view.View;

import fi.dormeza.vowifi.R;

/** View holder for Recent Conversation and Contact headings in SendToAdapter.
 *
 */

class HeadingViewHolder extends AbstractSendToViewHolder<String> {
    private static final String DLOG_TAG = "HeadingViewHolder";

    HeadingViewHolder(View v) {
        super(v);
    }

    @Override
    void onBind(int pos, boolean selected, String di) {
        super.onBind(pos, selected, di);
        // View type 1: heading item.
        if (getItemViewType() == SendToModelItem.ITEM_TYPE_SEPARATOR) {
            // getDataItem returns the string that super.onBind stored just above.
            setTextToField(R.id.send_to_list_heading_text, getDataItem());
        } else {
            Log.e(DLOG_TAG, "onBind wrong type: " + getItemViewType());
        }
    }
}
