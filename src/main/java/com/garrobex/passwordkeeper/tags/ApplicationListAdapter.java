/*
 * Filterable list of launchable applications showing their labels and icons. The constructor
 * starts a background task that queries the package manager for launcher activities and sorts them
 * by display name. It wraps each one in an AppEntry without an icon, and the finished list
 * replaces the shown entries, plus the unfiltered copy once that exists. Icons load lazily as rows
 * are bound, scaled to the platform's app icon size by IconScaler. The filter keeps a full copy of
 * the entries the first time it runs and matches typed text against word starts in each label; a
 * shared lock guards these copies between threads.
 */
package com.garrobex.passwordkeeper.tags;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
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
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.garrobex.passwordkeeper.util.PKUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApplicationListAdapter extends BaseAdapter implements Filterable {

    /**
     * Holds one resolved component: its package and class names, label, optional scaled icon and
     * the ResolveInfo it came from.
     */
    public static class AppEntry {
        public String packageName;
        public String activityName;
        public CharSequence label;
        public Drawable icon;
        public ResolveInfo info;

        /**
         * Package and class names come from the activity info when present, otherwise from the
         * service info. The icon is only loaded when a scaler is given.
         */
        AppEntry(PackageManager pm, ResolveInfo info, IconScaler s) {
            this.info = info;
            label = info.loadLabel(pm);

            ComponentInfo component = info.activityInfo != null ? info.activityInfo : info.serviceInfo;

            // Try to get a label if the label is missing.
            if (label == null && component != null) {
                label = info.activityInfo.name;
            }

            if (s != null) {
                icon = s.scaleIcon(info.loadIcon(pm));
            }

            packageName = component.applicationInfo.packageName;
            activityName = component.name;
        }

        public AppEntry() {
        }
    }

    /**
     * A class for scaling icons to the same size and aspect ratio.
     */
    public class IconScaler {
        /**
         * Both sizes start at -1 and are replaced by the platform's app icon size in the
         * constructor.
         */
        private int iconWidth = -1;
        private int iconHeight = -1;
        private final Rect bounds = new Rect();
        /**
         * One canvas and one bounds rectangle are reused for every scaled icon, so calls to
         * scaleIcon share this state.
         */
        private Canvas canvas = new Canvas();

        public IconScaler() {
            // Drawing through this canvas clears dithering and turns on bitmap filtering.
            canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));

            // Use the standard icon size.
            iconWidth = iconHeight = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
        }

        /**
         * Returns the same drawable when no case applies: scaling only happens for a positive
         * standard size and an icon larger in some dimension or smaller in both. An icon that
         * matches one side and is smaller in the other comes back unchanged.
         */
        public Drawable scaleIcon(Drawable icon) {
            int width = iconWidth;
            int height = iconHeight;
            int sourceWidth = icon.getIntrinsicWidth();
            int sourceHeight = icon.getIntrinsicHeight();

            // A PaintDrawable is given the standard size as its intrinsic size; sourceWidth and
            // sourceHeight were read before this and keep the old values.
            if (icon instanceof PaintDrawable) {
                PaintDrawable painter = (PaintDrawable) icon;
                painter.setIntrinsicWidth(width);
                painter.setIntrinsicHeight(height);
            }

            if (width > 0 && height > 0) {
                if (width < sourceWidth || height < sourceHeight) {

                    // Keeps the aspect ratio by shrinking the target's shorter side. For a 96x48
                    // source and a 48x48 target, the ratio is 2 and height becomes 24; a square
                    // source keeps the full target size.
                    float ratio = (float) sourceWidth / sourceHeight;

                    if (sourceWidth > sourceHeight) {
                        height = (int) (width / ratio);
                    } else if (sourceHeight > sourceWidth) {
                        width = (int) (height * ratio);
                    }

                    int producedWidth = width;
                    int producedHeight = height;

                    // Draw the icon scaled down and centered into a bitmap of the standard size.
                    Bitmap.Config c = icon.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                            : Bitmap.Config.RGB_565;
                    // The bitmap always has the full standard size. Opaque icons use a 16-bit
                    // config without alpha, and any other icon needs ARGB.
                    Bitmap thumb = Bitmap.createBitmap(iconWidth, iconHeight, c);
                    Canvas canvas = this.canvas;
                    canvas.setBitmap(thumb);
                    // The icon's bounds are saved here and restored after drawing, so the caller's
                    // drawable keeps its original bounds.
                    bounds.set(icon.getBounds());
                    // Centers the scaled icon: in the 48x24 example, x is 0 and y is 12.
                    int x = (iconWidth - producedWidth) / 2;
                    int y = (iconHeight - producedHeight) / 2;
                    icon.setBounds(x, y, x + producedWidth, y + producedHeight);
                    icon.draw(canvas);
                    icon.setBounds(bounds);
                    icon = new BitmapDrawable(context.getResources(), thumb);
                    // Detaches the bitmap from the shared canvas before the next call reuses it.
                    canvas.setBitmap(null);
                } else if (sourceWidth < width && sourceHeight < height) {
                    // Draw the smaller icon centered into a bitmap of the standard size.
                    Bitmap.Config c = Bitmap.Config.ARGB_8888;
                    Bitmap thumb = Bitmap.createBitmap(iconWidth, iconHeight, c);
                    Canvas canvas = this.canvas;
                    canvas.setBitmap(thumb);
                    bounds.set(icon.getBounds());
                    // Centers without scaling, since width and height still equal the standard
                    // size here; a 32x32 icon in a 48x48 target is drawn at 8,8.
                    int x = (width - sourceWidth) / 2;
                    int y = (height - sourceHeight) / 2;
                    icon.setBounds(x, y, x + sourceWidth, y + sourceHeight);
                    icon.draw(canvas);
                    icon.setBounds(bounds);
                    icon = new BitmapDrawable(context.getResources(), thumb);
                    canvas.setBitmap(null);
                }
            }

            return icon;
        }
    }

    // Loads the launchable applications in the background.
    private class AppLoadTask extends AsyncTask<Void, Void, List<AppEntry>> {
        /**
         * Runs on a worker thread, and the AsyncTask hands its result to onPostExecute on the main
         * thread.
         */
        @Override
        protected List<AppEntry> doInBackground(Void... params) {
            return loadApps(params);
        }

        @Override
        protected void onPostExecute(List<AppEntry> apps) {
            applyResults(apps);
        }

        protected List<AppEntry> loadApps(Void[] params) {
            return loadApplications();
        }

        protected void applyResults(List<AppEntry> apps) {
            synchronized (lock) {
                // allItems is only created when the filter first runs, so the unfiltered copy is
                // refreshed only after that. The shown list is replaced in place.
                if (allItems != null) {
                    allItems.clear();
                    allItems.addAll(apps);
                }

                if (items != null) {
                    items.clear();
                    items.addAll(apps);
                }
            }

            // Observers are notified outside the lock, once both lists hold the loaded entries.
            notifyDataSetChanged();
        }
    }

    Context context;
    protected final IconScaler iconCache;
    Intent launchIntent;
    private final boolean showIcons;
    protected List<AppEntry> items;
    protected final LayoutInflater inflater;

    /**
     * Guards allItems and the copies taken from it. The filter reads these on a worker thread
     * while the load task writes them on the main thread.
     */
    private final Object lock = new Object();
    private ArrayList<AppEntry> allItems;
    private Filter filter;

    /**
     * Loading starts at once. Until the task finishes, items is an empty list and getCount returns
     * 0.
     */
    public ApplicationListAdapter(final Context context) {
        this.context = context;
        showIcons = true;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        launchIntent = new Intent(createLauncherIntent());
        iconCache = new IconScaler();
        items = new ArrayList<AppEntry>(0);
        new AppLoadTask().execute();
    }

    private List<AppEntry> loadApplications() {
        List<ResolveInfo> activities = queryActivities(launchIntent);
        sortResults(activities);
        ArrayList<AppEntry> entries = new ArrayList<AppEntry>(activities.size());

        // No scaler is passed, so every entry starts without an icon and bindView loads it later.
        for (int i = 0, numActivities = activities.size(); i < numActivities; i++) {
            ResolveInfo info = activities.get(i);
            entries.add(new AppEntry(context.getPackageManager(), info, null));
        }

        return entries;
    }

    public static Intent createLauncherIntent() {
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        return i;
    }

    protected List<ResolveInfo> queryActivities(Intent intent) {
        return context.getPackageManager().queryIntentActivities(intent, 0);
    }

    protected void sortResults(List<ResolveInfo> activities) {
        // Sorts the list in place by the label each ResolveInfo loads from the package manager.
        Collections.sort(activities, new ResolveInfo.DisplayNameComparator(context.getPackageManager()));
    }

    public AppEntry getEntry(int position) {
        // An out-of-range position fails as List.get does; null comes back only when items is
        // null.
        return items == null ? null : items.get(position);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        final AppEntry entry = getEntry(position);
        // Callers get the entry's ResolveInfo, not the AppEntry itself.
        return entry != null ? entry.info : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View oldView = convertView;
        // Reuses convertView when one is given. New rows use the platform's single-text layout,
        // which bindView relies on being a TextView.
        final View newView = oldView != null ? oldView : inflater.inflate(android.R.layout.simple_list_item_1, parent,
                false);
        AppEntry entry = items.get(position);
        bindView(newView, entry);
        return newView;
    }

    private void bindView(View view, AppEntry entry) {
        final TextView textView = (TextView) view;
        textView.setText(entry.label);

        if (showIcons) {
            // The icon is loaded and scaled on first bind and cached in the entry, so later binds
            // of that entry skip the package manager.
            if (null == entry.icon) {
                entry.icon = iconCache.scaleIcon(entry.info.loadIcon(context.getPackageManager()));
            }
            textView.setCompoundDrawablesWithIntrinsicBounds(entry.icon, null, null, null);
            // The left icon is separated from the label by 20 dp converted to pixels.
            textView.setCompoundDrawablePadding(PKUtil.dpToPixels(context, 20));
        }
    }

    @Override
    public Filter getFilter() {
        // The same filter instance is returned on every call after the first.
        if (filter == null) {
            filter = new ApplicationFilter();
        }

        return filter;
    }

    private class ApplicationFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence pattern) {

            final FilterResults result = new FilterResults();

            // On the first filtering, the current items become the master list. Later filterings
            // always start from that copy, not from the previous result.
            if (allItems == null) {
                synchronized (lock) {
                    allItems = new ArrayList<AppEntry>(items);
                }
            }

            // A null or empty pattern returns a copy of all entries.
            if (pattern == null || pattern.length() == 0) {
                final ArrayList<AppEntry> list;
                synchronized (lock) {
                    list = new ArrayList<AppEntry>(allItems);
                }
                result.values = list;
                result.count = list.size();
            } else {
                final String prefixString = pattern.toString().toLowerCase();

                final ArrayList<AppEntry> values;
                synchronized (lock) {
                    values = new ArrayList<AppEntry>(allItems);
                }
                final int count = values.size();

                final ArrayList<AppEntry> newValues = new ArrayList<AppEntry>(count);

                for (int i = 0; i < count; i++) {
                    final AppEntry entry = values.get(i);
                    final String labelText = entry.label.toString().toLowerCase();

                    // Matches the lowercased pattern against the start of each space-separated
                    // word. "map" matches "Street Maps" through "maps", while "aps" matches
                    // nothing.
                    String[] words = labelText.split(" ");
                    for (final String word : words) {
                        if (word.startsWith(prefixString)) {
                            newValues.add(entry);
                            // The break adds each entry at most once, even when several words
                            // match.
                            break;
                        }
                    }
                }

                result.values = newValues;
                result.count = newValues.size();
            }

            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the shown list with the result. With no matches, observers are told the
            // data was invalidated rather than changed.
            items = (List<AppEntry>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

}
