/*
 * Lists, adds and removes the parameters of the useragent profile named "AndroidWFC".
 * getProfileAsList reads every key with its item type and its value rendered as text into
 * ProfileData rows, which ProfileListAdapter shows. A new item comes from a dialog with key, value
 * and a type spinner; typeForString maps the chosen label back to a type, and saveValue parses the
 * text to match. Deletion goes through a context menu whose item order carries the row position.
 * After each change, updateList rebuilds the whole list from the profile so the rows show what it
 * now holds.
 */
package fi.dormeza.vowifi.application.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import fi.dormeza.rcssdk.RcsProfile;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.vowifi.R;
import fi.dormeza.vowifi.application.engine.Useragent;
import fi.dormeza.vowifi.application.utils.AlertUtils;

import java.util.ArrayList;
import java.util.List;

public class ProfileEditorActivity extends AppCompatActivity {

    private static final String DLOG_TAG = "ProfileEditorActivity";
    /**
     * Menu ID for the single context menu entry; the row it belongs to travels separately in the
     * item's order value.
     */
    private static final int CTX_MENU_DELETE_ID = 1000;

    class ProfileData {
        ProfileData() {
            mSavedData = null;
        }
        String mTitle;
        String mData;
        RcsProfile.RcsProfileItemType mType;
        String mSavedData;

        @Override
        public String toString() {
            return "ProfileData{" +
                    "mTitle='" + mTitle + '\'' +
                    ", mData='" + mData + '\'' +
                    ", mType=" + mType +
                    ", mSavedData='" + mSavedData + '\'' +
                    '}';
        }
    }

    class ProfileListAdapter extends ArrayAdapter<ProfileData> {

        ProfileListAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        @NonNull
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.profile_editor_list_item, parent, false);
            }

            final TextView title = convertView.findViewById(R.id.profile_editor_list_item_title);
            final TextView type = convertView.findViewById(R.id.profile_editor_list_item_type);
            final TextView data = convertView.findViewById(R.id.profile_editor_list_item_data);

            ProfileData d = getItem(position);

            if (d != null) {
                d.mSavedData = null;
                title.setText(d.mTitle);
                // The type column shows the type's own label, the same text offered in the add
                // dialog's spinner.
                type.setText(d.mType.mTypeString);
                data.setText(d.mData);
            } else {
                Log.e(DLOG_TAG, "getView NULL data item in position " + position);
            }
            // The listener is replaced on every bind, so a recycled row view reports the position
            // it currently shows, not the one it was first created for.
            convertView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    // The row position is stored as the menu item's order, and
                    // onContextItemSelected reads it back with getOrder; long-pressing the third
                    // row adds order 2, which selects mAdapter.getItem(2).
                    menu.add(Menu.NONE, CTX_MENU_DELETE_ID, position, getString(R.string.devui_profile_editor_delete_item));
                }
            });

            return convertView;
        }

    }

    private ProfileListAdapter mAdapter;
    private ListView mProfileListView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_editor_activity);
        Toolbar toolbar = findViewById(R.id.profile_editor_toolbar);
        setSupportActionBar(toolbar);
        mAdapter = new ProfileListAdapter(this, R.id.profile_editor_list_item);
        mProfileListView = findViewById(R.id.profile_editor_items_list);
        mProfileListView.setAdapter(mAdapter);
        // The list is filled here once from the profile; later refreshes happen only after an add
        // or delete.
        updateList();
    }

    @Override
    public void onBackPressed() {
        Log.d(DLOG_TAG, "onBackPressed");
        super.onBackPressed();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(DLOG_TAG, "onOptionsItemSelected");

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (item.getItemId() == CTX_MENU_DELETE_ID) {
            final int pos = item.getOrder();
            deleteItem(mAdapter.getItem(pos));
            return true;
        }
        return super.onContextItemSelected(item);
    }

    public void onAddItemClick(View v) {

        AlertDialog.Builder builder = AlertUtils.getBuilder(this, R.string.devui_profile_editor_dlg_new_item, 0, false);

        final View subject_editor = getLayoutInflater().inflate(
                R.layout.profile_editor_dialog,
                (ViewGroup) findViewById(android.R.id.content), false);

        final Spinner typ = subject_editor.findViewById(R.id.profile_editor_item_type);

        // The spinner offers every profile item type in enum declaration order, by its mTypeString
        // label; typeForString later maps the selected label back.
        RcsProfile.RcsProfileItemType[] types = RcsProfile.RcsProfileItemType.values();
        List<CharSequence> vals = new ArrayList<>();
        for (RcsProfile.RcsProfileItemType t : types) {
            vals.add(t.mTypeString);
        }
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
                android.R.layout.simple_spinner_item, vals);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typ.setAdapter(adapter);

        builder.setView(subject_editor)
                .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final EditText key = subject_editor.findViewById(R.id.profile_editor_item_key);
                        final EditText val = subject_editor.findViewById(R.id.profile_editor_item_value);
                        // The spinner's items are the type labels, so the selected item is read
                        // back as that label string.
                        addItem(key.getText().toString(), val.getText().toString(), (String) typ.getSelectedItem());
                    }
                })
                .setNegativeButton(R.string.label_cancel, null);

        builder.create().show();

    }

    private void updateList() {
        mAdapter.clear();
        // Clearing first prevents duplicate rows; an absent useragent or a profile without keys
        // leaves the list empty.
        mAdapter.addAll(getProfileAsList());
    }

    private List<ProfileData> getProfileAsList() {
        List<ProfileData> data_list = new ArrayList<>();

        RcsUseragent useragent = Useragent.getUseragent();
        if (useragent != null) {
            RcsProfile profile = useragent.profile("AndroidWFC");
            String[] keys = profile.allParams();
            // allParams may return null, which is treated as an empty profile.
            if (keys == null) {
                return data_list;
            }
            for (String k : keys) {
                ProfileData d = new ProfileData();
                d.mTitle = k;
                d.mType = profile.getItemType(k);
                // Each value is read with the getter for its reported type and turned into text,
                // so ints, booleans, strings and pipe-joined arrays all show as plain strings.
                d.mData = valueFor(profile, d.mType, k);

                data_list.add(d);
                Log.d(DLOG_TAG, "getProfileAsList data: " + d.toString());
            }
        }

        return data_list;
    }

    private void addItem(final String key, final String val, final String typ) {
        Log.d(DLOG_TAG, "addItem key: "+key+" val: "+val+" typ: "+typ);

        // An empty key or type label is ignored; an empty value is allowed and passed on to
        // saveValue.
        if (key.isEmpty() || typ.isEmpty()) {
            return;
        }

        RcsUseragent useragent = Useragent.getUseragent();
        if (useragent != null) {
            RcsProfile profile = useragent.profile("AndroidWFC");

            RcsProfile.RcsProfileItemType t = typeForString(typ);

            // A label that matches no type saves nothing and leaves the list as it is.
            if (t != null) {
                saveValue(profile, t, key, val);

                // updateList changes the adapter, which the ListView reads on the UI thread;
                // runOnUiThread runs the refresh at once when already on that thread, as it is
                // from the dialog button.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateList();
                    }
                });
            }
        }
    }

    private void deleteItem(final ProfileData data) {
        RcsUseragent useragent = Useragent.getUseragent();
        if (useragent != null) {
            RcsProfile profile = useragent.profile("AndroidWFC");

            // The profile entry is removed by its key, taken from the row's title.
            profile.remove(data.mTitle);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateList();
                }
            });
        }
    }

    private RcsProfile.RcsProfileItemType typeForString(String type) {
        RcsProfile.RcsProfileItemType[] types = RcsProfile.RcsProfileItemType.values();

        // Linear search by exact, case-sensitive label; returns null when nothing matches.
        for (RcsProfile.RcsProfileItemType t : types) {
            if (t.mTypeString.equals(type)) {
                return t;
            }
        }
        return null;
    }

    private void saveValue(RcsProfile profile, RcsProfile.RcsProfileItemType type, String key, String val) {
        switch (type) {
            case RCS_PROFILE_TYPE_INT:
                try {
                    // Text that is not a decimal int, such as "12a" or "3000000000" (beyond int
                    // range), throws here; the failure is only logged and nothing is stored.
                    int intValue = Integer.parseInt(val);
                    profile.setInt(key, intValue);
                } catch (NumberFormatException e) {
                    Log.d(DLOG_TAG, "saveValue failed to save INT key: "+key+" val: "+val);
                }
                break;
            case RCS_PROFILE_TYPE_BOOL:
                // parseBoolean gives true only for "true" in any letter case; any other text, such
                // as "yes" or "1", stores false.
                profile.setBool(key, Boolean.parseBoolean(val));
                break;
            case RCS_PROFILE_TYPE_STR:
                profile.setString(key, val);
                break;
            case RCS_PROFILE_TYPE_STRLIST:
                // The value is split on the pipe character, escaped because the separator is a
                // regular expression: "a|b|c" becomes three items, and an empty value gives an
                // empty array.
                profile.setArray(key, TextUtils.split(val, "\\|"));
                break;
        }
    }

    private String valueFor(RcsProfile profile, RcsProfile.RcsProfileItemType type, String key) {
        String ret = null;

        switch (type) {
            case RCS_PROFILE_TYPE_INT:
                // A missing int reads as 0 and a missing bool as false, so such entries show as
                // "0" and "false".
                long value = profile.getInt(key, 0L);
                ret = Long.toString(value);
                break;
            case RCS_PROFILE_TYPE_BOOL:
                boolean bvalue = profile.getBool(key, false);
                ret = Boolean.toString(bvalue);
                break;
            case RCS_PROFILE_TYPE_STR:
                ret = profile.getString(key);
                break;
            case RCS_PROFILE_TYPE_STRLIST:
                String[] items = profile.getArray(key);
                if (items == null) {
                    ret = "";
                    break;
                }
                // Joining with "|" reverses the split in saveValue, so an array saved as "a|b"
                // shows as "a|b" again; a missing array shows as an empty string.
                ret = TextUtils.join("|", items);
                break;
        }
        return ret;
    }
}
