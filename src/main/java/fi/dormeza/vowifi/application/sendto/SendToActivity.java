/*
 * Handles a share from another app: onCreate stores the shared text or file URIs in one Bundle,
 * and the user then picks recipients from the list in SendToFragment or types a phone number.
 * Typed input filters that list, and a valid number makes the send button visible, as does
 * selecting list items. A click hands the Bundle to the fragment, which sends it and reports back
 * through startRecentsAndFinish or one of the alert methods, most of which end by finishing the
 * activity. Write-storage permission is requested once the layout is set.
 */
package fi.dormeza.vowifi.application.sendto;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.contacthandling.ContactInputHandler;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.application.recents.RecentsActivity;
import fi.dormeza.vowifi.application.utils.AlertUtils;
import fi.dormeza.vowifi.application.utils.Permissions;
import fi.dormeza.vowifi.application.utils.PhoneUtils;

import java.util.ArrayList;

public class SendToActivity extends AppCompatActivity {
    private static final String DLOG_TAG = "SendToActivity";

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so only
     * the answer to this request is acted on.
     */
    private static final int SEND_TO_WRITE_PERMISSIONS_REQ = 9001;

    /**
     * Filled once by checkIntent during onCreate under the SendToKeys keys and handed unchanged to
     * each send call; it may hold both file URIs and text, in which case the fragment sends only
     * the text.
     */
    private final Bundle mFilesAndDataToSend = new Bundle();

    private SendToFragment mFragment;

    private ContactInputHandler mInputHandler;

    private View mSendToButton;

    /**
     * Last validity result of the typed input, kept so the button visibility is recomputed only
     * when validity flips, not on every keystroke.
     */
    private boolean mInputIsValidPhoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // reset whenever created
        mInputIsValidPhoneNumber = false;

