// Stand-in for the Google Drive Android API (com.google.android.gms.drive.query.Filters).
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public final class Filters {
    private Filters() {
    }

    /**
     * Each filter is tested here in memory against Metadata, whereas the Drive API sends its
     * filters to the Drive service.
     */
    public static <T> Filter eq(final SearchableField<T> field, final T value) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                T actual = field.valueOf(metadata);
                return actual == null ? value == null : actual.equals(value);
            }
        };
    }

    public static Filter and(final Filter filter, final Filter... more) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                if (!filter.matches(metadata)) {
                    return false;
                }
                for (Filter other : more) {
                    if (!other.matches(metadata)) {
                        return false;
                    }
                }
                return true;
            }
        };
    }
}
