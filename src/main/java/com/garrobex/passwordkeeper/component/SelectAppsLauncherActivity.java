/*
 * Shows a checkable list of the device's launcher activities and returns the user's choice, either
 * as a new trusted-apps set or as per-app copy intents. onCreate builds a launcher query intent.
 * AppListAdapter loads the matching ResolveInfo entries, sorts them and wraps each in an AppInfo;
 * IconResizer scales each icon the first time its row is bound. Intent extras set the title, the
 * action label, the preselected packages and the mode: arg_set_trusted equal to 0 means trust
 * mode, and any other value means copy mode. onResume and onPause register and unregister a local
 * receiver for the database-locked broadcast, and onResume closes the screen when the record
 * database is missing or not open.
 */
package com.garrobex.passwordkeeper.component;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.data.RecordManager;
import com.garrobex.data.RecordManager.RecordManagerListener;
import com.garrobex.passwordkeeper.R;
import com.garrobex.passwordkeeper.autofill.TrustedAppRegistry;
import com.garrobex.passwordkeeper.util.PKUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Display application selections to be trusted & copied.
 */
public class SelectAppsLauncherActivity extends ListActivity implements RecordManagerListener {

    /**
     * Holds one list row's data taken from a ResolveInfo; the fields are public and mutable, and
     * bindView fills icon later when it is still null.
     */
    public static class AppInfo {
        /**
         * The application name.
         */
        public CharSequence label;
        /**
         * The application package's name.
         */
        public String packageName;
        /**
         * The application component's name.
         */
        public String activityName;
        /**
         * The icon of the application.
         */
        public Drawable icon;
        /**
         * Extra information added to the launch intent of this item.
         */
        public Bundle extras;
        /**
         * The ResolveInfo object returned when querying the package manager
         * about this application.
         */
        public ResolveInfo resolveInfo;

        /**
         * Uses the activity info, or the service info when activityInfo is null, for the package
         * and class names; an icon is only loaded when a resizer is given, so loadAppList, which
         * passes null, leaves icon loading to bindView.
         */
        AppInfo(PackageManager pm, ResolveInfo resolveInfo, IconResizer iconResizer) {
            this.resolveInfo = resolveInfo;
            label = resolveInfo.loadLabel(pm);

            ComponentInfo componentInfo = resolveInfo.activityInfo;
            if (componentInfo == null) {
                componentInfo = resolveInfo.serviceInfo;
            }
            if (label == null && componentInfo != null) {
                label = resolveInfo.activityInfo.name;
            }
            if (iconResizer != null) {
                icon = iconResizer.scaleIcon(resolveInfo.loadIcon(pm));
            }
            // These two names together become the explicit class name that getLaunchIntent sets on
            // each row's intent.
            packageName = componentInfo.applicationInfo.packageName;
            activityName = componentInfo.name;
        }

        /**
         * Leaves every field null; callers must fill them before the object reaches the adapter.
         */
        public AppInfo() {
        }
    }

    /**
     * Scales drawables to the platform app icon size; it reuses one Canvas and one Rect across
     * calls, so calls must not overlap.
     */
    public class IconResizer {
        // Computes and prepares to resize the icons used in the application
        // list for the current resolution.
        private int iconWidth = -1;
        private int iconHeight = -1;

        /**
         * Scratch rectangle reused to save and restore a drawable's bounds around each draw.
         */
        private final Rect bounds = new Rect();
        private Canvas canvas;

        public IconResizer() {
            canvas = new Canvas();
            // The draw filter clears dithering and turns on bitmap filtering, so scaled icons are
            // drawn smoothed.
            canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG,
                    Paint.FILTER_BITMAP_FLAG));

