/*
 * Connects to Google Drive with a GoogleApiClient and keeps one SQLite database file in step with
 * a copy stored in a folder at the Drive root. After connecting, it finds or creates that folder,
 * then looks for the file inside it, and only then shows the remote file's details and enables the
 * transfer buttons. The two DriveId fields are the state these steps share: each search fills
 * them, and the upload and download paths read them. An upload trashes the old remote file, writes
 * a new one, and searches again. A download copies the remote file into a temporary file and swaps
 * it in by renaming, with one progress dialog covering each operation.
 */
package zaltario.common.UI.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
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
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.valvatia.zaltaRio.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import zaltario.common.database.DbManager;
import zaltario.common.entity.biblioTekSharePrefences;
import zaltario.common.factory.CommonActivity;

/**
 * Implements both client callback interfaces so that the connection result of the client built in
 * initDrive comes back to this activity.
 */
public class SynchronizationActivity extends CommonActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    static final String TAG = "Synchro";

    /**
     * Exact title looked up among the direct children of the Drive root, and the title given to
     * the folder when it has to be created.
     */
    public static final String SYNCFOLDER_NAME = "zaltaRio";

    /**
     * Exact title searched for inside the sync folder, and the title given to every uploaded file,
     * so the next search finds the upload.
     */
    public static final String SYNCFILE_NAME = "data.db";

    /**
     * Passed to startResolutionForResult and checked in onActivityResult, so only the result of
     * that resolution triggers a new connection attempt.
     */
    private static final int REQUEST_CODE_RESOLUTION = 3;

    TextView infoConnection, infoFile, infoDeviceName, infoLocalFile;

    ImageView refresh;

    /**
     * Rows that act as buttons; they stay disabled until getFileDriveInfo runs after a completed
     * file search.
     */
    LinearLayout localToDistant, distantToLocal;

    /**
     * Set by getSyncFolderCallBack or createSyncFolder. While it is null, getSyncFile only logs,
     * and both transfer paths do nothing.
     */
    private DriveId syncFolderDriveId;

    /**
     * Null means either that no untrashed file with the sync title is in the folder or that no
     * search has finished yet. It decides whether an upload trashes an old copy first and whether
     * a download is possible.
     */
    private DriveId syncFileDriveId;

    /**
     * Built once in initDrive; every Drive call in this class goes through it.
     */
    GoogleApiClient googleApiClient;

    /**
     * Holds at most one dialog at a time, because startTask dismisses the current one before
     * creating the next.
     */
    ProgressDialog progressDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_synchro);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        infoConnection = (TextView) findViewById(R.id.synchro_connectionInfo);

        infoFile = (TextView) findViewById(R.id.synchro_fileInfo);

        infoDeviceName = (TextView) findViewById(R.id.synchro_deviceName);

        infoLocalFile = (TextView) findViewById(R.id.synchro_localInfo);

        localToDistant = (LinearLayout) findViewById(R.id.synchro_localToDrive);


        distantToLocal = (LinearLayout) findViewById(R.id.synchro_driveToLocal);


        refresh = (ImageView) findViewById(R.id.synchro_refresh);


        // Both transfers need the Drive ids, which exist only after the folder and file searches
        // have finished.
        localToDistant.setEnabled(false);

        distantToLocal.setEnabled(false);


        // Stays at the "no" state until onConnected rewrites it; a failed or cancelled connection
        // leaves it that way.
        infoConnection.setText(getString(R.string.connecte) + "     " + getString(R.string.non));

        infoFile.setText("");


        localToDistant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An upload starts at once, because it only replaces the remote copy, which is
                // first moved to the trash.
                launchCopyDbToDrive();
            }
        });

        distantToLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A download overwrites the local database, so it runs only after the positive
                // button of this dialog; the negative button does nothing.
                AlertDialog.Builder builder = new AlertDialog.Builder(SynchronizationActivity.this);
                builder.setTitle(R.string.attention);
                builder.setMessage(R.string.vous_allez_remplacer_tous_les_livres);
                builder.setNegativeButton(R.string.non, null);
                builder.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        launchCopyDriveToDb();
                    }
                });
                builder.show();
            }
        });

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clearing both ids forces a fresh search, so a file added or trashed elsewhere is
                // picked up. The transfer buttons wait for getFileDriveInfo again.
                syncFolderDriveId = null;
                syncFileDriveId = null;
                localToDistant.setEnabled(false);
                distantToLocal.setEnabled(false);


                // When already connected, only the search chain is rerun. Otherwise connecting is
                // enough, because onConnected starts the same search.
                if (googleApiClient.isConnected()) {

                    getSyncFolder();
                } else {

                    launchConnexion();
                }


            }
        });

        // Needs no Drive access, so the local file details appear before any connection exists.
        getLocalFileInfo();

        // Runs last because the connection callbacks write to the views looked up above.
        initDrive();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retour = true;

        switch (item.getItemId()) {
            case android.R.id.home:

                // Closes any open progress dialog before the activity finishes, so none stays on
                // screen as it closes.
                finishTask();
                finish();
                break;

            default:

                retour = super.onOptionsItemSelected(item);
                break;
        }
        return retour;
    }


    private void initDrive() {

        // Drive.SCOPE_FILE gives the client access only to files this app has created or opened,
        // which covers the folder and file it makes itself.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        launchConnexion();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only an accepted resolution retries. A cancelled one leaves the client disconnected, and
        // the refresh button can start a new attempt later.
        if (requestCode == REQUEST_CODE_RESOLUTION && resultCode == RESULT_OK) {

            launchConnexion();
        }
    }


