/*
 * Lets a chat screen attach a photo, video, gallery item, document, location or contact to one
 * conversation. startFileSelection checks storage write permission and the download directory
 * (except for Location), then starts a capture or picker activity on the host activity, using the
 * Kind's value as request code. Results must come back through pickingIntentFinished, and
 * permission results through handlePermissionsRequest. Picked URIs are copied into the download
 * directory (contacts exported as vCard) on AsyncTask threads, and sendFile then hands the path to
 * the conversation chosen by setConversationId. The camera output URI survives activity recreation
 * through onSaveInstanceState and the constructor's bundle.
 */
package fi.dormeza.vowifi.application.messaging;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import fi.dormeza.rcssdk.RcsConversation;
import fi.dormeza.rcssdk.utils.RcsMimeUtils;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.configuration.FeatureUtils;
import fi.dormeza.vowifi.application.contacthandling.CapabilityEngine;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.application.map.LocationPickActivity;
import fi.dormeza.vowifi.application.utils.AlertUtils;
import fi.dormeza.vowifi.application.utils.FileUtils;
import fi.dormeza.vowifi.application.utils.Permissions;

import java.io.File;

class FileTransferAdapter
{
	private static final String DLOG_TAG = "FileTransferAdapter";
	private final Activity mActivity;
	private final boolean mHasCamera;
	/**
	 * Added to a Kind value to form its permission request code, so those codes (10000 to 10005)
	 * differ from the activity request codes 0 to 5.
	 */
	private static final int FTA_WRITE_PERMISSION_BASE = 10000;
	private static final String KEY_SAVED_URI = "fi.rcshub.vowifimessaging.ft.lastsaveduri";

	// saved/restored uri of the last media file captured
	private Uri mLastCapturedMediaFileUri = null;
	/**
	 * Database id of the target conversation. It is -1 until setConversationId is called, and it
	 * is looked up again on every capture and send.
	 */
	private int mConversationId;

	/* package */ enum Kind
	{
		/**
		 * These numbers serve as request codes and are matched back by fromInt, which returns the
		 * first match, so they must stay distinct.
		 */
		Photo(0), Video(1), Gallery(2), Document(3), Location(4), Contact(5);

		private final int mValue;

        Kind(int value)
        {
			mValue = value;
		}

		/* package */ int getValue()
		{
			return mValue;
		}

		/* package */ int getPermissionRequest()
		{
			// For example, Contact (5) gives 10005.
			return mValue + FTA_WRITE_PERMISSION_BASE;
		}

		/**
		 * Linear search over all values; a number with no matching Kind, such as 6 or -1, gives
		 * null.
		 */
		public static Kind fromInt(int i)
		{
			for(Kind kind : Kind.values()) {
				if( kind.getValue() == i ) {
					return kind;
				}
        	}
        
           	return null;
		}
	}

	/**
	 * Copies the content behind one URI into the download directory off the UI thread, then sends
	 * the copy on the UI thread. A null path makes sendFile show the failure dialog.
	 */
	private class FileSelectionWorkerTask extends AsyncTask<Uri, Void, String> 
	{
		/**
		 * Read when the task object is created, on the thread that creates it.
		 */
		private final String mWorkingDir = Useragent.getDownloadPath();

		@Override
		protected String doInBackground(Uri... params) 
		{
			return FileUtils.copyToWorkingDirectory(mActivity.getContentResolver(), mWorkingDir, params[0]);
		}

		@Override
		protected void onPostExecute(String filePath) 
		{
			sendFile(filePath);
		}
	}

	/**
	 * Resolves a picked contact to its lookup key and display name and writes its vCard into the
	 * download directory. The result is then sent like any file.
	 */
	private class VCardExportWorkerTask extends AsyncTask<Uri, Void, String>
	{
		private final String mWorkingDir = Useragent.getDownloadPath();

