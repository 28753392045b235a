/*
 * Shows the name of the secondary call in a small fragment. onCreateView inflates the layout into
 * the base-class field mContentWrapper and keeps the name view. Each onCallUpdate reads
 * CallManager's secondary call and writes one of four things: the conference title, the anonymous
 * caller-id text, the native contact's display name, or an empty string when there is no secondary
 * call.
 */
package fi.dormeza.vowifi.application.ipcall;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.dormeza.rcssdk.RcsCall;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.contacthandling.Contact;
import fi.dormeza.vowifi.application.contacthandling.ContactAccess;
import fi.dormeza.vowifi.application.engine.CallManager;

public class IpSecondaryCallFragment extends IpCallFragmentBase {

    private static final String DLOG_TAG = "IpSecondaryCallFragment";

    private TextView mContactName;

    public static final IpSecondaryCallFragment newInstance() {
        Log.d(DLOG_TAG, "newInstance");
        return new IpSecondaryCallFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(DLOG_TAG, "onCreateView");
        mContentWrapper = inflater.inflate(R.layout.ip_secondary_call_fragment, container, false);
        mContactName = mContentWrapper.findViewById(R.id.ipcall_secondary_menu_contact_name);
        return mContentWrapper;
    }

    /**
     * mContactName is set only in onCreateView, so this must run after the view has been created.
     */
    @Override
    public void onCallUpdate() {
        RcsCall call = CallManager.getSecondaryCall();
        if (call != null) {
            if (call.getType() == RcsCall.CallType.RCS_CALL_TYPE_CONFERENCE) {
                mContactName.setText(R.string.ipcall_conf_title);
            } else {
                // An empty number is treated as a withheld caller id, the same rule the video
                // overlay uses.
                if (call.getMsisdn().isEmpty()) {
                    mContactName.setText(R.string.ip_call_callerid_anonymous);
                } else {
                    Contact contact = ContactAccess.getInstance().getNativeContactByNumber(call.getMsisdn());
                    mContactName.setText(contact.getDisplayName());
                }
            }
        } else {
            mContactName.setText("");
        }
    }
}
