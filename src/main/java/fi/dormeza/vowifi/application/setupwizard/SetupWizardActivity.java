/*
 * Runs a multi-step activation wizard whose content comes from Model.getPage(). Each refresh reads
 * the current SetupWizardPage and, by its mode, shows or hides the title, description, images and
 * buttons, plus one input group: phone number, PIN/password or manual configuration. Text watchers
 * re-run isInputValid on every edit, which enables the primary button and writes the composed
 * value into the static data field that page actions read back through getData(). A button press
 * either posts the button's Runnable on the handler, or starts its intent for a result and posts
 * the action once that result arrives. The static show, close and closeSetupwizard methods bring
 * the wizard forward or tear it down through flagged intents that checkExitIntent handles.
 */
package fi.dormeza.vowifi.application.setupwizard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.MainActivity;
import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.configuration.ApplicationSettings;
import fi.dormeza.vowifi.application.configuration.ConfigUtils;
import fi.dormeza.vowifi.application.engine.Model;
import fi.dormeza.vowifi.application.recents.RecentsActivity;
import fi.dormeza.vowifi.application.setupwizard.SetupWizardPage.SetupWizardMode;
import fi.dormeza.vowifi.application.utils.AbstractTextWatcher;
import fi.dormeza.vowifi.application.utils.PhoneUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Setup wizard for VoWifi configuration / activation.
 */
public class SetupWizardActivity extends AppCompatActivity {
    private static final String DTAG = "SetupWizardActivity";
    /**
     * Bundle keys shared by onSaveInstanceState and loadState, which keep the country code, local
     * number and selected region ISO across activity recreation.
     */
    private static final String KEY_MSISDN_COUNTRY_CODE = "msisdnCountryCode";
    private static final String KEY_MSISDN_EXTENSION = "msisdnExtension";
    private static final String KEY_SELECTED_COUNTRY_ISO = "msisdnSelectedCountryIso";

    /**
     * Static so that show() can tell whether a wizard is on screen without an instance;
     * refreshPage sets it from Model.getPage(), and the click handlers and onActivityResult read
     * it.
     */
    private static SetupWizardPage currentPage = null;
    /**
     * Both fixed request codes sit below 100, the first code handed to button intents, so they
     * never collide with keys in activeButtons.
     */
    private final int SELECT_COUNTRY_ACTIVITY_REQUEST_CODE = 1;
    private final int TUTORIAL_ACTIVITY_REQUEST_CODE = 2;
    /**
     * Holds the value composed by isInputValid from the visible fields, or null when the fields
     * are incomplete; it is static so page actions can fetch it through getData().
     */
    private static String data;
    /**
     * Maps the request code of each intent started by performButtonAction to its button, so
     * onActivityResult can post that button's action when the started activity returns; each entry
     * is removed once handled.
     */
    private final SparseArray<SetupWizardPage.SetupWizardButton> activeButtons = new SparseArray<SetupWizardPage.SetupWizardButton>();
    /**
     * Countdown for WAITING pages; it is non-null only while running and is reset by
     * cancelCountDown.
     */
    private CountDownTimer countDownTimer = null;

    /**
     * Next request code for a button intent, incremented after each start so every pending intent
     * gets its own code, e.g. 100 for the first and 101 for the second.
     */
    private int nextButtonIndex = 100;
    /**
     * Created with the activity, so button actions and page onRefresh runnables run on the thread
     * that built it.
     */
    private final Handler mHandler = new Handler();


