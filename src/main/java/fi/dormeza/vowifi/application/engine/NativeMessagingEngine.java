/*
 * Connects the app to the native messaging integration and registers itself as its
 * IntegrationProvider. A state machine makes sure the user has seen the default-messaging-app
 * intro and has granted messaging permissions. setEnabled and handleUiResult both lead to
 * checkDefaultMessagingAppStatus, which chooses ENABLED with a message fetch, ACTIVE with the
 * intro activity, ACTIVE with a reminder notification, or plain ENABLED. Message batches handed
 * over by the integration are written into the RCS database off the main thread by
 * MessageSyncTask, which copies MMS attachments into the download directory first. The provider
 * callbacks also open or send to one-to-one and group conversations.
 */
package fi.dormeza.vowifi.application.engine;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LongSparseArray;

import fi.dormeza.rcssdk.RcsConversation;
import fi.dormeza.rcssdk.RcsDatabaseSync;
import fi.dormeza.rcssdk.RcsEngine;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.configuration.ApplicationSettings;
import fi.dormeza.vowifi.application.configuration.ProfileUtils;
import fi.dormeza.vowifi.application.messaging.ChatActivity;
import fi.dormeza.vowifi.application.setupwizard.PermissionActivity;
import fi.dormeza.vowifi.application.utils.FileUtils;
import fi.dormeza.vowifi.application.utils.Permissions;
import fi.dormeza.vowifi.application.utils.PhoneUtils;
import fi.daldenia.messaging.nativeintegration.IntegrationProvider;
import fi.daldenia.messaging.nativeintegration.NativeMessaging;
import fi.daldenia.messaging.nativeintegration.sync.Message;
import fi.daldenia.messaging.nativeintegration.sync.MmsMessage;
import fi.daldenia.messaging.nativeintegration.sync.SmsMessage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;

class NativeMessagingEngine extends GenericEngine implements IntegrationProvider {
    private static final String DLOG_TAG = "NativeMessagingEngine";

    NativeMessagingEngine() {
        NativeMessaging msgs = NativeMessaging.getInstance();
        // From construction on, the integration singleton calls back into this engine; finalize
        // clears that provider reference again.
        msgs.setIntegrationProvider(this);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize(); 
        NativeMessaging.getInstance().setIntegrationProvider(null);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        Log.d(DLOG_TAG, "setEnabled current state: " + getState());
        if (enabled) {
            // Enabling re-evaluates the intro, permission and integration status, which may launch
            // the intro or post a notification.
            checkDefaultMessagingAppStatus();
        } else {
            setState(GenericEngine.State.DISABLED);
        }
    }

    @Override
    Intent getUiIntent() {
        // we can use Permissionactivity to show our intro!
        Intent perm_ui = new Intent(getContext(), PermissionActivity.class);
        // FLAG_ACTIVITY_NEW_TASK allows startActivity from a non-activity context, as updateUI
        // does with getContext().
        perm_ui.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // This extra makes PermissionActivity show the default messaging app slide instead of its
        // normal flow.
        perm_ui.putExtra("fi.rcshub.vowifimessaging.EXTRA_DEF_MSG_APP_SLIDE", true);
        return perm_ui;
    }

    @Override
    void updateUI() {
        Log.d(DLOG_TAG, "updateUI - starting permission wizard");
        // The intro is launched only in ACTIVE; in other states this method only logs.
        if (getState() == GenericEngine.State.ACTIVE) {
            getContext().startActivity(getUiIntent());
        }
    }

    @Override
    boolean handleUiResult(int result) {
        Log.d(DLOG_TAG, "handleUiResult result " + result);
        switch (result) {
        // A reload only re-checks and does not mark the intro as shown, so the intro can be
        // launched again.
        case UI_RESULT_RELOAD:
            // check whether the user made us the default app anyway
            checkDefaultMessagingAppStatus();
            break;
        case Activity.RESULT_OK:
            // fall thru
        case Activity.RESULT_CANCELED:
            // Either answer counts as the intro having been shown, so the re-check ends in the
            // synchronize, reminder or ENABLED branch and never relaunches the intro.
            ApplicationSettings.setDefaultMessagingAppShown(true);
            checkDefaultMessagingAppStatus();
            break;
        default:
            Log.e(DLOG_TAG, "handleUiResult unknown result " + result);
            // False tells the caller the result code was not handled.
            return false;
        }
        return true;
    }

