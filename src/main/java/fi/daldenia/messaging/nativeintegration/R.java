package fi.daldenia.messaging.nativeintegration;

public final class R {
  private R() {
  }
}
