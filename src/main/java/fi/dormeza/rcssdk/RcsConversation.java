package fi.dormeza.rcssdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import fi.dormeza.rcssdk.RcsMessage.MessageDeliveryMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * RcsConversation implements methods for handling chat sessions.
 * The term conversation includes information on traffic between
 * two people associated with a conversation id. It can be a one-
 * to-one chat or four-way conversational video or voice call.
 * This is highest level of abstraction to handle conversations.
 *
 * RcsConversation will have listener with listener interface: IRcsConversation
 * When RcsConversation is received conversation update OnConversationUpdate is
 * called in listener interface. Conversation update is a bit field where set bits
 * indicates which update has occurred.
 */
public class RcsConversation {

    private static final String DTAG = "RcsConversation";

    public static final int RCS_CONVERSATION_UPDATE_SUBJECT = 1;
    public static final int RCS_CONVERSATION_UPDATE_CONVERSATION_ID = 2;
    public static final int RCS_CONVERSATION_UPDATE_CONTRIBUTION_ID = 4;
    public static final int RCS_CONVERSATION_UPDATE_CONFERENCE_URI = 8;
    public static final int RCS_CONVERSATION_UPDATE_BACKGROUND = 16;
    public static final int RCS_CONVERSATION_UPDATE_EDITOR_TEXT = 32;
    public static final int RCS_CONVERSATION_UPDATE_PARTICIPANTS = 64;
    public static final int RCS_CONVERSATION_UPDATE_STATE = 128;
    public static final int RCS_CONVERSATION_UPDATE_NEW_MESSAGES = 256;
    public static final int RCS_CONVERSATION_UPDATE_PARTICIPANT_JOIN = 512;
    public static final int RCS_CONVERSATION_UPDATE_PARTICIPANT_LEAVE = 1024;
    /**
     * This sets the sign bit, so a flags value with it set is negative and must be tested with a
     * bitwise AND, not a comparison.
     */
    public static final int RCS_CONVERSATION_DELETED = 0x80000000;
    /**
     * Thumbnail size limit in bytes, 10 x 1024, matching the "about 10 kilobytes" noted on
     * sendFile.
     */
    public static final int RCS_MAX_THUMBNAIL_LENGTH = 10240;

    /**
     * IRcsConversation interface
     */
    public interface IRcsConversation {
        void onConversationUpdate(int updateFlags, String updateData);
    }

    private class CallbackRunnable implements Runnable {

        final int mUpdate;
        final String data;

        /**
         * Construction posts the runnable to the main looper, so listeners always run on the UI
         * thread whatever thread the native callback used.
         */
        CallbackRunnable(int update, String data) {
            mUpdate = update;
            this.data = data;
            mUiHandler.post(this);
        }

        @Override
        public void run() {
            Log.d(DTAG, "onConversationUpdate: " + mUpdate + ", data = " + data);

            // The cached chat state is refreshed before listeners run, so getChatState inside a
            // listener already sees the new state.
            if ((mUpdate & RCS_CONVERSATION_UPDATE_STATE) != 0) {
                mChatState = ChatState.values()[rcsChatState(mConversationHandle)];
            }

            // Participants are refreshed for the same reason before listeners read them.
            if ((mUpdate & RCS_CONVERSATION_UPDATE_PARTICIPANTS) != 0) {
                updateParticipants();
            }

            // Each listener is isolated by its own try so one throwing listener does not stop the
            // rest from being notified.
            for (IRcsConversation listener : new ArrayList<IRcsConversation>(mListeners)) {
                try {
                    listener.onConversationUpdate(mUpdate, data);
                } catch (Exception exception) {
                    Log.e(DTAG, "onConversationUpdate EXCEPTION", exception);
                }
            }
        }
    }

    /**
     * Only touched on the main thread by callbacks; getParticipants returns this list itself, so
     * callers see later updates and could modify it.
     */
    private final List<String> mParticipants = new ArrayList<String>();
    private final List<IRcsConversation> mListeners = new ArrayList<IRcsConversation>();
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private RcsDatabase mDatabase;
    private final long mConversationHandle;
    private final boolean mIsGroupChat;
    private final int mDatabaseId;
    private ChatState mChatState;

    /**
     * State of the Participant
     */
    public enum ParticipantState {
        UNDEFINED, OFFLINE, ONLINE, LEFT, PENDING
    }