    /**
     * Starts a message synchronization when we are enabled, have the
     * messaging permissions and the native integration is on.
     */
    @Override
    public void defaultMessagingAppChanged() {
        // Runs only in ENABLED; while the intro or reminder is pending (ACTIVE), synchronization
        // starts from checkDefaultMessagingAppStatus instead.
        if (getState() == GenericEngine.State.ENABLED &&
                Permissions.hasMessagingPermissions() &&
                NativeMessaging.nativeIntegrationEnabled(getContext(),
                    "fi.rcshub.vowifimessaging")) {
            NativeMessaging.getInstance().fetchMessagesToSynchronize(getContext());
        }
    }

    @Override
    public Intent getMessagingIntent(List<String> msisdns, String subject, String message) {
        // Numbers are converted with the same profile flag MessageSyncTask uses before the
        // conversation is looked up.
        List<String> conv_list = PhoneUtils.convertMsisdnsAsNeeded(msisdns,
                ProfileUtils.formatOutgoingNumber());
        RcsConversation c;

        // More than one number creates a new group conversation carrying the subject; a single
        // number reuses its one-to-one conversation. If the converted list is empty, get(0) throws
        // IndexOutOfBoundsException.
        if (conv_list.size() > 1) {
            c = Useragent.getUseragent().mDatabase.newGroupConversation(
                    conv_list.toArray(new String[0]), subject);
        } else {
            c = Useragent.getUseragent().mDatabase.getOneToOneConversation(conv_list.get(0));
        }
        return getIntent(c, message);
    }

    @Override
    public void sendMessage(List<String> msisdns, String subject, String message) {
        List<String> conv_list = PhoneUtils.convertMsisdnsAsNeeded(msisdns, 
                ProfileUtils.formatOutgoingNumber());

        RcsConversation c;

        // Same conversation choice as getMessagingIntent, but the message is sent directly instead
        // of opening the chat screen.
        if (conv_list.size() > 1) {
            c = Useragent.getUseragent().mDatabase.newGroupConversation(
                    conv_list.toArray(new String[0]), subject);
        }
        else {
            c = Useragent.getUseragent().mDatabase.getOneToOneConversation(conv_list.get(0));
        }
        c.sendMessage(message);
    }

    @Override
    public void messagesReceived(LongSparseArray<List<Message>> messages) {
        Log.d(DLOG_TAG, "messagesReceived count is: " + messages.size());
        // True marks the batch as new messages for the database synchronizer; the work runs in an
        // AsyncTask.
        MessageSyncTask mst = new MessageSyncTask(messages, true);
        mst.execute();
    }
    
    @Override
    public void synchronizeMessages(LongSparseArray<List<Message>> messages) {
        Log.d(DLOG_TAG, "synchronizeMessages count is: " + messages.size());
        // False marks the batch as not new; otherwise it is handled exactly like messagesReceived.
        MessageSyncTask mst = new MessageSyncTask(messages, false);
        mst.execute();
    }

    @Override
    public Uri getTempDownloadFile() {
        try {
            // Temporary MMS downloads go into an mmstmp subdirectory of the download path, created
            // on first use; if mkdirs fails and the directory is still absent, null is returned.
            String path = Useragent.getDownloadPath() + "/mmstmp/";

            File root = new File(path);
            if (!root.exists() && !root.mkdirs()) {
                Log.e(DLOG_TAG, "getTempDownloadFile failed to create mmstmp directory!");
                return null;
            }
            // createTempFile inserts a unique part between prefix and suffix, so each call gets a
            // distinct file; the Uri is built from the same path string plus that file name.
            File f = File.createTempFile("mms-dl-", ".tmp", root);
            return FileUtils.getUriForFile(getContext(), path + f.getName());
        } catch (Exception e) {
            Log.e(DLOG_TAG, "getTempDownloadFile", e);
            return null;
        }
    }

    /**
     * Our own numbers, including the registered one.
     */
    @Override
    public Set<String> getFilteredMsisdns() {
        // Registers the calling thread with the RCS engine before the useragent configuration is
        // read.
        RcsEngine.registerThread();

    	Set<String> myPhoneNumbers = SimEngine.getOwnNumbers();

        String regMsisdn = Useragent.getUseragent().mConfiguration.getOwnNumber();
        // Because this is a Set, a registered number that is also a SIM number appears only once.
        myPhoneNumbers.add(regMsisdn);

    	return myPhoneNumbers;
    }

