/*
 * Compares two cursors by the values in their current rows, going through the columns parsed from
 * an SQL ORDER BY text in order; the first column that differs decides, and its DESC flag reverses
 * that result. The Builder turns one or more sort order strings into two parallel lists, column
 * names and descending flags, and build hands both to the comparator. It is meant for ordering
 * rows that come from several cursors, such as in SortedMergeCursor.
 */
package com.garrobex.arch.backup;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Orders the current rows of cursors by the columns of an SQL sort order ("name [ASC|DESC], ...").
 * Numbers compare as numbers, other values as text; a null or missing value comes first.
 */
public final class CursorComparator implements Comparator<Cursor> {

    /**
     * Parallel lists: descending.get(i) holds the direction of columns.get(i).
     */
    private final List<String> columns;
    private final List<Boolean> descending;

    private CursorComparator(List<String> columns, List<Boolean> descending) {
        this.columns = columns;
        this.descending = descending;
    }

    @Override
    public int compare(Cursor a, Cursor b) {
        for (int i = 0; i < columns.size(); i++) {
            final int result = compareColumn(a, b, columns.get(i));
            if (result != 0) {
                return descending.get(i) ? -result : result;
            }
        }
        return 0;
    }

    private static int compareColumn(Cursor a, Cursor b, String column) {
        final int ia = a.getColumnIndex(column);
        final int ib = b.getColumnIndex(column);
        // A column missing from a cursor counts as null, so cursors with different columns can
        // still be compared.
        final boolean nullA = ia < 0 || a.isNull(ia);
        final boolean nullB = ib < 0 || b.isNull(ib);
        if (nullA || nullB) {
            // Both null gives 0, while a lone null gives -1 as a and 1 as b, so null sorts first;
            // under DESC the sign is flipped and null sorts last.
            return Boolean.compare(!nullA, !nullB);
        }
        final int type = a.getType(ia);
        // Numbers compare numerically only when both values have the same numeric type; an integer
        // against a float falls through to text, where "10" sorts before "9".
        if ((type == Cursor.FIELD_TYPE_INTEGER || type == Cursor.FIELD_TYPE_FLOAT) && b.getType(ib) == type) {
            return Double.compare(a.getDouble(ia), b.getDouble(ib));
        }
        // Text compares by UTF-16 code unit, so the order is case-sensitive and
        // locale-independent.
        return a.getString(ia).compareTo(b.getString(ib));
    }

    public static final class Builder {
        private final List<String> columns = new ArrayList<>();
        private final List<Boolean> descending = new ArrayList<>();

        /** Adds the columns of an SQL sort order. */
        public Builder addSortOrder(String sortOrder) {
            // For example "name DESC, `date`" yields columns [name, date] with descending [true,
            // false]; an empty term, as in "a,,b", is skipped. sortOrder must not be null.
            for (String term : sortOrder.split(",")) {
                final String[] words = term.trim().split("\\s+");
                if (words[0].isEmpty()) {
                    continue;
                }
                columns.add(words[0].replace("`", ""));
                // Only the last word counts, so "name COLLATE NOCASE DESC" is descending and the
                // collation is ignored.
                descending.add(words.length > 1 && words[words.length - 1].toUpperCase(Locale.ROOT).equals("DESC"));
            }
            return this;
        }

        public CursorComparator build() {
            return new CursorComparator(columns, descending);
        }
    }
}
