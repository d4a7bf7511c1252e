// Stand-in for the Google Drive Android API (com.google.android.gms.drive.MetadataBuffer): the
// metadata found by a listing or a query.
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class MetadataBuffer implements Iterable<Metadata> {
    private final List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = new ArrayList<>(items);
    }

    @Override
    public Iterator<Metadata> iterator() {
        return items.iterator();
    }

    void release() {
        items.clear();
    }
}
