// Stand-in for the Google Drive Android API (com.google.android.gms.drive.query.SearchableField):
// the metadata fields a query can test.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public abstract class SearchableField<T> {
    public static final SearchableField<String> TITLE = new SearchableField<String>() {
        @Override
        String valueOf(Metadata metadata) {
            return metadata.getTitle();
        }
    };

    public static final SearchableField<Boolean> TRASHED = new SearchableField<Boolean>() {
        @Override
        Boolean valueOf(Metadata metadata) {
            return metadata.isTrashed();
        }
    };

    abstract T valueOf(Metadata metadata);
}
