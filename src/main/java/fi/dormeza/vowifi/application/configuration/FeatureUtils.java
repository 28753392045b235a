/*
 * Answers feature and limit questions from the live user agent returned by
 * Useragent.getUseragent(). Feature checks AND a mask against the agent's active feature bits, and
 * limits read integer configuration fields or settings by numeric ID. When no user agent exists,
 * each query that needs one logs and falls back to false or zero instead of failing.
 */
package fi.dormeza.vowifi.application.configuration;

import android.util.Log;

import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.application.engine.Useragent;

public class FeatureUtils {

    private static final String DLOG_TAG = "FeatureUtils";

    /**
     * Get initial features to enable: all feature bits except 0x200.
     *
     * @return feature bit mask
     */
    public static int getInitialFeatures() {
        // -1 has every bit set, so clearing the presence bit enables all feature bits except that one.
        int initialFeatures = -1;
        initialFeatures &= ~RcsUseragent.Features.RCS_FEATURE_PRESENSE;
        return initialFeatures;
    }

    /**
     * Checks the one-to-one or the group file transfer flag, and either way also accepts MMS over
     * IP.
     */
    public static boolean getFileTransferEnabled(boolean groupChat) {
        int ftFeatureFlag = RcsUseragent.Features.RCS_FEATURE_FILETRANSFER;
        // Group chats check the group flag instead of the one-to-one flag; MMS over IP alone is
        // enough in either case.
        if (groupChat) {
            ftFeatureFlag = RcsUseragent.Features.RCS_FEATURE_GROUP_FILETRANSFER;
        }

        return getFeaturesEnabled(ftFeatureFlag) ||
                getFeaturesEnabled(RcsUseragent.Features.RCS_FEATURE_MMS_OVER_IP);
    }

    public static boolean getGroupChatEnabled() {
        return getFeaturesEnabled(RcsUseragent.Features.RCS_FEATURE_GROUP_CHAT);
    }

    public static boolean getAutoAcceptGroupChat() {
        // A missing agent or field reads as 0, so auto-accept reports false in that case.
        int autoAcceptGroupChat = getUaConfigInt(4089);
        Log.d(DLOG_TAG, "getAutoAcceptGroupChat value is: " + autoAcceptGroupChat);
        return autoAcceptGroupChat != 0;
    }

    public static int getGroupChatMaxParticipants() {
        int max_participants = getUaConfigInt(4108);
        Log.d(DLOG_TAG, "getGroupChatMaxParticipants " + max_participants);
        return max_participants;
    }

    public static int getMaxVoiceMessageDuration() {
        int max_duration = getUaConfigInt(4173);
        Log.d(DLOG_TAG, "getMaxVoiceMessageDuration " + max_duration);
        return max_duration;
    }

    public static long getMaxFiletransferSize(boolean mms) {
        long maxSize = 0;
        RcsUseragent ua = Useragent.getUseragent();
        if (ua != null) {
            if (mms) {
                // The MMS limit is settings field 2061 multiplied by 1024, so 300 gives 307200;
                // the non-MMS limit comes straight from the configuration.
                maxSize = ua.mSettings.getInt(2061) * 1024;
            } else {
                maxSize = ua.mConfiguration.getFileTransferMaxSize();
            }
        } else {
            Log.w(DLOG_TAG, "getMaxFiletransferSize UA is null");
        }
        return maxSize;
    }

    /**
     * Returns 0 both when no agent exists and when the ID has no value, so callers can't tell
     * either case from a real zero.
     */
    private static int getUaConfigInt(int id) {
        RcsUseragent ua = Useragent.getUseragent();
        if (ua != null) {
            return ua.mConfiguration.getInt(id, 0);
        } else {
            Log.w(DLOG_TAG, "getUaConfigInt UA null for ID " + id);
            return 0;
        }
    }

    private static boolean getFeaturesEnabled(int features) {
        RcsUseragent ua = Useragent.getUseragent();
        if (ua != null) {
            // A single matching bit is enough: with active bits 0b0110 and a mask of 0b0100 the
            // result is 4, so true.
            int result = ua.mFeatures.getActive() & features;
            Log.d(DLOG_TAG, "getFeaturesEnabled result: " + result + " for features: " + features);
            return result != 0;
        } else {
            Log.e(DLOG_TAG, "getFeaturesEnabled UA NULL");
            return false;
        }
    }
}
