package com.garrobex.passwordkeeper;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.Toolbar;

import com.garrobex.data.Record;
import com.garrobex.data.RecordManager;
import com.garrobex.passwordkeeper.backup.CloudSetupFragment;
import com.garrobex.passwordkeeper.formfill.PKAccessibilityService;
import com.garrobex.passwordkeeper.importexport.ImportActivity;
import com.garrobex.passwordkeeper.list.FilterType;
import com.garrobex.passwordkeeper.list.RecordDataStore;
import com.garrobex.passwordkeeper.util.PKUtil;

/**
 * The launcher screen: the record list with its search and the navigation drawer. Without a
 * database it starts the setup wizard. The record area shows the list, or the no-records screen,
 * or while searching the empty-search screen, with the "add a record called" row above it.
 * <p>
 * In accessibility mode (SelectRecordActivity) a tapped record is handed to form fill, or, for the
 * "select add" actions, opened in the editor with the captured values merged into it.
 */
public class MainActivity extends LockAwareActivity implements
        ItemListFragment.ItemListCallbacks,
        NavigationDrawerFragment.NavigationDrawerCallbacks,
        SearchAddRecordFragment.OnAddRecordListener,
        RecordDataStore.SizeListener {

    private static final int REQUEST_SETUP = 1;
    private static final int REQUEST_EDIT = 2;

    private NavigationDrawerFragment navigationDrawerFragment;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private RecordDataStore dataStore;
    private FilterType filterType = FilterType.NONE;

    /**
     * The fragment in the record area and the search row. Kept here because a replace committed
     * a moment ago is not yet visible to findFragmentById.
     */
    private Fragment contentFragment;
    private SearchAddRecordFragment searchAddFragment;

    /**
     * The instance last set as the store's size listener, so that an older instance destroyed
     * later leaves the newer one in place.
     */
    private static RecordDataStore.SizeListener currentSizeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RecordManager recordManager = RecordManager.getInstance(this);
        // A launch from the home screen goes through the what's new slides, which end by opening
        // this screen again without the launcher action.
        if (savedInstanceState == null && Intent.ACTION_MAIN.equals(getIntent().getAction())
                && recordManager.databaseExists()) {
            startActivity(new Intent(this, WhatsNewActivity.class));
            finish();
            return;
        }

        // Set before the drawer is inflated, since the drawer reports its first filter at once.
        dataStore = ((PKApplication) getApplicationContext()).getDataStore();

        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setActionBar(toolbar);
        toolbar.setBackgroundColor(PKUtil.getRecordTypeColour(this, filterType));

        FragmentManager fragmentManager = getFragmentManager();
        contentFragment = fragmentManager.findFragmentById(R.id.container);
        searchAddFragment = (SearchAddRecordFragment) fragmentManager.findFragmentById(R.id.search_add_container);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationDrawerFragment = (NavigationDrawerFragment) fragmentManager.findFragmentById(R.id.navigation_drawer);
        navigationDrawerFragment.setUp(R.id.navigation_drawer, drawerLayout);
        if (isAccessibilityMode()) {
            // Picking a record for another app has no use for the other views or actions.
            navigationDrawerFragment.lockDrawer();
        }

        if (savedInstanceState == null) {
            if (!recordManager.databaseExists()) {
                startActivityForResult(new Intent(this, SetupActivity.class), REQUEST_SETUP);
            } else if (getString(R.string.actionSettings).equals(getIntent().getAction())) {
                // Sent to restart the app in a new task, e.g. after a theme change, and to return
                // to the settings page that was open.
                startActivity(PKUtil.createSettingsIntent(this,
                        getIntent().getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT)));
            } else {
                PKUtil.reportSettings(this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The store has one size listener; this reports the current size at once when loaded.
        dataStore.setSizeListener(this);
        currentSizeListener = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dataStore != null && currentSizeListener == this) {
            dataStore.setSizeListener(null);
            currentSizeListener = null;
        }
    }

    /**
     * SelectRecordActivity returns true: records are picked for form fill or autofill.
     */
    protected boolean isAccessibilityMode() {
        return false;
    }

    /**
     * The "select add" actions carry values captured from another app, to be saved in a record.
     */
    private boolean isAddMode() {
        String action = getIntent().getAction();
        return isAccessibilityMode() && (getString(R.string.actionAccessibilitySelectAdd).equals(action)
                || getString(R.string.actionAutofillSelectAdd).equals(action));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SETUP) {
            // Setup only ends without a database when the user left it.
            if (!RecordManager.getInstance(this).databaseExists()) {
                finish();
            }
        } else if (requestCode == REQUEST_EDIT) {
            // In add mode a saved record completes the request from the other app.
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While the drawer is open, the drawer fragment shows its own actions.
        if (navigationDrawerFragment == null || !navigationDrawerFragment.isDrawerOpen()) {
            getMenuInflater().inflate(R.menu.main, menu);

            MenuItem searchItem = menu.findItem(R.id.action_search);
            SearchView searchView = (SearchView) searchItem.getActionView();
            // The menu is rebuilt when the drawer opens and closes; an active search is restored
            // before the listener is set, since expanding clears the query.
            String filterText = dataStore.getFilterText();
            if (filterText != null && filterText.length() > 0) {
                searchItem.expandActionView();
                searchView.setQuery(filterText, false);
            }
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    dataStore.setFilterText(newText);
                    return true;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            startAddRecord(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (navigationDrawerFragment != null && navigationDrawerFragment.isDrawerOpen()) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(FilterType type) {
        switch (type) {
            case SETTINGS:
                startActivity(PKUtil.createSettingsIntent(this, null));
                break;
            case HELP:
                openLink(R.string.helpLocation);
                break;
            case RATE_APP:
                // The drawer drops its rate entry once this is set.
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putBoolean("rate_and_review_clicked", true).apply();
                openLink(R.string.marketLocation);
                break;
            case SUGGESTED_APPS:
                openLink(R.string.suggestedAppsLocation);
                break;
            case BUY_NOW:
                openLink(R.string.marketLocation);
                break;
            default:
                filterType = type;
                if (toolbar != null) {
                    toolbar.setBackgroundColor(PKUtil.getRecordTypeColour(this, type));
                }
                // When the records are loaded this rebuilds the list and reports its size.
                dataStore.setFilterType(type);
                break;
        }
    }

    /**
     * Starts a view intent for the URL held in the given string, or tells the user that nothing
     * can open it.
     */
    private void openLink(int urlResId) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(urlResId)));
        if (PKUtil.resolveActivityOrToast(this, intent, R.string.no_app_for_link)) {
            startActivity(intent);
        }
    }

    @Override
    public void onSizeChanged(int numItems) {
        String filterText = dataStore.getFilterText();
        boolean searching = filterText != null && filterText.length() > 0;

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment content;
        if (numItems > 0) {
            content = (contentFragment instanceof ItemListFragment) ? contentFragment : new ItemListFragment();
            ((ItemListFragment) content).setFilter(filterType);
        } else if (searching) {
            content = (contentFragment instanceof EmptySearchFragment) ? contentFragment : new EmptySearchFragment();
        } else {
            content = (contentFragment instanceof NoRecordsFragment) ? contentFragment : new NoRecordsFragment();
            ((NoRecordsFragment) content).setFilter(filterType);
        }
        if (content != contentFragment) {
            transaction.replace(R.id.container, content);
            contentFragment = content;
        }

        if (searching) {
            if (searchAddFragment == null) {
                searchAddFragment = new SearchAddRecordFragment();
                transaction.add(R.id.search_add_container, searchAddFragment);
            }
            searchAddFragment.setQuery(filterText);
        } else if (searchAddFragment != null) {
            transaction.remove(searchAddFragment);
            searchAddFragment = null;
        }
        // Sizes also change while this screen is stopped, e.g. when a record is saved elsewhere.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onRecordClicked(Record item) {
        String itemId = Long.toString(item.getId());
        if (isAddMode()) {
            // The editor merges the captured values into the chosen record.
            Intent intent = new Intent(this, EditRecordActivity.class);
            intent.putExtras(getIntent());
            intent.putExtra("screen_type", 1);
            intent.putExtra("item_id", itemId);
            startActivityForResult(intent, REQUEST_EDIT);
        } else if (isAccessibilityMode()) {
            // Form fill fills the target app's fields from this record.
            PKAccessibilityService.injectCredentials(item);
            setResult(RESULT_OK);
            finish();
        } else {
            Intent intent = new Intent(this, ItemDetailActivity.class);
            intent.putExtra("item_id", itemId);
            intent.putExtra("filter_type", filterType);
            startActivity(intent);
        }
    }

    @Override
    public void onRecordEdited(String recordId) {
        Intent intent = new Intent(this, EditRecordActivity.class);
        intent.putExtra("screen_type", 1);
        intent.putExtra("item_id", recordId);
        intent.putExtra("filter_type", filterType);
        startActivity(intent);
    }

    @Override
    public void onRecordDuplicated(String recordId) {
        Intent intent = new Intent(this, AddRecordActivity.class);
        intent.putExtra("screen_type", 0);
        intent.putExtra("item_id", recordId);
        intent.putExtra("filter_type", filterType);
        startActivity(intent);
    }

    @Override
    public void onAddRecord(String query) {
        startAddRecord(query);
    }

    /**
     * The add screen picks the record type from the filter; in add mode it is filled with the
     * values captured from the other app.
     */
    private void startAddRecord(String title) {
        Intent intent = new Intent(this, AddRecordActivity.class);
        if (isAddMode()) {
            intent.putExtras(getIntent());
        }
        intent.putExtra("screen_type", 0);
        intent.putExtra("filter_type", filterType);
        if (title != null) {
            intent.putExtra("title", title);
        }
        if (isAddMode()) {
            startActivityForResult(intent, REQUEST_EDIT);
        } else {
            startActivity(intent);
        }
    }

    /**
     * The add button of the no-records screen (android:onClick in fragment_no_records).
     */
    public void onAddRecordClicked(View view) {
        startAddRecord(null);
    }

    /**
     * The import button of the no-records screen.
     */
    public void onImportClicked(View view) {
        startActivity(new Intent(this, ImportActivity.class));
    }

    /**
     * The restore button of the no-records screen opens the cloud backup settings page.
     */
    public void onRestoreClicked(View view) {
        startActivity(PKUtil.createSettingsIntent(this, CloudSetupFragment.class.getName()));
    }
}
