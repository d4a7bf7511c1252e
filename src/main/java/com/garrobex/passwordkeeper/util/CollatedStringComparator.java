package com.garrobex.passwordkeeper.util;

import java.text.Collator;
import java.util.Comparator;

/**
 * A {@link Comparator} to compare {@link String}s alphabetically using a {@link Collator}.
 */
public class CollatedStringComparator implements Comparator {

    @Override
    public int compare(final Object lhs, final Object rhs) {
        // Both arguments must be String or null; other types throw ClassCastException.
        return compareStrings((String) lhs, (String) rhs);
    }

    /**
     * Compares two strings using a {@link Collator} with a strength of
     * {@link Collator#PRIMARY}, which tends to ignore differences in case.
     *
     * @param lhs A {@link String} to compare.
     * @param rhs A {@link String} to compare.
     * @return A negative integer, zero, or a positive integer as this object is less than, equal
     * to, or greater than the specified object. If both strings are {@code null} it is
     * deemed equivalent (and zero returned). A {@code null} {@code lhs} is deemed less
     * than a populated {@code rhs}.
     */
    public int compareStrings(final String lhs, final String rhs) {
        int comp = 0;

        if (lhs != null || rhs != null) {
            // At least one is not null
            if (lhs == null) {
                // No title < with have title
                comp = -1;
            } else if (rhs == null) {
                // Have a title > no title
                comp = 1;
            } else {
                // Take locale in to account when comparing titles
                Collator collator = Collator.getInstance();
                // Uses the default locale, so ordering can vary between devices. PRIMARY strength
                // also ignores accents, so "resume" and "résumé" compare equal.
                collator.setStrength(Collator.PRIMARY);
                // Canonical decomposition lets a precomposed "é" match "e" followed by a combining
                // accent.
                collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
                comp = collator.compare(lhs, rhs);
            }
        }

        return comp;
    }

}