            // Width and height are the same value, the platform dimension in pixels truncated to
            // int.
            iconHeight = iconWidth = (int) getResources().getDimension(android.R.dimen.app_icon_size);
        }

        /**
         * Returns a Drawable representing the thumbnail of the specified
         * Drawable The size of the thumbnail is defined by the dimension
         * android.R.dimen.app_icon_size.
         * 
         * This method is not thread-safe and should be invoked on the UI
         * thread only.
         * 
         * @param icon The drawable to scale
         * @return A thumbnail for the specified drawable or the drawable itself
         *         if it could not be scaled
         */
        public Drawable scaleIcon(Drawable icon) {
            // w and h start at the target size; the locals below shadow the fields, so inside this
            // method this.iconWidth is the target and iconWidth is the drawable's own size.
            int w = iconWidth;
            int h = iconHeight;

            final int iconWidth = icon.getIntrinsicWidth();
            final int iconHeight = icon.getIntrinsicHeight();

            // A PaintDrawable reports whatever intrinsic size it is given, so it is set to the
            // target; its size was already read above, so the branches below still use the old
            // values.
            if (icon instanceof PaintDrawable) {
                PaintDrawable painter = (PaintDrawable) icon;
                painter.setIntrinsicWidth(w);
                painter.setIntrinsicHeight(h);
            }

            // A non-positive target size skips scaling and the drawable is returned unchanged.
            if (w > 0 && h > 0) {
                // Shrinks when either side is too large, keeping the aspect ratio by reducing the
                // shorter side: target 48x48 and icon 96x64 give ratio 1.5, w stays 48 and h
                // becomes 32, drawn at x=0, y=8.
                if (w < iconWidth || h < iconHeight) {
                    final float ratio = (float) iconWidth / iconHeight;

                    if (iconWidth > iconHeight) {
                        h = (int) (w / ratio);
                    } else if (iconHeight > iconWidth) {
                        w = (int) (h * ratio);
                    }

                    // RGB_565 has no alpha channel, so only opaque icons use it; any transparency
                    // needs ARGB_8888.
                    final Bitmap.Config c = icon.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                            : Bitmap.Config.RGB_565;
                    // The bitmap is always the full target size, and the icon is centred inside
                    // it.
                    final Bitmap thumb = Bitmap.createBitmap(this.iconWidth, this.iconHeight, c);
                    final Canvas canvas = this.canvas;
                    canvas.setBitmap(thumb);
                    // Copy the old bounds to restore them later
                    // If we were to do oldBounds = icon.getBounds(),
                    // the call to setBounds() that follows would
                    // change the same instance and we would lose the
                    // old bounds
                    final Rect bounds = this.bounds;
                    bounds.set(icon.getBounds());
                    final int x = (this.iconWidth - w) / 2;
                    final int y = (this.iconHeight - h) / 2;
                    icon.setBounds(x, y, x + w, y + h);
                    icon.draw(canvas);
                    icon.setBounds(bounds);
                    // The bitmap copy replaces the caller's drawable; detaching the shared canvas
                    // afterwards keeps it from holding the finished bitmap.
                    icon = new BitmapDrawable(getResources(), thumb);
                    canvas.setBitmap(null);
                } else if (iconWidth < w && iconHeight < h) {
                    // icon is smaller than the desired size, size it up
                    final Bitmap.Config c = Bitmap.Config.ARGB_8888;
                    // Reached only when the icon is smaller in both sides; it is drawn at its own
                    // size and centred, e.g. a 32x32 icon in a 48x48 target sits at 8..40. An icon
                    // that is smaller on one side only, such as 48x32, matches neither branch and
                    // is returned as is.
                    final Bitmap thumb = Bitmap.createBitmap(this.iconWidth, this.iconHeight, c);
                    final Canvas canvas = this.canvas;
                    canvas.setBitmap(thumb);
                    // Copy the old bounds to restore them later
                    // If we were to do oldBounds = getBounds(),
                    // the call to setBounds() that follows would
                    // change the same instance and we would lose the
                    // old bounds
                    final Rect bounds = this.bounds;
                    bounds.set(icon.getBounds());
                    final int x = (w - iconWidth) / 2;
                    final int y = (h - iconHeight) / 2;
                    icon.setBounds(x, y, x + iconWidth, y + iconHeight);
                    icon.draw(canvas);
                    icon.setBounds(bounds);
                    icon = new BitmapDrawable(getResources(), thumb);
                    canvas.setBitmap(null);
                }
            }
            // Either a new BitmapDrawable or the original drawable, whose intrinsic size may have
            // been changed above.
            return icon;
        }
    }

    /**
     * items is the list that is currently shown; allItems is a snapshot taken at the first filter
     * call and is the source for every later filter; lock guards the copies.
     */
    private class AppListAdapter extends BaseAdapter implements Filterable {

        private Filter filter;
        protected final IconResizer iconResizer;
        private ArrayList<AppInfo> allItems;
        private final Object lock = new Object();
        protected final LayoutInflater inflater;
        private final boolean showIcons;
        protected List<AppInfo> items;

        /**
         * The app list is loaded in the constructor, so creating the adapter queries the package
         * manager on the calling thread.
         */
        public AppListAdapter(IconResizer _iconResizer) {
            super();
            iconResizer = _iconResizer;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            showIcons = shouldShowIcons();
            items = loadAppList();
        }

        /**
         * Copies the launcher template and makes it explicit for the row's package and activity;
         * position indexes the current, possibly filtered, list, so the same position can mean a
         * different app after filtering.
         */
        public Intent getLaunchIntent(int position) {
            Intent ret = null;

            if (items == null) {
                ret = null;
            } else {
                ret = new Intent(queryIntent);
                AppInfo info = items.get(position);
                ret.setClassName(info.packageName, info.activityName);
                if (info.extras != null) {
                    ret.putExtras(info.extras);
                }
            }
            return ret;
        }

        /**
         * Uses the same filtered-list positions as getLaunchIntent; returns null only when items
         * is null.
         */
        public AppInfo getAppInfo(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns the position, not the AppInfo; callers use getAppInfo or getLaunchIntent for the
         * data.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        /**
         * Recycled rows are rebound in place; the row layout's root must be a TextView because
         * bindView casts it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            if (convertView == null) {
                view = inflater.inflate(R.layout.select_apps_list_item, parent, false);
            } else {
                view = convertView;
            }

            bindView(view, items.get(position));
            return view;
        }

        /**
         * The icon is loaded and scaled on first bind and cached in the AppInfo, so later binds
         * reuse it; it is shown as the left compound drawable with 20dp padding.
         */
        private void bindView(View view, AppInfo info) {
            final TextView text = (TextView) view;
            text.setText(info.label);
            if (showIcons) {
                if (info.icon == null) {
                    info.icon = iconResizer.scaleIcon(info.resolveInfo.loadIcon(getPackageManager()));
                }
                text.setCompoundDrawablesWithIntrinsicBounds(info.icon, null, null, null);
                text.setCompoundDrawablePadding(PKUtil.dpToPixels(SelectAppsLauncherActivity.this,
                        20));
            }

            // The preference is read on every bind, so a theme change shows on the next rebind of
            // each row.
            if (PreferenceManager.getDefaultSharedPreferences(SelectAppsLauncherActivity.this)
                    .getBoolean("pref_dark_theme", false) == true) {
                view.setBackgroundResource(R.drawable.item_background_dark);
            } else {
                view.setBackgroundResource(R.drawable.item_background);
            }
        }

        /**
         * One filter is created on first use and reused for every later query.
         */
        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new LabelFilter();
            }
            return filter;
        }

        /**
         * performFiltering runs on the Filter's worker thread and publishResults on the UI thread,
         * which is why the snapshot copies are guarded by lock.
         */
        private class LabelFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                // Initiate our results object
                FilterResults results = new FilterResults();

                // If the adapter array is empty, check the actual items array
                // and use it
                if (allItems == null) {
                    // On the first call no filtered result has been published yet, so items is
                    // still the full loaded list and the snapshot holds every app.
                    synchronized (lock) {
                        allItems = new ArrayList<AppInfo>(items); // copy the
                                                                  // list so
                                                                  // that we
                                                                  // don't
                        // mess up the original
                        // array
                    }
                }

                // An empty or null prefix publishes a fresh copy of the snapshot, so the adapter
                // never holds the snapshot list itself.
                if (prefix == null || prefix.length() == 0) {
                    // No filter implies we reset to our original adapter
                    synchronized (lock) {
                        ArrayList<AppInfo> list = new ArrayList<AppInfo>(allItems);
                        results.values = list;
                        results.count = list.size();
                    }
                } else {
                    // Case-insensitive word-prefix match: the label is split on single spaces and
                    // a row is kept once if any word starts with the prefix, e.g. "photo gallery
                    // editor" matches "ga" through "gallery" but not "ll".
                    String prefixString = prefix.toString().toLowerCase();
                    ArrayList<AppInfo> values = allItems; // use the cache
                    int count = values.size();
                    ArrayList<AppInfo> newValues = new ArrayList<AppInfo>(count);

                    for (int i = 0; i < count; i++) {
                        AppInfo value = values.get(i);
                        String valueText = value.label.toString().toLowerCase();

                        // Match the prefix against each word of the label
                        String[] words = valueText.split(" ");
                        int wordCount = words.length;
                        for (int k = 0; k < wordCount; k++) {
                            if (words[k].startsWith(prefixString)) {
                                newValues.add(value);
                                break;
                            }
                        }
                    }

                    results.values = newValues;
                    results.count = newValues.size();
                }

                return results;
            }

            /**
             * Checked positions refer to indexes in the old list, so they are cleared when the
             * list is replaced; otherwise they would mark different apps. An empty result
             * invalidates the list instead of just refreshing it.
             */
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Since the Adapter holds a List of AppInfo -- either use a
                // cast to change the type of the List<?>, or create a new List
                // and copy over the data from results.values
                items = (List<AppInfo>) results.values; // has the filtered
                                                        // values

                getListView().clearChoices();

                if (results.count > 0) {
                    notifyDataSetChanged(); // Let the adapter know about the
                                            // updated list
                } else {
                    notifyDataSetInvalidated();
                }
            }
        } // End LabelFilter
    } // End AppListAdapter

    /**
     * On the database-locked broadcast the screen cancels its result, closes and opens the lock
     * screen; it is registered only between onResume and onPause.
     */
    private BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.garrobex.passwordkeeper.dblocked")) {
                Log.e("SelectAppsLauncher", "DB locked, showing lock screen");
                SelectAppsLauncherActivity.this.setResult(RESULT_CANCELED);
                finish();
                startActivity(PKUtil.createLockIntent(context));
            }
        }
    };

    /**
     * Launcher template without a component; getLaunchIntent copies it for each row.
     */
    Intent queryIntent;
    PackageManager packageManager;
    IconResizer iconResizer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that it applies to the views created from
        // here on.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_dark_theme",
                false) == true) {
            setTheme(R.style.PKTheme_Dark);
        }

        super.onCreate(savedInstanceState);

        packageManager = getPackageManager();
        // The progress indicator is not used on watches, and requestWindowFeature must run before
        // initLayout sets the content view.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH)) {
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
            setProgressBarIndeterminateVisibility(true);
        }

        initLayout();

        // Created after super.onCreate because it reads resources, and before the adapter, which
        // keeps it for lazy icon scaling.
        iconResizer = new IconResizer();

        // Copying and clearing the component keeps only the MAIN action and LAUNCHER category, so
        // the query matches every launcher activity.
        queryIntent = new Intent(createLauncherIntent());
        queryIntent.setComponent(null);

        // Constructing the adapter loads the whole app list while the progress indicator is on.
        setListAdapter(new AppListAdapter(iconResizer));

        getListView().setTextFilterEnabled(true);
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH)) {
            setProgressBarIndeterminateVisibility(false);
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        // The extra holds a string resource id, defaulting to the trust title.
        setTitle(intent.getIntExtra("arg_title_id",
                R.string.app_selection_trust_title));
        ListView lv = getListView();
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        // Multiple-choice mode lets taps toggle row checks, which onOptionsItemSelected reads back
        // through getCheckedItemPositions.
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        if (intent.hasExtra("arg_selected_packages")) {
            // Runs after the adapter is set; matching is by package name, so every launcher
            // activity of a listed package is checked.
            selectPackages(intent.getStringArrayListExtra("arg_selected_packages"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.app_list_menu, menu);
        Intent intent = getIntent();
        if (intent.hasExtra("arg_action_id")) {
            MenuItem action = menu.findItem(R.id.app_list_action);
            // The extra is a string resource id that relabels the single action item.
            action.setTitle(intent.getIntExtra("arg_action_id",
                    R.string.app_selection_trust_action));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Going up cancels without changing anything.
        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.app_list_action) {
            Intent intent = getIntent();
            int position = intent.getIntExtra("position", -1);
            long fieldId = intent.getLongExtra("field_id", -1);
            // Trust mode only when the extra is exactly 0; a missing extra defaults to -1, which
            // selects copy mode.
            int trustAction = intent.getIntExtra("arg_set_trusted", -1);
            boolean setTrusted = (trustAction == 0);
            ListView lv = getListView();
            // The sparse array can hold false entries for rows that were unchecked, hence the
            // valueAt test; its keys are positions in the current filtered list.
            SparseBooleanArray checkedItems = lv.getCheckedItemPositions();
            Intent i = null;
            List<PackageInfo> packages = getPackageManager().getInstalledPackages(256);
            // Exactly one mode's lists are non-null: packageNames for trust mode, copyIntents and
            // resolveInfos for copy mode.
            List<Intent> copyIntents = setTrusted ? null : new ArrayList<Intent>();
            List<String> packageNames = setTrusted ? new ArrayList<String>() : null;
            List<ResolveInfo> resolveInfos = setTrusted ? null : new ArrayList<ResolveInfo>();

            for (int pos = 0; pos < checkedItems.size(); pos++) {
                if (checkedItems.valueAt(pos) == true) {
                    if (resolveInfos != null) {
                        // The ResolveInfo is added before the installed-package lookup below, so
                        // it is kept even when no package matches.
                        resolveInfos.add(getAppInfo(checkedItems.keyAt(pos)).resolveInfo);
                    }
                    i = getLaunchIntent(checkedItems.keyAt(pos));
                    String packageName = i.getComponent().getPackageName();
                    // Linear scan of installed packages for each checked row; the match supplies
                    // the package name and uid added to the copy intent.
                    for (PackageInfo pi : packages) {
                        if (packageName.equals(pi.packageName)) {
                            if (setTrusted) {
                                // A package checked through several of its activities is added
                                // once per checked row.
                                packageNames.add(packageName);
                            } else {
                                i.putExtra("com.garrobex.passwordkeeper.EXTRA_PACKAGE_NAME",
                                        pi.applicationInfo.packageName);
                                i.putExtra("com.garrobex.passwordkeeper.EXTRA_UID", pi.applicationInfo.uid);
                                copyIntents.add(i);
                            }
                            break;
                        }
                    }
                }
            }
            if (!setTrusted) {
                // Copy mode echoes the caller's position, id, field id and field types back with
                // the intent and ResolveInfo lists.
                Intent data = new Intent();
                data.putExtra("position", position);
                data.putExtra("id", intent.getLongExtra("id", -1L));
                data.putExtra("field_id", fieldId);
                data.putExtra("field_type",
                        intent.getSerializableExtra("field_type"));
                data.putExtra("field_type_2",
                        intent.getSerializableExtra("field_type_2"));
                data.putParcelableArrayListExtra("copy_intents",
                        (ArrayList<Intent>) copyIntents);
                data.putParcelableArrayListExtra("resolve_infos",
                        (ArrayList<ResolveInfo>) resolveInfos);
                setResult(RESULT_OK, data);
                finish();
            } else {
                // In trust mode the checked packages become the trusted apps.
                TrustedAppRegistry.setTrustedApps(this, packageNames);
                setResult(RESULT_OK);
                finish();
            }
        }
        // Also reached after finish; the superclass supplies the return value.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
    }

    /**
     * Sets the content view; onCreate calls it before the list view or adapter is used.
     */
    protected void initLayout() {
        setContentView(R.layout.select_application_list);
    }

    protected Intent getLaunchIntent(int position) {
        return ((AppListAdapter) getListAdapter()).getLaunchIntent(position);
    }

    protected AppInfo getAppInfo(int position) {
        return ((AppListAdapter) getListAdapter()).getAppInfo(position);
    }

    /**
     * ACTION_MAIN with CATEGORY_LAUNCHER matches the activities a home screen would list.
     */
    public static Intent createLauncherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return intent;
    }

    protected List<ResolveInfo> queryActivities(Intent queryIntent) {
        // Flags 0 requests no extra match options.
        return packageManager.queryIntentActivities(queryIntent, 0);
    }

    protected void sortByName(List<ResolveInfo> list) {
        // Orders entries by the label the comparator loads through the package manager.
        Collections.sort(list, new ResolveInfo.DisplayNameComparator(packageManager));
    }

    /**
     * Each entry is wrapped with a null resizer, so no icon is loaded here; bindView loads icons
     * as rows appear.
     */
    public List<AppInfo> loadAppList() {
        List<ResolveInfo> launchableIntents = queryActivities(queryIntent);
        sortByName(launchableIntents);
        final List<AppInfo> appList = new ArrayList<AppInfo>(launchableIntents.size());

        int size = launchableIntents.size();
        for (int i = 0; i < size; i++) {
            ResolveInfo resolveInfo = launchableIntents.get(i);
            AppInfo appInfo = new AppInfo(packageManager, resolveInfo, null);
            appList.add(appInfo);
        }

        return appList;
    }

    protected boolean shouldShowIcons() {
        return true;
    }

    /**
     * Checks every row whose package is in pkgs; an empty list leaves the checks untouched, and
     * positions refer to the list the adapter shows at that moment.
     */
    private void selectPackages(List<String> pkgs) {
        AppListAdapter adapter = (AppListAdapter) getListAdapter();
        ListView lv = getListView();
        int count = adapter.getCount(), i;
        Intent intent;
        if (pkgs.size() > 0) {
            for (i = 0; i < count; i++) {
                intent = getLaunchIntent(i);
                if (pkgs.contains(intent.getComponent().getPackageName())) {
                    lv.setItemChecked(i, true);
                }
            }
        }
    }

    /**
     * A trusted-apps list response preselects those packages, a completed save closes the screen,
     * and every response is reported as handled.
     */
    @Override
    public boolean onRecordManagerResponse(RecordManagerOperation operation, Object response) {
        if (response instanceof List<?> && operation == RecordManagerOperation.GET_TRUSTED_APPS) {
            selectPackages((List<String>) response);
        } else if (operation == RecordManagerOperation.SET_TRUSTED_APPS) {
            finish();
        }
        return true;
    }

    /**
     * Shows a centred long toast for the failed read or save; finish is never set false, so the
     * screen always closes after an async failure.
     */
    @Override
    public boolean onRecordManagerAsyncException(RecordManagerOperation op, Throwable t) {
        String msg;
        int msgId;
        boolean finish = true;

        if (op == RecordManagerOperation.GET_TRUSTED_APPS) {
            msgId = R.string.trusted_apps_get_failed;
            Log.e("SelectAppsLauncher", "Get trusted list failed:" + t.toString());
        } else {
            msgId = R.string.trusted_apps_set_failed;
            Log.e("SelectAppsLauncher", "Set trusted list failed:" + t.toString());
        }
        msg = getString(msgId);
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        if (finish) {
            finish();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the receiver that onResume registers, so lock broadcasts are only handled
        // while the screen is in front.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(lockReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(lockReceiver,
                new IntentFilter("com.garrobex.passwordkeeper.dblocked"));
        // Checked on every resume: a missing database cancels and closes, and a closed one also
        // opens the lock screen.
        RecordManager rm = RecordManager.getInstance(this);
        if (rm.databaseExists() == false) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (rm.isOpen() == false) {
            setResult(RESULT_CANCELED);
            finish();
            startActivity(PKUtil.createLockIntent(this));
        }
    }
}
