// Part of the Play services Drive stand-in: the DriveApi answered from the local drive folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Resource ids are absolute paths in the device folder, unlike Play services' Drive ids;
 * fetchDriveId still returns a DriveId for a missing path, with a failed status.
 */
class LocalDrive implements DriveApi {

    @Override
    public DriveFolder getRootFolder(GoogleApiClient apiClient) {
        File root = apiClient.getDriveFolder();
        root.mkdirs();
        return root.isDirectory() ? new LocalResource(root) : null;
    }

    @Override
    public PendingResult<DriveIdResult> fetchDriveId(GoogleApiClient apiClient, String resourceId) {
        File file = new File(resourceId);
        LocalResult result = new LocalResult(file.exists(), "No such file: " + resourceId);
        result.driveId = new DriveId(file);
        return new PendingResult<DriveIdResult>(result);
    }

    @Override
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient apiClient) {
        LocalResult result;
        try {
            File tmpDir = new File(apiClient.getDriveFolder(), ".tmp");
            tmpDir.mkdirs();
            File temp = File.createTempFile("contents", null, tmpDir);
            result = new LocalResult(true, null);
            result.driveContents = new DriveContents(temp, null, new FileOutputStream(temp));
        } catch (IOException e) {
            result = new LocalResult(false, e.getMessage());
        }
        return new PendingResult<DriveContentsResult>(result);
    }

    @Override
    public DriveFile getFile(GoogleApiClient apiClient, DriveId id) {
        return id.asDriveFile();
    }
}
