package fi.dormeza.vowifi.application.sendto;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Superclass to the SendTo recyclerview view holders. Extended by the subclasses.
 *
 */

abstract class AbstractSendToViewHolder<DataItem> extends RecyclerView.ViewHolder {
    /**
     * Holds the item from the latest bind, so a recycled holder never keeps its old data.
     */
    private DataItem mDataItem = null;
    boolean mSelected = false;

    AbstractSendToViewHolder(View view) {
        super(view);
    }

    /**
     * Subclasses must call this first, since they read mSelected and getDataItem() right after.
     */
    void onBind(int pos, boolean selected, DataItem di) {
        mDataItem = di;
        mSelected = selected;
    }

    /**
     * Help method to shorten the setText() while the type is standard text view.
     *
     * @param fieldId Id from where the text is set.
     * @param text    Text to be set to the id.
     */
    void setTextToField(int fieldId, String text) {
        // The field must be an AppCompatTextView or a subclass of it in the item layout.
        AppCompatTextView view = itemView.findViewById(fieldId);
        view.setText(text);
    }

    DataItem getDataItem() {
        return mDataItem;
    }

    Context getContext() {
        return itemView.getContext();
    }
}
