/*
 * Connects the host app to the platform SMS store through one shared NativeMessaging object that
 * holds the app's IntegrationProvider. The provider must be set before fetchMessagesToSynchronize
 * or notifyMessagingAppChange is called, because both paths look it up here and only log an error
 * when it is missing. fetchMessagesToSynchronize starts a MessageReadTask whose sorted threads
 * reach the provider's synchronizeMessages when it finishes.
 */
package fi.daldenia.messaging.nativeintegration;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Telephony;
import android.util.Log;

import fi.daldenia.messaging.nativeintegration.sync.MessageReadTask;

public class NativeMessaging {
  private static final String    DLOG_TAG             = "NativeMessaging";
  /**
   * Stays null until setIntegrationProvider is called; readers check for null and skip their work.
   */
  private        IntegrationProvider      mIntegrationProvider = null;
  private static NativeMessaging sInstance             = null;

  /**
   * True only when a default SMS package is set and equals pkg_name; with no default the platform
   * returns null and this gives false.
   */
  public static boolean nativeIntegrationEnabled(Context ctx, String pkg_name) {
    String def_sms   = Telephony.Sms.getDefaultSmsPackage(ctx);
    Log.d(DLOG_TAG, "nativeIntegrationEnabled default SMS package: " + def_sms);
    return def_sms != null && def_sms.equals(pkg_name);
  }

  /**
   * Resolves the default SMS package to its user-visible label through PackageManager; returns
   * null when that package is not installed.
   */
  public String getDefaultMessagingAppName(Context ctx) {
    String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(ctx);
    PackageManager pm          = ctx.getPackageManager();
    ApplicationInfo ai;
    try {
      ai = pm.getApplicationInfo(defaultSmsPackage, 0);
    } catch (final PackageManager.NameNotFoundException e) {
      Log.e(DLOG_TAG, "getDefaultMessagingAppName", e);
      return null;
    }
    return (String) pm.getApplicationLabel(ai);
  }

  /**
   * Builds the system request to make pkg_name the default SMS app; with a null pkg_name the extra
   * is left out and only the action is sent.
   */
  public static Intent getIntentForDefaultMessagingApp(String pkg_name) {
    Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
    if (pkg_name != null) {
      intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, pkg_name);
    }
    return intent;
  }

  /**
   * Creates the instance on the first call and returns the same one afterwards.
   */
  public static NativeMessaging getInstance() {
    if (sInstance == null) {
      sInstance = new NativeMessaging();
    }
    return sInstance;
  }

  public void setIntegrationProvider(IntegrationProvider provider) {
    mIntegrationProvider = provider;
  }

  public IntegrationProvider getIntegrationProvider() {
    return mIntegrationProvider;
  }

  /**
   * Returns at once; the read runs in the background and its result goes to the provider's
   * synchronizeMessages.
   */
  public void fetchMessagesToSynchronize(Context context) {
    MessageReadTask message_task = new MessageReadTask(context.getContentResolver());
    message_task.execute();
  }

  /**
   * Turns off the five integration components by class name while keeping the process alive; each
   * string must name a component of this package exactly, since ComponentName is built from it.
   */
  public static void disableIntegrationFeatures(Context c) {
    PackageManager pm = c.getPackageManager();
    pm.setComponentEnabledSetting(new ComponentName(c,
        "fi.daldenia.messaging.nativeintegration.integration.SmsReceiver"),
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    pm.setComponentEnabledSetting(new ComponentName(c,
        "fi.daldenia.messaging.nativeintegration.integration.MmsReceiver"),
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    pm.setComponentEnabledSetting(new ComponentName(c,
        "fi.daldenia.messaging.nativeintegration.integration.ResponseService"),
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    pm.setComponentEnabledSetting(new ComponentName(c,
        "fi.daldenia.messaging.nativeintegration.integration.LaunchActivityComposer"),
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    pm.setComponentEnabledSetting(new ComponentName(c,
        "fi.daldenia.messaging.nativeintegration.integration.DefaultAppChangeReceiver"),
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

  }

  /**
   * Checks without creating the instance, unlike getInstance.
   */
  public static boolean hasInstanceAndProvider() {
    return sInstance != null && sInstance.getIntegrationProvider() != null;
  }

  /** Notify application that the default Messaging application has been changed
   *
   */
  public static void notifyMessagingAppChange() {
    if (!NativeMessaging.hasInstanceAndProvider()) {
      Log.e(DLOG_TAG, "notifyMessagingAppChange no instance or provider");
      return;
    }
    NativeMessaging.getInstance().getIntegrationProvider().defaultMessagingAppChanged();
  }
}
