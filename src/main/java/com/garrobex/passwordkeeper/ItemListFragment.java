/*
 * Shows records in a BBListView through a RecordAdapter, passes taps on record rows to the hosting
 * activity, and runs a multi-choice action mode for deleting, editing, duplicating, copying fields
 * and changing favourites. The adapter is built in onCreateView, registers its observer in onStart
 * and is unregistered and dropped in onDestroyView, so the adapter calls depend on that lifecycle
 * order. The host activity is held in callbacks from attach until detach, when a do-nothing object
 * replaces it. Two selection counters, reset when the action mode opens and updated on each check
 * change, choose the inflated menu and which favourite actions show.
 */
package com.garrobex.passwordkeeper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.data.FieldType;
import com.garrobex.data.Record;
import com.garrobex.passwordkeeper.list.FilterType;
import com.garrobex.passwordkeeper.list.RecordAdapter;
import com.garrobex.passwordkeeper.upgrade.DeleteRecordsDialog;
import com.garrobex.widget.listview.BBListView;

/**
 * A list fragment representing a list of records.
 * <p>
 * Activities containing this fragment MUST implement the {@link ItemListCallbacks}
 * interface.
 */
public class ItemListFragment extends Fragment {

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    ItemListCallbacks callbacks = NO_OP_CALLBACKS;
    /**
     * ListView for displaying records
     */
    BBListView listView;
    /**
     * Number of rows currently checked in the action mode. It is zeroed in onCreateActionMode and
     * moves by one on each check change.
     */
    int selectedCount = 0;
    /**
     * How many of the checked rows are favourites. Compared with selectedCount, it decides whether
     * the add and remove favourite actions are shown.
     */
    int selectedFavoriteCount = 0;
    private RecordAdapter adapter;
    //Record list is filtered so only certain types of records are displayed (ie notes)
    private FilterType filter = FilterType.NONE;

    /**
     * When the view does not exist yet, only the field is stored, and onCreateView passes it to
     * the new adapter.
     */
    public void setFilter(FilterType filter) {
        this.filter = filter;
        if (adapter != null)
            adapter.setViewMode(filter);
    }

