/*
 * Shows a full-screen list of the participants in a conference call. It opens through show and
 * closes through hide, the back button, the toolbar's navigation icon or either row button.
 * updateList rebuilds the adapter from the active call's subcalls, which it reads through the
 * useragent; each row gets a contact or a conference or anonymous flag, plus whether split and end
 * are enabled. onCallUpdate closes the panel when the active call is not a conference or another
 * call exists, and otherwise refreshes the list only while the panel is visible.
 */
package fi.dormeza.vowifi.application.ipcall;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import fi.dormeza.rcssdk.RcsCall;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.contacthandling.Contact;
import fi.dormeza.vowifi.application.contacthandling.ContactAccess;
import fi.dormeza.vowifi.application.engine.CallManager;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.application.utils.ViewAnimator;

import java.util.ArrayList;
import java.util.List;

public class IpCallManagementFragment extends IpCallFragmentBase implements IpCallManagementListAdapter.OnManagementButtonClickListener {

    private static final String DLOG_TAG = "IpCallMgmtFragment";

    private ListView mCallList;
    private Toolbar mToolbar;
    private IpCallManagementListAdapter mAdapter;

    /**
     * Does nothing before the view exists; the list is rebuilt on every show so it matches the
     * current subcalls.
     */
    void show() {
        if (mContentWrapper != null) {
            ViewAnimator.animateVisibility(mContentWrapper, View.VISIBLE);
            updateList();
        }
    }

    private void hide() {
        if (mContentWrapper != null) {
            ViewAnimator.animateVisibility(mContentWrapper, View.GONE);
        }
    }

    /**
     * Returns true only when the panel was open and has been hidden, which means it consumed the
     * back press.
     */
    public boolean onBackPressed() {
        if (isContentVisible()) {
            hide();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.d(DLOG_TAG, "onCreateView");
        // The wrapper is stored here, so show and hide work as soon as the view exists.
        mContentWrapper = inflater.inflate(R.layout.ip_call_management_fragment, container, false);
        return mContentWrapper;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Log.d(DLOG_TAG, "onViewCreated");
        mAdapter = new IpCallManagementListAdapter(
                getContext(), getLayoutInflater(), R.layout.ip_call_management_list_item);
        mCallList = view.findViewById(R.id.ip_call_subcall_list);
        mCallList.setAdapter(mAdapter);
        mToolbar = view.findViewById(R.id.ip_call_management_toolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        // Starts GONE, so the panel takes no layout space until show is called.
        mContentWrapper.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        ViewAnimator.removeViewFromCache(mContentWrapper);
    }

    /**
     * Both row buttons close the panel here.
     */
    @Override
    public void onSplitButtonClicked() {
        Log.d(DLOG_TAG, "onSplitButtonClicked");
        hide();
    }

    @Override
    public void onEndButtonClicked() {
        Log.d(DLOG_TAG, "onEndButtonClicked");
        hide();
    }

    /**
     * The count stays 0 when the useragent is missing, so the adapter is cleared and left empty.
     */
    private void updateList() {
        ContactAccess ca = ContactAccess.getInstance();
        RcsCall prim = CallManager.getActiveCall();
        RcsUseragent ua = Useragent.getUseragent();
        int count = 0;
        if (ua != null)
            count = ua.mCalls.getConferenceCallCount(prim);
        else
            Log.e(DLOG_TAG, "updateList UA is null");
        mAdapter.clear();

        List<IpCallManagementListData> data_list = new ArrayList<>();

        for (int k = 0; k < count; k++) {
            RcsCall sc = ua.mCalls.getSubcall(prim, k);
            // Each row carries this fragment as the listener for its split and end buttons.
            IpCallManagementListData data = new IpCallManagementListData(this);
            Contact c = ca.getNativeContactByNumber(sc.getMsisdn());
            data.setContact(c);
            // Without a native contact, a conference-type subcall is marked as a conference; any
            // other subcall is marked anonymous, including a caller whose number is simply not in
            // the contacts.
            if (c == null) {
                if (sc.getType() == RcsCall.CallType.RCS_CALL_TYPE_CONFERENCE) {
                    data.setConferenceCall(true);
                } else {
                    data.setAnonymousCall(true);
                }
            }

            // Split is enabled only when there is no secondary or incoming call and the primary is
            // held on neither side. Since this depends only on the primary call, every row gets
            // the same value.
            if (CallManager.getSecondaryCall() == null &&
                    CallManager.getIncomingCall() == null &&
                    !prim.isRemotlyHeld() &&
                    !prim.isLocallyHeld()) {
                data.setSplitEnabled(true);
            }

            data.setEndEnabled(true);
            data.setCallId(sc.getCallId());

            data_list.add(data);
        }

        // The rows are added in one batch after the loop.
        mAdapter.addAll(data_list);
    }

    @Override
    public void onCallUpdate() {
        RcsCall prim = CallManager.getActiveCall();

        boolean primary_is_conf = false;

        if (prim != null) {
            primary_is_conf = (prim.getType() == RcsCall.CallType.RCS_CALL_TYPE_CONFERENCE);
        }

        // The panel closes when the primary call is missing or not a conference, or when a
        // secondary, incoming or circuit-switched call exists.
        if (!primary_is_conf ||
                CallManager.getSecondaryCall() != null ||
                CallManager.getIncomingCall() != null ||
                CallManager.hasCSCalls()) {
            hide();
        } else if (isContentVisible()) {
            updateList();
        }
    }
}
