package fi.dormeza.rcssdk;

import android.util.Log;

/**
 * RCS message class represents one message. It may be in the
 * conversation, may be sent out of any conversation or may be in the database.
 */
public class RcsMessage {
	private static final String DTAG = "RcsMessage";
	/**
	 * Internal message representation.
	 */
	private final long handler;
	private final long dbId;
	private final MessageType type;

	private Boolean isOwn = null;
	private String sender = null;

	public RcsMessageFileTransfer ft = new RcsMessageFileTransfer();

	/**
	 * Wraps an existing native message handle without looking it up, so the caller must pass a
	 * nonzero handle.
	 */
	static RcsMessage messageWithHandler(long messageHandler) {
		return new RcsMessage(messageHandler);
	}

	/**
	 * Returns null, after logging, when the native lookup yields 0 for this messageDbId in the
	 * conversation.
	 */
	static RcsMessage messageInConversation(long conversationHandler, long messageDbId) {
		long messageHandler = rcsFindMsgInConversation(conversationHandler, messageDbId);
		if (messageHandler != 0) {
			return new RcsMessage(messageHandler);
		} else {
			Log.e(DTAG, "Cannot find message with given messageDbId");
			return null;
		}
	}

	/**
	 * Same as messageInConversation but searches the database; a 0 handle means not found and
	 * gives null.
	 */
	static RcsMessage messageInDatabase(long database, long messageDbId) {
		long messageHandler = rcsFindMsgInDb(database, messageDbId);
		if (messageHandler != 0) {
			return new RcsMessage(messageHandler);
		} else {
			Log.e(DTAG, "Cannot find message with given messageDbId in database");
			return null;
		}
	}

	/**
	 * Reads dbId and type once here, so later changes in native state are not seen by dbId() or
	 * getType(). The native type code indexes MessageType.values() directly, so a code outside
	 * 0..6 throws ArrayIndexOutOfBoundsException.
	 */
	RcsMessage(long messageHandler) {
		this.handler = messageHandler;
		dbId = rcsGetDbId(handler);
		type = MessageType.values()[rcsGetType(handler)];
	}

	public boolean isOwn() {
		// Cached after the first native read; getSender() may also set it to true when the sender
		// is null.
		if (isOwn == null) {
			isOwn = rcsIsOwn(handler);
		}
		return isOwn;
	}

	/**
	 * Gets message body.
	 * 
	 * @return Message body string
	 */
	public String getBody() {
		return rcsGetBody(handler);
	}

	/**
	 * Gets message sender. Returns null and also sets isOwn to
	 * true in case of own message
	 */
	public String getSender() {
		// A null sender is taken to mean an own message. When isOwn is still unknown the sender is
		// read and isOwn becomes true if it is null; otherwise isOwn stays null.
		if (isOwn == null) {
			// need to read sender and check if message is our own
			sender = rcsGetSender(handler);
			if (sender == null) {
				isOwn = true;
			}
		} else if (isOwn == false && sender == null) {
			// need to read sender but message is known to be not our own
			sender = rcsGetSender(handler);
		}
		return sender;
	}

	/**
	 * Gets message type
	 * 
	 * @return MessageType enum value
	 */
	public MessageType getType() {
		return type;
	}
	
	/**
	 * Deletes the message from conversation (and from database if it is already added there)
	 */
	public boolean delete() {
		// The native call returns a negative value on failure; zero and positive both count as
		// success.
		return rcsDelete(handler) >= 0;
	}
	
	/**
	 * Tries to resend the message either from its conversation or from database
	 */
	public boolean resend() {
		return rcsResend(handler) >= 0;
	}
	
	/**
	 * Forwards a message to the specified conversation object.
	 */
	public boolean forward(RcsConversation dest) {
		// The destination conversation's handle is passed to the native forward call; dest must
		// not be null.
		long newDb = dest.getHandler();
		return rcsForward(handler, newDb) >= 0;
	}

	/**
	 * Revokes a message.
	 */
	public boolean revoke() {
		return rcsRevoke(handler) >= 0;
	}

	/**
	 * Gets database id of the message.
	 */
	public long dbId() {
		return dbId;
	}

	/**
	 * Checks if message is unread.
	 * 
	 * @return True if unread
	 */
	public boolean isUnread() {
		return rcsIsUnread(handler);
	}

	/**
	 * Sets message state to displayed
	 */
	public void setDisplayed() {
		rcsSetDisplayed(handler);
	}

