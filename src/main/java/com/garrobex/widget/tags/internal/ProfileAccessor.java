/*
 * Wraps the static ProfileManager calls behind one shared instance: querying a profile's content
 * provider, starting activities in a profile with or without a result, and registering content
 * observers for a profile. Each method passes its arguments through unchanged and returns whatever
 * ProfileManager returns. Behavior on null or failing input therefore comes from ProfileManager.
 */
package com.garrobex.widget.tags.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.garrobex.profile.ProfileHandle;
import com.garrobex.profile.ProfileManager;

public class ProfileAccessor
{
    private ProfileAccessor() { }

    /**
     * The holder class is loaded, and the instance created, only on the first getInstance call,
     * and class initialization makes that creation happen once across threads.
     */
    private static class InstanceHolder
    {
        private static ProfileAccessor instance = new ProfileAccessor();
    }

    public static ProfileAccessor getInstance()
    {
        return InstanceHolder.instance;
    }

    public Cursor queryProfile(
            Context context, ProfileHandle profile, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder)
    {
        return ProfileManager.queryProfileProvider(
                context, profile, uri, projection, selection, selectionArgs, sortOrder);
    }

    public void startActivityForProfile(
            Activity context, ProfileHandle profile, Intent intent, int requestCode, Bundle options)
    {
        ProfileManager.startActivityForResultInProfile(
                context, profile, intent, requestCode, options);
    }

    /**
     * Observers are keyed by a numeric profile id rather than by a ProfileHandle, and
     * unregisterObserver needs the same id and observer.
     */
    public void registerObserver(
            Context context, long profileId, Uri uri, boolean notifyForDescendants,
            ContentObserver observer)
    {
        ProfileManager.registerProfileObserver(
                context, profileId, uri, notifyForDescendants, observer);
    }

    public void unregisterObserver(
            Context context, long profileId, ContentObserver observer)
    {
        ProfileManager.unregisterProfileObserver(
                context, profileId, observer);
    }

    public void sendIntentForProfile(Context srcContext, ProfileHandle profile, Intent intent)
    {
        ProfileManager.startActivityInProfile(srcContext, profile, intent);
    }
}