    /**
     * State of the Chat
     */
    public enum ChatState {
        RCS_CHAT_STATE_ACTIVE,
        RCS_CHAT_STATE_REJECTED,
        RCS_CHAT_STATE_LEAVED,
        RCS_CHAT_STATE_ENDED,
        RCS_CHAT_STATE_NEED_ACCEPTANCE,
        RCS_CHAT_STATE_REINVITE_NEED_ACCEPTANCE,
        RCS_CHAT_STATE_MMS,
        RCS_CHAT_STATE_READ_ONLY
    }

    RcsConversation(RcsDatabase db, long conversation) {
        mDatabase = db;
        mConversationHandle = conversation;
        mIsGroupChat = rcsIsGroupChat(conversation);
        // The native state is an index into ChatState, so enum order must match native values; an
        // out-of-range value throws.
        mChatState = ChatState.values()[rcsChatState(conversation)];
        mDatabaseId = rcsGetDatabaseId(conversation);
        updateParticipants();
    }

    /** Releases listeners and the native callback; the conversation is unusable afterwards */
    void destroy() {
        // The null database marks a destroyed conversation; every public operation checks it, and
        // this check makes repeated destroy calls do nothing.
        if (mDatabase != null) {
            mListeners.clear();
            rcsRemoveCallback(mConversationHandle);
            mDatabase = null;
        }
    }

    /**
     * Removes event listener
     * @param listener
     */
    public void removeListener(IRcsConversation listener) {
        if (mDatabase == null) {
            return;
        }

        mListeners.remove(listener);
        // The native callback is dropped once the last listener leaves, so no updates are posted
        // while nobody listens.
        if (mListeners.isEmpty()) {
            rcsRemoveCallback(mConversationHandle);
        }
    }

    /**
     * Sets event listener
     * @param listener
     */
    public void addListener(IRcsConversation listener) {
        if (mDatabase == null) {
            return;
        }

        // The native callback is registered only on the first listener, so it is set once per
        // listening period.
        if (mListeners.isEmpty()) {
            rcsSetCallback(mConversationHandle);
        }

        mListeners.add(listener);
    }

    /**
     * Event listener method called from JNI using access flags.
     * Don't change interfaces used in callback method.
     * @param update Bitfield holding information about update
     * @param data   Extra data associated to event.
     */
    private void onConversationUpdate(int update, String data) {
        // The object is kept alive only by the Handler queue it posts itself to.
        new CallbackRunnable(update, data);
    }

    /**
     * Sets the default delivery method for messages in this conversation
     * @param method Default delivery method to set
     * @return true if succesfully set
     */
    public boolean setDefaultDeliveryMethod(RcsMessage.MessageDeliveryMethod method) {
        return rcsSetDefaultDeliveryMethod(mConversationHandle, method.ordinal()) == 0;
    }

    /**
     * Return default delivery method setting of this conversation
     * @return set default delivery method
     */
    public RcsMessage.MessageDeliveryMethod getDefaultDeliveryMethod() {
        int method = rcsGetDefaultDeliveryMethod(mConversationHandle);
        // The native value indexes MessageDeliveryMethod directly; an unknown value throws.
        return RcsMessage.MessageDeliveryMethod.values()[method];
    }

    /**
     * Sends message in conversation using default delivery method
     * @param message The message to be added to queue
     * @return true if succesful
     */
    public boolean sendMessage(String message) {
        return sendMessage(message, RcsMessage.RCS_MESSAGE_DELIVERY_METHOD_DEFAULT);
    }

    /**
     * Sends message in conversation
     *
     * @param message The message to be added to queue
     * @param method Used delivery method
     * @return true if succesful
     */
    public boolean sendMessage(String message, RcsMessage.MessageDeliveryMethod method) {
        if (mDatabase == null) {
            return false;
        }

        // Any non-negative native result counts as success.
        return rcsSendTextMessage(mConversationHandle, message, method.ordinal()) >= 0;
    }

    /**
     * Delete current RcsConversation.
     *<ul>
     *<li> Disposes RcsConversation
     *<li> Removes RcsConversation from Database
     *<li> Removes RcsMessage(s) associated with message id
     *<li> Creates remote messages to delete messages to other party
     *
     * Delete conversation. Function does following actions:
     * 1) Disposes RcsConversation
     * 2) Removes RcsConversation from Database
     * 3) Removes RcsMessage(s) associated with message id
     * 4) Creates remote messages (MessageActionNotification) to delete messages to other party
     * </ul>
     * @return True succesful
     */
    public boolean delete() {
        if (mDatabase == null) {
            return false;
        }

        // The native result is not checked, so true only means the conversation had not been
        // destroyed.
        rcsDelete(mConversationHandle);
        return true;
    }

