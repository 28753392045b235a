/*
 * Lets DiffUtil compare the old and new SendToModelItem lists when the model is filtered.
 */
package fi.dormeza.vowifi.application.sendto;

import android.support.v7.util.DiffUtil;

import java.util.List;

class SendToItemDiffCallback extends DiffUtil.Callback {
    private final List<SendToModelItem> mOldList;
    private final List<SendToModelItem> mNewList;

    SendToItemDiffCallback(List<SendToModelItem> oldList, List<SendToModelItem> newList) {
        mOldList = oldList;
        mNewList = newList;
    }

    @Override
    public int getOldListSize() {
        return mOldList.size();
    }

    @Override
    public int getNewListSize() {
        return mNewList.size();
    }

    /**
     * Identity is the item's type plus its index in the full model, so a row keeps its identity
     * while filtering hides or reveals others.
     */
    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        SendToModelItem old_item = mOldList.get(oldItemPosition);
        SendToModelItem new_item = mNewList.get(newItemPosition);
        return old_item.mTypeId == new_item.mTypeId
                && old_item.mIndexInModel == new_item.mIndexInModel;
    }

    /**
     * Contents also compare the selection flag, so a row whose selection differs is redrawn rather
     * than treated as moved.
     */
    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        SendToModelItem old_item = mOldList.get(oldItemPosition);
        SendToModelItem new_item = mNewList.get(newItemPosition);
        return old_item.mTypeId == new_item.mTypeId
                && old_item.mIndexInModel == new_item.mIndexInModel
                && old_item.mSelected == new_item.mSelected;
    }
}
