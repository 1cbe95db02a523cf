// Stands in for Play services' DriveFile.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface DriveFile extends DriveResource {

    int MODE_READ_ONLY = 268435456;

    /**
     * This listener has no onProgress method, unlike Play services, and open here never reports
     * progress.
     */
    interface DownloadProgressListener {
    }

    PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient apiClient, int mode,
            DownloadProgressListener listener);
}
