/*
 * Shows each parameter of the user agent's settings or configuration as a row of a list and writes
 * the edited values back when the screen stops. onCreate picks the store from the "type" extra and
 * builds the rows from its parameter descriptions. Each row's widget records its value in
 * newValues, and curValues caches what the store held. onStop compares the two maps and pushes
 * only the entries that differ. When a row is shown again, the value just entered is displayed
 * instead of the stored one.
 */
package fi.dormeza.vowifi.application.internal;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import fi.dormeza.rcssdk.utils.RcsEngineParamDescription;
import fi.dormeza.rcssdk.utils.RcsFields;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.configuration.ApplicationSettings;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.application.utils.AbstractTextWatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * UI for RCS canonical configuration parameters
 */
public class SettingsListActivity extends AppCompatActivity{

    private static final String DLOG_TAG = "SettingsListActivity";

    /**
     * Values read from the chosen store, keyed by parameter id. The map caches null too, so a
     * missing value is looked up only once, and onStop writes each saved value back here.
     */
    private Map<Integer, String> curValues = null;
    /**
     * Last value taken from each row's widget, keyed by parameter id. It can hold values equal to
     * the stored ones, because filling an editor also records its text.
     */
    private Map<Integer, String> newValues = null;

    /**
     * Chooses the store that onCreate reads and onStop writes: mSettings when true, mConfiguration
     * otherwise.
     */
    private boolean isSettings = false;

    /**
     * Stores the changed values when the activity is stopped
     */
    @Override
    public void onStop() {
        super.onStop();

        // Changed values are written into the store's current document, which is then passed to
        // update or updateConfiguration as a whole.
        RcsFields updateDoc = null;
        if(isSettings) {
            updateDoc = Useragent.getUseragent().mSettings.getCurrent();
        }
        else {
            updateDoc = Useragent.getUseragent().mConfiguration.getCurrent();
        }

        for(Map.Entry<Integer, String> entry : newValues.entrySet()) {
            String newVal = entry.getValue();
            String oldVal = curValues.get(entry.getKey());
            // A row counts as changed only in two cases: the store had no value and the new one is
            // non-empty, or the new value differs from the stored one. For example, null to "" is
            // skipped, because an editor shown with a null value records "". A change from "1" to
            // "0" is saved.
            if((oldVal == null && newVal != null && newVal.length() > 0) ||
                    (oldVal != null && !oldVal.equals(newVal))) {
                //value changed
                Log.d(DLOG_TAG, "Updated [" + entry.getKey().toString() + "]: " + oldVal + "=>" + newVal);
                // Updating the cache means a later onStop finds no difference for this id and does
                // not log or set it again.
                curValues.put(entry.getKey(), newVal);
                updateDoc.setValue(entry.getKey(), newVal);
            }
        }

        // The update is sent even when no entry changed.
        if(isSettings) {
            Useragent.getUseragent().mSettings.update(updateDoc);
        }
        else {
            //Update the config
            Useragent.getUseragent().updateConfiguration(updateDoc);
            //Do not use welcome screen anymore
            ApplicationSettings.setNeedWelcomeWizard(false);
        }
    }


    /**
     * On create
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        curValues = new HashMap<Integer, String>();
        newValues = new HashMap<Integer, String>();

        setContentView(R.layout.activity_settings_list);
        Toolbar my_tolbar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(my_tolbar);

        List<RcsEngineParamDescription> info = null;
        // Any "type" extra other than "settings" opens the configuration store.
        if(getIntent().getStringExtra("type").equals("settings")) {
            isSettings = true;
            info = RcsEngineParamDescription.settingsScema(Useragent.getUseragent());
            getSupportActionBar().setTitle(R.string.devui_settings_useragent_settings);
        }
        else {
            isSettings = false;
            info = RcsEngineParamDescription.configurationScema(Useragent.getUseragent());
            getSupportActionBar().setTitle(R.string.devui_settings_useragent_configuration);
        }

        ListView list = findViewById(R.id.listview);
        ListAdapter customAdapter = new ListAdapter(this, R.layout.activity_settings_list_item, info);
        list.setAdapter(customAdapter);
    }


    /**
     * onOptionsItemSelected
     * @param item MenuItem
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * My List Adapter
     */
    class ListAdapter extends ArrayAdapter<RcsEngineParamDescription> {

        /**
         * Constructor
         * @param context Context
         * @param resource Resource
         * @param items List of Param Descs
         */
        ListAdapter(final Context context, final int resource, final List<RcsEngineParamDescription> items) {
            super(context, resource, items);
        }

        /**
         * getViewTypeCount
         * @return int
         */
        @Override
        public int getViewTypeCount() {
            // Row layouts are split into two types so that a recycled row always has the matching
            // widget, either a switch or an editor.
            return 2;
        }

