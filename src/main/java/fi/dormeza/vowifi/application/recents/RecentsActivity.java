/*
 * Hosts the recents list fragment with a toolbar and options menu. On first use it shows a
 * tap-target prompt pointing at the new-conversation control until a conversation exists. An
 * intent whose EXIT extra is true closes the activity instead, both at creation, where the layout
 * is then skipped, and in onNewIntent. The fragment reports log changes through logItemsChanged,
 * and the first report saves the first-conversation flag in settings, dismisses the prompt and
 * rebuilds the menu. The prompt is dismissed in onPause and shown again in onResume while the flag
 * is still false.
 */
package fi.dormeza.vowifi.application.recents;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.MainActivity;
import fi.dormeza.vowifi.application.configuration.ApplicationSettings;
import fi.dormeza.vowifi.application.contactselection.ContactSelectActivity;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class RecentsActivity extends AppCompatActivity implements RecentsFragment.IRecentListObserver {


	private static final String DTAG = "RecentsActivity";

	private RecentsFragment mFragment;
	/**
	 * Null means no prompt is showing; handleTapTargetPrompt uses this to avoid stacking prompts.
	 */
	private MaterialTapTargetPrompt mTapTargetPrompt = null;

	// False for first time use
	private boolean mFirstConversationCreated = ApplicationSettings.getFirstConversationCreated();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(DTAG, "onCreate");
		super.onCreate(savedInstanceState);
		// When the EXIT extra closes the activity, no layout is set and mFragment stays null.
		if (handleIntent(getIntent())) {

			setContentView(R.layout.recents_activity);

			mFragment = (RecentsFragment) getSupportFragmentManager().findFragmentById(R.id.recents_fragment);

			setSupportActionBar(findViewById(R.id.messaging_toolbar));
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);

			handleTapTargetPrompt();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(DTAG, "onNewIntent");
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onPause() {
		Log.d(DTAG, "onPause");
		super.onPause();
		if (mTapTargetPrompt != null) {
			mTapTargetPrompt.dismiss();
			mTapTargetPrompt = null;
		}
	}

	@Override
	protected void onResume() {
		Log.d(DTAG, "onResume");
		super.onResume();
		// onResume also follows onCreate; the null check in handleTapTargetPrompt keeps a second
		// prompt from being shown.
		handleTapTargetPrompt();
	}

	private boolean handleIntent(Intent intent) {
		// Missing extra counts as false. On Lollipop and later finishAndRemoveTask also removes
		// the task from the recent-apps list.
		if (intent.getBooleanExtra("EXIT", false)) {
			Log.d("RecentsActivity", "Closing activity");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				finishAndRemoveTask();
			else
				finish();
			return false;
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.messaging_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Opens MainActivity with CLEAR_TOP and SINGLE_TOP, so an existing instance is reused and
		// activities above it are closed; the call still falls through to super.
		if (item.getItemId() == R.id.menu_main_settings) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}


		return super.onOptionsItemSelected(item);
	}

	/**
	 * Uses the same CLEAR_TOP and SINGLE_TOP flags to bring an existing contact picker forward
	 * rather than stacking a new one.
	 */
	public void onClickNewConversation(View v) {
		Intent intent = new Intent(this, ContactSelectActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	@Override
	public void logItemsChanged() {
		// Acts only on the first change; later notifications from the fragment are ignored.
		if (mFirstConversationCreated == false) {
			ApplicationSettings.setFirstConversationCreated(true);
			mFirstConversationCreated = true;
			handleTapTargetPrompt();
			invalidateOptionsMenu();
		}
	}

	private void handleTapTargetPrompt() {
		// Shows the prompt only while no conversation exists and none is showing, and dismisses it
		// once one exists. Auto-dismiss and auto-finish are off, so the prompt stays until this
		// code or onPause dismisses it.
		if (!mFirstConversationCreated && mTapTargetPrompt == null) {
			mTapTargetPrompt =
					new MaterialTapTargetPrompt.Builder(RecentsActivity.this)
							.setTarget(findViewById(R.id.new_conversation))
							.setPrimaryText(R.string.first_time_create_conversation_primary)
							.setPrimaryTextColour(ContextCompat.getColor(this, R.color.text_toolbar_primary))
							.setSecondaryText(R.string.first_time_create_conversation_secondary)
							.setSecondaryTextColour(ContextCompat.getColor(this, R.color.text_toolbar_primary))
							.setAutoDismiss(false)
							.setAutoFinish(false)
							.setBackgroundColour(ContextCompat.getColor(this, R.color.primary))
							.show();
		} else if (mFirstConversationCreated && mTapTargetPrompt != null) {
			mTapTargetPrompt.dismiss();
			mTapTargetPrompt = null;
		}
	}


}
