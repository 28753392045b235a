package fi.daldenia.messaging.nativeintegration.sync;

import java.util.Date;

public class SmsMessage extends Message {
  private final String mId;
  private final String mBody;
  /**
   * Sender for received messages and recipient for sent ones, never validated.
   */
  private final String mMsisdn;

  SmsMessage(String id, Message.Direction direction, Date date, String msisdn, String body) {
    super(direction, date);
    mId = id;
    mBody = body;
    mMsisdn = msisdn;
  }

  public String getId() {
    return mId;
  }

  public String getBody() {
    return mBody;
  }

  public String getMsisdn() {
    return mMsisdn;
  }

  @Override
  public String toString() {
    return "SmsMessage{" +
           "mId='" + mId + '\'' +
           ", mBody='" + mBody + '\'' +
           ", mMsisdn='" + mMsisdn + '\'' +
           '}' +
           super.toString();
  }
}