    // Turns off the native messaging integration features.
    static void disableIntegration() {
        NativeMessaging.disableIntegrationFeatures(getContext());
    }

    /**
     * Get the intent.
     * @param c the OneToOne or Group conversation
     * @param message initial message for the chat, may be null
     * @return Intent
     */
    private static Intent getIntent(RcsConversation c, String message) {
        Intent i = new Intent(getContext(), ChatActivity.class);
        // ChatActivity finds the conversation by its database id; the initial message extra is
        // added only when the message is non-null.
        i.putExtra("fi.rcshub.vowifimessaging.chat.CONVERSATION_DATABASE_ID", c.getDatabaseId());
        if (message != null) {
            i.putExtra("fi.rcshub.vowifimessaging.chat.INITIAL_MESSAGE", message);
        }
        return i;
    }

    /**
     * By shown we mean we showed our intro before - thus we have the database to deal with and the 
     * settings relevant to it.
     */
    private void checkDefaultMessagingAppStatus() {
        // need to cancel any pending notifications too
        cancelNotification(DEFAULT_MSG_ENGINE_NOTIFICATION_ID);

        // This branch needs ACTIVE, so it runs after the intro or reminder. For example, on the
        // first enable with the intro never shown, the state becomes ACTIVE and the intro starts.
        // After RESULT_OK the shown flag is set, and with permissions and integration on, the next
        // call fetches messages and sets ENABLED.
        if (getState() == GenericEngine.State.ACTIVE &&
                Permissions.hasMessagingPermissions() &&
                NativeMessaging.nativeIntegrationEnabled(getContext(),
                    "fi.rcshub.vowifimessaging")) {
            NativeMessaging.getInstance().fetchMessagesToSynchronize(getContext());
            setState(GenericEngine.State.ENABLED);
        } else if (ApplicationSettings.getDefaultMessagingAppShown() == false) {
            // The intro was never shown: go ACTIVE and launch it, whatever the permissions are.
            setState(GenericEngine.State.ACTIVE);
            updateUI();
        } else {
            // We were shown but the permissions are still missing:
            // remind the user with a notification.
            Context ctx = getContext();
            // A reminder is posted only when integration is enabled but permissions are missing;
            // every other combination, including integration off, ends in ENABLED without a fetch.
            // The notification was cancelled at the top, so each check posts it again.
            if (!Permissions.hasMessagingPermissions() &&
                        NativeMessaging.nativeIntegrationEnabled(getContext(),
                            "fi.rcshub.vowifimessaging")) {
                Log.e(DLOG_TAG, "checkDefaultMessaingAppStatus lacking permissions!");
                notify( getUiIntent(),  ctx.getString(
                            R.string.activation_permission_title_error, 
                            ctx.getString(R.string.app_name)), DEFAULT_MSG_ENGINE_NOTIFICATION_ID, false);
                 // Staying ACTIVE lets a later check, such as after a reload result, take the
                 // fetching branch once permissions are granted.
                 setState(GenericEngine.State.ACTIVE);
            } else
                setState(GenericEngine.State.ENABLED);
        }
    }

    /**
     * We do our best to fetch the attachment messages and we copy the artifacts
     * to a directory that is "usable" - via image view and document view intents
     * for example. Then we are ready to synchronize to RCS database for native msging.
     */
    private static class MessageSyncTask extends AsyncTask<Void, Void, Void> {
        private static final String DLOG_TAG = "MessageSyncTask";

        /**
         * The useragent is held weakly; if it is collected before the task runs, doInBackground
         * only logs and skips the batch.
         */
        private final WeakReference<RcsUseragent> mUseragent = new WeakReference<RcsUseragent>(
                Useragent.getUseragent());
        private final LongSparseArray<List<Message>> mMessages;
        private final String mWorkingDirectory;
        private final boolean mNewMessages;

