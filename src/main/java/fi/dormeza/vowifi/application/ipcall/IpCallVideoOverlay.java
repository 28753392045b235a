/*
 * Displays call details over the video view: the contact name, a status line showing either the
 * number or the running call duration, the video control buttons and the contact photo. refresh()
 * reads the active call from CallManager, resolves its native contact into mContact and then
 * updates every part from that. A self-reposting Runnable refreshes only the status line once per
 * UPDATE_TIME while it stays posted on the container. mMsisdn is shared state:
 * updateContactInformation writes it and updateStatus shows it whenever the call is not yet
 * connected.
 */
package fi.dormeza.vowifi.application.ipcall;

import android.content.Context;
import android.support.annotation.IdRes;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import fi.dormeza.rcssdk.RcsCall;
import fi.dormeza.rcssdk.RcsVideo;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.contacthandling.Contact;
import fi.dormeza.vowifi.application.contacthandling.ContactAccess;
import fi.dormeza.vowifi.application.contacthandling.ContactPhotoImageView;
import fi.dormeza.vowifi.application.engine.CallManager;
import fi.dormeza.vowifi.application.utils.TimeFormatter;
import fi.dormeza.vowifi.application.utils.ViewAnimator;

class IpCallVideoOverlay {

    private static final String DLOG_TAG = "IpCallVideoOverlay";

    /**
     * Delay between status refreshes, so the duration text advances about once per second.
     */
    private static final int UPDATE_TIME = 1000; // ms

    private final View mContentWrapper;
    private final Context mContext;

    private final TextView mContactNameField;
    private final TextView mContactMsisdnField;
    private final ContactPhotoImageView mContactPhoto;
    /**
     * Number shown on the status line before the call connects; empty for anonymous calls, unknown
     * contacts or when it would duplicate the displayed name.
     */
    private String mMsisdn;

    private Contact mContact = null;

    /**
     * After each run the task posts itself again on the container, so once posted it keeps running
     * until removeCallbacks removes it, as pause() does.
     */
    private final Runnable mUpdateTask = new Runnable() {
        @Override
        public void run() {
            updateStatus();
            mContentWrapper.postDelayed(mUpdateTask, UPDATE_TIME);
        }
    };

    /**
     * The parent must contain the overlay container, and that container must contain the name,
     * number and photo views; all four are looked up once here.
     */
    IpCallVideoOverlay(View parent) {
        mContext = parent.getContext();
        mContentWrapper = parent.findViewById(R.id.ipcall_video_overlay_container);
        mContactNameField = mContentWrapper.findViewById(R.id.ipcall_video_contact_name);
        mContactMsisdnField = mContentWrapper.findViewById(R.id.ipcall_video_contact_msisdn);
        mContactPhoto = mContentWrapper.findViewById(R.id.ipcall_video_contact_photo);
    }

    /**
     * Searches only inside the overlay container, so an id outside it yields null.
     */
    View getButton(@IdRes int buttonId) {
        return mContentWrapper.findViewById(buttonId);
    }

    /**
     * Looks up the contact only for a non-anonymous active call, so an anonymous or missing call
     * leaves mContact null. The contact lookup must run before the views are updated, since
     * they all read mContact.
     */
    void refresh() {
        RcsCall call = CallManager.getActiveCall();
        mContact = null;
        if (call != null) {
            boolean anon_call = call.getMsisdn().isEmpty();
            if (!anon_call) {
                mContact = ContactAccess.getInstance().getNativeContactByNumber(call.getMsisdn());
            }
        }
        updateStatus();
        updateContactInformation();
        updateButtons();
        updateContactPhoto();

    }

    void show() {
        Log.d(DLOG_TAG, "show");
        ViewAnimator.animateVisibility(mContentWrapper, View.VISIBLE);
        // The periodic task starts one interval later; the refresh() below fills the fields
        // immediately so nothing is blank during that first second.
        mContentWrapper.postDelayed(mUpdateTask, UPDATE_TIME);

        refresh();
    }

    void hide() {
        Log.d(DLOG_TAG, "hide");
        ViewAnimator.animateVisibility(mContentWrapper, View.INVISIBLE);
    }

