/*
 * Drives a name-or-number entry field and a button that toggles it between a phone keypad and a
 * text keyboard. Text edits are forwarded to an optional listener, and a switch of mode notifies
 * it, changes the button icon and input type, and restarts the input method. The state starts as
 * STATE_INVALID, so the owner calls setInputButtonState once to pick an initial mode; until then a
 * click selects the dialer.
 */
package fi.dormeza.vowifi.application.contacthandling;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.utils.AbstractTextWatcher;

public class ContactInputHandler {
	private static final String DLOG_TAG= "ContactInputHandler";
	public enum InputState {
		STATE_INVALID,
		STATE_DIALER,
		STATE_KEYPAD
	}
	public interface OnInputChangedListener {
		void onInputChanged(String input);
		void onInputTypeChanged();
	}

	/**
	 * An optional leading plus followed by digits; the empty string also matches.
	 */
	private static final String PHONENO_LIKE= "^[+]{0,1}[0-9]*$";

	private InputState mInputState= InputState.STATE_INVALID;
	private final AppCompatEditText mInputEditor;
	private final AppCompatImageView mInputTypeButton;
	private final Context mContext;
	private OnInputChangedListener mListener= null;


	public ContactInputHandler(@NonNull Context ctx, @NonNull View rootView) {
		mContext= ctx;
		mInputEditor= rootView.findViewById(R.id.input_contact_select_name_number);
		mInputTypeButton= rootView.findViewById(R.id.btn_contact_select_inputtype);

		mInputEditor.addTextChangedListener(new AbstractTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length()>0 && s.charAt(s.length()-1)=='\n') {
					// A trailing newline clears the input without notifying the listener
					clearInput();
				} else {
					final String input = mInputEditor.getText().toString();
					if (mListener!=null) {
						mListener.onInputChanged(input);
					}
				}
			}
		});
		mInputTypeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(DLOG_TAG,"onClick InputType current state: "+mInputState);
				// Any state other than dialer, including the initial invalid one, switches to the
				// dialer.
				if (mInputState==InputState.STATE_DIALER) {
					setInputButtonState(InputState.STATE_KEYPAD);
				} else {
					setInputButtonState(InputState.STATE_DIALER);
				}
			}
		});
	}
	public void setInputButtonState(InputState newState) {
		Log.d(DLOG_TAG,"setInputButtonState state: "+newState+" current: "+mInputState);
		// Invalid or unchanged requests are only logged, so no listener call or input restart
		// happens.
		if (newState== InputState.STATE_INVALID) {
			Log.e(DLOG_TAG,"setInputButtonState Invalid state!");
		} else if (mInputState==newState) {
			Log.e(DLOG_TAG,"setInputButtonState requested state already active!");
		} else {
			mInputState=newState;
			if (mInputState==InputState.STATE_DIALER) {
				// The button shows the icon of the mode it switches to, a keyboard while the
				// keypad is active.
				mInputTypeButton.setImageResource(R.drawable.ic_keyboard_black_24dp);
				mInputEditor.setRawInputType(InputType.TYPE_CLASS_PHONE);
			} else {
				mInputTypeButton.setImageResource(R.drawable.ic_dialpad_black_24dp);
				mInputEditor.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
			}
			// The listener hears of the new type before restartInput may clear the text.
			if (mListener!=null) {
				mListener.onInputTypeChanged();
			}
			restartInput();
		}
	}
	public void setListener(@Nullable OnInputChangedListener l) {
		mListener= l;
	}

	public InputState getInputState() {
		return mInputState;
	}
	public String getInputText() {
		return mInputEditor.getText().toString();
	}

	/**
	 * Setting the text fires the watcher, so the listener receives an empty input, also when a
	 * trailing newline triggered this clear.
	 */
	public void clearInput() {
		mInputEditor.setText("");
	}


	private void restartInput() {
		InputMethodManager mgr= (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (mgr!=null) {
			// Text that is not number-like, e.g. "ann", is cleared on either switch while "+35840"
			// is kept; with no input method manager nothing is cleared or restarted.
			if (!getInputText().matches(PHONENO_LIKE)) {
				mInputEditor.setText("");
			}
			mgr.restartInput(mInputEditor);
		}
	}

}
