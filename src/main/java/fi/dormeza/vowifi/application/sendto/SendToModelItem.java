/*
 * One picker row: a type code, an index into the model's source list or a negative section code
 * for separators, and a selection flag.
 */
package fi.dormeza.vowifi.application.sendto;

class SendToModelItem {	
	static final int ITEM_TYPE_CONVERSATION = 2;
	static final int ITEM_TYPE_CONTACT = 3;
	
	static final int ITEM_TYPE_SEPARATOR = 1;
	
	static final int MODEL_IDX_CONVERSATION = -100;
	static final int MODEL_IDX_CONTACT = MODEL_IDX_CONVERSATION - 1;
	
	boolean mSelected;
	final int mIndexInModel;
	final int mTypeId;
	
	SendToModelItem(int idx, int typ) {
		mSelected = false;
		mIndexInModel = idx;
		mTypeId = typ;
	}

	void changeSelectionStatus() {
		mSelected = mSelected ^ true;
	}
}
