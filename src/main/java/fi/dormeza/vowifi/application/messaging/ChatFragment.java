/*
 * Shows one RCS conversation as a scrolling message list and drives its menus and dialogs.
 * onViewCreated reads a conversation database id from the host activity's intent, loads that
 * conversation, and binds it through a ChatAdapter. It then registers this fragment as a listener
 * on the conversation, on the adapter's dataset and on CapabilityEngine; onDestroyView removes all
 * three. onResume resolves the native contact for a 1-to-1 remote into mContactItem, which most
 * enable checks and titles depend on. The host must implement IChatActivity: the fragment pushes
 * updateButtons/updateChatInformation to it, and the host queries getters such as
 * getSendButtonEnabled and getConversationTitle.
 */
package fi.dormeza.vowifi.application.messaging;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.dormeza.rcssdk.RcsConversation;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.rcssdk.RcsConversationDataset;
import fi.dormeza.rcssdk.RcsMessage;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.configuration.FeatureUtils;
import fi.dormeza.vowifi.application.configuration.ProfileUtils;
import fi.dormeza.vowifi.application.contacthandling.CapabilityEngine;
import fi.dormeza.vowifi.application.contacthandling.Contact;
import fi.dormeza.vowifi.application.contacthandling.ContactAccess;
import fi.dormeza.vowifi.application.contacthandling.ContactPhotoImageView;
import fi.dormeza.vowifi.application.contacthandling.ICapabilityListener;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.application.utils.AlertUtils;
import fi.dormeza.vowifi.application.utils.ConversationUtils;
import fi.dormeza.vowifi.application.utils.PhoneUtils;
import fi.dormeza.vowifi.application.utils.Toasts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as capability listener, conversation listener and dataset listener at once. Each callback
 * tests its own flags or contact before touching views or the host.
 */