    /**
     * Accept RcsConversation, user has pressed 'Accept' for this Conversation
     * @return true if successful
     */
    public boolean accept() {
        if (mDatabase == null) {
            return false;
        }

        return rcsAccept(mConversationHandle);
    }

    /**
     * Reject RcsConversation, user has pressed 'Reject' for this Conversation
     * @return true if successful
     */
    public boolean reject() {
        if (mDatabase == null) {
            return false;
        }

        return rcsReject(mConversationHandle);
    }

    /**
     * Leave from RcsConversation
     * @return true if successful
     */
    public boolean leave() {
        if (mDatabase == null) {
            return false;
        }

        return rcsLeave(mConversationHandle);
    }

    /**
     * Delete all messages in current messages. Carries out following actions
     * 1) Removes RcsMessage(s) from database
     * 2) Creates Deleted flag to messages list
     * 3) Creates remote notification per message to other party(removes messages from other party)
     */
    public void deleteAllMessages() {
        if (mDatabase == null) {
            return;
        }

        rcsDeleteAllMessages(mConversationHandle);
    }

    /** Returns RcsConversation native handler */
    long getHandler() {
        return mConversationHandle;
    }

    /**
     * RcsConversation is group chat, otherwise 1 - 2 - 1 chat
     * @return Boolean value indicating if convesation is group chat
     */
    public boolean isGroupChat() {
        return mIsGroupChat;
    }

    /**
     * RcsConversation state
     * @return RcsConversation state as ChatState enum value
     */
    public ChatState getChatState() {
        return mChatState;
    }

    /**
     * 1 - 2 - 1 chat subject is local subject, for group chat subject is
     * subject returned by server or set according use action e.g.
     * (when a topic is set by user and there has been no response from
     * the chat server, the same applies for conversation list item in
     * case of unanswered chat invitation)
     * @return Chat subject
     */
    public String getSubject() {
        if (mDatabase == null) {
            return null;
        }

        return rcsGetSubject(mConversationHandle);
    }

    /**
     * Sets local subject, only for group chat, e.g.
     * @param subject Chat subject
     */
    public void setSubject(String subject) {
        if (mDatabase == null) {
            return;
        }

        rcsSetSubject(mConversationHandle, subject);
    }

    /**
     * Returns participant
     * @param idx Index of participant
     * @return Specified participant
     */
    public String getParticipant(int idx) {
        // Throws IndexOutOfBoundsException when idx is outside the current participant list.
        return mParticipants.get(idx);
    }

    /**
     * Add participants to group chat, participants are asynchronously
     * added via a SIP proxy, this method can be called only for 1) Group
     * chat conversation 2) Message manager is in connected state 3) Under
     * the hood message manager and SIP proxy stack will make sure access
     * control to perform this action 4) Once finished the librcse engine
     * will perform update to core subject as wel.
     *
     * @param participants The array of the participants to be added to participant
     * @return true if successful, in case of error request will behalted
     * before sending request to proxy
     */
    public boolean addParticipants(String[] participants) {
        // The group check comes first, so a non-group call logs an error even after destroy.
        if (!isGroupChat()) {
            Log.e(DTAG, "addParticipants shall be called only for group chat");
            return false;
        }
        if (mDatabase == null) {
            return false;
        }

        return rcsAddParticipants(mConversationHandle, participants);
    }

    /**
     * For 1 - 2 - 1 chat gets remote side address. Meant only for
     * 1 - 2 - 1 chat, for group chat an error is logged and the first
     * participant is returned.
     * @return Address
     */
    public String getRemote() {
        if (isGroupChat()) {
            Log.e(DTAG, "getRemote shall be called only for 1-2-1 chat");
        }
        // Throws if there are no participants; for a group chat only the first participant is
        // returned.
        return getParticipant(0);
    }

    /**
     * Last message in conversation
     * @return Last in conversation, if no messages in conversation return null
     */
    public RcsMessage getLastMessage() {
        if (mDatabase == null) {
            return null;
        }

        long msg = rcsLastMessage(mConversationHandle);
        // A zero native handle means the conversation has no messages.
        if (msg == 0) {
            return null;
        }
        return new RcsMessage(msg);
    }