		@Override
		protected String doInBackground(Uri... params) 
		{
			// With no download path there is nowhere to write the vCard. Returning null ends in
			// the failure dialog.
			if(mWorkingDir == null) {
				return null;
			}

			final Uri contactUri = params[0];
	        String filePath = null;
			
			Log.d(DLOG_TAG, "VCardExportWorkerTask.doInBackground contactUri: " + contactUri.toString());
			Cursor contact = mActivity.getContentResolver().query(contactUri, null, null, null, null);
			// A cursor that is null or empty leaves filePath null; the cursor is closed on
			// every path.
			try {
			if(contact != null && contact.moveToFirst()) {
				String key = contact.getString(contact.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
				String name = contact.getString(contact.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				Log.d(DLOG_TAG, "VCardExportWorkerTask.doInBackground key: " + key + " name: " + name);
	
                // The vCard URI is the lookup key appended as a path segment to the contacts vCard
                // base URI.
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, key);
                contact.close();
                filePath = FileUtils.createVCardFile(mActivity, uri, mWorkingDir, name);
            } else {
            	Log.e(DLOG_TAG, "VCardExportWorkerTask.doInBackground else taken!");
            }
			} finally {
				if(contact != null) {
					contact.close();
				}
			}

            return filePath;
		}

		@Override
		protected void onPostExecute(String filePath) 
		{
			Log.d(DLOG_TAG, "VCardExportWorkerTask.onPostExecute filePath: " + filePath);
			sendFile(filePath);
		}
	}

	/*package*/ FileTransferAdapter(Activity activity, @Nullable Bundle savedData) 
	{
		mActivity = activity;
		mConversationId = -1;
		// Checked once here; getSupported reports Photo and Video from this flag.
		mHasCamera = mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);

		// Restores a pending capture URI after activity recreation, so a camera result that
		// reaches the new instance can still find its file.
		if(savedData != null && savedData.containsKey(KEY_SAVED_URI)) {
			mLastCapturedMediaFileUri = savedData.getParcelable(KEY_SAVED_URI);
		}
	}

	/*package*/ void onSaveInstanceState(Bundle outState)
	{
		// Only a pending capture is saved; otherwise the key is absent and the constructor leaves
		// the field null.
		if(mLastCapturedMediaFileUri != null) {
			outState.putParcelable(KEY_SAVED_URI, mLastCapturedMediaFileUri);
		}
	}

	public void setConversationId(int id) 
	{
		mConversationId = id;
	}

	public void startFileSelection(Kind kind) 
	{
		Intent picking_intent = null;

		// Location writes no file, so it skips both storage checks. Without write permission the
		// request goes out with code kind+10000 and selection stops; handlePermissionsRequest
		// restarts it once permission is granted.
		if((kind != Kind.Location) && (Permissions.hasWritePermissions() == false)) {
			ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, kind.getPermissionRequest());
			return;
		}

		// Captured media, copied files and vCards all go into the download directory, so selection
		// stops if that directory can't be ensured.
		if((kind != Kind.Location) && (Useragent.ensureDownloadDirectory() == false)) {
			Log.e(DLOG_TAG, "startFileSelection ensuring download directory failed");
			return;
		}

		switch(kind) {
			case Photo:
			case Video:
				// captureMediaFile starts its own activity, so picking_intent stays null and
				// nothing is started below.
				captureMediaFile(kind);
				break;
			case Gallery:
				picking_intent = new Intent(Intent.ACTION_GET_CONTENT);
				picking_intent.addCategory(Intent.CATEGORY_OPENABLE);
				picking_intent.setType("image/*");
				// The extra widens the single image type to images and videos for pickers that
				// honour it.
				picking_intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
				break;
			case Document:
				picking_intent = new Intent(Intent.ACTION_GET_CONTENT);
				picking_intent.addCategory(Intent.CATEGORY_OPENABLE);
				picking_intent.setType("*/*");
				break;
			case Location:
				picking_intent = new Intent(mActivity, LocationPickActivity.class);
				break;
			case Contact:
				picking_intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				break;
			default:
				Log.e(DLOG_TAG, "startFileSelection reached default with " + kind);
				break;
		}

