/*
 * Lets the user pick one contact or a typed phone number to open a one-to-one chat, or pick
 * several contacts to create a group chat. Text from the input handler filters the fragment's
 * list, and in dialer state it also relabels the mode item. List clicks come back through the
 * fragment and either start a chat at once or toggle membership in mSelectedContacts.
 * startConversation asks for a group subject when needed, then doStartConversation gets or creates
 * the conversation through the useragent database and opens ChatActivity. mCreatingGroupChat is
 * the state shared by every handler; back and home leave group mode before they leave the screen.
 */
package fi.dormeza.vowifi.application.contactselection;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import fi.dormeza.rcssdk.RcsConversation;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.configuration.FeatureUtils;
import fi.dormeza.vowifi.application.contacthandling.Contact;
import fi.dormeza.vowifi.application.contacthandling.ContactInputHandler;
import fi.dormeza.vowifi.application.contacthandling.ContactPhotoImageView;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.application.messaging.ChatActivity;
import fi.dormeza.vowifi.application.utils.AlertUtils;
import fi.dormeza.vowifi.application.utils.ConversationUtils;
import fi.dormeza.vowifi.application.utils.PhoneUtils;
import fi.dormeza.vowifi.application.utils.ViewAnimator;

import java.util.ArrayList;

public class ContactSelectActivity extends AppCompatActivity {

    private static final String DTAG = "ContactSelectActivity";