public class ChatFragment extends Fragment implements ICapabilityListener,
        RcsConversation.IRcsConversation, RcsConversationDataset.IRcsConversationDataset {

    private static final String DTAG = "ChatFragment";

    // Permission requests
    private static final int CHAT_FRAGMENT_WRITE_REQUEST = 11001;

    /**
     * Item ids for the long-press message menu, offset from Menu.FIRST; onContextItemSelected
     * switches on them, so the five values must stay distinct.
     */
    public static final int CONTEXT_MENU_ITEM_DELETE_MESSAGE_ID = Menu.FIRST + 1;
    public static final int CONTEXT_MENU_ITEM_RESEND_MESSAGE_ID = Menu.FIRST + 2;
    public static final int CONTEXT_MENU_ITEM_RETRY_FT_ID = Menu.FIRST + 3;
    public static final int CONTEXT_MENU_ITEM_FORWARD_MESSAGE_ID = Menu.FIRST + 4;
    public static final int CONTEXT_MENU_ITEM_COPY_MESSAGE_ID = Menu.FIRST + 5;

    /**
     * Stays null when the intent carries no id or the database lookup fails; most methods below
     * dereference it without a check.
     */
    private RcsConversation mConversation = null;
    private View mView = null;
    /**
     * Native contact of the 1-to-1 remote; only assigned in the runnable posted by onResume and
     * only for non-group chats, so it is null for group chats and before the first resume.
     */
    private Contact mContactItem = null;
    private RecyclerView mChatView;
    private ChatAdapter mChatListAdapter;
    /**
     * Fetched once in onViewCreated and shared with the adapter; the add and forward dialogs
     * filter it by capability bits.
     */
    private List<Contact> mContactList = null;
    private IChatActivity mListener = null;
    /**
     * True between onPause and onResume; onMessageAdded uses it to skip auto-scrolling and the
     * size-confirmation dialog.
     */
    private boolean mIsPaused;
    /**
     * A single pending action; a later requestPermissions call replaces one still waiting, and it
     * runs at most once after a grant.
     */
    private Runnable mOnPermissionGranted = null;

    /**
     * Returns true for each handled item so the host stops dispatching; unknown ids fall through
     * to the Fragment default.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_add_people:
                showAddParticipantsDialog();
                return true;
            case R.id.menu_item_call:
                initiateVoipCall();
                return true;
            case R.id.menu_item_change_subject:
                ConversationDialogs.showChangeGroupChatSubjectDialog(getActivity(),
                        (ViewGroup) getView(), mConversation);
                return true;
            case R.id.menu_item_clear_conversation:
                ConversationDialogs.showDeleteAllMessagesDialog(getActivity(), mConversation);
                return true;
            case R.id.menu_item_info:
                ConversationDialogs.showParticipantsDialog(getActivity(),
                        getParticipantNamesWithStates());
                return true;
            case R.id.menu_item_leave_group_chat:
                ConversationDialogs.showLeaveConversationDialog(getActivity(), mConversation);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Read-only conversations hide every action. Otherwise, clear is enabled only when the adapter
     * has messages, and info, subject and leave show only for group chats while call shows only
     * for 1-to-1. Add is disabled for a group chat the user is no longer active in, or one at the
     * participant limit.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (mConversation.getChatState() == RcsConversation.ChatState.RCS_CHAT_STATE_READ_ONLY) {
            menu.findItem(R.id.menu_item_add_people).setVisible(false);
            menu.findItem(R.id.menu_item_info).setVisible(false);
            menu.findItem(R.id.menu_item_call).setVisible(false);
            menu.findItem(R.id.menu_item_change_subject).setVisible(false);
            menu.findItem(R.id.menu_item_leave_group_chat).setVisible(false);
            menu.findItem(R.id.menu_item_clear_conversation).setVisible(false);
        } else {
            // Set clear conversation item enable if there is messages
            menu.findItem(R.id.menu_item_clear_conversation)
                    .setEnabled(mChatListAdapter.getItemCount() != 0);

            // Hide add people option from menu if group chat is not enabled in configuration
            menu.findItem(R.id.menu_item_add_people).setVisible(FeatureUtils.getGroupChatEnabled());

            if (mConversation.isGroupChat()) {
                menu.findItem(R.id.menu_item_info).setVisible(true);
                menu.findItem(R.id.menu_item_call).setVisible(false);
                menu.findItem(R.id.menu_item_change_subject).setVisible(true);
                menu.findItem(R.id.menu_item_leave_group_chat).setVisible(true);
            } else {
                // Call stays disabled while mContactItem is unresolved or the contact lacks the
                // IP-call feature bit.
                boolean can_call = mContactItem != null &&
                        (mContactItem.getFeatures() & RcsUseragent.Features.RCS_FEATURE_IP_CALL) != 0;

                menu.findItem(R.id.menu_item_info).setVisible(false);
                menu.findItem(R.id.menu_item_call).setVisible(true);
                menu.findItem(R.id.menu_item_call).setEnabled(can_call);
                menu.findItem(R.id.menu_item_change_subject).setVisible(false);
                menu.findItem(R.id.menu_item_leave_group_chat).setVisible(false);
            }

            // Leave and add are greyed, not hidden, once the group chat left the active state.
            if (mConversation.isGroupChat() &&
                    mConversation.getChatState() != RcsConversation.ChatState.RCS_CHAT_STATE_ACTIVE) {
                // Disable add after user has left group chat.
                menu.findItem(R.id.menu_item_add_people).setEnabled(false);
                menu.findItem(R.id.menu_item_leave_group_chat).setEnabled(false);
            } else {
                // Adding from a 1-to-1 chat is always allowed here; the dialog then starts a new
                // group chat instead of extending this one.
                boolean enable_add = true;

                if (mConversation.isGroupChat()) {
                    // Check whether we already have reached participant limit for group chat.
                    int part_count = mConversation.getParticipants().size();
                    int max_gc_count = FeatureUtils.getGroupChatMaxParticipants();

                    Log.d(DTAG, "onPrepareOptionsMenu current count " + part_count +
                            " max count " + max_gc_count);

                    // Limit is inclusive: with a maximum of 5 and 5 current participants, add is
                    // disabled; with 4, it stays enabled.
                    if (part_count >= max_gc_count) {
                        enable_add = false;
                    }
                }

                menu.findItem(R.id.menu_item_add_people).setEnabled(enable_add);
                menu.findItem(R.id.menu_item_leave_group_chat).setEnabled(true);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.d(DTAG, "onCreateView");
        return inflater.inflate(R.layout.chat_fragment, container, false);
    }

    /**
     * The order matters: the conversation must be resolved before the adapter and listeners that
     * depend on it are created. The invite check runs last, once the list can show the
     * conversation.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mView = view;

        setHasOptionsMenu(true);
        CapabilityEngine.getInstance().addListener(this);

        mContactList = ContactAccess.getInstance().getContacts(true);

        // -1 is the sentinel for an absent extra, so no database lookup is made.
        int conversationDbId =
                getActivity()
                        .getIntent()
                        .getIntExtra(
                                "fi.rcshub.vowifimessaging.chat.CONVERSATION_DATABASE_ID",
                                -1);
        Log.d(DTAG, "onViewCreated conversation ID = " + conversationDbId);
        if (conversationDbId != -1) {
            mConversation = Useragent.getUseragent().mDatabase
                    .getConversationWithDatabaseId(conversationDbId);
        }

        // Returning early leaves mChatView and mChatListAdapter null; later lifecycle calls assume
        // they were set.
        if (mConversation == null) {
            Log.e(DTAG, "onViewCreated cannot open conversation");
            return;
        } else {
            // Listen to conversation updates.
            mConversation.addListener(this);
        }

        mChatView = mView.findViewById(R.id.chat_list_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Anchors content at the bottom so a short conversation sits next to the input area and
        // new messages grow upward.
        layoutManager.setStackFromEnd(true);
        mChatView.setLayoutManager(layoutManager);
        // The adapter receives this fragment as well as the conversation and the contact list, so
        // it can call back here.
        mChatListAdapter = new ChatAdapter(this, mConversation, mContactList);
        mChatView.setAdapter(mChatListAdapter);

        // Listen to message additions and removals.
        // Implemented in order to call messageNeedsSizeConfirmation dialog
        // for automatic downloaded file transfers.
        mChatListAdapter.addListener(this);

        // Long-pressing a message opens the context menu whose selections arrive in
        // onContextItemSelected.
        registerForContextMenu(mChatView);

        // Check if we need to accept the invite
        checkCurrentChatStateActions();
    }

    /**
     * Detaches from the three sources registered in onViewCreated so their callbacks stop arriving
     * once the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        CapabilityEngine.getInstance().removeListener(this);
        mConversation.removeListener(this);
        mChatListAdapter.removeListener(this);
    }

    /**
     * Clears the paused flag at once, then posts the heavier refresh to the list view's message
     * queue, so it runs on the UI thread after onResume has returned.
     */
    @Override
    public void onResume() {
        super.onResume();

        // This is a bit heavy but should be triggered only when Activity
        // goes to foreground
        Log.d(DTAG, "onResume");
        mIsPaused = false;
        mChatView.post(new Runnable() {
            @Override
            public void run() {
                // Trigger capability polling for the conversation
                // participant list.
                CapabilityEngine.getInstance()
                        .checkCapabilitiesForMsisdns(mConversation.getParticipants());

                // Use _native_ contact for information
                if (!mConversation.isGroupChat()) {
                    mContactItem = ContactAccess.getInstance()
                            .getNativeContactByNumber(mConversation.getRemote());
                }

                // -1 means no unread message was found. The loop walks from newest to oldest and
                // keeps overwriting the index, so it ends on the oldest unread. With 10 messages
                // where 7, 8 and 9 are unread, index2Select becomes 7 and the list scrolls there;
                // with none unread it scrolls to 9.
                int index2Select = -1;
                int count = mChatListAdapter.getItemCount();
                if (mConversation.getUnreadMessageCount() != 0) {
                    // Iterate through the messages from the latest one
                    // and select the earliest unread message
                    for (int i = count - 1; i >= 0; --i) {
                        if (mChatListAdapter.getItem(i).isUnread()) {
                            index2Select = i;
                        }
                    }
                }

                mChatView.scrollToPosition(index2Select >= 0 ?
                        index2Select : count - 1);

                // Update up-to-date information for chat adapter.
                if (mChatListAdapter != null) {
                    // Hands the freshly resolved contact to the adapter so rows render with
                    // current name and capabilities.
                    mChatListAdapter.setContactItems(mContactItem, mContactList);
                }

                // Called after mContactItem is refreshed because the host's button state is read
                // from getters that depend on it.
                mListener.updateButtons();
                mListener.updateChatInformation();
            }
        });
    }

    /**
     * Only raises the flag; list notifications keep flowing while paused, but scrolling and
     * dialogs are suppressed.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(DTAG, "onPause");
        mIsPaused = true;
    }

    /**
     * Fails fast when the host is not an IChatActivity, because mListener is later called without
     * a null check.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(DTAG, "onAttach");
        if (context instanceof IChatActivity) {
            mListener = (IChatActivity) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IChatFragmentListener");
        }
    }

    /**
     * The adapter position of the pressed message travels in the menu item's order field, and that
     * position selects the message. The method always ends by returning the superclass result,
     * including for handled items.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getOrder();
        RcsMessage message = mChatListAdapter.getItem(position);
        if (message == null) {
            Log.d(DTAG, "onContextItemSelected message == null");
            return super.onContextItemSelected(item);
        }
        switch (item.getItemId()) {
            case CONTEXT_MENU_ITEM_DELETE_MESSAGE_ID:
                // Deletion is left to the message object; the resulting list change reaches the
                // adapter through onMessageRemoved.
                message.delete();
                break;
            case CONTEXT_MENU_ITEM_COPY_MESSAGE_ID:
                handleCopy(getContext(), message);
                break;
            case CONTEXT_MENU_ITEM_RESEND_MESSAGE_ID:
                message.resend();
                break;
            case CONTEXT_MENU_ITEM_RETRY_FT_ID:
                // Retries the file transfer held by the message.
                message.ft.reload();
                break;
            case CONTEXT_MENU_ITEM_FORWARD_MESSAGE_ID:
                // Passes the position, not the message; the dialog re-reads the item from the
                // adapter when OK is pressed.
                showForwardMessageDialog(position);
                break;
            default:
                Log.w(DTAG, "onContextItemSelected Unknown ID: " + item.getItemId());
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Only reacts to the current 1-to-1 contact, matched by MSISDN; group chats have no
     * mContactItem and are ignored. The host is refreshed only when the feature mask actually
     * changed, so repeated identical polls cause no redraw.
     */
    @Override
    public void capabilitiesUpdated(Contact c) {
        if (mContactItem == null || !mContactItem.getMsisdn().equals(c.getMsisdn())) {
            return;
        }
        if (mContactItem.getFeatures() != c.getFeatures()) {
            mContactItem.setFeatures(c.getFeatures());
            mListener.updateButtons();
        }
    }

    /**
     * Only the first result is checked because requestPermissions asks for a single permission. On
     * denial nothing runs and the stored action stays until the next request replaces it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.d(DTAG, "onRequestPermissionsResult");
        if (requestCode == CHAT_FRAGMENT_WRITE_REQUEST && grantResults.length != 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The download directory can only be created once write access exists, so this comes
            // before the pending action that may save a file.
            Useragent.ensureDownloadDirectory();
            if (mOnPermissionGranted != null) {
                mOnPermissionGranted.run();
                mOnPermissionGranted = null;
            }
            // Messages are displayed slightly differently if we got
            // the permission.
            // Trigger recreation of message objects.
            refreshMessages();
        }
    }

    /**
     * Stores the action to run after a grant, then calls the two-argument
     * Fragment.requestPermissions so the result returns to onRequestPermissionsResult with this
     * request code.
     */
    public void requestPermissions(Runnable positiveAction) {
        mOnPermissionGranted = positiveAction;
        ChatFragment.this.requestPermissions(new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE },
                CHAT_FRAGMENT_WRITE_REQUEST);
    }

    /**
     * Reports only the transitions between empty and non-empty input. Typing "h" into an empty
     * field (0 to 1) starts typing, "hi" to "hi!" (2 to 3) sends nothing, and clearing the field
     * (3 to 0) stops typing. The flag is set on the global user agent, not per conversation.
     */
    public void updateTyping(int lenBefore, int lenNow) {
        // Set user typing when the user starts and stops typing
        if (lenBefore == 0 && lenNow > 0) {
            Useragent.getUseragent().setUserTyping(true);
        } else if (lenBefore > 0 && lenNow == 0) {
            Useragent.getUseragent().setUserTyping(false);
        }
    }

    // Returns true if the message was actually sent, false
    // otherwise.
    public boolean sendMessage(String message) {
        String trimmed = message.trim();
        if (trimmed.length() > 0) {
            mConversation.sendMessage(trimmed);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Nothing can be sent unless the user agent is authorized. A group chat needs the active or
     * MMS state. A 1-to-1 chat needs a resolved contact with the messaging feature bit, so the
     * button stays disabled until onResume has resolved the contact.
     */
    public boolean getSendButtonEnabled() {
        boolean ret = false;
        if (Useragent.isAuthorized()) {
            if (mConversation.isGroupChat()) {
                if (mConversation.getChatState()
                		== RcsConversation.ChatState.RCS_CHAT_STATE_ACTIVE
                		|| mConversation.getChatState()
                		== RcsConversation.ChatState.RCS_CHAT_STATE_MMS) {
                    ret = true;
                }
            } else {
                if (mContactItem != null) {
                    int feature_mask = RcsUseragent.Features.RCS_FEATURE_MESSAGING;
                    if ((mContactItem.getFeatures() & feature_mask) != 0) {
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Requires authorization and the configured file-transfer switch for this chat type. A group
     * chat in the active or MMS state returns the switch directly. Every other case needs a
     * resolved contact sharing any bit of the fixed mask below, so group chats in other states end
     * up false.
     */
    public boolean getShareButtonEnabled() {
        if (Useragent.isAuthorized()) {
            boolean ft_enabled =
                    FeatureUtils.getFileTransferEnabled(mConversation.isGroupChat());

            if (mConversation.isGroupChat()) {
                // TODO: This should check later that the subscribed capability is activated
                // for group chat instead of just keeping button enabled without any checks
                if (mConversation.getChatState() ==
                        RcsConversation.ChatState.RCS_CHAT_STATE_ACTIVE
                        || mConversation.getChatState()
                        == RcsConversation.ChatState.RCS_CHAT_STATE_MMS) {
                    return ft_enabled;
                }
            }
            if (mContactItem != null) {
                int features_for_ft = 0xc0002;
                return ft_enabled &&
                        ((mContactItem.getFeatures() & features_for_ft) != 0);
            }
        }
        return false;
    }

    /**
     * Depends only on configuration, so the share button can be visible while
     * getShareButtonEnabled keeps it disabled.
     */
    public boolean getShareButtonVisible() {
        return FeatureUtils.getFileTransferEnabled(mConversation.isGroupChat());
    }

    /**
     * Group chats fall back to a default title when the subject is null or empty. 1-to-1 chats
     * return an empty string until mContactItem is resolved.
     */
    public String getConversationTitle() {
        String title = "";
        if (mConversation.isGroupChat()) {
            // Return subject or default title for group chat.
            title = mConversation.getSubject();
            if (title == null || title.length() == 0) {
                title = getString(R.string.msg_chat_title_group_chat);
            }
        } else {
            // Return contact or contact identity
            if (mContactItem != null) {
                title = mContactItem.getDisplayName();
            }
        }
        return title;
    }

    /**
     * Joins the names of participants whose state is not LEFT. Participants A online, B left and C
     * pending give "A, C"; 1-to-1 chats return "".
     */
    public String getConversationSecondaryTitle() {
        String secondary_title = "";
        if (mConversation.isGroupChat()) {
            // TODO: Implement in a more advanced way that compares capabilities
            List<Contact> curr_participants = getParticipantContacts();
            List<String> participants = new ArrayList<>();
            for (Contact cnt : curr_participants) {
                if (RcsConversation.ParticipantState.LEFT !=
                        mConversation.getParticipantState(cnt.getMsisdn())) {
                    participants.add(cnt.getDisplayName());
                }
            }
            secondary_title = TextUtils.join(", ", participants);
        }
        return secondary_title;
    }

    /**
     * Unlike most methods here it tolerates a missing conversation, answering false.
     */
    public boolean isConversationReadOnly() {
        if (mConversation != null &&
                mConversation.getChatState() ==
                        RcsConversation.ChatState.RCS_CHAT_STATE_READ_ONLY) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Group chats always show the generic group icon. A 1-to-1 avatar is shown only when the
     * native contact has a photo; otherwise the view is hidden and updatePhoto is skipped.
     */
    public void updateConversationAvatar(ContactPhotoImageView avatarView) {
        Contact contact;
        int visibility = View.GONE;
        if (mConversation.isGroupChat()) {
            avatarView.setDefaultPhotoResourceId(R.drawable.ic_group_white_24dp);
            visibility = View.VISIBLE;
        } else {
            // Try to get the avatar picture assigned to the contact.
            contact = ContactAccess.getInstance().getNativeContactByNumber(
                    mConversation.getRemote());
            if (contact.hasPhoto()) {
                avatarView.setPhotoUri(contact.getContactUri());
                visibility = View.VISIBLE;
            }
        }

        avatarView.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            avatarView.updatePhoto();
        }
    }

    /**
     * 1-to-1 chats open the platform contact view for the remote number; group chats show the same
     * participant-state list as the info menu item.
     */
    public void showContactInformation() {
        if (mConversation != null && !mConversation.isGroupChat()) {
            Contact c = ContactAccess.getInstance().getNativeContactByNumber(
                    mConversation.getRemote());
            Intent intent = c.getViewIntent();
            if (intent != null) {
                startActivity(intent);
            } else {
                Log.e(DTAG, "showContactInformation failed to start activity");
            }
        } else if (mConversation != null && mConversation.isGroupChat()) {
            ConversationDialogs.showParticipantsDialog(getActivity(),
                    getParticipantNamesWithStates());
        } else {
            Log.w(DTAG, "showContactInformation no active conversation");
        }
    }

    /**
     * Places a call with an ACTION_CALL intent and a tel: URI built from the contact's MSISDN. It
     * is reached only through the call menu item, which is visible only for 1-to-1 chats.
     */
    private void initiateVoipCall() {
        String phone = mContactItem.getMsisdn();
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phone, null));
        startActivity(intent);
    }

    /**
     * A contact qualifies if any mask bit is set either in its stored features or in the
     * capability engine's answer, so a stale stored value does not hide a capable contact. Order
     * follows mContactList.
     */
    private List<Contact> getCapableContacts(int feature_mask) {
        List<Contact> rcsContacts = new ArrayList<>();

        for (Contact contact : mContactList) {
            if (0 != (contact.getFeatures() & feature_mask) ||
                    (0 != (CapabilityEngine.getInstance().getContactCapabilities(contact) & feature_mask))) {
                rcsContacts.add(contact);
            }
        }

        return rcsContacts;
    }

    /**
     * Group chats map every listed participant, including ones that have left; a 1-to-1 chat maps
     * only the remote. Each number goes through a native-contact lookup.
     */
    private List<Contact> getParticipantContacts() {
        List<String> curr_participants = new ArrayList<>();
        if (mConversation.isGroupChat()) {
            curr_participants.addAll(mConversation.getParticipants());
        } else {
            curr_participants.add(mConversation.getRemote());
        }

        List<Contact> ret = new ArrayList<>();
        for (String msisdn : curr_participants) {
            ret.add(ContactAccess.getInstance().getNativeContactByNumber(msisdn));
        }

        return ret;
    }

    /**
     * Builds a multi-choice list of group-capable contacts with current participants preselected.
     * OK either adds the chosen numbers to this group chat, or, from a 1-to-1 chat, opens the
     * subject dialog for a new group chat. selectedItems records only rows clicked in this dialog;
     * untouched preselected rows are not in it.
     */
    private void showAddParticipantsDialog() {
        if (mContactList == null || mContactList.isEmpty()) {
            // Something very wrong here since we should have some
            // contacts available and this dialog should have been
            // disabled!
            Log.w(DTAG, "showAddParticipantsDialog contact list null or empty");
            return;
        }

        final List<Integer> selectedItems = new ArrayList<>();

        // List all capable contacts to the user excluding the current
        // 1-to-1 contact.
        int features_for_group_chat = 0x80010;
        final List<Contact> rcsContacts = getCapableContacts(features_for_group_chat);

        if (!mConversation.isGroupChat()) {
            // Breaks right after the removal so iteration never continues over the modified list,
            // which would throw ConcurrentModificationException.
            for (Contact c : rcsContacts) {
                if (mContactItem.matchesKeyOrId(c)) {
                    rcsContacts.remove(c);
                    break;
                }
            }
        }

        if (rcsContacts.isEmpty()) {
            Log.e(DTAG, "showAddParticipantsDialog no capable contacts!");
            return;
        }

        // Show contact names always, never state.
        final CharSequence availableItems[] = new CharSequence[rcsContacts.size()];

        // Preselection state of each available contact
        final boolean preSelectedItems[] = new boolean[rcsContacts.size()];

        // Get the current setup of participants for this conversation.
        // Already existing participants are preselected.
        List<Contact> curr_participants = getParticipantContacts();

        for (int i = 0; i < rcsContacts.size(); i++) {
            Contact contact = rcsContacts.get(i);
            availableItems[i] = contact.getDisplayName();

            // In a 1-to-1 chat a matching contact is always preselected; in a group chat it is
            // preselected unless its state is LEFT, so a left member can be re-invited.
            for (Contact participant : curr_participants) {
                if (participant.matchesKeyOrId(contact)) {
                    preSelectedItems[i] = !mConversation.isGroupChat() ||
                            RcsConversation.ParticipantState.LEFT !=
                                    mConversation.getParticipantState(contact.getMsisdn());
                    break;
                }
            }
        }

        AlertDialog.Builder builder =
                AlertUtils.getBuilder(getActivity(), R.string.msg_add_people_title,
                        0, false);
        builder.setMultiChoiceItems(availableItems, preSelectedItems,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Removes by boxed value, not by position; remove(int) would drop whatever
                        // entry sits at index which.
                        if (isChecked) {
                            selectedItems.add(which);
                        } else if (selectedItems.contains(which)) {
                            selectedItems.remove(Integer.valueOf(which));
                        }
                    }
                }).setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The conversation type is re-checked when OK is pressed rather than captured when
                // the dialog opened.
                if (mConversation.isGroupChat()) {
                    mConversation.addParticipants(
                            getSelectedContactMsisdns(selectedItems, rcsContacts));
                }
                else {
                    startGroupChat(
                            getSelectedContactMsisdns(selectedItems, rcsContacts));
                }
            }
        }).setNegativeButton(R.string.label_cancel, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks for a subject before creating the group chat. OK passes the typed text as is, even when
     * empty; Skip passes the default group-chat title. Dismissing the dialog creates nothing.
     */
    private void startGroupChat(final String[] contactMsisdns) {
        View subject_editor = ConversationUtils.createSubjectEditor(getContext(),
                (ViewGroup) getView());
        final AppCompatEditText subjectInput = subject_editor.findViewById(R.id.subject_editor_input);

        AlertDialog.Builder builder = AlertUtils.getBuilder(getActivity(),
                R.string.msg_add_people_subject_hint,
                0, false);
        builder.setView(subject_editor)
                .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        doStartGroupChat(contactMsisdns, subjectInput.getText().toString());
                    }
                })
                .setNeutralButton(R.string.msg_add_people_skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        doStartGroupChat(contactMsisdns,
                                getActivity().getString(R.string.msg_chat_title_group_chat));
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Converts selected dialog indices into MSISDNs, formatted for outgoing use if the profile
     * asks for it. From a 1-to-1 chat the current remote is always included. Indices outside the
     * list are ignored, and the HashSet drops duplicates and loses order: remote +358401 plus a
     * selection of the same number yields one entry.
     */
    private String[] getSelectedContactMsisdns(List<Integer> indices,
                                               List<Contact> contacts) {
        boolean modify_outgoing =
                ProfileUtils.formatOutgoingNumber();
        List<String> msisdn_list = new ArrayList<>();

        if (!mConversation.isGroupChat()) {
            msisdn_list.add(PhoneUtils.convertMsisdnAsNeeded(
                    mContactItem.getMsisdn(),
                    modify_outgoing));
        }

        for (int i : indices) {
            if (i < contacts.size()) {
                msisdn_list.add(PhoneUtils.convertMsisdnAsNeeded(
                        contacts.get(i).getMsisdn(),
                        modify_outgoing));
            }
        }

        Set<String> s = new HashSet<>(msisdn_list);
        Log.d(DTAG, "getSelectedContactMsisdns returning " + TextUtils.join(", ", s));

        return s.toArray(new String[0]);
    }

    /**
     * A successful creation finishes the current activity and opens ChatActivity on the new
     * conversation's database id. CLEAR_TOP with SINGLE_TOP reuses an existing ChatActivity
     * instance on the stack instead of stacking another. A null result shows a generic retry
     * dialog.
     */
    private void doStartGroupChat(final String[] participants,
                                  final String subject) {
        Log.d(DTAG, "Starting group chat with participants " +
                TextUtils.join(", ", participants));

        RcsConversation conversation =
                Useragent.getUseragent().mDatabase.newGroupConversation(
                        participants, subject);

        if (null != conversation) {
            // Ensure the chat is now open for the user.
            Intent intent = new Intent(getActivity(), ChatActivity.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("fi.rcshub.vowifimessaging.chat.CONVERSATION_DATABASE_ID",
                    conversation.getDatabaseId());

            // Stop current activity before switching to
            // new one.
            getActivity().finish();
            startActivity(intent);
        } else {
            Log.d(DTAG, "Failed to start group chat!");
            AlertDialog.Builder builder = AlertUtils.getBuilder(getActivity(),
                    R.string.general_error_dialog_title, R.string.common_dlg_content_try_again);
            builder.setPositiveButton(R.string.label_ok, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Each entry is the display name followed by a localized state on a second line, for example
     * "Name\nOnline". States outside the listed cases leave the bare name, and UNDEFINED is also
     * logged as an error.
     */
    private String[] getParticipantNamesWithStates() {
        List<Contact> curr_participants = getParticipantContacts();

        // This should display the current members with their states as well
        // so lets create that kind of list.
        String names[] = new String[curr_participants.size()];
        for (int i = 0; i < curr_participants.size(); i++) {
            Contact cnt = curr_participants.get(i);
            names[i] = cnt.getDisplayName();
            RcsConversation.ParticipantState s =
                    mConversation.getParticipantState(cnt.getMsisdn());
            switch (s) {
                case UNDEFINED:
                    Log.e(DTAG, "getParticipantNamesWithStates " +
                            cnt.getMsisdn() + " has undefined state!");
                    names[i] += "\n" + getString(R.string.label_participant_state_undefined);
                    break;
                case OFFLINE:
                    names[i] += "\n" + getString(R.string.label_participant_state_offline);
                    break;
                case ONLINE:
                    names[i] += "\n" + getString(R.string.label_participant_state_online);
                    break;
                case LEFT:
                    names[i] += "\n" + getString(R.string.label_participant_state_left);
                    break;
                case PENDING:
                    names[i] += "\n" + getString(R.string.label_participant_state_pending);
                    break;
                default:
                    break;
            }
        }
        return names;
    }
    
    /**
     * Lists messaging-capable contacts, excluding the current 1-to-1 contact, with nothing
     * preselected. availableItems and contacts are filled together so a dialog index also indexes
     * contacts. On OK each selected number is normalized and looked up as a 1-to-1 conversation;
     * the message is forwarded only where one exists, and empty numbers are skipped.
     */
    private void showForwardMessageDialog(final int messageIndex) {
        if (mContactList == null || mContactList.isEmpty()) {
            // Something very wrong here since we should have some
            // contacts available and this dialog should have been
            // disabled!
            Log.w(DTAG, "showForwardMessageDialog contact list null or empty");
            return;
        }

        final List<CharSequence> availableItems = new ArrayList<>();
        final List<Contact> contacts = new ArrayList<>();

        int features_for_ft = RcsUseragent.Features.RCS_FEATURE_MESSAGING;
        final List<Contact> rcs_contacts = getCapableContacts(features_for_ft);

        for (Contact c : rcs_contacts) {
            if (!mConversation.isGroupChat() && c.matchesKeyOrId(mContactItem)) {
                // Skip existing 1-to-1 contact.
                continue;
            } else {
                availableItems.add(c.getDisplayName());
                contacts.add(c);
            }
        }

        final List<Integer> selectedItems = new ArrayList<>();
        AlertDialog.Builder builder = AlertUtils.getBuilder(getActivity(),
                R.string.msg_ft_contact_selection_forward_file_to, 0, false);
        builder.setMultiChoiceItems(
                availableItems.toArray(new CharSequence[availableItems.size()]),
                null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which,
                                        boolean isChecked) {
                        if (isChecked) {
                            selectedItems.add(which);
                        } else if (selectedItems.contains(which)) {
                            selectedItems.remove(Integer.valueOf(which));
                        }
                    }
                })
                .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The message is read by position at confirmation time, not when the
                        // dialog was built.
                        RcsMessage message = mChatListAdapter.getItem(messageIndex);

                        for (int i = 0; i < selectedItems.size(); ++i) {
                            String targetMsisdn = contacts.get(selectedItems.get(i)).getMsisdn();
                            if (targetMsisdn == null || targetMsisdn.isEmpty()) {
                                continue;
                            }

                            targetMsisdn = PhoneUtils.convertMsisdnAsNeeded(targetMsisdn);
                            RcsConversation target =
                                    Useragent.getUseragent().mDatabase
                                            .getOneToOneConversation(targetMsisdn);
                            if (target != null) {
                                message.forward(target);
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.label_cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Called after the view is set up and again whenever the state flag changes. A group chat
     * awaiting first acceptance or re-invite acceptance is accepted automatically when configured;
     * otherwise the user gets the invite dialog.
     */
    private void checkCurrentChatStateActions() {
        // Only group chat state actions are handled here.
        if (!mConversation.isGroupChat()) {
            return;
        }

        if (mConversation.getChatState() ==
                RcsConversation.ChatState.RCS_CHAT_STATE_NEED_ACCEPTANCE ||
                mConversation.getChatState() ==
                        RcsConversation.ChatState.RCS_CHAT_STATE_REINVITE_NEED_ACCEPTANCE) {
            if (FeatureUtils.getAutoAcceptGroupChat()) {
                mConversation.accept();
            } else {
                ConversationDialogs.showInviteDialog(getActivity(),
                        mConversation);
            }
        }
    }

    // IRcsConversation
    @Override
    public void onConversationUpdate(int update, String data) {
        Log.d(DTAG, "Conversation update: " + update +
                " data: " + data);

        if (mView == null) {
            return;
        }

        boolean update_chat_info = false;

        if ((update & RcsConversation.RCS_CONVERSATION_UPDATE_SUBJECT) != 0) {
            update_chat_info = true;
        }
        if ((update & RcsConversation.RCS_CONVERSATION_UPDATE_PARTICIPANTS) != 0) {
            // Typing state of the participants has changed.
            TextView typing_view = mView.findViewById(R.id.is_typing_text_view);
            View typing_container =
                    mView.findViewById(R.id.is_typing_text_view_wrapper);
            String participantTyping = "";
            List<String> typingParticipants = mConversation.getTypingParticipants();
            // No typists hides the typing row. One shows that contact's name. More than one shows
            // a count: three typists format the many-people string with 3.
            if (typingParticipants.size() > 0) {
                if (typingParticipants.size() > 1) {
                    participantTyping =
                            getString(R.string.chat_many_people_are_typing, typingParticipants.size());
                } else {
                    // Show contact information for the user who is typing.
                    Contact c =
                            ContactAccess.getInstance().getNativeContactByNumber(
                                    typingParticipants.get(0));
                    participantTyping =
                            getString(R.string.chat_event_contact_typing, c.getDisplayName());
                }
            }

            typing_container.setVisibility(
                    participantTyping.isEmpty() ? View.GONE : View.VISIBLE);
            typing_view.setText(participantTyping);
            // Participant changes can also alter the secondary title, so chat information is
            // refreshed alongside the typing row.
            update_chat_info = true;
        }
        if (update_chat_info) {
            mListener.updateChatInformation();
        }
        // Buttons are refreshed before the acceptance check, which may itself change state and
        // trigger a further update.
        if ((update & RcsConversation.RCS_CONVERSATION_UPDATE_STATE) != 0) {
            mListener.updateButtons();
            // State has been changed, perform action checking.
            checkCurrentChatStateActions();
        }
    }

    // IRcsConversationDataset
    @Override
    public void onMessageAdded(int index) {
        Log.d(DTAG, "onMessageAdded index: " + index + " paused " + mIsPaused);

        // Ensure the message before the added one gets updated.
        if (index > 0) {
            mChatListAdapter.notifyItemChanged(index - 1);
        }

        mChatListAdapter.notifyItemInserted(index);

        if (!mIsPaused) {
            // Auto-scrolls to the newest message only when the list is idle, so a scroll in
            // progress is not interrupted.
            if (mChatView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                mChatView.smoothScrollToPosition(mChatListAdapter.getItemCount() - 1);
            }

            // This should only occur for _automatic_ downloads so we do not need
            // to consider cases where this dialog could be show in between the
            // getShareButtonEnabled returning true and the user tapping the ft
            // send button.
            if (mChatListAdapter.messageNeedsSizeConfirmation(index)) {
                // Now the message is really in the list so we can show
                // something sensible to user so use info from the message for
                // dialog.
                RcsMessage msg = mChatListAdapter.getItem(index);
                ConversationDialogs.showFileTransferSizeWarningDialog(
                        getActivity(), mChatListAdapter,
                        msg.dbId(), msg.isOwn());
            }
        }
    }

    /**
     * Mirrors a dataset removal into the RecyclerView so it animates only that row.
     */
    @Override
    public void onMessageRemoved(int index) {
        Log.d(DTAG, "onMessageRemoved index: " + index + " paused " + mIsPaused);
        mChatListAdapter.notifyItemRemoved(index);
    }

    /**
     * Rebinds just the changed row, such as a status or transfer-progress change.
     */
    @Override
    public void onMessageUpdated(int index) {
        Log.d(DTAG, "onMessageUpdated index: " + index + " paused " + mIsPaused);
        mChatListAdapter.notifyItemChanged(index);
    }

    /**
     * Also called after a storage permission grant, since rows render differently once writing is
     * allowed.
     */
    public void refreshMessages() {
        // Redraws all messages, e.g. when their display depends on
        // a state that changed outside of the message list.
        mChatListAdapter.notifyDataSetChanged();
    }

    /**
     * Only text messages are copied, labelled with the product name and confirmed by a long toast.
     * Any other type is logged and leaves the clipboard unchanged.
     */
    private static void handleCopy(Context ctx, RcsMessage message) {
        ClipboardManager clipboard = (ClipboardManager)
                ctx.getSystemService(Context.CLIPBOARD_SERVICE);

        if (message.getType() == RcsMessage.MessageType.RCS_MESSAGE_TYPE_TEXT) {
            ClipData clip = ClipData.newPlainText(
                    ctx.getString(R.string.product_name),
                    message.getBody());
            clipboard.setPrimaryClip(clip);
            Toasts.showLongToast(ctx, R.string.msg_chat_toast_copied_to_clipboard);
        } else {
            Log.e(DTAG, "handleCopy unknown type: " + message.getType());
        }
    }
}
