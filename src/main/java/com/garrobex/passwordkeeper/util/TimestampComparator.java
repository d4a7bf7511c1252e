package com.garrobex.passwordkeeper.util;

import com.garrobex.data.HistoricalPasswordSubfield;
import com.garrobex.data.RecordField;

import java.util.Comparator;

/**
 * A {@link Comparator} to compare historical password entries by timestamp. Sub
 * fields can be of any type but only historical entries represented by
 * {@link HistoricalPasswordSubfield} are compared by timestamp.
 */
public class TimestampComparator implements Comparator {

    @Override
    public int compare(final Object lhs, final Object rhs) {
        // Both arguments must be RecordField instances; anything else throws ClassCastException.
        return compareTimestamps((RecordField) lhs, (RecordField) rhs);
    }

    /**
     * Compare two {@link RecordField}s by timestamp.
     *
     * @param lhs A {@link RecordField} to compare.
     * @param rhs A {@link RecordField} to compare.
     * @return 0 if both fields have the same timestamp, 1 if {@code lhs} has a later timestamp,
     * and -1 if {@code lhs} has an earlier timestamp. Fields that are not a
     * {@link HistoricalPasswordSubfield} are equal to each other and sort after historical ones.
     */
    public int compareTimestamps(final RecordField lhs, final RecordField rhs) {
        int comp = -1;

        if (lhs instanceof HistoricalPasswordSubfield
                && rhs instanceof HistoricalPasswordSubfield) {
            // We can only compare historical subfields
            HistoricalPasswordSubfield lhsH = (HistoricalPasswordSubfield) lhs;
            HistoricalPasswordSubfield rhsH = (HistoricalPasswordSubfield) rhs;
            long lhsTime = lhsH.getTimestamp();
            long rhsTime = rhsH.getTimestamp();

            if (lhsTime == rhsTime) {
                comp = 0;
            } else {
                // Ascending order, so sorting puts the oldest historical entry first.
                comp = (lhsTime > rhsTime) ? 1 : -1;
            }
        } else if (!(lhs instanceof HistoricalPasswordSubfield)) {
            // Non-historical fields are equal to each other and sort after historical ones.
            comp = (rhs instanceof HistoricalPasswordSubfield) ? 1 : 0;
        }

        return comp;
    }

}
