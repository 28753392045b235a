/*
 * Shows and edits the connection settings: one draggable row per connection method, a client
 * on/off switch, fallback and roaming checkboxes, signal-level fields, and a status line for the
 * user agent. Most edits write to ProfileUtils or ApplicationSettings and then ask the connection
 * manager to reload its configuration. The `order` array is shared by the drag handler,
 * updateItemsOrder and updateControls; swaps change it in place during a drag and are sent to the
 * connection manager only when the drag stops. A broadcast receiver refreshes every row and the
 * status line on connectivity and service-state updates, and onDestroy unregisters it.
 */
package fi.dormeza.vowifi.application.internal;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.DragEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.configuration.ApplicationSettings;
import fi.dormeza.vowifi.application.configuration.ProfileUtils;
import fi.dormeza.vowifi.application.engine.ConnectionManager;
import fi.dormeza.vowifi.application.engine.Model;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.application.engine.cm.ConnectionMethod.ConnectionMethodId;
import fi.dormeza.vowifi.application.utils.AbstractTextWatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConnectionSettingsActivity extends AppCompatActivity {
    private static final String DLOG_TAG = "ConnectionSettings";
    /**
     * Row being dragged, or null when no drag is running; startDragging and stopDragging both
     * check it, so a second start or a repeated stop does nothing.
     */
    private ConnectionSettingsItem mDraggingView;
    /**
     * Method order shown on screen; drag swaps change it in place and stopDragging passes it to
     * setOrder.
     */
    private ConnectionMethodId[] order;
    private BroadcastReceiver updateReceiver;
    /**
     * One row per ConnectionMethodId, indexed by ordinal, so a row is found straight from its id.
     */
    private ConnectionSettingsItem[] items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.connection_settings_activity);

        Switch wifiCallsSwitch = findViewById(R.id.cm_wifi_calls_enabled_switch);
        // The switch is set before its listener is attached, so this initial value is not written
        // back or reloaded.
        wifiCallsSwitch.setChecked(ApplicationSettings.getClientEnabled());
        wifiCallsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Log.d(DLOG_TAG, "enable client switch state " + b);
                ApplicationSettings.setClientEnabled(b);
                Model.getConnectionManager().reloadConfiguration();
            }
        });

        Toolbar toolbar = findViewById(R.id.connection_settings_toolbar);
        setSupportActionBar(toolbar);

        ConnectionManager connectionManager = Model.getConnectionManager();
        order = connectionManager.getOrder();

        // Sized to the enum count; every enum value fills exactly the slot at its ordinal.
        items = new ConnectionSettingsItem[ConnectionMethodId.values().length];
        for (ConnectionMethodId m : ConnectionMethodId.values()) {
            ConnectionSettingsItem item = new ConnectionSettingsItem(this, m);
            items[m.ordinal()] = item;
            item.setOnLongClickListener(longClickListener);
            item.setOnDragListener(onDragHandler);
            item.setOnMethodSwitchListener(new ConnectionSettingsItem.OnMethodSwitchListener() {
                @Override
                public void onSwitchStateChanged(ConnectionMethodId methodId, boolean isEnabled) {
                    // Stores only a real change; updateContent re-sets this switch with
                    // setChecked, which also reaches this listener, and without the check
                    // updateControls would run again for an unchanged value.
                    if (ProfileUtils.NetworkSettings.getMethodEnabled(methodId) != isEnabled) {
                        Model.getConnectionManager().setMethodEnabled(methodId, isEnabled);
                        updateControls();
                    }
                }
            });
        }

        // Runs before the checkbox and text listeners below are attached, so this first fill
        // writes nothing back; later calls after a drag or method switch do reach them, but
        // setChecked fires only on a real state change and the text watchers skip values equal to
        // the stored ones.
        updateControls();

        CheckBox cb = findViewById(R.id.cm_common_fallback_to_gsm);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ProfileUtils.NetworkSettings.setFallbackToGsm(b);
                Model.getConnectionManager().reloadConfiguration();
            }
        });

        cb = findViewById(R.id.cm_gsm_use_in_roaming);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ProfileUtils.NetworkSettings.setGsmUseInRoaming(b);
                Model.getConnectionManager().reloadConfiguration();
            }
        });

        cb = findViewById(R.id.cm_vcs_use_in_roaming);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ProfileUtils.NetworkSettings.setVcsUseInRoaming(b);
                Model.getConnectionManager().reloadConfiguration();
            }
        });

        cb = findViewById(R.id.cm_vcs_use_gprs);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ProfileUtils.NetworkSettings.setVcsUseGPRS(b);
                Model.getConnectionManager().reloadConfiguration();
            }
        });

        cb = findViewById(R.id.cm_vcs_use_edge);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ProfileUtils.NetworkSettings.setVcsUseEDGE(b);
                Model.getConnectionManager().reloadConfiguration();
            }
        });

        cb = findViewById(R.id.cm_vps_use_in_flight_mode);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ProfileUtils.NetworkSettings.setVpsUseInFlightMode(b);
                Model.getConnectionManager().reloadConfiguration();
            }
        });

        cb = findViewById(R.id.cm_volte_use_in_roaming);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ProfileUtils.NetworkSettings.setVolteUseInRoaming(b);
                Model.getConnectionManager().reloadConfiguration();
            }
        });

        EditText et = findViewById(R.id.cm_gsm_min_signal_level);
        et.addTextChangedListener(new AbstractTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // parseInt gives 0 for empty or non-numeric text, so clearing the field stores 0.
                int v = parseInt(s.toString());
                if (v != ProfileUtils.NetworkSettings.getGsmMinSignalLevel()) {
                    ProfileUtils.NetworkSettings.setGsmMinSignalLevel(v);
                    Model.getConnectionManager().reloadConfiguration();
                }
            }
        });

        et = findViewById(R.id.cm_wifi_required_level);
        et.addTextChangedListener(new AbstractTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                int v = parseInt(s.toString());
                // Unlike the other two level fields, this one only stores the value and does not
                // call reloadConfiguration.
                if (v != ProfileUtils.getRequiredWiFiLevel()) {
                    ProfileUtils.setRequiredWiFiLevel(v);
                }
            }
        });

        et = findViewById(R.id.cm_vps_min_signal_level);
        et.addTextChangedListener(new AbstractTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                int v = parseInt(s.toString());
                if (v != ProfileUtils.NetworkSettings.getVpsMinSignalLevel()) {
                    ProfileUtils.NetworkSettings.setVpsMinSignalLevel(v);
                    Model.getConnectionManager().reloadConfiguration();
                }
            }
        });

        // Both broadcast actions lead to the same refresh of every row and the status line.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("fi.dormeza.rcs.CONNECTIVITY_UPDATED");
        intentFilter.addAction("fi.dormeza.rcs.SERVICE_STATE_CHANGED");
        updateReceiver = new BroadcastReceiver() {
            // A Handler built without a Looper binds to the thread that constructs it, here the UI
            // thread running onCreate, so the refresh below touches views on that thread.
            private final Handler mHandler = new Handler();
            @Override
            public void onReceive(Context context, Intent intent) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (ConnectionSettingsItem i : items) {
                            i.updateContent();
                        }
                        updateStatus();
                    }
                });
            }
        };
        // Stays registered for the life of the activity; onDestroy removes it.
        registerReceiver(updateReceiver, intentFilter);

        // Status is filled once here; after that only the receiver updates it.
        updateStatus();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home (up) button closes the screen the same way as back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (updateReceiver != null) {
            unregisterReceiver(updateReceiver);
        }
    }

    /**
     * Returns the parsed value or 0 on any failure, logging the exception; for example "-85" gives
     * -85, while "", "-" or "abc" give 0.
     */
    private static int parseInt(String s) {
        int v = 0;
        try {
            v = Integer.parseInt(s);
        } catch(Exception e) {
            Log.e(DLOG_TAG, "parseInt", e);
        }
        return v;
    }

    /**
     * Rebuilds the row list: rows for the ids in `order` come first in that order, then every row
     * not named there, in ordinal order. With four methods and an order of two ids, those two rows
     * lead and the other two follow. `order` must not repeat an id, since adding a view that
     * already has a parent throws.
     */
    private void updateItemsOrder() {
        ArrayList<ConnectionSettingsItem> l = new ArrayList<>(Arrays.asList(items));

        LinearLayout layout = findViewById(R.id.items_layout);
        layout.removeAllViews();
        for (ConnectionMethodId o : order) {
            layout.addView(items[o.ordinal()]);
            l.remove(items[o.ordinal()]);
        }

        for (ConnectionSettingsItem n : l) {
            layout.addView(n);
        }
    }

    /**
     * Hides the row so only the drag shadow shows; no clip data or local state is passed, so drop
     * handling relies on mDraggingView.
     */
    private void startDragging(View view) {
        if (mDraggingView == null) {
            mDraggingView = (ConnectionSettingsItem) view;
            View.DragShadowBuilder dragShadow = new View.DragShadowBuilder(mDraggingView);
            mDraggingView.startDrag(null, dragShadow, null, 0);
            mDraggingView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Restores the hidden row, sends the swapped order to the connection manager, then
     * updateControls re-lays the rows and refreshes the summary texts.
     */
    private void stopDragging() {
        if (mDraggingView != null) {
            mDraggingView.setVisibility(View.VISIBLE);
            mDraggingView = null;
            Model.getConnectionManager().setOrder(order);
            updateControls();
        }
    }

    /**
     * Returning true consumes the long press so it ends in a drag only.
     */
    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            startDragging(view);
            return true;
        }
    };

    /**
     * Every row is a drop target. Returning true for every event, including ACTION_DRAG_STARTED,
     * keeps each row receiving later events. ACTION_DRAG_ENDED reaches each row that accepted the
     * drag, so stopDragging is posted once per row; the null check in stopDragging makes only the
     * first one act.
     */
    private final View.OnDragListener onDragHandler = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            int action = event.getAction();
            ConnectionSettingsItem cv = (ConnectionSettingsItem) v;
            switch (action) {
                case DragEvent.ACTION_DRAG_ENDED:
                    // Posted so the visibility and layout changes run after the current drag event
                    // has been dispatched.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            stopDragging();
                        }
                    });
                    break;
                case DragEvent.ACTION_DRAG_LOCATION: {
                    // swap the dragged item with the one it is hovering over
                    if (mDraggingView == null) {
                        break;
                    }
                    // targetId is the dragged row's id and sourceId the hovered row's id.
                    ConnectionMethodId targetId = mDraggingView.getMethodId();
                    ConnectionMethodId sourceId = cv.getMethodId();
                    // Swaps the two ids wherever they appear: with order [A, B, C], dragging C
                    // over A gives [C, B, A]. When the row hovers over itself, both ids are equal
                    // and the order is unchanged.
                    for (int i = 0; i < order.length; i++) {
                        if (order[i] == targetId) {
                            order[i] = sourceId;
                        } else if (order[i] == sourceId) {
                            order[i] = targetId;
                        }
                    }
                    // The layout is rebuilt after this event returns rather than while the row is
                    // handling it.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            updateItemsOrder();
                        }
                    });
                }
                break;
            }

            return true;
        }
    };

    /**
     * Re-lays the rows, writes the order and the enabled methods as comma-joined text, then copies
     * the stored settings into the checkboxes and level fields.
     */
    private void updateControls() {
        updateItemsOrder();
        CheckBox cb;
        EditText et;
        TextView tv = findViewById(R.id.cm_common_order);
        // Each id is written with its toString, for example "A,B,C".
        String n = TextUtils.join(",", order);
        tv.setText(n);

        tv = findViewById(R.id.cm_common_enabled);
        List<String> l = new ArrayList<>();
        // Lists only the enabled methods, in ordinal order and not in the user's order.
        for (ConnectionMethodId m : ConnectionMethodId.values()) {
            if (ConnectionManager.getMethodEnabled(m)) {
                l.add(m.toString());
            }
        }
        n = TextUtils.join(",", l);
        tv.setText(n);

        cb = findViewById(R.id.cm_common_fallback_to_gsm);
        cb.setChecked(ProfileUtils.NetworkSettings.getFallbackToGsm());

        cb = findViewById(R.id.cm_gsm_use_in_roaming);
        cb.setChecked(ProfileUtils.NetworkSettings.getGsmUseInRoaming());

        cb = findViewById(R.id.cm_vcs_use_in_roaming);
        cb.setChecked(ProfileUtils.NetworkSettings.getVcsUseInRoaming());

        cb = findViewById(R.id.cm_vcs_use_gprs);
        cb.setChecked(ProfileUtils.NetworkSettings.getVcsUseGPRS());

        cb = findViewById(R.id.cm_vcs_use_edge);
        cb.setChecked(ProfileUtils.NetworkSettings.getVcsUseEDGE());

        cb = findViewById(R.id.cm_vps_use_in_flight_mode);
        cb.setChecked(ProfileUtils.NetworkSettings.getVpsUseInFlightMode());

        et = findViewById(R.id.cm_gsm_min_signal_level);
        et.setText(String.valueOf(ProfileUtils.NetworkSettings.getGsmMinSignalLevel()));

        et = findViewById(R.id.cm_wifi_required_level);
        et.setText(String.valueOf(ProfileUtils.getRequiredWiFiLevel()));

        et = findViewById(R.id.cm_vps_min_signal_level);
        et.setText(String.valueOf(ProfileUtils.NetworkSettings.getVpsMinSignalLevel()));

        cb = findViewById(R.id.cm_volte_use_in_roaming);
        cb.setChecked(ProfileUtils.NetworkSettings.getVolteUseInRoaming());
    }

    /**
     * Without a user agent, the settings are hidden and a grey "N/A" status is shown. Otherwise it
     * shows the target connection and "agent/registration" states with a background colour chosen
     * from both.
     */
    private void updateStatus() {
        RcsUseragent useragent = Useragent.getUseragent();
        if (useragent == null) {
            findViewById(R.id.settings_content_scroll_view).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.cm_status_target)).setText("Target connection: N/A");
            ((TextView) findViewById(R.id.cm_status_reg)).setText("");
            findViewById(R.id.cm_status_reg).setBackgroundColor(Color.GRAY);
            return;
        } else {
            findViewById(R.id.settings_content_scroll_view).setVisibility(View.VISIBLE);
        }

        ConnectionMethodId target = Model.getConnectionManager().getTargetConnection();

        String txt = "Target connection: ";
        if (target == null) {
            txt += "Undefined";
        } else {
            txt += target.toString();
        }
        ((TextView) findViewById(R.id.cm_status_target)).setText(txt);

        RcsUseragent.State uaState = useragent.getState();
        RcsUseragent.RegistrationState regState = useragent.getRegistrationState();

        String status = null;
        // 0 means no colour chosen yet; as an ARGB value it is fully transparent.
        int colorStatus = 0;
        switch (uaState) {
            case USERAGENT_STATE_FAILED:
                status = "FAILED";
                colorStatus = Color.RED;
                break;
            case USERAGENT_STATE_DISABLED:
                status = "DISABLED";
                colorStatus = Color.GRAY;
                break;
            case USERAGENT_STATE_UNCONFIGURED:
                status = "UNCONFIGURED";
                colorStatus = Color.GRAY;
                break;
            case USERAGENT_STATE_CONNECTED:
                status = "CONNECTED";
                break;
            case USERAGENT_STATE_ENABLING:
                status = "ENABLING";
                colorStatus = Color.LTGRAY;
                break;
            case USERAGENT_STATE_DISABLING:
                status = "DISABLING";
                colorStatus = Color.LTGRAY;
                break;
            default:
                break;
        }

        int colorRegState = 0;
        status += "/";

        switch (regState) {
            case USERAGENT_REGISTRATION_STATE_FAILED:
                status += "FAILED";
                // A failed or disabled registration overrides the agent colour, while the other
                // registration states set only colorRegState.
                colorStatus = Color.RED;
                break;
            case USERAGENT_REGISTRATION_STATE_DISABLED:
                status += "DISABLED";
                colorStatus = Color.rgb(255, 136, 0);
                break;
            case USERAGENT_REGISTRATION_STATE_UNREGISTERING:
                status += "UNREGISTERING";
                colorRegState = Color.LTGRAY;
                break;
            case USERAGENT_REGISTRATION_STATE_REGISTERING:
                status += "REGISTERING";
                colorRegState = Color.LTGRAY;
                break;
            case USERAGENT_REGISTRATION_STATE_UPDATING:
                status += "UPDATING";
                //no color change
                break;
            case USERAGENT_REGISTRATION_STATE_REGISTERED:
                status += "REGISTERED";
                //no color change
                break;
            default:
                break;
        }
        // The registration colour applies only when the agent state picked none. For example,
        // CONNECTED with REGISTERING gives light grey, CONNECTED with REGISTERED stays 0
        // (transparent), and DISABLED with REGISTERING keeps grey.
        if (colorStatus == 0) {
            colorStatus = colorRegState;
        }
        ((TextView) findViewById(R.id.cm_status_reg)).setText(status);
        findViewById(R.id.cm_status_reg).setBackgroundColor(colorStatus);
    }

    /**
     * Flips the stored client flag and mirrors it on the switch; that setChecked also reaches the
     * switch's listener, which stores the flag and reloads as well.
     */
    public void onConnectionSettingsEnableWifiCallsClick(View v) {
        boolean enabled = ApplicationSettings.getClientEnabled();
        enabled = !enabled;

        ((Switch)findViewById(R.id.cm_wifi_calls_enabled_switch)).setChecked(enabled);

        ApplicationSettings.setClientEnabled(enabled);
        Model.getConnectionManager().reloadConfiguration();
    }

    public void onRadioInfo(View v){
        // Opens the system radio info screen by its explicit component; on devices without it, the
        // ActivityNotFoundException is logged and nothing opens.
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.setClassName("com.android.settings", "com.android.settings.RadioInfo");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(DLOG_TAG, "onRadioInfo", e);
        }
    }

    public void onWifiInfo(View v){
        // Same as onRadioInfo, but for the system Wi-Fi info screen.
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.setClassName("com.android.settings", "com.android.settings.Settings$WifiInfoActivity");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(DLOG_TAG, "onWifiInfo", e);
        }
    }
}
