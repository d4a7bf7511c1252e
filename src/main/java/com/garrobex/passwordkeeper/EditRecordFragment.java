/*
 * Edits one record, either building a new record from launch arguments or loading an existing one
 * by id through the record manager. The working record lives in mRecord and is shown in a
 * RecyclerView by a FieldAdapter over a FieldDataStore; syncAdapterToRecord copies on-screen edits
 * back into mRecord before anything reads it. Picking a type in the action bar list reorders the
 * fields with buildFieldsForType and swaps in a new adapter. Saving checks the title, drops empty
 * optional fields, and stamps password changes and history against mOriginalRecord before handing
 * the record to the record manager. The manager's reply shows a toast and finishes the activity,
 * while lock, keyboard-setting and field-picker callbacks adjust the adapter only while the view
 * exists.
 */
package com.garrobex.passwordkeeper;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.garrobex.analytics.tracking.AppSettings;
import com.garrobex.data.Field;
import com.garrobex.data.FieldType;
import com.garrobex.data.HistoricalPasswordSubfield;
import com.garrobex.data.Record;
import com.garrobex.data.RecordField;
import com.garrobex.data.RecordManager;
import com.garrobex.data.RecordType;
import com.garrobex.data.SetTimeSubfield;
import com.garrobex.data.StringUtils;
import com.garrobex.passwordkeeper.fields.FieldActionListener;
import com.garrobex.passwordkeeper.fields.FieldAdapter;
import com.garrobex.passwordkeeper.fields.FieldDataStore;
import com.garrobex.passwordkeeper.list.FilterType;
import com.garrobex.passwordkeeper.component.SelectAppsLauncherActivity;
import com.garrobex.passwordkeeper.upgrade.SelectFieldsDialog;
import com.garrobex.passwordkeeper.util.PKUtil;
import com.garrobex.passwordkeeper.util.TimestampComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as the record manager's callback for loads and saves, the application's lock listener, the
 * field picker's listener and the adapter's field listener, so all of those results come back
 * through the overrides below.
 */
public class EditRecordFragment extends BaseFragment implements RecordManager.RecordManagerListener, PKApplication.LockListener, SelectFieldsDialog.SelectFieldsListener, FieldActionListener {

    private static final String TAG = "EditRecordFragment";

    private RecyclerView mRecyclerView;

    /**
     * Working copy that the adapter edits. It stays null until the async load answers whenever the
     * screen starts from an item_id.
     */
    private Record mRecord;
    /**
     * Snapshot used by hasUnsavedChanges and by the password-history step in saveRecord. A null
     * value means every save counts as a change, and the history step is skipped.
     */
    private Record mOriginalRecord;

    /**
     * Stays 0 unless the password_input_type argument is given. Each FieldAdapter built in this
     * class receives it.
     */
    private int mPasswordInputType;

    /**
     * Built from mRecord and rebuilt each time mRecord is replaced or changes type, so it always
     * reflects the current record.
     */
    private FieldDataStore mFieldLoader;

    private ContentResolver mContentResolver;
    /**
     * Registered in onResume and unregistered in onPause, so it only reacts while the fragment is
     * resumed.
     */
    private ContentObserver mContentObserver;

    /**
     * Set at the end of onCreateView and cleared in onDestroyView. The load response checks it to
     * decide whether it can build the adapter itself.
     */
    private boolean mViewCreated;

