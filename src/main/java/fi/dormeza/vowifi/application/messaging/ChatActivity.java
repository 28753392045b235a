package fi.dormeza.vowifi.application.messaging;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fi.dormeza.rcssdk.RcsConversation;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.contacthandling.ContactPhotoImageView;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.application.utils.AbstractTextWatcher;

/**
 * The chat screen of one conversation. It hosts ChatFragment, shows the conversation's title,
 * participants and avatar in its toolbar and has the message editor with the attachment picker
 * (FileTransferAdapter) and the voice message button (VoiceMessageButtonHandler). While shown, its
 * conversation is the user agent's active one, which voice messages are sent to and which gets no
 * new-message notifications.
 */
public class ChatActivity extends AppCompatActivity implements IChatActivity {

    private static final String DTAG = "ChatActivity";

    /**
     * Extras put by the starters; ChatFragment reads the same id from this activity's intent.
     */
    private static final String EXTRA_CONVERSATION_DATABASE_ID =
            "fi.rcshub.vowifimessaging.chat.CONVERSATION_DATABASE_ID";
    private static final String EXTRA_INITIAL_MESSAGE =
            "fi.rcshub.vowifimessaging.chat.INITIAL_MESSAGE";

    private static final String CHAT_FRAGMENT_TAG = "ChatFragment";

    private RcsConversation mConversation = null;
    private ChatFragment mChatFragment = null;
    private FileTransferAdapter mFileTransferAdapter;
    private VoiceMessageButtonHandler mVoiceMessageButtonHandler;