//region Connection au Drive

    /**
     * Init de la connexion
     */
    private void launchConnexion() {

        // Does nothing until initDrive has built the client.
        if (googleApiClient != null) {
            // The dialog stays up until onConnected, onConnectionSuspended or onConnectionFailed
            // calls finishTask.
            startTask(getString(R.string.synchronisation), getString(R.string.connexion));
            googleApiClient.connect();
        }
    }


    @Override
    public void onConnected(Bundle bundle) {

        Log.d(TAG, "Connexion drive OK");


        infoConnection.setText(getString(R.string.connecte) + "     " + getString(R.string.oui));

        // The connection dialog is closed before the search starts, so the folder and file
        // searches run without a dialog.
        finishTask();

        getSyncFolder();
    }

    @Override
    public void onConnectionSuspended(int i) {

        Log.d(TAG, "Connexion drive Suspendue");

        // A suspension keeps both DriveIds and the button states as they are; only the user is
        // told.
        finishTask();

        Toast.makeText(this, R.string.connection_drive_perdue, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        Log.i(TAG, "GoogleApiClient connection failed: " + connectionResult.toString());

        finishTask();

        // Without a resolution, the Play services error dialog is shown with request code 0, which
        // onActivityResult ignores, so no retry follows.
        if (!connectionResult.hasResolution()) {
            GoogleApiAvailability.getInstance().getErrorDialog(this, connectionResult.getErrorCode(), 0).show();
            return;
        }
        try {
            Log.d(TAG, "Essai de résolution pour Drive");
            // Opens the system screen that can fix the problem, such as choosing an account or
            // granting access; its result comes back in onActivityResult under
            // REQUEST_CODE_RESOLUTION.
            connectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "Exception while starting resolution activity", e);
        }

    }


    /**
     * Lance la recherche du dossier de synchro sur le drive
     */
    private void getSyncFolder() {

        Log.d(TAG, "Tentative de récupération du dossier");

        final DriveFolder root = Drive.DriveApi.getRootFolder(googleApiClient);

        // With no root folder the chain stops here: no search runs and the transfer buttons stay
        // disabled.
        if (root == null) {

            Log.e(TAG, "Erreur : impossible de récupérer la racine du drive");

            Toast.makeText(this, R.string.impossible_de_se_connecter_au_cloud, Toast.LENGTH_LONG).show();

        } else {

            AsyncTask<Void, Void, Void> findTask = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {

                    // The null-or-id result goes to getSyncFolderCallBack, which either creates
                    // the folder or goes on to the file search.
                    findAll(SYNCFOLDER_NAME, DriveFolder.MIME_TYPE, root, getSyncFolderCallBack);
                    return null;
                }
            };

            findTask.execute((Void) null);

        }


    }

    private void getSyncFile() {

        Log.d(TAG, "Opération de getSyncFile exécuté");

        // The file search needs the folder id; without it only a log line is written and the
        // transfer buttons stay disabled.
        if (syncFolderDriveId == null) {

            Log.e(TAG, "Erreur : le dossier n'existe pas");
        } else {


            AsyncTask<Void, Void, Void> findTask = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {

                    // Uses the same MIME lookup as transfertDbToDrive, so search and upload agree.
                    // If MimeTypeMap has no entry for "db" it returns null, and findAll then
                    // leaves out the MIME filter.
                    findAll(SYNCFILE_NAME, android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension("db"),
                            syncFolderDriveId.asDriveFolder(), getSyncFileCallBack);
                    return null;
                }
            };

            findTask.execute((Void) null);


        }

    }

    private void createSyncFolder() {

        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle(SYNCFOLDER_NAME)
                .build();

        // The folder is made in the root, which is where getSyncFolder looks, so a later search
        // finds this folder.
        Drive.DriveApi.getRootFolder(googleApiClient).createFolder(googleApiClient, changeSet).
                setResultCallback(new ResultCallback<DriveFolder.DriveFolderResult>() {
                    @Override
                    public void onResult(DriveFolder.DriveFolderResult driveFolderResult) {

                        if (driveFolderResult.getStatus().isSuccess()) {
                            // A newly created folder is empty, so the following file search
                            // returns null. That ends in the "file absent" state, with only the
                            // upload enabled.
                            syncFolderDriveId = driveFolderResult.getDriveFolder().getDriveId();

                            Log.d(TAG, "Dossier de synchro créé");

                            getSyncFile();

                        } else {

                            // On failure the folder id stays null, so neither transfer can run
                            // until a refresh succeeds.
                            Toast.makeText(SynchronizationActivity.this, R.string.une_erreur_est_survenue_en_creant_le_dossier, Toast.LENGTH_LONG).show();
                            Log.e(TAG, " Erreur à la création du rep :" + driveFolderResult.getStatus().getStatusMessage());
                        }
                    }
                });

    }


    /**
     * Lance une recherche dans un répertoire spécifié du drive et exécute un callback
     */
    void findAll(String title, String mime, DriveFolder fldr, final DriveRequestCallBack callBack) {

        // With a null folder nothing is queried and neither callback method runs. Otherwise the
        // filters are joined with AND and applied only to direct children of fldr.
        if (fldr != null) {

            ArrayList<Filter> fltrs = new ArrayList<>();

            // Leaves out trashed items, so copies trashed by continueCopyDbToDrive are never
            // picked up again.
            fltrs.add(Filters.eq(SearchableField.TRASHED, false));

            // A null title or MIME type drops that filter rather than matching on null.
            if (title != null) {
                fltrs.add(Filters.eq(SearchableField.TITLE, title));
            }

            if (mime != null) {
                fltrs.add(Filters.eq(SearchableField.MIME_TYPE, mime));
            }


            Query qry = new Query.Builder()
                    .addFilter(Filters.and(fltrs)).build();

            fldr.queryChildren(googleApiClient, qry)
                    .setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
                        @Override
                        public void onResult(DriveApi.MetadataBufferResult metadataBufferResult) {

                            Log.d(TAG, "Resultats de recherches...");

                            if (metadataBufferResult.getStatus().isSuccess()) {


                                DriveId driveId = null;
                                MetadataBuffer mdb = null;
                                try {

                                    mdb = metadataBufferResult.getMetadataBuffer();

                                    if (mdb != null) {

                                        // Each entry whose title equals the requested one
                                        // overwrites driveId. If two untrashed files share the
                                        // title, the one that comes later in the buffer is the one
                                        // returned.
                                        for (Metadata md : mdb) {

                                            if (md != null && !md.isTrashed()) {

                                                if (md.isTrashed()) {
                                                    Log.d(TAG, "Le dossier est trashé");
                                                }

                                                if (!md.isTrashed() && md.getTitle() != null && md.getTitle().equals(title)) {

                                                    driveId = md.getDriveId();

                                                }
                                            }
                                        }
                                    }
                                    // Called inside the try, so the buffer is still open while the
                                    // callback runs and is closed afterwards. A search that
                                    // matches nothing passes null here, not onError.
                                    callBack.onCallback(driveId);
                                } finally {
                                    if (mdb != null) {
                                        mdb.close();
                                    }
                                }

                            } else {
                                Log.e(TAG, "Une erreur :" + metadataBufferResult.getStatus().getStatusMessage());
                                // Only a failed query status reaches onError; an empty result does
                                // not.
                                callBack.onError();

                            }
                        }
                    });

            Log.d(TAG, "Recherche lancée");

        }
    }

    /**
     * Turns the folder search result into either folder creation or the file search.
     */
    private DriveRequestCallBack getSyncFolderCallBack = new DriveRequestCallBack() {
        @Override
        public void onCallback(DriveId drive) {

            Log.d(TAG, "CallBack de getSyncFolder exécuté");

            if (drive == null) {
                //creation du dossier si inexistant
                createSyncFolder();
            } else {

                syncFolderDriveId = drive;
                getSyncFile();
            }

        }

        @Override
        public void onError() {
            // Only logs; the connection dialog is already closed, and the buttons stay disabled.
            Log.d(TAG, "CallBack de getSyncFolder a levé une erreur");
        }
    };

    private DriveRequestCallBack getSyncFileCallBack = new DriveRequestCallBack() {
        @Override
        public void onCallback(DriveId drive) {

            Log.d(TAG, "CallBack de getSyncFile exécuté");

            // A null result is stored too, which clears any id left from an earlier search and
            // makes getFileDriveInfo show that the file is absent.
            syncFileDriveId = drive;

            getFileDriveInfo();

        }

        @Override
        public void onError() {
            // On a failed query the buttons keep their earlier state, which is disabled after a
            // refresh.
            Toast.makeText(SynchronizationActivity.this, R.string.une_erreur_est_survenue_en_accedant, Toast.LENGTH_LONG).show();
            Log.e(TAG, "CallBack de getSyncFile a levé une erreur");
        }
    };

    //endregion

    /**
     * Récupère les infos du fichier local et les affiche sur la fenetre d'info
     */
    private void getLocalFileInfo() {

        String deviceName = biblioTekSharePrefences.getSyncDeviceName(this);

        // The Build.MODEL fallback is only shown here and not saved; copyDbToDrive asks for a name
        // and saves it.
        if (deviceName == null) {
            deviceName = Build.MODEL;
        }
        infoDeviceName.setText(deviceName);


        // Resolves the database name to the app's databases directory, the same file that uploads
        // read and downloads replace.
        File localDbFile = getDatabasePath(DbManager.DbName);

        String info = getString(R.string.info_local);

        // The pattern gives the weekday name, day of month and time, with no month or year.
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE dd HH:mm:ss");
        // For a file that does not exist, lastModified and length both return 0, so the label
        // shows the epoch date and a size of 0.
        Date dateFile = new Date(localDbFile.lastModified());
        long size = localDbFile.length();

        String sizeString;
        // Integer division truncates: 1536 bytes becomes "1" plus the kilobyte label. 1024 bytes
        // or less is shown as a bare byte count, so exactly 1024 shows as "1024".
        if (size > 1024) {
            sizeString = size / 1024 + getString(R.string.kilobyte);
        } else {
            sizeString = String.valueOf(size);
        }

        // The info resource is a format string that takes the date first and then the size.
        infoLocalFile.setText(String.format(info, formatter.format(dateFile), sizeString));

    }

    /**
     * Récupère les infos du fichier distant s'il existe et les affiche sur la fenetre d'info
     */
    private void getFileDriveInfo() {

        // The upload is enabled even when no remote file exists, because transfertDbToDrive
        // creates one.
        localToDistant.setEnabled(true);

        Log.d(TAG, "Récupération des infos du fichier de synchro");


        if (syncFileDriveId == null) {

            infoFile.setText(R.string.fichier_de_synchro_absent);

            // Without a remote file there is nothing to download.
            distantToLocal.setEnabled(false);

        } else {

            distantToLocal.setEnabled(true);

            // Metadata arrives asynchronously. On failure infoFile keeps its earlier text while
            // the download stays enabled.
            syncFileDriveId.asDriveFile().getMetadata(googleApiClient).setResultCallback(new ResultCallback<DriveResource.MetadataResult>() {
                @Override
                public void onResult(DriveResource.MetadataResult metadataResult) {
                    if (metadataResult.getStatus().isSuccess()) {
                        Metadata metadata = metadataResult.getMetadata();

                        // Each upload creates a new file after trashing the old one, so the
                        // created date is the time of the latest upload.
                        Date fileDate = metadata.getCreatedDate();

                        long size = metadata.getFileSize();

                        String info = getString(R.string.info_fichier);

                        SimpleDateFormat formatter = new SimpleDateFormat("EEEE dd HH:mm:ss");

                        String sizeString;
                        if (size > 1024) {
                            sizeString = size / 1024 + getString(R.string.kilobyte);
                        } else {
                            sizeString = String.valueOf(size);
                        }

                        // The description holds the device name written by transfertDbToDrive, so
                        // the label shows which device uploaded the file.
                        String description = metadata.getDescription();

                        infoFile.setText(String.format(info, description, formatter.format(fileDate), sizeString));

                    }
                }
            });
        }
    }

    /**
     * Récupère le fichier distant et remplace le fichier local par celui-ci
     */
    private void copyDriveToDb(final Date lastModifiedDate) {

        // Does nothing when either id is null.
        if (syncFolderDriveId != null && syncFileDriveId != null) {

            // Resolves the stored id again through its resource id before opening the file.
            Drive.DriveApi.fetchDriveId(googleApiClient, syncFileDriveId.getResourceId())
                    .setResultCallback(new ResultCallback<DriveApi.DriveIdResult>() {

                        @Override
                        public void onResult(DriveApi.DriveIdResult driveIdResult) {

                            if (!driveIdResult.getStatus().isSuccess()) {

                                finishTask();
                                Toast.makeText(SynchronizationActivity.this, R.string.une_erreur_est_survenue_en_accedant, Toast.LENGTH_LONG).show();
                                return;
                            }

                            DriveFile driveFile = driveIdResult.getDriveId().asDriveFile();

                            // Opened read-only with no progress listener; the contents are only
                            // read.
                            driveFile.open(googleApiClient, DriveFile.MODE_READ_ONLY, null).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                                @Override
                                public void onResult(DriveApi.DriveContentsResult driveContentsResult) {

                                    if (!driveContentsResult.getStatus().isSuccess()) {

                                        Log.e(TAG, "Erreur :" + driveContentsResult.getStatus().getStatusMessage());
                                        finishTask();
                                        Toast.makeText(SynchronizationActivity.this, R.string.une_erreur_est_survenue_en_accedant, Toast.LENGTH_LONG).show();
                                        return;
                                    }

                                    try {
                                        OutputStream dst;

                                        // The temporary file sits in the same databases directory
                                        // as the live database, so the renames below stay inside
                                        // one directory.
                                        File temp = getDatabasePath("temp.db");

                                        Log.d(TAG, "fichier temporaire :" + temp.getAbsolutePath());

                                        dst = new FileOutputStream(temp);

                                        DriveContents driveContents = driveContentsResult.getDriveContents();

                                        InputStream input = driveContents.getInputStream();


                                        // Copies in 1024-byte chunks until read returns -1 at end
                                        // of stream.
                                        byte[] buffer = new byte[1024];
                                        int i;

                                        while (true) {
                                            i = input.read(buffer);

                                            if (i == -1) {
                                                break;
                                            }

                                            dst.write(buffer, 0, i);
                                        }

                                        // The temporary file is flushed and closed before any
                                        // rename, so the renamed file is complete on disk.
                                        dst.flush();
                                        dst.close();
                                        input.close();

                                        // Read-only contents are released with discard; nothing
                                        // needs committing.
                                        driveContents.discard(googleApiClient);

                                        // Logs the directory contents before the swap;
                                        // debugListFile only writes to the log.
                                        debugListFile(getDatabasePath(DbManager.DbName).getParent());

                                        File localDbFile = getDatabasePath(DbManager.DbName);

                                        Log.d(TAG, "_______________________________________________");

                                        Log.d(TAG, "Emplacement de la base de données : " + localDbFile.getAbsolutePath());

                                        Log.d(TAG, "_______________________________________________");


                                        // The current database is kept as bck.db in the same
                                        // directory rather than deleted.
                                        File localTempDbFile = new File(localDbFile.getParentFile(), "bck.db");

                                        //renommage du fichier courant
                                        localDbFile.renameTo(localTempDbFile);

                                        // After the rename above frees the database name, the
                                        // temporary file is moved into it.
                                        final File newLocalDbFile = getDatabasePath(DbManager.DbName);

                                        temp = getDatabasePath("temp.db");

                                        //renommage du fichier tempo
                                        temp.renameTo(newLocalDbFile);


                                        debugListFile(localDbFile.getParent());

                                        finishTask();

                                        // Stores the time the download was launched, taken when
                                        // the button was pressed, not the remote file's date.
                                        biblioTekSharePrefences.setLastModifiedTime(SynchronizationActivity.this, lastModifiedDate.getTime());

                                        Toast.makeText(SynchronizationActivity.this, "C'est terminé", Toast.LENGTH_LONG).show();

                                        Log.d(TAG, " Le fichier temporaire a été écrit");

                                    } catch (IOException e) {

                                        // Any IOException is thrown while reading or writing the
                                        // temporary file, before either rename. In that case the
                                        // local database file is left where it was.
                                        finishTask();
                                        Toast.makeText(SynchronizationActivity.this, R.string.une_erreur_est_survenue_en_recopiant, Toast.LENGTH_LONG).show();

                                    }
                                }
                            });

                        }
                    });
        }

    }

    /**
     * Logs each entry in the directory with its name, modification date and size; it has no other
     * effect.
     */
    private void debugListFile(String pathDir) {

        Log.d(TAG, "___________________________");
        Log.d(TAG, "Listing de " + pathDir);


        File f = new File(pathDir);

        File file[] = f.listFiles();


        Log.d("Files", "Size: " + file.length);

        for (int i = 0; i < file.length; i++) {

            Log.d("Files", "FileName:" + file[i].getName() + ", info :" + new Date(file[i].lastModified()).toLocaleString() + " - " + file[i].length());
        }

    }

    /**
     * Étape intermédiaire qui vérifie si la machine possède déjà un nom.
     * Sinon propose de le saisir
     */
    private void copyDbToDrive(final Date LastModifiedTime) {

        // Nothing happens without a folder id.
        if (syncFolderDriveId != null) {

            // The name prompt appears only until a device name has been saved; after that the
            // upload goes straight on.
            if (biblioTekSharePrefences.getSyncDeviceName(this) == null) {
                AlertDialog.Builder alert = new AlertDialog.Builder(SynchronizationActivity.this);

                final EditText edittext = new EditText(SynchronizationActivity.this);
                alert.setMessage(R.string.saisissez_un_nom_de_device);
                alert.setTitle(R.string.nom_du_device);

                // Pre-fills the field with the device model, which the user can change.
                edittext.setText(Build.MODEL);
                alert.setView(edittext);

                alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        String YouEditTextValue = edittext.getText().toString();

                        // The saved name is used as the uploaded file's description and shown by
                        // getLocalFileInfo from then on.
                        biblioTekSharePrefences.setSyncDeviceName(SynchronizationActivity.this, YouEditTextValue);

                        // Passes along the same timestamp taken when the upload was launched.
                        continueCopyDbToDrive(LastModifiedTime);
                    }
                });

                alert.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancelling closes the progress dialog; nothing has been changed on Drive
                        // at this point.
                        finishTask();
                        Toast.makeText(SynchronizationActivity.this, R.string.transfert_annule, Toast.LENGTH_SHORT).show();
                    }
                });

                alert.show();

            } else {
                continueCopyDbToDrive(LastModifiedTime);
            }
        }
    }


    private void continueCopyDbToDrive(final Date lastModifiedTime) {

        // When an earlier copy exists it is trashed first, and the new file is written only after
        // the trash succeeds. Because searches skip trashed items, the folder keeps at most one
        // visible file with the sync title from this path.
        if (syncFileDriveId != null) {

            DriveFile oldFile = Drive.DriveApi.getFile(googleApiClient, syncFileDriveId);

            oldFile.trash(googleApiClient).setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() {
                @Override
                public void onResult(com.google.android.gms.common.api.Status status) {

                    if (status.isSuccess()) {

                        // A failed trash stops the upload before anything is written.
                        transfertDbToDrive(lastModifiedTime);

                    } else {

                        finishTask();
                        Toast.makeText(SynchronizationActivity.this, R.string.une_erreur_est_survenue_en_accedant, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {

            // With no earlier copy there is nothing to trash.
            transfertDbToDrive(lastModifiedTime);
        }

    }

    /**
     * Création ET remplissage du fichier
     */
    private void transfertDbToDrive(final Date LastModifiedTime) {

        // Contents are requested first and filled on a separate thread, which keeps reading the
        // database file off the main thread. The file is created in the folder only after the
        // contents are written.
        Drive.DriveApi.newDriveContents(googleApiClient)
                .setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                    @Override
                    public void onResult(DriveApi.DriveContentsResult result) {

                        if (!result.getStatus().isSuccess()) {
                            Log.e(TAG, "La création du fichier a échoué");
                            finishTask();
                            Toast.makeText(SynchronizationActivity.this, R.string.une_erreur_est_survenue_en_accedant, Toast.LENGTH_LONG).show();

                        } else {

                            final DriveContents driveContents = result.getDriveContents();

                            Thread thread = new Thread() {
                                @Override
                                public void run() {

                                    try {

                                        // Writes go into the new contents' stream; no Drive file
                                        // exists until createFile below.
                                        final OutputStream outputStream = driveContents.getOutputStream();

                                        File inputFile = getDatabasePath(DbManager.DbName);

                                        FileInputStream inputStream = new FileInputStream(inputFile);

                                        byte[] buffer = new byte[1024];
                                        int i;

                                        // The same 1024-byte copy loop as the download, from the
                                        // local file into the Drive contents.
                                        while (true) {
                                            i = inputStream.read(buffer);
                                            if (i == -1) {
                                                break;
                                            }
                                            outputStream.write(buffer, 0, i);
                                        }
                                        outputStream.flush();
                                        inputStream.close();
                                        outputStream.close();

                                    } catch (IOException e) {
                                        Log.e(TAG, e.getMessage());
                                        // Failed contents are discarded so they are never
                                        // committed as a file.
                                        driveContents.discard(googleApiClient);
                                        // The old copy may already be trashed, so the file is
                                        // looked up again.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                finishTask();
                                                Toast.makeText(SynchronizationActivity.this, R.string.une_erreur_est_survenue_en_recopiant, Toast.LENGTH_LONG).show();
                                                getSyncFile();
                                            }
                                        });
                                        return;
                                    }

                                    // Must match the MIME type getSyncFile searches for, or the
                                    // next search would not find this file.
                                    final String mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension("db");

                                    String description = biblioTekSharePrefences.getSyncDeviceName(SynchronizationActivity.this);

                                    // Falls back to the model name when no device name is saved,
                                    // as getLocalFileInfo does.
                                    if (description == null) {
                                        description = Build.MODEL;
                                    }

                                    // The title matches SYNCFILE_NAME for later searches, and the
                                    // description carries the device name that getFileDriveInfo
                                    // shows.
                                    MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
                                            .setTitle(SYNCFILE_NAME)
                                            .setDescription(description)
                                            .setMimeType(mime).setStarred(true)
                                            .build();

                                    // createFile commits the filled contents as a new file in the
                                    // sync folder.
                                    syncFolderDriveId.asDriveFolder()
                                            .createFile(googleApiClient, metadataChangeSet, driveContents)
                                            .setResultCallback(new ResultCallback<DriveFolder.DriveFileResult>() {
                                                @Override
                                                public void onResult(DriveFolder.DriveFileResult driveFileResult) {

                                                    // The dialog closes whether or not the creation
                                                    // worked; a failure is only logged.
                                                    finishTask();

                                                    if (!driveFileResult.getStatus().isSuccess()) {
                                                        Log.e(TAG, "Le remplissage du fichier a échoué");

                                                    } else {
                                                        // Records the launch time only after the new file
                                                        // exists on Drive.
                                                        biblioTekSharePrefences.setLastModifiedTime(SynchronizationActivity.this, LastModifiedTime.getTime());
                                                        Log.d(TAG, "La création du fichier est terminée !!!");
                                                        // Searches again so that syncFileDriveId points at
                                                        // the new file and the remote details are updated.
                                                        getSyncFile();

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

    /**
     * The Date is taken at click time and passed through copyDbToDrive, continueCopyDbToDrive and
     * transfertDbToDrive until it is stored.
     */
    private void launchCopyDbToDrive() {

        startTask(getString(R.string.synchronisation), getString(R.string.transfert_en_cours));

        copyDbToDrive(new Date());

    }

    /**
     * Shows the progress dialog before the download; copyDriveToDb closes it on every failure it
     * handles and on success.
     */
    private void launchCopyDriveToDb() {

        startTask(getString(R.string.synchronisation), getString(R.string.transfert_en_cours));

        copyDriveToDb(new Date());
    }


    /**
     * Dismisses any current dialog first, so two operations never stack dialogs. The new dialog is
     * indeterminate and cannot be cancelled, so it stays until a callback calls finishTask.
     */
    private void startTask(String title, String message) {

        finishTask();

        progressDialog = new ProgressDialog(SynchronizationActivity.this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(title);
        if (message != null) {
            progressDialog.setMessage(message);
        }

        progressDialog.show();

    }

    /**
     * Can be called when no dialog is showing; it then does nothing. The field keeps its reference
     * after dismissal.
     */
    private void finishTask() {
        if (progressDialog != null && (progressDialog.isShowing())) {
            progressDialog.dismiss();
        }
    }

    /**
     * Result contract for findAll: onCallback receives the matching id, or null when nothing
     * matched; onError runs only when the query itself fails.
     */
    public interface DriveRequestCallBack {

        void onCallback(DriveId drive);

        void onError();
    }


}
