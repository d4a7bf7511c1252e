/*
 * Merges several cursors into one read-only cursor sorted by a comparator, without copying the
 * data. The constructor records one (cursor index, row) pair per row of every non-null cursor and
 * sorts those pairs by moving the source cursors onto the rows and comparing them. Afterwards each
 * move of this cursor repositions the source cursor that owns the target row and reads through it,
 * matching columns by name. The source cursors are shared state: nothing else should move them,
 * and closing this cursor closes all of them.
 */
package com.garrobex.arch.backup;

import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Presents the rows of several cursors as one, in the order of a comparator. The columns are those
 * of the first cursor; every cursor must have them.
 */
public final class SortedMergeCursor extends AbstractCursor {

    /**
     * Null entries are allowed and contribute no rows.
     */
    private final Cursor[] cursors;
    /** For each position: the cursor and its row, as {cursor index, row}. */
    private final List<int[]> rows = new ArrayList<>();
    private Cursor current;

    public SortedMergeCursor(final Cursor[] cursors, final Comparator<Cursor> comparator) {
        this.cursors = cursors;
        for (int c = 0; c < cursors.length; c++) {
            for (int r = 0; cursors[c] != null && r < cursors[c].getCount(); r++) {
                rows.add(new int[]{c, r});
            }
        }
        // Collections.sort is stable, so rows that compare equal keep cursor order and then row
        // order.
        Collections.sort(rows, new Comparator<int[]>() {
            @Override
            public int compare(int[] a, int[] b) {
                // Both rows live in one cursor, which can sit on only one row at a time, so a's
                // row is copied before the cursor moves to b.
                if (a[0] == b[0] && a[1] != b[1]) {
                    final Cursor first = copyRow(moveTo(a));
                    try {
                        return comparator.compare(first, moveTo(b));
                    } finally {
                        first.close();
                    }
                }
                return comparator.compare(moveTo(a), moveTo(b));
            }
        });
    }

    /**
     * Snapshots the current row into a one-row MatrixCursor, keeping each value's type
     * (FIELD_TYPE_NULL becomes null), and leaves the copy positioned on that row.
     */
    private static Cursor copyRow(Cursor cursor) {
        final MatrixCursor copy = new MatrixCursor(cursor.getColumnNames(), 1);
        final Object[] values = new Object[cursor.getColumnCount()];
        for (int i = 0; i < values.length; i++) {
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER: values[i] = cursor.getLong(i); break;
                case Cursor.FIELD_TYPE_FLOAT: values[i] = cursor.getDouble(i); break;
                case Cursor.FIELD_TYPE_STRING: values[i] = cursor.getString(i); break;
                case Cursor.FIELD_TYPE_BLOB: values[i] = cursor.getBlob(i); break;
                default: values[i] = null;
            }
        }
        copy.addRow(values);
        copy.moveToFirst();
        return copy;
    }

    /**
     * Moves the shared source cursor, which changes its position for every other user of it.
     */
    private Cursor moveTo(int[] row) {
        final Cursor cursor = cursors[row[0]];
        cursor.moveToPosition(row[1]);
        return cursor;
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        // AbstractCursor calls this with a position inside 0..getCount()-1; the matching source
        // cursor becomes the one all getters read.
        current = moveTo(rows.get(newPosition));
        return true;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public String[] getColumnNames() {
        return cursors.length > 0 && cursors[0] != null ? cursors[0].getColumnNames() : new String[0];
    }

    /**
     * Maps an index in the first cursor's columns to the same name in the current cursor, so
     * sources with a different column order still read correctly; a missing column throws
     * IllegalArgumentException.
     */
    private int column(int column) {
        return current.getColumnIndexOrThrow(getColumnNames()[column]);
    }

    @Override
    public String getString(int column) {
        return current.getString(column(column));
    }

    @Override
    public short getShort(int column) {
        return current.getShort(column(column));
    }

    @Override
    public int getInt(int column) {
        return current.getInt(column(column));
    }

    @Override
    public long getLong(int column) {
        return current.getLong(column(column));
    }

    @Override
    public float getFloat(int column) {
        return current.getFloat(column(column));
    }

    @Override
    public double getDouble(int column) {
        return current.getDouble(column(column));
    }

    @Override
    public byte[] getBlob(int column) {
        return current.getBlob(column(column));
    }

    @Override
    public int getType(int column) {
        return current.getType(column(column));
    }

    @Override
    public boolean isNull(int column) {
        return current.isNull(column(column));
    }

    @Override
    public void close() {
        // super.close marks this cursor closed; each non-null source cursor is then closed as
        // well.
        super.close();
        for (Cursor cursor : cursors) {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