    /**
     * Returns unread messages for current conversation. Count is inclusive
     * for both IM and Messages (SMS/MMS).
     * @return Count as integer
     */
    public int getUnreadMessageCount() {
        if (mDatabase == null) {
            return 0;
        }
        return rcsUnreadMessages(mConversationHandle);
    }

    public List<String> getParticipants() {
        return mParticipants;
    }

    private void updateParticipants() {
        if (mDatabase == null) {
            return;
        }
        mParticipants.clear();
        String[] participants = rcsGetParticipants(mConversationHandle);
        // The array is copied into the existing list so references returned earlier stay current;
        // a null array from native code would throw.
        mParticipants.addAll(Arrays.asList(participants));
    }

    public List<String> getTypingParticipants() {
        List<String> result = new ArrayList<String>();
        if (mDatabase == null) {
            return result;
        }
        // Count and composing flags are read from native code by index, so they may differ from
        // the cached mParticipants.
        int participants = rcsGetParticipantsCount(mConversationHandle);

        for(int index = 0 ; index < participants ; index ++)
        {
            if( rcsIsComposing(mConversationHandle, index) )
            {
                result.add(rcsGetParticipantMsisdn(mConversationHandle, index));
            }
        }
        return result;
    }

    public int getDatabaseId() {
        return mDatabaseId;
    }

    public RcsMessage getMessageByDbId(long msgDbId) {
        if (mDatabase == null) {
            return null;
        }

        return RcsMessage.messageInConversation(mConversationHandle, msgDbId);
    }

    public RcsConversationDataset createDataset() {
        if (mDatabase == null) {
            return null;
        }

        return new RcsConversationDataset(mDatabase, mConversationHandle);
    }

    /**
     * Error codes returned from send file attempt.
     */
    public static final int FT_ERROR_NO_ERROR = 0;
    public static final int FT_ERROR_TOO_BIG = 1;
    public static final int FT_ERROR_NOT_FOUND = 2;
    public static final int FT_ERROR_GENERAL = 3;

    /**
     * Converts RcsStatus to FT error codes. Unknown RcsStatus will be
     * defaulted to FT_ERROR_GENERAL
     * @param rcsStatus RcsStatus code to be converted
     * @return FT error code
     */
    private int convertFileTransferErrorCode(int rcsStatus) {
        // Several engine codes share one result: -103 and -1 both mean too big, -102 and -2 both
        // mean a general failure.
        switch (rcsStatus) {
            case -101:
                return FT_ERROR_NOT_FOUND;
            case -103:
                return FT_ERROR_TOO_BIG;
            case -102:
                return FT_ERROR_GENERAL;
            case -1:
                return FT_ERROR_TOO_BIG;
            case -2:
                return FT_ERROR_GENERAL;
            case 0:
                return FT_ERROR_NO_ERROR;
            default:
                Log.d(DTAG, "convertFileTransferErrorCode Unknown error from engine "
                        + rcsStatus + ", defaulting to general error");
                return FT_ERROR_GENERAL;
        }
    }

    /**
     * Sends a file to another ip address.
     *
     * @param filename The file name.
     * @param mimeType The MIME type.
     *
     * @return FT_ERROR_* code. On success the engine begins the upload process.
     *
     * When initiating a transfer towards another RCS-e client,
     * a MSRP session is established.
     * In practice, this means adding the ICSI information in to the SIP message.
     * The response from the other party determines whether or not the transfer
     * over the MSRP session can be established with the chunks.
     *
     * When initiating a transfer towards a non-RCS-e client,
     * a HTTP connection is established between the client and
     * the file transfer server (FT server). The file is transferred
     * as a whole, not in chunks.
     *
     * The thumbnail (if exists) is limited to about 10 kilobytes in size!
     */
    public int sendFile(String filename, String mimeType) {
        return sendFileWithThumbnail(filename, mimeType, null, null,
                RcsMessage.RCS_MESSAGE_DELIVERY_METHOD_DEFAULT);
    }

