/*
 * Reads the device's MMS and SMS inbox and sent stores through a ContentResolver and groups the
 * rows into per-thread lists keyed by the platform thread ID. readAllMessages drives it: each MMS
 * row gets its addresses from the message's addr table and its parts from the part table, while
 * SMS rows are built straight from their own columns. Rows that cannot be used are written to the
 * debug log with dumpCursorRow instead of failing the read. The lists come back unsorted, in the
 * order the four stores were read.
 */
package fi.daldenia.messaging.nativeintegration.sync;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.Pair;
import android.util.Patterns;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MessageDatabase {
  private static final String DLOG_TAG  = "MessageDatabase";
  /**
   * Value of the address TYPE column that marks the sender row in getMmsAddresses.
   */
  private static final int FROM = 0x89;

  private static final String SMS_ID_TEMPLATE = "sms://%1$d/%2$d";
  private static final String MMS_ID_TEMPLATE = "mms://%1$d/%2$d";
  private static final String MMS_PART_ID_TEMPLATE = "%1$s/%2$s";
  private static final String[] MMS_FIELDS = new String[] {
      Telephony.Mms.DATE,
      Telephony.Mms.SUBJECT,
      Telephony.Mms.THREAD_ID,
      Telephony.Mms.MESSAGE_TYPE,
      Telephony.Mms.MESSAGE_BOX,
      Telephony.Mms._ID,
  };
  private static final String[] MMS_PART_FIELDS = new String[]{
      Telephony.Mms.Part._ID,
      Telephony.Mms.Part.MSG_ID,
      Telephony.Mms.Part.CONTENT_TYPE,
      Telephony.Mms.Part.NAME,
      Telephony.Mms.Part.FILENAME,
      Telephony.Mms.Part.CONTENT_LOCATION,
      Telephony.Mms.Part.TEXT,
      Telephony.Mms.Part._DATA,
  };
  private static final String[] SMS_FIELDS = new String[] {
      Telephony.Sms.DATE,
      Telephony.Sms.ADDRESS,
      Telephony.Sms.BODY,
      Telephony.Sms.THREAD_ID,
      Telephony.Sms._ID,
  };
  private static final String[] ADDR_FIELDS = new String[] {
      Telephony.Mms.Addr.ADDRESS,
      Telephony.Mms.Addr.TYPE,
  };
  // Group 1 Display name
  // Group 2 Email address
  private static final Pattern NAME_ADDR_EMAIL_PATTERN =
      Pattern.compile("\\s*(\"[^\"]*\"|[^<>\"]+)\\s*<([^<>]+)>\\s*");

  /**
   * Reads MMS inbox, MMS sent, SMS inbox and SMS sent in that order into one map, so SMS and MMS
   * sharing a thread ID land in the same list; the stable sort in MessageReadTask keeps this order
   * among equal timestamps.
   */
  static LongSparseArray<List<Message>> readAllMessages(ContentResolver r) {
    LongSparseArray<List<Message>> all_messages = new LongSparseArray<>();

    readMmsFrom(all_messages, Telephony.Mms.Inbox.CONTENT_URI, r, Message.Direction.RX);
    readMmsFrom(all_messages, Telephony.Mms.Sent.CONTENT_URI, r, Message.Direction.TX);
    readSmsFrom(all_messages, Telephony.Sms.Inbox.CONTENT_URI, r, Message.Direction.RX);
    readSmsFrom(all_messages, Telephony.Sms.Sent.CONTENT_URI, r, Message.Direction.TX);

    Log.d(DLOG_TAG, "readAllMessage count is: " + all_messages.size());
    return all_messages;
  }

  static void readMmsFrom(LongSparseArray<List<Message>> container, Uri mms_uri, ContentResolver r, Message.Direction direction) {
    // No selection or sort order, so every row of the given store is read.
    Cursor c = r.query(mms_uri,  MMS_FIELDS, null, null, null);
    if (c != null) {
      while (c.moveToNext()) {
        // MMS dates are stored in seconds and SMS dates in milliseconds, so only MMS is scaled:
        // 1,500,000,000 s becomes 1,500,000,000,000 ms.
        long date = c.getLong(c.getColumnIndexOrThrow(Telephony.Mms.DATE)) * 1000;
        long thread_id = c.getLong(c.getColumnIndexOrThrow(Telephony.Mms.THREAD_ID));
        long message_id = c.getLong(c.getColumnIndexOrThrow(Telephony.Sms._ID));
        String str_subject = c.getString(c.getColumnIndexOrThrow(Telephony.Mms.SUBJECT));

        // The sender may come back null when no valid sender row exists, and the recipient list
        // may be empty.
        Pair<String, List<String>> address_info = getMmsAddresses(message_id, r);

        List<MmsMessage.Part> parts =
            getMmsData(message_id, String.format(MMS_ID_TEMPLATE, thread_id, message_id), r);
        // A message whose parts were all excluded or dropped is skipped and logged, and no empty
        // thread entry is created for it.
        if (parts.isEmpty()) {
          Log.e(DLOG_TAG, "readMmsFrom no message parts!");
          dumpCursorRow(mms_uri, c);
          continue;
        }
        // Creates the thread list on its first message; later messages of the same thread append
        // to it.
        if (container.get(thread_id) == null) {
          container.put(thread_id, new ArrayList<Message>());
        }
        MmsMessage message = new MmsMessage(direction, new Date(date),
                                            address_info.first, str_subject, address_info.second,
                                            parts);
        container.get(thread_id).add(message);
      }
      // The row count includes rows skipped above.
      Log.d(DLOG_TAG, "readMmsFrom count is: " + c.getCount() + " for " + mms_uri);
      c.close();
    } else {
      Log.d(DLOG_TAG, "readMmsFrom cursor is null for URI " + mms_uri);
    }
  }

  static void readSmsFrom(LongSparseArray<List<Message>> container, Uri sms_uri, ContentResolver r, Message.Direction direction) {

    // SMS rows need no side queries; address and body are taken as stored, without the validation
    // that MMS addresses get.
    Cursor c = r.query(sms_uri, SMS_FIELDS, null, null, null);

    if (c != null) {
      while (c.moveToNext()) {
        long thread_id = c.getLong(c.getColumnIndexOrThrow(Telephony.Sms.THREAD_ID));
        long message_id = c.getLong(c.getColumnIndexOrThrow(Telephony.Sms._ID));
        long date = c.getLong(c.getColumnIndexOrThrow(Telephony.Sms.DATE));
        String str_address = c.getString(c.getColumnIndexOrThrow(Telephony.Sms.ADDRESS));
        String str_body = c.getString(c.getColumnIndexOrThrow(Telephony.Sms.BODY));
        if (container.get(thread_id) == null) {
          container.put(thread_id, new ArrayList<Message>());
        }
        SmsMessage message = new SmsMessage(String.format(SMS_ID_TEMPLATE, thread_id, message_id), direction,
                                            new Date(date), str_address, str_body);
        container.get(thread_id).add(message);
      }
      Log.d(DLOG_TAG, "readSmsFrom count is: " + c.getCount() + " for " + sms_uri);
      c.close();
    } else {
      Log.d(DLOG_TAG, "readSmsFrom cursor is null for URI " + sms_uri);
    }
  }

  /**
   * Collects the valid addresses of one MMS, de-duplicated in cursor order, and picks as sender
   * the address whose TYPE equals FROM; a sender row that fails validation leaves the sender null,
   * and a null cursor gives a null sender and an empty list.
   */
  private static Pair<String,List<String>> getMmsAddresses(long id, ContentResolver r) {

    String id_selection = Telephony.Mms.Addr.MSG_ID + '=' + id;

    Uri address_uri = Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, id + "/addr");

    Cursor c = r.query(address_uri, ADDR_FIELDS, id_selection, null, null);
    List<String> addresses = new ArrayList<>();
    String from = null;

    if (c != null) {
      while (c.moveToNext())
      {
        String addr = c.getString(c.getColumnIndexOrThrow(Telephony.Mms.Addr.ADDRESS));
        int    type = c.getInt   (c.getColumnIndexOrThrow(Telephony.Mms.Addr.TYPE));

        // Addresses that are neither a phone number nor an email address are left out of both the
        // list and the sender, and their row is logged.
        if (isPhoneNumber(addr) || isEmailAddress(addr)) {
          if (!addresses.contains(addr)) {
            addresses.add(addr);
          }
          if (type == FROM) {
            from = addr;
          }
        } else {
          dumpCursorRow(address_uri, c);
        }
      }
      c.close();
    } else {
      Log.d(DLOG_TAG, "getMmsAddresses cursor is null");
    }
    return new Pair<>(from, addresses);
  }

  /**
   * Queries all parts of one message except the SMIL layout part and turns each into a Part whose
   * ID is template_id plus a per-part key.
   */
  private static List<MmsMessage.Part> getMmsData(long id, String template_id, ContentResolver r) {
    String id_selection = Telephony.Mms.Part.MSG_ID + '=' + id + " AND NOT " +
                          Telephony.Mms.Part.CONTENT_TYPE + "='application/smil'";
    String path = "part";
    Uri address_uri = Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, path);
    Cursor c = r.query(address_uri, MMS_PART_FIELDS, id_selection, null, null);
    List<MmsMessage.Part> parts = new ArrayList<>();

    if (c != null) {
      while (c.moveToNext()) {
        // Lowercased so the text/plain check ignores case.
        String type = c.getString(c.getColumnIndexOrThrow(Telephony.Mms.Part.CONTENT_TYPE)).toLowerCase();
        String pid = c.getString(c.getColumnIndexOrThrow(Telephony.Mms.Part._ID));
        Uri content_uri = Uri.withAppendedPath(address_uri, pid);
        String contents;
        // Text parts are identified by the hash code of their contents instead of the part ID.
        if (type.equals("text/plain")) {
          contents = readMmsText(r, c, content_uri);
          content_uri = null;
          // A text part reading "Hi" gets key 2337 (72 * 31 + 105) instead of its row ID; with
          // null text the row ID stays.
          pid = contents != null ? String.valueOf(contents.hashCode()) : pid;
        } else {
          // Other parts carry a display name and keep content_uri pointing at the part row so the
          // data can be opened later.
          contents = determineMmsFilename(c);
        }
        // A part with no text and no usable name is dropped and its row logged.
        if (contents!=null) {
          parts.add(new MmsMessage.Part(String.format(MMS_PART_ID_TEMPLATE,  template_id, pid), type,
                                        contents, content_uri));
        } else {
          dumpCursorRow(address_uri, c);
        }
      }
      c.close();
    } else {
      Log.d(DLOG_TAG, "getMmsData cursor is null");
    }
    return parts;
  }


  /**
   * Accepts a bare address or the form Name <address>, in which case only the part inside the
   * angle brackets is checked against the platform email pattern; null or empty gives false.
   */
  private static boolean isEmailAddress(String address) {
    if (TextUtils.isEmpty(address)) {
      return false;
    }

    Matcher addr_match = NAME_ADDR_EMAIL_PATTERN.matcher(address);
    String s;
    if (addr_match.matches()) {
      s = addr_match.group(2);
    } else {
      s = address;
    }
    Matcher match = Patterns.EMAIL_ADDRESS.matcher(s);
    return match.matches();
  }

  /**
   * Whole-string match against the platform phone pattern; null or empty gives false.
   */
  private static boolean isPhoneNumber(String number) {
    if (TextUtils.isEmpty(number)) {
      return false;
    }

    Matcher m = Patterns.PHONE.matcher(number);
    return m.matches();
  }

  private static String determineMmsFilename(Cursor c) {
    // prefer name, then filename, then content location
    String na = c.getString(c.getColumnIndexOrThrow(Telephony.Mms.Part.NAME));
    String fn = c.getString(c.getColumnIndexOrThrow(Telephony.Mms.Part.FILENAME));
    String cl = c.getString(c.getColumnIndexOrThrow(Telephony.Mms.Part.CONTENT_LOCATION));
    Log.d(DLOG_TAG, "determineMmsFilename na: " + na + " fn: " +fn + " cl: " + cl);

    if (na!=null) return na;
    if (fn!=null) return fn;
    // All three columns null makes getMmsData drop the part.
    if (cl!=null) return cl;

    Log.e(DLOG_TAG, "determineMmsFilename could not determine filename!");
    return null;
  }

  /**
   * Text kept in a file (non-null _data) is read through the part URI; otherwise the inline TEXT
   * column is used, which may itself be null.
   */
  private static String readMmsText(ContentResolver r, Cursor c, Uri u) {
    String data = c.getString(c.getColumnIndex(Telephony.Mms.Part._DATA));
    String body;
    if (data != null) {
      body = readTextFromUri(r, u);
    } else {
      body = c.getString(c.getColumnIndex(Telephony.Mms.Part.TEXT));
    }
    return body;
  }

  /**
   * The text as stored, line breaks included. A read or open error returns whatever was read so
   * far, possibly "".
   */
  private static String readTextFromUri(ContentResolver resolver, Uri uri) {
    InputStream inputStream = null;
    StringBuilder body = new StringBuilder();

    try {
      inputStream = resolver.openInputStream(uri);

      if (inputStream != null) {
        InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
        BufferedReader bufferedReader = new BufferedReader(reader);
        // Reads in 1024-character blocks until end of stream, so text of any length is joined
        // without being split into lines.
        char[] buffer = new char[1024];
        int read = bufferedReader.read(buffer);

        while (read != -1) {
          body.append(buffer, 0, read);
          read = bufferedReader.read(buffer);
        }
      }
    } catch (IOException e) {
      Log.e(DLOG_TAG, "readTextFromUri open error", e);
    } finally {
      // Closed in finally so the stream is released even when reading fails.
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          Log.e(DLOG_TAG, "readTextFromUri close error", e);
        }
      }
    }
    return body.toString();
  }

  /**
   * Logs every column of the current row as a string, for rows skipped during the read; the cursor
   * position is left unchanged.
   */
  private static void dumpCursorRow(Uri table, Cursor c) {
    List<String> row = new ArrayList<>();
    for (String col : c.getColumnNames()) {
      row.add(col + ": " + c.getString(c.getColumnIndexOrThrow(col)));
    }
    Log.d(DLOG_TAG, "dumpCursorRow " + table.toString() + " " + TextUtils.join(", ", row));
  }
}
