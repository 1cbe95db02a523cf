// Stands in for Play services' Drive query Filters: equality and "and".
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.List;

public final class Filters {

    private Filters() {
    }

    public static <T> Filter eq(final SearchableField<T> field, final T value) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                return value.equals(field.valueIn(metadata));
            }
        };
    }

    public static Filter and(Iterable<Filter> filters) {
        final List<Filter> all = new ArrayList<Filter>();
        for (Filter filter : filters) {
            all.add(filter);
        }
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                for (Filter filter : all) {
                    if (!filter.matches(metadata)) {
                        return false;
                    }
                }
                return true;
            }
        };
    }
}
