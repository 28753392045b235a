/*
 * Records one voice message at a time from the microphone as AMR-WB into a fixed draft file under
 * the given files directory, with a duration or size limit. startRecording creates the
 * MediaRecorder and notes the start time. stopRecording notes the stop time and always releases
 * the recorder. sendVoiceMessage then renames the draft to a unique name and hands it, with its
 * rounded duration, to the conversation. The nested Listener turns recorder info and error events
 * into limit-reached and failure hooks.
 */
package fi.dormeza.vowifi.application.messaging;

import android.media.MediaRecorder;
import android.util.Log;

import fi.dormeza.rcssdk.RcsConversation;

import java.io.File;
import java.util.UUID;

class VoiceMessageRecorder
{
    private static final String DLOG_TAG = "VoiceMessageRecorder";
    private static final String VOICE_MESSAGES_FOLDER = "/voicemessages";
    private static final String VOICE_MESSAGE_FILE_EXTENSION = ".amr";
    private static final String DRAFT_VOICE_MESSAGE_FILE = "voicemsgdraft" + VOICE_MESSAGE_FILE_EXTENSION;

    private final File mFilesDir;
    /**
     * isRecording treats any non-null recorder as a recording in progress.
     */
    private MediaRecorder mVoiceMessageRecorder = null;
    /**
     * Wall-clock times around the last recording; the stop time equals the start time until
     * stopRecording runs, so the duration reads 0 before that.
     */
    private long mStartTimeMs = 0;
    private long mStopTimeMs = 0;

    VoiceMessageRecorder(File filesDir)
    {
        mFilesDir = filesDir;
    }

    /**
     * Refuses to start while a recorder exists, and returns false if setup or start throws.
     */
    boolean startRecording(Listener listener, long maxSizeBytes, int maxDurationMs)
    {
        if (mVoiceMessageRecorder != null)
        {
            Log.e(DLOG_TAG, "startRecording stop recording before starting");
            return false;
        }

        try
        {
            Log.d(DLOG_TAG, "startRecording maxSizeBytes: "
                + maxSizeBytes + " maxDurationMs: " + maxDurationMs);

            mStartTimeMs = System.currentTimeMillis();
            mStopTimeMs = mStartTimeMs;

            mVoiceMessageRecorder = new MediaRecorder();
            mVoiceMessageRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mVoiceMessageRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);
            mVoiceMessageRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
            mVoiceMessageRecorder.setOutputFile(createVoiceMessageDraftFile());

            //a duration limit takes precedence over the size limit
            if (maxDurationMs > 0)
            {
                mVoiceMessageRecorder.setMaxDuration(maxDurationMs);
            }
            else
            {
                mVoiceMessageRecorder.setMaxFileSize(maxSizeBytes);
            }

            mVoiceMessageRecorder.setOnInfoListener(listener);
            mVoiceMessageRecorder.setOnErrorListener(listener);
            mVoiceMessageRecorder.prepare();
            mVoiceMessageRecorder.start();
            return true;
        }
        catch (Exception e)
        {
            Log.e(DLOG_TAG, "startRecording", e);
            return false;
        }
    }

    /**
     * The stop time is taken before stop() so the duration covers the recorded audio. The recorder
     * is released and cleared in finally, so isRecording is false afterwards even if stop() threw.
     * MediaRecorder.stop can throw when no valid audio was captured, for example right after
     * start, and false is then returned.
     */
    boolean stopRecording()
    {
        boolean stop_seems_ok = true;

        try
        {
            if (mVoiceMessageRecorder != null)
            {
                mStopTimeMs = System.currentTimeMillis();
                mVoiceMessageRecorder.stop();
            }
        }
        catch (Exception e)
        {
            stop_seems_ok = false;
            Log.e(DLOG_TAG, "stopRecording", e);
        }
        finally
        {
            if (mVoiceMessageRecorder != null)
            {
                mVoiceMessageRecorder.release();
                mVoiceMessageRecorder = null;
            }
        }

        return stop_seems_ok;
    }

    boolean isRecording()
    {
        return mVoiceMessageRecorder != null;
    }

    /**
     * Rounds the last recording's length to whole seconds: 2499 ms gives 2 and 2500 ms gives 3.
     */
    private int getPreviousDurationSeconds()
    {
        long dur = mStopTimeMs - mStartTimeMs;
        return (int)Math.round(dur / 1000.0);
    }

    /**
     * Creates only the single voicemessages folder level under the files directory and returns
     * null if that fails; the draft file itself is left for the recorder to write.
     */
    private String createVoiceMessageDraftFile()
    {
        File folder = new File(mFilesDir + VOICE_MESSAGES_FOLDER);
        if (!folder.exists())
        {
            boolean ok = folder.mkdir();
            if (!ok)
            {
                return null;
            }
        }
        File file = new File(folder.getAbsolutePath() + "/" + DRAFT_VOICE_MESSAGE_FILE);
        return file.getAbsolutePath();
    }

    void deleteVoiceMessageDraftFile()
    {
        File file = new File(mFilesDir + VOICE_MESSAGES_FOLDER + "/" + DRAFT_VOICE_MESSAGE_FILE);
        if (file.exists())
        {
            file.delete();
        }
    }

    /**
     * Renaming the draft to a random UUID name frees the fixed draft path for the next recording.
     * It must follow stopRecording so the duration uses the stop time. A missing draft or a failed
     * rename is logged and nothing is sent.
     */
    void sendVoiceMessage(RcsConversation conv)
    {
        Log.d(DLOG_TAG, "sendVoiceMessage");

        String voiceMessagesPath = mFilesDir + VOICE_MESSAGES_FOLDER;
        File draftFile = new File(voiceMessagesPath + "/" + DRAFT_VOICE_MESSAGE_FILE);
        if (draftFile.exists())
        {
            String fileName = UUID.randomUUID() + VOICE_MESSAGE_FILE_EXTENSION;
            File newPath = new File(voiceMessagesPath + "/" + fileName);
            boolean ok = draftFile.renameTo(newPath);
            if (ok)
            {
                conv.sendAmrVoiceMessage(newPath.getAbsolutePath(), getPreviousDurationSeconds());
            }
            else
            {
                Log.e(DLOG_TAG, "sendVoiceMessage rename failed");
            }
        }
        else
        {
            Log.e(DLOG_TAG, "sendVoiceMessage draft file does not exist!");
        }
    }

    /**
     * Base listener with empty hooks for callers to override. onInfo treats reaching the maximum
     * duration or maximum file size as the limit and any other info code as a failure; every error
     * is a failure.
     */
    static class Listener implements MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener
    {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra)
        {
            Log.e(DLOG_TAG, "onInfo what: " + what + " extra: " + extra);
            if (what != MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED &&
                    what != MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
            {
                onFailure();
                return;
            }

            onLimitReached();
        }

        @Override
        public void onError(MediaRecorder mr, int what, int extra)
        {
            Log.e(DLOG_TAG, "onError what: " + what + " extra: " + extra);
            onFailure();
        }

        void onLimitReached() { }
        void onFailure() { }
    }
}