	/**
	 * Gets message creation time as epoch time
	 * 
	 * @return Time in milliseconds since epoch
	 */
	public long getTime() {
		// Java timestamp is long value in milliseconds from epoch
		long nativeTime = rcsGetTime(handler);
		// The native time is in seconds, e.g. 1,000,000 becomes 1,000,000,000 ms.
		return (nativeTime * 1000); // make milliseconds
	}

	/**
	 * Gets message file transfer state, if file transfer message
	 * 
	 * @return MessageTransferState enum value
	 */
	public MessageTransferState getFileTransferState() {
		// The native code indexes the enum by ordinal, so the enum order must match the native
		// values; an out-of-range code throws.
		return MessageTransferState.values()[rcsGetTransferState(handler)];
	}

	/**
	 * Gets message sending state
	 * 
	 * @return MessageSendingState enum value
	 */
	public MessageSendingState getSendingState() {
		// Enum order must match the native sending-state codes; a code outside 0..5 throws.
		return MessageSendingState.values()[rcsGetSendingState(handler)];
	}

	/**
	 * Gets message file type, if file transfer message
	 * 
	 * @return MessageFileType enum value
	 */
	public MessageFileType getFileType() {
		// Enum order must match the native file-type codes; a code outside 0..3 throws.
		return MessageFileType.values()[rcsGetFileType(handler)];
	}

	/**
	 * Gets call message state, if call message
	 * 
	 * @return MessageLogState enum value
	 */
	public MessageLogState getLogState() {
		// Enum order must match the native call-log codes; a code outside 0..7 throws.
		return MessageLogState.values()[rcsGetLogState(handler)];
	}

	/**
	 * Gets delivery method for the message.
	 * 
	 * @return MessageDeliveryMethod value
	 */
	public MessageDeliveryMethod getDeliveryMethod() {
		// Enum order must match the native delivery-method codes; a code outside 0..4 throws.
		return MessageDeliveryMethod.values()[rcsGetDeliveryMethod(handler)];
	}

	/**
	 * Gets the latitude value for location message.
	 * 
	 * @return latitude value
	 */
	public double getLatitude() {
		return rcsGetLocationLatitude(handler);
	}

	/**
	 * Gets the longitude value for location message.
	 * 
	 * @return longitude value
	 */
	public double getLongitude() {
		return rcsGetLocationLongitude(handler);
	}

	/**
	 * Gets the duration for audio call message.
	 * 
	 * @return duration in seconds
	 */
	public int getDuration() {
		return rcsGetDuration(handler);
	}

	/**
	 * Gets the address string for location message.
	 * 
	 * @return Location address string
	 */
	public String getLocationAddress() {
		return rcsGetLocationAddress(handler);
	}

	/**
	 * Checks the event type of chat event message.
	 * 
	 * @return ChatEventType if it is event message, otherwise null
	 */
	public ChatEventType getChatEventType() {
		int eventType = rcsGetChatEventType(handler);
		// -1 from native marks a message that is not a chat event; any other value is used as an
		// ordinal into ChatEventType.
		if (eventType != -1) {
			return ChatEventType.values()[eventType];
		} else {
			Log.e(DTAG, "getChatEventType Not an event type message!");
			return null;
		}
	}

	/**
	 * Gets the filename string for image or file message.
	 * 
	 * @return filename string
	 */
	public String getFileName() {
		return rcsGetFilename(handler);
	}

	/**
	 * Checks if message is some kind of file transfer message.
	 * 
	 * @return true for file, image share and voice messages
	 */
	public boolean isFileTransfer() {
		MessageType mt = getType();
		// Location, call, text and chat event messages return false even though ft is always
		// present.
		return (mt == MessageType.RCS_MESSAGE_TYPE_FILE || 
				mt == MessageType.RCS_MESSAGE_TYPE_IMAGE_SHARE || 
				mt == MessageType.RCS_MESSAGE_TYPE_VOICE);
	}

	/**
	 * Message types used in message implementations
	 */
	public enum MessageType {
		/**
		 * Message which contains only text
		 */
		RCS_MESSAGE_TYPE_TEXT,
		/**
		 * A call message
		 */
		RCS_MESSAGE_TYPE_CALL,
		/**
		 * A file message
		 */
		RCS_MESSAGE_TYPE_FILE,
		/**
		 * An image message
		 */
		RCS_MESSAGE_TYPE_IMAGE_SHARE,
		/**
		 * A location message
		 */
		RCS_MESSAGE_TYPE_LOCATION,
		/**
		 * A voice message
		 */
		RCS_MESSAGE_TYPE_VOICE,
		/**
		 * A chat event message (event specification contained in attributes)
		 */
		RCS_MESSAGE_TYPE_CHAT_EVENT,
	}