    @Override
    public String getLogTag() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps mRecord, mOriginalRecord and mFieldLoader across configuration
        // changes. onCreate therefore runs once per record, while onCreateView runs again for each
        // new view.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // With a null handler, onChange is not tied to the main thread, so the adapter work is
        // posted to the main looper.
        mContentObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    if (mRecyclerView != null) {
                        FieldAdapter adapter = (FieldAdapter)mRecyclerView.getAdapter();
                        if (adapter != null) {
                            // The keyboard or its subtype changed, so every field editor loses
                            // focus.
                            adapter.blurAll();
                        }
                    }
                });
            }
        };

        mContentResolver = getActivity().getContentResolver();

        // A missing screen_type only logs an error, because getInt below then returns 0 and the
        // add screen is used.
        if(!getArguments().containsKey("screen_type")) {
            Log.e(TAG, "No screen type specified");
        }


        // screen_type 0 is the add screen and any other value is the edit screen.
        if (getArguments().getInt("screen_type", 0) == 0) {
            if (getArguments().containsKey("item_id")) {
                Log.i(TAG, "Starting add screen with a pre-defined record");

                String itemId = getArguments().getString("item_id");
                // Long.parseLong throws NumberFormatException if item_id is not a decimal number.
                // The loaded record reaches onRecordManagerResponse under GET_RECORD_BY_ID, which
                // duplicates it as a new record.
                recordManager.getRecordAsync(Long.parseLong(itemId), this);
            }
            else { // Populate fields according to args passed
                Log.i(TAG, "Starting add screen");

                // With no filter_type argument the record is built as a password record, because
                // ALL uses the password branch.
                FilterType filterType = FilterType.ALL;
                if (getArguments().containsKey("filter_type")) {
                    filterType = (FilterType) getArguments().getSerializable("filter_type");
                }

                // Becomes true when any title, website, username, password or packageName argument
                // pre-fills a field. In that case mOriginalRecord stays null, so saving proceeds
                // even if the user changes nothing.
                boolean referenceRecord = false;

                List<Field> fields = new ArrayList<>();

                if (getArguments().containsKey("title")) {
                    Field titleField = new Field(getArguments().getString("title"), FieldType.TITLE);
                    fields.add(titleField);

                    referenceRecord = true;
                }
                else { // Always have an empty title field
                    Field titleField = new Field(FieldType.TITLE);
                    fields.add(titleField);
                }

                boolean favorite = false;
                // NONE, ALL, PASSWORDS and any filter type not listed all build a password record.
                // NOTES and CLIPBOARD each get one note field, and LISTS gets one list field.
                switch (filterType) {
                    case FAVOURITES:
                        // FAVOURITES only marks the record as a favourite, then builds the same
                        // fields as a password record.
                        favorite = true;
                        // Fall through

                    case NONE:
                    case ALL:
                    case PASSWORDS:
                    default: {
                        Field websiteField = new Field(FieldType.WEBSITE);
                        if (getArguments().containsKey("website")) {
                            websiteField.setValue(getArguments().getString("website"));

                            referenceRecord = true;
                        }
                        fields.add(websiteField);

                        Field usernameField = new Field(FieldType.USERNAME);
                        if (getArguments().containsKey("username")) {
                            usernameField.setValue(getArguments().getString("username"));

                            referenceRecord = true;
                        }
                        fields.add(usernameField);

                        Field passwordField = new Field(FieldType.PASSWORD);
                        if (getArguments().containsKey("password")) {
                            passwordField.setValue(getArguments().getString("password"));

                            referenceRecord = true;
                        }
                        fields.add(passwordField);

                        // Kept for every adapter built later. The edit path reads the same
                        // argument in onRecordManagerResponse.
                        if (getArguments().containsKey("password_input_type")) {
                            mPasswordInputType = getArguments().getInt("password_input_type");
                        }

                        Field noteField = new Field(FieldType.NOTE);
                        fields.add(noteField);

                        // The app package field is only added when a package name is supplied, so
                        // a blank password record has five fields: title, website, username,
                        // password and note.
                        if (getArguments().containsKey("packageName")) {
                            Field packageNameField = new Field(FieldType.APP_PACKAGE_NAME);
                            packageNameField.setValue(getArguments().getString("packageName"));
                            fields.add(packageNameField);

                            referenceRecord = true;
                        }

                        mRecord = new Record(RecordType.PASSWORD, fields);
                        mRecord.setFavorite(favorite);

                        break;
                    }
                    case NOTES: {
                        Field noteField = new Field(FieldType.NOTE);
                        fields.add(noteField);

                        mRecord = new Record(RecordType.NOTE, fields);

                        break;
                    }
                    case LISTS: {
                        Field listField = new Field(FieldType.LIST);
                        fields.add(listField);

                        mRecord = new Record(RecordType.LIST, fields);

                        break;
                    }
                    case CLIPBOARD: {
                        Field noteField = new Field(FieldType.NOTE);
                        fields.add(noteField);

                        mRecord = new Record(RecordType.CLIPBOARD, fields);

                        break;
                    }
                }

                // A blank add screen snapshots the empty record. If nothing is typed,
                // hasUnsavedChanges returns false and the save action just finishes.
                if (!referenceRecord) {
                    mOriginalRecord = new Record(mRecord);
                }

                // The adapter over this store is created later, in onActivityCreated.
                mFieldLoader = new FieldDataStore(getActivity().getApplicationContext(), mRecord, false);
            }
        }
        else {  // Edit existing record screen
            Log.i(TAG, "Starting edit screen");

            if (getArguments().containsKey("item_id")) {
                String itemId = getArguments().getString("item_id");

                Log.i(TAG, "Editing record: " + itemId);

                recordManager.getRecordAsync(Long.parseLong(itemId), this);
            }
            else {
                Log.e(TAG, "Error: edit screen without record");
            }
        }
    }

    private void applyStatusBarColor(RecordType newType) {
        Activity activity = getActivity();
        if (activity != null) {
            int statusBarColour = PKUtil.getTypeColour(activity, newType);
            // The colour is applied even when the type does not change, so it also matches the
            // initial selection.
            activity.getWindow().setStatusBarColor(statusBarColour);
        }
    }

    private void switchRecordType(RecordType newType) {
        applyStatusBarColor(newType);

        // Selecting the current type again, or selecting one before the record has loaded, leaves
        // the fields and adapter untouched.
        if (mRecord != null && newType != mRecord.getType()) {
            // Move current edit data back to the record
            syncAdapterToRecord();

            // Put the record data into the correct format for the new type
            buildFieldsForType(mRecord, newType);

            // Create a new field loader
            mFieldLoader = new FieldDataStore(getActivity().getApplicationContext(), mRecord, false);

            // Swap in the new adapter
            FieldAdapter adapter = new FieldAdapter(mFieldLoader, false);
            // A new adapter must get the same password input type, record type and listener as
            // the one built in onActivityCreated.
            adapter.setPasswordInputType(mPasswordInputType);
            adapter.setRecordType(mRecord.getType());
            adapter.setFieldListener(this);
            mRecyclerView.swapAdapter(adapter, false);
        }
    }

    /**
     * The title comes first, then the icon if there is one, then the fields the type expects, in a
     * fixed order. An empty field is created for any that is missing. Fields that don't match are
     * kept and appended at the end. saveRecord always keeps the first FieldHelper.getRecordTypeCode
     * fields even when empty, so the fields the type expects must lead the list.
     */
    private void buildFieldsForType(Record record, RecordType type) {
        // The fields the type expects are removed from this list as they are moved, so whatever
        // remains afterwards is the unmatched set.
        List<Field> oldFields = record.getFields();

        List<Field> newFields = new ArrayList<>();

        // Always need the title
        Field field = PKUtil.removeEntryOfType(oldFields, FieldType.TITLE);
        // The title is added first with no null check, so the title stays at index 0 for every
        // type.
        newFields.add(field);

        // Keep the icon, if any
        field = PKUtil.removeEntryOfType(oldFields, FieldType.ICON);
        if (field != null) {
            newFields.add(field);
        }

        // Example: switching a PASSWORD record to NOTE keeps the title and note in front. The
        // website, username and password stay in oldFields and, unless removeCompletedEntries
        // drops them, follow after the note.
        switch (type) {
            case PASSWORD:
            default: {
                field = PKUtil.removeEntryOfType(oldFields, FieldType.WEBSITE);
                if (field != null) {
                    newFields.add(field);
                }
                else {
                    newFields.add(new Field(FieldType.WEBSITE));
                }

                field = PKUtil.removeEntryOfType(oldFields, FieldType.USERNAME);
                if (field != null) {
                    newFields.add(field);
                }
                else {
                    newFields.add(new Field(FieldType.USERNAME));
                }

                field = PKUtil.removeEntryOfType(oldFields, FieldType.PASSWORD);
                if (field != null) {
                    newFields.add(field);
                }
                else {
                    newFields.add(new Field(FieldType.PASSWORD));
                }

                field = PKUtil.removeEntryOfType(oldFields, FieldType.NOTE);
                if (field != null) {
                    newFields.add(field);
                }
                else {
                    newFields.add(new Field(FieldType.NOTE));
                }

                // Unlike website, username, password and note, the app package field is never
                // created empty. It is carried over only if it exists.
                field = PKUtil.removeEntryOfType(oldFields, FieldType.APP_PACKAGE_NAME);
                if (field != null) {
                    newFields.add(field);
                }

                break;
            }
            case NOTE: {
                field = PKUtil.removeEntryOfType(oldFields, FieldType.NOTE);
                if (field != null) {
                    newFields.add(field);
                }
                else {
                    newFields.add(new Field(FieldType.NOTE));
                }

                break;
            }
            case LIST: {
                field = PKUtil.removeEntryOfType(oldFields, FieldType.LIST);
                if (field != null) {
                    newFields.add(field);
                }
                else {
                    newFields.add(new Field(FieldType.LIST));
                }

                break;
            }
            case CLIPBOARD: {
                field = PKUtil.removeEntryOfType(oldFields, FieldType.NOTE);
                if (field != null) {
                    newFields.add(field);
                }
                else {
                    newFields.add(new Field(FieldType.NOTE));
                }

                break;
            }

        }

        // Only what this call leaves in oldFields is appended after the expected fields.
        PKUtil.removeCompletedEntries(oldFields);

        // Add all the unmapped fields
        newFields.addAll(oldFields);

        // The fields are set before the type, so the record never pairs the new type with the old
        // field order.
        record.setFields(newFields);
        record.setType(type);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.edit_record_fragment, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.list);

        // The fragment manager recreates a shown SelectFieldsDialog without the listener set in
        // onOptionsItemSelected, so it is attached again here.
        if (savedInstanceState != null) {       // Re-attach listener to a restored dialog
            SelectFieldsDialog selectFieldsDialog = (SelectFieldsDialog) getFragmentManager().findFragmentByTag("select_field_fragment");
            if (null != selectFieldsDialog) {
                selectFieldsDialog.setListener(this);
            }
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mRecyclerView.getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        int choicesId;
        // The add and edit screens offer different type choice arrays for the action bar list.
        if (getArguments().getInt("screen_type", 0) == 0) {
            choicesId = R.array.record_type_choices_add;

            final Field focusField;
            if (mFieldLoader != null) {
                Field field = mFieldLoader.getFirstField();
                if (field != null) {
                    focusField = field;

                    // The focus call is posted so it runs after onActivityCreated has set the
                    // adapter. Until then getAdapter would return null.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        FieldAdapter adapter = (FieldAdapter)mRecyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.focusField(focusField);
                        }
                    });
                }
            }
        }
        else {
            choicesId = R.array.record_type_choices_edit;
        }

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(rootView.getContext(), choicesId, R.layout.title_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The list position is mapped to a type, and switchRecordType carries the current edits
        // into the new layout.
        ActionBar.OnNavigationListener navigationListener = new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                RecordType newType = typeFromNavigationIndex(itemPosition);
                Log.d(TAG, "New type selected: " + newType.toString());

                switchRecordType(newType);

                return true;
            }
        };

        ActionBar actionBar = getActivity().getActionBar();
        // List navigation replaces the title, which is why onActivityCreated clears the action bar
        // title text.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(adapter, navigationListener);

        // If the navigation callback fires for this selection, switchRecordType finds the same
        // type and only recolours the status bar.
        if (null != mRecord) {
            actionBar.setSelectedNavigationItem(navigationIndexFromType(mRecord.getType()));
        }

        PKApplication application = (PKApplication) getActivity().getApplicationContext();
        // Lock events can now touch the adapter. The listener is removed in onDestroyView, before
        // mRecyclerView is cleared.
        application.addLockListener(this);

        mViewCreated = true;

        return rootView;
    }

    /**
     * Positions are indexes into the choices arrays loaded in onCreateView, so this order must
     * match their entries. Any position above 3 falls back to PASSWORD.
     */
    private RecordType typeFromNavigationIndex(int position) {
        RecordType type;
        switch (position) {
            case 0:
            default: {
                type = RecordType.PASSWORD;
                break;
            }
            case 1: {
                type = RecordType.NOTE;
                break;
            }
            case 2: {
                type = RecordType.LIST;
                break;
            }
            case 3: {
                type = RecordType.CLIPBOARD;
                break;
            }
        }

        return type;
    }

    /**
     * Inverse of typeFromNavigationIndex. Any type not listed maps to 0, the password entry.
     */
    private int navigationIndexFromType(RecordType type) {
        int index;
        switch (type) {
            default:
            case PASSWORD:
                index = 0;
                break;
            case NOTE:
                index = 1;
                break;
            case LIST:
                index = 2;
                break;
            case CLIPBOARD:
                index = 3;
                break;
        }

        return index;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // No adapter is set when the record is still loading. The GET_RECORD_BY_ID response then
        // sets one once mViewCreated is true.
        if (null != mRecord) {
            FieldAdapter adapter = new FieldAdapter(mFieldLoader, false);
            adapter.setPasswordInputType(mPasswordInputType);
            adapter.setRecordType(mRecord.getType());
            adapter.setFieldListener(this);

            mRecyclerView.setAdapter(adapter);
        }

        getActivity().getActionBar().setTitle("");
    }

    /**
     * saveAll pushes the editors' pending text into the adapter's fields, and only then is the
     * field list copied into mRecord. Without an adapter, mRecord keeps its current fields.
     */
    private void syncAdapterToRecord() {
        FieldAdapter adapter = (FieldAdapter) mRecyclerView.getAdapter();
        if (adapter != null) {
            adapter.saveAll();

            mRecord.setFields(adapter.getFields());
        }
    }

    /**
     * This check also writes the on-screen edits into mRecord. It returns false while no adapter
     * exists, and always returns true when mOriginalRecord is null.
     */
    public boolean hasUnsavedChanges() {
        boolean unsavedChanges = false;

        FieldAdapter adapter = (FieldAdapter) mRecyclerView.getAdapter();
        if (adapter != null) {
            syncAdapterToRecord();

            if (mOriginalRecord != null){
                unsavedChanges = !mRecord.contentEquals(mOriginalRecord);
            }
            else {
                unsavedChanges = true;
            }
        }

        return unsavedChanges;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        PKApplication application = (PKApplication) getActivity().getApplicationContext();
        application.removeLockListener(this);

        // Copies the edits into the retained mRecord so they survive the view being destroyed and
        // rebuilt.
        syncAdapterToRecord();

        mRecyclerView = null;
        mViewCreated = false;
    }

    public void saveRecord() {
        syncAdapterToRecord();

        // Validate fields - has a title
        String title = mRecord.getTitle();
        // A blank title stops the save with a centred toast. Nothing is sent to the record
        // manager.
        if (title == null || title.length() == 0) {
            Activity activity = getActivity();
            if (activity != null) {
                Toast toast = Toast.makeText(activity, R.string.title_needed, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            return;
        }

        // Validate fields - remove any empty
        List<Field> originalFields = mRecord.getFields();
        List<Field> filteredFields = new ArrayList<>();
        boolean fieldsChanged = false;
        // The first lastFixedField positions are kept even when empty. Example: with a value of 3
        // and fields [title, website, empty username, empty note], the username at index 2 is kept
        // and the note at index 3 is dropped.
        int lastFixedField = FieldHelper.getRecordTypeCode(mRecord);
        for(int i = 0, size = originalFields.size(); i < size; ++i) {
            Field currentField = originalFields.get(i);

            // Is a fixed field
            if(i < lastFixedField) {
                // Fixed fields are always written
                filteredFields.add(currentField);
            } else if (!currentField.isEmpty()) {
                // Field has values
                filteredFields.add(currentField);
            } else {    // Empty field being removed
                fieldsChanged = true;
            }
        }

        // The field list is only replaced when something was actually removed.
        if (fieldsChanged) {
            mRecord.setFields(filteredFields);
        }

        // Update the password changed time, and keep limited history
        if (mOriginalRecord != null) {
            // Each PASSWORD or SECURITY_QUESTION field is matched with the original by id. If the
            // original held no value, a set time is added. If its value differs, the old value
            // goes into history. A field with no original and a non-null value gets a set time.
            // Times are in seconds.
            List<Field> fields = mRecord.getFields();
            fieldsChanged = false;

            for (Field field : fields) {
                FieldType type = field.getType();

                if ((type == FieldType.PASSWORD) || (type == FieldType.SECURITY_QUESTION)) {
                    Field oldField = mOriginalRecord.getFieldById(field.getId());
                    if ((oldField != null) && !oldField.sameAs((field))) {
                        String originalValue = oldField.getValue();
                        if (originalValue == null) {
                            field.addSubfield(new SetTimeSubfield(System.currentTimeMillis() / 1000));
                            fieldsChanged = true;
                        }
                        else if (!StringUtils.equalsNullSafe(originalValue, field.getValue())) {
                            // Save old password
                            field.addSubfield(new HistoricalPasswordSubfield(oldField.getValue(), System.currentTimeMillis() / 1000));

                            // It's changed, so remove some if we're at our max
                            if (field.countSubfields(FieldType.HISTORICAL_PASSWORD) > 10) {
                                // Only reached once there are more than 10 history entries. The
                                // historical subfields are split out, sorted, trimmed, and the
                                // other subfields are then put back after them.
                                List<RecordField> subFields = field.copy();

                                List<RecordField> remainingSubFields = new ArrayList<>();

                                // Move all the non-historical fields to one list
                                Iterator<RecordField> iterator = subFields.iterator();
                                // Removing through the iterator leaves only HISTORICAL_PASSWORD
                                // entries in subFields, without a concurrent modification error.
                                while (iterator.hasNext()) {
                                    RecordField subField = iterator.next();
                                    if (subField.getType() != FieldType.HISTORICAL_PASSWORD) {
                                        remainingSubFields.add(subField);
                                        iterator.remove();
                                    }
                                }

                                // Order the history fields based on the timestamp, trimming the oldest
                                Collections.sort(subFields, new TimestampComparator());
                                int historicalPasswordCount = subFields.size();
                                // Keeps the last 10 after sorting. Example: 11 entries gives
                                // subList(1, 11), so the entry sorted first is dropped.
                                subFields = subFields.subList(historicalPasswordCount - 10, historicalPasswordCount);

                                // Add back all the other fields
                                subFields.addAll(remainingSubFields);
                                field.setSubfields(subFields);
                            }

                            fieldsChanged = true;
                        }
                    }
                    else if ((oldField == null) && (field.getValue() != null)) {
                        // Field is new
                        field.addSubfield(new SetTimeSubfield(System.currentTimeMillis() / 1000));
                        fieldsChanged = true;
                    }
                }
            }

            // fieldsChanged was reset before this loop, so this only reflects the subfield changes
            // made in it.
            if (fieldsChanged) {
                mRecord.setFields(fields);
            }
        }

        // Save to the model
        recordManager.saveRecord(mRecord, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int itemId = item.getItemId();
        // Saving only happens when hasUnsavedChanges reports a difference, and that check has
        // already synced the edits.
        if (itemId == R.id.action_save_record) {
            if (hasUnsavedChanges()) {
                saveRecord();
            }
            else {    // Nothing changed, just pretend we saved
                // An unchanged record still returns RESULT_OK, so the caller sees the same outcome
                // as a real save.
                Activity activity = getActivity();
                if(activity != null) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            }
        }
        else if (itemId == R.id.action_add_field) {
            // Synced first so the hasField check below sees fields that exist only in the editor
            // so far.
            syncAdapterToRecord();

            Bundle args = new Bundle();
            // When the record already has an app package field, the dialog is told to hide its
            // trusted option.
            if (mRecord.hasField(FieldType.APP_PACKAGE_NAME)) {
                args.putBoolean("hide_trusted", true);
            }

            SelectFieldsDialog selectFieldsDialog = new SelectFieldsDialog();
            selectFieldsDialog.setArguments(args);
            selectFieldsDialog.setListener(this);
            selectFieldsDialog.show(getFragmentManager(), "select_field_fragment");
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onRecordManagerResponse(RecordManagerOperation operation, final Object data) {
        boolean handled = true;

        // Operations the base class handles are not processed again. Anything else unknown returns
        // false.
        if (!super.onRecordManagerResponse(operation, data)) {
            switch (operation) {
                case GET_RECORD_BY_ID: {
                    if (getArguments().getInt("screen_type", 0) == 0) {
                        // On the add screen, a record loaded by id is duplicated to start a new
                        // record. Its PASSWORD and SECURITY_QUESTION fields lose their password
                        // history, and the subfield list is set to null when nothing else remains.
                        mRecord = ((Record) data).duplicate();
                        List<Field> fields = mRecord.getFields();

                        for (Field field : fields) {
                            FieldType type = field.getType();

                            // Remove historical password entries
                            if ((type == FieldType.PASSWORD) || (type == FieldType.SECURITY_QUESTION)) {
                                List<RecordField> subfields = field.copy();
                                if ((subfields != null) && (subfields.size() != 0)) {
                                    List<RecordField> remainingSubfields = new ArrayList<>();

                                    for (RecordField subfield : subfields) {
                                        if (subfield.getType() != FieldType.HISTORICAL_PASSWORD) {
                                            remainingSubfields.add(subfield);
                                        }
                                    }

                                    if (remainingSubfields.size() > 0) {
                                        field.setSubfields(remainingSubfields);
                                    }
                                    else {
                                        field.setSubfields(null);
                                    }
                                }
                            }
                        }

                        mRecord.setFields(fields);

                        // No original record, as we're always doing an add
                        mOriginalRecord = null;
                    }
                    else {
                        mRecord = (Record) data;
                        // Snapshot taken before merging the arguments, so merged values count as
                        // unsaved changes and a merged password is recorded in history on save.
                        mOriginalRecord = new Record(mRecord);

                        // Merge any values passed in the arguments
                        Bundle bundle = getArguments();
                        // The merge and the password_input_type read only happen if at least one
                        // of the five value arguments is present.
                        if (bundle.containsKey("title") || bundle.containsKey("website")
                                || bundle.containsKey("username") || bundle.containsKey("password")
                                || bundle.containsKey("packageName")) {
                            PKUtil.mergeRecordFields(mRecord, bundle.getString("title"),
                                    bundle.getString("website"), bundle.getString("username"),
                                    bundle.getString("password"), bundle.getString("packageName"));

                            if (getArguments().containsKey("password_input_type")) {
                                mPasswordInputType = getArguments().getInt("password_input_type");
                            }
                        }
                    }

                    // If the view does not exist yet, the field store and adapter are not built
                    // here.
                    if (mViewCreated) {
                        ActionBar actionBar = getActivity().getActionBar();
                        if (null != mRecord) {
                            actionBar.setSelectedNavigationItem(navigationIndexFromType(mRecord.getType()));
                        }

                        // A new store and adapter are built because the record object was
                        // replaced.
                        mFieldLoader = new FieldDataStore(getActivity().getApplicationContext(), mRecord, false);

                        FieldAdapter adapter = new FieldAdapter(mFieldLoader, false);
                        adapter.setPasswordInputType(mPasswordInputType);
                        adapter.setRecordType(mRecord.getType());
                        adapter.setFieldListener(this);
                        mRecyclerView.setAdapter(adapter);

                        if (null != mRecord) {
                            final Field focusField;
                            // Only list records get the posted focus, on the store's second field.
                            // It runs after this adapter is attached.
                            if ((mRecord.getType() == RecordType.LIST) && (mFieldLoader != null)) {
                                Field field = mFieldLoader.getSecondField();
                                if (field != null) {
                                    focusField = field;

                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(() -> {
                                        FieldAdapter currentAdapter = (FieldAdapter)mRecyclerView.getAdapter();
                                        if (null != currentAdapter) {
                                            currentAdapter.focusField(focusField);
                                        }
                                    });
                                }
                            }
                        }
                    }

                    break;
                }
                case SAVE_RECORD: {
                    Activity activity = getActivity();
                    if (activity != null) {
                        FilterType filterType;
                        int stringId;
                        int duration = Toast.LENGTH_SHORT;

                        // When no filter_type is given, NONE is used, and NONE never triggers the
                        // other-view message below.
                        if (getArguments().containsKey("filter_type")) {
                            filterType = (FilterType) getArguments().getSerializable("filter_type");
                        }
                        else {
                            filterType = FilterType.NONE;
                        }

                        if (null != mRecord) {
                            // PASSWORD, NOTE, LIST and CLIPBOARD have messages. Any other
                            // type reaches the default branch and throws IllegalStateException.
                            switch (mRecord.getType()) {
                                default: {
                                    throw new IllegalStateException("Unknown type");
                                }
                                case CLIPBOARD: {
                                    stringId = R.string.clipboard_added;
                                    break;
                                }
                                case PASSWORD: {
                                    // Example: a password saved while the list shows NOTES, or
                                    // shows FAVOURITES for a record that is not a favourite, gets
                                    // the long other-view message. Under ALL it gets the plain
                                    // added message.
                                    if ((filterType == FilterType.NOTES) || (filterType == FilterType.LISTS) || (filterType == FilterType.FAVOURITES && !mRecord.isFavorite())) {
                                        stringId = R.string.password_added_different_view;
                                        duration = Toast.LENGTH_LONG;
                                    } else {
                                        stringId = R.string.password_added;
                                    }

                                    break;
                                }
                                case NOTE: {
                                    if ((filterType == FilterType.PASSWORDS) || (filterType == FilterType.LISTS) || (filterType == FilterType.FAVOURITES && !mRecord.isFavorite())) {
                                        stringId = R.string.note_added_different_view;
                                        duration = Toast.LENGTH_LONG;
                                    } else {
                                        stringId = R.string.note_added;
                                    }

                                    break;
                                }
                                case LIST: {
                                    if ((filterType == FilterType.PASSWORDS) || (filterType == FilterType.NOTES) || (filterType == FilterType.FAVOURITES && !mRecord.isFavorite())) {
                                        stringId = R.string.list_added_different_view;
                                        duration = Toast.LENGTH_LONG;
                                    } else {
                                        stringId = R.string.list_added;
                                    }

                                    break;
                                }
                            }

                            Toast.makeText(activity, stringId, duration).show();
                        }

                        // The activity finishes with RESULT_OK after every successful save reply,
                        // whether or not a toast was shown.
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    }

                    break;
                }
                default: {
                    handled = false;
                }
            }
        }

        return handled;
    }

    @Override
    public void onFieldsSelected(DialogFragment dialogFragment, List<Field> fields) {
        // The chosen fields are loaded into the store shown by the current adapter. Then the list
        // scrolls to the first chosen field and focuses it.
        mFieldLoader.reload(fields);

        if(fields.size() > 0) {
            Field field = fields.get(0);

            // indexOfField returns -1 when the field is not in the store, and then the scroll and
            // focus are skipped.
            int pos = mFieldLoader.indexOfField(field);
            if(pos != -1) {
                mRecyclerView.scrollToPosition(pos);

                final Field focusData = field;
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // Focus is posted so it runs after the scroll has laid out the row.
                mainHandler.post(() -> ((FieldAdapter)mRecyclerView.getAdapter()).focusField(focusData));
            }
        }

        // Generate analytics
        Activity activity = getActivity();
        if (activity != null) {
            PKApplication application = (PKApplication) activity.getApplicationContext();

            // One pkFieldAdded event is sent for each chosen field, tagged with its type name.
            for(Field field : fields) {
                String fieldTypeName = field.getType().toString();

                AppSettings event = application.createEvent("pkFieldAdded");
                event.addAttribute("pkType", fieldTypeName);
                application.sendEvent(event);
            }
        }
    }

    @Override
    public void onCancelled(DialogFragment dialogFragment) {

    }

    @Override
    public void onRecordsLoadedListener() {

    }

    @Override
    public void onLockChanged(LockReason reason) {
        // Locking releases the adapter's inner adapters, and onUnlocked attaches them again.
        FieldAdapter adapter = (FieldAdapter) mRecyclerView.getAdapter();
        if (adapter != null) {
            adapter.releaseAdapters();
        }
    }

    @Override
    public void onUnlocked() {
        FieldAdapter adapter = (FieldAdapter) mRecyclerView.getAdapter();
        if (adapter != null) {
            adapter.attachAdapters();
        }
    }

    @Override
    public void onAddAppClicked() {
        Activity activity = getActivity();
        if(activity != null) {
            Intent intent = new Intent(activity, SelectAppsLauncherActivity.class);
            // Request code 0 matches the check in onActivityResult, which passes the chosen apps
            // to the adapter.
            intent.putExtra("arg_set_trusted", 1);
            activity.startActivityForResult(intent, 0);
        }
    }

    @Override
    public void onListChanged() {
    }

    @Override
    public void onWebsiteClicked(long fieldId, String website) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code 0 is handled. The resolve_infos list goes to
        // the current adapter.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            ArrayList<ResolveInfo> resolveInfos = data.getParcelableArrayListExtra("resolve_infos");

            FieldAdapter adapter = (FieldAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setResolveInfos(resolveInfos);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the registrations in onResume, so one registration exists per resume.
        mContentResolver.unregisterContentObserver(mContentObserver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both the default keyboard and the keyboard subtype are watched, and either change blurs
        // all fields. Fields are also blurred on each resume.
        mContentResolver.registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.DEFAULT_INPUT_METHOD), false, mContentObserver);
        mContentResolver.registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.SELECTED_INPUT_METHOD_SUBTYPE), false, mContentObserver);

        if(mRecyclerView != null) {
            FieldAdapter adapter = (FieldAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.blurAll();
            }
        }
    }
}
