/*
 * Adapts a SendToModel to a RecyclerView: the model is built once on construction, supplies each
 * position's view type and bound content, and tracks selection and filtering. Selection toggles
 * and filter results reach the view through notifyItemChanged or a DiffUtil result, and selected
 * rows are returned as conversations for sending.
 */
package fi.dormeza.vowifi.application.sendto;

import android.support.annotation.NonNull;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import fi.dormeza.rcssdk.RcsConversation;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.application.utils.PhoneUtils;

import java.util.ArrayList;

class SendToAdapter extends RecyclerView.Adapter<AbstractSendToViewHolder> {
    private static final String DLOG_TAG = "SendToAdapter";

    /**
     * Sole data source for counts, types and binding; changes reach the view only through the
     * methods below that notify the adapter.
     */
    private final SendToModel mModel = new SendToModel();

    SendToAdapter() {
        mModel.buildModel();
    }

    @Override
    public int getItemCount() {
        return mModel.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mModel.getType(position);
    }

    @Override
    @NonNull
    public AbstractSendToViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        AbstractSendToViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // view types are the values returned by SendToModel.getType
        switch (viewType) {
            case SendToModelItem.ITEM_TYPE_SEPARATOR:
            holder = new HeadingViewHolder(inflater.inflate(R.layout.send_to_list_item_heading, parent, false));
            break;
            case SendToModelItem.ITEM_TYPE_CONVERSATION:
            holder = new ConversationViewHolder(inflater.inflate(R.layout.send_to_list_item_conversation, parent, false));
            break;
            case SendToModelItem.ITEM_TYPE_CONTACT:
            holder = new ContactViewHolder(inflater.inflate(R.layout.send_to_list_item_contact, parent, false));
            break;
            default:
            Log.e(DLOG_TAG, "onCreateViewHolder unknown viewType: " + viewType);
            holder = null;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull AbstractSendToViewHolder holder, int position) {
        SendToModelItem mapped_item = mModel.get(position);
        switch (holder.getItemViewType()) {
            case SendToModelItem.ITEM_TYPE_SEPARATOR:
            case SendToModelItem.ITEM_TYPE_CONVERSATION:
            case SendToModelItem.ITEM_TYPE_CONTACT:
            // All three types bind the same way: the selection flag comes from the model item and
            // the displayed item is built with the holder's context.
            holder.onBind(position, mapped_item.mSelected, mModel.getModelItem(holder.getContext(), position));
            break;
            default:
            Log.e(DLOG_TAG, "onBindViewHolder unknown type: " + holder.getItemViewType() + " pos: " + position);
        }
    }

    int getSelectedItemCount() {
        return mModel.getSelectedItemCount();
    }

    void changeItemSelectionStatus(int pos) {
        // Redraws the row only when the model reports that the selection actually changed.
        if (mModel.changeSelectionStatus(pos)) {
            notifyItemChanged(pos);
        }
    }

    ArrayList<RcsConversation> collectSelectedConversations() {
        return mModel.collectSelectedItems();
    }

    RcsConversation createConversation(final String number) {
        // The typed number is first converted by PhoneUtils, then used to look up a one-to-one
        // conversation in the user agent's database.
        String int_msisdn = PhoneUtils.convertMsisdnAsNeeded(number);
        return Useragent.getUseragent().mDatabase.getOneToOneConversation(int_msisdn);
    }

    /**
     * Search is case-insensitive because the term is lowercased before filtering. A null diff
     * means the model produced no update, so nothing is dispatched and false tells the caller not
     * to scroll.
     */
    boolean filterModel(final String searchTerm) {
        DiffUtil.DiffResult result = mModel.filterModel(searchTerm.toLowerCase());
        if (result != null) {
            result.dispatchUpdatesTo(this);
            return true;
        } else {
            return false;
        }
    }
}
