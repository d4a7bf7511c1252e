/*
 * Builds menu entries for a set of source items by asking content providers. First a registry
 * provider at MenuContract.Providers.uri is queried by MIME type to find one owner (target)
 * provider URI plus guest URIs. The target is then called with "getMenuItems" and a Bundle that
 * carries the sources, the earlier sources and the existing entries. Each instance tracks applied
 * sources, pending sources added since the last getMenuItems call, and the last merged entries;
 * getMenuItems moves pending sources into the applied list. Registry cursors are cached per MIME
 * type in a static map that a content observer empties on any registry change.
 */
package com.garrobex.menu;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.TransactionTooLargeException;
import android.util.Log;

import com.garrobex.menu.provider.MenuContract;
import com.garrobex.profile.ProfileHandle;
import com.garrobex.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Queries the menu providers for menu entries of the registered sources and
 * merges the results.
 */
@Deprecated
public class MenuItemRepository {
    /**
     * One shared listener hub, set as the sub-item of every entry that getMenuItems returns.
     */
    private MenuItemListeners itemListeners = new MenuItemListeners();

    /**
     * Static, so all instances share it. It maps a MIME type to a copied registry cursor, and the
     * synchronized wrapper guards the map operations only, not the cursors it holds.
     */
    private static Map<String, MatrixCursor> cursorCache =
            Collections.synchronizedMap(new HashMap<String, MatrixCursor>());

    /**
     * Sources whose entries are already part of currentItems; they are passed as previousItems
     * when new sources are queried.
     */
    private ArrayList<MenuUriItem> appliedSources = new ArrayList<MenuUriItem>();
    /**
     * Sources added with addPendingSource and not yet queried; getMenuItems and buildMenuItems
     * empty this list after querying.
     */
    private ArrayList<MenuUriItem> pendingSources = new ArrayList<MenuUriItem>();
    /**
     * The merged result of the last query, kept so the next query can pass it to the provider as
     * existing entries.
     */
    private ArrayList<MenuEntry> currentItems = new ArrayList<MenuEntry>();

    /**
     * Created and registered at most once, by the first query that needs it, and shared by all
     * instances.
     */
    private static CursorCacheObserver cacheObserver;

