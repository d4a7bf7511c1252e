package com.garrobex.passwordkeeper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.data.Record;
import com.garrobex.data.RecordManager;
import com.garrobex.passwordkeeper.fields.FieldAdapter;
import com.garrobex.passwordkeeper.fields.FieldDataStore;
import com.garrobex.passwordkeeper.util.PKUtil;

/**
 * Shows a record's password history in a RecyclerView by loading the record asynchronously and
 * wrapping it in a FieldDataStore shown through a FieldAdapter. onStart requests the record by the
 * "item_id" argument. The response arrives in onRecordManagerResponse, which keeps the existing
 * store when the record's last-modified time has not changed and otherwise builds a new one. The
 * instance is retained, so the record, store and show-password choice survive view re-creation,
 * and the adapter saves all fields when the view is destroyed.
 */
public class PasswordHistoryFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private Record currentRecord;

    private FieldDataStore fieldStore;

    private boolean showPassword;

    @Override
    public String getLogTag() {
        return "ItemDetailFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Retaining the instance keeps currentRecord, fieldStore and showPassword across
        // configuration changes, while the view and adapter are rebuilt.
        setRetainInstance(true);

        Context context = getActivity();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The starting visibility comes from the preference, with the prefShowPasswordDefault
        // resource used when it is unset. Later toggles change only this field, not the
        // preference.
        showPassword = sharedPref
                .getBoolean("pref_show_password", context.getResources().getBoolean(R.bool.prefShowPasswordDefault));
    }

    @Override
    public void onStart() {
        super.onStart();

        // The id is stored as a string and parsed to a long, which throws NumberFormatException if
        // it is not numeric. A fragment without "item_id" never requests a record.
        if (getArguments().containsKey("item_id")) {
            recordManager.getRecordAsync(Long.parseLong(getArguments().getString("item_id")),
                    this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail_list, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.list);

        LinearLayoutManager layout = new LinearLayoutManager(recyclerView.getContext());
        layout.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layout);
        return view;
    }

    /**
     * A new adapter is made for each call but shares the retained fieldStore, so edits held in the
     * store survive a view re-creation.
     */
    private void setupAdapter() {
        recyclerView.setAdapter(
                new FieldAdapter(fieldStore, true, showPassword));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.password_history_menu, menu);
        MenuItem visibleItem = menu.findItem(R.id.action_show_hide_password);
        // This uses the recycler view's context, so it depends on onCreateView having already run.
        visibleItem.setIcon(
                PKUtil.getVisibilityIconRes(
                        recyclerView.getContext(),
                        showPassword));
        visibleItem.setTitle(
                showPassword ? R.string.turn_visibility_off : R.string.turn_visibility_on);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_show_hide_password) {
            // The flag is flipped first, so the icon, title and adapter all get the new state. For
            // example, when passwords are visible, one tap hides them and the title becomes turn
            // visibility on.
            showPassword = !showPassword;
            item.setIcon(
                    PKUtil.getVisibilityIconRes(
                            recyclerView.getContext(),
                            showPassword));
            item.setTitle(
                    showPassword ? R.string.turn_visibility_off : R.string.turn_visibility_on);

            FieldAdapter adapter = (FieldAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setShowPassword(showPassword);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With a retained instance the record survives a rotation, so the new view gets an adapter
        // at once instead of waiting for the asynchronous reload.
        if (currentRecord != null) {
            setupAdapter();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        FieldAdapter adapter = (FieldAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // Field edits are saved through the adapter before the view reference is dropped.
            adapter.saveAll();
        }
        recyclerView = null;
    }

    /**
     * Event handler for RecordManager responses
     *
     * @param operation Operation completed by the RecordManager
     * @param response  Data resulting from the operation
     * @return true if the event can be handled by this fragment
     */
    @Override
    public boolean onRecordManagerResponse(RecordManager.RecordManagerListener.RecordManagerOperation operation,
                                           Object response) {
        boolean success = true;

        if (!super.onRecordManagerResponse(operation, response)) {
            switch (operation) {
                case SAVE_RECORD:
                    break;
                case GET_RECORD_BY_ID:
                    long recordId;
                    // When no record is loaded yet, -1 is used as the last-modified time to
                    // compare against.
                    if (currentRecord == null) {
                        recordId = -1;
                    } else {
                        recordId = currentRecord.getLastModified();
                    }
                    // For example, if the loaded record has last-modified 1000 and the response
                    // also has 1000, the old store is reused. If the response has 1200, a new
                    // record and store replace them, but only when created is set.
                    if (((Record) response).getLastModified() == recordId) {
                        Log.d(getLogTag(),
                                "Record didn't change, re-using the old FieldDataStore");
                        setupAdapter();
                    } else {
                        Log.d(getLogTag(),
                                "Record changed, creating new FieldDataStore");
                        if (created) {
                            currentRecord = (Record) response;
                            fieldStore = new FieldDataStore(getActivity().getApplicationContext(), currentRecord, true, true);
                            setupAdapter();
                        }
                    }
                    break;
                default:
                    // Operations this fragment does not handle return false, and SAVE_RECORD is
                    // treated as handled without doing anything.
                    success = false;
            }
        }

        return success;
    }
}