	/**
	 * Message states used in message implementation
	 */
	public enum MessageSendingState {
		/**
		 * Message was not sent yet. Can be draft
		 */
		RCS_MESSAGE_STATE_UNSENT,
		/**
		 * Message is waiting to be sent
		 */
		RCS_MESSAGE_STATE_PENDING,
		/**
		 * Message was sent
		 */
		RCS_MESSAGE_STATE_SENT,

		/**
		 * Message was delivered
		 */
		RCS_MESSAGE_STATE_DELIVERED,
		/**
		 * Message was read
		 */
		RCS_MESSAGE_STATE_DISPLAYED,
		/**
		 * Message failed sending
		 */
		RCS_MESSAGE_STATE_FAILED,
	}

	/**
	 * Message file transfer states
	 */
	public enum MessageTransferState {
		/**
		 * Unknown transfer state. Should not be the case
		 */
		RCS_FT_STATE_UNKNOWN,
		/**
		 * We are waiting for a file size confirmation
		 */
		RCS_FT_STATE_NEED_SIZE_CONFIMATION,
		/**
		 * We are waiting to accept or reject the file
		 */
		RCS_FT_STATE_NEED_ACCEPTANCE,
		/**
		 * We are ready to send a file
		 */
		RCS_FT_STATE_READY_FOR_SENDING,
		/**
		 * We are waiting for file transfer completion
		 */
		RCS_FT_STATE_PENDING,
		/**
		 * File transfer is in transition
		 */
		RCS_FT_STATE_IN_PROGRESS,
		/**
		 * File is already uploaded to the server
		 */
		RCS_FT_STATE_UPLOADED,
		/**
		 * Successful file transfer
		 */
		RCS_FT_STATE_COMPLETED,
		/**
		 * We cancelled the transfer.
		 */
		RCS_FT_STATE_CANCELLED,
		/**
		 * We rejected the transfer.
		 */
		RCS_FT_STATE_REJECTED,
		/**
		 * File transfer failed
		 */
		RCS_FT_STATE_FAILED,
	}

	/**
	 * Message file types
	 */
	public enum MessageFileType {
		/**
		 * Generic file type, such as text, .jar..
		 */
		RCS_MESSAGE_FILE_TYPE_GENERIC,
		/**
		 * Image file type..
		 */
		RCS_MESSAGE_FILE_TYPE_IMAGE,
		/**
		 * Video file type..
		 */
		RCS_MESSAGE_FILE_TYPE_VIDEO,
		/**
		 * Audio file type..
		 */
		RCS_MESSAGE_FILE_TYPE_AUDIO,
	}

	/**
	 * Message delivery methods
	 */
	public enum MessageDeliveryMethod {
		/**
		 * Declaration order is the native numbering: UNKNOWN is 0 and MMS is 4.
		 */
		RCS_MESSAGE_DELIVERY_METHOD_UNKNOWN, RCS_MESSAGE_DELIVERY_METHOD_SESSION, RCS_MESSAGE_DELIVERY_METHOD_STANDALONE, RCS_MESSAGE_DELIVERY_METHOD_SMS, RCS_MESSAGE_DELIVERY_METHOD_MMS,
	}
	/**
	 * The default delivery method is the ordinal-0 UNKNOWN value.
	 */
	public static final MessageDeliveryMethod RCS_MESSAGE_DELIVERY_METHOD_DEFAULT = MessageDeliveryMethod.RCS_MESSAGE_DELIVERY_METHOD_UNKNOWN;

	/**
	 * Call message state
	 */
	public enum MessageLogState {
		/**
		 * A outgoing call
		 */
		RCS_LOG_STATE_OUTGOING,
		/**
		 * A incoming call
		 */
		RCS_LOG_STATE_INCOMING,
		/**
		 * A missed call
		 */
		RCS_LOG_STATE_MISSED,
		/**
		 * A rejected call
		 */
		RCS_LOG_STATE_REJECTED,
		/**
		 * A busy call
		 */
		RCS_LOG_STATE_BUSY,
		/**
		 * A failed call
		 */
		RCS_LOG_STATE_FAILED,
		/**
		 * Cancelled call
		 */
		RCS_LOG_STATE_CANCELLED,
		/**
		 * Unanswered call
		 */
		RCS_LOG_STATE_UNANSWERED,
	}

