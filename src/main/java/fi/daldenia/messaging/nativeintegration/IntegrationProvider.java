package fi.daldenia.messaging.nativeintegration;

import android.content.Intent;
import android.net.Uri;
import android.util.LongSparseArray;

import fi.daldenia.messaging.nativeintegration.sync.Message;

import java.util.List;
import java.util.Set;

/**
 * Callback surface the host app implements; NativeMessaging holds one instance and the sync task
 * calls it on the main thread after the background read.
 */
public interface IntegrationProvider {

  /** Get messaging intent
   * @return composer intent
   */
  Intent getMessagingIntent(List<String> destinations, String subject, String text);


  /** Called when default messaging app changes
   */
  void defaultMessagingAppChanged();

  /**
   * Addresses to strip from MMS recipient lists during sync; must not return null, as the caller
   * calls isEmpty() on it. An empty set skips filtering.
   */
  Set<String> getFilteredMsisdns();

  /**
   * @return temporary file for downloading mms message to
   */
  Uri getTempDownloadFile();

  /** Called to deliver newly received message
   * @param messages message threads, usually one
   *
   * This should involve saving in the database and updating the end user interface
   */
  void messagesReceived(LongSparseArray<List<Message>> messages);

  /** Called when read fetch is done and messages are sorted
   * @param messages message threads
   */
  void synchronizeMessages(LongSparseArray<List<Message>> messages);

    /** Send message
       * @param destinations the destination phone numbers
       * @param subject subject string
       * @param text message text;
       *
       * This should involve queuing the message for sending
       */
  void sendMessage(List<String> destinations, String subject, String text);
  }
