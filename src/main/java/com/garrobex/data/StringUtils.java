package com.garrobex.data;

public final class StringUtils {

    /**
     * Compares two strings, handling cases where one or both might be null.
     *
     * Two null strings are considered to <em>equal</em> each other.
     *
     * @param left first string to compare.
     *
     * @param right second string to compare.
     *
     * @return true if both strings are null or equal, otherwise false.
     */
    public static boolean equalsNullSafe(String left, String right) {
        return equalsNullSafe(left, right, true);
    }

    /**
     * Compares two strings, handling cases where one or both might be null.
     *
     * @param left first string to compare.
     *
     * @param right second string to compare.
     *
     * @param sameIfBothNull if true, if both strings are null the comparison is considered a success.
     *
     * @return true if both strings are equal, sameIfBothNull if both are null, otherwise false.
     */
    public static boolean equalsNullSafe(String left, String right, boolean sameIfBothNull) {
        // Entered when at least one string is non-null. Same reference means equal; otherwise a
        // single null means unequal.
        if (null != left || null != right) {
            if (left == right) {
                return true;
            }

            return ((null == left || null == right) ? false : left.equals(right));
        }

        // Reached only when both strings are null.
        return sameIfBothNull;
    }

}
