/*
 * Turns events from the RCS useragent into Android notifications and handles taps on their
 * buttons. enableNotifications registers listeners for call state, registration state and message
 * log changes, plus a broadcast receiver for button intents; disableNotifications undoes this and
 * cancels the tracked notifications. Call and chat notifications share one static map from a
 * string key to an item holding a tag and a small integer id, and the button receiver looks items
 * up there to act on the call or conversation. Each notify path first gets its manager from
 * getNotificationManager, which on Android 8 and later creates the two channels. All state is
 * static, so the class acts as one process-wide instance.
 */
package fi.dormeza.vowifi.application.engine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;

import fi.dormeza.rcssdk.IRcsCall;
import fi.dormeza.rcssdk.IRcsUseragentState;
import fi.dormeza.rcssdk.RcsCall;
import fi.dormeza.rcssdk.RcsConversation;
import fi.dormeza.rcssdk.RcsLogDataset;
import fi.dormeza.rcssdk.RcsMessage;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.configuration.ApplicationSettings;
import fi.dormeza.vowifi.application.contacthandling.Contact;
import fi.dormeza.vowifi.application.contacthandling.ContactAccess;
import fi.dormeza.vowifi.application.contacthandling.ContactPhotoImageView;
import fi.dormeza.vowifi.application.contacthandling.ContactUtils;
import fi.dormeza.vowifi.application.engine.cm.ConnectionMethod;
import fi.dormeza.vowifi.application.ipcall.IpCallActivity;
import fi.dormeza.vowifi.application.messaging.ChatActivity;
import fi.dormeza.vowifi.application.utils.ConversationUtils;
import fi.dormeza.vowifi.application.utils.NetworkUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Has only static members. enableNotifications must run before events arrive, because the
 * listeners use mUserAgent without a null check.
 */
public class NotificationEngine {
    private static final String DTAG = "NotificationEngine";

    /**
     * Posted without a tag, so cancelWifiCallsAvailableNotification can cancel it by this id
     * alone, and only one such status notification exists at a time.
     */
    private static final int WIFI_CALLS_NOTIFICATION_ID = 20112016;

    /**
     * Reasons accepted by showWifiCallsAvailableNotification, each mapped to its own text; any
     * other value posts nothing.
     */
    private static final int WIFI_CALLS_ENABLED = 1;
    private static final int WIFI_CALLS_DISABLED = 2;
    private static final int WIFI_CALLS_POOR_WIFI = 3;

    // Notification buttons constants
    private static final int END_CALL_BUTTON_ID = 1;
    /**
     * Button ids form the last decimal digit of the call button request codes (item id times ten
     * plus button id), so each value must stay below 10 to keep the codes distinct.
     */
    private static final int ANSWER_CALL_BUTTON_ID = 2;
    private static final int REPLY_CHAT_BUTTON_ID = 3;
    private static final int LOUDSPEAKER_BUTTON_ID = 4;

    /**
     * Broadcast actions handled by NotificationButtonReceiver; enableNotifications registers the
     * receiver for both, and the button intents are limited to this package.
     */
    private static final String CHAT_NOTIFICATION_ACTION = "fi.dormeza.vowifi.application.engine.CHAT_NOTIFICATION_ACTION";
    /**
     * Extra keys for chat replies: the RemoteInput result key read back in handleChatAction, and
     * the conversation database id.
     */
    private static final String CHAT_NOTIFICATION_EXTRA_REPLY = "ChatReplyText";
    private static final String CHAT_NOTIFICATION_EXTRA_DB_ID = "DatabaseId";

    /**
     * Map key that getCallId returns for calls whose call id is null or empty, so all such calls
     * share one entry and one notification.
     */
    private static final String MAGIC_CONFERENCE_CALL_ID = "magic.conference.call.id.42";
    private static final String IP_CALL_NOTIFICATION_ACTION = "fi.dormeza.vowifi.application.engine.IP_CALL_NOTIFICATION_ACTION";
    /**
     * Extras on call button intents: which button was pressed and the map key of the call.
     */
    private static final String IP_CALL_NOTIFICATION_EXTRA_BUTTON_ID = "ButtonId";
    private static final String IP_CALL_NOTIFICATION_EXTRA_CALL_ID = "CallId";

    // Per-process value carried by the notification button intents and checked on receipt
    private static final String NOTIFICATION_EXTRA_TOKEN = "NotificationToken";
    /**
     * Generated once per process from a random UUID, so button intents on notifications posted by
     * an earlier process carry another value and onReceive drops them.
     */
    private static final String NOTIFICATION_TOKEN = UUID.randomUUID().toString();

    /**
     * A posted notification is identified by tag plus integer id, so each cancel must pass the
     * same tag and id that notify used.
     */
    private static final String VOIP_CALL_TAG = "VOIP_CALL";
    private static final String VOIP_CALL_MISSED_TAG = "VOIP_CALL_MISSED";
    private static final String CHAT_MESSAGE_TAG = "CHAT_MESSAGE";

    // These will be the IDs for Android Notification channels for
    // 'status icon type' and 'event type' notifications separately
    public static final String NOTIFICATION_CHANNEL_STATUS = "fi.rcshub.vowifimessaging.notification.status";
    /**
     * The event channel carries chat messages with vibration and a blue light; the status channel
     * carries calls, missed calls and the Wi-Fi status without sound.
     */
    private static final String NOTIFICATION_CHANNEL_EVENT = "fi.rcshub.vowifimessaging.notification.event";

