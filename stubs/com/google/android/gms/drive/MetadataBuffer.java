// Stands in for Play services' MetadataBuffer: the entries a folder query found.
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class MetadataBuffer implements Iterable<Metadata> {

    private final List<Metadata> entries;

    MetadataBuffer(List<Metadata> entries) {
        this.entries = new ArrayList<Metadata>(entries);
    }

    @Override
    public Iterator<Metadata> iterator() {
        return entries.iterator();
    }

    public void close() {
        entries.clear();
    }
}
