package fi.dormeza.vowifi.application.setupwizard;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import fi.dormeza.vowifi.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Country picker. Although this is an activity we use it with
 * {@link Activity#startActivityForResult(Intent, int)} to pick a country. Result
 * is available in OnActivityResult() method with {@link #SELECTION_RESULT}
 * intent extra.
 */
public class CountryPickerActivity extends AppCompatActivity
		implements AdapterView.OnItemClickListener {
	private static final String DTAG = "CountryPickerActivity";

    /**
     * Intent extra containing the auto-detected current region as a 2-letter region code.
     * <p>
     * The Country Picker activity initially scrolls to the item that corresponds to this code.
     */
    public static final String EXTRA_CURRENT_REGION = "current_region";

    /**
     * Activity result intent extra containing the result CountryInfo.
     * Accessible in onActivityResult()
     */
    public static final String SELECTION_RESULT = "selection_result";
    /**
	 * List of countries and the country information.
	 */
    private final List<CountryInfo> mCountryInfoList = new ArrayList<>();

	/**
	 * {@link CountryInfo} list adapter for the {@link ListView}
	 */
    private CountryPickerCountryListAdapter mListAdapter = null;

	/**
	 * {@link ListView} for the country information.
	 */
    private ListView mCountryListView = null;

	/**
	 * {@link PhoneNumberUtil} instance.
	 */
    private PhoneNumberUtil mPhoneNumberUtil;

	/**
	 * Initialization
	 *
	 * @param savedInstanceState Instance state
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(DTAG, "onCreate");
        super.onCreate(savedInstanceState);

		setContentView(R.layout.country_picker_activity);

        Toolbar tb = findViewById(R.id.country_picker_toolbar);
        setSupportActionBar(tb);

		mPhoneNumberUtil = PhoneNumberUtil.getInstance();

		// If the extra is absent, currentRegion is null and the list is not scrolled.
		createCountryList(getIntent().getStringExtra(EXTRA_CURRENT_REGION));
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.country_code_selector_menu, menu);

        // Getting the instance of Action menuItem and searchManager
		MenuItem searchItem = menu.findItem(R.id.action_search);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		SearchView searchView = null;
		if (searchItem != null) {
			searchView = (SearchView) searchItem.getActionView();
		}

		if (searchView != null) {
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		}

		if (searchView != null) {
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					// EMPTY
					return false;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					// Each keystroke filters the full list again through the adapter's Filter,
					// which runs asynchronously.
					filter(newText);
					return false;
				}
			});
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The up button behaves like back, so the activity finishes without setting a
				// result.
				onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Create country information list and fill {@link #mCountryInfoList} list.
	 */
    private void createCountryList(String currentRegion) {
		// mCountryListView is assigned only later in this method, so the set-up runs once.
		if (mCountryListView != null) {
			// Set-up has already been done
			return;
		}

		Locale[] locales = Locale.getAvailableLocales();
		List<String> isoCountryCodes = Arrays.asList(Locale.getISOCountries());
		Set<String> regions = mPhoneNumberUtil.getSupportedRegions();

		String default_lang = Locale.getDefault().getLanguage();

		// Only regions that libphonenumber supports and that are also ISO country codes get a row.
		// The rest are logged and skipped.
		for (String regionCode: regions) {
			if (isoCountryCodes.contains(regionCode)) {
				CountryInfo cInfo = new CountryInfo();

				// The dial code is stored as a string, e.g. region "US" gives "1".
				cInfo.setTelephonyCountryCode(
						String.valueOf(mPhoneNumberUtil.getCountryCodeForRegion(regionCode)));
				cInfo.setAreaCode(regionCode);

				// A locale with an empty language is used only to name the region.
				Locale locale = new Locale("", regionCode);
				cInfo.setCountryName(locale.getDisplayCountry());

				// For each installed locale of this country, adds the country's name in that
				// locale's language plus the ISO3 code. The ISO3 code is repeated once per
				// matching locale.
				for (Locale l: locales) {
					if (l.getCountry().equalsIgnoreCase(regionCode)) {
						cInfo.getKeywords().add(locale.getDisplayCountry(l));
						cInfo.getKeywords().add(locale.getISO3Country());
					}
				}

				// The US English name is added as the alternate only when the device language is
				// not English. An English device of any region gets no alternate.
				if (!default_lang.equals(Locale.US.getLanguage())) {
					cInfo.setAlternateCountryName(locale.getDisplayCountry(Locale.US));
				}

				Log.d(DTAG, "Adding " + cInfo.getCountryName());

				mCountryInfoList.add(cInfo);
			} else {
				Log.d(DTAG, "Missing locale info for " + regionCode);
			}
		}

        // Sorted by the device locale's collation. The adapter shows this order, and
        // currentRegionPos indexes into it.
        Collections.sort(mCountryInfoList, new CustomComparator());

        mCountryListView = findViewById(R.id.country_listview);
		mCountryListView.setEmptyView(findViewById(R.id.no_results_textview));

		mListAdapter = new CountryPickerCountryListAdapter(this, mCountryInfoList);

		// Must be set before getCurrentRegionPos, which returns -1 while this is null.
		mListAdapter.setCurrentRegion(currentRegion);

		mCountryListView.setAdapter(mListAdapter);
        mCountryListView.setFastScrollEnabled(true);

		int currentRegionPos = mListAdapter.getCurrentRegionPos();
		if (currentRegionPos > -1) {
			mCountryListView.setSelection(currentRegionPos);
		}

		mCountryListView.setOnItemClickListener(this);
	}

	/**
	 * Filter the list with given search string.
	 *
	 * @param searchText Search string.
	 */
	private void filter(String searchText) {
		mListAdapter.getFilter().filter(searchText);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
	 * .AdapterView , android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		// The tag holds the row's CountryInfo, set in getViewImpl, so the result follows the
		// filtered rows rather than position.
		intent.putExtra(SELECTION_RESULT, (CountryInfo) view.getTag());
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Comparator to Sort CountryInfo with country names
	 */
	private class CustomComparator implements Comparator<CountryInfo> {

		private final Collator mCollator;

		/**
		 * Create custom comparator instance.
		 */
		CustomComparator() {
			mCollator = Collator.getInstance(Locale.getDefault());
		}

		/*
		 * (non-Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(CountryInfo cInfo1, CountryInfo cInfo2) {
			// Null items or null names compare as equal.
			if (cInfo1 != null && cInfo2 != null && cInfo1.getCountryName() != null
					&& cInfo2.getCountryName() != null) {
				return mCollator.compare(cInfo1.getCountryName(), cInfo2.getCountryName());
			}

			return 0;
		}
	}
}
