package fi.dormeza.rcssdk;

import android.util.Log;

import java.util.Date;
import java.util.List;

/**
 * Copies messages into the RCS database; the native handle is taken once, so a synchronizer made
 * before shutdown keeps the old value.
 */
public class RcsDatabaseSync {
	private static final String DTAG = RcsDatabaseSync.class.getSimpleName();
	private final long mDatabase;

	public static int SYNC_NO_ERROR = 0;
	public static int SYNC_MESSAGE_EXITS = -1;
	public static int SYNC_ERROR = -2;

	RcsDatabaseSync(final RcsDatabase db) {
		this.mDatabase = db.getHandler();
	}

	/**
	 * 
	 * @param id
	 *            - Message identification number
	 * @param own
	 *            - Message was sent from this UE or not
	 * @param newMessage
	 *            - Should be true
	 * @param remote
	 *            - Remote UE
	 * @param body
	 *            - SMS message body
	 * @param timestamp
	 *            - timestamp when message was sent or received
	 * 
	 * @return One of the static int values SYNC_NO_ERROR, SYNC_MESSAGE_EXITS or
	 *         SYNC_ERROR
	 */
	public int synchronizeMessage(final String id, final boolean own,
			final boolean newMessage, final String remote, final String body,
			final Date timestamp) {
		// All text arguments must be non-null and non-empty; otherwise SYNC_ERROR is returned with
		// no native call.
		if (this.mDatabase != 0 && id != null && !id.isEmpty()
				&& remote != null && !remote.isEmpty() && body != null
				&& !body.isEmpty()) {
			long uTimestamp = 0;
			// A null timestamp is passed as 0; otherwise milliseconds since the epoch from
			// Date.getTime().
			if (timestamp != null) {
				uTimestamp = timestamp.getTime();
			}
			return this.rcsSyncMessageSms(this.mDatabase, id, uTimestamp, own,
					newMessage, remote, body);
		} else {
			Log.e(DTAG, "synchronizeMessage precondition failure db: "
					+ this.mDatabase + " id: " + id + " remote " + remote
					+ " body: " + body);
			return SYNC_ERROR;
		}
	}

	/**
	 * 
	 * @param id
	 *            - Message identification number
	 * @param own
	 *            - Message was sent from this UE or not
	 * @param newMessage
	 *            - Should be true
	 * @param from
	 *            - Remote UE where message is from
	 * @param remotes
	 *            - Other remote UE
	 * @param body
	 *            - MMS message subject
	 * @param file
	 *            - MMS file
	 * @param mime
	 *            - MMS file mime type
	 * @param timestamp
	 *            - Timestamp when message was sent or received
	 * 
	 * @return One of the static int values SYNC_NO_ERROR, SYNC_MESSAGE_EXITS or
	 *         SYNC_ERROR 
	 */
	public int synchronizeMessage(final String id, final boolean own,
			final boolean newMessage, final String from,
			final List<String> remotes, final String body, final String file,
			final String mime, final Date timestamp) {
		// Unlike the SMS form, body and from may be null or empty here, but remotes, file and mime
		// must be present.
		if (this.mDatabase != 0 && id != null && !id.isEmpty()
				&& remotes != null && !remotes.isEmpty() && file != null
				&& !file.isEmpty() && mime != null && !mime.isEmpty()) {
			long uTimestamp = 0;
			if (timestamp != null) {
				uTimestamp = timestamp.getTime();
			}
			return this.rcsSyncMessageMms(this.mDatabase, id, uTimestamp, own,
					newMessage, from, remotes.toArray(new String[remotes.size()]),
					file, mime, body);
		} else {
			Log.e(DTAG, "synchronizeMessage precondition failure db: "
					+ this.mDatabase + " id: " + id + " remote " + remotes
					+ " fileName: " + file + " mime: " + mime);
			return SYNC_ERROR;
		}
	}

	// Native SMS synchronization
	private native int rcsSyncMessageSms(long database, String id, long ts,
			boolean ownMessage, boolean newMessage, String remote, String text);

	// Native MMS synchronization
	private native int rcsSyncMessageMms(long database, String id,
			long timestamp, boolean ownMessage, boolean newMessage,
			String remote, String[] remotes, String file, String mime,
			String text);
}
