/*
 * Binds a recent-conversation log entry to a row of the send-to list, after the base class has
 * recorded the item and the selection flag. The badge shows a check icon when selected, a group
 * icon for group chats, or the badge of the contact found by the remote number. The title is the
 * group subject or the contact's display name. The preview is the last message body from
 * ConversationUtils, and the timestamp is the entry date formatted by TimeFormatter. Rows of any
 * other view type are only logged.
 */
package fi.dormeza.vowifi.application.sendto;

import android.util.Log;
import android.view.View;

import fi.dormeza.rcssdk.RcsConversation;
import fi.dormeza.rcssdk.RcsLogDataset;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.contacthandling.Contact;
import fi.dormeza.vowifi.application.contacthandling.ContactAccess;
import fi.dormeza.vowifi.application.contacthandling.ContactBadge;
import fi.dormeza.vowifi.application.utils.ConversationUtils;
import fi.dormeza.vowifi.application.utils.TimeFormatter;

/** View holder for Recent Conversation items in SendToAdapter.
 *
 */

class ConversationViewHolder extends AbstractSendToViewHolder<RcsLogDataset.RcsLogEntry> {
    private static final String DLOG_TAG = "ConversationViewHolder";

    // Badge contains contact image or letter and background color.
    private final ContactBadge mBadge;

    ConversationViewHolder(View v) {
        super(v);
        mBadge = new ContactBadge(v.findViewById(R.id.send_to_list_conversation_image), getContext());
    }

    @Override
    void onBind(int pos, boolean selected, RcsLogDataset.RcsLogEntry di) {
        super.onBind(pos, selected, di);
        // View type 2: conversation item.
        if (getItemViewType() == SendToModelItem.ITEM_TYPE_CONVERSATION) {
            // The badge is written in both branches so that a recycled holder does not keep a
            // stale check mark or image.
            if (mSelected) {
                updateImageSelected();
            } else {
                setImageFromContact(di);
            }
            setTextToField(R.id.send_to_list_conversation_text, getTitleText(di.getConversation()));
            // With no last message the field is set to an empty string, which clears text left in
            // a reused row.
            if (di.getLastMessage() != null) {
                String last_msg_txt = ConversationUtils.getMessageBody(getContext(), di.getLastMessage());
                setTextToField(R.id.send_to_list_conversation_last_message, last_msg_txt);
            } else {
                setTextToField(R.id.send_to_list_conversation_last_message, "");
            }
            setTextToField(R.id.send_to_list_conversation_timestamp, TimeFormatter.formatMessageDate(di.getDate().getTime(), getContext()));
        } else {
            Log.e(DLOG_TAG, "onBind wrong type: " + getItemViewType());
        }
    }

    private void updateImageSelected() {
        mBadge.setBadgeImage(R.drawable.ic_done_white_24dp, R.color.primary);
    }

    private void setImageFromContact(RcsLogDataset.RcsLogEntry e) {
        if (e.getConversation().isGroupChat()) {
            mBadge.setBadgeImage(R.drawable.ic_group_white_24dp, R.color.primary);
        } else {
            Contact c = ContactAccess.getInstance().getNativeContactByNumber(e.getConversation().getRemote());
            mBadge.setBadgeFromContact(c);
        }
    }

    /**
     * For a group chat, a null or empty subject falls back to a generic group-chat string; for
     * example, subject "" has length 0 and takes the fallback. Otherwise the contact's display
     * name is used.
     */
    private String getTitleText(RcsConversation conversation) {
        String title;
        if (conversation.isGroupChat()) {
            title = conversation.getSubject();
            if (title == null || title.length() == 0) {
                title = getContext().getString(R.string.msg_chat_title_group_chat);
            }
        } else {
            Contact c = ContactAccess.getInstance().getNativeContactByNumber(conversation.getRemote());
            title = c.getDisplayName();
        }
        return title;
    }

}