    // Keep reference to active IP Call notifications
    private static class NotificationItem {
        /**
         * Chosen while the item is constructed, before it is put into mCallNotifications, so
         * getEmptyId returns the lowest id no stored item holds. The id is freed when
         * removeNotificationWithId drops the item.
         */
        private final int mId = getEmptyId();
        private final String mTag;
        /**
         * Set only for call items; the button receiver needs it to end the call or rebuild the
         * notification. Chat items leave it null.
         */
        RcsCall call;
        /**
         * Last built notification; removeNotificationWithId cancels the posted notification only
         * when this is set.
         */
        Notification notification;

        NotificationItem(String tag) {
            mTag = tag;
        }

        int getId() {
            return mId;
        }

        String getTag() {
            return mTag;
        }
    }

    /**
     * Non-null only between enableNotifications and disableNotifications; it blocks a second
     * enable and makes chat replies that arrive after disable only log.
     */
    private static RcsUseragent mUserAgent = null;
    private static RcsLogDataset mLogDataset = null;
    /**
     * Keyed by call id (see getCallId) for call items and by the conversation database id as a
     * decimal string for chat items, for example database id 7 becomes "7". Entries stay until
     * removeNotificationWithId or disableNotifications drops them.
     */
    private static final Map<String, NotificationItem> mCallNotifications = new HashMap<>();

    // Call state listener
    private static final IRcsCall mCallListener = new IRcsCall() {
        // Runs for each call event. Ended calls and calls that now have a parent in the useragent
        // call list lose their notification, preparatory states leave the posted one as it is, and
        // every other state rebuilds it.
        @Override
        public void onCallEvent(CallEvent event, RcsCall.CallState state, RcsCall.CallState prevState, RcsCall call, int status) {
            // Without an application context the event is dropped and no notification is touched.
            Context ctx = RcsApplication.getContext();
            if (ctx == null) {
                Log.e(DTAG, "onCallEvent context is null");
                return;
            }

            // When calls terminate, remove notification from notification bar
            if (state == RcsCall.CallState.RCS_CALL_STATE_ENDED || mUserAgent.mCalls.getParent(call) != null) {
                // Removes the map entry as well, so a later event for the same call id creates a
                // fresh item with a new id.
                removeNotificationWithId(getCallId(call));

                // When a conference call ends, refresh the notification for the call that is
                // still active
                if ((state == RcsCall.CallState.RCS_CALL_STATE_ENDED) &&
                    (call.getType() == RcsCall.CallType.RCS_CALL_TYPE_CONFERENCE)) {
                    // The call still active after the conference ends gets its notification
                    // rebuilt so it shows that call's current state and buttons.
                    RcsCall child = mUserAgent.mCalls.getActive();
                    if (child != null) {
                        Log.w(DTAG, "onCallEvent activating: " + child.toString());
                        NotificationEngine.updateNotificationForCall(ctx, child);
                    }
                }
                return;
            }

            // These states change nothing; a call gets a notification only once it reaches a state
            // such as ringing or connected.
            if (state == RcsCall.CallState.RCS_CALL_STATE_VERIFYING ||
                state == RcsCall.CallState.RCS_CALL_STATE_INIT ||
                state == RcsCall.CallState.RCS_CALL_STATE_UPDATING) {
                return;
            }
            updateNotificationForCall(ctx, call);
        }
    };

    // Useragent state listener
    private static final IRcsUseragentState mUseragentListener = new IRcsUseragentState() {
        // Re-evaluates the Wi-Fi calls status notification on each useragent state change; reason
        // is not used.
        @Override
        public void onStateChanged(RcsUseragent.State state, RcsUseragent.RegistrationState reg_state, int reason) {
            Context ctx = RcsApplication.getContext();
            if (ctx == null) {
                Log.e(DTAG, "onStateChanged context is null");
                return;
            }

            // Update "calls enabled" notification
            if (ApplicationSettings.getShowWifiCallNotification()) {
                // Shown only while registered or updating registration. When the target connection
                // is CALL_METHOD_VPS the Wi-Fi signal must also be strong enough, else it is
                // cancelled; for any other target it is shown whatever the signal.
                if (reg_state == RcsUseragent.RegistrationState.USERAGENT_REGISTRATION_STATE_REGISTERED ||
                    reg_state == RcsUseragent.RegistrationState.USERAGENT_REGISTRATION_STATE_UPDATING) {
                    if (Model.getConnectionManager().getTargetConnection() == ConnectionMethod.ConnectionMethodId.CALL_METHOD_VPS) {
                        if (NetworkUtils.isWifiSignalStrengthStrongEnoughForCall(ctx)) {
                            Log.d(DTAG, "show voip calls enabled notification");
                            showWifiCallsAvailableNotification(ctx, WIFI_CALLS_ENABLED);
                        } else {
                            Log.d(DTAG, "Cancel voip calls enabled notification poor network");
                            cancelWifiCallsAvailableNotification();
                        }
                    }
                    else {
                        showWifiCallsAvailableNotification(ctx, WIFI_CALLS_ENABLED);
                    }
                } else {
                    cancelWifiCallsAvailableNotification();
                }
            }
            else {
                cancelWifiCallsAvailableNotification();
            }
        }
    };