    /**
     * Sends a file to another ip address.
     *
     * @param filename The file name.
     * @param mimeType The MIME type.
     * @param thumbnailFilename File name of the thumbnail to be included to transmission
     * @param thumbnailMimeType The MIME type for the thumbnail
     * @param deliveryMethod Delivery method used
     *
     * @return FT_ERROR_* code. On success the engine begins the upload process.
     *
     * When initiating a transfer towards another RCS-e client,
     * a MSRP session is established.
     * In practice, this means adding the ICSI information in to the SIP message.
     * The response from the other party determines whether or not the transfer
     * over the MSRP session can be established with the chunks.
     *
     * When initiating a transfer towards a non-RCS-e client,
     * a HTTP connection is established between the client and
     * the file transfer server (FT server). The file is transferred
     * as a whole, not in chunks.
     *
     * The thumbnail (if exists) is limited to about 10 kilobytes in size!
     */
    public int sendFileWithThumbnail(String filename, String mimeType,
                                     String thumbnailFilename, String thumbnailMimeType,
                                     MessageDeliveryMethod deliveryMethod) {
        if (mDatabase == null) {
            return FT_ERROR_GENERAL;
        }

        int rcsStatus = rcsSendFile(mConversationHandle, filename, mimeType,
                thumbnailFilename, thumbnailMimeType, deliveryMethod.ordinal());
        return convertFileTransferErrorCode(rcsStatus);
    }

    /**
     * Confirms and sends file via FToHTTP
     * @param filename of saved file
     * @param mimeType of file e.g. image/png
     * @return FT_ERROR_* code
     */
    public int sendFileConfirmed(String filename, String mimeType) {
        if (mDatabase == null) {
            return FT_ERROR_GENERAL;
        }

        int rcsStatus = rcsSendFileConfirmed(mConversationHandle, filename, mimeType);
        return convertFileTransferErrorCode(rcsStatus);
    }

    public boolean sendLocationAsIm(String geoUri, double latitude, double longitude, double accuracy) {
        return sendLocation(geoUri, latitude, longitude, accuracy, true, RcsMessage.RCS_MESSAGE_DELIVERY_METHOD_DEFAULT);
    }

    public boolean sendLocationAsFt(String geoUri, double latitude, double longitude, double accuracy) {
        return sendLocation(geoUri, latitude, longitude, accuracy, false, RcsMessage.RCS_MESSAGE_DELIVERY_METHOD_DEFAULT);
    }

    /**
     * Sends a location message (geoloc FT or geolocpush). The message is optimized if sent as geoloc FT.
     *
     * @param geoUri The geo uri, xml, name etc. of the location.
     * @param latitude The latitude.
     * @param longitude The longitude.
     * @param accuracy The accuracy.
     * @param asIm true to send as IM, false to send as FT location.
     * @param deliveryMethod deliveryMethod to be used
     *
     * @return boolean if sent succesfully.
     *
     * When using IM to send a location message, the address is given as text
     * and coordinates are embedded in the text. So the engine does not need
     * to generate an image. On the other hand if using a delivery address,
     * the engine will generate a snapshot image of the map of the address.
     */
    public boolean sendLocation(String geoUri, double latitude, double longitude, double accuracy, boolean asIm, MessageDeliveryMethod deliveryMethod) {
        if (mDatabase == null) {
            return false;
        }

        int rcsStatus = rcsSendLocation(mConversationHandle, geoUri, latitude, longitude, accuracy, asIm, deliveryMethod.ordinal());
        // Only a native status of exactly zero counts as sent.
        return rcsStatus == 0;
    }

    /**
     * Gives current participant state in the chat room.
     * Not valid for 1-2-1 chat.
     * @return RcsConversation Participant state.
     */
    public ParticipantState getParticipantState(String participant) {
        if (mDatabase == null) {
            return ParticipantState.UNDEFINED;
        }

        // A 1-2-1 chat always yields UNDEFINED here, with an error logged.
        if (!isGroupChat()) {
            Log.e(DTAG, "getParticipantState defined only for GC");
            return ParticipantState.UNDEFINED;
        }

        return convertParticipantState(rcsGetParticipantState(mConversationHandle, participant));
    }

    /**
     * Sends voice message as pcmu
     *
     * @param pcmFilename file with pcmu
     * @param deliveryMethod to be used (can be default)
     * @return either FT_ERROR_NO_ERROR on success or any of FT_ERROR_* codes
     */
    public int sendPcmVoiceMessage(String pcmFilename, MessageDeliveryMethod deliveryMethod) {
        if (mDatabase == null) {
            return FT_ERROR_GENERAL;
        }

        int rcsStatus = rcsSendPcmVoiceMessage(mConversationHandle, pcmFilename, deliveryMethod.ordinal());
        return convertFileTransferErrorCode(rcsStatus);
    }

