/*
 * Mirrors one conversation's messages from a native message view as an ordered list, pairing each
 * message with a section time in milliseconds that drives date headers. The constructor creates
 * the view, loads every message from a flat array of handle and timestamp pairs, and registers
 * with the database so that a shutdown reaches destroy. The native layer reports changes through
 * onDatasetUpdate. Each change is posted to the main thread, where the list is changed first and
 * listeners are then told the index. Call destroy to release the view; otherwise finalize logs an
 * error and destroys it.
 */
package fi.dormeza.rcssdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Vector;

public class RcsConversationDataset implements RcsDatabase.IRcsDatabase {
	private static final String DTAG = "RcsConversationDataset";
	/**
	 * Native view handle. 0 means creation failed or the view was destroyed, and then destroy does
	 * nothing.
	 */
	private long handler;
	private final Vector<IRcsConversationDataset> listeners = new Vector<IRcsConversationDataset>();
	/**
	 * After construction, the list is changed only in CallbackRunnable.run on the main looper, and
	 * its order follows the native view's indices.
	 */
	private final ArrayList<RcsConversationDatasetEntry> messages = new ArrayList<RcsConversationDatasetEntry>(0);
	private final RcsDatabase database;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	public interface IRcsConversationDataset {
		void onMessageUpdated(int entry);

		void onMessageAdded(int entry);

		void onMessageRemoved(int entry);
	}

	private class RcsConversationDatasetEntry {
		final RcsMessage message;
		/**
		 * Milliseconds, from the native seconds value multiplied by 1000.
		 */
		final long sectionTime;

		private RcsConversationDatasetEntry(final RcsMessage message,
				final long sectionTime) {
			this.message = message;
			this.sectionTime = sectionTime;
		}
	}

	// Called from RCS SDK
	@SuppressWarnings("unused")
	private void onDatasetUpdate(final int type, final int index,
			final long msg, final long sectionTime) {
		// The CallbackRunnable constructor posts itself to uiHandler, so the calling native thread
		// never touches the list.
		new CallbackRunnable(type, index, msg, sectionTime);
	}

	protected void finalize() throws Throwable {
		super.finalize();
		// Registers the finalizer thread with the engine before destroy makes its native call.
		RcsEngine.registerThread();
		if (handler != 0) {
			Log.e(DTAG, "Conversation dataset is not destroyed");
			destroy();
		}
	}

	public RcsConversationDataset(final RcsDatabase database,
			final long conversation) {
		this.database = database;
		{
			handler = this.rcsCreateMessageView(conversation);
			if (handler != 0) {
				final long[] rawData = this.rcsGetAllMessages(handler);
				if (rawData != null) {
					// Entries come in pairs: a message handle, then a time in seconds. The i++ in
					// the body plus the loop's i++ step by two. For length 4, pairs 0–1 and 2–3
					// are read, and a trailing fifth value would be skipped.
					for (int i = 0; i < rawData.length - 1; i++) {
						final RcsMessage msg = new RcsMessage(rawData[i++]);
						final long date = rawData[i] * 1000;

						messages.add(new RcsConversationDatasetEntry(msg, date));
					}
				}
				// Registration happens only when a view exists, which lets a database shutdown
				// call destroy.
				database.registerObject(this);
			}
		}
	}

	public void addListener(final IRcsConversationDataset listener) {
		listeners.add(listener);
	}

	public void removeListener(final IRcsConversationDataset listener) {
		listeners.remove(listener);
	}

	public void destroy() {
		if (handler != 0) {
			this.rcsDestroyMessageView(handler);
			database.unregisterObject(this);
			handler = 0;
		}
	}

	public RcsMessage getItem(final int position) {
		if ((messages.isEmpty()) || (position >= messages.size())
				|| (position < 0)) {
			Log.e(DTAG, "getItem() tried to get item at index " + position
					+ " while there are " + messages.size()
					+ " items in the data set");
			return null;
		} else {
			return messages.get(position).message;
		}
	}

	/*
	 * Pick the entries which have different section date as previous
	 */
	public boolean needHeader(final int position) {
		if ((messages.isEmpty()) || (position >= messages.size())
				|| (position < 0)) {
			Log.e(DTAG, "needHeader() tried to get item at index " + position
					+ " while there are " + messages.size()
					+ " items in the data set");
			return false;
		}
		// A header is needed at the first row and wherever the section time changes. For section
		// times 100, 100, 200, the results are true, false, true.
		return position == 0
				|| messages.get(position).sectionTime != messages.get(
						position - 1).sectionTime;
	}

	/*
	 * Section time for position
	 */
	public long sectionTimeMs(final int position) {
		if ((messages.isEmpty()) || (position >= messages.size())
				|| (position < 0)) {
			Log.e(DTAG, "sectionTimeMs() tried to get item at index "
					+ position + " while there are " + messages.size()
					+ " items in the data set");
			return 0;
		}
		return messages.get(position).sectionTime;
	}

	public int getCount() {
		return messages.size();
	}

	public RcsMessage getById(final long id) {
		for (RcsConversationDatasetEntry entry : messages) {
			if (entry.message.dbId() == id) {
				return entry.message;
			}
		}
		return null;
	}

	// Native methods implemented in the RCS SDK
	private native long rcsCreateMessageView(long conversation);

	private native void rcsDestroyMessageView(long view);

	private native long[] rcsGetAllMessages(long view);

	private class CallbackRunnable implements Runnable {
		final int type;
		final int index;
		final long message;
		final long sectionTime;

		CallbackRunnable(final int aType, final int aIndex,
				final long aMessage, final long aSectionTime) {
			this.type = aType;
			this.index = aIndex;
			this.message = aMessage;
			this.sectionTime = aSectionTime;
			uiHandler.post(this);
		}

		public void run() {
			Log.d(DTAG, "onDatasetUpdate type = " + type + ", index = " + index
					+ ", msg = " + message + ", section time = " + sectionTime);
			// Type 1 inserts, -1 removes and 0 leaves the list as it is. Any other type changes
			// nothing and notifies no one.
			if (type == 1) {
				messages.add(index, new RcsConversationDatasetEntry(
						new RcsMessage(message), sectionTime * 1000));
			} else if (type == -1) {
				messages.remove(index);
			}
			// Listeners run after the list is changed. An exception in one listener is logged and
			// does not stop the rest.
			for (IRcsConversationDataset dataset : listeners) {
				try {
					if (type == 0) {
						dataset.onMessageUpdated(index);
					} else if (type == 1) {
						dataset.onMessageAdded(index);
					} else if (type == -1) {
						dataset.onMessageRemoved(index);
					}
				} catch (Exception e) {
					Log.e(DTAG, "onDatasetUpdate", e);
				}
			}
		}
	}

	@Override
	public void onDatabaseShutdown() {
		destroy();
	}
}
