/*
 * Builds and drives the navigation drawer list: onCreateView fills the adapter with filter items
 * and action items, and selectItem marks a choice, saves its position and tells the hosting
 * activity through NavigationDrawerCallbacks. The starting position comes from saved state, then
 * the intent's filter_type, then the last saved drawer view. The hosting activity must call setUp
 * before the drawer can open, close or lock; until then drawerLayout is null and those calls do
 * nothing. Record counts arrive asynchronously from RecordManager and fill the first five items,
 * while a purchase item and a rate-app item are added or removed as license status and preferences
 * change.
 */
package com.garrobex.passwordkeeper;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.concierge.DependencyCheck;
import com.garrobex.concierge.LicenseStatus;
import com.garrobex.concierge.StringCallback;
import com.garrobex.data.SubfieldLoadException;
import com.garrobex.data.RecordManager;
import com.garrobex.data.RecordManager.RecordManagerListener;
import com.garrobex.data.RecordManager.RecordManagerListener.RecordManagerOperation;
import com.garrobex.passwordkeeper.list.FilterType;
import com.garrobex.passwordkeeper.util.PKUtil;

import java.util.ArrayList;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerFragment extends Fragment implements
        RecordManagerListener {

    /**
     * Callbacks interface that all activities using this fragment must
     * implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(FilterType type);
    }

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * drawerLayout and drawerView both stay null until setUp; code outside setUp checks
     * drawerLayout before touching either one.
     */
    private DrawerLayout drawerLayout;
    private View drawerView;
    private ListView listView;
    /**
     * Position of the current filter in the list, kept in step with the checked row and with the
     * navigation_drawer_last_view preference.
     */
    private int selectedPosition;
    private NavigationDrawerCallbacks callbacks;
    /**
     * Kept in a field so that onPause removes the same instance that onResume registered.
     */
    private StringCallback conciergeListener;

    /**
     * Held in a field because SharedPreferences keeps its listeners only weakly; a listener
     * referenced nowhere else could be collected and stop firing.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only license changes for this app's own package refresh the purchase item.
        conciergeListener = new StringCallback() {
            @Override
            public void accept(final String packageName) {
                if ("com.garrobex.passwordkeeper".equals(packageName)) {
                    updateBuyNowItem();
                }
            }
        };
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState
                    .getInt("selected_navigation_drawer_position");
        } else if (getActivity().getIntent() != null) {
            // An intent carrying FilterType.NOTES selects position 3; positions 0 to 4 match the
            // order in which onCreateView adds the filter items.
            final FilterType type = (FilterType) getActivity().getIntent().getSerializableExtra("filter_type");
            if (type != null) {
                switch (type) {
                    case ALL:
                        selectedPosition = 0;
                        break;
                    case FAVOURITES:
                        selectedPosition = 1;
                        break;
                    case PASSWORDS:
                        selectedPosition = 2;
                        break;
                    case NOTES:
                        selectedPosition = 3;
                        break;
                    case LISTS:
                        selectedPosition = 4;
                        break;
                    case CLIPBOARD:
                        // The drawer has no clipboard entry, and position 5 is Settings. ALL
                        // lists clipboard records too.
                        selectedPosition = 0;
                        break;
                }
            } else {
                selectedPosition = settings.getInt("navigation_drawer_last_view",
                        getResources().getInteger(R.integer.prefLastDrawerViewDefault));
            }
        } else {
            selectedPosition = settings.getInt("navigation_drawer_last_view",
                    getResources().getInteger(R.integer.prefLastDrawerViewDefault));
        }
        // At first creation listView does not exist yet, so this call does nothing; onCreateView
        // selects the same position once the adapter is in place.
        selectItem(selectedPosition);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On devices of that brand the license dependency check and the purchase item are skipped
        // entirely.
        if (!PKUtil.hasBlackBerryBrand()) {
            final Activity activity = getActivity();
            if (activity != null) {
                new DependencyCheck(activity, "NavigationDrawerFrag", null) {
                    @Override
                    protected void onDependenciesUnmet() {
                        Log.e("NavigationDrawerFrag", "Fatal error checking concierge");
                        // An unmet dependency ends the whole process, not just this screen.
                        System.exit(0);
                    }

                    @Override
                    protected void onDependenciesMet() {
                        // The listener is added only once dependencies are met, and onPause
                        // removes it again, so it is active only while the fragment is resumed.
                        ConciergeManager.getInstance().addListener(conciergeListener);
                        updateBuyNowItem();
                    }
                }.check();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ConciergeManager.getInstance().removeListener(conciergeListener);
    }

    private void updateBuyNowItem() {
        final Activity activity = getActivity();
        if (activity != null) {
            final LicenseStatus status = ConciergeManager.getInstance().getLicenseStatus(activity, "com.garrobex.passwordkeeper");
            // Finding or removing the existing row with a freshly built item relies on the
            // adapter's item comparison, not on holding the original object.
            final NavigationDrawerAdapter adapter = (NavigationDrawerAdapter) listView.getAdapter();
            final NavigationItem buyNowItem =
                    new NavigationItem(getString(R.string.action_buy_now), FilterType.BUY_NOW, R.attr.shopingCartIcon, false, false);
            // Trial and unpaid statuses add the item once (a position of -1 means it is absent),
            // paid removes it, and any other status leaves the list as it is.
            switch (status) {
                case TRIAL:
                case NOT_PAID:
                    if (adapter.getPosition(buyNowItem) == -1) {
                        adapter.add(buyNowItem);
                    }
                    break;
                case PAID:
                    adapter.remove(buyNowItem);
                    break;
            }
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets onCreateOptionsMenu contribute the drawer-open menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        // The inflated layout is itself the ListView that is returned as the fragment's view.
        listView = (ListView) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent,
                                    final View view, final int position, final long id) {
                selectItem(position);
            }
        });
        final ArrayList<NavigationItem> items = new ArrayList<NavigationItem>();
        // Order matters: the first five items are the filters at positions 0 to 4 that onCreate
        // and onRecordManagerResponse address by number.
        items.add(new NavigationItem(getString(R.string.title_section_all), FilterType.ALL, R.attr.allIcon, false, true));
        items.add(new NavigationItem(getString(R.string.title_section_favorites), FilterType.FAVOURITES, R.attr.favouriteIcon, false, true));
        items.add(new NavigationItem(getString(R.string.title_section_passwords), FilterType.PASSWORDS, R.attr.passwordIcon, false, true));
        items.add(new NavigationItem(getString(R.string.title_section_notes), FilterType.NOTES, R.attr.notesWithLockIcon, false, true));
        final int listIconRes = PKUtil.isHolidayListEnabled(getActivity()) ? R.attr.giftListIcon : R.attr.secureListIcon;
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        items.add(new NavigationItem(getString(R.string.title_section_lists), FilterType.LISTS, listIconRes, false, true));
        items.add(new NavigationItem(getString(R.string.action_settings), FilterType.SETTINGS, R.attr.settingsIcon, true, false));
        items.add(new NavigationItem(getString(R.string.action_help), FilterType.HELP, R.attr.helpIcon, false, false));
        // The rate item and its listener exist only until the user has clicked rate and review;
        // the listener removes the item once that preference turns true and then unregisters
        // itself.
        if (!settings.getBoolean("rate_and_review_clicked", false)) {
            items.add(new NavigationItem(getString(R.string.pref_rate_app), FilterType.RATE_APP, R.attr.rateIcon, false, false));
            preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
                    if (key != null && key.equals("rate_and_review_clicked")) {
                        final boolean isClicked = sharedPreferences.getBoolean("rate_and_review_clicked", false);
                        final NavigationDrawerAdapter adapter = (NavigationDrawerAdapter) listView.getAdapter();
                        if (isClicked) {
                            // The item passed to remove carries only the RATE_APP type, so the
                            // match again depends on the adapter's comparison.
                            adapter.remove(new NavigationItem(null, FilterType.RATE_APP, -1, false, false));
                            sharedPreferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
                            preferenceListener = null;
                        }
                    }
                }
            };
            settings.registerOnSharedPreferenceChangeListener(preferenceListener);
        }
        if (!PKUtil.hasBlackBerryBrand()) {
            items.add(new NavigationItem(getString(R.string.suggested_apps), FilterType.SUGGESTED_APPS, R.attr.bbEmblemIcon, false, false));
        }
        final NavigationDrawerAdapter navAdapter = new NavigationDrawerAdapter(getActivity(), items);
        listView.setAdapter(navAdapter);
        // Applies the starting position chosen in onCreate now that the rows exist.
        selectItem(selectedPosition);
        final RecordManager rm = RecordManager.getInstance(getActivity());
        // Counts are requested only while the record store is open; results arrive in
        // onRecordManagerResponse.
        if (rm.isOpen()) {
            rm.getTotalCountsAsync(this);
        }

        return listView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the rate listener if it is still waiting, so later preference changes do not
        // reach the list of a destroyed view.
        if (preferenceListener != null) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(preferenceListener);
            preferenceListener = null;
        }
    }

    public boolean isDrawerOpen() {
        // False before setUp, since drawerLayout is still null then.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    protected void lockDrawer() {
        if (drawerLayout != null) {
            // Locked closed keeps the drawer shut and stops the user from swiping it open until
            // unlockDrawer runs.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    protected void unlockDrawer() {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Users of this fragment must call this method to set up the navigation
     * drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(final int fragmentId, final DrawerLayout drawerLayout) {
        // Must run after the activity's layout is set, since the drawer view is looked up by id;
        // it also needs the activity to have an action bar.
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        final Activity activity = getActivity();

        final ActionBar actionBar = activity.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        drawerToggle = new ActionBarDrawerToggle(
                activity,
                this.drawerLayout,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {

            @Override
            public void onDrawerClosed(final View drawerView) {
                super.onDrawerClosed(drawerView);

                // The drawer can finish closing after the fragment is detached, when getActivity
                // would return null.
                if (!isAdded()) {
                    return;
                }
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(final View drawerView) {
                super.onDrawerOpened(drawerView);

                if (!isAdded()) {
                    return;
                }
                getActivity().invalidateOptionsMenu();
                // Force an update of the total counts to ensure freshness
                final RecordManager rm = RecordManager.getInstance(getActivity());
                if (rm.isOpen()) {
                    rm.getTotalCountsAsync(NavigationDrawerFragment.this);
                }
            }
        };

        // Posted, so drawerToggle.syncState() runs later on the UI thread rather than inside setUp.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        // The toggle also serves as the drawer listener, which is how the open and close overrides
        // above get called.
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    private void selectItem(final int position) {
        if (listView != null) {
            final NavigationDrawerAdapter adapter = (NavigationDrawerAdapter) listView.getAdapter();
            // Items that are not enabled behave as actions: the callback still receives their
            // type, but the check mark returns to the current selection and nothing is saved.
            final NavigationItem navItem = adapter.getItem(position);

            if (navItem.enabled) {
                // Clears the flag on the old row before the selection moves.
                final NavigationItem prevNavItem = adapter.getItem(selectedPosition);
                if (prevNavItem != null) {
                    prevNavItem.selected = false;
                }

                selectedPosition = position;
                listView.setItemChecked(position, true);
                navItem.selected = true;
                // Saved on each enabled selection, so a later launch without a filter_type extra
                // opens the same view.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("navigation_drawer_last_view", position).apply();
            } else {
                navItem.selected = false;
                listView.setItemChecked(position, false);
                listView.setItemChecked(selectedPosition, true);
            }
            if (callbacks != null) {
                callbacks.onNavigationDrawerItemSelected(navItem.type);
            }
            if (drawerLayout != null) {
                // Every selection closes the drawer once setUp has supplied it.
                drawerLayout.closeDrawer(drawerView);
            }
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time with a clearer message when the host activity lacks the
            // callbacks.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate, where it takes priority over the intent and the preferences.
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //noinspection ConstantConditions
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        // If the drawer is open, show the global app actions in the action bar.
        if (drawerLayout != null && isDrawerOpen()) {
            // The open-drawer menu is inflated only while the drawer is shown; the open and close
            // overrides invalidate the menu so it is rebuilt.
            inflater.inflate(R.menu.main_nav_open, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toggle consumes the home button to open or close the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onRecordManagerResponse(final RecordManagerOperation operation, final Object data) {
        boolean retval = false;
        switch (operation) {
            case GET_TOTAL_COUNTS: {
                final int[] counts = (int[]) data;
                if (listView != null) {
                    final NavigationDrawerAdapter adapter = (NavigationDrawerAdapter) listView.getAdapter();
                    // Expects at least five counts, one per filter row in insertion order: ALL,
                    // FAVOURITES, PASSWORDS, NOTES, LISTS.
                    for (int i = 0; i < 5; i++) {
                        adapter.getItem(i).setCount(counts[i]);
                    }
                    adapter.notifyDataSetChanged();
                }
                // Returns true for GET_TOTAL_COUNTS even when the view is gone and the counts are
                // dropped.
                retval = true;
                break;
            }
            default:
                retval = false;
                break;
        }
        return retval;
    }

    @Override
    public boolean onRecordManagerAsyncException(final RecordManagerOperation op, final Throwable ex) {
        // Errors are only logged, and true is returned for every exception type.
        if (ex instanceof SubfieldLoadException) {
            Log.e("NavigationDrawerFrag", "Caught exception from async request! RecordManager database is closed. - " + ex.toString());
        } else {
            Log.e("NavigationDrawerFrag", "Caught exception from async request! Unknown exception thrown. - " + ex.toString());
        }
        return true;
    }
}
