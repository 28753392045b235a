/*
 * Runs the MessageDatabase read off the main thread, sorts each thread by time, removes the
 * provider's filtered numbers from MMS recipient lists, and hands the result to the current
 * IntegrationProvider on completion. The provider is looked up through NativeMessaging twice, in
 * the background for the filter and on the main thread for delivery, so one set between the two
 * lookups receives unfiltered threads.
 */
package fi.daldenia.messaging.nativeintegration.sync;

import android.content.ContentResolver;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LongSparseArray;

import fi.daldenia.messaging.nativeintegration.IntegrationProvider;
import fi.daldenia.messaging.nativeintegration.NativeMessaging;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * This is an async task that reads the messages from the phone
 * database and sorts them onto threads. The threads are passed
 * to the IntegrationProvider.
 */
public class MessageReadTask extends AsyncTask<Void, Void, LongSparseArray<List<Message>>> {
  private static final String DLOG_TAG = "MessageReadTask";
  /**
   * Weak so a pending task does not keep the resolver alive; if it is gone, the task delivers an
   * empty result.
   */
  private final WeakReference<ContentResolver> mContentResolver;

  /**
   * Orders by timestamp ascending with ties as 0; Collections.sort is stable, so an MMS and an SMS
   * of one thread both at 1000 ms stay MMS first, as read.
   */
  private static final Comparator<Message> MESSAGE_COMPARATOR = new Comparator<Message>(){
    @Override
    public int compare(Message m1, Message m2){
      int result;
      if (m1.getDate().getTime() == m2.getDate().getTime()) {
        result = 0;
      } else {
        result = m1.getDate().getTime() > m2.getDate().getTime() ? 1 : -1;
      }
      return result;
    }
  };

  public MessageReadTask(ContentResolver contentResolver) {
    mContentResolver = new WeakReference<>(contentResolver);
  }

  /**
   * Runs on the background thread and logs how long the read, sort and filter took.
   */
  @Override
  protected LongSparseArray<List<Message>> doInBackground(Void... _void) {
    ContentResolver r = mContentResolver.get();
    if (r != null) {
      long t1 = System.currentTimeMillis();
      LongSparseArray<List<Message>> msgs = sortMessages(MessageDatabase.readAllMessages(r));
      msgs = filterMsisnds(msgs);
      long t2 = System.currentTimeMillis();
      Log.d(DLOG_TAG, "doInBackground took " + (t2-t1) + " milliseconds");
      return msgs;
    } else {
      Log.e(DLOG_TAG, "doInBackground content resolver is null");
    }
    return new LongSparseArray<>();
  }

  /**
   * Runs on the main thread; with no provider set the result is discarded.
   */
  @Override
  protected void onPostExecute(LongSparseArray<List<Message>> messages) {

    IntegrationProvider p = NativeMessaging.getInstance().getIntegrationProvider();

    if (p != null) {
      p.synchronizeMessages(messages);
    } else {
      Log.e(DLOG_TAG, "onPostExecute integration provider is null");
    }
  }

  /**
   * Sorts each thread list in place; setValueAt stores the same list back.
   */
  private static LongSparseArray<List<Message>> sortMessages(LongSparseArray<List<Message>> messages) {
    for (int k = 0; k < messages.size(); ++k) {
      List<Message> thread = messages.valueAt(k);
      Collections.sort(thread, MESSAGE_COMPARATOR);
      messages.setValueAt(k, thread);
    }
    return messages;
  }

  /**
   * Only MMS recipient lists are filtered, in place; SMS messages keep their number, and an empty
   * filter returns the map untouched.
   */
  private static LongSparseArray<List<Message>> filterMsisnds(LongSparseArray<List<Message>> messages) {
    IntegrationProvider p = NativeMessaging.getInstance().getIntegrationProvider();
    if (p != null) {
      Set<String>filter_msisdns = p.getFilteredMsisdns();
      if (filter_msisdns.isEmpty()) {
        return messages;
      }
      for (int k = 0; k < messages.size(); ++k) {
        List<Message> thread = messages.valueAt(k);
        for (Message m : thread) {
          if (m instanceof MmsMessage) {
            ((MmsMessage) m).filterMsisnds(filter_msisdns);
          }
        }
      }
    } else {
      Log.e(DLOG_TAG, "filterMsisnds integration provider is null");
    }
    return messages;
  }
}
