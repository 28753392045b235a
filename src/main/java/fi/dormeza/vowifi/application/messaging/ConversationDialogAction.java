package fi.dormeza.vowifi.application.messaging;

import android.content.DialogInterface;

/**
 * A generic class encapsulating a dialog button action.
 *
 * @param <Item> The item on which the action applies.
 */
abstract class ConversationDialogAction<Item> implements DialogInterface.OnClickListener {
    final Item mItem;

    public ConversationDialogAction(Item item) {
        mItem = item;
    }
}
