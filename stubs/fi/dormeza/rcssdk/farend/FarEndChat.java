package fi.dormeza.rcssdk.farend;

import fi.dormeza.rcssdk.RcsEngine;

/**
 * Stand-in only, with no counterpart in the real SDK: plays the other party of the chats of the
 * engine stand-in (stubs/rcs_messaging.c), where the real engine would receive these from the
 * network. It acts on the message store of the most recently created user agent, with the same
 * notifications as the engine's own traffic. A conversation id is RcsConversation.getDatabaseId().
 */
public final class FarEndChat {

    static {
        // Touching RcsEngine loads the engine library that holds these natives.
        RcsEngine.registerThread();
    }

    private FarEndChat() {
    }

    /** A text from {@code from} in the one-to-one chat with it; returns the conversation id, or -1. */
    public static native int message(String from, String text);

    /**
     * Offers the file at {@code path} from {@code from} in the one-to-one chat (state
     * NEED_ACCEPTANCE); with {@code sizeConfirmation} accepting it asks to confirm the size first.
     * Returns the conversation id, or -1 (also if the file does not exist).
     */
    public static native int file(String from, String path, String mime, boolean sizeConfirmation);

    /** Ends the downloads in progress in the conversation, completed or failed; returns how many. */
    public static native int fileDone(int conversationId, boolean ok);

    /**
     * Invites the user to a new group chat of {@code from} and {@code others} (state
     * NEED_ACCEPTANCE), opened by {@code text} from {@code from}, or by a "joined" event of
     * {@code from} if the text is null. Returns the conversation id, or -1.
     */
    public static native int groupInvite(String from, String[] others, String subject, String text);

    /** A text from participant {@code from} in an active group chat; returns its id, or -1. */
    public static native int groupMessage(int conversationId, String from, String text);

    /** Participant {@code from} starts or stops typing; false if it is no participant there. */
    public static native boolean typing(int conversationId, String from, boolean typing);

    /**
     * Delivery report, or read report if {@code displayed}, for the own messages of the
     * conversation; returns how many messages changed state.
     */
    public static native int report(int conversationId, boolean displayed);

    /**
     * While {@code fail} is set, the network refuses what the user sends: new messages and resends
     * fail (files as failed uploads).
     */
    public static native void failSending(boolean fail);

    /** Whether the far end of the conversation sees the user typing. */
    public static native boolean userTyping(int conversationId);
}