    boolean isVisible() {
        Log.d(DLOG_TAG, "isVisible: " + mContentWrapper.getVisibility());
        return mContentWrapper.getVisibility() == View.VISIBLE;
    }

    /**
     * Makes the overlay visible and refreshed once, then removes the update task that show() just
     * posted, so the status line stops ticking while paused.
     */
    void pause() {
        show();
        mContentWrapper.removeCallbacks(mUpdateTask);
        ViewAnimator.removeViewFromCache(mContentWrapper);
    }

    /**
     * A connected or updating call shows the elapsed time since its start time; any other state,
     * or no call, falls back to mMsisdn.
     */
    private void updateStatus() {
        RcsCall call = CallManager.getActiveCall();
        if (call != null && (call.getState() == RcsCall.CallState.RCS_CALL_STATE_CONNECTED
                || call.getState() == RcsCall.CallState.RCS_CALL_STATE_UPDATING)) {
            int duration = TimeFormatter.getDurationFrom(call.getStartTime());
            mContactMsisdnField.setText(TimeFormatter.formatDuration(duration));
        } else {
            mContactMsisdnField.setText(mMsisdn);
        }
    }

    private void updateContactInformation() {
        Log.d(DLOG_TAG, "updateContactInformation");
        RcsCall call = CallManager.getActiveCall();
        if (call != null) {
            boolean anon_call = call.getMsisdn().isEmpty();
            // Title and number start empty, so an active call with a number but no matching
            // contact shows a blank name and blank number.
            String title = "";
            mMsisdn = "";
            if (anon_call) {
                title = mContext.getString(R.string.ip_call_callerid_anonymous);
            } else if (mContact != null) {
                title = mContact.getDisplayName();
                // When a contact has no name its display name can equal its number; the number is
                // then blanked so the same text is not shown twice.
                mMsisdn = title.equals(mContact.getMsisdn()) ? "" : mContact.getMsisdn();
            }
            mContactNameField.setText(title);
        } else {
            mContactNameField.setText("");
            mMsisdn = "";
        }
    }

    /**
     * The mute button's selected state mirrors CallManager's mute flag on every refresh.
     */
    private void updateButtons() {
        boolean muted = CallManager.getMute();
        View mute_button = getButton(R.id.ipcall_mute_video_button);
        mute_button.setSelected(muted);
        View change_button = getButton(R.id.ipcall_change_camera_button);

        View disable_button = getButton(R.id.ipcall_disable_video_button);
        View enable_button = getButton(R.id.ipcall_enable_video_button);

        boolean outgoingVideoActive = CallManager.isOutgoingVideoActive();
        // With outgoing video on, disable is shown and the camera switch appears only with two or
        // more cameras; with it off, only the enable button is shown.
        if (outgoingVideoActive) {
            disable_button.setVisibility(View.VISIBLE);
            disable_button.setClickable(true);
            int change_btn_visbility = RcsVideo.getNumberOfCameras() > 1
                    ? View.VISIBLE
                    : View.GONE;
            change_button.setVisibility(change_btn_visbility);
            enable_button.setVisibility(View.GONE);
        } else {
            change_button.setVisibility(View.GONE);
            disable_button.setVisibility(View.GONE);
            enable_button.setClickable(true);
            enable_button.setVisibility(View.VISIBLE);
        }
    }

	private void updateContactPhoto() {
		// The photo is hidden while incoming video plays or when there is no contact photo; the
		// URI and default resource are still cleared and updatePhoto called, so no previous
		// contact's picture remains.
		if (CallManager.isIncomingVideoActive() || mContact == null || !mContact.hasPhoto()) {
			mContactPhoto.setPhotoUri(null);
			mContactPhoto.setDefaultPhotoResourceId(0);
			mContactPhoto.updatePhoto();

			mContactPhoto.setVisibility(View.GONE);
		} else {
			mContactPhoto.setDefaultPhotoResourceId(0);
			mContactPhoto.setPhotoUri(mContact.getContactUri());
			mContactPhoto.updatePhoto();

			mContactPhoto.setVisibility(View.VISIBLE);
		}
	}
}
