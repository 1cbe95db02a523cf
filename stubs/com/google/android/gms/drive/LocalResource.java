// Part of the Play services Drive stand-in: a file or folder of the local drive folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Every entry is a plain file or folder in the device folder, and each answer is ready when made;
 * open ignores its mode and listener.
 */
class LocalResource implements DriveFolder, DriveFile {

    private final File file;

    LocalResource(File file) {
        this.file = file;
    }

    @Override
    public DriveId getDriveId() {
        return new DriveId(file);
    }

    @Override
    public PendingResult<MetadataResult> getMetadata(GoogleApiClient apiClient) {
        LocalResult result = new LocalResult(file.exists(), "No such file: " + file.getName());
        if (file.exists()) {
            result.metadata = new Metadata(file);
        }
        return new PendingResult<MetadataResult>(result);
    }

    /** Moves the entry and its side file to the drive's ".trash" folder, out of every later query. */
    @Override
    public PendingResult<Status> trash(GoogleApiClient apiClient) {
        // Trashing moves the entry out of its folder, unlike Play services, where a trashed item
        // stays and reports isTrashed true.
        File trash = new File(apiClient.getDriveFolder(), ".trash");
        trash.mkdirs();
        String name = System.currentTimeMillis() + "-" + file.getName();
        boolean moved = file.renameTo(new File(trash, name));
        if (moved) {
            Metadata.metaFile(file).renameTo(new File(trash, name + ".meta"));
        }
        return new PendingResult<Status>(moved ? new Status(Status.SUCCESS, null)
                : new Status(Status.INTERNAL_ERROR, "Cannot trash " + file.getName()));
    }

    @Override
    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient apiClient, Query query) {
        File[] children = file.listFiles();
        LocalResult result = new LocalResult(children != null, "Not a folder: " + file.getName());
        if (children != null) {
            List<Metadata> found = new ArrayList<Metadata>();
            for (File child : children) {
                // Names starting with "." (trash, temp files) and side files are not entries.
                if (child.getName().startsWith(".") || child.getName().endsWith(".meta")) {
                    continue;
                }
                Metadata metadata = new Metadata(child);
                if (query.matches(metadata)) {
                    found.add(metadata);
                }
            }
            result.metadataBuffer = new MetadataBuffer(found);
        }
        return new PendingResult<DriveApi.MetadataBufferResult>(result);
    }

    @Override
    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient apiClient, MetadataChangeSet changeSet) {
        File folder = new File(file, changeSet.title);
        LocalResult result;
        try {
            // An existing folder with this title is reused, unlike Play services, which can hold
            // several folders with one title.
            if (!folder.mkdir() && !folder.isDirectory()) {
                throw new IOException("Cannot create folder " + changeSet.title);
            }
            Metadata.write(folder, changeSet);
            result = new LocalResult(true, null);
            result.driveFolder = new LocalResource(folder);
        } catch (IOException e) {
            result = new LocalResult(false, e.getMessage());
        }
        return new PendingResult<DriveFolderResult>(result);
    }

    /** Moves the written contents to "<folder>/<title>", replacing a file of that name. */
    @Override
    public PendingResult<DriveFileResult> createFile(GoogleApiClient apiClient, MetadataChangeSet changeSet,
            DriveContents driveContents) {
        File target = new File(file, changeSet.title);
        LocalResult result;
        try {
            // A file with the same title is replaced here, whereas Play services would keep both
            // files.
            target.delete();
            if (!driveContents.getFile().renameTo(target)) {
                throw new IOException("Cannot create file " + changeSet.title);
            }
            Metadata.write(target, changeSet);
            result = new LocalResult(true, null);
        } catch (IOException e) {
            result = new LocalResult(false, e.getMessage());
        }
        return new PendingResult<DriveFileResult>(result);
    }

    @Override
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient apiClient, int mode,
            DownloadProgressListener listener) {
        LocalResult result;
        try {
            result = new LocalResult(true, null);
            result.driveContents = new DriveContents(file, new FileInputStream(file), null);
        } catch (IOException e) {
            result = new LocalResult(false, e.getMessage());
        }
        return new PendingResult<DriveApi.DriveContentsResult>(result);
    }
}
