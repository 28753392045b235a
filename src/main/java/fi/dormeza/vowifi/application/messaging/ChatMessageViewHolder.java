/*
 * Binds one chat-list row to an RcsMessage and chooses which of several layout variants inside the
 * row is shown. determineViewType maps a message to an item-type code. findChilds, run with that
 * code, locates the clickable view and the optional container and records every other variant id
 * for hiding. setViewVisibilities then shows the container and hides the recorded ids. onBind tags
 * the row with the message, fills the date header, wires clicks and schedules marking unread
 * messages as displayed; clicks either toggle registered extra views or go, like long-press menus,
 * to the IChatMessageViewHandler as item type plus adapter position.
 */
package fi.dormeza.vowifi.application.messaging;

import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;

import fi.dormeza.rcssdk.RcsMessage;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.utils.TimeFormatter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ChatMessageViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener, View.OnClickListener {

    /**
     * Fallback code for messages that no other branch of determineViewType matches; findChilds
     * uses the row wrapper as the clickable view for it.
     */
    static final int ITEM_TYPE_ANY_ELSE = 1;

    /**
     * Item-type codes returned by determineViewType, passed to findChilds and reported back
     * through getItemViewType to the handler; findChilds maps each code to one layout variant.
     */
    static final int ITEM_TYPE_GENERIC_FT_IN = 10;
    static final int ITEM_TYPE_GENERIC_FT_OUT = 11;
    static final int ITEM_TYPE_GENERIC_FT_DL_CONFIRM = 12;
    static final int ITEM_TYPE_GENERIC_FT_DL_RETRY = 13;
    static final int ITEM_TYPE_GENERIC_FT_DL_PROGRESS = 14;
    static final int ITEM_TYPE_GENERIC_FT_UL_CONFIRM = 15;
    static final int ITEM_TYPE_GENERIC_FT_UL_RETRY = 16;
    static final int ITEM_TYPE_GENERIC_FT_UL_PROGRESS = 17;
    static final int ITEM_TYPE_GENERIC_CHAT_MSG_OUT = 18;
    static final int ITEM_TYPE_GENERIC_CHAT_MSG_IN = 19;
    static final int ITEM_TYPE_VOICEMESSAGE_IN = 20;
    static final int ITEM_TYPE_VOICEMESSAGE_OUT = 21;

    // Locations share the generic file transfer layouts
    static final int ITEM_TYPE_LOCATION_IN = ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_IN;
    static final int ITEM_TYPE_LOCATION_OUT = ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_OUT;

    private static final String DLOG_TAG = "ChatMessageVH";

    /**
     * How long an unread message must stay bound to this row before the task posted in onBind
     * marks it displayed.
     */
    private static final int DISPLAY_TIME_DELAY_MS = 1500;

    /**
     * Ids of layout variants that setViewVisibilities hides; findChilds fills the list and nothing
     * clears it, so entries accumulate if findChilds runs again.
     */
    private final List<Integer> mInvisibleViews = new ArrayList<>();
    /**
     * Ids of views inside the container that a click toggles; as a set, adding the same id twice
     * stores it once.
     */
    private final Set<Integer> mShowOnClickViews = new HashSet<>();
    private AppCompatTextView mSectionTime;
    /**
     * The view that receives clicks; for the DL and UL item types it sits inside mContainerView.
     */
    private View mClickableView;
    /**
     * Set only for the DL and UL confirm, retry and progress types and null otherwise, in which
     * case getViewContainer falls back to mClickableView.
     */
    private View mContainerView;
    private final IChatMessageViewHandler mListener;

    ChatMessageViewHolder(View itemView, IChatMessageViewHandler listener) {
        super(itemView);
        this.mListener = listener;
        itemView.setOnCreateContextMenuListener(this);
    }

    /**
     * Location is checked first, so location messages get the file-transfer layouts whatever their
     * transfer state. Voice and file messages get their own in/out codes only when they are
     * generic-file transfers in the COMPLETED or UPLOADED state, and any other file transfer is
     * mapped by its state. Example: an own voice message in IN_PROGRESS is not isGenericFt, so it
     * reaches the own-transfer switch and returns 17 (UL_PROGRESS).
     */
    static int determineViewType(RcsMessage message) {
        boolean isCompleted = message.getFileTransferState() == RcsMessage.MessageTransferState.RCS_FT_STATE_COMPLETED || message.getFileTransferState() == RcsMessage.MessageTransferState.RCS_FT_STATE_UPLOADED;
        boolean isGenericFt  = message.isFileTransfer() && message.getFileType() == RcsMessage.MessageFileType.RCS_MESSAGE_FILE_TYPE_GENERIC && isCompleted;

        if (message.getType() == RcsMessage.MessageType.RCS_MESSAGE_TYPE_LOCATION) {
            return (message.isOwn()) ? ChatMessageViewHolder.ITEM_TYPE_LOCATION_OUT : ChatMessageViewHolder.ITEM_TYPE_LOCATION_IN;
        } else if (message.getType() == RcsMessage.MessageType.RCS_MESSAGE_TYPE_VOICE && isGenericFt) {
            return (message.isOwn()) ? ChatMessageViewHolder.ITEM_TYPE_VOICEMESSAGE_OUT : ChatMessageViewHolder.ITEM_TYPE_VOICEMESSAGE_IN;
        } else if (message.getType() == RcsMessage.MessageType.RCS_MESSAGE_TYPE_FILE && isGenericFt) {
            return (message.isOwn()) ? ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_OUT : ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_IN;
        } else if (message.isFileTransfer()) {
            if (message.isOwn()) {
                switch (message.getFileTransferState()) {
                    case RCS_FT_STATE_NEED_SIZE_CONFIMATION:
                        return ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_UL_CONFIRM;
                    case RCS_FT_STATE_FAILED:
                    case RCS_FT_STATE_CANCELLED:
                        return ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_UL_RETRY;
                    case RCS_FT_STATE_IN_PROGRESS:
                    case RCS_FT_STATE_READY_FOR_SENDING:
                        return ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_UL_PROGRESS;
                    default:
                        break;
                }
            } else {
                // Incoming transfer states, selected by their enum ordinal
                switch (message.getFileTransferState().ordinal()) {
                    // These ordinals follow the declaration order of MessageTransferState, so
                    // reordering or inserting constants there changes which layout an incoming
                    // transfer gets.
                    case 1:
                    case 2:
                        return ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_DL_CONFIRM;
                    case 8:
                    case 9:
                    case 10:
                        return ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_DL_RETRY;
                    case 5:
                        return ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_DL_PROGRESS;
                    default:
                        break;
                }
            }
        } else if (message.getType() == RcsMessage.MessageType.RCS_MESSAGE_TYPE_TEXT) {
            return (message.isOwn()) ? ChatMessageViewHolder.ITEM_TYPE_GENERIC_CHAT_MSG_OUT : ChatMessageViewHolder.ITEM_TYPE_GENERIC_CHAT_MSG_IN;
        }
        // Also reached when a file transfer's state matches no case in either switch, because
        // those defaults only break out of the switch.
        return ChatMessageViewHolder.ITEM_TYPE_ANY_ELSE;
    }

    /**
     * Requires findChilds to have set mClickableView.
     */
    private void setupClickListener() {
        // Long-click opens the context menu, a normal click is handled by onClick.
        mClickableView.setLongClickable(true);
        mClickableView.setOnClickListener(this);
    }

    /**
     * A prevDate of 0 hides the date header; any other value is formatted and shown above the
     * message.
     */
    private void setupSectionTime(long prevDate) {
        if (0 == prevDate) {
            mSectionTime.setVisibility(View.GONE);
        } else {
            mSectionTime.setText(TimeFormatter.formatMessageDate(prevDate, this.itemView.getContext()));
            mSectionTime.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the container view
     *
     * @return The container view.
     */
    View getViewContainer() {
        // Falls back to the clickable view for types without a separate container, so the result
        // is the view whose id findChilds removes from the hidden list.
        return ( null == mContainerView ) ? mClickableView : mContainerView;
    }

    /**
     * Must run before onBind and setViewVisibilities, because both use the views found here.
     * Example: type 19 sets the clickable view to chat_generic_message_incoming, and the loop
     * below removes that id, leaving the other seven base ids to be hidden.
     */
    void findChilds(int type) {
        mSectionTime = itemView.findViewById(R.id.chat_message_date_text_view);

        // Add the used ViewIds to the array mInvisibleViews
        // As we do not know in this ViewHolder implementation, which is the current used one,
        // we need to add all, so we can set them to invisible at the bind function.
        mInvisibleViews.add(R.id.chat_generic_file_outgoing);
        mInvisibleViews.add(R.id.chat_generic_file_incoming);
        mInvisibleViews.add(R.id.chat_generic_download_file);
        mInvisibleViews.add(R.id.chat_generic_upload_file);
        mInvisibleViews.add(R.id.chat_generic_download_progress);
        mInvisibleViews.add(R.id.chat_generic_upload_progress);
        mInvisibleViews.add(R.id.chat_generic_message_outgoing);
        mInvisibleViews.add(R.id.chat_generic_message_incoming);

        switch (type) {
            case ChatMessageViewHolder.ITEM_TYPE_ANY_ELSE:
                mClickableView = itemView.findViewById(R.id.chat_message_row_wrapper);
                break;
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_IN:
            case ChatMessageViewHolder.ITEM_TYPE_VOICEMESSAGE_IN:
                // Hides the sibling layout this type does not use: a generic file row hides the
                // voice layout, and a voice row hides the file layout.
                int tmpType = ( type == ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_IN ) ? R.id.chat_generic_voice_layout: R.id.chat_generic_file_layout;
                mInvisibleViews.add(tmpType);
                mClickableView = itemView.findViewById(R.id.chat_generic_file_incoming);
                break;
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_OUT:
            case ChatMessageViewHolder.ITEM_TYPE_VOICEMESSAGE_OUT:
                // Same choice of hidden sibling layout for outgoing rows.
                tmpType = ( type == ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_OUT ) ? R.id.chat_generic_voice_layout: R.id.chat_generic_file_layout;
                mInvisibleViews.add(tmpType);
                mClickableView = itemView.findViewById(R.id.chat_generic_file_outgoing);
                break;
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_DL_CONFIRM:
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_DL_RETRY:
                // Confirm and retry share one container and one clickable view; they differ only
                // in item type.
                mContainerView = itemView.findViewById(R.id.chat_generic_download_file);
                mClickableView = mContainerView.findViewById(R.id.chat_generic_confirm_file);
                break;
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_DL_PROGRESS:
                mContainerView = itemView.findViewById(R.id.chat_generic_download_progress);
                mClickableView = mContainerView.findViewById(R.id.chat_generic_file_progress);
                break;
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_UL_CONFIRM:
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_UL_RETRY:
                mContainerView = itemView.findViewById(R.id.chat_generic_upload_file);
                mClickableView = mContainerView.findViewById(R.id.chat_generic_confirm_file);
                break;
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_UL_PROGRESS:
                mContainerView = itemView.findViewById(R.id.chat_generic_upload_progress);
                mClickableView = mContainerView.findViewById(R.id.chat_generic_file_progress);
                break;
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_CHAT_MSG_OUT:
                mClickableView = itemView.findViewById(R.id.chat_generic_message_outgoing);
                break;
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_CHAT_MSG_IN:
                mClickableView = itemView.findViewById(R.id.chat_generic_message_incoming);
                break;
            default:
                Log.e(ChatMessageViewHolder.DLOG_TAG, "findChilds unknown viewType: " + type);
        }
        // Remove the container view from the mInvisibleViews array
        for (Iterator<Integer> it = mInvisibleViews.iterator(); it.hasNext();) {
            Integer value = it.next();
            // Needs getViewContainer to return a view for this type. For ANY_ELSE the wrapper id
            // is not in the list, so nothing is removed and all eight base ids stay hidden.
            if ( getViewContainer().getId() == value.intValue() ) {
                it.remove();
            }
        }

        // Failed lookups are only logged; any later call on these views would throw.
        if (null == mClickableView) {
            Log.e(ChatMessageViewHolder.DLOG_TAG, "findChilds mClickableView is null with type: " + type);
        }
        if (null == mSectionTime) {
            Log.e(ChatMessageViewHolder.DLOG_TAG, "findChilds mSectionTime is null with type: " + type);
        }
    }

    /**
     * Every id left in mInvisibleViews must exist in itemView, because the result of findViewById
     * is used without a null check.
     */
    void setViewVisibilities() {
        getViewContainer().setVisibility(View.VISIBLE);
        for (Integer value : mInvisibleViews) {
            itemView.findViewById(value).setVisibility(View.GONE);
        }
    }

    /**
     * Expects findChilds to have run, since setupClickListener uses mClickableView.
     */
    void onBind(final RcsMessage message, long prevDate) {
        // Associate the RcsMessage with the root of the view.
        // This way it can be retrieved by the context menu to know the actual message affected.
        itemView.setTag(message);

        setupSectionTime(prevDate);
        setupClickListener();

        if (message.isUnread()) {
            itemView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Within the delay the holder may be rebound to another message or detached;
                    // the tag identity check and the position check skip the marking in those
                    // cases.
                    if (message == itemView.getTag() && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        RcsMessage msg = (RcsMessage) itemView.getTag();
                        msg.setDisplayed();
                    }
                }
            }, ChatMessageViewHolder.DISPLAY_TIME_DELAY_MS);
        }
    }

    void addOnClickView(int viewId) {
        mShowOnClickViews.add(viewId);
    }

    /**
     * Shows the OnClick-MessageView or hides them
     *
     * @param setVisible Defines if want to set the views visible, otherwise the views are toggled
     * @return If there were OnClick-views to handle
     */
    boolean showOnClickViews(boolean setVisible) {
        // true forces the views visible; false toggles each view found, with INVISIBLE treated
        // like VISIBLE and turned GONE.
        if ( setVisible ) {
            return setOnClickViewVisibility(View.VISIBLE);
        }
        View container = getViewContainer();

        if (!mShowOnClickViews.isEmpty() && ( null != container ) ) {
            for (Integer viewId: mShowOnClickViews) {
                View v = container.findViewById(viewId);
                if ( null != v ) {
                    if ( v.getVisibility() == View.GONE ) {
                        v.setVisibility(View.VISIBLE);
                    } else {
                        v.setVisibility(View.GONE);
                    }
                }
            }
            // Reports true once any ids are registered and a container exists, even if none of the
            // ids is found in it; onClick then skips the handler.
            return true;
        }
        return false;
    }

    /**
     * Sets the OnClickView-Elemts to the given visibility setting.
     *
     * @param visibility The visibility to be set. One of: View.VISIBLE, View.INVISIBLE, View.GONE
     * @return If there were OnClick-views to handle
     */
    boolean setOnClickViewVisibility(int visibility) {
        // Ids are looked up inside the container only, so matching views elsewhere in the row are
        // left alone.
        View container = getViewContainer();

        if (!mShowOnClickViews.isEmpty() && ( null != container ) ) {
            for (Integer viewId: mShowOnClickViews) {
                View v = container.findViewById(viewId);
                if ( null != v ) {
                    v.setVisibility(visibility);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Removes the OnClickViews, which where defined to be shown in the chat message onClick
     */
    void removeOnClickViews() {
        // After clearing, onClick passes clicks to the handler again.
        mShowOnClickViews.clear();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // NO_POSITION means the holder is not bound to an adapter item, so there is no position to
        // report.
        if (getAdapterPosition() == RecyclerView.NO_POSITION) {
            return;
        }
        mListener.onCreateChatMessageMenu(menu, getItemViewType(), getAdapterPosition());
    }

    @Override
    public void onClick(View view) {
        if (getAdapterPosition() == RecyclerView.NO_POSITION) {
            return;
        }
        // A click reaches the handler only when there are no on-click views to toggle.
        if ( !showOnClickViews(false) ) {
            mListener.onChatMessageClick(getItemViewType(), getAdapterPosition());
        }
    }

    /**
     * Receives the item-type code and adapter position rather than the message; the message itself
     * can be read from the row's tag.
     */
    interface IChatMessageViewHandler {
        void onCreateChatMessageMenu(ContextMenu menu, int itemType, int position);
        void onChatMessageClick(int itemType, int position);
    }
}
