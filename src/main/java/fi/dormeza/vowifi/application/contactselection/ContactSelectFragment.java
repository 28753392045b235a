/*
 * Shows the contact list for selection and filters it by search text. All contacts are loaded once
 * into mValues as models; each filter builds a sublist of those same objects and hands it to the
 * adapter. The activity drives it through updateSearchQuery, setSelected, deselectSelectAll and
 * listItemClicked, and selection flags are written both through the adapter and on the model.
 */
package fi.dormeza.vowifi.application.contactselection;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.contacthandling.ContactAccess;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ContactSelectFragment extends Fragment {

    /**
     * Delegates to the model's compareTo, which orders rows by display name.
     */
    private static final Comparator<ContactSelectModel> CONTACT_COMPARATOR = new Comparator<ContactSelectModel>() {
        @Override
        public int compare(ContactSelectModel a, ContactSelectModel b){
            return a.compareTo(b);
        }
    };

    private RecyclerView mRecyclerView;
    private ContactSelectAdapter mAdapter;
    private List<ContactSelectModel> mValues;
    /**
     * Kept lowercased; starting empty means a first empty query does not refilter.
     */
    private String mCurrentQuery = new String();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_select_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The layout's root view is itself the RecyclerView.
        mRecyclerView = (RecyclerView) view;
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mValues = ContactSelectModel.getModelArray(
                ContactAccess.getInstance().getContacts(false)
        );
        mAdapter = new ContactSelectAdapter(CONTACT_COMPARATOR);
        mRecyclerView.setAdapter(mAdapter);
        // The adapter starts out with every contact.
        mAdapter.replaceAll(mValues);
    }

    void deselectSelectAll(){
        // Only models flagged as selected are touched; each is cleared through the adapter so its
        // row redraws.
        for (ContactSelectModel csm : mValues) {
            if(csm.getSelectionStatus()) {
                mAdapter.changeSelectionStatus(csm, false);
                csm.setSelectionStatus(false);
            }
        }
    }

    void setSelected(ContactSelectModel item, boolean isSelected){
        mAdapter.changeSelectionStatus(item, isSelected);
        item.setSelectionStatus(isSelected);
    }

    void updateSearchQuery(String query) {
        // Queries are compared lowercased, so going from "Ann" to "ann" does no refilter, but the
        // list still scrolls to the top. An empty query restores all contacts; otherwise a contact
        // is kept when its match string contains the query.
        if(!mCurrentQuery.equals(query.toLowerCase())) {
            mCurrentQuery = query.toLowerCase();
            final List<ContactSelectModel> filteredValues = new ArrayList<>();
            if (mCurrentQuery.isEmpty()) {
                filteredValues.addAll(mValues);
            } else {
                for (ContactSelectModel item : mValues) {
                    if (item.matchesToString(mCurrentQuery)) {
                        filteredValues.add(item);
                    }
                }
            }
            mAdapter.replaceAll(filteredValues);
        }
        mRecyclerView.scrollToPosition(0);
    }

    ContactSelectModel listItemClicked(View v){
        int pos = mRecyclerView.getChildAdapterPosition(v);
        // NO_POSITION means the view is not bound to an adapter item, so the caller gets null.
        if (pos == RecyclerView.NO_POSITION) {
            return null;
        }
        return mAdapter.get(pos);
    }
}
