package com.garrobex.passwordkeeper.util;

import com.garrobex.data.Record;

import java.util.Comparator;

/**
 * A {@link Comparator} to compare {@link Record}s alphabetically by their title.
 */
public class RecordNameComparator implements Comparator {

    @Override
    public int compare(final Object lhs, final Object rhs) {
        // Both arguments must be Record instances; other types throw ClassCastException.
        return compareRecordNames((Record) lhs, (Record) rhs);
    }

    /**
     * Compares two records by comparing their titles using a {@link CollatedStringComparator}.
     *
     * @param lhs A {@link Record} to compare.
     * @param rhs A {@link Record} to compare.
     * @return An integer indicating the comparison result, as per
     * {@link CollatedStringComparator#compareStrings(String, String)}
     */
    public int compareRecordNames(final Record lhs, final Record rhs) {
        String lhsTitle = lhs.getTitle();
        String rhsTitle = rhs.getTitle();

        // Null titles are handled by compareStrings and sort before titled records.
        return new CollatedStringComparator().compareStrings(lhsTitle, rhsTitle);
    }


}
