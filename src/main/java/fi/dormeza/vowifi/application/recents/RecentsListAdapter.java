package fi.dormeza.vowifi.application.recents;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fi.dormeza.rcssdk.RcsConversation;
import fi.dormeza.rcssdk.RcsLogDataset;
import fi.dormeza.rcssdk.RcsMessage;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.contacthandling.Contact;
import fi.dormeza.vowifi.application.contacthandling.ContactAccess;
import fi.dormeza.vowifi.application.contacthandling.ContactBadge;
import fi.dormeza.vowifi.application.engine.NotificationEngine;
import fi.dormeza.vowifi.application.messaging.ChatActivity;
import fi.dormeza.vowifi.application.utils.TimeFormatter;

import java.util.Comparator;
import java.util.Date;

/**
 * Class for managing the conversation list.
 *
 */
class RecentsListAdapter extends ArrayAdapter<RcsLogDataset.RcsLogEntry> {

    private static final String    DTAG                    = "RecentsListAdapter";

    /*Context Menu ids:*/

    // Delete conversation.
    private static final int    LOGS_CTX_MENU_DELETE_CONVO    = 3;

    // Show contact or add contact.
    private static final int    LOGS_CTX_MENU_SHOW_OR_ADD    = 4;


    // Comparator to sort the list in order from the newest to the last changed conversation.
    private static final Comparator<RcsLogDataset.RcsLogEntry> COMPARATOR = new Comparator<RcsLogDataset.RcsLogEntry>() {
        @Override
        public int compare(RcsLogDataset.RcsLogEntry s1, RcsLogDataset.RcsLogEntry s2) {
            /*Reverse order. */
            return s2.getDate().compareTo(s1.getDate());
        }
    };

    // Badge with contact image or text.
    private ContactBadge mBadge;

    /**
     * Simple ArrayAdapter constructor defining its attributes.
     *
     * @param context  context
     * @param resource resource
     */
    RecentsListAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * Overridden ArrayAdapter method used to define fields and buttons of every item.
     *
     * @param position    list position
     * @param convertView the old view to reuse
     * @param parent      parent ViewGroup
     * @return View on specified position (contains fields of conversation list item)
     */
    @Override
    @NonNull
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        // Inflate the layout only if null.
        if (convertView == null) {
            // The inflated row is not attached here; the ListView attaches it, so attachToRoot
            // must stay false.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.recents_list_item, parent, false);
        }
        // A new badge is built on every call because a recycled view may belong to any earlier
        // position; the field always refers to the row being bound now.
        mBadge = new ContactBadge(convertView.findViewById(R.id.log_list_avatar_holder), getContext());
        RcsLogDataset.RcsLogEntry entry = getItem(position);
        // A null entry leaves a recycled view showing whatever row it last displayed.
        if (entry == null) {
            Log.e(DTAG, "getView - NULL log entry");
            return convertView;
        }
        RcsConversation conversation = entry.getConversation();
        if (conversation == null) {
            Log.e(DTAG, "getView - NULL conversation");
            return convertView;
        }
        RcsMessage message = entry.getLastMessage();
        // Only a count above zero switches title and preview to bold.
        boolean unreadMsgs = entry.getUnreadMessagesCount() > 0;
        setupTitleText(convertView, conversation, unreadMsgs);
        setupPreviewText(convertView, message, conversation.isGroupChat(), unreadMsgs);
        setupTimestampText(convertView, entry.getDate());
        // Set the tag to the conversation that corresponds to this list item.
        convertView.setTag(conversation);
        // Listeners are set last and on every bind, replacing those left from the recycled row's
        // old position.
        setButtonListeners(convertView, conversation, position);

