package fi.daldenia.messaging.nativeintegration;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "fi.daldenia.messaging.nativeintegration";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "defaultmessagingappstub";
  public static final int VERSION_CODE = 269;
  public static final String VERSION_NAME = "1.2.0-b269";
}
