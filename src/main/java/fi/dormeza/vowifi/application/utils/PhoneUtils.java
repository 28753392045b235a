/*
 * Normalizes, checks and filters phone numbers with libphonenumber, using a region taken from the
 * SIM country or, on devices without telephony support, from the default locale.
 * getDefaultRegionCode feeds the formatting, validation and parsing methods. convertMsisdnAsNeeded
 * decides from the profile whether numbers are rewritten to E.164. isNumberIgnored tests numbers
 * against patterns from the profile.
 */
package fi.dormeza.vowifi.application.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.configuration.ProfileUtils;
import fi.dormeza.vowifi.application.engine.SimEngine;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Various phone number utilities
 */
public class PhoneUtils {

    /**
     * Returns an uppercase ISO country code, or an empty code when none is known; a telephony
     * device without a SIM country gets no locale fallback.
     */
    @NonNull
    private static String getDefaultRegionCode() {
        TelephonyManager mgr = (TelephonyManager) RcsApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = mgr.getSimCountryIso();
        if ((countryCode == null || countryCode.isEmpty()) && !SimEngine.hasTelephonySupport()) {
            countryCode = Locale.getDefault().getCountry();
        }

        // getSimCountryIso may give null on a telephony device, and this keeps the toUpperCase
        // call below from throwing.
        if (countryCode == null) {
            countryCode = "";
        }

        // Locale.ROOT keeps the result the same whatever the device language is.
        return countryCode.toUpperCase(Locale.ROOT);
    }

    @NonNull
    private static String formatNumberToInternational(@NonNull String number) {
        // Without a region, numbers that have no leading "+" cannot be resolved, so the input is
        // returned untouched.
        String regionCode = getDefaultRegionCode();
        if (regionCode.isEmpty()) {
            return number;
        }

        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            // Separators are stripped before parsing; for example, region "FI" with "040 123 4567"
            // parses "0401234567" and formats to "+358401234567".
            PhoneNumber phoneNumber = util.parse(PhoneNumberUtils.stripSeparators(number), regionCode);
            return util.format(phoneNumber, PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            Log.w(DTAG, "formatNumberToInternational " + e.getMessage());
        }

        // On a parse failure the original input, separators included, is returned.
        return number;
    }

    public static boolean isEmergencyNumber(String number) {
        return PhoneNumberUtils.isEmergencyNumber(number);
    }

    public static boolean isValidPhoneNumber(String number) {
        try {
            String regionCode = getDefaultRegionCode();
            PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse(number, regionCode);
            return PhoneNumberUtil.getInstance().isValidNumber(phoneNumber);
        } catch (NumberParseException e) {
            Log.w(DTAG, "isValidPhoneNumber " + e.getMessage());
        }

        return false;
    }

    /**
     * Splits a number into calling code and national number, e.g. "+358401234567" gives ("358",
     * "401234567"); any exception, including one caused by null input, gives null.
     */
    @Nullable
    public static Pair<String, String> parseNumber(@NonNull String number) {
        try {
            String regionCode = getDefaultRegionCode();
            PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse(number, regionCode);
            String contryCode = Integer.toString(phoneNumber.getCountryCode());
            // Converting from long means a national number's leading zero is not kept.
            String localNumber = Long.toString(phoneNumber.getNationalNumber());

            return new Pair<String, String>(contryCode, localNumber);
        } catch (Exception e) {
            Log.w(DTAG, "parseNumber " + e.getMessage());
        }
        return null;
    }

    /**
     * Formatting follows the profile's outgoing-number setting.
     */
    public static String convertMsisdnAsNeeded(String inputMsisdn) {
        return convertMsisdnAsNeeded(inputMsisdn, ProfileUtils.formatOutgoingNumber());
    }

    /**
     * When format is true the given list is changed in place and returned, so it must support set;
     * each element is converted by the profile-driven overload.
     */
    public static List<String> convertMsisdnsAsNeeded(List<String> msisdns, boolean format) {
        if (!format) {
            return msisdns;
        }

        for (int k = 0; k < msisdns.size(); k++) {
            msisdns.set(k, convertMsisdnAsNeeded(msisdns.get(k)));
        }
        return msisdns;
    }

    public static String convertMsisdnAsNeeded(String inputMsisdn, boolean format) {
        // Null input is returned as null, whatever the flag.
        if (format && inputMsisdn != null) {
            return formatNumberToInternational(inputMsisdn);
        }
        return inputMsisdn;
    }

    // tells if the given number (typically caller number in incoming calls) is ignored
    // by the patterns defined in profile
    public static boolean isNumberIgnored(String msisdn) {
        for (String pstr : ProfileUtils.getIgnorePatternsForNumbers()) {
            // Patterns are compiled on each call, and matches() requires the whole number to
            // match, not just a part of it.
            Pattern p = Pattern.compile(pstr);
            Matcher m = p.matcher(msisdn);
            if (m.matches()) {
                // found a match
                Log.e(DTAG, "isCallIgnored pattern " + pstr + " matches " + msisdn);
                return true;
            }
        }
        return false;
    }

    private static final String DTAG = "PhoneUtils";
}