        MessageSyncTask(LongSparseArray<List<Message>> m, boolean newMessages) {
            mMessages = m;
            // The working directory is captured at construction, on the caller's thread, and used
            // later for MMS attachment copies.
            mWorkingDirectory = Useragent.getDownloadPath();
            mNewMessages = newMessages;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(DLOG_TAG, "doInBackground");
            // The background thread must be registered with the RCS engine before any database
            // access.
            RcsEngine.registerThread();

            RcsUseragent useragent = mUseragent.get();
            if (useragent != null) {
                // Without a download directory the whole batch is dropped, including SMS-only
                // batches.
                if (Useragent.ensureDownloadDirectory() == false) {
                    Log.e(DLOG_TAG, "doInBackground DL directory failed");
                    return null;
                }
                RcsDatabaseSync s = useragent.mDatabase.getDatabaseSynchronizer();
                boolean convertMsisdn = ProfileUtils.formatOutgoingNumber();

                // Keys of the array are not used; each value list is synchronized in list order.
                for (int k = 0; k < mMessages.size(); k++) {
                    List<Message> thread = mMessages.valueAt(k);

                    for (Message m : thread) {
                        if (m instanceof SmsMessage) {
                            syncMessage(s, (SmsMessage) m, convertMsisdn, mNewMessages);
                        } else if (m instanceof MmsMessage) {
                            syncMessage(s, (MmsMessage) m,
                                    mWorkingDirectory, convertMsisdn, mNewMessages);
                        } else {
                            Log.e(DLOG_TAG, "doInBackground unknown message type for " + m);
                        }
                    }
                }
            } else {
                Log.e(DLOG_TAG, "doInBackground content resolver is null");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            Log.d(DLOG_TAG, "onPostExecute");
        }

        private static void syncMessage(RcsDatabaseSync synchronizer,
                SmsMessage smsMessage, boolean convertMsisdn, boolean newMessages) {
            Log.d(DLOG_TAG, "syncMessage " + smsMessage);
            boolean own;

            // Direction TX marks the message as own (sent from this side); every other direction
            // counts as received.
            if (smsMessage.getDirection() == Message.Direction.TX)
                own = true;                 // msg was TX'ed
            else
                own = false;

            // The synchronizer gets the SMS id, own flag, new flag, converted number, body and
            // date in milliseconds; its return value is not checked.
            synchronizer.synchronizeMessage(smsMessage.getId(), own,
                    newMessages,
                    PhoneUtils.convertMsisdnAsNeeded(smsMessage.getMsisdn(), convertMsisdn),
                    smsMessage.getBody(),
                    // milliseconds
                    smsMessage.getDate()); 

        }

        private static void syncMessage(RcsDatabaseSync synchronizer,
                MmsMessage mmsMessage, String dir, boolean convertMsisdn, boolean newMessages) {
            Log.d(DLOG_TAG, "syncMessage " + mmsMessage);
            // Non-text parts are copied to the working directory before
            // they are synchronized.
            List<MmsMessage.Part> parts = mmsMessage.getParts();

            // The content resolver is used to read each attachment's content Uri while copying.
            ContentResolver cr = GenericEngine.getContext().getContentResolver();

            // Each MMS part is synchronized as its own message under the part id, with the
            // message's sender, recipients, subject and date.
            for (MmsMessage.Part p : parts) {
                String content = p.mContents;
                boolean own;

                // Let's give a hint to the UI if this message was tx'ed
                // by us. Messages received are all not from us.
                if (mmsMessage.getDirection() == Message.Direction.TX)
                    own = true;
                else
                    own = false;

                // For non-text parts, content becomes the value returned by copyToWorkingDirectory
                // and is later used as a file path; text/plain parts keep their own contents.
                if (!"text/plain".equals(p.mContentType)) {
                    content = FileUtils.copyToWorkingDirectory(cr,
                        p.mContentUri,
                        p.mContentType,
                        dir,
                        p.mContents);
                }
                Log.d(DLOG_TAG, "syncMessage content is: " + content);

                int ret = synchronizer.synchronizeMessage(p.mId, own, newMessages,
                        PhoneUtils.convertMsisdnAsNeeded(mmsMessage.getFrom(), convertMsisdn),
                        PhoneUtils.convertMsisdnsAsNeeded(mmsMessage.getMsisdns(), convertMsisdn),
                        mmsMessage.getSubject(),
                        content,
                        p.mContentType,
                        mmsMessage.getDate());       // milliseconds

                Log.d(DLOG_TAG, "syncMessage ret is: " + ret);

                // The message already exists, so the copy made above is not
                // needed. Plain text parts were not copied and are left alone.
                if (ret == RcsDatabaseSync.SYNC_MESSAGE_EXITS &&
                        !"text/plain".equals(p.mContentType) == true) {
                    // If the synchronizer reports the part as already stored, the new copy is
                    // deleted; a failed delete is only logged.
                    if (new File(content).delete() == false) {
                        Log.e(DLOG_TAG, "syncMessage failed to delete " + content);
                    }
                }
            }
        }
    }
}
