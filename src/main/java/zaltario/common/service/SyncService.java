/*
 * Keeps a copy of the app's database file in a Google Drive folder, using the Play services Drive
 * client. When the client connects, the service follows the application's sync setting. If sync is
 * configured, it searches the drive root for the sync folder and then searches that folder for the
 * database file. Otherwise it creates the folder. Each step stores a DriveId in a field and
 * announces progress with an intent broadcast. Searches start on AsyncTask threads and report back
 * through DriveRequestCallBack instances. The copy methods move the file between Drive and the
 * local database path and record a last-modified time in shared preferences. initDriveApiClient
 * must run with an activity before any Drive call, since every call goes through googleApiClient.
 */
package zaltario.common.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

import zaltario.common.app.BibliothequeApplication;
import zaltario.common.database.DbManager;
import zaltario.common.entity.biblioTekSharePrefences;

public class SyncService extends Service implements
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {
    /**
     * Actions of the extra-free intents sent by sendBroadcast(String); receivers must register for
     * these exact strings.
     */
    public static final String ACTION_CONNECTED = "ACTION_CONNECTED";
    public static final String ACTION_DISCONNECTED = "ACTION_DISCONNECTED";
    public static final String ACTION_FOLDERFOUND = "ACTION_FOLDERFOUND";
    public static final String ACTION_FILEFOUND = "ACTION_FILEFOUND";
    public static final String ACTION_CONNEXION_ERROR = "ACTION_CONNEXION_ERROR";
    /**
     * Title searched for by getSyncFolder and given to the folder made by createSyncFolder.
     */
    public static final String SYNCFOLDER_NAME = "zaltaRio";
    /**
     * Title of the database file that is searched for in the sync folder and given to uploaded
     * copies.
     */
    public static final String SYNCFILE_NAME = "data.db";
    /**
     * Request code given to startResolutionForResult; the result of the resolution flow comes back
     * to setupActivity under this value.
     */
    private static final int REQUEST_CODE_RESOLUTION = 3;
    static final String TAG = "SyncService";
    /**
     * Set by the folder search callback, by createSyncFolder and by findSyncFile; getSyncFile and
     * both copy methods check it for null first.
     */
    private DriveId syncFolderDriveId;  //pour mémoriser l'id du répertoire choisi
    /**
     * Set by both file-search callbacks; it becomes null when no child with the title was found,
     * because findAll passes null in that case.
     */
    private DriveId syncFileDriveId; //pour conserver le fichier choisi

    /**
     * A Service has no window of its own, so onConnectionFailed shows its dialog or starts its
     * resolution on this activity.
     */
    private Activity setupActivity; //stocker l'activity appelante
    /**
     * Null until initDriveApiClient runs with a non-null activity.
     */
    GoogleApiClient googleApiClient;

    /**
     * Links the two searches: it stores the folder id, announces it and then starts the file
     * search inside that folder.
     */
    private DriveRequestCallBack getSyncFolderCallBack = new DriveRequestCallBack() {
        @Override
        public void onCallback(DriveId drive) {
            syncFolderDriveId = drive;
            // Sent even when the search returned null, so ACTION_FOLDERFOUND alone does not prove
            // the folder exists; getSyncFile then only logs an error.
            sendBroadcast(ACTION_FOLDERFOUND);
            getSyncFile();
        }

        @Override
        public void onError() {

        }
    };
    /**
     * Last step of the lookup started in onConnected; it stores the file id and broadcasts
     * ACTION_FILEFOUND, with the same null case as the folder callback.
     */
    private DriveRequestCallBack getSyncFileCallBack = new DriveRequestCallBack() {
        @Override
        public void onCallback(DriveId drive) {
            syncFileDriveId = drive;
            sendBroadcast(ACTION_FILEFOUND);
        }

        @Override
        public void onError() {

        }
    };
    /**
     * Handles results the same way as getSyncFileCallBack, but receives them from findSyncFile,
     * where the caller supplies the folder id.
     */
    private DriveRequestCallBack findSyncFileCallBack = new DriveRequestCallBack() {
        @Override
        public void onCallback(DriveId drive) {
            syncFileDriveId = drive;
            sendBroadcast(ACTION_FILEFOUND);
        }

        @Override
        public void onError() {

        }
    };

    public SyncService() {


    }

    private void setSetupActivity(Activity activity) {
        this.setupActivity = activity;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds, but does not connect, a client limited to the Drive file scope, with this service
     * receiving both the connection and the failure events. A null activity leaves the client and
     * setupActivity unchanged.
     */
    public void initDriveApiClient(Activity activity) {
        if (activity != null) {
            setSetupActivity(activity);
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
    }

    /**
     * Wraps the action in an implicit intent with no extras and sends it as a broadcast, logging
     * it first.
     */
    private void sendBroadcast(String action) {
        Log.d(TAG, "Broadcast send : " + action);
        Intent intent = new Intent(action);
        sendBroadcast(intent);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs once googleApiClient connects. The connection is announced before the folder lookup or
     * folder creation starts, so receivers see ACTION_CONNECTED before ACTION_FOLDERFOUND.
     */
    @Override
    public void onConnected(Bundle bundle) {
        sendBroadcast(ACTION_CONNECTED);
        boolean isSyncConfigured = ((BibliothequeApplication) getApplication()).isSynchronizationConfigured();
        if (isSyncConfigured) {
            //Si la synchro a été configurée, on va récupérer le réperoitre et le fichier préconfiguré
            getSyncFolder();
        } else {
            //Si la synchro n'est pas configurée, on va créer le répertoire
            createSyncFolder();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        sendBroadcast(ACTION_DISCONNECTED);
    }

    /**
     * ACTION_CONNEXION_ERROR goes out before any handling, and a second time if the resolution
     * intent cannot be sent. Both branches rely on setupActivity, which only initDriveApiClient
     * sets.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i(TAG, "GoogleApiClient connection failed: " + result.toString());
        sendBroadcast(ACTION_CONNEXION_ERROR);

        if (!result.hasResolution()) {
            //non résoluble
            GoogleApiAvailability.getInstance().
                    getErrorDialog(setupActivity, result.getErrorCode(), 0).show();
            return;
        } else {
            try {
                // Starts the user-facing resolution, such as choosing an account or granting
                // access; the result arrives at setupActivity under REQUEST_CODE_RESOLUTION.
                result.startResolutionForResult(setupActivity, REQUEST_CODE_RESOLUTION);
            } catch (IntentSender.SendIntentException e) {
                sendBroadcast(ACTION_CONNEXION_ERROR);
                Log.e(TAG, "Exception while starting resolution activity", e);
            }
        }
    }

    private void launchConnexion() {
        // Does nothing when initDriveApiClient has not built the client; the connection result
        // then comes through onConnected or onConnectionFailed.
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    /**
     * Looks up a folder titled SYNCFOLDER_NAME under the drive root, off the calling thread, and
     * hands the result to getSyncFolderCallBack.
     */
    private void getSyncFolder() {
        final DriveFolder root = Drive.DriveApi.getRootFolder(googleApiClient);

        if (root == null) {
            //erreur : la racine est introuvable
            Log.e(TAG, "Erreur : impossible de récupérer la racine du drive");
        } else {
            //on lance une routine me recherche
            AsyncTask<Void, Void, Void> findTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    findAll(SYNCFOLDER_NAME, DriveFolder.MIME_TYPE, root, getSyncFolderCallBack);
                    return null;
                }
            };
            // The task only starts the query; the result arrives later through the ResultCallback
            // that findAll registers.
            findTask.execute((Void) null);

        }
    }

    /**
     * Needs the id stored by the folder callback. It searches that folder for SYNCFILE_NAME and
     * delivers the result to getSyncFileCallBack.
     */
    private void getSyncFile() {


        if (syncFolderDriveId == null) {
            //erreur : le dossier de synchro est introuvable
            Log.e(TAG, "Erreur : le dossier n'existe pas");
        } else {
            //on lance une routine me recherche
            AsyncTask<Void, Void, Void> findTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // MIME type that the platform map lists for the "db" extension; when the map
                    // has none, null is passed and findAll leaves the MIME filter out.
                    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension("db");
                    findAll(SYNCFILE_NAME, mime, syncFolderDriveId.asDriveFolder(), getSyncFileCallBack);
                    return null;
                }
            };
            findTask.execute((Void) null);

        }
    }

    /**
     * Queries the children of fldr with every filter combined by AND: not trashed, plus title and
     * MIME type when they are non-null. A null folder starts nothing and never calls back. On
     * success it passes the id of the last matching child, or null, to onCallback. On a failed
     * status it calls onError.
     */
    void findAll(final String title, final String mime, final DriveFolder fldr, final DriveRequestCallBack callBack) {
        if (fldr != null) {

            ArrayList<Filter> fltrs = new ArrayList<Filter>();
            fltrs.add(com.google.android.gms.drive.query.Filters.eq(
                    SearchableField.TRASHED, false));
            if (title != null)
                fltrs.add(com.google.android.gms.drive.query.Filters.eq(
                        SearchableField.TITLE, title));
            if (mime != null)
                fltrs.add(com.google.android.gms.drive.query.Filters.eq(
                        SearchableField.MIME_TYPE, mime));
            Query qry = new Query.Builder().addFilter(
                    com.google.android.gms.drive.query.Filters.and(fltrs))
                    .build();
            fldr.queryChildren(googleApiClient, qry).setResultCallback(
                    new ResultCallback<DriveApi.MetadataBufferResult>() {
                        @Override
                        public void onResult(
                                DriveApi.MetadataBufferResult result) {
                            Log.d(TAG, "Resultats de recherches...");
                            if (result.getStatus().isSuccess()) {
                                DriveId foundContent = null;

                                MetadataBuffer mdb = null;
                                try {
                                    mdb = result.getMetadataBuffer();
                                    if (mdb != null) {

                                        // Trashed items are skipped and titles compared again.
                                        // When several children match, each one overwrites
                                        // foundContent, so the last one in buffer order wins. A
                                        // null title never equals a real one, so it yields null.
                                        for (Metadata md : mdb) {
                                            if (md != null) {
                                                if (md.isTrashed()) continue;
                                                if (md.getTitle().equals(title)) {
                                                    foundContent = md.getDriveId();
                                                }
                                            }
                                        }
                                    }
                                    // Called inside the try block, so the buffer is still closed
                                    // by the finally block if the callback throws.
                                    callBack.onCallback(foundContent);
                                } finally {
                                    // The metadata buffer must be released after use; the DriveId
                                    // kept in foundContent is taken out before the close.
                                    if (mdb != null)
                                        mdb.close();
                                }
                            } else {
                                Log.e(TAG, "Une erreur :" + result.getStatus().getStatusMessage());
                                callBack.onError();
                            }
                        }
                    });
            Log.d(TAG, "Recherche lancée");
        }
    }

    /**
     * Unlike getSyncFolder, it does not search first. On success it stores the new folder's id and
     * broadcasts ACTION_FOLDERFOUND, but it does not go on to look for the file.
     */
    private void createSyncFolder() {
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle(SYNCFOLDER_NAME)
                .build();
        Drive.DriveApi.getRootFolder(googleApiClient).createFolder(
                googleApiClient, changeSet).setResultCallback(
                new ResultCallback<DriveFolder.DriveFolderResult>() {
                    @Override
                    public void onResult(DriveFolder.DriveFolderResult result) {
                        if (result.getStatus().isSuccess()) {

                            syncFolderDriveId = result.getDriveFolder().getDriveId();
                            sendBroadcast(ACTION_FOLDERFOUND);

                        } else {
                            Log.e(TAG, " Erreur à la création du rep :" + result.getStatus().getStatusMessage());
                        }
                    }
                });
    }

    /**
     * Treats the given id as the sync folder and stores it before the search. The query starts
     * from the calling thread, and results go to findSyncFileCallBack.
     */
    private void findSyncFile(DriveId driveId) {


        DriveFolder driveFolder = driveId.asDriveFolder();
        String mime;
        syncFolderDriveId = driveId;


        mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension("db");

        findAll(SYNCFILE_NAME, mime, driveFolder, findSyncFileCallBack);

    }

    /**
     * Overwrites the local database with the Drive file in three asynchronous steps: resolve the
     * file by its resource id, open its contents read-only, then stream them into temp.db in the
     * database directory. The current database is then renamed to bck.db, temp.db takes its name,
     * and the caller's date is stored. It does nothing unless both ids are set.
     */
    private void copyDriveToDb(final Date lastModifiedDate) {
        if (syncFolderDriveId != null && syncFileDriveId != null) {

            // The file is fetched again by its resource id, and the DriveId in the result is the
            // one that gets opened.
            Drive.DriveApi.fetchDriveId(googleApiClient, syncFileDriveId.getResourceId()).setResultCallback(new ResultCallback<DriveApi.DriveIdResult>() {
                @Override
                public void onResult(DriveApi.DriveIdResult driveIdResult) {
                    if (!driveIdResult.getStatus().isSuccess()) {
                        Log.e(TAG, "Erreur :" + driveIdResult.getStatus().getStatusMessage());
                        return;
                    }
                    final DriveFile driveFile =
                            driveIdResult.getDriveId().asDriveFile();

                    driveFile.open(googleApiClient, DriveFile.MODE_READ_ONLY, null).
                            setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                                @Override
                                public void onResult(DriveApi.DriveContentsResult driveContentsResult) {
                                    if (!driveContentsResult.getStatus().isSuccess()) {
                                        Log.e(TAG, "Erreur :" + driveContentsResult.getStatus().getStatusMessage());
                                    } else {
                                        try {
                                            //Récupérer le fichier temps
                                            File fTempFile = getDatabasePath("temp.db");

                                            Log.d(TAG,"fichier temporaire :"+fTempFile.getAbsolutePath());
                                            //Le contenu du fichier temp.db
                                            OutputStream outputStream = new FileOutputStream(
                                                    fTempFile);

                                            DriveContents driveContents =
                                                    driveContentsResult.getDriveContents();
                                            InputStream inputStream =
                                                    driveContents.getInputStream();

                                            // Copies in 1024-byte chunks until read returns -1; c
                                            // is the number of bytes actually read, so a final
                                            // partial chunk, for example 300 bytes, is written at
                                            // exactly that length.
                                            byte[] buffer = new byte[1024];
                                            int c;
                                            while ((c = inputStream.read(buffer)) != -1) {
                                                outputStream.write(buffer, 0, c);
                                            }
                                            outputStream.flush();
                                            outputStream.close();
                                            inputStream.close();
                                            // The contents were opened read-only and nothing is
                                            // written back, so they are released with discard
                                            // rather than committed.
                                            driveContents.discard(googleApiClient);

                                            //Ecraser le fichier local
                                            File fLocalDb = getDatabasePath(DbManager.DbName);
                                            File fBackupDb = new File(fLocalDb.getParentFile(),"bck.db");
                                            //On renomme le fichier actuel
                                            fLocalDb.renameTo(fBackupDb);
                                            // A File keeps its path after renameTo, so the
                                            // database name is looked up again to name the rename
                                            // target.
                                            fLocalDb = getDatabasePath(DbManager.DbName);
                                            //On renomme le fichier temporaire
                                            fTempFile = getDatabasePath("temp.db");
                                            fTempFile.renameTo(fLocalDb);
                                            // Saves the date passed by the caller, not a timestamp
                                            // read from the Drive file, as the last synchronized
                                            // time; an IOException earlier skips this and the
                                            // toast.
                                            biblioTekSharePrefences.setLastModifiedTime(SyncService.this, lastModifiedDate.getTime());
                                            Toast.makeText(SyncService.this, "C'est terminé", Toast.LENGTH_LONG).show();
                                            Log.d(TAG, " Le fichier temporaire a été écrit");

                                        } catch (java.io.IOException e) {
                                            Log.e(TAG, e.getMessage());
                                        }


                                    }
                                }
                            });

                }
            });

        }


    }

    /**
     * Uploads the local database as a new starred file titled SYNCFILE_NAME inside the sync
     * folder, and records the caller's time once Drive confirms. It needs syncFolderDriveId but
     * not syncFileDriveId, so each call creates a file rather than updating the one found by the
     * search.
     */
    private void copyDbToDrive(final Date LastModifiedTime) {
        if (syncFolderDriveId != null) {
            Drive.DriveApi.newDriveContents(googleApiClient).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                @Override
                public void onResult(DriveApi.DriveContentsResult driveContentsResult) {

                    if (!driveContentsResult.getStatus().isSuccess()) {
                        //Erreur à la création d'un fichier
                        Log.e(TAG, "La création du fichier a échoué");

                    } else {
                        final DriveContents driveContents =
                                driveContentsResult.getDriveContents();

                        //Créer un nouveau thread
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                // write content to DriveContents
                                try {
                                    OutputStream outputStream = driveContents.getOutputStream();
                                    //Récupérer le chemin d'accès à la DB
                                    File databaseFile = getDatabasePath(DbManager.DbName);

                                    FileInputStream is = new FileInputStream(databaseFile);

                                    // Same 1024-byte copy loop as the download: each pass writes
                                    // only the c bytes that read returned.
                                    byte[] buffer = new byte[1024];
                                    int c;
                                    while ((c = is.read(buffer)) != -1) {
                                        outputStream.write(buffer, 0, c);
                                    }

                                    outputStream.flush();
                                    is.close();
                                    outputStream.close();


                                } catch (IOException e) {
                                    Log.e(TAG, e.getMessage());
                                    driveContents.discard(googleApiClient);
                                    return;
                                }

                                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension("db");

                                //Donner un titre au fichier
                                MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                        .setTitle(SYNCFILE_NAME)
                                        .setMimeType(mime)
                                        .setStarred(true).build();

                                //Créer le fichier dans le drive


                                syncFolderDriveId.asDriveFolder().createFile(googleApiClient, changeSet, driveContents)
                                        .setResultCallback(new ResultCallback<DriveFolder.DriveFileResult>() {
                                            @Override
                                            public void onResult(DriveFolder.DriveFileResult driveFileResult) {
                                                // handle the result of driveFolder.createFile(...)

                                                if (!driveFileResult.getStatus().isSuccess()) {
                                                    Log.e(TAG, "Le remplissage du fichier a échoué");
                                                } else {
                                                    //La base est insérée dans le drive, le fichier du drive devient le
                                                    //le même que la base locale
                                                    biblioTekSharePrefences.setLastModifiedTime(SyncService.this, LastModifiedTime.getTime());
                                                    Log.d(TAG, "La création du fichier est terminée !!!");
                                                }


                                            }
                                        });


                            }
                        };

                        thread.start();

                    }
                }
            });
        }
    }

    private void stepAfter(DriveId driveId, int step) {
    }

    /**
     * Result channel for findAll: onCallback receives the matching id or null, and onError
     * receives a failed query status. The three callbacks in this class leave onError empty.
     */
    public interface DriveRequestCallBack {
        void onCallback(DriveId driveId);

        void onError();
    }
}