        /**
         * getItemViewType
         * @param position
         * @return int
         */
        @Override
        public int getItemViewType(final int position) {
            // Boolean parameters use type 0 (switch layout). Every other type, and a missing item,
            // uses type 1 (editor layout).
            RcsEngineParamDescription p = getItem(position);
            if(p != null && p.paramType() == RcsEngineParamDescription.ParamType.PARAM_TYPE_BOOL) {
                return 0; // boolean view
            }
            return 1; // string view
        }

        /**
         * getCurrentValueForId
         * @param id
         * @return String
         */
        private String getCurrentValueForId(final int id) {
            String result;
            // Lookup order is newValues, then curValues, then the store. This way a row scrolled
            // out and back shows what the user entered rather than the stored value.
            if(newValues.containsKey(id)) {
                result = newValues.get(id);
            }
            else if(curValues.containsKey(id)) {
                result = curValues.get(id);
            }
            else {
                //No such value in maps
                if(isSettings) {
                    result = Useragent.getUseragent().mSettings.getString(id);
                }
                else {
                    result = Useragent.getUseragent().mConfiguration.getString(id);
                }
                // The value is cached even when it is null, and onStop uses that null to tell that
                // the store had no value.
                curValues.put(id, result);
            }

            return result;
        }


        @NonNull
        @Override
        public View getView(final int position, final View convertView, @NonNull final ViewGroup parent) {
            final RcsEngineParamDescription desc = getItem(position);
            if(desc == null) {
                // A null item gives back the recycled view unchanged, which may be null.
                return convertView;
            }

            final int cell_type = getItemViewType(position);

            View view = convertView;
            final ViewHolder holder;


            if (view == null) {
                LayoutInflater vi;
                vi = LayoutInflater.from(getContext());

                int resourceId = R.layout.activity_settings_list_item;

                if(cell_type == 0) { // 0 --> boolean view
                    resourceId = R.layout.activity_settings_list_item_bin;
                }

                view = vi.inflate(resourceId, parent, false);
                holder = new ViewHolder();
                holder.txtId = (TextView) view.findViewById(R.id.id_text);
                holder.txtTitle = (TextView) view.findViewById(R.id.title);
                holder.txtDesc = (TextView) view.findViewById(R.id.description);
                holder.swt = (Switch) view.findViewById(R.id.swt);
                holder.editor = (EditText) view.findViewById(R.id.value);

                // The holder is the only listener for its row, so it must point at the row's
                // current description before any widget value is set.
                if (holder.editor != null) {
                    holder.editor.addTextChangedListener(holder);
                }

                if (holder.swt != null) {
                    holder.swt.setOnCheckedChangeListener(holder);
                }

                holder.cell_type = cell_type;
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            String current = getCurrentValueForId(desc.id());
            // The labels are rewritten only when the recycled holder moves to a different
            // description. The reassignment comes before setText below, so the text watcher
            // records under the new id rather than the old row's id.
            if(holder.desc != desc) {
                holder.desc = desc;
                holder.txtTitle.setText(desc.title());
                holder.txtDesc.setText(desc.description());
                holder.txtId.setText(desc.enumVal());
            }
            holder.current = current;

            if (holder.swt != null) {
                boolean state = false;
                if(current != null && current.equals("1")) {
                    state = true;
                }
                // The listener is removed during setChecked so that showing the stored state does
                // not write it into newValues. Only the user's taps are recorded.
                holder.swt.setOnCheckedChangeListener(null);
                holder.swt.setChecked(state);
                holder.swt.setOnCheckedChangeListener(holder);
            }

            if(holder.editor != null) {
                // No listener is removed here, so afterTextChanged records the shown text. That
                // text is the current value, so onStop sees no change for it.
                holder.editor.setText(current);
            }

            return view;
        }

        /**
         * One instance belongs to each inflated row. It holds the row's widgets and serves as both
         * its text watcher and its switch listener, writing under the id of the description it
         * currently shows.
         */
        private class ViewHolder extends AbstractTextWatcher implements CompoundButton.OnCheckedChangeListener {
            EditText editor;
            Switch swt;
            TextView txtId;
            TextView txtTitle;
            TextView txtDesc;
            int cell_type;
            RcsEngineParamDescription desc;
            String current;

            /**
             * afterTextChanged
             * @param s Editable
             */
            @Override
            public void afterTextChanged(final Editable s) {
                final String new_val = s.toString();
                // Every edit overwrites the entry for this id, so newValues holds only the latest
                // text.
                newValues.put(desc.id(), new_val);
            }

            /**
             * onCheckedChanged
             * @param buttonView CompoundButton
             * @param isChecked Boolean
             */
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                String new_val;
                // Switch states are stored as "1" and "0", the same encoding getView reads when it
                // sets the switch.
                if(isChecked) {
                    new_val = "1";
                }
                else {
                    new_val = "0";
                }

                newValues.put(desc.id(), new_val);
            }
        }
    }
}
