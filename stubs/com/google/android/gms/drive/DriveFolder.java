// Stands in for Play services' DriveFolder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.drive.query.Query;

public interface DriveFolder extends DriveResource {

    String MIME_TYPE = "application/vnd.google-apps.folder";

    interface DriveFolderResult extends Result {
        DriveFolder getDriveFolder();
    }

    /**
     * This result has no getDriveFile, unlike Play services, so a caller cannot reach the new file
     * from it.
     */
    interface DriveFileResult extends Result {
    }

    PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient apiClient, Query query);

    PendingResult<DriveFolderResult> createFolder(GoogleApiClient apiClient, MetadataChangeSet changeSet);

    PendingResult<DriveFileResult> createFile(GoogleApiClient apiClient, MetadataChangeSet changeSet,
            DriveContents driveContents);
}
