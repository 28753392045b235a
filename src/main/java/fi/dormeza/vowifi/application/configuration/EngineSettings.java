/*
 * Writes the engine's fixed settings into an RcsSettings instance by numeric field ID. These are
 * the product name, a version string, the download directory, a set of constant numeric values,
 * call support, and the locked proxy address and port. customize fills the whole set, while
 * configureMessagingDirectory later rewrites only the download directory and the file-transfer
 * auto-accept value.
 */
package fi.dormeza.vowifi.application.configuration;

import android.os.Build;
import android.util.Log;

import fi.dormeza.rcssdk.RcsSettings;
import fi.dormeza.vowifi.application.engine.SimEngine;

public class EngineSettings {

    private static final String DLOG_TAG = "EngineSettings";

    // Numeric IDs below are RcsSettings field identifiers
    public static void customize(RcsSettings settings, String productName,
                                 String downloadDir) {

        settings.setValue(2037, productName);

        settings.setValue(2038, "1.2.0-b269");

        settings.setValue(2021, downloadDir);

        settings.setValue(2006, 1);

        settings.setValue(2030, 7000);

        settings.setValue(2019, 1);

        settings.setValue(2049, 0);

        settings.setValue(2042, 1);

        settings.setValue(2052, 0);

        settings.setValue(2028, 0);

        String callSupport;
        // Call support is "cs" when the device has telephony and "none" otherwise.
        if (SimEngine.hasTelephonySupport()) {
            callSupport = "cs";
        } else {
            callSupport = "none";
        }

        settings.setValue(2056, callSupport);
        settings.setValue(2005, ConfigUtils.getLockedProxyPort());
        settings.setValue(2004, ConfigUtils.getLockedProxyAddress());

        Log.d(DLOG_TAG, "configure, manufacturer: " + Build.MANUFACTURER);
        // One extra value is set only for the manufacturer matched here, compared in lower case.
        if (Build.MANUFACTURER.toLowerCase().equals("samsung")) {
            settings.setValue(2068, "16000/320");
        }
    }

    public static boolean configureMessagingDirectory(RcsSettings settings, String directory) {
        // Rewrites the same field ID that customize used for downloadDir.
        int result = settings.setValue(2021, directory);
        Log.d(DLOG_TAG, "configureMessagingDirectory setting DL path returned: " + result);

        int ftAuto = settings.setValue(2024,
                ApplicationSettings.getAutoAcceptFileTransfer() ? 1 : 0);
        Log.d(DLOG_TAG, "configureMessagingDirectory setting FT auto returned: " + ftAuto);

        // A setValue result of 0 or 1 counts as success, and any other code from either call gives
        // false; for example, results 1 and -1 return false. The auto-accept value follows the
        // write permission at call time through ApplicationSettings.
        return (result == 1 || result == 0) && (ftAuto == 1 || ftAuto == 0);
    }
}
