package fi.dormeza.vowifi.application.setupwizard;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import fi.dormeza.vowifi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ArrayAdapter} for {@link CountryInfo}.
 */
class CountryPickerCountryListAdapter extends ArrayAdapter<CountryInfo> {

	/**
	 * List of visible items. Actual content depends on supplied filter.
	 */
	private final List<CountryInfo> mVisibleItems = new ArrayList<>();

	/**
	 * Country information list.
	 */
    private final List<CountryInfo> mCountryInfoList;

	/**
	 * Context.
	 */
    private final Context mContext;

	private String mCurrentRegion = null;

	/**
	 * Single search filter, so a newer search supersedes a pending older one.
	 */
	private final Filter mSearchFilter = new SearchFilter();

    /**
	 * Creates new instance of {@link CountryPickerCountryListAdapter}.
	 *
	 * @param context Context
	 * @param countryInfoList Country information list
	 */
	CountryPickerCountryListAdapter(Context context, List<CountryInfo> countryInfoList) {
		// The base class gets the full list, but getCount, getItem and getView read mVisibleItems,
		// which is what is displayed.
		super(context, R.layout.country_picker_list_item, countryInfoList);

		mContext = context;
		mCountryInfoList = countryInfoList;
		mVisibleItems.addAll(mCountryInfoList);
	}

	public void setCurrentRegion(String currentRegion) {
		mCurrentRegion = currentRegion;
	}

	/**
	 * Searches the visible items, so before any filtering this is the index in the full sorted
	 * list. Returns -1 when the region is unset or not found. The match ignores case.
	 */
	public int getCurrentRegionPos() {
		int count = getCount();

		if (mCurrentRegion != null) {
			for (int i = 0; i < count; ++i) {
				CountryInfo cInfo = getItem(i);

				if (cInfo.getAreaCode().equalsIgnoreCase(mCurrentRegion)) {
					return i;
				}
			}
		}

		return -1;
	}

    @Override
    public int getCount() {
        return mVisibleItems.size();
    }

	@Override
    public CountryInfo getItem(int position) {
        return mVisibleItems.get(position);
    }

	@Override
    public long getItemId(int position) {
        // Ids are positions and change whenever the filter changes.
        return position;
    }

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		return getViewImpl(position, convertView, parent, R.layout.country_picker_list_item);
	}

	/**
	 * Implementation for {@link #getView(int, android.view.View, ViewGroup)}.
	 *
	 * @param position
     *            Position
	 * @param convertView
     *            Convert view
	 * @param parent
     *            Parent
	 * @param layoutId
     *            Layout Id
	 * @return View for the list row
     */
    private View getViewImpl(int position, View convertView, ViewGroup parent, int layoutId) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(layoutId, parent, false);
		}

		// Read from mVisibleItems to agree with getCount.
		final CountryInfo cInfo = mVisibleItems.get(position);
		TextView countryName = view.findViewById(R.id.country_name_textview);
        countryName.setText(cInfo.getCountryName());

        TextView altCountryName = view.findViewById(R.id.alternate_country_name_textview);
        if (cInfo.getAlternateCountryName() != null && cInfo.getAlternateCountryName().length() > 0) {
            altCountryName.setVisibility(View.VISIBLE);
            altCountryName.setText(cInfo.getAlternateCountryName());
        } else {
            altCountryName.setVisibility(View.GONE);
        }

		TextView countryCode = view.findViewById(R.id.country_code_textview);
		// Shown with a leading plus, e.g. "+358".
		countryCode.setText("+" + cInfo.getTelephonyCountryCode());

		// The activity's onItemClick reads the selected CountryInfo from this tag.
		view.setTag(cInfo);

		return view;
	}

	@NonNull
	@Override
	public Filter getFilter() {
		// The same filter on every call. It filters mCountryInfoList, not the visible rows,
		// so both narrowing and widening a search work.
		return mSearchFilter;
	}

	/**
	 * Implement search filter for search widget.
	 */
	private class SearchFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			List<CountryInfo> filteredResults = new ArrayList<>();

			for (CountryInfo item : mCountryInfoList) {
				if (item.isSearchMatch(constraint.toString())) {
					filteredResults.add(item);
				}
			}

			results.count = filteredResults.size();
			results.values = filteredResults;

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			mVisibleItems.clear();
			// performFiltering always supplies a list, so no matches gives an empty list and the
			// activity's empty view shows.
			if (results.values != null) {
				mVisibleItems.addAll((List<CountryInfo>) results.values);
				notifyDataSetChanged();
			} else {
				// Use the full list
				mVisibleItems.addAll(mCountryInfoList);
			}
		}
	}
}
