package fi.dormeza.vowifi.application.contacthandling;

import android.util.Log;

import fi.dormeza.rcssdk.IRcsCapabilities;
import fi.dormeza.rcssdk.RcsConversation;
import fi.dormeza.rcssdk.RcsMessage;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.application.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Receives capability results from the user agent and fans them out to registered listeners; an
 * instance registers with the user agent it is made for, which is skipped if none exists yet, and
 * getInstance makes a new one when the user agent has been created anew (SIM or permissions back).
 */
public class CapabilityEngine implements IRcsCapabilities {
	private static final String DLOG_TAG= "CapabilityEngine";
	private static CapabilityEngine mInstance= null;

	private final ArrayList<ICapabilityListener> mListeners= new ArrayList<>();
	private final RcsUseragent mUseragent= Useragent.getUseragent();

	private CapabilityEngine() {
		if (Useragent.getUseragent()!=null) {
			Useragent.getUseragent().addListener(this);
		} else {
			Log.e(DLOG_TAG,"CTOR UA is null");
		}
	}

	/**
	 * Lazily created without synchronization, so the first call is expected from a single thread.
	 */
	public static CapabilityEngine getInstance() {
		if (mInstance==null || mInstance.mUseragent!=Useragent.getUseragent()) {
			mInstance= new CapabilityEngine();
		}
		return mInstance;
	}

	/**
	 * Duplicate registrations are ignored, so each listener is notified once per update.
	 */
	public void addListener(ICapabilityListener l) {
		if (!mListeners.contains(l)) {
			mListeners.add(l);
		}
	}
	public void removeListener(ICapabilityListener l) {
		mListeners.remove(l);
	}

	public int getContactCapabilities(Contact c) {
		return getMsisdnCapabilities(c.getMsisdn());
	}
	/**
	 * Returns 0 (no features) when there is no user agent; the number is normalized before lookup.
	 */
	public int getMsisdnCapabilities(String msisdn) {
		if (Useragent.getUseragent()!=null) {
			final String fmt_msisdn= PhoneUtils.convertMsisdnAsNeeded(msisdn);
			return getMsisdnFeatures(fmt_msisdn);
		} else {
			Log.w(DLOG_TAG,"getMsisdnCapabilities - UA is null");
		}
		return 0;
	}

	public void checkCapabilities(Collection<Contact> cl) {
		for (Contact c : cl) {
			checkCapabilities(c);
		}
	}

	/**
	 * Numbers are passed as given, unlike checkCapabilities(Contact), which normalizes first.
	 */
	public void checkCapabilitiesForMsisdns(Collection<String> msisdns) {
		if (Useragent.getUseragent()!=null) {
			for (String msisdn : msisdns) {
				Useragent.getUseragent().requestCapabilities(msisdn);
			}
		} else {
			Log.w(DLOG_TAG,"checkCapabilitiesForMsisdns UA is null");
		}
	}
	/**
	 * Publishes the cached features right away, and notifies listeners only if they differ from
	 * the contact's current value; the fresh result arrives later through onCapabilitiesUpdate.
	 */
	public void checkCapabilities(Contact c) {
		if (Useragent.getUseragent()!=null) {
			final String fmt_msisdn= PhoneUtils.convertMsisdnAsNeeded(c.getMsisdn());
			int initial_features= getMsisdnFeatures(fmt_msisdn);
			Log.d(DLOG_TAG,"checkCapabilities initial features: "+initial_features);
			Useragent.getUseragent().requestCapabilities(fmt_msisdn);
			if (initial_features!=c.getFeatures()) {
				c.setFeatures(initial_features);
				sendCapabilityUpdate(c);
			}
		} else {
			Log.w(DLOG_TAG,"checkCapabilities UA is null");
		}
	}

	@Override
	public void onCapabilitiesUpdate(String msisdn, int features) {
		Log.d(DLOG_TAG,"onCapabilitiesUpdate - MSISDN: "+msisdn+" features: "+features);
		// The lookup returns null for an empty number.
		Contact c= ContactAccess.getInstance().getNativeContactByNumber(msisdn);
		if (c==null) {
			Log.w(DLOG_TAG,"onCapabilitiesUpdate - no contact for MSISDN");
			return;
		}
		c.setFeatures(features);
		sendCapabilityUpdate(c);
	}

	private void sendCapabilityUpdate(Contact c) {
		Log.d(DLOG_TAG,"sendCapabilityUpdate "+c.getDisplayName()+" "+c.getMsisdn()+" "+c.getFeatures());
		for (final ICapabilityListener listener : mListeners) {
			listener.capabilitiesUpdated(c);
		}
	}

	public boolean conversationUsesMms(RcsConversation c) {
		if (c==null) {
			Log.e(DLOG_TAG,"conversationUsesMms null conversation");
			return false;
		} else {
			// Test whether the capability or conversation itself implies the use of MMS
			// by checking that we have
			// - RCS_MESSAGE_DELIVERY_METHOD_MMS set in conversation
			// OR
			// - a participant with the MMS over IP bit set and the ft_feat bit absent
			final boolean is_mms_default_create=c.getDefaultDeliveryMethod()== RcsMessage.MessageDeliveryMethod.RCS_MESSAGE_DELIVERY_METHOD_MMS;
			if (is_mms_default_create) {
				Log.d(DLOG_TAG,"conversationUsesMms MMS delivery");
				return true;
			} else {
				final List<String> parts=c.getParticipants();
				final int ft_feat = (c.isGroupChat()) ?
						RcsUseragent.Features.RCS_FEATURE_GROUP_FILETRANSFER : RcsUseragent.Features.RCS_FEATURE_FILETRANSFER;
				for (final String msisdn: parts) {
					// Get Capabilities
					int feats= getMsisdnCapabilities(msisdn);
					if (((feats & RcsUseragent.Features.RCS_FEATURE_MMS_OVER_IP) != 0) && (feats & ft_feat)==0) {
						Log.d(DLOG_TAG,"conversationUsesMms MMS features");
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Callers must check that the user agent exists first.
	 */
	private int getMsisdnFeatures(String fmtMisdn) {
		return Useragent.getUseragent().getCapabilities(fmtMisdn);
	}

}