    /**
     * Forwards added and updated log entries to handleLogEntry; removals need no action.
     */
    private static final RcsLogDataset.IRcsLogDataset mLogsObserver = new RcsLogDataset.IRcsLogDataset() {
        @Override
        public void onEntryAdded(int index) {
            // index refers to mLogDataset, which is non-null whenever this observer is registered.
            handleLogEntry(mLogDataset.item(index));
        }

        @Override
        public void onEntryRemoved(int index) {
        }

        @Override
        public void onEntryUpdated(int index) {
            handleLogEntry(mLogDataset.item(index));
        }

        // Posts a chat notification for an incoming unread message unless its conversation is the
        // useragent's active one, matched by database id.
        private void handleLogEntry(RcsLogDataset.RcsLogEntry entry) {
            Context ctx = RcsApplication.getContext();
            if (ctx == null) {
                Log.e(DTAG, "handleLogEntry context is null");
                return;
            }

            boolean show_notification = handleMessage(entry);
            if (show_notification) {
                RcsConversation convo = entry.getConversation();
                RcsConversation active_convo = mUserAgent.getActiveConversation();

                // When new incoming message arrives and no active display, show a notification
                if (active_convo == null || (convo.getDatabaseId() != active_convo.getDatabaseId())) {
                    // handleMessage already checked this last message for null, so it can be used
                    // directly.
                    RcsMessage msg = entry.getLastMessage();
                    // Read messages post nothing, so an update to an entry whose last message is
                    // read does not alert again.
                    if (msg.isUnread()) {
                        updateNotificationForConversation(ctx, convo, msg);
                    }
                }
            }
        }

        // Returns true only when the entry has a last message that isOwn reports as not own and
        // that is neither a call record nor a chat event.
        private boolean handleMessage(RcsLogDataset.RcsLogEntry entry) {
            boolean show_notification = false;
            RcsMessage msg = entry.getLastMessage();
            if (msg != null) {
                if (!msg.isOwn() &&
                        msg.getType() != RcsMessage.MessageType.RCS_MESSAGE_TYPE_CALL &&
                        msg.getType() != RcsMessage.MessageType.RCS_MESSAGE_TYPE_CHAT_EVENT)
                {
                    show_notification = true;
                }
            }
            return show_notification;
        }
    };

    // Call notification receiver
    private static BroadcastReceiver mCallNotificationReceiver = null;

    /**
     * Registers all listeners and the button receiver for the given useragent. A second call while
     * enabled logs an error and changes nothing; without a log dataset, call and status
     * notifications still work but chat messages post none.
     */
    static void enableNotifications(RcsUseragent user_agent) {
        if (mUserAgent != null) {
            Log.e(DTAG, "enableNotifications already enabled!");
            return;
        }

        // Useragent registration state and call states
        mUserAgent = user_agent;
        mUserAgent.addListener(mCallListener);
        mUserAgent.addListener(mUseragentListener);

        // Log messages entries
        mLogDataset = user_agent.mDatabase.getLogDataset();
        if (mLogDataset != null) {
            mLogDataset.addListener(mLogsObserver);
        } else {
            Log.e(DTAG, "setUseragent got NULL log dataset");
        }

        // Notification button receiver
        mCallNotificationReceiver = new NotificationButtonReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(IP_CALL_NOTIFICATION_ACTION);
        filter.addAction(CHAT_NOTIFICATION_ACTION);
        RcsApplication.getContext().registerReceiver(mCallNotificationReceiver, filter);
    }

    /**
     * Reverses enableNotifications and cancels every tracked call and chat notification plus the
     * Wi-Fi status one. Missed-call notifications are not in the map and stay posted. When not
     * enabled, only the cancel steps run.
     */
    static void disableNotifications() {
        // Disable listeners
        if (mUserAgent != null) {
            mUserAgent.removeListener(mCallListener);
            mUserAgent.removeListener(mUseragentListener);
        }

        if (mLogDataset != null) {
            mLogDataset.removeListener(mLogsObserver);
            mLogDataset = null;
        }

        // Remove active call notifications
        Context ctx = RcsApplication.getContext();
        if (mCallNotificationReceiver != null) {
            ctx.unregisterReceiver(mCallNotificationReceiver);
            mCallNotificationReceiver = null;
        }

        // Each item is cancelled with its own tag and id before the map is cleared; clearing first
        // would lose the ids needed to cancel.
        NotificationManagerCompat notification_manager = getNotificationManager();
        final Collection<NotificationItem> notes = mCallNotifications.values();
        for (NotificationItem i : notes) {
            notification_manager.cancel(i.getTag(), i.getId());
        }
        mCallNotifications.clear();
        cancelWifiCallsAvailableNotification();
        // Reset last so enableNotifications can run again.
        mUserAgent = null;
    }

    /**
     * Forces update to all notifications by invoking useragent state listener
     */
    public static void updateNotifications() {
        // Does nothing before enableNotifications; afterwards it replays the current useragent
        // state so the Wi-Fi status notification follows settings changed since the last event.
        if (mUserAgent != null) {
            mUseragentListener.onStateChanged(mUserAgent.getState(), mUserAgent.getRegistrationState(), 0);
        }
    }