    /**
     * A dummy implementation of the {@link ItemListFragment.ItemListCallbacks} interface that does
     * nothing.
     */
    private static ItemListCallbacks NO_OP_CALLBACKS = new ItemListCallbacks() {
        @Override
        public void onRecordClicked(Record item) {
        }

        @Override
        public void onRecordEdited(String recordId) {
        }

        @Override
        public void onRecordDuplicated(String recordId) {
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ItemListFragment() {
    }

    /**
     * The instanceof check makes a host that lacks the interface fail at attach time instead of at
     * the first callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof ItemListCallbacks)) {
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }

        callbacks = (ItemListCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * This assumes onCreateView built an adapter. The observer is unregistered before both
     * references are dropped, so the destroyed view no longer receives adapter updates.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        adapter.unregisterObserver();
        adapter = null;
        listView = null;
    }

    /**
     * The adapter exists only between onCreateView and onDestroyView, so the null check skips
     * registration when there is no view.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (adapter != null) {
            adapter.registerObserver();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container,
                false);

        listView = (BBListView) rootView.findViewById(R.id.list);
        listView.setDividerMargin(0);

        // In dark theme the list dividers get the dark colours. Otherwise BBListView keeps the
        // divider colours it already has.
        Context context = listView.getContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPref.getBoolean("pref_dark_theme", false)) {
            listView.setDividerColors(
                    ContextCompat.getColor(context, R.color.divider_color_dark),
                    ContextCompat.getColor(context, R.color.divider_thick_color_dark));

        }

        adapter = new RecordAdapter(getActivity());
        adapter.setViewMode(filter);

        listView.setAdapter(adapter);
        listView.setItemGestureListener(new BBListView.ItemGestureListener() {

            @Override
            public boolean onItemClick(int index, BBListView.ViewHolder vh) {
                // Only rows of view type 1 are passed on as records, and rows of other types are
                // ignored. The click is reported as handled in both cases.
                if (((RecordAdapter) listView.getAdapter()).getItemViewType(index) == 1) {
                    callbacks.onRecordClicked(((RecordAdapter) listView
                            .getAdapter()).getRecord(index));
                }

                return true;
            }
        });

        listView.setMultiChoiceModeListener(new BBListView.MultiChoiceModeListener() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // A new action mode starts from zero so that counts left from an earlier selection
                // do not carry over.
                selectedCount = 0;
                selectedFavoriteCount = 0;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // The menu is never rebuilt here. onItemCheckedStateChanged inflates and adjusts
                // it on each check change.
                return false;
            }

            // The checked-position array is keyed by position in ascending order and can hold
            // false entries for rows that were unchecked, so each key is tested. The loop runs
            // from the highest position down, so deleting a row does not shift the rows still to
            // be handled. For example, with rows 2 and 5 checked, row 5 is deleted first and row 2
            // is still at position 2.
            void deleteSelected() {
                SparseBooleanArray selected = listView.getCheckedItemPositions();
                for (int i = selected.size() - 1; i > -1; --i) {
                    int key = selected.keyAt(i);

                    if (selected.get(key)) {
                        ((RecordAdapter) listView.getAdapter()).deleteItem(key);
                    }
                }
            }

            void setFavoriteSelected(boolean isFavorite) {
                SparseBooleanArray selected = listView.getCheckedItemPositions();
                for (int i = selected.size() - 1; i > -1; --i) {
                    int key = selected.keyAt(i);

                    if (selected.get(key)) {
                        ((RecordAdapter) listView.getAdapter()).setItemFlag(key, isFavorite);
                    }
                }
            }

            // Only the checked row with the highest position is copied, because the loop stops
            // after the first true entry. The copy actions appear in the single-selection menu.
            void copyField(FieldType type) {
                SparseBooleanArray selected = listView.getCheckedItemPositions();
                for (int i = selected.size() - 1; i > -1; --i) {
                    int key = selected.keyAt(i);

                    if (selected.get(key)) {
                        ((RecordAdapter) listView.getAdapter()).copyItemField(key, type);
                        break;
                    }
                }
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode,
                                               MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_delete:
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(listView.getContext());
                        // If the user never set the preference, the prefConfirmDeleteDefault
                        // resource decides whether to confirm.
                        boolean confirmDelete = sharedPref.getBoolean("pref_confirm_delete", getResources().getBoolean(R.bool.prefConfirmDeleteDefault));

                        if (confirmDelete) {
                            DeleteRecordsDialog deleteRecordsDialog = new DeleteRecordsDialog();
                            Bundle args = new Bundle();
                            // The dialog receives the number of checked rows so it can show how
                            // many records will be deleted.
                            args.putInt("num_records", listView.getCheckedItemCount());
                            deleteRecordsDialog.setArguments(args);

                            deleteRecordsDialog.setListener(new DeleteRecordsDialog.DeleteRecordsListener() {

                                @Override
                                public void onConfirm() {
                                    deleteSelected();
                                    // The action mode is finished only on confirm. Cancelling
                                    // leaves the mode open with the same rows checked.
                                    mode.finish();
                                }

                                @Override
                                public void onCancel() {
                                    // Do nothing
                                }
                            });
                            deleteRecordsDialog.show(getFragmentManager(), "confirm_delete_fragment");
                        } else {
                            deleteSelected();
                            mode.finish();//Close action mode
                        }
                        return true;

                    case R.id.menu_edit:
                        Log.i("ItemListFragment", "Edit record from main screen");
                        String id = null;
                        //Get record position from selected index
                        SparseBooleanArray selected = listView.getCheckedItemPositions();
                        // The edit target is the checked row with the highest position. If no true
                        // entry exists, id stays null, no callback is made, and the mode still
                        // closes.
                        for (int i = selected.size() - 1; i > -1; --i) {
                            int key = selected.keyAt(i);

                            if (selected.get(key)) {
                                id = ((RecordAdapter) listView.getAdapter()).getRecordId(key);
                                break;
                            }
                        }

                        if (id != null) {
                            callbacks.onRecordEdited(id);
                        }
                        mode.finish();//Close action mode
                        return false;

                    case R.id.menu_copy_password:
                        Log.i("ItemListFragment", "Copy Password");
                        copyField(FieldType.PASSWORD);
                        mode.finish();//Close action mode
                        return true;

                    case R.id.menu_copy_username:
                        Log.i("ItemListFragment", "Copy Username");
                        copyField(FieldType.USERNAME);
                        mode.finish();//Close action mode
                        return true;

                    case R.id.menu_duplicate_record:
                        Log.i("ItemListFragment", "Duplicate Record");
                        // This reuses id and selected from the edit case, which share the switch's
                        // scope, and picks a row the same way.
                        id = null;
                        //Get record position from selected index
                        selected = listView.getCheckedItemPositions();
                        for (int i = selected.size() - 1; i > -1; --i) {
                            int key = selected.keyAt(i);

                            if (selected.get(key)) {
                                id = ((RecordAdapter) listView.getAdapter()).getRecordId(key);
                                break;
                            }
                        }

                        if (id != null) {
                            callbacks.onRecordDuplicated(id);
                        }
                        mode.finish();//Close action mode
                        return false;

                    case R.id.menu_add_favorites:
                        Log.i("ItemListFragment", "Add Favorites");
                        setFavoriteSelected(true);
                        mode.finish();//Close action mode
                        return true;

                    case R.id.menu_remove_favorites:
                        Log.i("ItemListFragment", "Remove Favorites");
                        setFavoriteSelected(false);
                        mode.finish();//Close action mode
                        return true;

                    default:
                        return false;
                }
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                          boolean checked) {
                // The count follows every check and uncheck event, so the mode title always shows
                // the current number of selected rows.
                if (checked) {
                    ++selectedCount;
                } else {
                    --selectedCount;
                }
                mode.setTitle(String.format(getString(R.string.num_selected),
                        selectedCount));
                Menu menu = mode.getMenu();
                // The menu is rebuilt only when the count reaches exactly 1 or 2. Going from 1 to
                // 2 swaps in the multi menu and going from 2 back to 1 restores the single menu,
                // while a move from 2 to 3 keeps the multi menu already shown.
                if (selectedCount == 1) {
                    menu.clear();
                    mode.getMenuInflater().inflate(R.menu.record_list_menu_single, menu);
                }
                else if (selectedCount == 2) {
                    menu.clear();
                    mode.getMenuInflater().inflate(R.menu.record_list_menu_multi, menu);
                }

                // Only favourite rows change the favourite count, upward on check and downward on
                // uncheck.
                if (((RecordAdapter) listView.getAdapter()).isFavorite(position)) {
                    if (checked) {
                        ++selectedFavoriteCount;
                    } else {
                        --selectedFavoriteCount;
                    }
                }
                MenuItem addFavorites;
                MenuItem removeFavorites;
                // For example, with 3 rows checked and 1 of them a favourite, both actions show.
                // With all 3 favourites only remove shows, and with none only add shows.
                boolean removeVisible = selectedFavoriteCount > 0;
                boolean addVisible = selectedFavoriteCount != selectedCount;
                addFavorites = menu.findItem(R.id.menu_add_favorites);
                addFavorites.setVisible(addVisible);
                removeFavorites = menu.findItem(R.id.menu_remove_favorites);
                removeFavorites.setVisible(removeVisible);

                MenuItem copyPassword
                        = menu.findItem(R.id.menu_copy_password);
                // Only the single-selection menu is expected to hold the copy actions. When the
                // current menu has no copy-password item, copy visibility is not touched.
                if (copyPassword != null) {
                    Context context = listView.getContext();
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

                    // Both copy actions are hidden whenever the clipboard preference is off, even
                    // if the record has the field.
                    boolean allowCopy = sharedPref
                            .getBoolean(
                                    "pref_allow_clipboard_copy",
                                    getResources().getBoolean(
                                            R.bool.prefClipboardCopyDefault));

                    SparseBooleanArray selected = listView.getCheckedItemPositions();
                    int listSize = selected.size();
                    if (listSize > 1) {
                        Log.e("ItemListFragment", "Should only have one selected item");
                    }
                    // With no entries in the checked array there is no row whose fields could be
                    // tested.
                    if (listSize == 0) {
                        return;
                    }

                    //Only care about first selected item

                    for (int i = 0; i < 1; ++i) {
                        // Index 0 is the lowest position in the array. If that entry is false
                        // because the row was unchecked, copy visibility is left as it was.
                        int key = selected.keyAt(i);

                        if (selected.get(key)) {
                            boolean hasPassword = ((RecordAdapter) listView.getAdapter()).hasPassword(key);
                            boolean hasUsername = ((RecordAdapter) listView.getAdapter()).hasUsername(key);

                            // Check for password and enable / disable copy
                            copyPassword.setVisible(allowCopy && hasPassword);

                            // Check for username and enable / disable copy
                            copyPassword = menu.findItem(R.id.menu_copy_username);
                            if (copyPassword != null) {
                                copyPassword.setVisible(allowCopy && hasUsername);
                            }
                        }
                    }
                }

            }
        });

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // After detach, any late click or action reaches the do-nothing callbacks instead of a
        // detached activity.
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        callbacks = NO_OP_CALLBACKS;
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface ItemListCallbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onRecordClicked(Record item);

        /**
         * Receives the id the adapter returns for the chosen row, and is only called when a
         * checked row was found.
         */
        public void onRecordEdited(String recordId);

        public void onRecordDuplicated(String recordId);
    }
}
