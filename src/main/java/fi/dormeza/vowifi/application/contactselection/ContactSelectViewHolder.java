/*
 * Holds one list row and binds a model to it: name, number and a badge. The badge shows a check
 * mark while the model is selected and the contact's own badge otherwise. onRecycled blanks the
 * number before the row is reused.
 */
package fi.dormeza.vowifi.application.contactselection;

import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.contacthandling.Contact;
import fi.dormeza.vowifi.application.contacthandling.ContactBadge;

class ContactSelectViewHolder extends RecyclerView.ViewHolder{

    private final AppCompatTextView mContactName;
    private final AppCompatTextView mContactMsisdn;
    private final ContactBadge mBadge;

    ContactSelectViewHolder(View v){
        super(v);
        mContactName = itemView.findViewById(R.id.contact_list_item_name);
        mContactMsisdn = itemView.findViewById(R.id.contact_list_item_msisdn);
        mBadge = new ContactBadge(itemView.findViewById(R.id.contact_list_avatar_holder), v.getContext());
    }

    void setContact(ContactSelectModel modelItem){
        mContactName.setText(modelItem.getPrimaryText());
        // The number is written only when present; onRecycled's blanking keeps a reused row from
        // showing an earlier contact's number.
        if(modelItem.getSecondaryText() != null){
            mContactMsisdn.setText(modelItem.getSecondaryText());
        }
        // A selected row shows the done icon on the primary colour in place of the contact's
        // badge.
        if(modelItem.getSelectionStatus()){
            mBadge.setBadgeImage(R.drawable.ic_done_white_24dp, R.color.primary);
        } else {
            Contact cnt = modelItem.getContact();
            mBadge.setBadgeFromContact(cnt);
        }
    }

    void onRecycled(){
        mContactMsisdn.setText("");
    }
}
