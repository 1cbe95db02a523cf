// Stands in for Play services' Metadata: read from a file of the local drive folder and its side file "<name>.meta".
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

public final class Metadata {

    private final File file;
    private final Properties meta = new Properties();

    Metadata(File file) {
        this.file = file;
        File side = metaFile(file);
        if (side.isFile()) {
            try (InputStream in = new FileInputStream(side)) {
                meta.load(in);
            } catch (IOException e) {
                meta.clear();
            }
        }
    }

    static File metaFile(File file) {
        return new File(file.getParentFile(), file.getName() + ".meta");
    }

    /** Keeps the description, the MIME type and the creation time (now) of a new entry. */
    static void write(File file, MetadataChangeSet changes) throws IOException {
        Properties p = new Properties();
        p.setProperty("created", String.valueOf(System.currentTimeMillis()));
        if (changes.description != null) {
            p.setProperty("description", changes.description);
        }
        if (changes.mimeType != null) {
            p.setProperty("mimeType", changes.mimeType);
        }
        try (OutputStream out = new FileOutputStream(metaFile(file))) {
            p.store(out, null);
        }
    }

    public String getTitle() {
        return file.getName();
    }

    public String getMimeType() {
        return file.isDirectory() ? DriveFolder.MIME_TYPE : meta.getProperty("mimeType");
    }

    public String getDescription() {
        return meta.getProperty("description");
    }

    public Date getCreatedDate() {
        return new Date(Long.parseLong(meta.getProperty("created", String.valueOf(file.lastModified()))));
    }

    public long getFileSize() {
        return file.length();
    }

    // A trashed entry leaves its folder (see LocalResource.trash), so no entry read here is trashed.
    public boolean isTrashed() {
        return false;
    }

    public DriveId getDriveId() {
        return new DriveId(file);
    }
}
