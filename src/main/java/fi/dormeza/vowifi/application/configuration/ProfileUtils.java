/*
 * Reads and writes the app's settings in the "AndroidWFC" profile of the current RCS user agent,
 * falling back to a supplied default, often a BuildConfig constant, when there is no user agent or
 * the profile has no value. Most public accessors bind one key and one default to a private typed
 * helper (getBoolean, getLong, getString, getArray) or to its setter. Each helper fetches the user
 * agent afresh, so nothing is cached here, and setters silently do nothing while no user agent
 * exists. Wi-Fi thresholds are stored in dBm and converted to and from 10% steps for callers. The
 * nested NetworkSettings class keeps the connection-method order and the enabled methods as string
 * arrays of method ids, plus per-method options.
 */
package fi.dormeza.vowifi.application.configuration;

import android.text.TextUtils;
import android.util.Log;

import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.BuildConfig;
import fi.dormeza.vowifi.application.engine.PnsEngine;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.application.engine.cm.ConnectionMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProfileUtils {
	
	private static final String DLOG_TAG = "ProfileUtils";
	
	/**
	 * Bounds of the dBm range that dbmAsPercentage spreads over 0 to 100 percent: any level above
	 * -55 reads as 100%, and any level at or below -100 reads as 0%.
	 */
	private static final int MAX_RSSI = -55;
	private static final int MIN_RSSI = -100;

	public static boolean hideUseMobileDataMainItem()
	{
		return getBoolean("hide_use_mobile_data_main_item", false);
	}

	public static boolean hideMinimumSignalStrengthMainItem()
	{
		return getBoolean("hide_minimum_signal_strength_main_item", false);
	}
	
	public static boolean hideShowStatusNotificationMainItem()
	{
		return getBoolean("hide_show_status_notification_main_item", false);
	}

	public static boolean hideRegisteredMsisdnMainItem()
	{
		return getBoolean("hide_registered_msisdn_main_item", false);
	}
	
	public static int getMinWifiStrengthDefault()
	{
		return (int)getLong("min_wifi_signal_strength_default", 0);
	}
	
	public static boolean doesNetworkSupportHold()
	{
		return getBoolean("network_supports_hold", true);
	}

	public static boolean formatOutgoingNumber()
	{
		return getBoolean("format_outgoing_numbers", true);
	}
	
	public static int locationValidityTime()
	{
		return (int)getLong("location_validity_time", 259200);
	}
	
	public static int locationRefreshTime()
	{
		return (int)getLong("location_refresh_time", 10800);
	}

	public static boolean usesDeviceBackGroudImageInCallUI()
	{
		return  getBoolean("uses_device_backgroud_image_in_call_ui", false);
	}	

	// ignored numbers
	public static String[] getIgnorePatternsForNumbers()
    {
		return getArray("ignored_number_patterns", BuildConfig.DEFAULT_ignored_number_patterns);
    }

	// headers
	public static boolean voipPaniHeaderEnabled()
    {
    	return getBoolean("voip_pani_header_enabled", true);
    }

	public static String[] voipCSFallbackCodes() { return getArray("cs_fallback_code", BuildConfig.DEFAULT_cs_fallback_code); }

	// analytic logging
	public static boolean isFirebaseAnalyticEnabled() {
		return ProfileUtils.getBoolean("enable_firebase_analytic", false);
	}
	public static String[] analyticIgnoredErrors() {
		return getArray("ignored_analytic_errors", BuildConfig.DEFAULT_ignored_analytic_errors);
	}

	// WiFi
	public static int getBadWifiRejectionCode() { return (int) ProfileUtils.getLong("bad_wifi_rejection_code", 488); }
	public static int getWifiWarningLevel() { return (int) getLong("wifi_warning_level_dbm", -75); }
	public static int getRequiredWiFiLevel()
	{
		// 0 means 0 percent: percentageAsDbm stores 0 for any percentage of 0 or below, and
		// dbmAsPercentage maps 0 back to 0.
		return (int) getLong("min_wifi_signal_strength", 0);
	}
	public static void setRequiredWiFiLevel(int value)
	{
		setLong("min_wifi_signal_strength", value);
	}
	
	public static void setWiFiRequiredLevelPercent(int percentage)
	{
		// The round trip is lossy. For example, 57 becomes 57/10 = 5, then 5*45/9 - 100 = -75 dBm.
		// Reading it back gives (25*9)/45 = 5, times 10, so 50%.
		setRequiredWiFiLevel(percentageAsDbm(percentage));
	}
	
	public static int getWiFiRequiredLevelPercent()
	{
		return dbmAsPercentage(getRequiredWiFiLevel());
	}
	
	public static int getHandoverReconnectionTimeout()
	{
		return (int) ProfileUtils.getLong("handover_reconnection_timeout", 10);
	}

	// PNS
	public static String getPnsBackendId() { return getString("push_notification_backend_id", BuildConfig.DEFAULT_push_notification_backend_id); }
	public static String getPnsBackendUri() { return getString("push_notification_backend_uri", BuildConfig.DEFAULT_push_notification_backend_uri); }
	public static String getPnsBackendType() { return getString("push_notification_backend_type", BuildConfig.DEFAULT_push_notification_backend_type); }
	/**
	 * Unlike its neighbours, this reads no profile key and depends only on
	 * PnsEngine.checkParams().
	 */
	public static boolean isPnsEnabled() { return PnsEngine.checkParams(); }

	// call
	public static int getCallDeclineCode() {
		return (int) ProfileUtils.getLong("call_decline_code", 603);
	}

	private static int dbmAsPercentage(int level_dbm)
	{
		int res = 0;
		// A stored 0 is checked first because 0 dBm would otherwise count as above MAX_RSSI and
		// read as 100%.
		if( level_dbm == 0 )
		{
			res = 0;
		}
		else if(level_dbm > MAX_RSSI)
		{
			res = 100;
		}
		else if(level_dbm > MIN_RSSI)
		{
			// This works out to (level + 100) / 5, truncated and then scaled by 10. For example,
			// -83 gives 17*9/45 = 3.4, which becomes 3 and then 30%. -55 itself is not above
			// MAX_RSSI, so it lands here as 90%.
			res = (int)((((float)(level_dbm + 100)) * 9) / 45) * 10;
		}
		return res;
	}
	
	private static int percentageAsDbm(int percentage)
	{
		int level_dbm = 0;
		// 100 or more maps to MAX_RSSI. Values from 1 to 9 truncate to step 0 and give -100 dBm,
		// which reads back as 0%. Zero or negative input leaves 0.
		if( percentage >= 100 )
		{
			level_dbm = MAX_RSSI;
		}
		else if( percentage > 0 )
		{
			// percentage is rounded down to 10% steps
			level_dbm = (int) ((float) (percentage / 10 * 45 / 9)) - 100;
		}
		return level_dbm;
	}
	
	/**
	 * Never returns null: the profile value wins, then defVal, then an empty array. Both the
	 * result and the default are logged.
	 */
	private static String[] getArray(String name, String[] defVal)
	{
		String[] ret = null;
		
		RcsUseragent useragent = Useragent.getUseragent();
		if( useragent != null )
		{
			// A missing key comes back as null here, so it falls through to defVal below.
			ret = useragent.profile("AndroidWFC").getArray(name);
		}
		
		if( ret == null )
			ret = defVal;
        // This covers a BuildConfig default that is null, so callers such as getMethodOrder can
        // iterate the result without a null check.
        if( ret == null )
            ret = new String[0];
		
		if(defVal == null)
			Log.d(DLOG_TAG, "getArray name: " + name + " returning: " + TextUtils.join(", ", ret) + " default: " + "null");
		else
			Log.d(DLOG_TAG, "getArray name: " + name + " returning: " + TextUtils.join(", ", ret) + " default: " + TextUtils.join(", ", defVal));
		return ret;
	}
	
	/**
	 * Replaces the whole stored array. Callers that change one entry must first read the current
	 * array and write back the full list.
	 */
	private static void setArray(String name, String[] value)
	{
		RcsUseragent useragent = Useragent.getUseragent();
		if( useragent != null )
		{
			useragent.profile("AndroidWFC").setArray(name, value);
			Log.d(DLOG_TAG, "setArray name: " + name + " new value: " + TextUtils.join(", ", value));
		}
	}
	
	private static boolean getBoolean(String name, boolean defVal)
	{
		RcsUseragent useragent = Useragent.getUseragent();
		if( useragent != null )
		{
			// The default goes to the profile's getBool, which decides what a missing key yields.
			// Only this path is logged, and the no-user-agent path returns defVal quietly.
			boolean ret =  useragent.profile("AndroidWFC").getBool(name, defVal);
			Log.d(DLOG_TAG, "getBoolean name: " + name + " returning: " + ret + " default: " + defVal);
			return ret;
		}
		return defVal;		
	}
	
	private static void setBoolean(String name, boolean value)
	{
		RcsUseragent useragent = Useragent.getUseragent();
		if( useragent != null )
		{
			useragent.profile("AndroidWFC").setBool(name, value);
			Log.d(DLOG_TAG, "setBoolean name: " + name + " new value: " + value);
		}
	}
	
	private static long getLong(String name, long defVal)
	{
		RcsUseragent useragent = Useragent.getUseragent();
		if( useragent != null )
		{
			// The profile stores integers through getInt/setInt with long values. Public callers
			// narrow the result to int, so a stored value outside int range would wrap.
			long ret = useragent.profile("AndroidWFC").getInt(name, defVal);
			Log.d(DLOG_TAG, "getLong name: " + name + " returning: " + ret + " default: " + defVal);
			return ret;
		}
		return defVal;
	}
	
	private static void setLong(String name, long value)
	{
		RcsUseragent useragent = Useragent.getUseragent();
		if( useragent != null )
		{
			useragent.profile("AndroidWFC").setInt(name, value);
			Log.d(DLOG_TAG, "setLong name: " + name + " new value: " + value);
		}
	}

	private static String getString(String name, String defVal)
	{
		RcsUseragent useragent = Useragent.getUseragent();
		if( useragent != null )
		{
			// Unlike getBool/getInt, the string lookup takes no default. A null result is treated
			// as a missing key and replaced by defVal.
			String ret = useragent.profile("AndroidWFC").getString(name);
			if( ret == null )
				ret = defVal;
			Log.d(DLOG_TAG, "getString name: " + name + " returning: " + ret + " default: " + defVal);
			return ret;
		}
		return defVal;
	}

	/**
	 * Connection-method settings. Method ids are persisted by their toString() form and turned
	 * back into ids with ConnectionMethodId.fromString.
	 */
	public static class NetworkSettings
	{
		public static void setMethodOrder(ConnectionMethod.ConnectionMethodId[] methodOrder)
		{
			// Each id is converted in array order, so the stored order is the priority order. An
			// empty input stores an empty array.
			String[] data = new String[methodOrder.length];
			for(int i = 0; i < methodOrder.length; ++i)
			{
				data[i] = methodOrder[i].toString();
			}
			setArray("connection_profile_method_order", data);
		}
		
		public static ConnectionMethod.ConnectionMethodId[] getMethodOrder()
		{
			String[] methods = getArray("connection_profile_method_order", BuildConfig.DEFAULT_connection_profile_method_order);
			List<ConnectionMethod.ConnectionMethodId> result = new ArrayList<ConnectionMethod.ConnectionMethodId>();
			
			for(int i = 0; i < methods.length; ++i)
			{
				ConnectionMethod.ConnectionMethodId id = ConnectionMethod.ConnectionMethodId.fromString(methods[i]);
				// Strings that fromString does not recognise are dropped, so the returned order
				// can be shorter than the stored array, and it is empty if nothing matches.
				if (id != null)
					result.add(id);
			}
			
			return result.toArray(new ConnectionMethod.ConnectionMethodId[0]);
		}
		
		public static boolean getMethodEnabled(ConnectionMethod.ConnectionMethodId methodId)
		{
			String[] methods = getArray("connection_profile_enabled_methods", BuildConfig.DEFAULT_connection_profile_enabled_methods);
			// Membership is an exact string match against methodId.toString(), which is the same
			// form that setMethodEnabled writes.
			return Arrays.asList(methods).contains(methodId.toString());			
		}

		public static void setMethodEnabled(ConnectionMethod.ConnectionMethodId methodId, boolean value)
		{
			String method = methodId.toString();
			String[] methods = getArray("connection_profile_enabled_methods", BuildConfig.DEFAULT_connection_profile_enabled_methods);
			// The list is a mutable copy, because Arrays.asList is fixed-size and cannot add or
			// remove entries.
			ArrayList<String> list = new ArrayList<String>(Arrays.asList(methods));
			
			// check if already set and set if needed
			if( value && !list.contains(method) )
			{
				list.add(method);
				setArray("connection_profile_enabled_methods", list.toArray(new String[0]));
			}
			else if (!value && list.contains(method))
			{
				// remove(Object) drops only the first matching entry, so if the stored array held
				// the same id twice, the method would still read as enabled.
				list.remove(method);
				setArray("connection_profile_enabled_methods", list.toArray(new String[0]));
			}
		}

		public static boolean getFallbackToGsm()
		{
			return getBoolean("connection_profile_fallback_to_gsm", true);
		}
		
		public static void setFallbackToGsm(boolean value)
		{
			setBoolean("connection_profile_fallback_to_gsm", value);
		}

		// GSM method
		public static boolean getGsmUseInRoaming()
		{
			return getBoolean("connection_profile_gsm_use_in_roaming", true);
		}
		
		public static void setGsmUseInRoaming(boolean value)
		{
			setBoolean("connection_profile_gsm_use_in_roaming", value);
		}		

		public static int getGsmMinSignalLevel()
		{
			// Defaults to 0 dBm, unlike the VPS threshold, which defaults to -95.
			return (int)getLong("connection_profile_gsm_min_signal_level_dbm", 0);
		}
		
		public static void setGsmMinSignalLevel(int value)
		{
			setLong("connection_profile_gsm_min_signal_level_dbm", value);
		}			

		// VCS method settings
		public static boolean getVcsUseInRoaming()
		{
			return getBoolean("connection_profile_vcs_use_in_roaming", true);
		}
		
		public static void setVcsUseInRoaming(boolean value)
		{
			setBoolean("connection_profile_vcs_use_in_roaming", value);
		}
				
		public static boolean getVcsUseGPRS()
		{
			return getBoolean("connection_profile_vcs_use_gprs", true);
		}
		
		public static void setVcsUseGPRS(boolean value)
		{
			setBoolean("connection_profile_vcs_use_gprs", value);
		}			

		public static boolean getVcsUseEDGE()
		{
			return getBoolean("connection_profile_vcs_use_edge", true);
		}
		
		public static void setVcsUseEDGE(boolean value)
		{
			setBoolean("connection_profile_vcs_use_edge", value);
		}
		
		// VPS method
		public static int getVpsMinSignalLevel()
		{
			return (int)getLong("connection_profile_vps_min_level_dbm", -95);
		}
		
		public static void setVpsMinSignalLevel(int value)
		{
			setLong("connection_profile_vps_min_level_dbm", value);
		}
		
		public static boolean getVpsUseInFlightMode()
		{
			return getBoolean("connection_profile_vps_use_in_flight_mode", true);
		}
		
		public static void setVpsUseInFlightMode(boolean value)
		{
			setBoolean("connection_profile_vps_use_in_flight_mode", value);
		}		

		// VoLTE method
		public static String[] getVolteAllowedLAC()
		{
			// Returned as stored strings, with no parsing or validation here.
			return getArray("connection_profile_volte_allowed_lac", BuildConfig.DEFAULT_connection_profile_volte_allowed_lac);
		}

		public static boolean getVolteUseInRoaming()
		{
			return getBoolean("connection_profile_volte_use_in_roaming", false);
		}	

		public static void setVolteUseInRoaming(boolean value)
		{
			setBoolean("connection_profile_volte_use_in_roaming", value);
		}
	}
}