    /**
     * Bring Wizard on top
     */
    public static void show() {
        Context context = RcsApplication.getContext();
        SetupWizardPage page = Model.getPage();

        // Nothing to do when no wizard is showing and the model has no page to display.
        if (currentPage == null && page == null) {
            Log.d(DTAG, "No need to wakeup UI");
            return;
        }

        // The main and recents activities are sent an EXIT extra first so their existing instances
        // close, and the wizard is started last so it ends up on top; NEW_TASK is required because
        // the application context is not an activity.
        if (page != null) {
            Intent intent_queue = new Intent(context, MainActivity.class);
            intent_queue.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent_queue.putExtra("EXIT", true);
            context.startActivity(intent_queue);
            Intent intent_recents = new Intent(context, RecentsActivity.class);
            intent_recents.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent_recents.putExtra("EXIT", true);
            // A failure to reach the recents activity is swallowed so the wizard itself is still
            // launched.
            try {
                context.startActivity(intent_recents);
            } catch (Exception e) {
                // ignored
            }
            // Then show setupwizard topmost
            Intent intent = new Intent(context, SetupWizardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
        } else {
            // The model has no page, but a wizard may still be open; it is closed without marking
            // the client deactivated.
            closeSetupwizard(); // closes a wizard that is still open
        }
    }

    /**
     * Kill setup wizard and deactivate client
     */
    public static void close() {
        // Unlike the path through show(), this also marks the client deactivated; the back key
        // comes here.
        closeSetupwizard();
        Log.d(DTAG, "Wizard closed -> set to deactivated");
        ApplicationSettings.setClientDeactivated(true);
    }

    private static void closeSetupwizard() {
        // With CLEAR_TOP and SINGLE_TOP, a running wizard receives this intent in onNewIntent;
        // otherwise a fresh instance starts and finishes at once in onCreate. HIDE also removes
        // the task on API 21 and later.
        Context context = RcsApplication.getContext();
        Intent intent = new Intent(context, SetupWizardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("EXIT", true);
        intent.putExtra("HIDE", true);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(DTAG, "onCreate");
        super.onCreate(savedInstanceState);
        // An exit intent finishes the activity before the layout is inflated, so none of the setup
        // below runs.
        if (checkExitIntent(getIntent())) {
            return;
        }

        setContentView(R.layout.setup_wizard_activity);

        // Restored state refills the country and number fields; on first creation the country
        // comes from the locked code or the SIM. refreshPage at the end may still overwrite the
        // number with the page's stored data.
        if (savedInstanceState != null) {
            Log.d(DTAG, "onCreate - loadState");
            loadState(savedInstanceState);
        } else {
            initDefaults();
        }

        // Country code input functionality
        EditText edit = findViewById(R.id.country_code_edit_text);
        // A locked country code hides the picker button and makes the code field non-focusable,
        // and that field gets no watcher, so the code cannot change from the UI.
        if (ConfigUtils.lockedAcCountryCode().length() != 0) {
            //country code is locked to certain value
            //make country selection button invisible
            Button btn = findViewById(R.id.country_name_button);
            btn.setVisibility(View.GONE);
            edit.setFocusable(false);
        } else {
            edit.addTextChangedListener(msisdnCountryCodeTextWatcher);
        }

        edit = findViewById(R.id.msisdn_edit_text);
        // Every input field shares the same watcher and editor listener, so any edit re-validates
        // and the Done key submits.
        edit.addTextChangedListener(textWatcher);
        edit.setOnEditorActionListener(onEditorDone);

        // PIN / password code input functionality
        edit = findViewById(R.id.password_edittext);
        edit.addTextChangedListener(textWatcher);
        edit.setOnEditorActionListener(onEditorDone);

        // Autoconfiguration url input functionality
        edit = findViewById(R.id.autoconf_url_edittext);
        // The URL field is shown only when configuration allows it, and only then does it get
        // listeners.
        if (ConfigUtils.showAutoConfigurationUrlInput()) {
            edit.setVisibility(View.VISIBLE);
            edit.addTextChangedListener(textWatcher);
            edit.setOnEditorActionListener(onEditorDone);
        } else {
            edit.setVisibility(View.GONE);
        }

        final View fileNameView = findViewById(R.id.autoconf_file_edittext_layout);
        if (ConfigUtils.showAutoConfigurationFilenameInput()) {
            fileNameView.setVisibility(View.VISIBLE);
            // Autoconfiguration file name input functionality
            edit = findViewById(R.id.autoconf_file_edittext);
            edit.addTextChangedListener(textWatcher);
            edit.setOnEditorActionListener(onEditorDone);
            TextView filenameDesc = findViewById(R.id.autoconf_file_edittext_description);

            // The description names the root path that entered file names are resolved against;
            // isInputValid prefixes the path to the name.
            String rootPathDescription = getString(R.string.activation_config_man_filename_description, ConfigUtils.autoconfigFileRootPath());
            filenameDesc.setText(rootPathDescription);
        } else {
            fileNameView.setVisibility(View.GONE);
        }
        // Draws whatever page the model currently holds.
        refreshPage();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(DTAG, "New INTENT received");
        super.onNewIntent(intent);
        if (checkExitIntent(intent)) {
            return;
        }
        refreshPage();
    }

    private boolean checkExitIntent(Intent intent) {
        // Returns true after finishing the activity when the intent carries EXIT; the countdown is
        // cancelled so no tick reaches the finishing activity.
        if (intent.getBooleanExtra("EXIT", false)) {
            Log.d(DTAG, "Closing setup wizard");
            if (intent.getBooleanExtra("HIDE", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                finish();
            }
            cancelCountDown();
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        Log.d(DTAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so its callbacks do not run after destruction.
        cancelCountDown();
        super.onDestroy();
    }

    private void loadState(Bundle savedInstanceState) {
        // Runs before onCreate attaches the watchers, so setting text here neither resolves a
        // country nor re-validates.
        EditText edit = findViewById(R.id.country_code_edit_text);
        edit.setText(savedInstanceState.getString(KEY_MSISDN_COUNTRY_CODE));

        edit = findViewById(R.id.msisdn_edit_text);
        edit.setText(savedInstanceState.getString(KEY_MSISDN_EXTENSION));

        // The region ISO was saved from the button's tag; a Locale with an empty language and this
        // region gives the localized country name.
        String region = savedInstanceState.getString(KEY_SELECTED_COUNTRY_ISO, "");
        if (region != null && !region.isEmpty()) {
            Locale locale = new Locale("", region);
            Button btn = findViewById(R.id.country_name_button);
            btn.setText(locale.getDisplayCountry());
            btn.setTag(region);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        EditText edit = findViewById(R.id.country_code_edit_text);
        outState.putString(KEY_MSISDN_COUNTRY_CODE, edit.getText().toString());

        edit = findViewById(R.id.msisdn_edit_text);
        outState.putString(KEY_MSISDN_EXTENSION, edit.getText().toString());

        Button btn = findViewById(R.id.country_name_button);
        // The tag is null when no country was resolved; the key is then left out and loadState
        // falls back to an empty region.
        if (btn.getTag() != null) {
            outState.putString(KEY_SELECTED_COUNTRY_ISO, (String)btn.getTag());
        }
    }

    private void initDefaults() {
        // The locked code is parsed as an int, and setSelectedCountry derives the region from it
        // through libphonenumber.
        if (ConfigUtils.lockedAcCountryCode().length() > 0) {
            setSelectedCountry(Integer.valueOf(ConfigUtils.lockedAcCountryCode()), null);
        } else {
            // Otherwise the SIM country ISO is upper-cased to match libphonenumber region codes,
            // e.g. "fi" becomes "FI" and gives 358. A code of 0 means the region is unknown, and
            // then nothing is preselected.
            TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                PhoneNumberUtil pnutils = PhoneNumberUtil.getInstance();
                int countryCodeInt = pnutils.getCountryCodeForRegion(tm.getSimCountryIso().toUpperCase(Locale.US));
                if (countryCodeInt > 0) {
                    setSelectedCountry(countryCodeInt, tm.getSimCountryIso().toUpperCase(Locale.US));
                }
            }
        }
    }

    /**
     * Shows the button only when it has both an action and a non-empty title, so a button with
     * only an intent stays hidden. The background colour follows the style, with the primary
     * colour as the fallback.
     */
    private void setupButton(final int id, final SetupWizardPage.SetupWizardButton button) {
        final Button btn = findViewById(id);

        String title = null;
        if (button != null && button.action != null) {
            title = button.title;
        }

        if (title != null && !title.isEmpty()) {
            btn.setVisibility(View.VISIBLE);
            btn.setText(title);
            if (button.style == SetupWizardPage.SetupWizardButton.STYLE_POSITIVE) {
                btn.setBackgroundColor(ContextCompat.getColor(this, R.color.positive_button_background));
            } else if (button.style == SetupWizardPage.SetupWizardButton.STYLE_NEGATIVE) {
                btn.setBackgroundColor(ContextCompat.getColor(this, R.color.negative_button_background));
            } else {
                btn.setBackgroundColor(ContextCompat.getColor(this, R.color.primary));
            }
        } else {
            btn.setVisibility(View.GONE);
        }
    }

    /**
     * Same visibility rule as setupButton, applied to an action-button row: the container view is
     * toggled, the title goes to its inner text view, and no styling is applied.
     */
    private void setupActionButton(final int viewId, final int textId, final SetupWizardPage.SetupWizardButton button) {
        View view = findViewById(viewId);
        TextView textView = findViewById(textId);

        String title = null;
        if (button != null && button.action != null) {
            title = button.title;
        }

        if (title != null && !title.isEmpty()) {
            view.setVisibility(View.VISIBLE);
            textView.setText(title);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Renders the HTML markup allowed in page titles and descriptions; the flags overload exists
     * from API 24, and older versions use the single-argument form.
     */
    private static SpannableString decodeString(final String from) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new SpannableString(Html.fromHtml(from, Html.FROM_HTML_MODE_LEGACY));
        }

        return new SpannableString(Html.fromHtml(from));
    }

    private void refreshPage() {
        // Any open keyboard is dismissed before the layout switches to a new page.
        hideKeyboard();
        currentPage = Model.getPage();
        // A null page means the wizard has nothing more to show, so it finishes the same way
        // checkExitIntent does.
        if (currentPage == null) {
            Log.d(DTAG, "Go: Page is set to NULL, => finishAndRemoveTask()");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                finish();
            }
            cancelCountDown();
            return;
        }

        // TUTORIAL pages are handed to TutorialActivity and the rest of the layout is left as it
        // was; onActivityResult maps its result to the primary or secondary action.
        if (currentPage.mode == SetupWizardMode.TUTORIAL) {
            Intent tutorial_int = new Intent(this, TutorialActivity.class);
            tutorial_int.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(tutorial_int, TUTORIAL_ACTIVITY_REQUEST_CODE);
            return;
        }

        // These helpers all read currentPage, so they must run after it is assigned above.
        setupBackground();
        setupHeader();
        setupFooter();
        setupSpinner();

        TextView title = findViewById(R.id.title_textview);
        if (!TextUtils.isEmpty(currentPage.title)) {
            title.setVisibility(View.VISIBLE);
            title.setText(decodeString(currentPage.title));
            // SPLASH pages use the tutorial text colour for the title and description.
            if (currentPage.mode == SetupWizardMode.SPLASH) {
                title.setTextColor(ContextCompat.getColor(this, R.color.setup_wizard_tutorial_text));
            } else {
                title.setTextColor(ContextCompat.getColor(this, R.color.setup_wizard_title_color));
            }
        } else {
            title.setVisibility(View.GONE);
        }

        TextView description = findViewById(R.id.description_textview);
        if (!TextUtils.isEmpty(currentPage.description)) {
            description.setVisibility(View.VISIBLE);
            SpannableString text = decodeString(currentPage.description);
            // Web URLs in the description are turned into spans, and LinkMovementMethod makes them
            // tappable.
            Linkify.addLinks(text, Linkify.WEB_URLS);
            description.setText(text);
            description.setMovementMethod(LinkMovementMethod.getInstance());
            if (currentPage.mode == SetupWizardMode.SPLASH) {
                description.setTextColor(ContextCompat.getColor(this, R.color.setup_wizard_tutorial_text));
            } else {
                description.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            }
        } else {
            description.setText(null);
            description.setVisibility(View.GONE);
        }

        ImageView image = findViewById(R.id.image);
        ImageView logo = findViewById(R.id.logo);

        // On SPLASH pages the page image goes into the logo view; other modes use the large image
        // view.
        if (currentPage.mode == SetupWizardMode.SPLASH) {
            image.setVisibility(View.GONE);
            if (currentPage.image != 0) {
                logo.setVisibility(View.VISIBLE);
                logo.setImageResource(currentPage.image);
            } else {
                logo.setVisibility(View.GONE);
            }
        } else {
            logo.setVisibility(View.GONE);
            if (currentPage.image != 0) {
                image.setVisibility(View.VISIBLE);
                image.setImageResource(currentPage.image);

                // Caps the image at 60% of the display height, e.g. 1920 px tall gives a 1152 px
                // maximum.
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                double height = size.y;
                image.setMaxHeight((int) (height * 0.6));
            } else {
                image.setVisibility(View.GONE);
            }
        }

        setupButton(R.id.primary_button, currentPage.primaryButton);
        setupButton(R.id.secondary_button, currentPage.secondaryButton);

        setupActionButton(R.id.actionButton1, R.id.actionButtonText1, currentPage.actionButton1);
        setupActionButton(R.id.actionButton2, R.id.actionButtonText2, currentPage.actionButton2);

        View msisdnView = findViewById(R.id.msisdn_input_layout);
        if (currentPage.mode == SetupWizardMode.MSISDN) {
            msisdnView.setVisibility(View.VISIBLE);
        } else {
            msisdnView.setVisibility(View.GONE);
        }

        View pinView = findViewById(R.id.pin_input_layout);
        // PIN and PASSWORD pages share one input layout and differ only in the input type set
        // below.
        if (currentPage.mode == SetupWizardMode.PIN) {
            pinView.setVisibility(View.VISIBLE);
        } else if (currentPage.mode == SetupWizardMode.PASSWORD) {
            pinView.setVisibility(View.VISIBLE);
        } else {
            pinView.setVisibility(View.GONE);
        }

        final View manualView = findViewById(R.id.source_input_layout);
        if (currentPage.mode == SetupWizardMode.MANUAL_CFG) {
            manualView.setVisibility(View.VISIBLE);
        } else {
            manualView.setVisibility(View.GONE);
        }

        // Chooses the field to focus: PIN gets a numeric keypad, PASSWORD gets masked text, and
        // MANUAL_CFG starts on the URL field.
        EditText editor = null;
        if (currentPage.mode == SetupWizardMode.MSISDN) {
            editor = findViewById(R.id.msisdn_edit_text);
        } else if (currentPage.mode == SetupWizardMode.PIN) {
            editor = findViewById(R.id.password_edittext);
            // set input type
            editor.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (currentPage.mode == SetupWizardMode.PASSWORD) {
            editor = findViewById(R.id.password_edittext);
            // set input type
            editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if (currentPage.mode == SetupWizardMode.MANUAL_CFG) {
            editor = findViewById(R.id.autoconf_url_edittext);
        }

        if (editor != null) {
            //restore old data
            if (currentPage.mode == SetupWizardMode.MSISDN) {
                if (currentPage.data != null && currentPage.data.length() > 0) {
                    //try to split number into country code and local part
                    Pair<String, String> numberData = PhoneUtils.parseNumber(currentPage.data);
                    if (numberData != null) {
                        editor.setText(numberData.second);
                        EditText countryCodeEditor = findViewById(R.id.country_code_edit_text);
                        if (ConfigUtils.lockedAcCountryCode().length() > 0) {
                            countryCodeEditor.setText(ConfigUtils.lockedAcCountryCode());
                        } else {
                            countryCodeEditor.setText(numberData.first);
                        }
                    }
                }
            } else if (currentPage.mode == SetupWizardMode.MANUAL_CFG){
                EditText fileEditor = findViewById(R.id.autoconf_file_edittext);
                String filename = null;
                // A "file:" prefix (5 characters) marks a file source. The root path is stripped
                // so the field holds only the relative name, e.g. "file:" + root + "cfg.xml" gives
                // "cfg.xml"; a file outside the root leaves the field empty. The URL field is then
                // cleared and focus moves to the file field.
                if (currentPage.data != null && currentPage.data.startsWith("file:")) {
                    filename = currentPage.data.substring(5);
                    String path = ConfigUtils.autoconfigFileRootPath();
                    if (filename.startsWith(path)) {
                        filename = filename.substring(path.length());
                    } else {
                        // file is outside the root path
                        filename = null;
                    }
                    fileEditor.setText(filename);
                    editor.setText(null);
                    editor = fileEditor; // set focus to right field
                } else {
                    fileEditor.setText(null);
                    // Without the prefix, the stored data is treated as a URL.
                    editor.setText(currentPage.data);
                }
            } else {
                editor.setText(currentPage.data);
            }

            editor.requestFocus();
            showKeyboard(editor);
        } else {
            hideKeyboard();
        }

        // Besides enabling the button, this re-composes the static data value for the freshly
        // filled fields.
        findViewById(R.id.primary_button).setEnabled(isInputValid());

        if (currentPage.onRefresh != null) {
            // The page's onRefresh runnable is posted after a fixed delay on each refresh of a
            // page that has one.
            mHandler.postDelayed(currentPage.onRefresh, SetupWizardPage.ON_REFRESH_RUN_DELAY_MS);
        }
    }

    private void setupSpinner() {

        View waiting_container = findViewById(R.id.waiting_state_layout);
        View spinner = findViewById(R.id.waiting_state_spinner);
        AppCompatTextView txt_view = findViewById(R.id.waiting_state_countdown_text);

        if (currentPage.mode == SetupWizardMode.WAITING) {
            waiting_container.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.VISIBLE);

            // A timeout of -1 means no countdown; otherwise any earlier timer is cancelled first
            // so only one ever runs.
            if (currentPage.waitingTimeoutMs != -1) {
                cancelCountDown();
                txt_view.setVisibility(View.VISIBLE);
                // Ticks once a second and shows the remaining time as mm:ss.
                countDownTimer = new CountDownTimer(currentPage.waitingTimeoutMs, 1000) {
                    private AppCompatTextView mTextHandle;
                    final SimpleDateFormat mFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());

                    public void onTick(long millisUntilFinished) {
                        mTextHandle.setText(mFormat.format(new Date(millisUntilFinished)));
                    }

                    public void onFinish() {
                        // The text keeps the value from the last tick; only the timer reference is
                        // cleared.
                        cancelCountDown();
                    }

                    CountDownTimer setTextHandle(AppCompatTextView v) {
                        // UTC makes the formatter treat the millisecond count as a plain duration,
                        // e.g. 90000 ms shows as "01:30", not shifted by the local offset. The
                        // full timeout is shown before the first tick, and returning this lets the
                        // call chain into start().
                        mFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        mTextHandle = v;
                        mTextHandle.setText(mFormat.format(new Date(currentPage.waitingTimeoutMs)));
                        return this;
                    }
                }.setTextHandle(txt_view).start();
            } else {
                // no timeout, just hide text view from end user
                txt_view.setVisibility(View.GONE);
            }
        } else {
            // Non-waiting pages hide the whole waiting area and stop any running countdown.
            waiting_container.setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);
            txt_view.setVisibility(View.GONE);
            cancelCountDown();
        }
    }

    private void cancelCountDown() {
        // Safe to call repeatedly; a second call finds the field already null.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public static String getData() {
        // Returns the value from the most recent isInputValid call, which is null when that
        // validation failed or the page mode had no input.
        return data;
    }

    private boolean isInputValid() {
        boolean res = true;
        // Cleared first so a value from an earlier page or an earlier edit does not survive a
        // failed validation.
        data = null;

        // Modes with no input, and a null mode, leave res true, so the primary button stays
        // enabled.
        if (currentPage.mode != null) {
            switch (currentPage.mode) {
                case MSISDN: {
                    EditText editor = findViewById(R.id.country_code_edit_text);
                    String countryCode = editor.getText().toString();
                    String number = ((EditText) findViewById(R.id.msisdn_edit_text)).getText().toString();

                    // Only non-emptiness is checked here; number format is checked in
                    // onPrimaryButtonClick. For example, "358" and "401234567" give
                    // "+358401234567".
                    res = countryCode.length() > 0 && number.length() > 0;

                    if (res) {
                        data = "+" + countryCode + number;
                        Log.d(DTAG, "Msisdn entered:" + data);
                    }
                    break;
                }
                case PASSWORD:
                case PIN: {
                    EditText editor = findViewById(R.id.password_edittext);
                    // This local variable shadows the static field, hence the class-qualified
                    // assignment below.
                    String data = editor.getText().toString();
                    res = data.length() > 0;
                    if (res) {
                        SetupWizardActivity.data = data;
                    }
                    break;
                }
                case MANUAL_CFG: {
                    // The URL field takes precedence; the file name is used only when the URL is
                    // empty, and it is stored with the "file:" prefix and root path that
                    // refreshPage strips again.
                    res = false;
                    // first check url...
                    EditText editor = findViewById(R.id.autoconf_url_edittext);
                    String data = editor.getText().toString();
                    if (data != null && data.length() > 0) {
                        res = true;
                        SetupWizardActivity.data = data;
                    } else {
                        // then check for file name field
                        editor = findViewById(R.id.autoconf_file_edittext);
                        data = editor.getText().toString();
                        if (data != null && data.length() > 0) {
                            res = true;
                            SetupWizardActivity.data = "file:" + ConfigUtils.autoconfigFileRootPath() + data;
                        }
                    }
                    break;
                }
            }
        }

        return res;
    }

    public SetupWizardActivity() {
        super();
    }

    /**
     * Numeric text selects the matching country; empty or non-numeric text clears the selection
     * and empties the field.
     */
    private final AbstractTextWatcher msisdnCountryCodeTextWatcher = new AbstractTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Integer countryCodeInt = null;
            try {
                // Empty or non-digit text throws here, which leaves countryCodeInt null.
                countryCodeInt = Integer.valueOf(s.toString());
            } catch (NumberFormatException nfe) {
                /* no problem */
            }

            if (countryCodeInt != null) {
                // For example, typing "46" resolves the region through libphonenumber and updates
                // the country button.
                setSelectedCountry(countryCodeInt, null);
            } else { // if text field is non numeric
                // Clearing swaps the watcher out while emptying the field, so this handler is not
                // re-entered.
                clearSelectedCountry();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after onTextChanged, so validation sees the field as onTextChanged left it.
            findViewById(R.id.primary_button).setEnabled(isInputValid());
        }
    };

    private final AbstractTextWatcher textWatcher = new AbstractTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            findViewById(R.id.primary_button).setEnabled(isInputValid());
        }
    };