    /**
     * Posts a missed call notification that opens the system call log and is cancelled when
     * tapped. phone_number must be non-null; an empty one shows the anonymous caller text. The id
     * is the hash of the display name, so a new missed call with the same name replaces the
     * earlier notification.
     */
    static void notifyMissedCall(Context ctx, String phone_number, boolean is_video) {
        NotificationManagerCompat notification_manager = getNotificationManager();
        Resources res = ctx.getResources();
        String display_name;
        if (phone_number.isEmpty()) {
            display_name = res.getString(R.string.ip_call_callerid_anonymous);
        } else {
            display_name = ContactAccess.getInstance().getNativeContactByNumber(phone_number).getDisplayName();
        }
        int ticker_id = is_video ? R.string.notifications_missed_video_call_text : R.string.notifications_missed_call_text;
        int title_id = is_video ? R.string.notifications_missed_video_call_title : R.string.notifications_missed_call_title;
        String ticker_text = res.getString(ticker_id, display_name);
        String title_text = res.getString(title_id);
        Intent intent = new Intent(Intent.ACTION_VIEW, null);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType(android.provider.CallLog.Calls.CONTENT_TYPE);
        NotificationCompat.Builder builder = NotificationEngine.getNotificationBuilder(
                ctx,
                intent,
                android.R.drawable.stat_notify_missed_call,
                NotificationCompat.CATEGORY_MESSAGE,
                title_text, true, NOTIFICATION_CHANNEL_STATUS)
                .setContentText(display_name)
                .setTicker(ticker_text);
        int id = display_name.hashCode();
        notification_manager.notify(VOIP_CALL_MISSED_TAG, id, builder.build());
    }

    // Return empty id from not used ids
    private static int getEmptyId() {
        int id = 0;
        boolean full = true;
        // slow...
        while (full) {
            full = false;
            for (NotificationItem item : mCallNotifications.values()) {
                if (item.getId() == id) {
                    full = true;
                    id++;
                    break;
                }
            }
        }
        return id;
    }

    /**
     * Returns the call's own id when set, otherwise the shared constant, so the map and the
     * notification manager always get a non-empty key.
     */
    private static String getCallId(RcsCall call) {
        final String cid;
        // Notifications need unique ID/Tag and there's no such thing with conference so make one up
        if (call.getCallId() == null || call.getCallId().isEmpty()) {
            cid = MAGIC_CONFERENCE_CALL_ID;
        } else {
            cid = call.getCallId();
        }
        return cid;
    }

