/*
 * Produces display text and search text for RCS messages and conversations, and inflates a subject
 * editor view. getMessageBody picks a localized label for each message type. For text and file
 * messages it delegates to getMessageBodyText, which uses getFileTransferTextId to label image,
 * audio and video files and otherwise falls back to the raw body. getSearchString flattens a log
 * entry into one lowercase string that can be matched against text.
 */
package fi.dormeza.vowifi.application.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.dormeza.rcssdk.RcsConversation;
import fi.dormeza.rcssdk.RcsLogDataset;
import fi.dormeza.rcssdk.RcsMessage;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.contacthandling.Contact;

import java.util.List;

public class ConversationUtils
{
    private static int getFileTransferTextId(RcsMessage.MessageFileType fileType)
    {
        // 0 marks file types that have no label; callers test for this value.
        int id = 0;

        switch(fileType)
        {
            case RCS_MESSAGE_FILE_TYPE_IMAGE:   id = R.string.msg_message_file_type_picture; break;
            case RCS_MESSAGE_FILE_TYPE_AUDIO:   id = R.string.msg_message_file_type_audio_clip; break;
            case RCS_MESSAGE_FILE_TYPE_VIDEO:   id = R.string.msg_message_file_type_video_clip; break;
        }

        return id;
    }

    public static String getMessageBodyText(Context context, RcsMessage message)
    {
        int bodyStrId = getFileTransferTextId(message.getFileType());

        // The id is non-zero only for image, audio and video files; anything else shows the
        // message body unchanged.
        if (bodyStrId != 0)
        {
            return context.getString(bodyStrId);
        }

        return message.getBody();
    }

    public static String getMessageBody(Context context, RcsMessage message)
    {
        switch(message.getType())
        {
            case RCS_MESSAGE_TYPE_TEXT:
            case RCS_MESSAGE_TYPE_FILE:
                return getMessageBodyText(context,message);

            // These types always show a fixed label, whatever the body holds.
            case RCS_MESSAGE_TYPE_IMAGE_SHARE:
                return context.getString(R.string.msg_message_file_type_picture);

            case RCS_MESSAGE_TYPE_LOCATION:
                return context.getString(R.string.msg_message_location);

            case RCS_MESSAGE_TYPE_VOICE:
                return context.getString(R.string.msg_message_file_type_voice_message);

            default:
                return message.getBody();
        }
    }

    public static String getSearchString(
                RcsLogDataset.RcsLogEntry log_entry, List<Contact> contacts)
    {
        StringBuilder builder = new StringBuilder();
        RcsConversation c = log_entry.getConversation();
        // Parts are joined with no separator, so a match can run across the boundary between two
        // parts.
        builder.append(log_entry.getLastMessage().getBody());
        if(c.isGroupChat() && c.getSubject() != null && !c.getSubject().isEmpty())
        {
            builder.append(c.getSubject());
        }
        List<String> participants = c.getParticipants();
        // Each participant is replaced by the match string of the first contact whose MSISDN
        // equals it exactly; a participant with no such contact is appended as its raw string.
        for(String part : participants)
        {
            boolean found_contact = false;
            for(Contact cont : contacts)
            {
                if(cont.getMsisdn().equals(part))
                {
                    builder.append(cont.getMatchString());
                    found_contact = true;
                    break;
                }
            }
            if(!found_contact) builder.append(part);
        }
        // toLowerCase uses the default locale.
        return builder.toString().toLowerCase();
    }

    public static View createSubjectEditor(Context ctx, ViewGroup root)
    {
        // attachToRoot is false, so root only supplies the layout params; the caller must add the
        // returned view itself.
        View subject_editor = LayoutInflater.from(ctx).inflate(R.layout
                .subject_editor, root, false);
        AppCompatEditText subjectInput = subject_editor.findViewById(R.id
                .subject_editor_input);
        // Below Android 5.1 both the text color and the hint color are forced to text_primary.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP_MR1){
           subjectInput.setTextColor(ContextCompat.getColor(ctx, R.color.text_primary));
           subjectInput.setHintTextColor(ContextCompat.getColor(ctx, R.color.text_primary));
        }

        return subject_editor;
    }
}
