package com.garrobex.concierge;

import android.content.Context;

import com.garrobex.profile.ProfileHandle;
import com.garrobex.profile.ProfileManager;

/**
 * Utility methods for profiles.
 */
public class ProfileUtils {
    /**
     * Get the effective profile handle.
     *
     * For a managed profile with cross profile enabled, the first profile is used.
     * Otherwise, the current profile is used.
     *
     * @param context the calling context.
     * @return the effective profile.
     */
    public static ProfileHandle getEffectiveProfile(Context context) {
        ProfileHandle currentProfile = ProfileManager.getCurrentProfile(context);
        // Both conditions are needed; a managed profile without cross-profile access keeps its own
        // profile.
        if(ProfileManager.isManagedProfile(context, currentProfile)
                && ProfileManager.isCrossProfileEnabled(context)) {
            return ProfileManager.getFirstProfile(context);
        }
        else {
            // For other profiles, use the current profile.
            return currentProfile;
        }
    }
}
