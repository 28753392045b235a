/*
 * Base for every synced message, holding whether it was sent (TX) or received (RX) and the
 * timestamp by which MessageReadTask orders each thread.
 */
package fi.daldenia.messaging.nativeintegration.sync;

import java.util.Date;

public class Message {
  public enum Direction {
    TX,
    RX
  }

  private final Direction mDirection;
  private final Date mDate;

  Message(Direction direction, Date date) {
    mDirection = direction;
    mDate = date;
  }

  public Direction getDirection() {
    return mDirection;
  }

  public Date getDate() {
    return mDate;
  }

  @Override
  public String toString() {
    return "Message{" +
           "mDirection=" + mDirection +
           ", mDate=" + mDate +
           '}';
  }
}
