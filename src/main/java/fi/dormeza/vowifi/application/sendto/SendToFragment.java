/*
 * Hosts the recipient list and carries out sending for SendToActivity. Text goes directly to each
 * target conversation; file URIs are first copied into the download directory by a background
 * FileSendingTask, whose size check then sends, asks for confirmation, or refuses. The outcome is
 * reported through the activity's startRecentsAndFinish or alert methods, so the fragment must be
 * hosted by a SendToActivity. The task's mNumber carries whether a typed number or the list
 * selection is the target across the asynchronous copy.
 */
package fi.dormeza.vowifi.application.sendto;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.dormeza.rcssdk.RcsConversation;
import fi.dormeza.rcssdk.utils.RcsMimeUtils;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.configuration.FeatureUtils;
import fi.dormeza.vowifi.application.contacthandling.CapabilityEngine;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.application.utils.FileUtils;

import java.util.ArrayList;

public class SendToFragment extends Fragment {
    private static final String DLOG_TAG = "SendToFragment";

    /**
     * Outcome codes written by FileSendingTask.doInBackground and switched on in onPostExecute;
     * SEND_TASK_UNKNOWN is the initial value and leads to the failure alert.
     */
    private static final int SEND_TASK_CONFIRM = -1;
    private static final int SEND_TASK_OK = 0;
    private static final int SEND_TASK_TOO_LARGE = -2;
    private static final int SEND_TASK_UNKNOWN = -3;

    private SendToAdapter mAdapter;

