/*
 * Builds one row for a single connection method: it inflates its layout into itself and shows a
 * title, settings and status descriptions, an enable switch, and a coloured state word.
 * updateContent re-reads all of these from the connection manager; it runs once in the constructor
 * and again whenever the owner asks. Switch changes go to an optional listener together with this
 * row's method id.
 */
package fi.dormeza.vowifi.application.internal;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.engine.ConnectionManager;
import fi.dormeza.vowifi.application.engine.Model;
import fi.dormeza.vowifi.application.engine.cm.ConnectionMethod.ConnectionMethodId;

public class ConnectionSettingsItem extends RelativeLayout {
    public interface OnMethodSwitchListener {
        void onSwitchStateChanged(ConnectionMethodId methodId, boolean isEnabled);
    }

    private final ConnectionMethodId methodId;
    private OnMethodSwitchListener onMethodSwitchListener;

    /**
     * Inflating with this as root attaches the children to this layout, so the findViewById calls
     * below find them.
     */
    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.connection_settings_item, this);

        Switch methodSwitch = findViewById(R.id.swt);
        methodSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(onMethodSwitchListener != null) {
                    onMethodSwitchListener.onSwitchStateChanged(methodId, isChecked);
                }
            }
        });
        // The switch listener is attached first, so the setChecked in updateContent reaches it;
        // during construction onMethodSwitchListener is still null, so nothing is forwarded.
        updateContent();
    }


    public ConnectionSettingsItem(Context context, ConnectionMethodId methodId) {
        super(context);
        this.methodId = methodId;
        initializeViews(context);
    }

    public ConnectionMethodId getMethodId() {
        return methodId;
    }

    /**
     * A null or empty text hides both label and value; otherwise both show.
     */
    private void setStatusText(String text) {
        TextView tvLabel = ((TextView) findViewById(R.id.state_label));
        TextView tv = findViewById(R.id.state);

        if (TextUtils.isEmpty(text)) {
            tvLabel.setVisibility(View.GONE);
            tv.setVisibility(View.GONE);
        } else {
            tvLabel.setVisibility(View.VISIBLE);
            tv.setVisibility(View.VISIBLE);
            tv.setText(text);
        }
    }

    private void setSettingsText(String text) {
        TextView tvLabel = ((TextView) findViewById(R.id.cfg_label));
        TextView tv = findViewById(R.id.cfg);

        if (TextUtils.isEmpty(text)) {
            tvLabel.setVisibility(View.GONE);
            tv.setVisibility(View.GONE);
        } else {
            tvLabel.setVisibility(View.VISIBLE);
            tv.setVisibility(View.VISIBLE);
            tv.setText(text);
        }
    }

    public void updateContent() {
        ConnectionManager connectionManager = Model.getConnectionManager();
        String title = null;
        // An id outside these four cases leaves title null, and the title view shows no text.
        switch (methodId) {
            case CALL_METHOD_GSM:
                title = "Mobile Call";
                break;
            case CALL_METHOD_VCS:
                title = "VoIP over Mobile Data";
                break;
            case CALL_METHOD_VPS:
                title = "VoIP over WLAN";
                break;
            case CALL_METHOD_VOLTE:
                title = "Native VoLTE call";
                break;
            default:
                break;
        }

        ((TextView) findViewById(R.id.title_text)).setText(title);
        setSettingsText(connectionManager.getMethodSettingsDesc(methodId));
        setStatusText(connectionManager.getMethodStatusDesc(methodId));

        Switch methodSwitch = findViewById(R.id.swt);
        // setChecked reaches the listener above only when the state actually changes, and the
        // change is then forwarded with this row's id.
        methodSwitch.setChecked(ConnectionManager.getMethodEnabled(methodId));

        // A state outside the four cases below shows the method title in grey.
        String state = title;
        int colorId = Color.GRAY;
        switch (connectionManager.getMethodState(methodId)) {

            case CONNECTION_MISSED:
                state = "NOT AVAILABLE";
                colorId = Color.RED;
                break;
            case CONNECTION_DISABLED:
                state = "DISABLED";
                colorId = Color.GRAY;
                break;
            case CONNECTION_BAD:
                state = "BAD";
                colorId = Color.rgb(255, 165, 0);
                break;
            case CONNECTION_READY:
                state = "READY";
                colorId = Color.GREEN;
                break;
        }

        TextView status = findViewById(R.id.status);
        status.setText(state);
        status.setTextColor(colorId);
    }

    public void setOnMethodSwitchListener(OnMethodSwitchListener onMethodSwitchListener) {
        this.onMethodSwitchListener = onMethodSwitchListener;
    }
}