    /**
     * Clears the whole cache, not just the entry for the MIME type that changed, so the next query
     * of any type goes back to the registry.
     */
    private static class CursorCacheObserver extends ContentObserver {
        public CursorCacheObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Forwards to the two-argument form so both callback paths clear the cache.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (cursorCache != null) {
                cursorCache.clear();
            }
        }
    }

    /**
     * Null items are ignored; duplicates are kept and would be queried again.
     */
    public void addPendingSource(MenuUriItem item) {
        if (item != null) {
            pendingSources.add(item);
        }
    }

    /**
     * Call to query URIs for MenuEntries.
     *
     * @param context        Param to allow access to call().
     * @param uri            The target Uri of the query.
     * @param items          URIs to pass into the target query.
     * @param previousItems  URIs to that have already had their MenuEntries queried.
     * @param existingItems  Existing MenuEntries for this query.
     * @param ownerUris      Guest provider Uris passed along with the query.
     * @param previousFlags  Query type passed to the provider.
     * @param profileHandle  Profile for query.
     * @return the MenuEntries returned by the provider, never null.
     *
     * @hide
     */
    static List<MenuEntry> queryMenuItems(Context context, Uri uri,
                                          ArrayList<MenuUriItem> items,
                                          ArrayList<MenuUriItem> previousItems,
                                          ArrayList<MenuEntry> existingItems,
                                          ArrayList<Uri> ownerUris, int previousFlags,
                                          ProfileHandle profileHandle) {
        List<MenuEntry> result = null;

        // The provider reads these five keys; the same items key carries the entries back in the
        // reply.
        Bundle inParams = new Bundle();
        inParams.putInt("com.garrobex.menu.service.type", previousFlags);
        inParams.putParcelableArrayList("com.garrobex.menu.service.items", items);
        inParams.putParcelableArrayList("com.garrobex.menu.service.guests", ownerUris);
        inParams.putParcelableArrayList("com.garrobex.menu.service.existingMenuItemDetails",
                existingItems);
        inParams.putParcelableArrayList("com.garrobex.menu.service.previousItems", previousItems);

        Bundle outParams = null;

        // Without a profile the provider is reached through the caller's own resolver. An unstable
        // client is used so that a provider process that dies does not take the caller down with
        // it.
        if (profileHandle == null) {
            ContentProviderClient client = null;
            try {
                client = context.getContentResolver().
                        acquireUnstableContentProviderClient(uri);

                // A null client, meaning no provider answers at that URI, leaves outParams null,
                // and the method then returns an empty list.
                if (client != null) {
                    outParams = client.call("getMenuItems",
                            null, inParams);
                }
            } catch (TransactionTooLargeException ttle) {
                // A reply too large for the binder is logged with its message as well; any other
                // failure is only reported as an unavailable provider. Both leave outParams null.
                logUnavailableProvider(context, uri);
                Log.e("MS", ttle.getMessage());
            } catch (Exception e) {
                logUnavailableProvider(context, uri);
            } finally {
                // The client is released in finally so it is freed on success and on failure.
                if (client != null) {
                    client.release();
                }
            }
        } else {
            try {
                // With a profile the call goes through ProfileManager, keyed by the profile's
                // serial number.
                outParams = ProfileManager.
                        callProfileProvider(context, profileHandle.serialNumber,
                                uri, "getMenuItems", null, inParams);
            } catch (TransactionTooLargeException ttle) {
                logUnavailableProvider(context, uri);
                Log.e("MS", ttle.getMessage());
            } catch (Exception e) {
                logUnavailableProvider(context, uri);
            }
        }

        if (outParams != null) {
            // The reply holds parcelled MenuEntry objects, so the bundle needs the app's class
            // loader before the list is read.
            outParams.setClassLoader(context.getClassLoader());
            result = outParams.getParcelableArrayList(
                    "com.garrobex.menu.service.items");
        }

        if (result == null) {
            result = new ArrayList<MenuEntry>(0);
        } else {
            // Multi-intent entries get a class loader for their extras and are pointed at
            // MultiIntentActivity, which launches their intents one after another.
            for (MenuEntry entry : result) {
                if (entry != null && entry.isMultiIntent()) {
                    entry.setExtrasClassLoader(context.getClass().getClassLoader());
                    entry.intentForClass(context, MultiIntentActivity.class);
                }
            }

            // Drops every null element the provider returned, so callers see only real entries.
            result.removeAll(Collections.singleton(null));
        }

        return result;
    }

    /**
     * @hide
     */
    public List<MenuEntry> getMenuItems(Context context, int previousFlags) {
        List<MenuEntry> result;

        // A null context or no sources at all gives an empty list and leaves the state untouched.
        if (context == null) {
            result = new ArrayList<MenuEntry>(0);
        } else if (appliedSources.isEmpty() && pendingSources.isEmpty()) {
            result = new ArrayList<MenuEntry>(0);
        } else if (hasConsistentKeys()) {
            // Pending sources are sent with the applied sources as previousItems and currentItems
            // as existing entries; only afterwards are they moved to the applied list. On the next
            // call with nothing pending, the else branch re-queries all applied sources with
            // previousItems null.
            if (pendingSources.isEmpty() == false) {
                // Query the pending sources against the applied ones.
                ArrayList<MenuEntry> pending =
                        (ArrayList<MenuEntry>)queryByProfile(context, pendingSources,
                                appliedSources, currentItems, previousFlags);

                appliedSources.addAll(pendingSources);
                pendingSources.clear();

                currentItems = pending;
            } else {
                // appliedSources is non-empty here, since both lists being empty was handled
                // above, so queryByProfile returns a list rather than null.
                currentItems = (ArrayList<MenuEntry>)queryByProfile(context, appliedSources,
                        null, currentItems, previousFlags);
            }

            // Collapses entries that share an action before they are handed out.
            normalizeItems(context, currentItems);

            // The stored entries get the listener hub and click listeners, but the caller receives
            // copies made with the copy constructor, so changes to the returned entries do not
            // reach currentItems.
            result = new ArrayList<MenuEntry>(currentItems.size());
            for (MenuEntry item : currentItems) {
                if (item != null) {
                    item.setSubItem(itemListeners);

                    if (itemListeners.getMenuItemClickListeners().size() > 0) {
                        item.addClickListeners(itemListeners.getMenuItemClickListeners());
                    }

                    result.add(new MenuEntry(item));
                }
            }
        } else {
            // Sources with mixed MIME types cannot share one registry lookup, so they are queried
            // one at a time.
            result = buildMenuItems(context, previousFlags);
        }

        return result;
    }

    static void normalizeItems(Context context, List<MenuEntry> results) {
        // More than one item with the same action id is bad provider input;
        // such items are merged so that the menu keeps working.
        for (int i = 0; i < results.size(); i++) {
            // Entries marked do-not-merge, and nulls, are neither merged into nor merged away.
            MenuEntry item1 = results.get(i);
            if (item1 == null || item1.isDoNotMerge()) {
                continue;
            }

            for (int j = i + 1; j < results.size(); j++) {
                MenuEntry item2 = results.get(j);
                if (item2 == null || item2.isDoNotMerge()) {
                    continue;
                }

                // Example: actions [4, 5, 4] give i=0, j=2 a match; slot 0 becomes merge(e0, e2),
                // slot 2 becomes null, and the result after the clean-up below is [merged 4, 5].
                if (item1.getAction() == item2.getAction()) {
                    Log.w("MS", "getMenuItems found a two " +
                            "MenuItemDetails with the same action, " +
                            item1.getAction() + ", working around by merging, " +
                            "but this error should be investigated and " +
                            "resolved.");

                    MenuEntry mergedItem = null;
                    mergedItem = MenuEntry.merge(context, item1, item2);

                    results.set(i, mergedItem);
                    results.set(j, null);
                    // Later matches in the same pass merge into the combined entry, so three
                    // entries with one action end up as one.
                    item1 = mergedItem;
                }
            }
        }

        // Removes the nulls left by merging, and any nulls the list already held, keeping the
        // order of the rest.
        ListIterator iterator = results.listIterator();
        while (iterator.hasNext()) {
            if (iterator.next() == null) {
                iterator.remove();
            }
        }
    }

    /** @hide */
    static List<MenuEntry> queryByProfile(Context context,
                                          ArrayList<MenuUriItem> items,
                                          ArrayList<MenuUriItem> previousItems,
                                          ArrayList<MenuEntry> existingItems,
                                          int previousFlags) {
        // Works on a clone because the grouping loop below removes items as it assigns them to a
        // segment.
        ArrayList<MenuUriItem> sortedItems =
                (ArrayList<MenuUriItem>)items.clone();
        ArrayList<MenuEntry> result = null;

        // Each pass takes the profile of the first remaining item and pulls out every item with
        // that profile. Example: profiles [A, null, A] give segments [A, A] and then [null]. An
        // empty items list skips the loop and returns null.
        while (sortedItems.size() > 0) {
            ProfileHandle currentProfile = sortedItems.get(0).getProfile();
            ArrayList<MenuUriItem> segment = new ArrayList<MenuUriItem>();

            Iterator<MenuUriItem> iterator = sortedItems.iterator();
            while (iterator.hasNext()) {
                MenuUriItem item = iterator.next();

                // Null profiles are grouped with each other, and other profiles are compared with
                // equals.
                if ((item.getProfile() == null && currentProfile == null) ||
                        (item.getProfile() != null &&
                                item.getProfile().equals(currentProfile))) {
                    segment.add(item);
                    iterator.remove();
                }
            }

            // The first segment's result is used as is; each later segment's result is merged into
            // it with mergeItems.
            if (result == null) {
                result = (ArrayList<MenuEntry>) queryItems(context, segment,
                        previousItems, existingItems, previousFlags,
                        currentProfile);
            } else {
                ArrayList<MenuEntry> newResult =
                        (ArrayList<MenuEntry>) queryItems(context, segment, previousItems,
                                existingItems, previousFlags, currentProfile);

                result = mergeItems(context, result, newResult);
            }
        }

        return result;
    }

    /**
     * @hide
     */
    static List<MenuEntry> queryUnprofiled(Context context,
                                           ArrayList<MenuUriItem> items,
                                           ArrayList<MenuUriItem> previousItems,
                                           ArrayList<MenuEntry> existingItems,
                                           int previousFlags) {
        Cursor cursor = null;

        // Only the first item's MIME type is used, so items must be non-empty and all of one type.
        String mime = items.get(0).getMimeType();

        // Registered with descendant notification on, so a change to any URI under the registry
        // clears the cache.
        if (cacheObserver == null) {
            cacheObserver = new CursorCacheObserver(null);
            context.getContentResolver().registerContentObserver(
                    MenuContract.Providers.uri, true, cacheObserver);
        }

        // A cache hit skips the provider query entirely. The cached list is copied so that each
        // caller reads and closes its own cursor.
        MatrixCursor cached = cursorCache.get(mime);
        if (cached != null) {
            // Locks the cached cursor because copyCursor moves its position; two unsynchronized
            // copies could skip or repeat rows.
            synchronized (cached) {
                cursor = copyCursor(cached);
            }
        }

        // On a cache miss the registry is queried with the MIME type as the only selection
        // argument.
        if (cursor == null) {
            try {
                cursor = context.getContentResolver().query(MenuContract.Providers.uri,
                        null, null, new String[]{mime}, null);

                if (cursor != null) {
                    // The cache stores a copy, because the cursor just queried is read and closed
                    // below.
                    MatrixCursor matrix = copyCursor(cursor);
                    cursorCache.put(mime, matrix);
                } else {
                    // A null cursor or a thrown exception returns the single placeholder entry
                    // instead of an empty list.
                    return createUninstalledItems(context);
                }
            } catch (Exception e) {
                return createUninstalledItems(context);
            }
        }

        Uri targetUri = null;

        ArrayList<Uri> ownerUris = new ArrayList<Uri>();

        try {
            // Each registry row names a provider URI; a non-zero isowner makes it the target, and
            // any other row becomes a guest URI. If several rows are owners, the last one wins.
            int isOwnerIndex = cursor.getColumnIndex("isowner");
            int uriIndex = cursor.getColumnIndex("provideruri");
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                boolean isOwner = cursor.getInt(isOwnerIndex) != 0;
                if (isOwner) {
                    targetUri = Uri.parse(cursor.getString(uriIndex));
                } else {
                    ownerUris.add(Uri.parse(cursor.getString(uriIndex)));
                }
            }
        } finally {
            // Closes only this caller's cursor, whether a cache copy or the fresh query result;
            // the cached MatrixCursor stays open.
            cursor.close();
        }

        // When no row is an owner, the fallback menu provider becomes the target.
        if (targetUri == null) {
            targetUri = MenuContract.Providers.FallbackMenu.uri;
        }

        return queryMenuItems(context, targetUri, items, previousItems, existingItems,
                ownerUris, previousFlags, null);
    }

    /* hide */
    static List<MenuEntry> queryProviderForProfile(Context context,
                                                   ArrayList<MenuUriItem> items,
                                                   ArrayList<MenuUriItem> previousItems,
                                                   ArrayList<MenuEntry> existingItems,
                                                   int previousFlags,
                                                   ProfileHandle handle) {
        Cursor cursor = null;

        String mime = items.get(0).getMimeType();

        // Only the current profile's results are cached; other profiles are always queried fresh
        // and never written to the shared cache.
        boolean shouldCache = ProfileManager.isCurrentProfile(context, handle);

        if (cacheObserver == null && shouldCache) {
            cacheObserver = new CursorCacheObserver(null);
            context.getContentResolver().registerContentObserver(
                    MenuContract.Providers.uri, true, cacheObserver);
        }

        MatrixCursor cached = cursorCache.get(mime);
        if (cached != null) {
            synchronized (cached) {
                cursor = copyCursor(cached);
            }
        }

        // When shouldCache is false, a cached copy found above is not used and the profile's
        // provider is queried anyway.
        if (cursor == null || shouldCache == false) {
            try {
                // The registry lookup runs inside the given profile through ProfileManager, with
                // the same MIME selection argument as the unprofiled path.
                cursor = ProfileManager.queryProfileProvider(context, handle,
                        MenuContract.Providers.uri, null, null,
                        new String[]{mime}, null);

                if (cursor != null) {
                    if (shouldCache) {
                        MatrixCursor matrix = copyCursor(cursor);
                        cursorCache.put(mime, matrix);
                    }
                } else {
                    return createUninstalledItems(context);
                }
            } catch (Exception e) {
                return createUninstalledItems(context);
            }
        }

        Uri targetUri = null;

        // Interate Providers for target uri and list of guest uris.
        ArrayList<Uri> ownerUris = new ArrayList<Uri>();

        try {
            int isOwnerIndex = cursor.getColumnIndex("isowner");
            int uriIndex = cursor.getColumnIndex("provideruri");

            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                boolean isOwner = cursor.getInt(isOwnerIndex) != 0;
                if (isOwner) {
                    // The last owner listed becomes the target.
                    targetUri = Uri.parse(cursor.getString(uriIndex));
                } else {
                    ownerUris.add(Uri.parse(cursor.getString(uriIndex)));
                }
            }
        } finally {
            cursor.close();
        }

        if (targetUri == null) {
            targetUri = MenuContract.Providers.FallbackMenu.uri;
        }

        // The handle is passed on so the menu call also goes through the profile path of
        // queryMenuItems.
        return queryMenuItems(context, targetUri, items,
                previousItems, existingItems, ownerUris, previousFlags,
                handle);
    }

    /* hide */
    static MatrixCursor copyCursor(Cursor cursor) {
        // Integer, float, string, blob and null values are copied.
        String[] columnNames = cursor.getColumnNames();
        // The copy has the source's columns in the same order.
        MatrixCursor matrix =
                new MatrixCursor(columnNames);

        // Copy data from cursor into new MatrixCursor.
        for (cursor.moveToFirst(); !cursor.isAfterLast();
             cursor.moveToNext()) {
            MatrixCursor.RowBuilder builder = matrix.newRow();

            for (String columnName : columnNames) {
                int index = cursor.getColumnIndex(columnName);
                // Each value is read by its stored type; float columns are read as double, and any
                // other type is stored as null.
                switch (cursor.getType(index)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        builder.add(cursor.getInt(index));
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        builder.add(cursor.getString(index));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        builder.add(cursor.getDouble(index));
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        builder.add(cursor.getBlob(index));
                        break;
                    default:
                        builder.add(null);
                        break;
                }
            }
        }
        // Leaves the source before its first row so a caller can iterate it from the start, as the
        // cached copies are after each copy.
        cursor.moveToPosition(-1);

        return matrix;
    }

    /**
     * @hide
     */
    static List<MenuEntry> queryItems(Context context,
                                      ArrayList<MenuUriItem> items,
                                      ArrayList<MenuUriItem> previousItems,
                                      ArrayList<MenuEntry> existingItems,
                                      int previousFlags, ProfileHandle handle) {
        // A null handle selects the unprofiled path with the shared cache; any other handle uses
        // the profile-aware path.
        return handle == null ?
                queryUnprofiled(context, items, previousItems,
                        existingItems, previousFlags) :
                queryProviderForProfile(context, items, previousItems,
                        existingItems, previousFlags, handle);
    }

    /**
     * Builds one entry from an empty Intent and the caller's package name, so callers get this
     * entry rather than an empty list when the registry cannot be read.
     */
    static List<MenuEntry> createUninstalledItems(Context context) {
        Intent intent = new Intent();
        MenuEntry details = new MenuEntry(intent,
                1, context.getPackageName(),
                "Menu Service is uninstalled or disabled", 0);

        List<MenuEntry> menuItems = new ArrayList<MenuEntry>(1);
        menuItems.add(details);

        return menuItems;
    }

    static void logUnavailableProvider(Context context, Uri targetUri) {
        Log.e("MS", "Menu Provider " + targetUri + " not available.");
    }

    /**
     * True when there are no sources, or when every applied and pending source has the MIME type
     * of the first applied source (or of the first pending one if none is applied). Example:
     * applied [text/plain] with pending [image/png] gives false.
     */
    private boolean hasConsistentKeys() {
        if (appliedSources.size() != 0 || pendingSources.size() != 0) {
            final String baseMime;

            if (appliedSources.size() > 0) {
                baseMime = appliedSources.get(0).getMimeType();
            } else {
                baseMime = pendingSources.get(0).getMimeType();
            }

            for (MenuUriItem item : appliedSources) {
                if (item.getMimeType().equals(baseMime) == false) {
                    return false;
                }
            }

            for (MenuUriItem item : pendingSources) {
                if (item.getMimeType().equals(baseMime) == false) {
                    return false;
                }
            }
        }

        return true;
    }

    private List<MenuEntry> buildMenuItems(Context context, int previousFlags) {
        List<MenuEntry> results;

        // With nothing pending, the stored entries are returned as copies without a new query and
        // without attaching listeners.
        if (pendingSources.isEmpty()) {
            results = new ArrayList<MenuEntry>(currentItems.size());
            for (MenuEntry entry : currentItems) {
                results.add(new MenuEntry(entry));
            }
        } else {
            // Incremental queries.
            for (MenuUriItem item : pendingSources) {
                // Each pending source is queried alone, with all sources applied so far as
                // previousItems and no existing entries; the list is non-empty, so the result is
                // never null.
                ArrayList<MenuUriItem> list = new ArrayList<MenuUriItem>(
                        Arrays.asList(item));

                ArrayList<MenuEntry> newItems = (ArrayList<MenuEntry>)
                        queryByProfile(context, list, appliedSources,
                                null, previousFlags);
                appendItems(context, newItems);

                // Added right after its query so the next pending source sees it in previousItems.
                appliedSources.add(item);
            }

            reset();

            pendingSources.clear();

            results = new ArrayList<MenuEntry>(currentItems.size());
            // Same hand-out as getMenuItems: listeners go onto the stored entries and the caller
            // receives copies.
            for (MenuEntry item : currentItems) {
                if (item != null) {
                    item.setSubItem(itemListeners);

                    if (itemListeners.getMenuItemClickListeners().size() > 0) {
                        item.addClickListeners(itemListeners.getMenuItemClickListeners());
                    }

                    results.add(new MenuEntry(item));
                }
            }
        }

        return results;
    }

    /**
     * @hide
     */
    private void appendItems(Context context, ArrayList<MenuEntry> items) {
        // The first source ever queried supplies currentItems directly; later sources are merged
        // through mergeItems.
        if (appliedSources.isEmpty()) {
            currentItems.addAll(items);
        } else {
            applyItems(context, items);
        }
    }

    private void reset() {
    }

    /**
     * @hide
     */
    void applyItems(Context context, ArrayList<MenuEntry> items) {
        if (pendingSources.isEmpty() == false) {
        }

        // Apply new items to current items.
        currentItems = mergeItems(context, currentItems, items);
    }

    /**
     * @hide
     */
    private static boolean matchesAction(MenuEntry item, int action1, int action2) {
        // True if the item's action is either member of the pair.
        return item.getAction() == action1 || item.getAction() == action2;
    }

    /**
     * Finds the last index of action1 and of action2. If action1 comes after action2, the two
     * entries swap places. Example: [X(3), Y(2)] with pair (2, 3) gives indices 1 and 0 and
     * becomes [Y, X]; if either action is missing, nothing moves.
     */
    private static void orderByAction(ArrayList<MenuEntry> items, int action1, int action2) {
        int lastIndex = -1;
        int currentIndex = -1;

        for (int i = 0; i < items.size(); i++) {
            int action = items.get(i).getAction();

            if (action == action1) {
                currentIndex = i;
            } else if (action == action2) {
                lastIndex = i;
            }
        }

        if (currentIndex > lastIndex && lastIndex >= 0) {
            Collections.swap(items, currentIndex, lastIndex);
        }
    }

    private static void orderActions(ArrayList<MenuEntry> items) {
        // Puts the first action of each related pair before the second one.
        orderByAction(items, 2, 3);

        // Each call looks only at the last occurrence of each action, so one swap per pair at
        // most.
        orderByAction(items, 6, 7);

        orderByAction(items, 16, 17);

        orderByAction(items, 35, 36);
    }

    /**
     * @hide
     */
    static boolean mergeActionPair(Context context, MenuEntry entry,
                                   ArrayList<MenuEntry> oldItems,
                                   ArrayList<MenuEntry> newItems,
                                   ArrayList<MenuEntry> newList,
                                   boolean hasBlockedItem,
                                   int action1, int action2) {
        // For an old entry in the pair, each new item with the same action is merged in. If none
        // matches but the new items contain either action of the pair, the entry is kept unmerged.
        boolean appended = false;

        // Check newItems against the entry.
        boolean blocked1 = false;
        for (MenuEntry item2 : newItems) {
            if (entry.getAction() == item2.getAction()) {
                appended = true;
                newList.add(MenuEntry.merge(context, entry, item2));
            }

            if (matchesAction(item2, action1, action2)) {
                blocked1 = true;
            }
        }
        if ((appended == false) && (blocked1 == true)) {
            newList.add(entry);
        }

        // The second step runs only on the first call for a pair in one mergeItems pass; the
        // returned flag is passed back in, so later calls skip it.
        if (hasBlockedItem == false) {
            hasBlockedItem = true;

            // Check newItems against oldItems.
            for (MenuEntry item2 : newItems) {
                // Adds a new pair item when no old item has its action but an old item checked
                // before the match loop stops has the other pair action. Example: old [E(2)], new
                // [N(3)] adds E and then N, giving [E, N]; old [E(2)], new [N(2)] gives only
                // merge(E, N).
                if (matchesAction(item2, action1, action2)) {
                    boolean merged2 = false;
                    boolean blocked2 = false;
                    for (MenuEntry item1 : oldItems) {
                        if (item1.getAction() == item2.getAction()) {
                            merged2 = true;
                            break;
                        }

                        if (matchesAction(item1, action1, action2)) {
                            blocked2 = true;
                        }
                    }

                    if (merged2 == false && blocked2 == true) {
                        newList.add(item2);
                    }
                }
            }
        }

        return hasBlockedItem;
    }

    private static boolean isIgnoredAction(MenuEntry item) {
        // Entries with any of these actions are dropped from mergeItems' output.
        switch (item.getAction()) {
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 22:
            case 25:
            case 31:
            case 32:
            case 33:
            case 34:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 44:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
                return true;
            default:
                return false;
        }
    }

    private static boolean isHiddenItem(MenuEntry item) {
        return item.isDoNotMerge();
    }

    /**
     * Adds entries only when both lists contain the entry's action; it then copies, unmerged,
     * every do-not-merge entry with that action from the old list and then from the new list.
     */
    private static void mergeActionItems(Context context, MenuEntry entry,
                                         ArrayList<MenuEntry> first,
                                         ArrayList<MenuEntry> second,
                                         ArrayList<MenuEntry> newList) {
        boolean firstHasAction = false;
        boolean secondHasAction = false;

        for (MenuEntry item1 : first) {
            if (item1.getAction() == entry.getAction()) {
                firstHasAction = true;

                break;
            }
        }

        for (MenuEntry item2 : second) {
            if (item2.getAction() == entry.getAction()) {
                secondHasAction = true;

                break;
            }
        }

        if (firstHasAction && secondHasAction) {
            for (MenuEntry item1 : first) {
                if (item1.getAction() == entry.getAction()) {
                    if (item1.isDoNotMerge()) {
                        newList.add(item1);
                    }
                }
            }

            for (MenuEntry item2 : second) {
                if (item2.getAction() == entry.getAction()) {
                    if (item2.isDoNotMerge()) {
                        newList.add(item2);
                    }
                }
            }
        }
    }

    /**
     * Walks the old items and builds a new list: ignored actions are dropped, do-not-merge entries
     * are handled once per action, pair actions go through mergeActionPair, and any other entry is
     * merged with each new item of the same action. An old entry with no matching new item is
     * dropped, and a new item with an action absent from the old list is not added. Example: old
     * [A(4), A(5)] with new [B(4)] gives [merge(A, B)].
     */
    static ArrayList<MenuEntry> mergeItems(Context context,
                                           ArrayList<MenuEntry> items,
                                           ArrayList<MenuEntry> newItems) {
        ArrayList<MenuEntry> newList = new ArrayList<MenuEntry>();

        // Whether each related action pair has been handled.
        boolean mergedPair1 = false;
        boolean mergedPair2 = false;
        boolean mergedPair3 = false;
        boolean mergedPair4 = false;

        // Records actions whose do-not-merge entries were already copied, so duplicates of that
        // action are not added again.
        HashSet<Integer> handledFlags = new HashSet<Integer>();

        for (MenuEntry entry : items) {
            if (isIgnoredAction(entry)) {
                continue;
            }

            if (isHiddenItem(entry)) {
                if (handledFlags.contains(entry.getAction()) == false) {
                    mergeActionItems(context, entry, items, newItems, newList);

                    handledFlags.add(entry.getAction());
                }

                continue;
            }

            if (matchesAction(entry, 2, 3)) {
                mergedPair1 = mergeActionPair(context, entry, items, newItems, newList, mergedPair1,
                        2, 3);
            } else if (matchesAction(entry, 6, 7)) {
                mergedPair2 = mergeActionPair(context, entry, items, newItems, newList, mergedPair2,
                        6, 7);
            } else if (matchesAction(entry, 16, 17)) {
                mergedPair3 = mergeActionPair(context, entry, items, newItems, newList, mergedPair3,
                        16, 17);
            } else if (matchesAction(entry, 35, 36)) {
                mergedPair4 = mergeActionPair(context, entry, items, newItems, newList, mergedPair4,
                        35, 36);
            } else {
                for (MenuEntry item2 : newItems) {
                    if (entry.getAction() == item2.getAction()) {
                        newList.add(MenuEntry.merge(context, entry, item2));
                    }
                }
            }
        }

        // Pairs can be added out of order by mergeActionPair, so each pair's first action is moved
        // ahead of its second.
        orderActions(newList);

        return newList;
    }
}
