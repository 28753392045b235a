package fi.dormeza.rcssdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/**
 * Logs, which provides information about the current conversations.
 */

public class RcsLogDataset implements RcsDatabase.IRcsDatabase {
	/**
	 * Native log view of the current conversations, one RcsLogEntry per log row.
	 */
	private static final String DTAG = "RcsLogDataset";
	private final Vector<IRcsLogDataset> listeners = new Vector<IRcsLogDataset>();
	private final RcsDatabase database;
	private final ArrayList<RcsLogEntry> entries;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private long handler;

	public interface IRcsLogDataset {
		void onEntryUpdated(int entry);

		void onEntryAdded(int entry);

		void onEntryRemoved(int entry);
	}

	// Called from RCS SDK
	@SuppressWarnings("unused")
	private void onDatasetUpdate(final int change, final int index,
			final int item) {

		new CallbackRunnable(change, index, item);
	}

	RcsLogDataset(RcsDatabase database) {
		this.database = database;
		handler = this.rcsLogViewCreate(this.database.getHandler());
		entries = new ArrayList<RcsLogEntry>(0);
		// A handle of 0 leaves the dataset empty and unregistered, and destroy does nothing.
		if (handler == 0) {
			// no logs
		} else {
			database.registerObject(this);
			final long[] rawData = this.rcsLoadData(handler);
			Log.d(DTAG, Arrays.toString(rawData));
			// Each log row takes five longs: id, time, conversation id, last message id and unread
			// count; ten longs give two entries.
			final int count = rawData.length / 5;
			for (int i = 0; i < count; i++) {
				final int id = (int) rawData[i * 5 + 0];
				final long time = rawData[i * 5 + 1];
				final int conversation_id = (int) rawData[i * 5 + 2];
				final long message_id = rawData[i * 5 + 3];
				final int unread_messages = (int) rawData[i * 5 + 4];
				entries.add(new RcsLogEntry(database, id, conversation_id,
						message_id, time, unread_messages));
			}
		}
	}

	/*
	 * Add listener to be ran when data set is updated
	 */
	public void addListener(final IRcsLogDataset listener) {
		listeners.add(listener);
	}

	/*
	 * Remove listener from data set. Check that all possible listeners are
	 * removed before data set is destroyed.
	 */
	public void removeListener(final IRcsLogDataset listener) {
		listeners.remove(listener);
	}

	/*
	 * Destroy view handlers and unregister from database. Called on database
	 * shutdown
	 */
	public void destroy() {
		if (handler != 0) {
			// Unregisters before the native destroy, and uses the database handle, so it should
			// run before the database handle is cleared.
			database.unregisterObject(this);
			this.rcsLogViewDestroy(database.getHandler(), handler);
			handler = 0;
		}
	}

	protected void finalize() throws Throwable {
		super.finalize();
		if (handler != 0) {
			Log.e(DTAG, "RcsLogView has not been destroyed");
			RcsEngine.registerThread();
			destroy();
		}
	}

	public void onDatabaseShutdown() {
		destroy();
	}

	/*
	 Get entry count in dataset
	 */
	public int itemCount() {
		return entries.size();
	}

	public RcsLogEntry item(int location) {
		// Out-of-range positions throw from ArrayList.get, unlike the checked getters in the
		// conversation dataset.
		return entries.get(location);
	}


	/* Log id, timestamp, database identification number for conversation,
		database id for last message, number of unread messages for each
		log in order used in log database
	*/
	private native long[] rcsLoadData(long dataSet);

	private native long rcsLogViewCreate(long database);

	private native void rcsLogViewDestroy(long database, long dataSet);

	// Fetch RCS log data for logId entry, return [] {time, conversationId, lastMessageId, unreadMessagesCount }
	private native long[] rcsFetchLogEntry(long database, int logId);

	private class CallbackRunnable implements Runnable {
		final int type;
		final int index;
		final int logId;

		CallbackRunnable(int aType, int aIndex, int aItem) {
			type = aType;
			index = aIndex;
			logId = aItem;
			uiHandler.post(this);
		}

