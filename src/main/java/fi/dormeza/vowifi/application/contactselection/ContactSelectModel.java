/*
 * Wraps a Contact with a selection flag for one list row. It supplies the row texts, substring
 * matching for search and display-name ordering for sorting. Instances are made only through
 * getModelArray and always start unselected.
 */
package fi.dormeza.vowifi.application.contactselection;

import fi.dormeza.vowifi.application.contacthandling.Contact;

import java.util.ArrayList;
import java.util.List;

class ContactSelectModel {
    private final Contact mContact;
    private boolean mSelected;
    private ContactSelectModel(Contact contact){
        mContact = contact;
        mSelected = false;
    }
    final String getPrimaryText() {return mContact.getDisplayName();}
    final String getSecondaryText() {return mContact.getMsisdn();}
    final Contact getContact() {return mContact;}
    final void setSelectionStatus(boolean isSelected) {mSelected = isSelected;}
    final boolean getSelectionStatus() {return mSelected;}
    final boolean matchesToString(String match) {return mContact.getMatchString().contains(match);}
    /**
     * Orders by display name; if either contact is null the result is -1, so such a pair never
     * compares as equal.
     */
    final int compareTo(ContactSelectModel b){
        if(mContact != null && b.getContact() != null) {
            return mContact.getDisplayName().compareTo(b.getContact().getDisplayName());
        }
        return -1;
    }

    @Override
    public String toString() {
        return "ContactSelectModel{" +
                "mContact=" + mContact +
                ", mSelected=" + mSelected +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContactSelectModel that = (ContactSelectModel) o;

        if (mSelected != that.mSelected) return false;
        return mContact != null ? mContact.equals(that.mContact) : that.mContact == null;

    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals, so equal models hash alike.
        int result = mContact.hashCode();
        result = 31 * result + (mSelected ? 1 : 0);
        return result;
    }

    /**
     * Builds one unselected model per contact, keeping the input order.
     */
    static List<ContactSelectModel> getModelArray(List<Contact> contacts){
        List<ContactSelectModel> model = new ArrayList<>(contacts.size());
        for (Contact c : contacts) {
            model.add(new ContactSelectModel(c));
        }
        return model;
    }
}
