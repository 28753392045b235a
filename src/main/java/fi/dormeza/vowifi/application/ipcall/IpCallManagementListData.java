/*
 * Holds the state of one row in the conference-management list: which call it stands for, who to
 * show, whether it is anonymous or a conference, and whether its split and end buttons should
 * appear. All fields are set through package-private setters and read by
 * IpCallManagementListAdapter when it binds the row.
 */
package fi.dormeza.vowifi.application.ipcall;

import fi.dormeza.vowifi.application.contacthandling.Contact;
import fi.dormeza.vowifi.application.ipcall.IpCallManagementListAdapter.OnManagementButtonClickListener;

class IpCallManagementListData {

    /**
     * Every flag defaults to false and the id and contact to null, so an item nobody configures
     * shows neither button and lands in the adapter's contact branch.
     */
    private String mCallId = null;
    private boolean mSplitEnabled = false;
    private boolean mEndEnabled = false;
    private boolean mAnonymousCall = false;
    private boolean mConferenceCall = false;

    private Contact mContact = null;

    /**
     * Fixed at construction; the adapter hands it to both button handlers of the row, which call
     * it after a successful split or end.
     */
    private final OnManagementButtonClickListener mListener;

    IpCallManagementListData(OnManagementButtonClickListener l) {
        mListener = l;
    }

    String getCallId() {
        return mCallId;
    }

    boolean isSplitEnabled() {
        return mSplitEnabled;
    }

    boolean isEndEnabled() {
        return mEndEnabled;
    }

    boolean isAnonymousCall() { return mAnonymousCall; }

    boolean isConferenceCall() {
        return mConferenceCall;
    }

    Contact getContact() {
        return mContact;
    }

    OnManagementButtonClickListener getListener() {
        return mListener;
    }

    void setCallId(final String callId) {
        mCallId = callId;
    }

    void setSplitEnabled(boolean splitEnabled) {
        mSplitEnabled = splitEnabled;
    }

    void setEndEnabled(boolean endEnabled) {
        mEndEnabled = endEnabled;
    }

    void setAnonymousCall(boolean anonymousCall) {
        mAnonymousCall = anonymousCall;
    }

    void setConferenceCall(boolean conferenceCall) {
        mConferenceCall = conferenceCall;
    }

    void setContact(final Contact c) {
        mContact = c;
    }
}
