/*
 * One MMS from the platform store with sender, subject, recipient numbers and parts, built by
 * MessageDatabase and later trimmed by MessageReadTask through filterMsisnds.
 */
package fi.daldenia.messaging.nativeintegration.sync;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class MmsMessage extends Message {

  /**
   * One non-SMIL part; mContents holds the text of text/plain parts and a display name otherwise,
   * and mContentUri is null for text parts.
   */
  public static class Part {
    public final String mId;
    public final String mContentType;
    public final String mContents;
    public final Uri mContentUri;

    Part(String id, String content_type, String contents, Uri content_uri) {
      mId = id;
      mContentType = content_type;
      mContents = contents;
      mContentUri = content_uri;
    }

    @Override
    public String toString() {
      return "Part{" +
             "mId='" + mId + '\'' +
             ", mContentType='" + mContentType + '\'' +
             ", mContents='" + mContents + '\'' +
             ", mContentUri=" + mContentUri +
             '}';
    }
  }

  private final String mFrom;
  private final String mSubject;
  private final List<Part> mParts = new ArrayList<>();
  private final List<String> mMsisdns = new ArrayList<>();

  /**
   * Copies the given collections into this message's own lists; the sender may be null.
   */
  MmsMessage(Message.Direction direction, Date date, String from,
             String subject, Collection<String> msisdns,
             Collection<Part> parts) {
    super(direction, date);
    mParts.addAll(parts);
    mMsisdns.addAll(msisdns);
    mFrom = from;
    mSubject = subject;
  }

  /**
   * Returns the internal list itself, so changes made by the caller affect this message.
   */
  public List<Part> getParts() {
    return mParts;
  }

  public List<String> getMsisdns() {
    return mMsisdns;
  }

  /**
   * Removes every recipient equal to any value in filter, repeated entries included.
   */
  public void filterMsisnds(Collection<String> filter) {
    mMsisdns.removeAll(filter);
  }

  public String getSubject() {
    return mSubject;
  }

  public String getFrom() {
    return mFrom;
  }

  @Override
  public String toString() {
    return "MmsMessage{" +
           "mParts=" + mParts +
           ", mMsisdns=" + mMsisdns +
           ", mFrom='" + mFrom + '\'' +
           ", mSubject='" + mSubject + '\'' +
           '}' +
           super.toString();
  }
}
