// Stands in for Play services' MetadataChangeSet: title, description and MIME type of a new file or folder.
package com.google.android.gms.drive;

public final class MetadataChangeSet {

    final String title;
    final String description;
    final String mimeType;

    private MetadataChangeSet(Builder builder) {
        title = builder.title;
        description = builder.description;
        mimeType = builder.mimeType;
    }

    public static class Builder {

        private String title;
        private String description;
        private String mimeType;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        // The local folder has no star.
        public Builder setStarred(boolean starred) {
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(this);
        }
    }
}