    // Adds incoming or ongoing call notification to notification bar
    static void updateNotificationForCall(Context ctx, RcsCall call) {
        NotificationManagerCompat notification_manager = getNotificationManager();
        String call_id = getCallId(call);

        NotificationItem item = mCallNotifications.get(call_id);
        // A new item remembers the call so button presses can act on it; an existing item keeps
        // the call it was created with.
        if (item == null) {
            Log.d(DTAG, "Adding notification, id = " + call_id);
            item = new NotificationItem(VOIP_CALL_TAG);
            item.call = call;
            mCallNotifications.put(call_id, item);
        }

        Intent intent = new Intent();
        intent.setClass(ctx, IpCallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Contact native_contact = null;
        String display_name;
        boolean is_conference = (call.getType() == RcsCall.CallType.RCS_CALL_TYPE_CONFERENCE);

        // Get correct display_name from conference and local contact database
        if (call.getMsisdn().isEmpty()) {
            display_name = ctx.getResources().getString(
                    is_conference ? R.string.ipcall_conf_title
                            : R.string.ip_call_callerid_anonymous);
        } else {
            native_contact = ContactAccess.getInstance().getNativeContactByNumber(call.getMsisdn());
            display_name = native_contact.getDisplayName();
        }

        NotificationCompat.Builder notificationBuilder = getNotificationBuilder(
                ctx,
                intent,
                R.drawable.ic_stat_notification_vowifi_call_active,
                NotificationCompat.CATEGORY_CALL,
                display_name, false, NOTIFICATION_CHANNEL_STATUS)
                .setOngoing(true);

        Bitmap photo_bitmap = getContactImage(ctx, native_contact, is_conference);
        if (photo_bitmap != null) {
            notificationBuilder.setLargeIcon(photo_bitmap);
        }

        // Starts from the ongoing text, voice or video; states without their own case below keep
        // it.
        boolean contains_video = CallManager.isVideoActive(call);
        int statusTxtId = R.string.notifications_call_state_ongoing;
        if (contains_video) {
            statusTxtId = R.string.notifications_video_call_state_ongoing;
        }

        switch (call.getState()) {
            // Disconnecting shows the ended text and posts no buttons.
            case RCS_CALL_STATE_DISCONNECTING:
                statusTxtId = R.string.notifications_call_state_ended;
                if (contains_video) {
                    statusTxtId = R.string.notifications_video_call_state_ended;
                }
                break;

            case RCS_CALL_STATE_CONNECTED:
                // Either side holding the call shows the hold text, which has no video variant;
                // otherwise the ongoing text. Connected calls always get a hang-up button.
                statusTxtId = (!call.isLocallyHeld() && !call.isRemotlyHeld())
                        ? (contains_video) ? R.string.notifications_video_call_state_ongoing : R.string.notifications_call_state_ongoing
                        : R.string.notifications_call_state_on_hold;

                NotificationCompat.Action end_call_button = new NotificationCompat.Action.Builder(0,
                        ctx.getString(R.string.label_notification_hangup_ipcall), getCallActionIntent(
                                ctx, call_id, END_CALL_BUTTON_ID, item.getId())).build();
                notificationBuilder.addAction(end_call_button);

                // Only conference calls have the loudspeaker option
                if (call.getType() == RcsCall.CallType.RCS_CALL_TYPE_CONFERENCE) {
                    // The label names what a tap will do: with the speaker on, the button offers
                    // to turn it off. handleCallAction toggles the speaker and rebuilds this
                    // notification, which flips the label.
                    int ld_spk_id = CallManager.getLoud()
                            ? R.string.label_notification_speaker_off_ipcall
                            : R.string.label_notification_speaker_on_ipcall;
                    NotificationCompat.Action loudspeaker_button = new NotificationCompat.Action.Builder(0,
                            ctx.getString(ld_spk_id), getCallActionIntent(
                                    ctx, call_id, LOUDSPEAKER_BUTTON_ID, item.getId())).build();
                    notificationBuilder.addAction(loudspeaker_button);
                }
                break;

            // An incoming call offers answer and decline. Decline reuses END_CALL_BUTTON_ID;
            // handleCallAction turns it into a reject while the call is still ringing.
            case RCS_CALL_STATE_RINGING:
                statusTxtId = contains_video ? R.string.notifications_video_call_state_incoming
                        : R.string.notifications_call_state_incoming;

                NotificationCompat.Action answer_button = new NotificationCompat.Action.Builder(0,
                        ctx.getString(R.string.label_notification_answer_ipcall),
                        getCallActionIntent(ctx, call_id, ANSWER_CALL_BUTTON_ID, item.getId())).build();
                notificationBuilder.addAction(answer_button);

                NotificationCompat.Action decline_button = new NotificationCompat.Action.Builder(0,
                        ctx.getString(R.string.label_notification_decline_ipcall),
                        getCallActionIntent(ctx, call_id, END_CALL_BUTTON_ID, item.getId())).build();
                notificationBuilder.addAction(decline_button);
                break;

            // Any other state posts the notification with the ongoing text and no buttons.
            default:
                Log.d(DTAG, "updateNotificationForCall default reached with state: " + call.getState());
                break;
        }

        String format_string = ctx.getString(statusTxtId);
        notificationBuilder.setContentText(format_string);

        Notification notification = notificationBuilder.build();
        // Set after build so the clear-all action does not remove an active call notification, in
        // addition to setOngoing blocking swipe-away.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        item.notification = notification;

        notification_manager.notify(item.getTag(), item.getId(), item.notification);
    }

    /**
     * Posts or replaces the notification for one conversation, keyed by its database id, so new
     * messages in the same conversation update a single notification. It opens ChatActivity for
     * that conversation, alerts with sound, vibration and light, and on Android 7 and later offers
     * an inline reply.
     */
    private static void updateNotificationForConversation(Context ctx, RcsConversation conversation, RcsMessage msg) {
        NotificationManagerCompat notification_manager = getNotificationManager();
        String id = Integer.toString(conversation.getDatabaseId());
        NotificationItem item = mCallNotifications.get(id);

        if (item == null) {
            item = new NotificationItem(CHAT_MESSAGE_TAG);
            mCallNotifications.put(id, item);
        }

        // Reply request code, for example database id 7 gives 73. The content intent below uses
        // the database id itself, so each conversation keeps its own PendingIntents instead of
        // overwriting another conversation's extras under FLAG_UPDATE_CURRENT.
        int requestCode = conversation.getDatabaseId() * 10 + REPLY_CHAT_BUTTON_ID;

        Intent intent = new Intent();
        intent.setClass(ctx, ChatActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("fi.rcshub.vowifimessaging.chat.CONVERSATION_DATABASE_ID", conversation.getDatabaseId());

        // The title starts empty and is set below once the sender is known; the timestamp is the
        // message time, not the posting time.
        NotificationCompat.Builder notificationBuilder = NotificationEngine.getNotificationBuilder(
                ctx,
                PendingIntent.getActivity(ctx, conversation.getDatabaseId(), intent, PendingIntent.FLAG_UPDATE_CURRENT),
                R.drawable.ic_stat_notification_vowifi_call_active,
                NotificationCompat.CATEGORY_MESSAGE,
                "", true, NOTIFICATION_CHANNEL_EVENT)
                .setWhen(msg.getTime());

        // Android 7+ convenience, inline reply to messages
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            RemoteInput remoteInput = new RemoteInput.Builder(CHAT_NOTIFICATION_EXTRA_REPLY)
                    .setLabel(ctx.getString(R.string.hint_type_message))
                    .build();

            // Limited to this package and stamped with the process token, which
            // NotificationButtonReceiver checks before reading the reply.
            Intent reply_intent = new Intent(CHAT_NOTIFICATION_ACTION);
            reply_intent.setPackage(ctx.getPackageName());
            reply_intent.putExtra(CHAT_NOTIFICATION_EXTRA_DB_ID, conversation.getDatabaseId());
            reply_intent.putExtra(NOTIFICATION_EXTRA_TOKEN, NOTIFICATION_TOKEN);
            PendingIntent replyPendingIntent = PendingIntent.getBroadcast(ctx,
                    requestCode,
                    reply_intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Action action = new NotificationCompat.Action.Builder(
                    0,
                    ctx.getString(R.string.label_notification_reply_message),
                    replyPendingIntent)
                    .addRemoteInput(remoteInput)
                    .build();
            notificationBuilder.addAction(action);
        }

        // Note: on Android Oreo the notification channel settings take precedence over these
        Uri alarm_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The vibration pattern alternates off and on durations in milliseconds, starting with a
        // delay; the light blinks blue three seconds on and three off.
        notificationBuilder.setSound(alarm_sound)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setLights(Color.BLUE, 3000, 3000);

        // Set user avatar
        final Contact contact_to_use;
        if (conversation.isGroupChat()) {
            // In group chats use the sender of the message
            contact_to_use = ContactAccess.getInstance().getNativeContactByNumber(msg.getSender());
        } else {
            contact_to_use = ContactAccess.getInstance().getNativeContactByNumber(conversation.getRemote());
        }
        String sender_txt = contact_to_use.getDisplayName();
        String conv_subject = "";

        // The subject counts only when non-null and non-empty; otherwise the format without a
        // subject is used with just the sender.
        if (conversation.isGroupChat()) {
            String subject = conversation.getSubject();
            if ((subject != null) && !subject.isEmpty()) {
                conv_subject = ctx.getString(R.string.label_notification_gc_has_subject, sender_txt, conversation.getSubject());
            } else {
                conv_subject = ctx.getString(R.string.label_notification_gc_no_subject, sender_txt);
            }
        }
        // Group chats use the group chat title, otherwise the sender name is the title
        String title_text_string = conv_subject.isEmpty() ? sender_txt : conv_subject;

        Bitmap photo_bitmap = getContactImage(ctx, contact_to_use, false);
        if (photo_bitmap != null) {
            notificationBuilder.setLargeIcon(photo_bitmap);
        }

        // Public visibility shows the full content on the lock screen; the priority applies only
        // before Android 8, where the channel importance decides instead.
        notificationBuilder.setContentTitle(title_text_string)
                .setContentText(ConversationUtils.getMessageBody(ctx, msg))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        item.notification = notificationBuilder.build();
        notification_manager.notify(item.getTag(), item.getId(), item.notification);
    }

    // Show *information* text for user when Calls over WiFi are activated/deactivated etc.
    private static void showWifiCallsAvailableNotification(Context ctx, int reason) {
        Log.d(DTAG, "showWifiCallsAvailableNotification");
        NotificationManagerCompat notification_manager = getNotificationManager();
        PackageManager manager = ctx.getPackageManager();
        Intent intent = manager.getLaunchIntentForPackage(ctx.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int msgid;
        switch (reason) {
        case WIFI_CALLS_ENABLED:
            msgid = R.string.notifications_client_state_enabled;
            break;
        case WIFI_CALLS_DISABLED:
            msgid = R.string.notifications_client_state_disabled;
            break;
        case WIFI_CALLS_POOR_WIFI:
            msgid = R.string.notifications_client_state_poor_wifi_signal;
            break;
        default:
            // An unknown reason posts nothing and leaves any earlier status notification in place.
            Log.e(DTAG, "showWifiCallsAvailableNotification, unknown reason " + reason);
            return;
        }

        NotificationCompat.Builder builder = getNotificationBuilder(ctx,
                intent,
                R.drawable.ic_stat_notification_vowifi_call_active,
                NotificationCompat.CATEGORY_SERVICE,
                ctx.getString(msgid), false, NOTIFICATION_CHANNEL_STATUS)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true);

        notification_manager.notify(WIFI_CALLS_NOTIFICATION_ID, builder.build());
    }

    /**
     * Cancels by id with no tag, matching how showWifiCallsAvailableNotification posts it; with
     * nothing posted it has no effect.
     */
    static void cancelWifiCallsAvailableNotification() {
        Log.d(DTAG, "cancelWifiCallsAvailableNotification");
        NotificationManagerCompat notification_manager = getNotificationManager();
        notification_manager.cancel(WIFI_CALLS_NOTIFICATION_ID);
    }

    /**
     * Drops the map entry for call_id, which is a call id or a conversation database id string,
     * and cancels its notification if one was built. An unknown id does nothing; the freed id
     * becomes available to getEmptyId.
     */
    public static void removeNotificationWithId(String call_id) {
        Log.d(DTAG, "removeNotificationWithId, id: " + call_id);
        NotificationItem item = mCallNotifications.get(call_id);
        if (item != null) {
            if (item.notification != null) {
                NotificationManagerCompat notification_manager = getNotificationManager();
                notification_manager.cancel(item.getTag(), item.getId());
            }
            mCallNotifications.remove(call_id);
        }
    }

    // Generic notification builder method
    private static NotificationCompat.Builder getNotificationBuilder(
            Context ctx,
            Intent intent,
            int iconId,
            String category,
            String title,
            boolean autoCancel,
            String channel) {
        // Content intents built here use request code 0. FLAG_UPDATE_CURRENT updates the extras of a
        // matching PendingIntent that already exists.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The intents this class passes here differ in component, action or type, so each gets its
        // own PendingIntent despite the shared request code.
        return getNotificationBuilder(ctx, pendingIntent, iconId, category, title, autoCancel, channel);
    }

    // Generic notification builder method
    /* package */ static NotificationCompat.Builder
    getNotificationBuilder(
            Context ctx,
            PendingIntent intent,
            int iconId,
            String category,
            String title,
            boolean autoCancel,
            String channel) {
        // Applies the defaults every notification shares: channel, small icon, accent color, tap
        // intent, auto-cancel, category and title. On Android 8 and later the channel must already
        // exist, which each caller here ensures by calling getNotificationManager first.
        return new NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(iconId)
                .setColor(ContextCompat.getColor(ctx, R.color.primary))
                .setContentIntent(intent)
                .setAutoCancel(autoCancel)
                .setCategory(category)
                .setContentTitle(title);
    }

    // Get intent for the notification buttons
    private static PendingIntent getCallActionIntent(Context ctx, String callId, int buttonId, int intentId) {
        // Builds the broadcast for one call button. The request code is intentId times ten plus
        // buttonId, so item 3 gives 31 for end and 32 for answer; distinct codes keep each
        // button's PendingIntent separate, since intents differing only in extras would share one
        // and FLAG_UPDATE_CURRENT would overwrite its extras.
        Intent intent = new Intent(IP_CALL_NOTIFICATION_ACTION);
        intent.setPackage(ctx.getPackageName());
        intent.putExtra(IP_CALL_NOTIFICATION_EXTRA_BUTTON_ID, buttonId);
        intent.putExtra(IP_CALL_NOTIFICATION_EXTRA_CALL_ID, callId);
        intent.putExtra(NOTIFICATION_EXTRA_TOKEN, NOTIFICATION_TOKEN);

        int requestCode = intentId * 10 + buttonId;
        return PendingIntent.getBroadcast(
                ctx,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // Notification button receiver
    private static class NotificationButtonReceiver extends BroadcastReceiver {
        /**
         * Drops any intent without this process's token, then dispatches by action. A missing
         * button id reads as -1, which matches no button.
         */
        @Override
        public void onReceive(Context ctx, Intent intent) {
            Log.d(DTAG, "onReceive action: " + intent.getAction());
            if (!NOTIFICATION_TOKEN.equals(intent.getStringExtra(NOTIFICATION_EXTRA_TOKEN))) {
                Log.e(DTAG, "onReceive ignoring intent not created by a notification");
                return;
            }
            if (IP_CALL_NOTIFICATION_ACTION.equals(intent.getAction())) {
                int buttonId = intent.getIntExtra(IP_CALL_NOTIFICATION_EXTRA_BUTTON_ID, -1);
                handleCallAction(ctx, intent, buttonId);
            } else if (CHAT_NOTIFICATION_ACTION.equals(intent.getAction())) {
                int dbId = intent.getIntExtra(CHAT_NOTIFICATION_EXTRA_DB_ID, -1);
                handleChatAction(intent, dbId);
            }
        }

        /**
         * Acts on the call stored in the item for callId. While it rings, answer accepts and end
         * rejects; in any other state end hangs up that call and the loudspeaker button toggles
         * the speaker and rebuilds the notification. Answer outside ringing and unknown buttons do
         * nothing, an unknown call id only logs, and an empty or missing one is ignored.
         */
        private void handleCallAction(Context ctx, Intent intent, int buttonId) {
            String callId = intent.getStringExtra(IP_CALL_NOTIFICATION_EXTRA_CALL_ID);
            Log.d(DTAG, "handleCallAction buttonId: " + buttonId + ", call id: " + callId);
            if (callId != null && !callId.isEmpty()) {
                NotificationItem item = mCallNotifications.get(callId);
                if (item != null && item.call != null) {

                    if (item.call.getState() == RcsCall.CallState.RCS_CALL_STATE_RINGING) {
                        if (buttonId == ANSWER_CALL_BUTTON_ID) {
                            // accept and reject take no call argument, unlike end below, which is
                            // given the stored call.
                            CallManager.accept();
                        } else if (buttonId == END_CALL_BUTTON_ID) {
                            CallManager.reject();
                        }
                    } else {
                        if (buttonId == END_CALL_BUTTON_ID) {
                            CallManager.end(item.call);
                        } else if (buttonId == LOUDSPEAKER_BUTTON_ID) {
                            CallManager.setLoud(!CallManager.getLoud());
                            updateNotificationForCall(ctx, item.call);
                        }
                    }
                } else {
                    Log.e(DTAG, "onReceive notification item not found: " + callId);
                }
            }
        }

        /**
         * Sends the inline reply typed in the notification to the conversation with database id
         * dbId and, when sending succeeds, marks the earlier last message displayed. The
         * notification and its map entry are removed in every case, including a failed send or a
         * missing reply.
         */
        private void handleChatAction(Intent intent, int dbId) {
            CharSequence reply_txt = null;
            Bundle remote_input = RemoteInput.getResultsFromIntent(intent);
            if (remote_input != null) {
                reply_txt = remote_input.getString(CHAT_NOTIFICATION_EXTRA_REPLY);
            }
            if (mUserAgent != null && (reply_txt != null)) {
                RcsConversation conversation = mUserAgent.mDatabase.getConversationWithDatabaseId(dbId);
                if (conversation != null) {
                    // Captured before sendMessage so the message marked displayed is the one that
                    // was last before the reply was sent.
                    RcsMessage repliedMessage = conversation.getLastMessage();
                    if (conversation.sendMessage(reply_txt.toString())) {
                        repliedMessage.setDisplayed();
                    } else {
                        Log.e(DTAG, "handleChatAction failed to send message to conversation: " + dbId);
                    }
                } else {
                    Log.e(DTAG, "handleChatAction conversation not found: " + dbId);
                }
            } else {
                Log.e(DTAG, "handleChatAction reply or UA is null, ID: " + dbId);
            }
            // dbId becomes the same decimal string key updateNotificationForConversation used, for
            // example 7 becomes "7".
            removeNotificationWithId(Integer.toString(dbId));
        }
    }

    /**
     * Renders an avatar bitmap off screen with ContactPhotoImageView: the contact's photo when it
     * has one, else the text from ContactUtils.formatNameForPhoto, else a default person or group
     * icon on the primary-color background. contact may be null. Sizes and colors come from
     * resources, with the photo sized to the notification icon.
     */
    private static Bitmap getContactImage(final Context ctx,
                final Contact contact, boolean is_conference) {
        ContactPhotoImageView photoView = new ContactPhotoImageView(ctx);

        TypedValue cornerRadiusRatio = new TypedValue();
        // The ratio is stored as a float resource, so it is read through a TypedValue instead of
        // as a dimension.
        ctx.getResources().getValue(R.dimen.contact_avatar_corner_radius_ratio, cornerRadiusRatio, false);
        photoView.setCornerRadiusRatio(cornerRadiusRatio.getFloat());
        photoView.setTextColor(ContextCompat.getColor(ctx, R.color.default_avatar_text));
        photoView.setTextSize(ctx.getResources().getDimension(R.dimen.text_size_normal));
        photoView.setLabelBackgroundColor(ContextCompat.getColor(ctx, R.color.default_avatar_background));
        photoView.setPhotoSize(ctx.getResources().getDimensionPixelSize(R.dimen.notification_icon_size));

        // Stays false also when a photo URI is set, so the default background and icon are applied
        // in that case too.
        boolean has_text = false;
        if (contact != null) {
            if (contact.hasPhoto()) {
                photoView.setPhotoUri(contact.getContactUri());
            } else {
                String nameForPhoto = ContactUtils.formatNameForPhoto(contact);

                if (!nameForPhoto.isEmpty()) {
                    photoView.setText(nameForPhoto);
                    has_text = true;
                }
            }
        }

        // Fall back to the default icon when there is no text to show
        if (!has_text) {
            photoView.setBackgroundResource(R.drawable.bg_contact_icon_color_primary);

            int id = (is_conference) ? R.drawable.ic_group_white_24dp : R.drawable.ic_person_white_24dp;
            photoView.setDefaultPhotoResourceId(id);
        }

        // Applied once every setting above is in place, before measuring and taking the bitmap.
        photoView.updatePhoto();

        // Convert ContactPhotoImageView to Bitmap
        photoView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return photoView.getBitmap();
    }

    // Remove all notifications and notification channels
    /* package-protected */ static void cancelAll() {
        Context ctx = RcsApplication.getContext();
        // Cancels every notification of the app, including untracked ones such as missed calls.
        NotificationManagerCompat.from(ctx).cancelAll();

        // Remove Android notification channels for Oreo+
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            // Greater than N_MR1 means Android 8.0 or later, the first release with channels.
            // After deletion, getNotificationManager creates both channels again on the next
            // notification.
            NotificationManager notification_manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            notification_manager.deleteNotificationChannel(NOTIFICATION_CHANNEL_EVENT);
            notification_manager.deleteNotificationChannel(NOTIFICATION_CHANNEL_STATUS);
        }
    }

    /* package-protected */ static NotificationManagerCompat getNotificationManager() {
        // Set notification channels for Android Oreo
        Context ctx = RcsApplication.getContext();
        // Creates both channels when either is missing, so the caller can post right after this
        // returns.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) {
            NotificationManager notification_manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notification_manager.getNotificationChannel(NOTIFICATION_CHANNEL_STATUS) == null ||
                notification_manager.getNotificationChannel(NOTIFICATION_CHANNEL_EVENT) == null) {
                // Status type notifications, e.g. VoIP calls, without sound
                NotificationChannel notification_channel_status = new NotificationChannel(NOTIFICATION_CHANNEL_STATUS, ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                // A null sound makes the status channel silent, so call and status updates make no
                // sound on Android 8 and later.
                notification_channel_status.setSound(null, null);
                notification_channel_status.setShowBadge(false);
                notification_channel_status.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notification_manager.createNotificationChannel(notification_channel_status);

                // User message type notifications (blue light, vibrate)
                NotificationChannel notification_channel_event = new NotificationChannel(NOTIFICATION_CHANNEL_EVENT, ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                notification_channel_event.setShowBadge(false);
                // Mirrors the vibration pattern and light color that
                // updateNotificationForConversation sets on its builder.
                notification_channel_event.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
                notification_channel_event.setLightColor(Color.BLUE);
                notification_channel_event.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notification_manager.createNotificationChannel(notification_channel_event);
            }
        }

        // Returned on every release; below Android 8 no channel work is done.
        return NotificationManagerCompat.from(ctx);
    }
}
