/*
 * Binds the messages of one RCS conversation to RecyclerView rows and sends taps and long presses
 * on those rows back to message actions. RecyclerView reads count, stable ids and view types from
 * a dataset created from the conversation, and ChatMessageViewHolder.determineViewType picks the
 * type. That type decides which layout is inflated and which setup path the bind takes.
 * ITEM_TYPE_ANY_ELSE rows use the original row layout, built by the construct methods. Every other
 * type shares a generic layout in which the setup methods reveal and fill one part. Holders report
 * clicks and menu requests through IChatMessageViewHandler. Click actions either run at once or
 * are wrapped in a Runnable and passed to the fragment's permission request.
 */
package fi.dormeza.vowifi.application.messaging;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fi.dormeza.rcssdk.RcsConversation;
import fi.dormeza.rcssdk.RcsConversationDataset;
import fi.dormeza.rcssdk.RcsMessage;
import fi.dormeza.rcssdk.RcsMessage.ChatEventType;
import fi.dormeza.rcssdk.RcsMessage.MessageFileType;
import fi.dormeza.rcssdk.RcsMessage.MessageSendingState;
import fi.dormeza.rcssdk.RcsMessage.MessageTransferState;
import fi.dormeza.rcssdk.RcsMessage.MessageType;
import fi.dormeza.rcssdk.utils.RcsMimeUtils;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.contacthandling.Contact;
import fi.dormeza.vowifi.application.contacthandling.ContactAccess;
import fi.dormeza.vowifi.application.utils.ConversationUtils;
import fi.dormeza.vowifi.application.utils.FileUtils;
import fi.dormeza.vowifi.application.utils.Permissions;

import java.util.List;
import java.util.Locale;

/**
 * RecyclerView adapter
 */
class ChatAdapter extends RecyclerView.Adapter<ChatMessageViewHolder> implements ChatMessageViewHolder.IChatMessageViewHandler {

    /**
     * Log tag used for every log line the adapter writes.
     */
    private final static String DTAG = "ChatAdapter";

    /**
     * Owning fragment; this class uses it only to request permissions before a deferred click
     * action runs.
     */
    private final ChatFragment mFragment;
    /**
     * Created once from the conversation in the constructor; it is the only source of item count,
     * items by position or database id, and section header decisions.
     */
    private final RcsConversationDataset mConversationDataset;
    /**
     * Read from the fragment once at construction, so the fragment must already have a context
     * then; used for colours, strings, date formatting and starting activities.
     */
    private final Context mContext;
    /**
     * Fixed at construction. It controls whether sender names appear on incoming rows and whether
     * outgoing original rows show delivery icons for states other than failed.
     */
    private final boolean mIsGroupChat;
    /**
     * Decoded thumbnails keyed by file name. The same cache is handed to each ChatBitmapWorker, so
     * a bitmap stored by a worker is found here on a later bind.
     */
    private final ChatBitmapCache mImageCache = new ChatBitmapCache();
    /**
     * Contacts that messages can be forwarded to; replaced through setContactItems and read only
     * while building the context menu.
     */
    private List<Contact> mContactList;
    /**
     * Contact of this conversation, compared against mContactList when deciding whether to offer
     * forwarding; null until setContactItems is called.
     */
    private Contact mContactItem = null;

    /**
     * Stable ids are switched on here, before any RecyclerView can attach the adapter, because
     * getItemId returns the message database id and RecyclerView keeps row identity across changes
     * by that id.
     */
    public ChatAdapter(ChatFragment frag, RcsConversation conv, List<Contact> contactList) {
        mContext = frag.getContext();
        mFragment = frag;
        mContactList = contactList;
        mConversationDataset = conv.createDataset();
        mIsGroupChat = conv.isGroupChat();
        setHasStableIds(true);
    }

    /**
     * Registers a dataset change listener and writes the bitmap cache statistics to the log; pair
     * each call with removeListener.
     */
    void addListener(RcsConversationDataset.IRcsConversationDataset listener) {
        mConversationDataset.addListener(listener);
        mImageCache.dumpStatistics();
    }

    /**
     * Unregisters a listener added through addListener and again logs the cache statistics.
     */
    void removeListener(RcsConversationDataset.IRcsConversationDataset listener) {
        mConversationDataset.removeListener(listener);
        mImageCache.dumpStatistics();
    }


    /**
     * The view type comes only from the message, through ChatMessageViewHolder.determineViewType.
     * onCreateViewHolder, onBindViewHolder and onChatMessageClick all branch on this same value.
     */
    @Override
    public int getItemViewType(final int position) {
        RcsMessage msg = getItem(position);
        return ChatMessageViewHolder.determineViewType(msg);
    }


    /**
     * Valid positions for getItem and onBindViewHolder therefore run from 0 to this count minus
     * one.
     */
    @Override
    public int getItemCount() {
        return mConversationDataset.getCount();
    }


    /**
     * The message database id serves as the stable id, so each message in the dataset needs a
     * distinct dbId.
     */
    @Override
    public long getItemId(final int position) {
        RcsMessage msg = getItem(position);
        return msg.dbId();
    }