		if(picking_intent != null) {
			// The request code is the plain Kind value, for example Contact gives 5.
			mActivity.startActivityForResult(picking_intent, kind.getValue());
		}
	}

	/**
	 * Only Photo and Video depend on the device; each other kind reports true.
	 */
	public boolean getSupported(Kind kind)
	{
		boolean ret = false;

		switch(kind) {
			case Photo:
				ret = mHasCamera;
				break;
			case Video:
				ret = mHasCamera;
				break;
			case Gallery:
				ret = true;
				break;
			case Document:
				ret = true;
				break;
			case Location:
				ret = true;
				break;
			case Contact:
				ret = true;
				break;
			default:
				Log.e(DLOG_TAG, "getSupported reached default with " + kind);
				break;
		}

		return ret;
	}

	public void pickingIntentFinished(Kind kindOfIntent, Intent pickingIntent) 
	{
		switch(kindOfIntent) {
			case Photo:
			case Video:
				Uri file_URI = pickingIntent != null ? pickingIntent.getData() : null;
				if(file_URI == null) {
					// The capture result may carry no URI when an output URI was given,
					// so fall back to the cached one
					Log.d(DLOG_TAG, "pickingIntentFinished using cached URI");
					file_URI = mLastCapturedMediaFileUri;
					// Cleared so a later result cannot reuse the same captured file.
					mLastCapturedMediaFileUri = null;
				}
				if(file_URI == null) {
					Log.e(DLOG_TAG, "pickingIntentFinished URI is still null");
					showFileTransferFailedDialog();
					return;
				}

				// Let the media scanner pick up the captured file
				Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				scanIntent.setData(file_URI);
				mActivity.sendBroadcast(scanIntent);

				Log.d(DLOG_TAG, "pickingIntentFinished for Photo/Video, file URI: " + file_URI);
				FileSelectionWorkerTask file_task_media = new FileSelectionWorkerTask();
				file_task_media.execute(file_URI);
				break;
			case Gallery:
			case Document:
				// The picked URI is copied into the download directory before sending, rather than
				// sent directly.
				Uri selected_file = pickingIntent.getData();
				Log.d(DLOG_TAG, "pickingIntentFinished for Gallery/Document, selected URI: " + selected_file);
				FileSelectionWorkerTask file_task_doc = new FileSelectionWorkerTask();
				file_task_doc.execute(selected_file);
				break;
			case Location:
				Log.d(DLOG_TAG, "pickingIntentFinished for Location");
				// Missing extras give 0.0 coordinates and a null address; sendLocation then labels
				// the location with a default string.
				double lat = pickingIntent.getDoubleExtra("fi.rcshub.vowifimessaginglocation.picked.latitude", 0.0);
				double lon = pickingIntent.getDoubleExtra("fi.rcshub.vowifimessaginglocation.picked.longitude", 0.0);
				String add = pickingIntent.getStringExtra("fi.rcshub.vowifimessaginglocation.picked.address");
				sendLocation(lat, lon, add);
				break;
			case Contact:
				Uri selectedContact = pickingIntent.getData();
				Log.d(DLOG_TAG, "pickingIntentFinished for Contact, URI: " + selectedContact);
				VCardExportWorkerTask vcard_task = new VCardExportWorkerTask();
				vcard_task.execute(selectedContact);
				break;
			default:
				Log.e(DLOG_TAG, "pickingIntentFinished reached default with " + kindOfIntent);
				break;
		}
	}

	public void handlePermissionsRequest(int requestCode, int[] grantResults) 
	{
		// Removes the base, for example 10003 gives 3, which is Document. A code outside 10000 to
		// 10005 gives null and is only logged.
		Kind request = Kind.fromInt(requestCode - FTA_WRITE_PERMISSION_BASE);
		if(request != null) {
			// Only one permission is requested, so the first result decides. On grant the same
			// selection is retried from the start.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startFileSelection(request);

			} else {
				Log.w(DLOG_TAG, "handlePermissionsRequest Write NOT GRANTED for " + request);
			}

		} else {
			Log.w(DLOG_TAG, "handlePermissionsRequest unknown request code: " + requestCode);
		}
	}

	private void captureMediaFile(Kind kind) 
	{
		if(kind != Kind.Photo && kind != Kind.Video) {
			Log.e(DLOG_TAG, "captureMediaFile kind not supported " + kind);
			return;
		}

		// Cleared first so a failure below leaves no stale URI from an earlier capture.
		mLastCapturedMediaFileUri = null;
		Intent intent = new Intent( kind == Kind.Photo ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE );
		// Whether the conversation uses MMS decides the size limit passed to the camera and the
		// video quality.
		boolean mms_in_use = CapabilityEngine.getInstance().conversationUsesMms(Useragent.getUseragent().mDatabase.getConversationWithDatabaseId(mConversationId));
		long size = FeatureUtils.getMaxFiletransferSize(mms_in_use);
		intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, size);

		if(kind == Kind.Video) {
			// In MediaStore's video quality extra, 0 means low quality and 1 means high.
			int video_quality = mms_in_use ? 0 : 1;
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, video_quality);
		}

		Uri cnt_uri = kind == Kind.Photo ? android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI :
				android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		// Inserts an empty media row to get a content URI for the camera to write into. The URI is
		// kept because the result intent may carry no data.
		mLastCapturedMediaFileUri = mActivity.getContentResolver().insert(cnt_uri, new ContentValues());
		Log.d(DLOG_TAG, "captureMediaFile last URI: " + mLastCapturedMediaFileUri);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mLastCapturedMediaFileUri);

		mActivity.startActivityForResult(intent, kind.getValue());
	}

	private void sendFile(String filePath)
	{
        if(filePath == null) {
        	Log.e(DLOG_TAG, "sendFile filePath is NULL");
			showFileTransferFailedDialog();
        	return;
        }

		// The conversation is looked up at send time, so it follows the current mConversationId.
		RcsConversation conversation = Useragent.getUseragent().mDatabase.getConversationWithDatabaseId(mConversationId);
		if(conversation == null) {
			Log.e(DLOG_TAG, "sendFile conversation is NULL");
			showFileTransferFailedDialog();
			return;
		}

		int err = conversation.sendFile(filePath, RcsMimeUtils.guessMimeType(filePath));
		// 1: maximum file transfer size exceeded, 0: success
        if(err == 1) {
			// Only the file's name, not its full path, goes into the dialog title.
			File file = new File(filePath);
        	showFileTransferMaxSizeExceededDialog(file.getName());
        } else if(err != 0) { 
			showFileTransferFailedDialog();
		}
		Log.d(DLOG_TAG, "sendFile return code is " + err);
	}

	private void sendLocation(double lat, double lon, @Nullable String address)
	{
		Log.d(DLOG_TAG, "sendLocation lat: " + lat + " lon: " + lon + " address: " + address);
		RcsConversation conversation = Useragent.getUseragent().mDatabase.getConversationWithDatabaseId(mConversationId);
		if(conversation == null) {
			Log.e(DLOG_TAG, "sendLocation NULL conversation");
			showFileTransferFailedDialog();
			return;
		}
		// altitude is sent as zero
		boolean ok = conversation.sendLocationAsIm(address != null ? address : mActivity.getString(R.string.msg_message_location), lat, lon, 0.0);
        if(!ok) {
			showFileTransferFailedDialog();
        }
	}

	private void showFileTransferMaxSizeExceededDialog(String fileName)
	{
		String title = mActivity.getString(R.string.msg_ft_error_cannot_send_file_dlg_title, fileName);
		final AlertDialog.Builder builder = AlertUtils.getBuilder(mActivity, title);
		builder.setMessage(R.string.msg_ft_max_size_sending_dlg_content);
		builder.setPositiveButton(R.string.label_ok, null);
		builder.create().show();
	}

	private void showFileTransferFailedDialog()
	{
		final AlertDialog.Builder builder = AlertUtils.getBuilder(mActivity, R.string.msg_ft_transfer_failed_dlg_title, R.string.msg_ft_notification_sending_failed, false);
		builder.setPositiveButton(R.string.label_ok, null);
		builder.create().show();
	}
}
