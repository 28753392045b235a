package fi.dormeza.vowifi.application.setupwizard;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Country information.
 */
public class CountryInfo implements Parcelable {
	private String mAreaCode;
	private String mTelephonyCountryCode;
	private String mCountryName;
	private String mAlternateCountryName;
	private List<String> mKeywords = new ArrayList<>();

	/**
	 * Create an empty country information instance; values are filled in with
	 * the setters.
	 */
	CountryInfo() {
		// EMPTY
	}

	/**
	 * Create country information from Parcel.
	 * 
	 * @param in
	 *            Parcel
	 */
	private CountryInfo(Parcel in) {
		// Read order must match writeToParcel exactly: area code, telephony code, name, alternate
		// name, keywords.
		mAreaCode = in.readString();
		mTelephonyCountryCode = in.readString();
		mCountryName = in.readString();
		mAlternateCountryName = in.readString();
		mKeywords = in.createStringArrayList();
	}

	/**
	 * Get area code.
	 * 
	 * @return Area code
	 */
	public String getAreaCode() {
		return mAreaCode;
	}

	/**
	 * Set area code.
	 * 
	 * @param areaCode
	 *            Area code
	 */
	public void setAreaCode(String areaCode) {
		mAreaCode = areaCode;
	}

	/**
	 * Get telephony country code.
	 * 
	 * @return Telephony country code
	 */
	public String getTelephonyCountryCode() {
		return mTelephonyCountryCode;
	}

	/**
	 * Set telephony country code.
	 * 
	 * @param countryCode
	 *            Telephony country code
	 */
	public void setTelephonyCountryCode(String countryCode) {
		mTelephonyCountryCode = countryCode;
	}

	/**
	 * Get country name.
	 * 
	 * @return Country name
	 */
	public String getCountryName() {
		return mCountryName;
	}

	/**
	 * Set country name.
	 * 
	 * @param countryName
	 *            Country name
	 */
	public void setCountryName(String countryName) {
		mCountryName = countryName;
	}

	/**
	 * Get alternate country name in case default name is not US English.
	 * 
	 * @return Alternate country name
	 */
	public String getAlternateCountryName() {
		return mAlternateCountryName;
	}

	/**
	 * Set alternate country name.
	 * 
	 * @param alternateCountryName
	 *            Alternate country name
	 */
	public void setAlternateCountryName(String alternateCountryName) {
		mAlternateCountryName = alternateCountryName;
	}

	/**
	 * Get keywords to use for this country, for example in search.
	 * 
	 * @return Keywords
	 */
	public List<String> getKeywords() {
		// Returns the live list, not a copy. CountryPickerActivity adds keywords through it.
		return mKeywords;
	}

	/**
	 * Check if given search phrase matches any of the keywords.
	 *
	 * @param searchPhrase Search phrase
	 * @return Phrase matches
	 */
	public boolean isSearchMatch(String searchPhrase) {
		// Matches if any word starts with the phrase. For example, "uni" matches "United Kingdom"
		// and "35" matches telephony code "358". An empty phrase matches every country. Area code,
		// telephony code and country name must be non-null.
		final String keyword = searchPhrase.toLowerCase(Locale.getDefault());
		List<String> allKeywords = new ArrayList<>();

		allKeywords.add(mAreaCode.toLowerCase(Locale.getDefault()));
		// The telephony code is digits, so it is not lowercased.
		allKeywords.add(mTelephonyCountryCode);

		// Names are split on single spaces, so each word can match on its own prefix.
		allKeywords.addAll(Arrays.asList(mCountryName.toLowerCase(Locale.getDefault()).split(" ")));

		if (mAlternateCountryName != null && mAlternateCountryName.length() > 0) {
			allKeywords.addAll(Arrays.asList(mAlternateCountryName.toLowerCase(Locale.getDefault())
					.split(" ")));
		}
		
		for (String keyword_combined: mKeywords) {
			String[] ks = keyword_combined.toLowerCase(Locale.getDefault()).split(" ");
			
			allKeywords.addAll(Arrays.asList(ks));
		}

		for (String word : allKeywords) {
			if (word.startsWith(keyword)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Implementation of {@link Parcelable} interface.
	 */
	public static final Parcelable.Creator<CountryInfo> CREATOR = new Creator<CountryInfo>() {
		public CountryInfo createFromParcel(Parcel in) {
			return new CountryInfo(in);
		}
		
		public CountryInfo[] newArray(int size) {
			return new CountryInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Implementation of {@link Parcelable} interface.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the parcel format; keep it in step with the Parcel constructor.
		dest.writeString(mAreaCode);
		dest.writeString(mTelephonyCountryCode);
		dest.writeString(mCountryName);
		dest.writeString(mAlternateCountryName);
		dest.writeStringList(mKeywords);
	}
}
