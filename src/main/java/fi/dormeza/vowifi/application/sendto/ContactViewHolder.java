/*
 * Binds a Contact to a row of the send-to list. The base class first stores the item and the
 * selection flag. The contact's display name and number then go into two text fields, and the
 * badge shows either a check icon when selected or the contact's own badge. Rows whose view type
 * is not the contact type are only logged.
 */
package fi.dormeza.vowifi.application.sendto;

import android.util.Log;
import android.view.View;

import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.contacthandling.Contact;
import fi.dormeza.vowifi.application.contacthandling.ContactBadge;

/** View holder for Contact items in SendToAdapter.
 *
 */

class ContactViewHolder extends AbstractSendToViewHolder<Contact> {
    private static final String DLOG_TAG = "ContactViewHolder";

    // Badge contains contact image or letter and background color.
    private final ContactBadge mBadge;

    ContactViewHolder(View v) {
        super(v);
        mBadge = new ContactBadge(v.findViewById(R.id.send_to_list_contact_image), getContext());
    }

    @Override
    void onBind(int pos, boolean selected, Contact di) {
        super.onBind(pos, selected, di);
        // View type 3: contact item.
        if (getItemViewType() == SendToModelItem.ITEM_TYPE_CONTACT) {
            setTextToField(R.id.send_to_list_contact_text, di.getDisplayName());
            setTextToField(R.id.send_to_list_contact_msisdn, di.getMsisdn());
            // Both branches set the badge, so a recycled holder never keeps the check icon or
            // another contact's image from an earlier bind.
            if (mSelected) {
                updateImageSelected();
            } else {
                mBadge.setBadgeFromContact(di);
            }
        } else {
            Log.e(DLOG_TAG, "onBind wrong type: " + getItemViewType());
        }
    }

    private void updateImageSelected() {
        mBadge.setBadgeImage(R.drawable.ic_done_white_24dp, R.color.primary);
    }
}
