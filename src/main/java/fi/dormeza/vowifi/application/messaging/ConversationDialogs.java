/*
 * Builds and shows AlertDialogs for conversation actions: listing participants, editing a group
 * subject, deleting all messages, leaving, answering an invite and confirming a large file
 * transfer. Each method gets a builder from AlertUtils, wires its buttons to
 * ConversationDialogAction subclasses holding the conversation or adapter, and shows the dialog
 * immediately. An action runs only when its button is pressed, and a button with a null listener
 * just closes the dialog.
 */
package fi.dormeza.vowifi.application.messaging;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.AppCompatEditText;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import fi.dormeza.rcssdk.RcsConversation;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.utils.AlertUtils;
import fi.dormeza.vowifi.application.utils.ConversationUtils;

/**
 * This class holds dialogs used for conversations.
 *
 */
class ConversationDialogs {

    /**
     * Shows a read-only dialog showing the given participants in {@code RcsConversation}.
     *
     * @param ctx View context
     * @param participants The participants to display
     */
    public static void showParticipantsDialog(Context ctx, String[] participants) {
        // A plain list of names with no item listener and a single OK button, so tapping changes
        // nothing.
        AlertDialog.Builder builder = AlertUtils.getBuilder(ctx, R.string.label_in_this_conversation, 0);
        builder.setItems(participants, null).setPositiveButton(R.string.label_ok, null);
        builder.create().show();
    }

    public static void showChangeGroupChatSubjectDialog(Context ctx, ViewGroup parent, RcsConversation c) {
        AlertDialog.Builder builder = AlertUtils.getBuilder(ctx, R.string.msg_add_people_edit_subject, 0, false);
        View subjectEditor = ConversationUtils.createSubjectEditor(ctx, parent);
        // Captured by the OK listener and read only when the button is pressed, so whatever text
        // is in the field then becomes the subject, even an empty one.
        final AppCompatEditText subjectInput = subjectEditor.findViewById(R.id.subject_editor_input);
        builder.setView(subjectEditor)
                .setPositiveButton(R.string.label_ok, new ConversationDialogAction<RcsConversation>(c) {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String newSubject = subjectInput.getText().toString();
                        // mItem is the conversation passed to the ConversationDialogAction
                        // constructor.
                        mItem.setSubject(newSubject);
                    }
                })
                .setNegativeButton(R.string.label_cancel, null);
        builder.create().show();
    }

    public static void showDeleteAllMessagesDialog(Context ctx, RcsConversation c)
    {
        AlertDialog.Builder builder = AlertUtils.getBuilder(ctx, R.string.clear_messages_dlg_title, R.string.clear_messages_dlg_content, false);
        builder.setPositiveButton(R.string.label_ok, new ConversationDialogAction<RcsConversation>(c) {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Runs only on OK; Cancel has no listener and just closes the dialog.
                mItem.deleteAllMessages();
            }
        })
        .setNegativeButton(R.string.label_cancel, null);
        builder.create().show();
    }

    public static void showLeaveConversationDialog(Context ctx, RcsConversation c)
    {
        AlertDialog.Builder builder = AlertUtils.getBuilder(ctx, R.string.leave_conversation_dlg_title, R.string.leave_conversation_dlg_content, false);
        builder.setPositiveButton(R.string.label_ok, new ConversationDialogAction<RcsConversation>(c) {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The conversation is left only after the user confirms with OK.
                mItem.leave();
            }
        })
        .setNegativeButton(R.string.label_cancel, null);
        builder.create().show();
    }

    public static void showInviteDialog(Context ctx, RcsConversation c) {
        AlertDialog.Builder builder = AlertUtils.getBuilder(ctx, R.string.group_chat_invite_dlg_title, 0, false);
        // Both buttons act on the same conversation: accept calls accept and decline calls reject.
        builder.setPositiveButton(R.string.label_accept_question, new ConversationDialogAction<RcsConversation>(c) {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mItem.accept();
                    }
                })
                .setNegativeButton(R.string.label_decline_question, new ConversationDialogAction<RcsConversation>(c){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i){
                        mItem.reject();
                    }
                });
        builder.create().show();
    }

    public static void showFileTransferSizeWarningDialog(Context ctx, ChatAdapter adapter, long id, boolean outgoing) {
        // Only the title depends on direction; the content text and the actions are shared.
        int titleId = outgoing ? R.string.msg_ft_warning_size_dlg_title : R.string.msg_ft_warning_size_dlg_title_receive;
        AlertDialog.Builder builder = AlertUtils.getBuilder(ctx, titleId, R.string.msg_ft_warning_size_dlg_content, false);
        Log.d("ConversationDialogs", "showFileTransferSizeWarningDialog ID " + id);
        // Final copy of the id captured by both anonymous listeners below.
        final long messageIdCpy = id;
        // Both choices go back to the adapter with the same message id, true to accept and false
        // to reject.
        builder.setPositiveButton(R.string.label_ok, new ConversationDialogAction<ChatAdapter>(adapter) {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mItem.confirmFileTransfer(messageIdCpy, true /*accept*/);
            }
        })
        .setNegativeButton(R.string.label_decline_question, new ConversationDialogAction<ChatAdapter>(adapter) {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mItem.confirmFileTransfer(messageIdCpy, false /*reject*/);
            }
        });
        builder.create().show();
    }

}
