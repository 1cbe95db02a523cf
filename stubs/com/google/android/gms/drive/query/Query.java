// Stands in for Play services' Drive Query: the filters an entry must all pass.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.List;

public final class Query {

    private final List<Filter> filters;

    private Query(List<Filter> filters) {
        this.filters = filters;
    }

    /**
     * Added for LocalResource's child filtering; Play services' Query has no matches method.
     */
    public boolean matches(Metadata metadata) {
        return Filters.and(filters).matches(metadata);
    }

    public static class Builder {

        private final List<Filter> filters = new ArrayList<Filter>();

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Query build() {
            return new Query(new ArrayList<Filter>(filters));
        }
    }
}