    @NonNull
    @Override
    public ChatMessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // ITEM_TYPE_ANY_ELSE inflates the original row layout. All other types share the generic
        // layout and differ only in which children are later made visible.
        int view_id;
        if (viewType == ChatMessageViewHolder.ITEM_TYPE_ANY_ELSE) {
            view_id = R.layout.chat_message_row;
        } else {
            view_id = R.layout.chat_generic_message_row;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(view_id, parent, false);

        ChatMessageViewHolder vh;
        // Only the two voice message types get the voice holder subclass; every other type uses
        // the base holder.
        switch (viewType) {
            case ChatMessageViewHolder.ITEM_TYPE_VOICEMESSAGE_IN:
            case ChatMessageViewHolder.ITEM_TYPE_VOICEMESSAGE_OUT:
                vh = new ChatVoiceMessageViewHolder(view, this);
                break;
            default:
                vh = new ChatMessageViewHolder(view, this);
                break;
        }
        // Looks up the child views for this view type. It must run before the first bind, because
        // the setup methods below reach children through the holder.
        vh.findChilds(viewType);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull ChatMessageViewHolder viewHolder, int position) {

        // Binding steps in order: register tappable status views, fill content by layout, decide
        // status visibility, then call onBind with the section time. A null message from the
        // dataset is only logged, and onBind is not called for this holder.
        RcsMessage message = mConversationDataset.getItem(position);
        if (message == null) {
            Log.w(DTAG, "onBindViewHolder, null message received");
            return;
        }

        View view = viewHolder.itemView;

        // Set view click listeners for message status updates.
        if (message.isOwn()) {
            viewHolder.addOnClickView(R.id.chat_message_status_line);
            viewHolder.addOnClickView(R.id.chat_message_timestamp);
            viewHolder.addOnClickView(R.id.chat_message_status_image_view);
            viewHolder.addOnClickView(R.id.chat_message_outgoing_time_text_view);
        } else {
            viewHolder.addOnClickView(R.id.chat_message_timestamp);
            viewHolder.addOnClickView(R.id.chat_message_incoming_time_text_view);
        }

        // Stays true for every type except generic text messages. Their status views are hidden
        // unless the row is last or unread, and a tap reveals them then.
        boolean show_status = true; // Show message status?

        // Own or incoming direction picks the construct method for the original layout. Generic
        // rows are instead split by view type below.
        if (viewHolder.getItemViewType() == ChatMessageViewHolder.ITEM_TYPE_ANY_ELSE) {
            // Handle original ViewTypes
            if (message.isOwn()) {
                constructOutgoingMessage(message, view);
            } else {
                constructIncomingMessage(message, view);
            }
        } else {
            // Handle generic item layout
            viewHolder.setViewVisibilities();
            // Every generic row gets its time text before the type-specific setup runs.
            setupTimestampItem(viewHolder, message);

            // Final setup
            switch (viewHolder.getItemViewType()) {
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_CHAT_MSG_OUT:
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_CHAT_MSG_IN:
                setupGenericMessageItem(viewHolder, message);
                show_status = false;
                break;
            case ChatMessageViewHolder.ITEM_TYPE_VOICEMESSAGE_IN:
            case ChatMessageViewHolder.ITEM_TYPE_VOICEMESSAGE_OUT:
                setupGenericVoiceItem(viewHolder, message);
                break;
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_UL_CONFIRM:
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_UL_RETRY:
                setupFileActionItem(viewHolder, message);
                break;
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_IN:
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_OUT:
                setupGenericFileItem(viewHolder, message);
                break;
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_UL_PROGRESS:
                setupFileProgressItem(viewHolder, message);
                break;
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_DL_CONFIRM:
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_DL_RETRY:
                // Download confirm and retry rows add the sender line before the shared action
                // setup. Upload rows skip it because they are own messages.
                setupSenderInfo(viewHolder.getViewContainer(), message);
                setupFileActionItem(viewHolder, message);
                break;
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_DL_PROGRESS:
                // Download progress rows show the sender the same way before the progress label is
                // set.
                setupSenderInfo(viewHolder.getViewContainer(), message);
                setupFileProgressItem(viewHolder, message);
                break;
            default:
                Log.e(DTAG, "onBindViewHolder unknown item type: " + viewHolder.getItemViewType());
                break;
            }
        }

        // Should we always show status for last or unread message?
        boolean last_or_unread = (position == mConversationDataset.getCount() - 1) || message.isUnread();
        if (last_or_unread || show_status) {
            viewHolder.showOnClickViews(true);
            if (show_status) { // Always show
                viewHolder.removeOnClickViews();
            }
        } else {
            viewHolder.setOnClickViewVisibility(View.GONE);
        }

        // Zero means no section header. Only positions where the dataset asks for a header pass
        // that section's time to the holder.
        long sectionTime = 0;
        if (mConversationDataset.needHeader(position)) {
            sectionTime = mConversationDataset.sectionTimeMs(position);
        }
        // onBind runs last, after the layout and visibility work above, so the holder sees the
        // finished row.
        viewHolder.onBind(message, sectionTime);
    }