        return convertView;
    }

    /**
     * Overridden ArrayAdapter method used to sort the list when it changes and refresh the view.
     * The automatic notification is disabled while sorting, and the list is updated by hand.
     */
    @Override
    public void notifyDataSetChanged() {
        // Without this, sort() would notify by itself and notifyDataSetChanged() would run again
        // and recurse.
        setNotifyOnChange(false); // Temporarily disable the automatic notification.
        sort(COMPARATOR); // Sort the list and do not notify on changes.
        // The single real notification happens here, once the list is already sorted.
        super.notifyDataSetChanged();
        // Turned back on so later add() or remove() calls notify and sort again.
        setNotifyOnChange(true); // Enable the automatic notification afterwards.
    }

    /**
     * Setting up title of the conversation preview.
     * It is the title (contact name or group title/subject).
     *
     * @param logView     list item view
     * @param conversation conversation instance
     * @param unreadMsgs   whether conversation has unread messages or not.
     */
    private void setupTitleText(View logView, RcsConversation conversation, boolean unreadMsgs) {
        TextView title_text = logView.findViewById(R.id.conversation_title_text);
        if (conversation.isGroupChat()) {
            // A null or empty subject falls back to the generic group chat label.
            if (conversation.getSubject() != null && (conversation.getSubject().length() > 0)) {
                title_text.setText(conversation.getSubject());
            } else {
                title_text.setText(getContext().getString(R.string.msg_log_entry_group_chat));
            }
            // Group chats use the group icon as badge.
            mBadge.setBadgeImage(R.drawable.ic_group_white_24dp, R.color.primary);
        } else {
            // Without a matching contact the badge keeps its last image and the title shows the
            // raw remote number.
            Contact contact = ContactAccess.getInstance().getNativeContactByNumber(conversation.getRemote());
            if (contact != null) {
                mBadge.setBadgeFromContact(contact);
                title_text.setText(contact.getDisplayName());
            } else {
                // If the contact is not found, use the phone number as title.
                title_text.setText(conversation.getRemote());
            }
        }
        title_text.setTypeface(null, unreadMsgs ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Setting up a preview text of the conversation list item.
     * It is the last message text (with sender in case of group chat).
     *
     * @param logView    list item view
     * @param message    message entry instance
     * @param groupChat  whether the conversation is group chat or not.
     * @param unreadMsgs whether conversation has unread messages or not.
     */
    private void setupPreviewText(View logView, RcsMessage message, boolean groupChat, boolean unreadMsgs) {
        TextView preview_text = logView.findViewById(R.id.conversation_preview_text);
        String sender = null;
        // There may be no last message.
        if (message != null) {
            RcsMessage.ChatEventType eventType = message.getChatEventType();
            // Sender is resolved from the contacts only for group messages from others that are
            // not join or leave events; otherwise it is "me", a joining or leaving member, or
            // stays null for one-to-one chats.
            if (!groupChat
                || //Only add sender to the body for group chats.
                message.getSender() == null //Content is marked as "me"
                || eventType == RcsMessage.ChatEventType.RCS_CHAT_EVENT_JOIN //Get member who joins
                || eventType == RcsMessage.ChatEventType.RCS_CHAT_EVENT_LEAVE //... or leaves.
                ) {
                if (message.getSender() == null) {
                    sender = getContext().getString(R.string.msg_log_entry_sender_me);
                } else if (eventType == RcsMessage.ChatEventType.RCS_CHAT_EVENT_LEAVE ||
                    eventType == RcsMessage.ChatEventType.RCS_CHAT_EVENT_JOIN) {
                    // Set the body's msisdn to sender's display name for participant join/leave.
                    Contact contact = ContactAccess.getInstance().getNativeContactByNumber(message.getBody());
                    sender = contact.getDisplayName();
                }
            } else {
                Contact contact = ContactAccess.getInstance().getNativeContactByNumber(message.getSender());
                sender = contact.getDisplayName();
            }
        }
        // No last message gives an empty preview.
        String body = "";
        if (message != null) {
            body = getMessageBodyText(message, sender);
        }
        preview_text.setText(body);
        preview_text.setTypeface(null, unreadMsgs ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Set time stamp after the conversation preview.
     *
     * @param logView list item view
     * @param date    conversation last message date instance
     */
    private void setupTimestampText(View logView, Date date) {
        TextView timestamp_text = logView.findViewById(R.id.conversation_timestamp_text);
        // The date is taken from the log entry, so it must not be null.
        String timestamp = TimeFormatter.formatMessageDate(date.getTime(), getContext());
        timestamp_text.setText(timestamp);
    }

    /**
     * Get conversation last message body text.
     *
     * @param message last message entry instance
     * @param sender  sender string to be added at the front
     * @return last message body string
     */
    private String getMessageBodyText(RcsMessage message, String sender) {
        String messageBody = "";
        String local_sender = sender;
        // Sender stays as a prefix for every type except chat events, which already put the name
        // inside their own text.
        switch (message.getType()) {
            case RCS_MESSAGE_TYPE_TEXT:
                messageBody = message.getBody();
                break;
            case RCS_MESSAGE_TYPE_CALL:
                messageBody = getContext().getString(R.string.msg_log_entry_ip_call);
                break;
            case RCS_MESSAGE_TYPE_FILE:
                messageBody = getContext().getString(R.string.msg_log_entry_file_share);
                break;
            case RCS_MESSAGE_TYPE_IMAGE_SHARE:
                // Currently preview cannot be shown.
                Log.w(DTAG, "getMessageBodyText unhandled image share message");
                // The body stays empty for image shares, so the preview shows only the sender
                // label, or nothing.
                break;
            case RCS_MESSAGE_TYPE_LOCATION:
                messageBody = getContext().getString(R.string.msg_log_entry_location_share);
                break;
            case RCS_MESSAGE_TYPE_VOICE:
                messageBody = getContext().getString(R.string.msg_log_entry_voice_message);
                break;
            case RCS_MESSAGE_TYPE_CHAT_EVENT: {
                RcsMessage.ChatEventType eventType = message.getChatEventType();
                // An empty body marks an event about the user, so no name is filled in.
                if (TextUtils.isEmpty(message.getBody())) {
                    // An empty body means the event concerns the user.
                    if (eventType == RcsMessage.ChatEventType.RCS_CHAT_EVENT_JOIN) {
                        messageBody = getContext().getString(R.string.msg_message_event_you_have_joined);
                    } else if (eventType == RcsMessage.ChatEventType.RCS_CHAT_EVENT_LEAVE) {
                        messageBody = getContext().getString(R.string.msg_message_event_you_have_left);
                    }
                } else {
                    if (eventType == RcsMessage.ChatEventType.RCS_CHAT_EVENT_JOIN) {
                        messageBody = getContext().getString(R.string.msg_log_entry_event_contact_has_joined, sender);
                    } else if (eventType == RcsMessage.ChatEventType.RCS_CHAT_EVENT_LEAVE) {
                        messageBody = getContext().getString(R.string.msg_log_entry_event_contact_has_left, sender);
                    }
                }
                // Clearing the prefix keeps the name from appearing twice, as in "Anna: Anna has
                // joined".
                local_sender = null;
            }
            break;
            default:
                Log.w(DTAG, "getMessageBodyText default reached with " + message.getType());
                // Unknown types fall back to the raw body so the preview is not left empty.
                messageBody = message.getBody();
                break;
        }
        if (local_sender != null) {
            // A one-to-one message from another party has a null sender and shows the body alone.
            return getContext().getString(R.string.msg_log_entry_message_label, sender, messageBody);
        }
        return messageBody;
    }

    /**
     * Set list item buttons listeners (background click listener for opening a conversation
     * and long click listener for showing the context menu.
     *
     * @param convertView  view of the list item
     * @param conversation conversation of the list item
     * @param position     position of the list item in the list
     */
    private void setButtonListeners(View convertView, RcsConversation conversation, final int position) {
        // Simple click listener will open the conversation (on background click, same as where the long click listens).
        View background = convertView.findViewById(R.id.logs_list_item);
        background.setClickable(true);
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // The conversation is looked up by position at click time, because the list may
                // have been sorted again since this row was bound.
                RcsConversation c = getConversation(position);
                if (c == null) {
                    Log.e(DTAG, "onClick - background NULL conversation " + position);
                    return;
                }
                onItemBackgroundClick(c);
            }
        });

        // Set the context menu to appear on long click.
        background.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                Log.d(DTAG, "onCreateContextMenu");
                RcsConversation c = getConversation(position);
                if (c == null) {
                    Log.e(DTAG, "onCreateContextMenu NULL conversation " + position);
                    return;
                }
                if (!c.isGroupChat()) {
                    Contact contact = ContactAccess.getInstance().getNativeContactByNumber(c.getRemote());
                    // An empty lookup key means the number is not in the phone contacts, so the
                    // menu offers to add it.
                    if (contact.getLookupKey().isEmpty()) {
                        // The list position is passed as the item order so handleContextMenuClick
                        // can get it back as "order".
                        menu.add(Menu.NONE, LOGS_CTX_MENU_SHOW_OR_ADD, position,
                            getContext().getString(R.string.label_context_menu_add_to_contacts));
                    } else {
                        menu.add(Menu.NONE, LOGS_CTX_MENU_SHOW_OR_ADD, position,
                            getContext().getString(R.string.label_context_menu_view_contact));
                    }
                }
                menu.add(Menu.NONE, LOGS_CTX_MENU_DELETE_CONVO, position,
                    getContext().getString(R.string.msg_add_people_delete));
            }
        });

        // Clicking on the contact avatar will open the contact (it will be added if it doesn't exist).
        if (!conversation.isGroupChat()) {
            View cv = convertView.findViewById(R.id.log_list_avatar_holder);
            cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RcsConversation c = getConversation(position);
                    if (c == null) {
                        Log.e(DTAG, "onClick - avatar NULL conversation " + position);
                        return;
                    }
                    showOrCreateContact(getContext(), c);
                }
            });
        } else {
            View cv = convertView.findViewById(R.id.log_list_avatar_holder);
            cv.setOnClickListener(null);
            cv.setClickable(false);
        }
    }

    /**
     * Defines action on item background click.
     * It starts ChatActivity with selected conversation.
     *
     * @param c clicked conversation instance
     */
    private void onItemBackgroundClick(RcsConversation c) {
        Log.d(DTAG, "onItemBackgroundClick");
        Intent intent = new Intent(getContext(), ChatActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an open ChatActivity instead of stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The receiving activity reads the conversation by this exact extra key and the database
        // id.
        intent.putExtra("fi.rcshub.vowifimessaging.chat.CONVERSATION_DATABASE_ID", c.getDatabaseId());
        getContext().startActivity(intent);
    }

    /**
     * Defines action on item avatar click.
     * If contact exists it starts its native view activity, otherwise it starts create contact one
     *
     * @param c   context
     * @param cnv conversation instance
     */
    private void showOrCreateContact(Context c, RcsConversation cnv) {

        Log.d(DTAG, "onItemAvatarClick");
        Contact contact = ContactAccess.getInstance().getNativeContactByNumber(cnv.getRemote());
        // If the contact doesn't exist (not found in the phone contact list),
        // the native Android UI create contact activity will be shown (with number added).
        Intent i = contact.getViewIntent();
        if (i != null) {
            c.startActivity(i);
        } else {
            Log.e(DTAG, "onItemAvatarClick failed to start activity");
        }
    }

    /**
     * Called by the user of the adapter to handle context menu click.
     *
     * @param order  list view position
     * @param itemId id of the clicked context menu item
     * @return whether the handling was successful or not.
     */
    boolean handleContextMenuClick(int order, int itemId) {
        // "order" is the list position that was stored as the menu item order when the menu was
        // built.
        RcsConversation c = getConversation(order);
        if (c == null) {
            Log.e(DTAG, "handleContextMenuClick NULL conversation " + order);
            return false;
        }
        switch (itemId) {
            case LOGS_CTX_MENU_SHOW_OR_ADD:
                showOrCreateContact(getContext(), c);
                return true;
            case LOGS_CTX_MENU_DELETE_CONVO:
                // The notification is removed first, keyed by the database id as a string, while
                // the id can still be read from the conversation.
                NotificationEngine.removeNotificationWithId(Integer.toString(c.getDatabaseId()));
                c.delete();
                return true;
            default:
                Log.w(DTAG, "handleContextMenuClick Unknown item id " + itemId);
                return false;
        }
    }

    /**
     * Helper method to shorten the null pointer check.
     *
     * @param pos list item position
     * @return conversation instance of the conversation list item or NULL if item's conversation doesn't exist.
     */
    private RcsConversation getConversation(int pos) {
        // Returns null both for a missing entry and for an entry without a conversation, so
        // callers check only once.
        RcsLogDataset.RcsLogEntry e = getItem(pos);
        if (e == null) {
            Log.e(DTAG, "getConversation NULL entry " + pos);
            return null;
        }
        return e.getConversation();
    }

}
