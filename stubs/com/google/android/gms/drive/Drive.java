// Stands in for Play services' Drive entry point; this "drive" is a folder on the device (files dir/drive).
package com.google.android.gms.drive;

public final class Drive {

    public static final String API = "drive";

    public static final String SCOPE_FILE = "https://www.googleapis.com/auth/drive.file";

    public static final DriveApi DriveApi = new LocalDrive();

    private Drive() {
    }
}
