/*
 * Builds the rows of a send-to picker from the message log and the contact list, and tracks which
 * rows are selected. buildModel must run first: it fills mModelItems, the rows now shown, and
 * mAllItems, the full set of row objects. filterModel rebuilds the shown rows for a search term
 * from those same row objects and returns a DiffUtil result for the adapter. Position getters read
 * the shown rows, while the selection count and collectSelectedItems read all rows, so a selection
 * hidden by a filter still counts.
 */
package fi.dormeza.vowifi.application.sendto;

import android.content.Context;
import android.support.v7.util.DiffUtil;
import android.util.Log;

import fi.dormeza.rcssdk.RcsConversation;
import fi.dormeza.rcssdk.RcsLogDataset;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.contacthandling.Contact;
import fi.dormeza.vowifi.application.contacthandling.ContactAccess;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.application.utils.ConversationUtils;
import fi.dormeza.vowifi.application.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.List;

class SendToModel {
	private static final String DLOG_TAG = "SendToModel";
	
	/**
	 * Rows now shown, conversations section first and then contacts; null until buildModel runs,
	 * so size() and the getters need buildModel first.
	 */
	private List<SendToModelItem> mModelItems = null;
	
	// Every row as buildModel made it; a filter shows these same rows, so a selection outlasts it.
	private final List<SendToModelItem> mAllItems = new ArrayList<>();
	
	/**
	 * Last term given to filterModel; it starts empty, so a first call with an empty term changes
	 * nothing and returns null.
	 */
	private String mCurrentSearchString = new String();
	
	private final List<Contact> mContacts;
	
	private final RcsLogDataset mLogs;
	
	SendToModel() {
		mContacts = ContactAccess.getInstance().getContacts(true);
		
		mLogs = Useragent.getUseragent().mDatabase.getLogDataset();
	}
	
	/**
	 * Toggles the shown row at pos and reports whether pos was inside the shown list; the flag
	 * lives on the shared row object, so it survives later filtering.
	 */
	boolean changeSelectionStatus(int pos) {
		if (pos < mModelItems.size()) {
			mModelItems.get(pos).changeSelectionStatus();
			
			return true;
		} else {
			Log.e(DLOG_TAG, "changeSelectionStatus index " + pos + "out of bounds, size: " +
					mModelItems.size());
		}
		
		return false;
	}
	
	/**
	 * Walks every built row, not just the shown ones, in build order: conversations first, then
	 * contacts. Separator rows fall through both type checks even if toggled.
	 */
	ArrayList<RcsConversation> collectSelectedItems() {
		ArrayList<RcsConversation> convos = new ArrayList<RcsConversation>();
		
		for (SendToModelItem m : mAllItems) {
			if (m.mSelected == true) {
				if (m.mTypeId == SendToModelItem.ITEM_TYPE_CONVERSATION) {
					convos.add(mLogs.item(m.mIndexInModel).getConversation());
				} else if (m.mTypeId == SendToModelItem.ITEM_TYPE_CONTACT) {
					// A contact becomes its one-to-one conversation, looked up by its number after
					// PhoneUtils converts it.
					String int_msisdn = PhoneUtils
							.convertMsisdnAsNeeded(mContacts.get(m.mIndexInModel).getMsisdn());
					RcsConversation c = Useragent.getUseragent().mDatabase
							.getOneToOneConversation(int_msisdn);
					
					convos.add(c);
				}
			}
		}
		
		return convos;
	}
	
	int getSelectedItemCount() {
		int ret = 0;
		
		for (SendToModelItem i : mAllItems) {
			if (i.mSelected) {
				++ret;
			}
		}
		
		return ret;
	}
	
	SendToModelItem get(int pos) {
		if (pos < mModelItems.size()) {
			return mModelItems.get(pos);
		} else {
			Log.e(DLOG_TAG, "get index " + pos + "out of bounds, size: "
					+ mModelItems.size());
		}
		
		return null;
	}
	
	int getType(int pos) {
		if (pos < mModelItems.size()) {
			return mModelItems.get(pos).mTypeId;
		} else {
			Log.e(DLOG_TAG, "getType index " + pos + "out of bounds, size: "
					+ mModelItems.size());
		}
		
		// 0 matches none of the row type constants, which start at 1.
		return 0;
	}
	
	int size() {
		return mModelItems.size();
	}
	
