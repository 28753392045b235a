/*
 * RecyclerView adapter whose rows come from a SortedList ordered by the comparator the fragment
 * supplies. The SortedList callback turns each insert, remove, move and change into the matching
 * notify call, so the RecyclerView animates the differences. The fragment pushes new filtered
 * lists through replaceAll and selection flags through changeSelectionStatus. Item ids are the
 * contacts' ids.
 */
package fi.dormeza.vowifi.application.contactselection;

import android.support.annotation.NonNull;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.dormeza.vowifi.R;

import java.util.Comparator;
import java.util.List;

class ContactSelectAdapter extends RecyclerView.Adapter<ContactSelectViewHolder> {

    private final SortedList<ContactSelectModel> mSortedList;
    private final Comparator<ContactSelectModel> mComparator;


    ContactSelectAdapter(Comparator<ContactSelectModel> comparator){
        super();
        mSortedList = new SortedList<>(ContactSelectModel.class, new SortedList.Callback<ContactSelectModel>() {
            @Override
            public void onInserted(int position, int count) {
                notifyItemRangeInserted(position,count);
            }

            @Override
            public void onRemoved(int position, int count) {
                notifyItemRangeRemoved(position,count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                notifyItemMoved(fromPosition,toPosition);
            }

            @Override
            public void onChanged(int position, int count) {
                notifyItemRangeChanged(position,count);
            }

            @Override
            public int compare(ContactSelectModel a, ContactSelectModel b) {
                // Reads mComparator through the outer instance when called, because the field is
                // assigned only after the SortedList is built; compare runs only once items are
                // added.
                return ContactSelectAdapter.this.mComparator.compare(a,b);
            }

            @Override
            public boolean areContentsTheSame(ContactSelectModel oldItem, ContactSelectModel newItem) {
                // Contents count as equal when the model compareTo returns 0, meaning the same
                // display name, so a selection change is not caught here; changeSelectionStatus
                // notifies on its own.
                return oldItem.compareTo(newItem) == 0;
            }

            @Override
            public boolean areItemsTheSame(ContactSelectModel item1, ContactSelectModel item2) {
                // Identity only: a different model object for the same contact counts as a
                // different item.
                return item1 == item2;
            }
        });
        // Stable ids come from getItemId, the contact id of each row.
        setHasStableIds(true);
        mComparator = comparator;
    }

    @Override
    @NonNull
    public ContactSelectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact_select_list_item, parent, false);
        return new ContactSelectViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ContactSelectViewHolder holder, int position) {
        holder.setContact(mSortedList.get(position));
    }

    @Override
    public void onViewRecycled(@NonNull ContactSelectViewHolder holder) {
        holder.onRecycled();
    }

    @Override
    public long getItemId(int position){
        return mSortedList.get(position).getContact().getContactId();
    }

    @Override
    public int getItemCount() {
        return mSortedList.size();
    }

    /**
     * Runs as one batch so the RecyclerView gets combined notifications. It walks backwards so
     * removing an item does not shift the indexes still to be visited, and it drops every current
     * model not contained, by equals, in the new list. addAll then inserts the new models in
     * comparator order.
     */
    void replaceAll(List<ContactSelectModel> models){
        mSortedList.beginBatchedUpdates();
        for (int i = mSortedList.size()-1; i>=0; i--){
            final ContactSelectModel model = mSortedList.get(i);
            if(!models.contains(model)){
                mSortedList.remove(model);
            }
        }
        mSortedList.addAll(models);
        mSortedList.endBatchedUpdates();
    }

    /**
     * Sets the flag on the stored instance and notifies that row so the holder rebinds and redraws
     * its badge; a model not in the list is ignored.
     */
    void changeSelectionStatus(ContactSelectModel item, boolean nStatus){
        int idx = mSortedList.indexOf(item);
        if(idx >= 0) {
            mSortedList.get(idx).setSelectionStatus(nStatus);
            notifyItemChanged(idx);
        }
    }

    ContactSelectModel get(int pos){
        return mSortedList.get(pos);
    }
}
