/*
 * Shows the user agent's log entries in a ListView and keeps the adapter in step with the log
 * dataset's callbacks. The host activity must implement IRecentListObserver, which onAttach
 * checks. onViewCreated copies the current entries into the adapter, subscribes to changes and
 * tells the host if any entries exist. Additions and updates also notify the host, but removals do
 * not. onDestroy destroys the dataset.
 */
package fi.dormeza.vowifi.application.recents;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import fi.dormeza.rcssdk.RcsLogDataset;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.engine.Useragent;

public class RecentsFragment extends Fragment implements RcsLogDataset.IRcsLogDataset {

	interface IRecentListObserver {
		void logItemsChanged();
	};

	private static final String DTAG = "RecentsFragment";


	/**
	 * Stays null when no user agent exists, and then no dataset callbacks are registered.
	 */
	private RcsLogDataset mLogDataset = null;

	private IRecentListObserver mListener;

	private RecentsListAdapter mRecentsListAdapter;


	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		Log.d(DTAG, "onCreateView");
		return inflater.inflate(R.layout.recents_fragment, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		Log.d(DTAG, "onViewCreated");
		ListView logList = view.findViewById(R.id.id_logs_list_view);
		mRecentsListAdapter = new RecentsListAdapter(getActivity(), R.layout.recents_list_item);
		logList.setAdapter(mRecentsListAdapter);

		registerForContextMenu(logList);

		RcsUseragent useragent = Useragent.getUseragent();
		if (useragent != null) {
			mLogDataset = useragent.mDatabase.getLogDataset();
			// Entries are added in dataset order, so adapter positions match dataset indexes;
			// onEntryRemoved relies on this.
			int lc = mLogDataset.itemCount();
			for (int i = 0; i < lc; i++)
				mRecentsListAdapter.add(mLogDataset.item(i));
			mLogDataset.addListener(this);
			// An empty log leaves the host uninformed, so its first-use prompt stays.
			if (lc != 0) mListener.logItemsChanged();
		}
	}

	@Override
	public void onDestroy() {
		Log.d(DTAG, "onDestroy");
		super.onDestroy();
		// Releases the dataset obtained in onViewCreated; skipped when no user agent was
		// available.
		if (mLogDataset != null) mLogDataset.destroy();
	}

	@Override
	public void onAttach(Context context) {
		Log.d(DTAG, "onAttach");
		super.onAttach(context);
		// Fails at attach time with a clear message rather than on the first callback.
		if (!(context instanceof IRecentListObserver)) {
			throw new RuntimeException(context.toString()
					+ " must implement IRecentListObserver");
		}
		mListener = (IRecentListObserver) context;
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item's order value is passed as the list position; if the adapter does not handle
		// the click, the default handling runs.
		return mRecentsListAdapter.handleContextMenuClick(item.getOrder(), item.getItemId()) || super.onContextItemSelected(item);
	}

	@Override
	public void onEntryAdded(int index) {
		mRecentsListAdapter.add(mLogDataset.item(index));
		mListener.logItemsChanged();
	}

	@Override
	public void onEntryRemoved(int index) {
		// Removes by adapter position, which equals the dataset index only while the two lists
		// stay aligned; the host is not notified.
		mRecentsListAdapter.remove(mRecentsListAdapter.getItem(index));
	}

	@Override
	public void onEntryUpdated(int index) {
		// Redraws the list without replacing the entry, then notifies the host.
		mRecentsListAdapter.notifyDataSetChanged();
		mListener.logItemsChanged();
	}

}
