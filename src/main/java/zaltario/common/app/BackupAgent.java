package zaltario.common.app;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.util.Log;

import java.io.File;

import zaltario.common.database.DbManager;

public class BackupAgent extends BackupAgentHelper {

	
	// A key to uniquely identify the set of backup data
    static final String FILES_BACKUP_KEY = "dbs";

    
    // Allocate a helper and add it to the backup agent
    @Override
    public void onCreate() {
        // FileBackupHelper resolves this name against getFilesDir(), which is overridden below to
        // return the database folder. The helper therefore backs up the SQLite file itself.
        FileBackupHelper dbs = new FileBackupHelper(this, DbManager.DbName);
        addHelper(FILES_BACKUP_KEY, dbs);
    }    
    
    

    // The backed up files are resolved against the database directory
    @Override
    public File getFilesDir() {
        Log.d("BackupAgent", "_____________________________________________");
   	    Log.d("BackupAgent", "____________Ask to backup DB_____________");
   	    Log.d("BackupAgent", "_____________________________________________");
   	      
        File path = getDatabasePath(DbManager.DbName);
        Log.d("BackupAgent", "File_____________________________________________" + path.getParentFile());
        return path.getParentFile();
      }

}