    /**
     * Incoming and outgoing rows choose the bubble background and text colour, and the file type
     * icon is tinted with that same colour. Incoming rows get the sender line, and outgoing rows
     * get a delivery status icon.
     */
    private void setupGenericFileItem(ChatMessageViewHolder v, RcsMessage message) {

        View layout = v.getViewContainer();
        View file_layout = layout.findViewById(R.id.chat_generic_file_layout);
        file_layout.setVisibility(View.VISIBLE);
        int color;
        int bg_res;
        if (v.getItemViewType() == ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_IN) {
            setupSenderInfo(layout, message);
            bg_res = R.drawable.bg_incoming_chat_bubble;
            color = ContextCompat.getColor(mContext, R.color.received_message_text);
        } else {
            AppCompatImageView status_img = layout.findViewById(R.id.chat_message_status_image_view);
            // The delivery icon follows the message's current sending state; see
            // getDeliveryStatusIconId for the mapping.
            status_img.setImageResource(getDeliveryStatusIconId(message.getSendingState()));
            bg_res = R.drawable.bg_outgoing_chat_bubble;
            color = ContextCompat.getColor(mContext, R.color.sent_message_text);
        }

        file_layout.setBackgroundResource(bg_res);

        AppCompatImageView ic_layout = file_layout.findViewById(R.id.file_type_icon);
        ic_layout.setImageResource(getImageResourceForMessage(message));
        ic_layout.setColorFilter(color);
        AppCompatTextView name_layout = file_layout.findViewById(R.id.file_name_text);

        // Location messages may need several lines for their body text, so single-line mode is
        // turned off for them. Other types do not change the setting here.
        switch (message.getType()) {
            case RCS_MESSAGE_TYPE_LOCATION:
                name_layout.setSingleLine(false);
                break;
            default:
                break;
        }

        // The displayed name is the body text built by ConversationUtils, not the raw file name.
        name_layout.setText(ConversationUtils.getMessageBodyText(mContext, message));
        name_layout.setTextColor(color);
    }

    /**
     * Same direction split as the file item: background, sender line or status icon. The voice
     * icon is always tinted black, and only the duration text follows the direction colour.
     */
    private void setupGenericVoiceItem(ChatMessageViewHolder v, RcsMessage message) {

        View layout = v.getViewContainer();
        View file_layout = layout.findViewById(R.id.chat_generic_voice_layout);
        file_layout.setVisibility(View.VISIBLE);
        int color;
        int bg_res;
        if (v.getItemViewType() == ChatMessageViewHolder.ITEM_TYPE_VOICEMESSAGE_IN) {
            setupSenderInfo(layout, message);
            bg_res = R.drawable.bg_incoming_chat_bubble;
            color = ContextCompat.getColor(mContext, R.color.received_message_text);
        } else {
            AppCompatImageView status_img = layout.findViewById(R.id.chat_message_status_image_view);
            status_img.setImageResource(getDeliveryStatusIconId(message.getSendingState()));
            bg_res = R.drawable.bg_outgoing_chat_bubble;
            color = ContextCompat.getColor(mContext, R.color.sent_message_text);
        }

        file_layout.setBackgroundResource(bg_res);

        AppCompatImageView icon = file_layout.findViewById(R.id.voice_message_icon);
        icon.setColorFilter(Color.BLACK);

        AppCompatTextView duration = file_layout.findViewById(R.id.voice_message_duration);
        duration.setTextColor(color);
    }

    /**
     * Fills a generic text bubble. Direction picks the link colour, text colour and bubble
     * background. Incoming rows show the sender, and outgoing rows the delivery icon.
     */
    private void setupGenericMessageItem(ChatMessageViewHolder v, RcsMessage message) {

        View layout = v.getViewContainer();
        View msg_layout = layout.findViewById(R.id.chat_generic_message);
        AppCompatTextView content_layout = msg_layout.findViewById(R.id.chat_generic_message_text);
        int link_color;
        int txt_color;
        int bg_res;
        if (v.getItemViewType() == ChatMessageViewHolder.ITEM_TYPE_GENERIC_CHAT_MSG_IN) {
            setupSenderInfo(layout, message);
            link_color = ContextCompat.getColor(mContext, R.color.received_message_hyperlink);
            txt_color = ContextCompat.getColor(mContext, R.color.received_message_text);
            bg_res = R.drawable.bg_incoming_chat_bubble;
        } else {
            AppCompatImageView status_img = layout.findViewById(R.id.chat_message_status_image_view);
            status_img.setImageResource(getDeliveryStatusIconId(message.getSendingState()));
            link_color = ContextCompat.getColor(mContext, R.color.sent_message_hyperlink);
            txt_color = ContextCompat.getColor(mContext, R.color.sent_message_text);
            bg_res = R.drawable.bg_outgoing_chat_bubble;
        }

        View message_bg = msg_layout.findViewById(R.id.chat_generic_message_inner);
        // The background goes on the inner view rather than the outer message container, which
        // stays unstyled.
        message_bg.setBackgroundResource(bg_res);

        content_layout.setLinkTextColor(link_color);
        content_layout.setTextColor(txt_color);
        content_layout.setText(message.getBody());

        // Must come after setText, because Linkify scans the text currently in the view. It turns
        // only web URLs into clickable spans, drawn in the link colour set above.
        Linkify.addLinks(content_layout, Linkify.WEB_URLS);
    }


    /**
     * Sets only the file type label of an upload or download progress row, from
     * ConversationUtils.getMessageBody.
     */
    private void setupFileProgressItem(ChatMessageViewHolder v, RcsMessage message) {

        View layout = v.getViewContainer();

        View view = layout.findViewById(R.id.chat_generic_file_progress);
        AppCompatTextView type = view.findViewById(R.id.file_type_indicator);
        type.setText(ConversationUtils.getMessageBody(mContext, message));
    }

    /**
     * Builds confirm and retry rows for uploads and downloads. Both retry types get the refresh
     * icon with the tap-to-retry hint. Both confirm types get the download icon with the
     * tap-to-download hint.
     */
    private void setupFileActionItem(ChatMessageViewHolder v, RcsMessage message) {
        View layout = v.getViewContainer();

        View container = layout.findViewById(R.id.chat_generic_confirm_file);
        AppCompatTextView type = container.findViewById(R.id.file_type_indicator);
        type.setText(ConversationUtils.getMessageBody(mContext, message));

        AppCompatImageView action_img = container.findViewById(R.id.file_action_image);
        AppCompatTextView action_hint = container.findViewById(R.id.file_action_hint);
        if (v.getItemViewType() == ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_UL_RETRY ||
            v.getItemViewType() == ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_DL_RETRY) {
            action_img.setImageResource(R.drawable.ic_refresh_white_24dp);
            action_hint.setText(R.string.label_ft_tap_to_retry);
        } else {
            action_img.setImageResource(R.drawable.ic_file_download_white_24dp);
            action_hint.setText(R.string.label_ft_tap_to_download);
        }

    }

