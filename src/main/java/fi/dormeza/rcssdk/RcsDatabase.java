package fi.dormeza.rcssdk;

import java.util.HashMap;
import java.util.HashSet;

/**
 * 
 * Use \link RcsUseragent.database \endlink to get instance of the database.
 * Database object is valid until useragent exists.
 * 
 */

public class RcsDatabase {
	private static final String DTAG = "RcsDatabase";
	/**
	 * Objects holding native handles tied to this database; shutdown calls onDatabaseShutdown on
	 * each of them.
	 */
	private final HashSet<IRcsDatabase> objects = new HashSet<IRcsDatabase>();
	private long mDatabase;
	private final HashMap<Long, RcsConversation> conversations = new HashMap<Long, RcsConversation>();

	// Constructor called only internally
	RcsDatabase(final RcsUseragent useragent) {
		// The native handle becomes 0 after shutdown, and every public getter then returns null.
		mDatabase = rcsUseragentDatabase(useragent.getHandler());
	}

	// Returns database object handler
	long getHandler() {
		return mDatabase;
	}

	// Register object that uses database
	void registerObject(final IRcsDatabase object) {
		objects.add(object);
	}

	// Unregister object that uses database
	void unregisterObject(final IRcsDatabase object) {
		objects.remove(object);
	}

	// Shutdown database. Call onDatabaseShutdown for all registered objects
	// with shared database. Shutdown all conversations. Set database handler to
	// 0.
	void shutdown() {
		// Each object is removed before its callback, and the set is read again each turn, because
		// the callbacks unregister themselves and would otherwise change the set during iteration.
		while (objects.size() > 0) {
			final IRcsDatabase object = (IRcsDatabase) objects.toArray()[0];
			objects.remove(object);
			object.onDatabaseShutdown();
		}
		// Conversations are destroyed but left in the map; mDatabase is set to 0 afterwards so
		// later lookups return null rather than these objects.
		for (RcsConversation conversation : conversations.values()) {
			conversation.destroy();
		}
		mDatabase = 0;
	}

	/**
	 * Create RcsLogDataset object
	 * 
	 * @return RcsLogDataset object. Returns null if database is shut down.
	 */
	public RcsLogDataset getLogDataset() {
		if (mDatabase == 0) {
			return null;
		} else {
			return new RcsLogDataset(this);
		}
	}

	/**
	 * Create RcsDatabaseSync object
	 * 
	 * @return RcsDatabaseSync object. Returns null if database is shut down.
	 */
	public RcsDatabaseSync getDatabaseSynchronizer() {
		if (mDatabase == 0) {
			return null;
		} else {
			return new RcsDatabaseSync(this);
		}
	}

	/**
	 * Find Conversation with conversation database identification number
	 * 
	 * @param conversationId
	 *            - Conversation database identification number
	 * 
	 * @return Conversation object or null. Object is valid until the database
	 *         is not shutdown. Returns null if database shutdown has been
	 *         called.
	 */
	public RcsConversation getConversationWithDatabaseId(int conversationId) {
		if (mDatabase == 0) {
			return null;
		} else if (conversationId == -1) {
			return null;
		} else {
			return getConversationWithHandler(rcsConversationByDbId(mDatabase,
					conversationId));
		}
	}

	/**
	 * Find Conversation with UE phone number
	 * 
	 * @param msisdn
	 *            - UE phone number
	 * 
	 * @return Conversation object or null. Object is valid until the database
	 *         is not shutdown. Returns null if database shutdown has been
	 *         called.
	 */
	public RcsConversation findOneToOneConversation(final String msisdn) {
		if (mDatabase == 0) {
			return null;
		} else {
			return getConversationWithHandler(rcsFindOneToOneConversation(
					mDatabase, msisdn));
		}
	}

	/**
	 * Get Conversation with UE phone number
	 * 
	 * @param msisdn
	 *            - UE phone number
	 * 
	 * @return Conversation object or null. Object is valid until the database
	 *         is not shutdown. Returns null if database shutdown has been
	 *         called.
	 */
	public RcsConversation getOneToOneConversation(final String msisdn) {
		if (mDatabase == 0) {
			return null;
		} else {
			return getConversationWithHandler(rcsGetOneToOneConversation(
					mDatabase, msisdn));
		}
	}

	/**
	 * Create new group conversation
	 * 
	 * @param participants
	 *            - UE phone numbers as a String array
	 * @param subject
	 *            - Group conversation subject
	 * 
	 * @return Conversation object. Object is valid until the database is not
	 *         shutdown. Returns null if database shutdown has been called.
	 */
	public RcsConversation newGroupConversation(final String[] participants,
			final String subject) {
		if (mDatabase == 0) {
			return null;
		} else {
			return getConversationWithHandler(rcsNewGroupConversation(mDatabase,
					participants, subject));
		}
	}

	// Return (maybe create new) conversation with handler
	RcsConversation getConversationWithHandler(final long handler) {
		// Caches one RcsConversation per native handle, so repeated lookups return the same
		// object; a handle of 0 means not found.
		if (mDatabase == 0) {
			return null;
		} else if (handler == 0) {
			return null;
		} else {
			RcsConversation result = conversations.get(handler);
			if (result == null) {
				result = new RcsConversation(this, handler);
				conversations.put(handler, result);
			}
			return result;
		}
	}

	/**
	 * Return message from database with message id
	 * 
	 * The method will not add new message. For this method to find the message
	 * the message must be saved in database.
	 * 
	 * @param msgDbId
	 *            - Message database identification number
	 * 
	 * @return Message object or null. Object is valid until the database is not
	 *         shutdown. Returns null if database shutdown has been called.
	 */
	public RcsMessage getMessageWithDbId(long msgDbId) {
		if (mDatabase == 0) {
			return null;
		} else {
			return RcsMessage.messageInDatabase(mDatabase, msgDbId);
		}
	}

	// Returns database handler for useragent
	private native long rcsUseragentDatabase(long useragent);

	// Returns conversation handler for conversation
	private native long rcsConversationByDbId(long database,
			int conversationId);

	// Returns conversation handler for conversation
	private native long rcsFindOneToOneConversation(long database,
			String msisdn);

	// Returns conversation handler for conversation
	private native long rcsGetOneToOneConversation(long database, String msisdn);

	// Returns conversation handler for conversation
	private native long rcsNewGroupConversation(long database,
			String[] participants, String subject);

	// IRcsDatabase interface for objects using databases
	interface IRcsDatabase {
		void onDatabaseShutdown();
	}
}