    private TextView mTitleView;
    private TextView mSubtitleView;
    private ContactPhotoImageView mAvatarView;
    private View mEditor;
    private View mShareButton;
    private View mSendButton;
    private View mVoiceMessageButton;
    private EditText mMessageInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity);

        setSupportActionBar(findViewById(R.id.chat_toolbar));
        // The toolbar's own views show the title, so the action bar title stays hidden.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mTitleView = findViewById(R.id.chat_toolbar_title);
        mSubtitleView = findViewById(R.id.chat_toolbar_subtitle);
        mAvatarView = findViewById(R.id.chat_toolbar_avatar);
        mEditor = findViewById(R.id.chat_editor);
        mShareButton = findViewById(R.id.chat_share_button);
        mSendButton = findViewById(R.id.chat_send_button);
        mVoiceMessageButton = findViewById(R.id.voice_message_button);
        mMessageInput = findViewById(R.id.chat_message_input);

        mFileTransferAdapter = new FileTransferAdapter(this, savedInstanceState);
        mVoiceMessageButtonHandler = new VoiceMessageButtonHandler(mEditor);
        mVoiceMessageButton.setOnTouchListener(mVoiceMessageButtonHandler);

        // A conversation that cannot be opened leaves nothing to show.
        mConversation = findConversation(getIntent());
        if (mConversation == null) {
            Log.e(DTAG, "onCreate cannot open conversation");
            finish();
            return;
        }
        mFileTransferAdapter.setConversationId(mConversation.getDatabaseId());

        // A restored activity gets its fragment back from the fragment manager.
        mChatFragment = (ChatFragment) getSupportFragmentManager()
                .findFragmentByTag(CHAT_FRAGMENT_TAG);
        if (mChatFragment == null) {
            mChatFragment = new ChatFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.chat_fragment_container, mChatFragment, CHAT_FRAGMENT_TAG)
                    .commit();
        }

        // Set before the watcher is added, so a prefilled message does not report typing.
        if (savedInstanceState == null) {
            mMessageInput.setText(getIntent().getStringExtra(EXTRA_INITIAL_MESSAGE));
        }
        mMessageInput.addTextChangedListener(new AbstractTextWatcher() {
            private int mLengthBefore = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mLengthBefore = s.length();
            }

            @Override
            public void afterTextChanged(Editable s) {
                mChatFragment.updateTyping(mLengthBefore, s.length());
                updateSendOrVoiceButton();
            }
        });
        updateSendOrVoiceButton();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(DTAG, "onNewIntent");

        RcsConversation conversation = findConversation(intent);
        if (conversation == null) {
            Log.e(DTAG, "onNewIntent cannot open conversation, keeping the current one");
            return;
        }
        String initialMessage = intent.getStringExtra(EXTRA_INITIAL_MESSAGE);
        if (conversation.getDatabaseId() == mConversation.getDatabaseId()) {
            if (initialMessage != null) {
                mMessageInput.setText(initialMessage);
            }
            return;
        }

        // Another conversation: ChatFragment reads the id from the activity's intent, so the
        // intent is replaced first and then a new fragment takes the old one's place.
        setIntent(intent);
        mConversation = conversation;
        mFileTransferAdapter.setConversationId(mConversation.getDatabaseId());
        mMessageInput.setText(initialMessage);
        mChatFragment = new ChatFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.chat_fragment_container, mChatFragment, CHAT_FRAGMENT_TAG)
                .commitNow();
    }

    @Override
    protected void onResume() {
        super.onResume();
        RcsUseragent ua = Useragent.getUseragent();
        if (ua != null) {
            ua.setActiveConversation(mConversation);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A recording in progress is dropped, not sent.
        mVoiceMessageButtonHandler.stopRecording(false);
        RcsUseragent ua = Useragent.getUseragent();
        if (ua != null) {
            ua.setActiveConversation(null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mFileTransferAdapter.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // ChatFragment shows, enables and handles the items (onPrepareOptionsMenu,
        // onOptionsItemSelected).
        getMenuInflater().inflate(R.menu.chat_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The attachment pickers are started with their Kind value as the request code.
        FileTransferAdapter.Kind kind = FileTransferAdapter.Kind.fromInt(requestCode);
        if (kind != null && resultCode == RESULT_OK) {
            mFileTransferAdapter.pickingIntentFinished(kind, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mFileTransferAdapter.handlePermissionsRequest(requestCode, grantResults);
        // Messages are shown slightly differently once files can be written.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mChatFragment.refreshMessages();
        }
    }

    // IChatActivity
    @Override
    public void updateButtons() {
        // A read-only conversation cannot be written to at all.
        mEditor.setVisibility(mChatFragment.isConversationReadOnly() ? View.GONE : View.VISIBLE);
        mShareButton.setEnabled(mChatFragment.getShareButtonEnabled());
        mSendButton.setEnabled(mChatFragment.getSendButtonEnabled());
        // While a voice message is recorded, VoiceMessageButtonHandler decides what is shown.
        if (!mVoiceMessageButtonHandler.active()) {
            mShareButton.setVisibility(mChatFragment.getShareButtonVisible() ?
                    View.VISIBLE : View.GONE);
            updateSendOrVoiceButton();
        }
        // The menu items depend on the same states.
        invalidateOptionsMenu();
    }

    @Override
    public void updateChatInformation() {
        mTitleView.setText(mChatFragment.getConversationTitle());
        String secondaryTitle = mChatFragment.getConversationSecondaryTitle();
        mSubtitleView.setText(secondaryTitle);
        mSubtitleView.setVisibility(secondaryTitle.isEmpty() ? View.GONE : View.VISIBLE);
        mChatFragment.updateConversationAvatar(mAvatarView);
    }

    public void onChatInformationClicked(View v) {
        mChatFragment.showContactInformation();
    }

    public void onSendClicked(View v) {
        if (mChatFragment.sendMessage(mMessageInput.getText().toString())) {
            mMessageInput.setText("");
        }
    }

    public void onAttachClicked(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.inflate(R.menu.chat_attachment_menu);
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setVisible(mFileTransferAdapter.getSupported(getAttachmentKind(item.getItemId())));
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                mFileTransferAdapter.startFileSelection(getAttachmentKind(item.getItemId()));
                return true;
            }
        });
        popup.show();
    }

    private static FileTransferAdapter.Kind getAttachmentKind(int menuItemId) {
        switch (menuItemId) {
            case R.id.chat_attach_photo:
                return FileTransferAdapter.Kind.Photo;
            case R.id.chat_attach_video:
                return FileTransferAdapter.Kind.Video;
            case R.id.chat_attach_gallery:
                return FileTransferAdapter.Kind.Gallery;
            case R.id.chat_attach_location:
                return FileTransferAdapter.Kind.Location;
            case R.id.chat_attach_contact:
                return FileTransferAdapter.Kind.Contact;
            case R.id.chat_attach_document:
            default:
                return FileTransferAdapter.Kind.Document;
        }
    }

    /**
     * An empty editor offers the voice message button when files can be sent; otherwise the send
     * button is shown.
     */
    private void updateSendOrVoiceButton() {
        boolean voice = mMessageInput.length() == 0
                && mShareButton.getVisibility() == View.VISIBLE && mShareButton.isEnabled();
        mVoiceMessageButton.setVisibility(voice ? View.VISIBLE : View.GONE);
        mSendButton.setVisibility(voice ? View.GONE : View.VISIBLE);
    }

    @Nullable
    private static RcsConversation findConversation(Intent intent) {
        RcsUseragent ua = Useragent.getUseragent();
        int conversationDbId = intent.getIntExtra(EXTRA_CONVERSATION_DATABASE_ID, -1);
        if (ua == null || conversationDbId == -1) {
            return null;
        }
        return ua.mDatabase.getConversationWithDatabaseId(conversationDbId);
    }
}