    /**
     * Only the time of day is shown, formatted by DateUtils for the device settings; the date
     * comes from section headers.
     */
    private void setupTimestampItem(final ChatMessageViewHolder v, final RcsMessage m) {
        View layout = v.getViewContainer();

        AppCompatTextView ts = layout.findViewById(R.id.chat_message_timestamp);
        ts.setText(DateUtils.formatDateTime(mContext, m.getTime(), DateUtils.FORMAT_SHOW_TIME));
    }

    // Show or hide incoming sender info
    private void setupSenderInfo(final View v, final RcsMessage m) {
        // In one-to-one chats the line is hidden. In group chats it shows the display name found
        // for the sender's number.
        AppCompatTextView sender_layout = v.findViewById(R.id.chat_message_incoming_sender_text_view);
        if (mIsGroupChat) {
            sender_layout.setVisibility(View.VISIBLE);
            sender_layout.setText(getSenderInfo(m.getSender()));
        } else {
            sender_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a sender number to a display name through the native contact matched by ContactAccess.
     */
    private String getSenderInfo(String senderMsisdn) {

        Contact sender = ContactAccess.getInstance().getNativeContactByNumber(senderMsisdn);

        return sender.getDisplayName();
    }


    /**
     * Position-based access to the dataset, used by getItemViewType, getItemId and every click and
     * menu handler.
     */
    RcsMessage getItem(int index) {
        return mConversationDataset.getItem(index);
    }


    /**
     * True only for file transfers whose state is waiting for size confirmation; every other
     * message gives false.
     */
    boolean messageNeedsSizeConfirmation(int index) {
        RcsMessage msg = getItem(index);
        return (msg.isFileTransfer() &&
                msg.getFileTransferState() == MessageTransferState.RCS_FT_STATE_NEED_SIZE_CONFIMATION);
    }


    /**
     * Looks the message up by database id, so the answer still reaches the same message if
     * positions shift while a dialog is open. An unknown id is only logged.
     */
    void confirmFileTransfer(long id, boolean accept) {
        RcsMessage msg = mConversationDataset.getById(id);
        if (msg != null) {
            msg.ft.confirmSize(accept);
        } else {
            Log.e(DTAG, "confirmFileTransfer no such message " + id);
        }
    }


    /**
     * Replaces both values together; the next context menu uses them for the forwarding check.
     */
    void setContactItems(Contact contactItem, List<Contact> contactList) {
        mContactItem = contactItem;
        mContactList = contactList;
    }


    /**
     * Unsent and pending share the pending icon. A state not listed is logged and keeps the
     * displayed icon as the default. For example SENT gives ic_message_status_sent, and FAILED
     * gives ic_message_status_failed.
     */
    private static int getDeliveryStatusIconId(final MessageSendingState sendingState) {
        int id = R.drawable.ic_message_status_displayed;

        switch (sendingState) {
        case RCS_MESSAGE_STATE_UNSENT:
        case RCS_MESSAGE_STATE_PENDING:
            id = R.drawable.ic_message_status_pending;
            break;
        case RCS_MESSAGE_STATE_SENT:
            id = R.drawable.ic_message_status_sent;
            break;
        case RCS_MESSAGE_STATE_DELIVERED:
            id = R.drawable.ic_message_status_delivered;
            break;
        case RCS_MESSAGE_STATE_DISPLAYED:
            id = R.drawable.ic_message_status_displayed;
            break;
        case RCS_MESSAGE_STATE_FAILED:
            id = R.drawable.ic_message_status_failed;
            break;
        default:
            Log.w(DTAG, "getDeliveryStatusIconId default: " + sendingState);
            break;
        }
        return id;
    }


    /**
     * Outgoing and incoming calls get a text with the call type and a formatted duration. Missed,
     * rejected, busy and failed calls get only the call type. Any other log state returns null.
     */
    private static String getVoipCallStatusText(Context context, RcsMessage message) {
        String callString = context.getString(R.string.msg_message_log_call_type_voip);
        String stateText = null;

        switch (message.getLogState()) {
        case RCS_LOG_STATE_OUTGOING:
            stateText = context.getString(R.string.msg_message_log_outgoing, callString,
                                          formatCallDuration(message.getDuration()));
            break;
        case RCS_LOG_STATE_INCOMING:
            stateText = context.getString(R.string.msg_message_log_incoming, callString,
                                          formatCallDuration(message.getDuration()));
            break;
        case RCS_LOG_STATE_MISSED:
            stateText = context.getString(R.string.msg_message_log_missed, callString);
            break;
        case RCS_LOG_STATE_REJECTED:
            stateText = context.getString(R.string.msg_message_log_rejected, callString);
            break;
        case RCS_LOG_STATE_BUSY:
            stateText = context.getString(R.string.msg_message_log_busy, callString);
            break;
        case RCS_LOG_STATE_FAILED:
            stateText = context.getString(R.string.msg_message_log_failed, callString);
            break;
        default:
            break;
        }
        return stateText;
    }


    /**
     * Treats the value as whole seconds, and negative values become zero. Example: 3725 gives 1
     * hour, 2 minutes and 5 seconds, so "1:02:05". 125 gives "02:05", and -5 gives "00:00".
     */
    private static String formatCallDuration(long callDuration) {
        if (callDuration < 0) {
            callDuration = 0;
        }
        int hours = (int)(callDuration / 3600);
        int minutes = (int)((callDuration % 3600) / 60);
        int seconds = (int)(callDuration % 60);
        String time;
        if (hours > 0) {
            time = String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            time = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
        return time;
    }

    /**
     * A transfer waiting for acceptance is accepted directly. One waiting for size confirmation
     * opens the warning dialog, which gets this adapter, the database id and whether the message
     * is own.
     */
    private void handleConfirmation(int position) {
        RcsMessage msg = getItem(position);

        if (msg.getFileTransferState() == MessageTransferState.RCS_FT_STATE_NEED_ACCEPTANCE) {
            msg.ft.accept();
        }

        if (msg.getFileTransferState() == MessageTransferState.RCS_FT_STATE_NEED_SIZE_CONFIMATION) {
            ConversationDialogs.showFileTransferSizeWarningDialog(mContext, this, msg.dbId(), msg.isOwn());
        }
        else {
            Log.w(DTAG, "handleConfirmation unhandled FT state " + msg.getFileTransferState());
        }
    }

    /**
     * Cancels the running upload or download for the tapped row.
     */
    private void handleCancel(int position) {
        RcsMessage msg = getItem(position);

        msg.ft.cancel();
    }

    /**
     * Own messages are sent again as a whole, while incoming ones reload only the file transfer.
     */
    private void handleRetry(int position) {
        RcsMessage msg = getItem(position);

        if (msg.isOwn()) {
            msg.resend();
        } else {
            msg.ft.reload();
        }
    }


    /** This is where the user clicks an item with an open and close action */
    private void onChatItemClick(final int position) {
        // Passes only file transfers and location messages. Of these, own messages or completed
        // transfers go on. Example: a half-finished incoming image returns at the second check,
        // and a plain text message returns at the first.
        RcsMessage msg = getItem(position);

        MessageType messageType = msg.getType();
        Log.d(DTAG, "onChatItemClick state: " + msg.getFileTransferState() + " type: " + msg.getFileType() +
              " fn: " + msg.getFileName());

        // Allow opening only for completed transfers or sent messages
        if (!msg.isFileTransfer() && messageType != MessageType.RCS_MESSAGE_TYPE_LOCATION) {
            return;
        }

        if (! (msg.isOwn() || msg.getFileTransferState() == MessageTransferState.RCS_FT_STATE_COMPLETED) ) {
            return;
        }

        if (messageType == MessageType.RCS_MESSAGE_TYPE_LOCATION) {

            // Builds a geo URI, adding the address as an encoded query when there is one. Example:
            // 60.17, 24.94 and "Main St 1" give "geo:60.17,24.94?q=Main%20St%201".
            double lat = msg.getLatitude();
            double lon = msg.getLongitude();

            String addr_str = msg.getLocationAddress();
            String addr_q = "";
            if (addr_str != null) {
                addr_q = "?q=" + Uri.encode(addr_str);
            }

            Uri googleMapsIntentUri = Uri.parse("geo:" + lat + "," + lon + addr_q);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, googleMapsIntentUri);
            // The intent is limited to one maps package. When no activity resolves, the tap does
            // nothing.
            mapIntent.setPackage("com.google.android.apps.maps");

            if (mapIntent.resolveActivity(mContext.getPackageManager()) != null) {
                mContext.startActivity(mapIntent);
            }
        } else {
            if (msg.getFileName() != null) {
                if (messageType == MessageType.RCS_MESSAGE_TYPE_VOICE) {
                    // A tap on the voice message that is playing stops it. Any other tap stops
                    // current playback first and then plays this file, so at most one message
                    // plays through this player.
                    VoiceMessagePlayer player = VoiceMessagePlayer.getInstance();

                    if (player.isPlaying() && msg.getFileName().equals(player.getFilename())) {
                        player.stop();
                    } else {
                        player.stop();
                        player.play(msg.getFileName());
                    }
                } else {
                    // Other files are opened through a content URI from FileUtils, with the MIME
                    // type guessed from the file name. A null URI ends the tap silently.
                    Uri fileUri = FileUtils.getUriForFile(mContext, msg.getFileName());

                    if (fileUri != null) {
                        Intent fileIntent = new Intent(Intent.ACTION_VIEW);
                        fileIntent.setDataAndType(fileUri, RcsMimeUtils.guessMimeType(msg.getFileName()));
                        // Grants the receiving app read access to the content URI; without it the
                        // viewer could not open the file.
                        fileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        if (fileIntent.resolveActivity(mContext.getPackageManager()) != null) {
                            Log.v(DTAG, "onChatItemClick - starting activity with file path " + fileIntent.getData() + " and MIME type " + fileIntent.getType());
                            mContext.startActivity(fileIntent);
                        } else {
                            Log.e(DTAG, "onChatItemClick could not resolve intent for " + fileUri);
                        }
                    }
                }
            } else {
                Log.e(DTAG, "onChatItemClick else filename: " + msg.getFileName() + " body: " + msg.getBody());
            }
        }
    }


    /**
     * File messages choose the icon by file type, with generic and unknown file types getting the
     * attachment icon. Image share, voice and location have fixed icons. Any other message type is
     * logged and gets the attachment icon.
     */
    private int getImageResourceForMessage(RcsMessage msg) {
        switch (msg.getType()) {
            case RCS_MESSAGE_TYPE_FILE:
                switch (msg.getFileType()) {
                    case RCS_MESSAGE_FILE_TYPE_IMAGE:
                        return R.drawable.ic_photo_white_36px;
                    case RCS_MESSAGE_FILE_TYPE_AUDIO:
                        return R.drawable.ic_audiotrack_white_36px;
                    case RCS_MESSAGE_FILE_TYPE_VIDEO:
                        return R.drawable.ic_movie_white_36px;
                    case RCS_MESSAGE_FILE_TYPE_GENERIC:
                    default:
                        return R.drawable.ic_attachment_white_36px;
                }
            case RCS_MESSAGE_TYPE_IMAGE_SHARE:
                return R.drawable.ic_photo_white_36px;
            case RCS_MESSAGE_TYPE_VOICE:
                return R.drawable.ic_audiotrack_white_36px;
            case RCS_MESSAGE_TYPE_LOCATION:
                return R.drawable.ic_place_white_36px;
            default:
                Log.w(DTAG, "getImageResourceForMessage unknown type: " + msg.getType() + " name: " + msg.getFileName() + " body " + msg.getBody());
                return R.drawable.ic_attachment_white_36px;
        }
    }


    /**
     * Shows the outgoing wrapper and hides the incoming and info parts, then styles the text
     * bubble and hides the image by default. After that it sets the time and dispatches on the
     * message type.
     */
    private void constructOutgoingMessage(RcsMessage message, View view) {
        View contentParent = view.findViewById(R.id.chat_message_outgoing_wrapper);
        contentParent.setVisibility(View.VISIBLE);
        view.findViewById(R.id.chat_message_incoming_wrapper).setVisibility(View.GONE);
        view.findViewById(R.id.chat_message_info_wrapper).setVisibility(View.GONE);

        ImageView statusImage = view.findViewById(R.id.chat_message_status_image_view);

        MessageSendingState sendingState = message.getSendingState();
        // In group chats only a failed message gets an icon here. One-to-one chats show the icon
        // for every state.
        if (!mIsGroupChat || sendingState == MessageSendingState.RCS_MESSAGE_STATE_FAILED) {
            statusImage.setImageResource(getDeliveryStatusIconId(sendingState));
        }

        TextView messageText = contentParent.findViewById(R.id.chat_message_text);
        messageText.setBackgroundResource(R.drawable.bg_outgoing_chat_bubble);
        messageText.setTextColor(ContextCompat.getColor(mContext, R.color.sent_message_text));
        View imageView = contentParent.findViewById(R.id.chat_message_image_image);
        imageView.setVisibility(View.GONE);

        TextView messageTime = view.findViewById(R.id.chat_message_outgoing_time_text_view);
        messageTime.setText(DateUtils.formatDateTime(mContext, message.getTime(), DateUtils.FORMAT_SHOW_TIME));


        // File messages fill the wrapper content. Call and chat event messages hide both wrappers
        // again and show the info row. Any other type is logged and shown as plain text.
        MessageType messageType = message.getType();
        switch (messageType) {
            case RCS_MESSAGE_TYPE_FILE:
                constructFileMessage(message, contentParent);
                break;
            case RCS_MESSAGE_TYPE_CALL:
                constructCallMessage(message, view);
                break;
            case RCS_MESSAGE_TYPE_CHAT_EVENT:
                constructChatEventMessage(message, view);
                break;
            default:
                Log.e(DTAG, "Handling message type " + messageType + " as a text message");
                messageText.setText(message.getBody());
                messageText.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * Mirror of constructOutgoingMessage for received messages, with no delivery icon. The same
     * type dispatch follows.
     */
    private void constructIncomingMessage(RcsMessage message, View view) {
        View contentParent = view.findViewById(R.id.chat_message_incoming_wrapper);
        view.findViewById(R.id.chat_message_outgoing_wrapper).setVisibility(View.GONE);
        contentParent.setVisibility(View.VISIBLE);

        TextView messageTime = view.findViewById(R.id.chat_message_incoming_time_text_view);
        messageTime.setText(DateUtils.formatDateTime(mContext, message.getTime(), DateUtils.FORMAT_SHOW_TIME));

        TextView sender = view.findViewById(R.id.chat_message_incoming_sender_text_view);
        // The sender name is always filled, but it is visible only in group chats.
        sender.setVisibility(mIsGroupChat ? View.VISIBLE : View.GONE);
        sender.setText(getSenderInfo(message.getSender()));

        View imageView = contentParent.findViewById(R.id.chat_message_image_image);
        imageView.setVisibility(View.GONE);
        view.findViewById(R.id.chat_message_info_wrapper).setVisibility(View.GONE);

        TextView messageText = contentParent.findViewById(R.id.chat_message_text);
        messageText.setBackgroundResource(R.drawable.bg_incoming_chat_bubble);
        messageText.setTextColor(ContextCompat.getColor(mContext, R.color.received_message_text));

        MessageType messageType = message.getType();
        switch (messageType) {
            case RCS_MESSAGE_TYPE_FILE:
                constructFileMessage(message, contentParent);
                break;
            case RCS_MESSAGE_TYPE_CALL:
                constructCallMessage(message, view);
                break;
            case RCS_MESSAGE_TYPE_CHAT_EVENT:
                constructChatEventMessage(message, view);
                break;
            default:
                Log.e(DTAG, "Handling message type " + messageType + " as a text message");
                messageText.setText(message.getBody());
                messageText.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * Starts with the text hidden and the picture showing the type icon tinted black. It then sets
     * the wrapper background and either loads a thumbnail or shows the body text.
     */
    private void constructFileMessage(RcsMessage message, View contentView) {

        TextView messageText = contentView.findViewById(R.id.chat_message_text);
        ImageView picture = contentView.findViewById(R.id.chat_message_image_image);
        messageText.setVisibility(View.GONE);


        // Only images and videos can get a decoded thumbnail in place of the type icon.
        boolean vid_or_img = (message.getFileType() == MessageFileType.RCS_MESSAGE_FILE_TYPE_IMAGE ||
                              message.getFileType() == MessageFileType.RCS_MESSAGE_FILE_TYPE_VIDEO);
        picture.setVisibility(View.VISIBLE);

        int bg_resource_id = 0;
        picture.setImageResource(getImageResourceForMessage(message));
        picture.setColorFilter(Color.BLACK);

        MessageTransferState ftState = message.getFileTransferState();

        // Only unfinished incoming transfers get a bubble background
        if (!message.isOwn() && ftState != MessageTransferState.RCS_FT_STATE_COMPLETED) {
            if (message.isOwn()) {
                bg_resource_id = R.drawable.bg_outgoing_chat_bubble;
            } else {
                bg_resource_id = R.drawable.bg_incoming_chat_bubble;
            }
        }

        // The wrapper id depends on direction. A background id of zero clears any background, so
        // own messages and completed transfers show no bubble.
        View wrapper = contentView.findViewById(message.isOwn() ? R.id.chat_message_outgoing_text_wrapper
                                                                : R.id.chat_message_incoming_text_wrapper);
        if (wrapper != null) {
            wrapper.setBackgroundResource(bg_resource_id);
        } else {
            Log.w(DTAG, "constructFileMessage NULL wrapper");
        }

        // Thumbnails load only for own or completed images and videos. A cache hit is set at once.
        // Otherwise a ChatBitmapWorker decodes the file, bounded by the picture's maximum width,
        // and stores the result in the shared cache.
        if (vid_or_img && (message.isOwn() || ftState == MessageTransferState.RCS_FT_STATE_COMPLETED)) {
            Bitmap bm = mImageCache.getBitmap(message.getFileName());
            if (bm != null) {
                ChatBitmapWorker.setBitmap(picture, bm);
            } else {
                ChatBitmapWorker task = new ChatBitmapWorker(picture, mImageCache, message.getFileName());
                task.execute(picture.getMaxWidth());
            }
        }
        else {
            // Every case that reaches here shows the text label. Non-image files pass the first
            // test. Images reach this branch only when incoming and not completed, which the
            // second test matches. Example: an incoming video still downloading shows its label
            // next to the type icon.
            if (message.getFileType() != MessageFileType.RCS_MESSAGE_FILE_TYPE_IMAGE || !message.isOwn() && ftState != MessageTransferState.RCS_FT_STATE_COMPLETED && message.getFileType() == MessageFileType.RCS_MESSAGE_FILE_TYPE_IMAGE) {
                messageText.setText(ConversationUtils.getMessageBodyText(mContext, message));
                messageText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Replaces the chat bubble with the centred info row holding the call status text and time.
     * The delivery icon is hidden for call entries.
     */
    private void constructCallMessage(RcsMessage message, View view) {
        view.findViewById(R.id.chat_message_outgoing_wrapper).setVisibility(View.GONE);
        view.findViewById(R.id.chat_message_incoming_wrapper).setVisibility(View.GONE);
        view.findViewById(R.id.chat_message_info_wrapper).setVisibility(View.VISIBLE);

        TextView messageText = view.findViewById(R.id.chat_message_info_text_view);
        messageText.setText(getVoipCallStatusText(mContext, message));
        messageText.setVisibility(View.VISIBLE);

        TextView messageTime = view.findViewById(R.id.chat_message_info_time_text_view);
        messageTime.setText(DateUtils.formatDateTime(mContext, message.getTime(), DateUtils.FORMAT_SHOW_TIME));
        messageTime.setVisibility(View.VISIBLE);

        view.findViewById(R.id.chat_message_status_image_view).setVisibility(View.GONE);
    }

    /**
     * An empty body means the local user joined or left. Otherwise the body holds the member's
     * number, which is resolved to a display name. Other event types set no text here, but the
     * info row is still shown.
     */
    private void constructChatEventMessage(RcsMessage message, View view) {
        view.findViewById(R.id.chat_message_outgoing_wrapper).setVisibility(View.GONE);
        view.findViewById(R.id.chat_message_incoming_wrapper).setVisibility(View.GONE);

        TextView messageText = view.findViewById(R.id.chat_message_info_text_view);

        ChatEventType chatEventType = message.getChatEventType();
        String who = message.getBody();

        if (chatEventType == ChatEventType.RCS_CHAT_EVENT_JOIN) {
            if (TextUtils.isEmpty(who)) {
                messageText.setText(R.string.msg_message_event_you_have_joined);
            } else {
                messageText.setText(mContext.getString(R.string.msg_message_event_contact_has_joined, getSenderInfo(message.getBody())));
            }
        } else if (chatEventType == ChatEventType.RCS_CHAT_EVENT_LEAVE) {
            if (TextUtils.isEmpty(who)) {
                messageText.setText(R.string.msg_message_event_you_have_left);
            } else {
                messageText.setText(mContext.getString(R.string.msg_message_event_contact_has_left, getSenderInfo(message.getBody())));
            }
        }

        messageText.setVisibility(View.VISIBLE);
        view.findViewById(R.id.chat_message_info_wrapper).setVisibility(View.VISIBLE);
    }


    // -----------------------------------------------------------------------------------------------------------

    @Override
    public void onChatMessageClick(final int viewType, final int viewPosition) {

        // Text, voice and location messages, and any click made while write permission is held,
        // act at once. Other types are wrapped so they run through the fragment's permission
        // request.
        if (Permissions.hasWritePermissions() ||
            (getItem(viewPosition).getType() == MessageType.RCS_MESSAGE_TYPE_LOCATION) ||
            viewType == ChatMessageViewHolder.ITEM_TYPE_GENERIC_CHAT_MSG_OUT ||
            viewType == ChatMessageViewHolder.ITEM_TYPE_GENERIC_CHAT_MSG_IN ||
            viewType == ChatMessageViewHolder.ITEM_TYPE_VOICEMESSAGE_IN ||
            viewType == ChatMessageViewHolder.ITEM_TYPE_VOICEMESSAGE_OUT) {
            // If we have permission, or for text, voice or location messages, do the action directly
            switch (viewType) {
            // The original layout and finished file rows open their content. Text and voice rows
            // go to the same handler, which opens locations and toggles voice playback.
            case ChatMessageViewHolder.ITEM_TYPE_ANY_ELSE:
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_IN:
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_OUT:
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_CHAT_MSG_OUT:
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_CHAT_MSG_IN:
            case ChatMessageViewHolder.ITEM_TYPE_VOICEMESSAGE_IN:
            case ChatMessageViewHolder.ITEM_TYPE_VOICEMESSAGE_OUT:
                onChatItemClick(viewPosition);
                return;
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_DL_CONFIRM:
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_UL_CONFIRM:
                handleConfirmation(viewPosition);
                return;
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_DL_PROGRESS:
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_UL_PROGRESS:
                handleCancel(viewPosition);
                return;
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_DL_RETRY:
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_UL_RETRY:
                handleRetry(viewPosition);
                return;
            default:
                Log.e(DTAG, "onChatMessageClick default type: " + viewType + " pos: " + viewPosition);
                return;
            }
        } else {

            // Need to get permission
            Runnable action = null;
            // The same mapping as the direct branch, but each action is wrapped in a Runnable that
            // keeps the clicked position.
            switch (viewType) {
            case ChatMessageViewHolder.ITEM_TYPE_ANY_ELSE:
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_IN:
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_OUT:
                action = new Runnable() {
                    @Override
                    public void run() {
                        Log.d(DTAG, "onChatMessageClick pos - click");
                        onChatItemClick(viewPosition);
                    }
                };
                break;
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_DL_CONFIRM:
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_UL_CONFIRM:
                action = new Runnable() {
                    @Override
                    public void run() {
                        Log.d(DTAG, "onChatMessageClick pos - confirm");
                        handleConfirmation(viewPosition);
                    }
                };
                break;
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_DL_PROGRESS:
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_UL_PROGRESS:
                action = new Runnable() {
                    @Override
                    public void run() {
                        Log.d(DTAG, "onChatMessageClick pos - cancel");
                        handleCancel(viewPosition);
                    }
                };
                break;
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_DL_RETRY:
            case ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_UL_RETRY:
                action = new Runnable() {
                    @Override
                    public void run() {
                        Log.d(DTAG, "onChatMessageClick pos - retry");
                        handleRetry(viewPosition);
                    }
                };
                break;
            }
            // Hands the wrapped action to the fragment, which asks for storage permission.
            mFragment.requestPermissions(action);
        }
    }

    @Override
    public void onCreateChatMessageMenu(ContextMenu menu, int viewType, int viewPosition) {

        // Each item passes the row position as its order value. All items therefore share one
        // order and appear in the order added, and each menu item carries the position.
        RcsMessage message = getItem(viewPosition);

        // Resend is offered for a failed send or for an upload waiting for retry.
        if (message.getSendingState() == MessageSendingState.RCS_MESSAGE_STATE_FAILED ||
            viewType == ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_UL_RETRY) {
            // Failed send, offer re-send
            menu.add(Menu.NONE, ChatFragment.CONTEXT_MENU_ITEM_RESEND_MESSAGE_ID, viewPosition,
                     mContext.getString(R.string.msg_chat_message_menu_resend));
        }

        // Retry is offered only for downloads waiting for retry.
        if (viewType == ChatMessageViewHolder.ITEM_TYPE_GENERIC_FT_DL_RETRY) {
            // Failed FT, offer retry
            menu.add(Menu.NONE, ChatFragment.CONTEXT_MENU_ITEM_RETRY_FT_ID, viewPosition,
                     mContext.getString(R.string.msg_chat_message_menu_retry));
        }


        // Forwarding needs some other contact to forward to
        if (mContactList != null && (!mContactList.contains(mContactItem) || mContactList.size() > 1)) {
            menu.add(Menu.NONE, ChatFragment.CONTEXT_MENU_ITEM_FORWARD_MESSAGE_ID, viewPosition,
                     mContext.getString(R.string.msg_chat_message_menu_forward));
        }

        // Delete is added for every message.
        menu.add(Menu.NONE, ChatFragment.CONTEXT_MENU_ITEM_DELETE_MESSAGE_ID, viewPosition,
                 mContext.getString(R.string.msg_chat_message_menu_delete));

        // Copy is offered only for plain text messages.
        if (message.getType() == MessageType.RCS_MESSAGE_TYPE_TEXT) {
            menu.add(0, 6,
                     viewPosition, mContext.getString(R.string.msg_chat_message_menu_copy));
        }
    }
}
