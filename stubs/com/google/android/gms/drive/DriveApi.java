// Stands in for Play services' DriveApi.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/**
 * Only these four calls exist; Drive.DriveApi answers them through LocalDrive from the device
 * folder.
 */
public interface DriveApi {

    interface MetadataBufferResult extends Result {
        MetadataBuffer getMetadataBuffer();
    }

    interface DriveIdResult extends Result {
        DriveId getDriveId();
    }

    interface DriveContentsResult extends Result {
        DriveContents getDriveContents();
    }

    DriveFolder getRootFolder(GoogleApiClient apiClient);

    PendingResult<DriveIdResult> fetchDriveId(GoogleApiClient apiClient, String resourceId);

    PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient apiClient);

    DriveFile getFile(GoogleApiClient apiClient, DriveId id);
}