    private RecyclerView mRecyclerView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.send_to_fragment, container, false);

        // The adapter is created only if the layout's root is the RecyclerView itself; every later
        // method relies on mAdapter being set.
        if (view instanceof RecyclerView) {
            mRecyclerView = (RecyclerView) view;
            mAdapter = new SendToAdapter();
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            mRecyclerView.setAdapter(mAdapter);
        }

        return view;
    }

    void onItemClicked(View view) {
        // Maps the clicked row view to its adapter position; a view not bound to a position yields
        // NO_POSITION and is ignored.
        int pos = mRecyclerView.getChildAdapterPosition(view);
        if (pos != RecyclerView.NO_POSITION) {
            mAdapter.changeItemSelectionStatus(pos);
        } else {
            Log.e(DLOG_TAG, "onItemClicked position not found!");
        }
    }

    int getSelectedItemCount() {
        return mAdapter.getSelectedItemCount();
    }

    void sendToSelected(Bundle data) {
        ArrayList<RcsConversation> targets = mAdapter.collectSelectedConversations();
        // Text takes precedence over files when the Bundle has both keys.
        if (data.containsKey(SendToKeys.KEY_TEXT_MESSAGE)) {
            String message = data.getString(SendToKeys.KEY_TEXT_MESSAGE);
            int c = 0;

            for (RcsConversation conv : targets) {
                if (message == null || !conv.sendMessage(message)) {
                    Log.e(DLOG_TAG, "sendToSelected failed to send message");
                } else {
                    ++c;
                }
            }

            // Success requires every target to accept the message; e.g. with three selected and
            // two sent, c is 2, not 3, and the failure alert is shown. A null message counts as a
            // failure for every target.
            getSendToActivity().startRecentsAndFinish(c == targets.size());
        } else if (data.containsKey(SendToKeys.KEY_FILE_URIS)) {
            // file sending needs to be tested based whether MMS is in use
            // at least one MMS conversation in the list lowers the quota and
            // causes check to fail
            boolean mms_in_use = false;
            // Stops at the first MMS conversation, since one is enough to set the flag passed to
            // getMaxFiletransferSize.
            for (RcsConversation c : targets) {
                mms_in_use = CapabilityEngine.getInstance().conversationUsesMms(c);
                if (mms_in_use) {
                    break;
                }
            }

            ArrayList<Uri> lst = data.getParcelableArrayList(SendToKeys.KEY_FILE_URIS);
            if (lst != null) {
                // A null number marks this task as sending to the selection, so onPostExecute
                // routes it to sendFiles.
                FileSendingTask task = new FileSendingTask(Useragent.getDownloadPath(),
                        Useragent.getUseragent().mConfiguration.getFileTransferWarningSize(),
                        FeatureUtils.getMaxFiletransferSize(mms_in_use),
                        null);
                task.execute(lst);
            }
        }
    }

    void sendToNumber(final String number, Bundle data) {
        // The conversation is looked up from the typed number before deciding what to send and
        // also serves the MMS check.
        RcsConversation c = mAdapter.createConversation(number);

        if (data.containsKey(SendToKeys.KEY_TEXT_MESSAGE)) {
            String message = data.getString(SendToKeys.KEY_TEXT_MESSAGE);
            boolean res = false;

            if (message != null && c.sendMessage(message)) {
                res = true;
            } else {
                Log.e(DLOG_TAG, "sendToNumber failed to send message");
            }

            getSendToActivity().startRecentsAndFinish(res);
        } else if (data.containsKey(SendToKeys.KEY_FILE_URIS)) {
            ArrayList<Uri> lst = data.getParcelableArrayList(SendToKeys.KEY_FILE_URIS);
            if (lst != null) {
                // Only this one conversation decides the size limit.
                boolean mms_in_use = CapabilityEngine.getInstance().conversationUsesMms(c);
                FileSendingTask task = new FileSendingTask(Useragent.getDownloadPath(),
                        Useragent.getUseragent().mConfiguration.getFileTransferWarningSize(),
                        FeatureUtils.getMaxFiletransferSize(mms_in_use),
                        number);
                task.execute(lst);
            }
        }
    }

    /**
     * Called after the copy with local file paths. A file counts as sent only if every selected
     * conversation accepted it; e.g. with two files and three conversations, a file accepted by
     * two counts for nothing, and the result is failure unless both files reach all three.
     */
    void sendFiles(ArrayList<String> files)
    {
        int c = 0;
        ArrayList<RcsConversation> targets = mAdapter.collectSelectedConversations();
        int expConvCount = targets.size();

        for (String f : files) {
            int rcs_c = 0;

            for (RcsConversation conv : targets) {
                String mime = RcsMimeUtils.guessMimeType(f);
                // A zero return from sendFileConfirmed is taken as success; any other value is
                // logged as a failure.
                if (conv.sendFileConfirmed(f, mime) == 0) {
                    ++rcs_c;
                } else {
                    Log.e(DLOG_TAG, "sendFiles failed to send: " + f + " mime: " + mime);
                }
            }

            if (rcs_c == expConvCount) {
                ++c;
            }
        }

        getSendToActivity().startRecentsAndFinish(c == files.size());
    }

    /**
     * Same rule as sendFiles for the single conversation found from the typed number: success
     * needs every file accepted.
     */
    void sendFilesToNumber(ArrayList<String> files, final String number)
    {
        int c = 0;
        RcsConversation conv = mAdapter.createConversation(number);

        for (String f : files) {
            String mime = RcsMimeUtils.guessMimeType(f);
            if (conv.sendFileConfirmed(f, mime) == 0) {
                //send working, continue to next file
                ++c;
            } else {
                Log.e(DLOG_TAG, "sendFilesToNumber failed to send: "
                        + f + " mime: " + mime + " to: " + number);
            }
        }

        getSendToActivity().startRecentsAndFinish(c == files.size());
    }

    /**
     * Throws rather than returning null when hosted elsewhere, so a wrong host fails at the first
     * callback.
     */
    private SendToActivity getSendToActivity() {
        FragmentActivity a = getActivity();
        if (!(a instanceof SendToActivity)) {
            throw new ClassCastException("SendToFragment not running in a SendToActivity");
        }
        return (SendToActivity) a;
    }

    /**
     * Scrolls to the top only when the filter changed the list, keeping the first matches in view.
     */
    void filterModel(final String searchTerm) {
        if (mAdapter.filterModel(searchTerm)) {
            mRecyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Inner rather than static so onPostExecute can call the fragment's isAdded, send methods and
     * getSendToActivity. Directory, limits and target are captured at construction for use on the
     * background thread.
     */
    private class FileSendingTask extends AsyncTask<ArrayList<Uri>, Void, ArrayList<String>> {
        private final String mWorkingDir;
        private final long mWarningSize;
        private final long mMaxSize;
        /**
         * Stays SEND_TASK_UNKNOWN if doInBackground returns early, which makes onPostExecute show
         * the failure alert.
         */
        private int mError = SEND_TASK_UNKNOWN;
        private final String mNumber; // == null when sending to the selected conversations
        // Taken while the fragment is attached; the copy may outlast the screen.
        private final Context mContext = getContext().getApplicationContext();

        FileSendingTask(String workingDir, long warningSize, long maxSize, String number) {
            mWorkingDir = workingDir;
            mWarningSize = warningSize;
            mMaxSize = maxSize;
            mNumber = number;
        }

        @Override
        protected ArrayList<String> doInBackground(ArrayList<Uri>... params) {
            ArrayList<String> files = null;
            ArrayList<Uri> input = params[0];

            if (input != null) {
                files = new ArrayList<>(input.size());
                long ms_start = System.currentTimeMillis();
                for (Uri u : input) {
                    String generated;
                    if (FileUtils.isVcardUri(u)) {
                        Log.d(DLOG_TAG, "FileSendingTask.doInBackground " + u + " is a vcard");
                        generated = FileUtils.createVCardFile(mContext, u, mWorkingDir, null);
                    } else {
                        Log.d(DLOG_TAG, "FileSendingTask.doInBackground " + u + " is a file");
                        generated = FileUtils.copyToWorkingDirectory(mContext.getContentResolver(), mWorkingDir, u);
                    }

                    if (generated != null) {
                        files.add(generated);
                    } else {
                        Log.e(DLOG_TAG, "FileSendingTask.doInBackground failure to get path " + u);
                        return null;
                    }
                }

                long ms_end = System.currentTimeMillis();
                Log.d(DLOG_TAG, "FileSendingTask.doInBackground URI processing took: " + (ms_end - ms_start));
            } else {
                Log.e(DLOG_TAG, "FileSendingTask.doInBackground input is null");
            }

            // The maximum is checked before the warning size, so a file over both is refused. Say
            // the maximum is 10 MB and the warning 5 MB: a 7 MB file needs confirmation, a 12 MB
            // file refuses the batch, and 3 MB files go straight through.
            int count = FileUtils.countFilesOverSize(files, mMaxSize);
            if (count != 0) {
                mError = SEND_TASK_TOO_LARGE;
            } else {
                count = FileUtils.countFilesOverSize(files, mWarningSize);
                if (count != 0) {
                    mError = SEND_TASK_CONFIRM;
                } else {
                    mError = SEND_TASK_OK;
                }
            }

            return files;
        }

        @Override
        protected void onPostExecute(ArrayList<String> files) {
            Log.d(DLOG_TAG, "FileSendingTask.onPostExecute mError: " + mError);
            if (!isAdded()) {
                // The screen closed during the copy (left, or rebuilt on rotation); its share ends with it.
                return;
            }
            switch (mError) {
            case SEND_TASK_OK:
                if (mNumber == null) {
                    sendFiles(files);
                } else {
                    sendFilesToNumber(files, mNumber);
                }
                break;
            case SEND_TASK_CONFIRM:
                // The copied paths are passed along so a confirmed send does not copy again.
                getSendToActivity().showFileSizeWarningAlert(files, mNumber);
                break;
            case SEND_TASK_TOO_LARGE:
                getSendToActivity().showFilesTooLargeAlert(files);
                break;
            default:
                // SEND_TASK_UNKNOWN or any other value
                getSendToActivity().showFileTransferFailureAlert();
            }
        }
    }
}
