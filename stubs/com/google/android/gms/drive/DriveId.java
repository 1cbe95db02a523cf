// Stands in for Play services' DriveId: here it names a file or folder of the local drive folder.
package com.google.android.gms.drive;

import java.io.File;

public final class DriveId {

    private final File file;

    DriveId(File file) {
        this.file = file;
    }

    File getFile() {
        return file;
    }

    public String getResourceId() {
        return file.getAbsolutePath();
    }

    public DriveFolder asDriveFolder() {
        return new LocalResource(file);
    }

    public DriveFile asDriveFile() {
        return new LocalResource(file);
    }
}
