/*
 * Binds each row of the conference-management list to one IpCallManagementListData item and wires
 * its split and end buttons to CallManager. getView fills the contact text and badge, then shows
 * or hides each button from the item's flags. Each button's click handler keeps the call id and
 * callback from when the row was bound. It only looks up the live subcall when clicked, by
 * searching the primary call's subcalls for that id. The callback hears about a split or an end
 * only after CallManager reports success.
 */
package fi.dormeza.vowifi.application.ipcall;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;

import fi.dormeza.rcssdk.RcsCall;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.contacthandling.Contact;
import fi.dormeza.vowifi.application.contacthandling.ContactBadge;
import fi.dormeza.vowifi.application.engine.CallManager;
import fi.dormeza.vowifi.application.engine.Useragent;

class IpCallManagementListAdapter extends ArrayAdapter<IpCallManagementListData> {

    private static final String DLOG_TAG = "IpCallMgmtListAdapter";

    /**
     * Supplied by the caller and used only to inflate row layouts in getView.
     */
    private final LayoutInflater mLayoutInflater;

    /**
     * The resource id only goes to ArrayAdapter; getView below inflates its own row layout and
     * does not use it.
     */
    IpCallManagementListAdapter(final Context context, final LayoutInflater layoutinflater, final int ressource) {
        super(context, ressource);
        mLayoutInflater = layoutinflater;
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        // A recycled row is reused as is, so every view it holds must be rebound below; otherwise
        // it would keep the previous item's text, badge or listeners.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.ip_call_management_list_item, parent, false);
        }

        IpCallManagementListData d = getItem(position);
        if (d != null) {

            AppCompatTextView ct = convertView.findViewById(R.id.ip_call_management_list_item_contact_text);
            AppCompatTextView mt = convertView.findViewById(R.id.ip_call_management_list_item_contact_msisdn);
            // A new badge helper is built on each bind over the row's views, so no badge state is
            // carried between rows.
            final ContactBadge bd = new ContactBadge(convertView, getContext());

            // A conference flag takes priority over the anonymous flag: an item with both set gets
            // the group icon and the conference title. Neither case has a number, so the second
            // line is blanked.
            if (d.isAnonymousCall() || d.isConferenceCall()) {
                int badge_ic_id;
                if (d.isConferenceCall()) {
                    badge_ic_id = R.drawable.ic_group_white_24dp;
                }
                else {
                    badge_ic_id = R.drawable.ic_person_white_24px;
                }
                bd.setBadgeImage(badge_ic_id, R.color.primary);
                ct.setText(d.isConferenceCall() ? R.string.ipcall_conf_title : R.string.ip_call_callerid_anonymous);
                mt.setText("");
            }
            else {
                final Contact c = d.getContact();
                if (c != null) {
                    bd.setBadgeFromContact(c);
                    ct.setText(c.getDisplayName());
                    // The number goes on the second line only when it differs from the display
                    // name; a contact whose display name is just its number shows that number
                    // once, with a blank second line.
                    if (!c.getDisplayName().equals(c.getMsisdn())) {
                        mt.setText(c.getMsisdn());
                    }
                    else {
                        mt.setText("");
                    }
                }
                else {
                    Log.e(DLOG_TAG, "getView contact is NULL");
                }
            }

            // Both buttons are set up on every bind, including disabled ones, because setupButton
            // also hides them and clears any listener a recycled row still carries.
            final ImageButton sb = convertView.findViewById(R.id.ip_call_mgmt_split_button);
            // The handler captures the item's call id and callback now, but resolves the RcsCall
            // only at click time, so a subcall that has since left the conference gives null and
            // the click is ignored.
            setupButton(sb, d.isSplitEnabled(), new ManagementButtonClickListener(d.getCallId(), d.getListener()) {
                @Override
                public void onClick(View v) {
                    Log.e(DLOG_TAG, "onClick SPLIT");
                    RcsCall call_to_split = getCall();
                    if (call_to_split == null) {
                        Log.e(DLOG_TAG, "onClick split call, call is null, ID: " + mCallId);
                        return;
                    }

                    // The callback runs only when CallManager reports the split succeeded; a
                    // failed split is only logged.
                    if (CallManager.splitCall(call_to_split)) {
                        mListener.onSplitButtonClicked();
                    } else {
                        Log.e(DLOG_TAG, "onClick split failed");
                    }
                }
            });

            final ImageButton eb = convertView.findViewById(R.id.ip_call_mgmt_end_button);
            setupButton(eb, d.isEndEnabled(), new ManagementButtonClickListener(d.getCallId(), d.getListener()) {
                @Override
                public void onClick(View v) {

                    Log.d(DLOG_TAG, "onClick END");
                    RcsCall call_to_end = getCall();
                    if (call_to_end == null) {
                        Log.e(DLOG_TAG, "onClick end call, call is null, ID: " + mCallId);
                        return;
                    }

                    // As with split, the row's owner is notified only after endSubcall returns
                    // true.
                    if (CallManager.endSubcall(call_to_end)) {
                        mListener.onEndButtonClicked();
                    } else {
                        Log.e(DLOG_TAG, "onClick end failed");
                    }
                }
            });
        }
        else {
            Log.e(DLOG_TAG, "getView data is null at position: " + position);
        }

        return convertView;
    }

    /**
     * Clearing the listener when hiding stops a recycled row from keeping the handler bound for an
     * earlier item.
     */
    private void setupButton(final ImageButton button, boolean enabled, View.OnClickListener listener) {
        if (enabled) {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(listener);
        }
        else {
            button.setVisibility(View.GONE);
            button.setOnClickListener(null);
        }
    }

    /**
     * Base for the row's button handlers; subclasses supply onClick and use getCall to turn the
     * stored id into a live subcall.
     */
    private abstract class ManagementButtonClickListener implements View.OnClickListener {

        final String mCallId;
        final OnManagementButtonClickListener mListener;

        ManagementButtonClickListener(String id, OnManagementButtonClickListener l) {
            mCallId = id;
            mListener = l;
        }

        /**
         * Returns null when the id is missing, there is no user agent, there is no primary call,
         * or no subcall of the primary call has this id. Otherwise it compares each subcall's id
         * by index from 0 to the conference count and returns the first match.
         */
        RcsCall getCall() {
            if(mCallId == null) {
                Log.e(DLOG_TAG, "getCall, ID is null");
                return null;
            }

            RcsUseragent ua = Useragent.getUseragent();
            if(ua == null) {
                Log.e(DLOG_TAG, "getCall, UA is null");
                return null;
            }

            RcsCall primary = CallManager.getPrimaryCall();
            if(primary != null) {
                int count = ua.mCalls.getConferenceCallCount(primary);
                for (int k = 0; k < count; k++) {
                    RcsCall sc = ua.mCalls.getSubcall(primary, k);
                    Log.d(DLOG_TAG, "getCall k: " + k + " ID: " + sc.getCallId());
                    if (sc.getCallId().equals(mCallId)) {
                        return sc;
                    }
                }
                Log.e(DLOG_TAG, "getCall did not find subcall, count: " + count + " ID: " + mCallId);
            }

            return null;
        }
    }


    /**
     * Implemented by the list's owner; called only after a split or end has succeeded, so it can
     * refresh the list or menu.
     */
    public interface OnManagementButtonClickListener {

        void onEndButtonClicked();

        void onSplitButtonClicked();
    }
}
