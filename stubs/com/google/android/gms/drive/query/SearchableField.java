// Stands in for Play services' Drive SearchableField: the metadata fields a query compares.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public final class SearchableField<T> {

    public static final SearchableField<String> TITLE = new SearchableField<String>(0);

    public static final SearchableField<String> MIME_TYPE = new SearchableField<String>(1);

    public static final SearchableField<Boolean> TRASHED = new SearchableField<Boolean>(2);

    private final int field;

    private SearchableField(int field) {
        this.field = field;
    }

    Object valueIn(Metadata metadata) {
        switch (field) {
            case 0:
                return metadata.getTitle();
            case 1:
                return metadata.getMimeType();
            default:
                // Always false here, because trashed entries leave their folder.
                return metadata.isTrashed();
        }
    }
}
