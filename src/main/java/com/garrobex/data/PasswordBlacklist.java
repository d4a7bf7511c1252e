package com.garrobex.data;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * An internal representation of a list of passwords considered too common to allow the user to
 * enter as a password.
 */
public final class PasswordBlacklist {
    private static Set<String> blacklistSet = null;
    private static String[] blacklistArray = null;

    /**
     * @return {@code true} if the specified password is in the blacklist, else {@code false}
     */
    public static boolean isCommonPassword(String candidate) {
        // attempt to load the blacklist if one is set internally and we have not yet loaded any
        // blacklist
        if (blacklistSet == null && !loadBlacklist()) {
            return true; // always treat as a common password if no blacklist is loaded
        }
        // Only the lower-cased candidate is looked up, so entries need to be lower case to ever
        // match.
        return blacklistSet.contains(candidate.toLowerCase());
    }

    /**
     * @param blacklist an array of strings that should be treated as blacklisted passwords.
     */
    public static void setBlacklist(String[] blacklist) {
        blacklistArray = blacklist;
    }

    private static boolean loadBlacklist() {
        if (blacklistArray == null) {
            return false;
        }

        // The set is built once. A later setBlacklist call is never loaded, because
        // isCommonPassword only loads while blacklistSet is null.
        blacklistSet = new HashSet<String>(Arrays.asList(blacklistArray));
        blacklistArray = null;
        return true;
    }
}
