// Stand-in for the Google Drive Android API (com.google.android.gms.drive.MetadataChangeSet): the
// metadata given to a new file or folder.
package com.google.android.gms.drive;

/**
 * Carries only title, description, MIME type and star, in package fields with no public getters;
 * the library's change set also has setters such as setPinned.
 */
public final class MetadataChangeSet {
    final String title;
    final String description;
    final String mimeType;
    final Boolean starred;

    private MetadataChangeSet(Builder builder) {
        title = builder.title;
        description = builder.description;
        mimeType = builder.mimeType;
        starred = builder.starred;
    }

    public static class Builder {
        private String title;
        private String description;
        private String mimeType;
        private Boolean starred;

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

        public Builder setStarred(boolean starred) {
            this.starred = starred;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(this);
        }
    }
}