	@SuppressWarnings("unchecked")
	<T> T getModelItem(Context context, int pos) {
		SendToModelItem mapped_item = get(pos);
		
		if (mapped_item == null) {
			Log.e(DLOG_TAG, "getModelItem index out of bounds");
			return null;
		}
		
		switch (mapped_item.mTypeId) {
		case SendToModelItem.ITEM_TYPE_SEPARATOR:
			String heading = null;
			
			switch (mapped_item.mIndexInModel) {
			case SendToModelItem.MODEL_IDX_CONTACT:
				heading =
						context.getString(R.string.label_send_to_contacts);
				break;
			case SendToModelItem.MODEL_IDX_CONVERSATION:
				heading =
						context.getString(R.string.label_send_to_conversations);
				break;
			default:
				Log.e(DLOG_TAG, "getModelItem unknown index for SEPARATOR: "
						+ mapped_item.mIndexInModel);
			}

			return (T) heading;
		case SendToModelItem.ITEM_TYPE_CONTACT:
			return (T) mContacts.get(mapped_item.mIndexInModel);
		case SendToModelItem.ITEM_TYPE_CONVERSATION:
			return (T) mLogs.item(mapped_item.mIndexInModel);
		default:
			Log.e(DLOG_TAG, "getModelItem unknown type: " + mapped_item.mTypeId
					+ " pos: " + pos);
		}
		
		return null;
	}
	
	void buildModel() {
		Log.d(DLOG_TAG, "buildModel");

		// Both lists are built unfiltered, so every log entry and every contact gets a row.
		mModelItems = getLogItems(null);
		mModelItems.addAll(getContactItems(null));
		mAllItems.addAll(mModelItems);
	}
	
	DiffUtil.DiffResult filterModel(String searchTerm) {
		Log.d(DLOG_TAG, "filterModel - " + searchTerm);
		
		// Returns null, meaning no change, before buildModel or when the term repeats.
		if (mModelItems == null || mCurrentSearchString.equals(searchTerm)) {
			Log.d(DLOG_TAG, "filterModel current model is null");
			return null;
		}
		
		mCurrentSearchString = searchTerm;
		
		ArrayList<SendToModelItem> filtered_items;

		// An empty term becomes a null filter, so every row comes back. Each row found is then
		// swapped for the built row that it stands for, which keeps its selection.
		filtered_items = getLogItems(searchTerm.isEmpty() ? null : searchTerm);
		filtered_items.addAll(getContactItems(searchTerm.isEmpty() ? null :
				searchTerm));
		for (int i = 0; i < filtered_items.size(); ++i) {
			SendToModelItem found = filtered_items.get(i);
			for (SendToModelItem built : mAllItems) {
				if (built.mTypeId == found.mTypeId && built.mIndexInModel == found.mIndexInModel) {
					filtered_items.set(i, built);
				}
			}
		}
		
		// The diff compares the old shown rows with the new ones, so it must run before
		// mModelItems is replaced.
		SendToItemDiffCallback callback = new SendToItemDiffCallback(
				mModelItems, filtered_items);
		DiffUtil.DiffResult result = DiffUtil.calculateDiff(callback);
		
		mModelItems.clear();
		mModelItems = filtered_items;
		
		return result;
	}
	
	/**
	 * Makes one conversation row per log entry whose search string contains filter, with k as the
	 * row's index into mLogs. With 3 entries of which 2 match, the result is a separator and 2
	 * rows; with none matching it is empty, with no separator.
	 */
	private ArrayList<SendToModelItem> getLogItems(String filter) {
		ArrayList<SendToModelItem> log_items = new ArrayList<>();
		
		int lc = mLogs.itemCount();
		
		for (int k = 0; k < lc; ++k) {
			RcsLogDataset.RcsLogEntry et = mLogs.item(k);
			
			if (filter == null) {
				log_items.add(new SendToModelItem(k, SendToModelItem.ITEM_TYPE_CONVERSATION));
			} else {
				String search_term = ConversationUtils.getSearchString(et, mContacts);
				
				if (search_term.contains(filter)) {
					log_items.add(new SendToModelItem(k,
							SendToModelItem.ITEM_TYPE_CONVERSATION));
				}
			}
		}
		
		// Has at least one log item, add separator
		if (!log_items.isEmpty()) {
			log_items.add(0, new SendToModelItem(SendToModelItem.MODEL_IDX_CONVERSATION,
					SendToModelItem.ITEM_TYPE_SEPARATOR));
		}
		
		return log_items;
	}
	
	/**
	 * Works like getLogItems for contacts, testing each contact's match string; its separator uses
	 * MODEL_IDX_CONTACT so it differs from the conversations one.
	 */
	private ArrayList<SendToModelItem> getContactItems(String filter) {
		ArrayList<SendToModelItem> contact_items = new ArrayList<>();
		
		int cc = mContacts.size();
		
		for (int k = 0; k < cc; ++k) {
			if (filter == null) {
				contact_items.add(new SendToModelItem(k,
						SendToModelItem.ITEM_TYPE_CONTACT));
			} else {
				String search_term = mContacts.get(k).getMatchString();
				
				if (search_term.contains(filter)) {
					contact_items.add(new SendToModelItem(k, 
							SendToModelItem.ITEM_TYPE_CONTACT));
				}
			}
		}
		
		if (!contact_items.isEmpty()) {
			contact_items.add(0, new SendToModelItem(
					SendToModelItem.MODEL_IDX_CONTACT,
					SendToModelItem.ITEM_TYPE_SEPARATOR));
		}
		
		return contact_items;
	}
}