		public void run() {
			Log.d(DTAG, "onDatasetUpdate change:" + type + ", at " + index
					+ ", item = " + logId);
			// Update the data set once, then notify every listener
			try {
				if (type == 0) {
					// Update type 0 refreshes the entry in place from the native log.
					entries.get(index).fetch();
				} else if (type == 1) {
					entries.add(index, new RcsLogEntry(database, logId));
				} else if (type == -1) {
					entries.remove(index);
				}
			} catch (Exception e) {
				Log.e(DTAG, "onDatasetUpdate", e);
				return;
			}
			for (IRcsLogDataset dataset : listeners) {
				try {
					if (type == 0) {
						dataset.onEntryUpdated(index);
					} else if (type == 1) {
						dataset.onEntryAdded(index);
					} else if (type == -1) {
						dataset.onEntryRemoved(index);
					}
				} catch (Exception e) {
					Log.e(DTAG, "onDatasetUpdate", e);
				}
			}
		}
	}

	/**
	 * Item in log dataset
	 */
	public class RcsLogEntry {
		private RcsMessage lastMessage = null;
		private Date date = null;
		private RcsConversation conversation = null;
		private int unreadMessagesCount = 0;
		private int conversationId = -1;
		private long lastMessageId = -1;
		private long epochDate = 0;
		private final int logId;
		private final RcsDatabase database;

		RcsLogEntry(final RcsDatabase database, final int logId) {
			this.database = database;
			this.logId = logId;
			fetchEntry(logId);
		}

		RcsLogEntry(final RcsDatabase database, final int logId,
				final int conversationId, final long lastMessageId,
				final long date, final int unreadMessagesCount) {
			this.database = database;
			this.logId = logId;
			this.conversationId = conversationId;
			this.lastMessageId = lastMessageId;
			// Kept in seconds until getDate builds a Date, e.g. 1000 seconds becomes 1000000
			// milliseconds.
			this.epochDate = date; /* convert to UI Date later */
			this.unreadMessagesCount = unreadMessagesCount;
		}

		/* update already created entry */
		void fetch() {
			fetchEntry(logId);
		}

		private void fetchEntry(final int logId) {
			long[] res = rcsFetchLogEntry(database.getHandler(), logId);
			// A null result keeps the old values, so an entry made by logId alone keeps
			// conversation id -1 and last message id -1.
			if (res != null) {
				final long epochDate = res[0]; /* convert to UI Date later */
				final int conversationId = (int) res[1];
				final long lastMessageId = res[2];
				final int unreadMessagesCount = (int) res[3];
				// Cached objects are dropped only when their id or time changes, so unchanged rows
				// keep the same instances.
				if (this.conversationId != conversationId) {
					this.conversationId = conversationId;
					this.conversation = null;
				}
				if (this.lastMessageId != lastMessageId) {
					this.lastMessageId = lastMessageId;
					this.lastMessage = null;
				}
				if (this.epochDate != epochDate) {
					this.epochDate = epochDate;
					this.date = null;
				}
				this.unreadMessagesCount = unreadMessagesCount;
			}
		}

		/**
		 * Get last message of conversation
		 * 
		 * @return Returns last message for conversation. Object is unique and
		 *         valid
		 *         until the database is not shutdown. Returns null if database
		 *         shutdown has been called.
		 */
		public RcsMessage getLastMessage() {
			if (this.lastMessage == null) {
				// Cached after the first non-null lookup; a null result is looked up again on the
				// next call.
				this.lastMessage = RcsMessage.messageInDatabase(
						this.database.getHandler(), this.lastMessageId);
			}
			return this.lastMessage;
		}

		/**
		 * Get conversation where message belongs
		 * 
		 * @return Returns conversation for conversation. Object is unique and
		 *         valid
		 *         until the database is not shutdown. Returns null if database
		 *         shutdown has been called.
		 */
		public RcsConversation getConversation() {
			if (this.conversation == null) {
				this.conversation = this.database
						.getConversationWithDatabaseId(this.conversationId);
			}
			return this.conversation;
		}

		/**
		 * Get date of the last message
		 * 
		 * @return Returns date for last message. Object is unique.
		 */
		public Date getDate() {
			if (this.date == null) {
				this.date = new Date(this.epochDate * 1000);
			}
			return this.date;
		}

		/**
		 * Get number of unread messages from conversation
		 * 
		 * @return Number of unread messages from this conversation.
		 */
		public /* unsigned int */int getUnreadMessagesCount() {
			return this.unreadMessagesCount;
		}

	}
}
