// Part of the Play services Drive stand-in: one answer type for every Drive call, with its status.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Status;

/**
 * One object serves every result type, so any getter for a payload the call did not set returns
 * null.
 */
class LocalResult implements DriveApi.MetadataBufferResult, DriveApi.DriveIdResult, DriveApi.DriveContentsResult,
        DriveResource.MetadataResult, DriveFolder.DriveFolderResult, DriveFolder.DriveFileResult {

    private final Status status;
    MetadataBuffer metadataBuffer;
    DriveId driveId;
    DriveContents driveContents;
    Metadata metadata;
    DriveFolder driveFolder;

    LocalResult(boolean success, String failureMessage) {
        status = new Status(success ? Status.SUCCESS : Status.INTERNAL_ERROR, success ? null : failureMessage);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public MetadataBuffer getMetadataBuffer() {
        return metadataBuffer;
    }

    @Override
    public DriveId getDriveId() {
        return driveId;
    }

    @Override
    public DriveContents getDriveContents() {
        return driveContents;
    }

    @Override
    public Metadata getMetadata() {
        return metadata;
    }

    @Override
    public DriveFolder getDriveFolder() {
        return driveFolder;
    }
}