    /**
     * Sends voice message as pcmu using default delivery method
     *
     * @param pcmFilename file with pcmu
     * @return either FT_ERROR_NO_ERROR on success or any of FT_ERROR_* codes
     */
    public int sendPcmVoiceMessage(String pcmFilename) {
        return sendPcmVoiceMessage(pcmFilename, RcsMessage.RCS_MESSAGE_DELIVERY_METHOD_DEFAULT);
    }

    /**
     * Sends voice message as amr
     *
     * @param amrFilename file with amr
     * @param duration duration in seconds
     * @param deliveryMethod to be used (can be default)
     * @return either FT_ERROR_NO_ERROR on success or any of FT_ERROR_* codes
     */
    public int sendAmrVoiceMessage(String amrFilename, int duration, MessageDeliveryMethod deliveryMethod) {
        if (mDatabase == null) {
            return FT_ERROR_GENERAL;
        }

        int rcsStatus = rcsSendAmrVoiceMessage(mConversationHandle, amrFilename, duration, deliveryMethod.ordinal());
        return convertFileTransferErrorCode(rcsStatus);
    }

    /**
     * Sends voice message as amr using default delivery method
     *
     * @param amrFilename file with amr
     * @param duration duration in seconds
     * @return either FT_ERROR_NO_ERROR on success or any of FT_ERROR_* codes
     */
    public int sendAmrVoiceMessage(String amrFilename, int duration) {
        return sendAmrVoiceMessage(amrFilename, duration, RcsMessage.RCS_MESSAGE_DELIVERY_METHOD_DEFAULT);
    }

    /**
     * Convert native state to Participant state enumeration.
     * @param native_state State given from native counterpart
     * @return Converted and casted state
     */
    private ParticipantState convertParticipantState(int native_state) {
        ParticipantState state;

        // The native values 0 to 3 map in order to OFFLINE, ONLINE, LEFT and PENDING; anything
        // else becomes UNDEFINED instead of throwing.
        switch (native_state) {
            case 0:
                state = ParticipantState.OFFLINE;
                break;
            case 1:
                state = ParticipantState.ONLINE;
                break;
            case 2:
                state = ParticipantState.LEFT;
                break;
            case 3:
                state = ParticipantState.PENDING;
                break;
            default:
                Log.e(DTAG, "convertParticipantState default reached: " + native_state);
                state = ParticipantState.UNDEFINED;
                break;
        }

        return state;
    }

    private native void rcsDelete(long handle);
    private native void rcsDeleteAllMessages(long handle);
    private native boolean rcsIsGroupChat(long handle);
    private native int rcsChatState(long handle);
    private native String rcsGetSubject(long handle);
    private native void rcsSetSubject(long handle, String subject);
    private native long rcsLastMessage(long handle);
    private native int rcsUnreadMessages(long handle);
    private native int rcsSendFile(long handle, String fileString, String mime,
            String thumb, String thmumbMime, int deliveryMethod);
    private native int rcsSendFileConfirmed(long handle, String filename, String mimeType);
    private native int rcsSendAmrVoiceMessage(long handle, String amrFilename, int duration, int deliveryMethod);
    private native int rcsSendPcmVoiceMessage(long handle, String pcmFilename, int deliveryMethod);
    private native int rcsSendLocation(long handle, String geoURI, double latitude, double longitude,
            double accuracy, boolean imEnabled, int deliveryMethod);
    private native boolean rcsAccept(long handle);
    private native boolean rcsReject(long handle);
    private native boolean rcsLeave(long handle);
    private native int rcsSendTextMessage(long handle, String message, int deliveryMethod);
    private native boolean rcsAddParticipants(long handle, String[] participants);
    private native boolean rcsIsComposing(long handle, int participant_index);
    private native int rcsGetParticipantState(long handle, String participant);
    private native int rcsGetDefaultDeliveryMethod(long handle);
    private native int rcsSetDefaultDeliveryMethod(long handle, int deliveryMethod);
    private native String[] rcsGetParticipants(long handle);
    private native int rcsGetParticipantsCount(long handle);
    private native String rcsGetParticipantMsisdn(long handle, int participant_index);
    private native int rcsGetDatabaseId(long handle);
    private native void rcsRemoveCallback(long handle);
    private native void rcsSetCallback(long handle);
}
