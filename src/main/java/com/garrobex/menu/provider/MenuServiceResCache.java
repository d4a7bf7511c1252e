package com.garrobex.menu.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import com.garrobex.common.utils.Logger;

/**
 * Provides access to application resource IDs for the resources contributed by
 * applications to the MenuService.
 */
public final class MenuServiceResCache
{

    /**
     * Guards only the one-time receiver registration in getInstance(Context). Lookups use
     * entriesLock instead.
     */
    private static final Object instanceLock;

    static
    {
        instanceLock = new Object();
    }

    /**
     * Null means "not loaded yet". It is filled lazily on the first lookup and reset to null by
     * invalidate(). Read and written only under entriesLock.
     */
    private SparseArray<Entry> entries = null;

    private final Object entriesLock = new Object();

    private MenuServiceResCache()
    {
    }

    /**
     * Retrieves the MenuServiceResourceCache instance, as well as performs
     * on-going initialization to support cache invalidation.
     *
     * @param ctx
     *            An applicable context
     * @return The MenuServiceResourceCache instance
     */
    public static MenuServiceResCache getInstance(final Context ctx)
    {
        // Holding the lock makes the check-then-register step atomic, so two callers cannot both
        // register the receiver.
        synchronized (MenuServiceResCache.instanceLock)
        {
            if (InstanceHolder.initialized)
            {
                return MenuServiceResCache.getInstance();
            }

            // The receiver is registered on the application context so it is not tied to the
            // caller's lifetime. If that context is null, initialized stays false and a later call
            // tries again.
            final Context inst = ctx.getApplicationContext();

            if (inst != null)
            {
                InstanceHolder.initialized = true;

                final IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_PACKAGE_ADDED);
                filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
                filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
                // The package actions carry a package: URI, so without this data scheme the filter
                // would match none of them.
                filter.addDataScheme("package");

                inst.registerReceiver(InstanceHolder.receiver, filter);
            }

            return MenuServiceResCache.getInstance();
        }
    }

    /**
     * Retrieves the MenuServiceResourceCache instance
     *
     * @return The MenuServiceResourceCache instance
     */
    public static MenuServiceResCache getInstance()
    {
        return InstanceHolder.instance;
    }

    /**
     * Must be called while holding entriesLock. It queries the resources provider only when
     * entries is null, and returns true when there is something to look up.
     */
    private boolean ensureLoaded(final Context ctx)
    {
        if (this.entries != null)
        {
            return true;
        }

        boolean loaded = false;

        // Query may return null, for example when the provider is absent. The cache then stays
        // unloaded and every getter returns -1.
        final Cursor res = ctx.getContentResolver().query(MenuContract.Resources.uri, null, null, null, null);

        if (res != null)
        {
            try
            {
                try
                {
                    final int count = res.getCount();
                    // Entries is assigned before rows are read. A row that throws makes the catch
                    // below reset it to null.
                    this.entries = new SparseArray<Entry>(count);

                    if (count > 0)
                    {
                        // Missing columns give index -1. Only shortcut and secondary_label handle
                        // that; the others reach getInt(-1).
                        final int idInd = res.getColumnIndex("action");
                        final int iconInd = res.getColumnIndex("icon");
                        final int labelInd = res.getColumnIndex("label");
                        final int shortcutInd = res.getColumnIndex("shortcut");
                        final int secondaryInd = res.getColumnIndex("secondary_label");

                        while (res.moveToNext())
                        {
                            readEntry(res, idInd, iconInd, labelInd, shortcutInd, secondaryInd);
                        }

                        loaded = true;
                    }

                } finally
                {
                    res.close();
                }
            } catch (final Exception e)
            {
                // Any failure while reading or closing reports the cache as not loaded
                loaded = false;
                this.entries = null;
            }
        }

        return loaded;
    }

    private void readEntry(final Cursor res, final int idInd, final int iconInd, final int labelInd,
            final int shortcutInd, final int secondaryInd)
    {

        final int icon = res.getInt(iconInd);
        final int label = res.getInt(labelInd);
        // Shortcut and secondary label are optional columns and default to 0 when absent.
        final int shortcut = (shortcutInd == -1 ? 0 : res.getInt(shortcutInd));
        final int secondary = (secondaryInd != -1 ? res.getInt(secondaryInd) : 0);

        // append() assumes keys arrive in ascending order. Otherwise SparseArray falls back to a
        // slower insert but stays correct.
        this.entries.append(res.getInt(idInd), new Entry(icon, label, shortcut, secondary));
    }

    /**
     * Retrieves the icon resource ID for the specified activity information.
     *
     * @param ctx
     *            An applicable context
     * @param act
     *            The action identifier
     * @return The icon resource ID or -1 if the icon resource is unknown
     */
    public int getIcon(final Context ctx, final int act)
    {
        synchronized (this.entriesLock)
        {
            if (ensureLoaded(ctx))
            {
                // An action with no row of its own falls back to the row keyed 0. If there is no
                // such row either, the result is -1.
                int ind = this.entries.indexOfKey(act);

                if (ind < 0)
                {
                    ind = this.entries.indexOfKey(0);
                    if (ind < 0)
                    {
                        return -1;
                    }
                }

                return this.entries.valueAt(ind).icon;
            }
        }

        return -1;
    }

    /**
     * Retrieves the label resource ID for the specified activity information.
     *
     * @param ctx
     *            An applicable context
     * @param act
     *            The action identifier
     * @return The label resource ID or -1 if the label resource is unknown
     */
    public int getLabel(final Context ctx, final int act)
    {
        synchronized (this.entriesLock)
        {
            if (ensureLoaded(ctx))
            {
                int ind = this.entries.indexOfKey(act);

                if (ind < 0)
                {
                    ind = this.entries.indexOfKey(0);
                    if (ind < 0)
                    {
                        return -1;
                    }
                }

                return this.entries.valueAt(ind).label;
            }
        }

        return -1;
    }

    /**
     * Retrieves the secondary label resource ID for the specified activity
     * information.
     *
     * @param ctx
     *            An applicable context
     * @param act
     *            The action identifier
     * @return The secondary label resource ID or - 1 if the secondary label
     *         resource is unknown
     */
    public int getSecondaryLabel(final Context ctx, final int act)
    {
        synchronized (this.entriesLock)
        {
            if (ensureLoaded(ctx))
            {
                int ind = this.entries.indexOfKey(act);

                if (ind < 0)
                {
                    ind = this.entries.indexOfKey(0);
                    if (ind < 0)
                    {
                        return -1;
                    }
                }

                return this.entries.valueAt(ind).secondaryLabel;
            }
        }

        return -1;
    }

    /**
     * Retrieves the shortcut resource ID for the specified activity
     * information.
     *
     * @param ctx
     *            An applicable context
     * @param act
     *            The action identifier
     * @return The shortcut resource ID or - 1 if the shortcut resource is
     *         unknown
     */
    public int getShortcut(final Context ctx, final int act)
    {
        synchronized (this.entriesLock)
        {
            if (ensureLoaded(ctx))
            {
                int ind = this.entries.indexOfKey(act);

                if (ind < 0)
                {
                    ind = this.entries.indexOfKey(0);
                    if (ind < 0)
                    {
                        return -1;
                    }
                }

                return this.entries.valueAt(ind).shortcut;
            }
        }

        return -1;
    }

    /**
     * Package-private: it is called only from InvalidationReceiver. The next lookup reloads from
     * the provider.
     */
    void invalidate()
    {
        synchronized (this.entriesLock)
        {
            this.entries = null;
        }
    }

    private class Entry
    {

        int icon;
        int label;
        int secondaryLabel;
        int shortcut;

        Entry(final int iconId, final int labelId, final int shortcutId, final int secondary)
        {
            this.icon = iconId;
            this.label = labelId;
            this.shortcut = shortcutId;
            this.secondaryLabel = secondary;
        }
    }

    /**
     * Lazy holder idiom. The instance and receiver are created on the first access to
     * InstanceHolder, which the JVM makes thread-safe.
     */
    private static class InstanceHolder
    {

        private static final MenuServiceResCache instance = new MenuServiceResCache();

        private static final InvalidationReceiver receiver = new InvalidationReceiver();

        /**
         * Read and written only under instanceLock.
         */
        private static boolean initialized = false;
    }

    private static class InvalidationReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(final Context ctx, final Intent intent)
        {
            final Uri pkg = intent.getData();

            // Only an install, replace or removal of this one package clears the cache. All other
            // package broadcasts are ignored.
            if ((pkg != null)
                    && (TextUtils.equals(pkg.getEncodedSchemeSpecificPart(), "com.garrobex.infrastructure")))
            {
                Logger.debug("MenuServiceResCache", "BBCI Updated, invalidating MenuServiceResourceCache", new Object[0]);

                MenuServiceResCache.getInstance().invalidate();
            }
        }

    }

}