    private Toolbar mToolbar;
    private ContactSelectFragment mFragment;
    private ContactInputHandler mInputHandler;
    /**
     * True while group members are being picked; it decides what list clicks, back, home and
     * doStartConversation do.
     */
    private boolean mCreatingGroupChat = false;
    /**
     * Outside group mode this receives the one contact added just before the chat starts; in group
     * mode handleMsisdn toggles entries, and leaving group mode clears it.
     */
    private final ArrayList<Contact> mSelectedContacts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_select_activity);
        mToolbar = findViewById(R.id.contact_selection_toolbar);
        mFragment = (ContactSelectFragment) getSupportFragmentManager().findFragmentById(R.id.contact_select_fragment);

        mInputHandler = new ContactInputHandler(this, findViewById(R.id.contact_selection_header));
        mInputHandler.setListener(new ContactInputHandler.OnInputChangedListener() {
            @Override
            public void onInputChanged(String inputString) {
                // Every text change refilters the list; only in dialer state does the mode item
                // also switch to the send-to-number label.
                mFragment.updateSearchQuery(inputString);
                if (mInputHandler.getInputState() == ContactInputHandler.InputState.STATE_DIALER) {
                    setContactSelectionModeItems(inputString);
                }
            }

            @Override
            public void onInputTypeChanged() {
                // Switching input type resets the mode item to its empty-input look.
                setContactSelectionModeItems("");
            }
        });
        // With group chat off, the mode item starts hidden and reappears only when
        // setContactSelectionModeItems shows it for typed input.
        if (!FeatureUtils.getGroupChatEnabled()) {
            findViewById(R.id.contact_selection_mode_item).setVisibility(View.GONE);
        }
        setSupportActionBar(mToolbar);
        mInputHandler.setInputButtonState(ContactInputHandler.InputState.STATE_KEYPAD);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // In group mode, home only returns to plain selection; otherwise the soft keyboard is
            // hidden first so it does not linger when the parent activity opens.
            if (mCreatingGroupChat) {
                backFromGroupChatCreation();
            } else {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = getCurrentFocus();
                if (view != null && imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                NavUtils.navigateUpFromSameTask(this);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back also leaves group mode first instead of closing the screen.
        if (!mCreatingGroupChat) {
            super.onBackPressed();
        } else {
            backFromGroupChatCreation();
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it starts a conversation with whatever is
     * selected at that moment.
     */
    public void onStartGroupConversation(View v) {
        startConversation();
    }

    /**
     * The mode item click first tries a one-to-one chat with the typed number; group mode starts
     * only when that fails and the input is empty, group mode is off and the feature is on.
     * Example: typing "abc" gives false from the first call, but the length is 3, so nothing
     * happens.
     */
    public void onStartGroupChatCreation(View v){
        String input = mInputHandler.getInputText();
        if (!startOneToOneChatIfValidInput(input) && input.length() == 0 && !mCreatingGroupChat
                && FeatureUtils.getGroupChatEnabled()) {
            ViewAnimator.animateVisibility(findViewById(R.id.contact_selection_mode_item), View.GONE);
            mCreatingGroupChat = true;
            mToolbar.setTitle(getString(R.string.label_new_group_conversation));
        }
    }

    public void onContactSelectListItemClicked(View v){
        Log.d(DTAG, "onContactSelectListItemClicked");
        // Null means the clicked view had no adapter position, so the click is ignored.
        ContactSelectModel item = mFragment.listItemClicked(v);
        if (item == null) {
            return;
        }
        if(!mCreatingGroupChat){
            mSelectedContacts.add(item.getContact());
            startConversation();
            finish();
        } else {
            handleMsisdn(item);
        }
    }

    /**
     * Returns true only for non-empty dialer input outside group mode that passes the phone number
     * check; the activity then finishes, and an invalid number is only logged.
     */
    private boolean startOneToOneChatIfValidInput(String input) {
        if(input.length() != 0
                && mInputHandler.getInputState() == ContactInputHandler.InputState.STATE_DIALER
                && !mCreatingGroupChat ){
            if(PhoneUtils.isValidPhoneNumber(input)) {
                mSelectedContacts.add(new Contact(input));
                startConversation();
                finish();
                return true;
            } else {
                Log.d(DTAG, "startOneToOneChatIfValidInput " + input + " not an valid phoneno");
            }
        }
        return false;
    }

    /**
     * Chooses the mode item's icon and label. Non-empty input outside group mode shows a
     * send-to-number item; empty input shows the start-group item when the feature is on and hides
     * the item when it is off. Non-empty input in group mode leaves imageRes 0 and an empty label.
     */
    private void setContactSelectionModeItems(String input){
        int imageRes = 0;
        String label = "";
        if(input.length() != 0) {
            if(!mCreatingGroupChat) {
                imageRes = R.drawable.ic_person_white_24dp;
                label = getResources().getString(R.string.dialer_send_to_number, input);
                ViewAnimator.animateVisibility(findViewById(R.id.contact_selection_mode_item), View.VISIBLE);
            }

        } else {
            if(FeatureUtils.getGroupChatEnabled()) {
                label = getResources().getString(R.string.label_contact_list_start_group_conversation);
                imageRes = R.drawable.ic_group_add_white_24dp;
            } else {    // groupchat not enabled (dialer input only)
                label = getResources().getString(R.string.dialer_send_to_number, input);
                imageRes = R.drawable.ic_person_white_24dp;
                ViewAnimator.animateVisibility(findViewById(R.id.contact_selection_mode_item), View.GONE);
            }
        }
        ContactPhotoImageView contactModeSelectModeIcon = findViewById(R.id.contact_selection_mode_icon);
        AppCompatTextView inputTxt = findViewById(R.id.contact_selection_mode_label);

        contactModeSelectModeIcon.setDefaultPhotoResourceId(imageRes);
        contactModeSelectModeIcon.updatePhoto();
        inputTxt.setText(label);
    }

    private void startConversation() {
        // For a group, a dialog asks for a subject: OK passes the typed text and Cancel passes
        // null, and both still create the group.
        if(mCreatingGroupChat){
            View subject_editor = ConversationUtils.createSubjectEditor(this, (ViewGroup) mFragment.getView());
            final AppCompatEditText subjectInput = subject_editor.findViewById(R.id.subject_editor_input);
            AlertDialog.Builder builder = AlertUtils.getBuilder(this,R.string.msg_add_people_edit_subject, 0, false)
                    .setView(subject_editor)
                    .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            doStartConversation(subjectInput.getText().toString());
                        }
                    })
                    .setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            doStartConversation(null);
                        }
                    });
            builder.create().show();
        } else {
            doStartConversation(null);
        }
    }

    /**
     * Leaves group mode: it clears the fragment's row marks, shows the mode item again, hides the
     * create button and restores the title; handleMsisdn(null) then empties mSelectedContacts.
     */
    private void backFromGroupChatCreation(){
        mCreatingGroupChat = false;
        mFragment.deselectSelectAll();
        ViewAnimator.animateVisibility(findViewById(R.id.contact_selection_mode_item), View.VISIBLE);
        setGroupChatFabVisibility(View.GONE);
        mToolbar.setTitle(getString(R.string.label_new_conversation));
        handleMsisdn(null);
    }

    private void doStartConversation(String subject) {
        // Nothing is started without a selection or a running useragent; both cases are only
        // logged.
        if(mSelectedContacts.isEmpty()) {
            Log.e(DTAG, "doStartConversation no selected contacts!");
            return;
        }
        RcsUseragent ua = Useragent.getUseragent();
        if (ua == null) {
            Log.e(DTAG, "doStartConversation UA not available!");
            return;
        }
        RcsConversation conversation;

        if(!mCreatingGroupChat) {
            // One-to-one uses only the first selected contact, with its msisdn converted before
            // the database lookup.
            String fmtMsisdn = PhoneUtils.convertMsisdnAsNeeded(mSelectedContacts.get(0).getMsisdn());
            conversation = ua.mDatabase.getOneToOneConversation(fmtMsisdn);
        }else {
            // Group mode converts every selected msisdn in order; for example, three selected
            // contacts give a three-element array, and the subject may be null.
            String[] msisdns = new String[mSelectedContacts.size()];
            for(int i = 0 ; i < mSelectedContacts.size() ; i++){
                msisdns[i] = PhoneUtils.convertMsisdnAsNeeded(mSelectedContacts.get(i).getMsisdn());
            }
            conversation = ua.mDatabase.newGroupConversation(msisdns, subject);
        }
        Intent intent = new Intent(this, ChatActivity.class);
        // ChatActivity receives only the conversation's database id under this extra key.
        intent.putExtra("fi.rcshub.vowifimessaging.chat.CONVERSATION_DATABASE_ID", conversation.getDatabaseId());
        startActivity(intent);
        finish();
    }

    private void setGroupChatFabVisibility(int visibility){
        View gcCreateBtn = findViewById(R.id.create_group_conversation);
        // Animates only when the visibility actually changes and the button exists, so a repeated
        // call does not run the animation again.
        if(gcCreateBtn != null && gcCreateBtn.getVisibility() != visibility){
            ViewAnimator.animateVisibility(gcCreateBtn, visibility);
        }
    }

    /**
     * Toggles one contact: if it is already listed (found by Contact.equals through indexOf), it
     * is removed and its row unmarked; otherwise it is added and marked. A null model or null
     * contact clears the whole selection. The create button is shown exactly when at least one
     * contact is selected.
     */
    private void handleMsisdn(@Nullable ContactSelectModel contactModel){
        if(contactModel!=null && contactModel.getContact() !=  null) {
            int idx = mSelectedContacts.indexOf(contactModel.getContact());
            if (idx >= 0) {
                mSelectedContacts.remove(idx);
                mFragment.setSelected(contactModel, false);
            } else {
                mSelectedContacts.add(contactModel.getContact());
                mFragment.setSelected(contactModel, true);
            }
        } else {
            mSelectedContacts.clear();
        }
        setGroupChatFabVisibility(mSelectedContacts.size() == 0 ? View.GONE : View.VISIBLE);
    }

}
