/*
 * Shows one stored record's fields in a list and saves edits before leaving. onStart asks
 * recordManager for the record named by the item_id argument. The answer arrives in
 * onRecordManagerResponse, which keeps or replaces the record and its FieldDataStore. bindAdapter
 * then fills the RecyclerView and colours the banner, status bar, action bar and FAB by record
 * type. Favourite toggles and list changes set the dirty flag. continueWith and finishWithResult
 * then merge the adapter's fields into the record and save it, and the SAVE_RECORD response starts
 * the waiting intent or finishes the activity. A website tap opens a dialog, an in-app web view or
 * the browser, depending on a preference.
 */
package com.garrobex.passwordkeeper;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.TextView;

import com.garrobex.data.Field;
import com.garrobex.data.FieldType;
import com.garrobex.data.Record;
import com.garrobex.data.RecordManager;
import com.garrobex.data.RecordType;
import com.garrobex.passwordkeeper.upgrade.OpenWebsiteDialog;
import com.garrobex.passwordkeeper.util.PKUtil;
import com.garrobex.passwordkeeper.fields.FieldActionListener;
import com.garrobex.passwordkeeper.fields.FieldAdapter;
import com.garrobex.passwordkeeper.fields.FieldDataStore;
import com.garrobex.widget.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class ItemDetailFragment extends BaseFragment
    implements OpenWebsiteDialog.OpenWebsiteListener, FieldActionListener
{
    /**
     * Null while no view exists; bindAdapter checks it and onDestroyView clears it.
     */
    private RecyclerView recyclerView;
    /**
     * Loaded record; null until a GET_RECORD_BY_ID response replaces it.
     */
    private Record record;
    private FieldDataStore fieldDataStore;
    /**
     * Set by favourite toggles and list changes and cleared only by a SAVE_RECORD response; it
     * decides whether leaving saves first.
     */
    private boolean dirty;
    /**
     * Intent held by continueWith until its save completes; the SAVE_RECORD branch launches it
     * once and clears it.
     */
    private Intent pendingIntent;

    @Override
    public String getLogTag()
    {
        return "ItemDetailFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the options menu callbacks. Retaining the instance keeps the record, store and
        // flags across configuration changes, so a later GET_RECORD_BY_ID can reuse the same
        // FieldDataStore.
        setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (getArguments().containsKey("item_id"))
        {
            // The id is stored as a string and parsed here, so a non-numeric value throws
            // NumberFormatException; the record is fetched again on every start, and the answer
            // comes back to this fragment.
            recordManager.getRecordAsync(Long.parseLong(getArguments().getString("item_id")), this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_detail_list, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        ((LinearLayoutManager)layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        if ( null != savedInstanceState ) // re-attach listener to a restored dialog
        {
            // This tag must match the one used in onWebsiteClicked. A restored dialog has lost its
            // listener, so it is set again here.
            OpenWebsiteDialog dialog = (OpenWebsiteDialog) getFragmentManager().findFragmentByTag("launch_browser_fragment");

            if ( null != dialog )
            {
                dialog.setListener(this);
            }
        }

        return rootView;
    }

    private void applyTheme( RecordType recordType )
    {
        Activity activity = getActivity();

        // Returns without theming when the fragment is not attached to an activity.
        if ( null == activity )
        {
            return;
        }
        // Look up the colour for the record type
        int typeColour = PKUtil.getTypeColour(activity, recordType);

        // Apply the colour to the system bar
        activity.getWindow().setStatusBarColor(typeColour);

        // Apply the colour to the banner
        View banner = getActivity().findViewById(R.id.banner);

        if ( null != banner )
        {
            banner.setBackgroundColor(typeColour);
        }

        ActionBar actionBar = activity.getActionBar();

        if ( null != actionBar )
        {
            actionBar.setBackgroundDrawable(new ColorDrawable(typeColour));
        }

        // Apply the colour to the FAB
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.edit_record_fab);

        // The banner and action bar are checked for null, but the FAB is used directly, so the
        // activity layout must contain edit_record_fab.
        fab.setColor(typeColour);
    }

    private void bindAdapter()
    {
        // Skips binding when there is no view; record must already be set, because its title and
        // type are read below.
        if ( null != recyclerView )
        {
            FieldAdapter adapter = new FieldAdapter(fieldDataStore, true);
            adapter.setFieldListener(this);

            recyclerView.setAdapter(adapter);

            TextView title = (TextView)(getActivity().findViewById(R.id.banner_title));

            if ( null != title )
            {
                title.setText(record.getTitle());
            }

            applyTheme(record.getType());
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Asks the current adapter to save all its fields before the view goes. Clearing
        // recyclerView then makes later responses skip binding.
        FieldAdapter adapter = (FieldAdapter) recyclerView.getAdapter();
        if ( null != adapter )
        {
            adapter.saveAll();
        }

        recyclerView = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Toggling favourite marks the record dirty. Invalidating the menu makes
        // onCreateOptionsMenu run again and swap which favourite item is shown. The change is
        // saved only when the fragment is left through continueWith or finishWithResult.
        if (id == R.id.action_add_favorite)
        {
            record.setFavorite(true);
            dirty = true;
            getActivity().invalidateOptionsMenu();
        }
        else if (id == R.id.action_remove_favorite)
        {
            record.setFavorite(false);
            dirty = true;
            getActivity().invalidateOptionsMenu();
        }
        else if ( id == R.id.action_password_history )
        {
            // Forwards the same item_id string this fragment was given, plus the record type.
            Intent intent = new Intent ( getActivity(), PasswordHistoryActivity.class );
            intent.putExtra("item_id", getArguments().getString("item_id"));
            intent.putExtra("record_type", record.getType() );
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu stays empty until a record has loaded; the invalidateOptionsMenu call after
        // loading rebuilds it.
        if ( null != record )
        {
            // Inflate the menu; this adds items to the action bar if it is present.
            inflater.inflate(R.menu.detail_menu, menu);

            boolean favorite = record.isFavorite();

            // Exactly one of the two favourite items is visible, chosen by the current flag.
            menu.findItem(R.id.action_add_favorite).setVisible(!favorite);
            menu.findItem(R.id.action_remove_favorite).setVisible(favorite);

            MenuItem historyItem = menu.findItem(R.id.action_password_history);

            // History is offered only when the record reports a PASSWORD or SECURITY_QUESTION
            // field containing HISTORICAL_PASSWORD.
            if ( record.hasFieldContaining(FieldType.PASSWORD, FieldType.HISTORICAL_PASSWORD) ||
                    record.hasFieldContaining(FieldType.SECURITY_QUESTION, FieldType.HISTORICAL_PASSWORD) )
            {
                historyItem.setVisible(true);
            }
            else
            {
                historyItem.setVisible(false);
            }
        }
    }

    @Override
    public boolean onRecordManagerResponse(RecordManager.RecordManagerListener.RecordManagerOperation operation, Object responseData) {
        // The base class sees each response first, and one it handles stops here; returning true
        // means the response was handled.
        if (super.onRecordManagerResponse(operation, responseData))
        {
            return true;
        }
    
        switch (operation)
        {
            case GET_RECORD_BY_ID:
            {
                // -1 stands for no record held. For example, if the held record and the response
                // both show 1000, the existing FieldDataStore is rebound. If the response shows
                // 2000, the record and store are replaced.
                long lastModified = ( null != record ) ? record.getLastModified() : -1L;
                
                if ( ((Record)responseData).getLastModified() == lastModified )
                {
                    Log.d("ItemDetailFragment", "Record didn't change, re-using the old FieldDataStore");
                    bindAdapter();
                }
                else
                {
                    Log.d("ItemDetailFragment", "Record changed, creating new FieldDataStore");
                    // The new record and store are taken only while the inherited created flag is
                    // set; otherwise this response changes nothing.
                    if ( created )
                    {
                        record = (Record) responseData;
                        // The store gets the application context rather than the activity.
                        fieldDataStore = new FieldDataStore(getActivity().getApplicationContext(), record, true);
                        bindAdapter();
                        getActivity().invalidateOptionsMenu();
                    }
                }
    
                return true;
            }
            case SAVE_RECORD:
            {
                // A completed save clears dirty. It then launches the intent left by continueWith
                // once, or finishes the activity with RESULT_OK when no intent is waiting.
                dirty = false;
                if ( null != pendingIntent )
                {
                    startActivity(pendingIntent);
                    pendingIntent = null;
                }
                else
                {
                    Activity activity = getActivity();
        
                    if ( null != activity )
                    {
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    }
                }
    
                return true;
            }
        }
        
        // Any other operation is reported as not handled.
        return false;
    }

    @Override
    public void onAddAppClicked()
    {
        // Ignore events.
    }

    /**
     * Builds the field list in the order of the record's old fields. For each old field it takes
     * the first adapter field whose getId() result is equal, or keeps the old field if none is.
     * An adapter field matching no old field is not added, and one adapter field can fill several
     * slots.
     */
    private void mergeFields()
    {
        // Reads the adapter through recyclerView, so this needs the view to exist. saveAll runs
        // first so the adapter's fields carry the latest edits.
        FieldAdapter adapter = (FieldAdapter) recyclerView.getAdapter();

        if (null != adapter)
        {
            adapter.saveAll();
            List<Field> newFields = new ArrayList<>();
            List<Field> oldFields = record.getFields();
            List<Field> changedFields = adapter.getFields();

            // Example: old field ids 1, 2, 3 and adapter ids 2, 5 give old 1, adapter 2, old 3,
            // and id 5 is dropped.
            for (Field oldField : oldFields)
            {
                boolean found = false;

                for (Field changedField : changedFields)
                {
                    if ( changedField.getId() != oldField.getId() )
                    {
                        continue;
                    }
                    else
                    {
                        newFields.add(changedField);
                        found = true;
                        break;
                    }
                }

                if (!found)
                {
                    newFields.add(oldField);
                }
            }

            record.setFields(newFields);
        }
    }

    @Override
    public void onListChanged()
    {
        // Any list change counts as an edit.
        dirty = true;
    }

    @Override
    public void onWebsiteClicked(long fieldId, final String website)
    {
        // Open the website as set in the user's preferences, asking first when no choice was made.
        final Activity activity = getActivity();

        if (null != activity)
        {
            SharedPreferences userPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            // The preference is stored as a string, with a string resource as its default, and
            // parsed to a choice code. A non-numeric value throws NumberFormatException, and codes
            // other than 0, 1 and 2 do nothing.
            int prefOpenWebsiteInApp = Integer.parseInt(
                    userPreferences.getString("pref_open_website_in", getResources().getString(R.string.prefOpenWebsiteInDefault)));

            switch (prefOpenWebsiteInApp)
            {
                // Ask how to open the website
                case 0:
                {
                    OpenWebsiteDialog openWebsiteDialog = new OpenWebsiteDialog();
                    Bundle args = new Bundle();
                    args.putLong("field_id", fieldId );
                    args.putString("web_page", website);
                    openWebsiteDialog.setArguments(args);
                    // The listener is set directly here. The tag matches the lookup in
                    // onCreateView, which sets the listener again on a recreated dialog.
                    openWebsiteDialog.setListener(this);
                    openWebsiteDialog.show(getFragmentManager(), "launch_browser_fragment");
                    break;
                }
                // Open in PasswordKeeper
                case 1:
                {
                    openInWebView(activity, fieldId, website);
                    break;
                }
                // Open in Browser
                case 2:
                {
                    openInBrowser(activity, website);
                    break;
                }
            }
        }
    }

    @Override
    public void openInApp( Context context, long fieldId, String website )
    {
        // The dialog's in-app choice takes the same path as preference choice 1.
        openInWebView(context, fieldId, website );
    }

    @Override
    public void openInBrowser( Context context, String website )
    {
        PKUtil.openUrl(context, website);
    }

    private void openInWebView( Context context, long fieldId, String website )
    {
        Intent intent = new Intent();
        // Builds an explicit intent to WebViewActivity; item_id is forwarded only when this
        // fragment has one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setClass(context, WebViewActivity.class);
        intent.putExtra("web_site", website);
        intent.putExtra("field_id", fieldId);
        if ( getArguments().containsKey("item_id" ) )
        {
            intent.putExtra("item_id", getArguments().getString("item_id"));
        }

        // Username and password are added only when a record is loaded and that field has a value.
        if ( null != record )
        {
            String userName = record.getFieldValue(FieldType.USERNAME);

            if ( null != userName )
            {
                intent.putExtra("user_name", userName );
            }

            String password = record.getFieldValue(FieldType.PASSWORD);

            if ( null != password )
            {
                intent.putExtra("password", password );
            }

        }

        // The intent is started only if it resolves to an activity; otherwise nothing happens.
        if (intent.resolveActivity(context.getPackageManager()) != null)
        {
            context.startActivity(intent);
        }
    }

    public void continueWith( Intent intent )
    {
        // When dirty, the intent waits in pendingIntent while the merged record is saved, and the
        // SAVE_RECORD response launches it; otherwise it starts at once.
        if ( dirty )
        {
            pendingIntent = intent;
            mergeFields();
            recordManager.saveRecord(record, this);
        }
        else
        {
            startActivity(intent);
        }
    }

    public void finishWithResult()
    {
        // When dirty, the merged record is saved and the SAVE_RECORD response finishes the
        // activity if no intent is waiting; otherwise the activity finishes now with RESULT_OK.
        if ( dirty )
        {
            mergeFields();
            recordManager.saveRecord(record, this);
        }
        else
        {
            Activity activity = getActivity();

            if ( null != activity )
            {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        }
    }


}
