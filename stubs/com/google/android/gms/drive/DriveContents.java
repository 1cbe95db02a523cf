// Stands in for Play services' DriveContents: a stream on a file of the local drive folder (a temp file until createFile).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public final class DriveContents {

    private final File file;
    private final InputStream inputStream;
    private final OutputStream outputStream;

    DriveContents(File file, InputStream inputStream, OutputStream outputStream) {
        this.file = file;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    File getFile() {
        return file;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void discard(GoogleApiClient apiClient) {
    }
}