    private final TextView.OnEditorActionListener onEditorDone = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // On the Done key with valid input, this simulates a primary click, so the number
            // check in onPrimaryButtonClick still applies.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                boolean res = isInputValid();
                if (res) {
                    Button primary = findViewById(R.id.primary_button);
                    primary.performClick();
                }
            }
            // Returning false leaves the key event to the editor's default handling.
            return false;
        }
    };

    private void performButtonAction(final SetupWizardPage.SetupWizardButton button) {
        if (button == null) {
            Log.e(DTAG, "Button is null");
            return;
        }

        // An intent takes precedence over an action; the action then runs only when the started
        // activity returns, through onActivityResult. Actions are posted rather than run inline,
        // so they execute after the current click handling completes.
        if (button.intent != null) {
            activeButtons.put(nextButtonIndex, button);
            Log.d(DTAG, "Button starts intent " + button.intent.toString());
            startActivityForResult(button.intent, nextButtonIndex);
            ++nextButtonIndex;
        } else if (button.action != null) {
            Log.d(DTAG, "Button runs action");
            mHandler.post(button.action);
        } else {
            Log.e(DTAG, "button has no action");
        }
    }

    public void onPrimaryButtonClick(View view) {
        if (currentPage != null) {
            //check msisdn validation before performing anything
            if (currentPage.mode == SetupWizardMode.MSISDN) {
                // On a number page, the composed "+code+number" value must pass
                // PhoneUtils.isValidPhoneNumber; otherwise an error is shown on the number field
                // and no action runs.
                if (!PhoneUtils.isValidPhoneNumber(SetupWizardActivity.getData())) {
                    EditText edit = findViewById(R.id.msisdn_edit_text);
                    edit.setError(getString(R.string.activation_config_msisdn_number_is_not_valid_hint));
                    return;
                }
            }

            performButtonAction(currentPage.primaryButton);
        }
    }

    public void onSecondaryButtonClick(View view) {
        if (currentPage != null) {
            // The secondary button runs its action with no validation.
            performButtonAction(currentPage.secondaryButton);
        }
    }

    private void showKeyboard(final EditText target) {
        showKeyboard(target, 0);
    }

    private void showKeyboard(final EditText target, long delay) {
        // a slightly delayed show..
        target.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
            }
        }, delay);
    }

    private void hideKeyboard() {
        InputMethodManager im = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // A window token is needed to hide the keyboard, so nothing happens when no view has
        // focus.
        View view = getCurrentFocus();
        if (view != null) {
            im.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void setSelectedCountry(CountryInfo countryInfo){
        // Applies a picker result; the tag holds the value from getAreaCode. The watcher is
        // removed while the code field is set so the region is not re-derived from the number, and
        // validation runs afterwards.
        Button btn = findViewById(R.id.country_name_button);
        btn.setText(countryInfo.getCountryName());
        btn.setTag(countryInfo.getAreaCode());

        EditText edit = findViewById(R.id.country_code_edit_text);
        edit.removeTextChangedListener(msisdnCountryCodeTextWatcher);
        edit.setText(countryInfo.getTelephonyCountryCode());
        edit.addTextChangedListener(msisdnCountryCodeTextWatcher);
        findViewById(R.id.primary_button).setEnabled(isInputValid());
    }

    private void setSelectedCountry(int countryCode, String countryCodeCountryIso) {
        String region = countryCodeCountryIso;

        // Without an ISO, the region is taken from libphonenumber's main region for the calling
        // code.
        if (region == null) {
            PhoneNumberUtil pnutils = PhoneNumberUtil.getInstance();
            region = pnutils.getRegionCodeForCountryCode(countryCode);
        }

        // With no usable region only the tag is cleared; the button text and code field keep their
        // values.
        if (region != null && region.length() > 0) {
            Locale locale = new Locale("", region);
            Log.d(DTAG, "setSelectedCountry - " + region + " -> " + locale.getDisplayCountry());

            Button btn = findViewById(R.id.country_name_button);
            btn.setText(locale.getDisplayCountry());
            btn.setTag(region);

            String countryCodeString = String.valueOf(countryCode);
            EditText edit = findViewById(R.id.country_code_edit_text);
            // The field is rewritten only when it differs, so text the user just typed and that
            // already matches stays untouched; the watcher is removed meanwhile to avoid re-entry.
            if (!edit.getText().toString().equals(countryCodeString)) {
                edit.removeTextChangedListener(msisdnCountryCodeTextWatcher);
                edit.setText(countryCodeString);
                edit.addTextChangedListener(msisdnCountryCodeTextWatcher);
            }
        } else {
            Button btn = findViewById(R.id.country_name_button);
            btn.setTag(null);
        }
    }

    private void clearSelectedCountry() {
        // Resets the button to its prompt text and empties the code field with the watcher
        // detached.
        Button btn = findViewById(R.id.country_name_button);
        btn.setText(getString(R.string.activation_config_msisdn_select_country));
        btn.setTag(null);

        EditText edit = findViewById(R.id.country_code_edit_text);
        edit.removeTextChangedListener(msisdnCountryCodeTextWatcher);
        edit.setText("");
        edit.addTextChangedListener(msisdnCountryCodeTextWatcher);
    }

    public void onCountryNameButtonClick(View view) {
        // The picker opens only when no code is locked; the current region is passed as the
        // "current_region" extra when one is known.
        if (ConfigUtils.lockedAcCountryCode().isEmpty()) {
            Intent intent = new Intent(this, CountryPickerActivity.class);
            Button btn = findViewById(R.id.country_name_button);
            if (btn.getTag() != null) {
                intent.putExtra("current_region", (String)btn.getTag());
            }
            startActivityForResult(intent, SELECT_COUNTRY_ACTIVITY_REQUEST_CODE);
        } else {
            Log.e(DTAG, "country code is locked");
        }
    }

    @Override
    public void onActivityResult(final int reqCode, final int resultCode, final Intent data) {
        Log.d(DTAG, "onActivityResult req: " + reqCode + " result: " + resultCode);

        // Results for button intents are matched first, and the button's action is posted whatever
        // the resultCode was.
        SetupWizardPage.SetupWizardButton button = activeButtons.get(reqCode);

        if (button != null) {
            activeButtons.remove(reqCode);

            if (button.action != null) {
                mHandler.post(button.action);
            }
        } else if (reqCode == SELECT_COUNTRY_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            CountryInfo cInfo = data.getParcelableExtra("selection_result");
            if (cInfo != null)
                setSelectedCountry(cInfo);
        } else if (reqCode == TUTORIAL_ACTIVITY_REQUEST_CODE) {
            // For the tutorial, RESULT_OK posts the primary action and any other result, including
            // a cancel, posts the secondary action.
            if (resultCode == Activity.RESULT_OK) {
                // user wants to continue
                if (currentPage.primaryButton != null && currentPage.primaryButton.action != null) {
                    mHandler.post(currentPage.primaryButton.action);
                }
            } else {
                // user wants to exit
                if (currentPage.secondaryButton != null && currentPage.secondaryButton.action != null) {
                    mHandler.post(currentPage.secondaryButton.action);
                }
            }
        }
    }

    public void onActionButtonClick(View view) {
        if (currentPage == null) {
            Log.e(DTAG, "page data is missing");
            return;
        }

        // The click arrives from a child view, and the parent container's id decides which page
        // button applies; an unknown id leaves button null, which performButtonAction logs.
        View parent = (View)view.getParent();
        SetupWizardPage.SetupWizardButton button = null;

        int id = parent.getId();
        if (id == R.id.actionButton1) {
            button = currentPage.actionButton1;
            Log.d(DTAG, "action button 1 clicked");
        } else if (id == R.id.actionButton2) {
            button = currentPage.actionButton2;
            Log.d(DTAG, "action button 2 clicked");
        } else {
            Log.e(DTAG, "Button not found");
        }

        performButtonAction(button);
    }

    private void setupFooter() {

        final View footer = findViewById(R.id.footer);

        if (currentPage.hideFooter) {
            footer.setVisibility(View.GONE);
        } else {
            // Footer resources are looked up by name at runtime, so they are optional;
            // getIdentifier returns 0 for a missing resource, and the footer is hidden when both
            // are missing.
            int logoId = getResources().getIdentifier("ic_wizard_footer_logo", "drawable", getPackageName());
            int textId = getResources().getIdentifier("wizard_footer_text", "string", getPackageName());
            final ImageView imageView = findViewById(R.id.footer_logo);
            final TextView textView = findViewById(R.id.footer_text);

            if (logoId == 0 && textId == 0) {
                // make footer invisible if no resources have been set
                footer.setVisibility(View.GONE);
            } else {
                footer.setVisibility(View.VISIBLE);
                if (logoId != 0) {
                    imageView.setImageResource(logoId);
                }
                if (textId != 0) {
                    textView.setText(textId);
                }
            }
        }
    }

    private void setupHeader() {

        final View header = findViewById(R.id.appbar);

        // The app bar is hidden or shown on each refresh, following the page flag.
        if (currentPage.hideHeader) {
            header.setVisibility(View.GONE);
        } else {
            header.setVisibility(View.VISIBLE);
        }
    }

    private void setupBackground() {

        boolean set_bg_color = false;
        int bgId;

        View mainView = findViewById(android.R.id.content);

        // The background is chosen in order: the page's own resource, then a drawable named
        // bg_setupwizard, then the default colour.
        if (currentPage.background != 0) { // use background from page data
            mainView.setBackgroundResource(currentPage.background);
        } else { // use background from resources
            bgId = getResources().getIdentifier("bg_setupwizard", "drawable", getPackageName());

            if (bgId != 0) {
              /* always fallback to use background color when setting
                background resource is failing */
                try {
                    // Any throwable from loading the named drawable is logged and triggers the
                    // colour fallback below.
                    mainView.setBackgroundResource(bgId);
                } catch (Throwable e) {
                    Log.w(DTAG, "setupBackground", e);
                    set_bg_color = true;
                }
            } else { // still no background resource -> use color
                set_bg_color = true;
            }
        }

        if (set_bg_color) {
            final int defaultColor = ContextCompat.getColor(this, R.color.setup_wizard_background);
            mainView.setBackgroundColor(defaultColor);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the wizard and deactivates the client instead of returning to an earlier
        // page.
        close();
    }
}