	/**
	 * Chat event types used in implementation
	 */
	public enum ChatEventType {
		/**
		 * A chat invitation.
		 */
		RCS_CHAT_EVENT_INVITE,
		/**
		 * A chat re-invitation.
		 */
		RCS_CHAT_EVENT_REINVITE,
		/**
		 * A participants addition.
		 */
		RCS_CHAT_EVENT_ADD,
		/**
		 * A participant joined the chat.
		 */
		RCS_CHAT_EVENT_JOIN,
		/**
		 * A participant left the chat.
		 */
		RCS_CHAT_EVENT_LEAVE,
		/**
		 * A participant was accepted to join group chat.
		 */
		RCS_CHAT_EVENT_ACCEPT,
		/**
		 * A participant was rejected to join group chat.
		 */
		RCS_CHAT_EVENT_REJECT,
		/**
		 * Chat subject.
		 */
		RCS_CHAT_EVENT_SUBJECT,
	}

	/*
	 * Native functions to fetch fields
	 */
	private native boolean rcsIsOwn(long m);

	private native String rcsGetBody(long messageHandler);

	private native String rcsGetSender(long messageHandler);

	private native long rcsGetDbId(long messageHandler);

	private native boolean rcsIsUnread(long messageHandler);

	private native void rcsSetDisplayed(long messageHandler);

	private native long rcsGetTime(long messageHandler);

	private native int rcsGetType(long messageHandler);

	private native int rcsGetTransferState(long messageHandler);

	private native int rcsGetSendingState(long messageHandler);

	private native int rcsGetFileType(long messageHandler);

	private native int rcsGetLogState(long messageHandler);

	private native int rcsGetDeliveryMethod(long messageHandler);

	private native double rcsGetLocationLatitude(long messageHandler);

	private native double rcsGetLocationLongitude(long messageHandler);

	private native int rcsGetDuration(long messageHandler);

	private native String rcsGetLocationAddress(long messageHandler);

	private native int rcsGetChatEventType(long messageHandler);

	private native String rcsGetFilename(long messageHandler);

	/**
	 * Resends this message.
	 */
	private native int rcsResend(long messageHandler);

	/**
	 * Deletes this message.
	 */
	private native int rcsDelete(long messageHandler);

	/**
	 * Forwards this message to specified conversation.
	 */
	private native int rcsForward(long messageHandler, long conversationHandler);

	/**
	 * Revokes this message.
	 */
	private native int rcsRevoke(long messageHandler);

	/**
	 * Confirm the filesize of file transfer or image message.
	 */
	private native void rcsFtConfirm(long messageHandler, boolean is_accepted);

	/**
	 * Accept this file transfer or image message.
	 */
	private native int rcsFtAccept(long messageHandler);

	/**
	 * Cancel this file transfer or image message.
	 */
	private native int rcsFtCancel(long messageHandler);

	/**
	 * Reject this file transfer or image message.
	 */
	private native int rcsFtReject(long messageHandler);

	/**
	 * reload file transfer of this message
	 */
	private native int rcsFtReload(long messageHandler);

	private native long rcsFileSize(long messageHandler);

	/**
	 * Finds the message in the conversation or in the database; 0 if not found.
	 */
	private static native long rcsFindMsgInConversation(long conversationHandler, long messageDbId);

	private static native long rcsFindMsgInDb(long dataBaseHandler, long messageDbId);

	/**
	 * Inner class representing file transfer interface for file transfer and
	 * image message types.
	 */
	public class RcsMessageFileTransfer {
		/**
		 * Held only on the Java side; setProgress and getProgress never reach native code.
		 */
		private int progress = 0x00;

		private RcsMessageFileTransfer() {
		}

		/**
		 * Accepts the file transfer message.
		 * 
		 * @return Result of the operation
		 */
		public boolean accept() {
			return rcsFtAccept(handler) >= 0;
		}

		/**
		 * Reject the file transfer message
		 * 
		 * @return Result of the operation
		 */
		public boolean reject() {
			return rcsFtReject(handler) >= 0;
		}

		/**
		 * Cancel the file transfer message
		 * 
		 * @return Result of the operation
		 */
		public boolean cancel() {
			return rcsFtCancel(handler) >= 0;
		}

		/**
		 * Confirm the filesize of file transfer
		 */
		public void confirmSize(boolean accept) {
			rcsFtConfirm(handler, accept);
		}

		/**
		 * Only stores the value locally and logs it at error level every time it is called.
		 */
		public void setProgress(int progress) {
			// set file transfer progress of message
			Log.e(DTAG, "What to do with that?");
			this.progress = progress;
		}

		public int getProgress() {
			return progress;
		}

		public long getSize() {
			return rcsFileSize(handler);
		}

		/**
		 * Negative native result means failure.
		 */
		public boolean reload() {
			return (rcsFtReload(handler)) >= 0;
		}
	} // Inner class ends
}