        // Authorized or disabled user agent both pass; anything else, or an intent with neither
        // streams nor text, ends in an alert whose OK finishes the activity. The layout's list
        // needs the user agent, so it is shown only on the success path.
        if (!(Useragent.isAuthorized() || Useragent.isDisabled()) || !checkIntent()) {
            Log.d(DLOG_TAG, "onCreate UA authorization or intent error");
            AlertDialog.Builder b = AlertUtils.getBuilder(this,
                    R.string.label_send_to_notification_title_cannot_transfer,
                    R.string.label_send_to_notification_service_unavailable);
            b.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int w) {
                    finish();
                }
            }).create().show();
        } else {
            setContentView(R.layout.send_to_activity);
            Toolbar toolbar = findViewById(R.id.send_to_toolbar);
            setSupportActionBar(toolbar);

            // The handler owns the header input; its change callback drives both list filtering
            // and button state.
            mInputHandler = new ContactInputHandler(this, findViewById(R.id.sendto_selection_header));
            mInputHandler.setListener(new ContactInputHandler.OnInputChangedListener() {
                @Override
                public void onInputTypeChanged() {
                    // not interested in this event
                }

                @Override
                public void onInputChanged(String data) {
                    // Every change filters the list even when validity stays the same; e.g. one
                    // more digit typed into an already valid number still narrows the list but
                    // skips updateSendToButtonState.
                    mFragment.filterModel(data);
                    boolean is_valid = PhoneUtils.isValidPhoneNumber(data);
                    if (mInputIsValidPhoneNumber != is_valid) {
                        mInputIsValidPhoneNumber = is_valid;
                        updateSendToButtonState();
                    }
                }
            });

            // The listener above reads mFragment only when input changes, so assigning it here
            // after setListener relies on no change being reported during setup.
            mSendToButton = findViewById(R.id.sendto_send_to_selected);
            mFragment = (SendToFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.send_to_fragment);
            mInputHandler.setInputButtonState(ContactInputHandler.InputState.STATE_KEYPAD);

            // Only reached on the success path, so an unusable intent never triggers a permission
            // prompt.
            checkWritePermissions();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow finishes this activity rather than navigating to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            // hide virtual keyboard before going back
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                View focus = getCurrentFocus();
                if (focus != null) {
                    // Hiding uses the focused view's window token; with no focused view the step
                    // is skipped.
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == SEND_TO_WRITE_PERMISSIONS_REQ) {
            // An empty result array, as delivered when the request is interrupted, is treated like
            // a denial: the failure alert finishes the activity.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showFileTransferFailureAlert();
            } else if (!Useragent.ensureDownloadDirectory()) {
                Log.e(DLOG_TAG, "onRequestPermissionsResult ensuring download directory failed");
                showFileTransferFailureAlert();
            }
        }
    }

    /**
     * Selected list items take precedence and the typed number is used only when nothing is
     * selected; e.g. with a valid number typed and two items selected, only the two items receive
     * the data. The View argument is not used.
     */
    public void onSendToSelectedClicked(View v) {
        int selected_count = mFragment.getSelectedItemCount();
        Log.d(DLOG_TAG, "onSendToSelectedClicked valid input: "
                + mInputIsValidPhoneNumber + " selected count " + selected_count);
        if (selected_count != 0) {
            mFragment.sendToSelected(mFilesAndDataToSend);
        }
        if (mInputIsValidPhoneNumber && selected_count == 0) {
            // fragment handles sending
            String input = mInputHandler.getInputText();
            mFragment.sendToNumber(input, mFilesAndDataToSend);
            // Clearing happens right after hand-off; for files the send itself may still be
            // running in the fragment's background task.
            mInputHandler.clearInput();
        }
    }

    /**
     * Toggles the clicked row's selection through the fragment, then refreshes the button, since
     * the selected count may have crossed zero.
     */
    public void onSendToListItemClicked(View v) {
        Log.d(DLOG_TAG, "onSendToListItemClicked");
        mFragment.onItemClicked(v);
        updateSendToButtonState();
    }

    /**
     * The file list only decides between the singular and plural title; OK finishes the activity
     * without sending.
     */
    public void showFilesTooLargeAlert(final ArrayList<String> files) {
        int title_prefix = files.size() > 1
                ? R.string.msg_ft_notification_sending_failed_plural
                : R.string.msg_ft_notification_sending_failed;
        AlertDialog.Builder b = AlertUtils.getBuilder(this,
                title_prefix, R.string.msg_ft_max_size_sending_dlg_content);
        b.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        }).create().show();
    }

    /**
     * Shown when some file exceeds the warning size but none the maximum. OK sends the already
     * copied files, to the selected conversations when number is null or to that number otherwise;
     * Cancel finishes without sending.
     */
    public void showFileSizeWarningAlert(final ArrayList<String> files, final String number) {
        int title_prefix = files.size() > 1
                ? R.string.msg_ft_warning_size_dlg_title_plural
                : R.string.msg_ft_warning_size_dlg_title;
        AlertDialog.Builder b = AlertUtils.getBuilder(this,
                title_prefix, R.string.msg_ft_warning_size_dlg_content);
        b.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (number == null) {
                    mFragment.sendFiles(files);
                } else {
                    mFragment.sendFilesToNumber(files, number);
                }
            }
        }).setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        }).create().show();
    }

    /**
     * Common end for failed or refused transfers; dismissing it with OK finishes the activity.
     */
    public void showFileTransferFailureAlert() {
        AlertDialog.Builder b = AlertUtils.getBuilder(this, R.string.msg_ft_notification_sending_failed, 0);
        b.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int w) {
                finish();
            }
        }).create().show();
    }

    /**
     * On success opens the recents screen, where FLAG_ACTIVITY_SINGLE_TOP reuses an instance
     * already on top instead of stacking another, and finishes this one. On failure shows the
     * failure alert, whose OK finishes instead.
     */
    public void startRecentsAndFinish(boolean success) {
        if (success) {
            Intent intent = new Intent(this, RecentsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        } else {
            showFileTransferFailureAlert();
        }
    }

    /**
     * Returns true when the intent is a share carrying at least one stream or a text extra,
     * storing each in mFilesAndDataToSend; any other intent returns false and leaves the Bundle
     * empty.
     */
    private boolean checkIntent() {
        boolean result = false;

        ShareCompat.IntentReader ir = ShareCompat.IntentReader.from(this);
        if (ir.isShareIntent()) {
            ArrayList<Uri> uris = new ArrayList<>();
            // A multiple share contributes every stream by index, so e.g. three shared images give
            // a list of three URIs.
            if (ir.isMultipleShare()) {
                int streamCount = ir.getStreamCount();
                for (int k = 0; k < streamCount; ++k) {
                    Uri strm_uri = ir.getStream(k);
                    Log.d(DLOG_TAG, "checkIntent idx: " + k + " uri: " + strm_uri);
                    uris.add(strm_uri);
                }
            } else {
                Uri single_uri = ir.getStream();
                Log.d(DLOG_TAG, "checkIntent single share URI: " + single_uri);
                // A single share with no stream adds no entry, so only a text extra can make the
                // result true.
                if (single_uri != null) {
                    uris.add(single_uri);
                }
            }

            if (!uris.isEmpty()) {
                mFilesAndDataToSend.putParcelableArrayList(SendToKeys.KEY_FILE_URIS, uris);
                result = true;
            }

            // Text is read independently of the streams, so a share of one image with a caption
            // stores both keys.
            CharSequence sent_txt = ir.getText();
            if (sent_txt != null) {
                mFilesAndDataToSend.putString(SendToKeys.KEY_TEXT_MESSAGE, sent_txt.toString());
                result = true;
            }
        }

        return result;
    }

    /**
     * The button is hidden only when the input is not a valid number and nothing is selected;
     * either condition alone shows it.
     */
    private void updateSendToButtonState() {
        int select_count = mFragment.getSelectedItemCount();
        Log.d(DLOG_TAG, "updateSendToButtonState valid: "
                + mInputIsValidPhoneNumber + " selected count: " + select_count);

        if (!mInputIsValidPhoneNumber && select_count == 0) {
            mSendToButton.setVisibility(View.GONE);
        } else {
            mSendToButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks only when the permission is missing; the answer arrives asynchronously in
     * onRequestPermissionsResult under SEND_TO_WRITE_PERMISSIONS_REQ.
     */
    private void checkWritePermissions() {
        if (!Permissions.hasWritePermissions()) {
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    SEND_TO_WRITE_PERMISSIONS_REQ);
        }
    }
}
