package zaltario.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zaltario.common.AppScreens.context;

import android.app.backup.BackupManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import zaltario.common.app.BackupAgent;
import zaltario.common.database.DbManager;
import zaltario.common.database.DbQuery;
import zaltario.common.entity.Author;
import zaltario.common.entity.Book;
import zaltario.common.entity.Filter;

@RunWith(RobolectricTestRunner.class)
public class DbUpgradeTest {

    /**
     * The tables of version 1 and what each later version added, read backwards from
     * DbManager.onUpgrade: "version name" heads a table, "version column type" follows it.
     */
    private static final String[][] SCHEMA = {
        {"1 Book", "1 Id INTEGER PRIMARY KEY", "1 Title TEXT", "1 Summary TEXT", "1 Isbn TEXT", "1 Pages TEXT",
            "1 ContentType NUMERIC", "1 Note NUMERIC", "1 User Numeric", "1 iGot BOOLEAN", "7 readItAgain BOOLEAN",
            "10 Importation TEXT", "11 DateCreation Numeric", "12 CoverPath TEXT", "13 proxyAuthors TEXT",
            "13 proxySubjects TEXT", "14 readFlag NUMERIC", "14 gotFlag NUMERIC", "16 publisher TEXT",
            "16 publishedDate TEXT", "16 Storage TEXT", "16 Serie TEXT", "16 SerieOrder INTEGER",
            "16 Annotation TEXT", "17 Format NUMERIC", "21 PretNom TEXT", "25 UniqueID TEXT"},
        {"1 Author", "1 Id INTEGER PRIMARY KEY", "1 Name TEXT", "23 sortName TEXT"},
        {"1 BookAuthors", "1 IdBook NUMERIC", "1 IdAuthor NUMERIC"},
        {"1 BookSubjects", "1 IdBook NUMERIC", "1 IdSubject"},
        {"1 ContentType", "1 Id INTEGER PRIMARY KEY", "1 Name TEXT"},
        {"1 Subject", "1 Id INTEGER PRIMARY KEY", "1 Name TEXT"},
        {"1 Version", "1 Id INTEGER PRIMARY KEY", "1 Name TEXT", "1 DeployDate NUMERIC"},
        {"1 User", "1 Id INTEGER PRIMARY KEY", "1 Name TEXT", "1 IsDefault BOOLEAN"},
        {"1 FILTER", "1 Id INTEGER PRIMARY KEY", "1 Name TEXT", "1 byAuthor TEXT", "1 bySubject TEXT",
            "1 byUser TEXT", "1 byiGot Numeric", "1 byNote Numeric", "1 InMenu BOOLEAN", "8 byReadItAgain Numeric",
            "10 byImportation TEXT", "20 byTitle TEXT", "20 byDateCreation TEXT", "20 byPublisher TEXT",
            "20 byPublishedDate TEXT", "20 byStorage TEXT", "20 bySerie TEXT", "20 byAnnotation TEXT",
            "20 byFormat NUMERIC", "22 byPretNom TEXT"},
        {"15 PersonnalData", "15 Id INTEGER PRIMARY KEY", "15 roBook INTEGER", "15 Extended1 TEXT"},
        {"15 PersonnalProperty", "15 Id INTEGER PRIMARY KEY", "15 Name TEXT", "15 Type TEXT"},
        {"18 SORT", "18 Id INTEGER PRIMARY KEY", "18 Name TEXT", "18 SortValue TEXT", "18 ShowInMenu BOOLEAN"},
        {"19 SHORTCUTS", "19 Id INTEGER PRIMARY KEY", "19 Name TEXT", "19 filterId INTEGER", "19 sortId INTEGER",
            "19 ShortcutOrder INTEGER"},
    };

    @Test
    public void createdAndUpgradedDatabasesMatchAndKeepTheirRows() {
        // The first open creates the database at LAST_VERSION; its columns become the reference
        // for every upgraded copy.
        assertEquals(DbManager.LAST_VERSION, new DbQuery(context()).GetDbVersion());
        Map<String, Set<String>> created = columns();
        // Taken before any upgrade, so dates filled in during an upgrade are at or after it.
        long start = System.currentTimeMillis();

        // Covers versions 1 to LAST_VERSION - 1; the last version itself is the fresh database
        // above.
        for (int version = 1; version < DbManager.LAST_VERSION; version++) {
            // Removing the file makes buildOldDatabase start from nothing instead of adding to the
            // previous round's tables.
            context().deleteDatabase(DbManager.DbName);
            buildOldDatabase(version);

            // Opening through DbQuery on the old file is what runs the upgrade.
            assertEquals(DbManager.LAST_VERSION, new DbQuery(context()).GetDbVersion());
            Map<String, Set<String>> upgraded = columns();
            // Only tables of the fresh database are compared; the message names the version and
            // table, e.g. "v3 book".
            for (String table : created.keySet()) {
                assertEquals("v" + version + " " + table, created.get(table), upgraded.get(table));
            }
            // Id 1 is the row buildOldDatabase inserted for each table.
            Book book = new Book(context(), 1);
            Filter filter = new Filter(context(), 1);
            String at = "from v" + version;
            assertEquals(at, "Vieux livre|Hugo", book.title + "|" + Author.toString(book.authors));
            assertEquals(at, Book.GotFlagValue.I_GOT_IT, book.gotFlag);
            // readItAgain exists from version 7, so the stored 1 is present only for versions 7
            // and up, and that decides the expected read flag.
            assertEquals(at, version < 7 ? Book.ReadFlagValue.I_READ_IT : Book.ReadFlagValue.I_MUST_READ_IT_AGAIN,
                    book.readFlag);
            // DateCreation exists from version 11; before that the upgrade supplies a time at or
            // after start, and from 11 on the stored 1000 ms survives.
            assertTrue(at, version < 11 ? book.DateCreation.getTime() >= start : book.DateCreation.getTime() == 1000);
            assertEquals(at, Book.GotFlagValue.I_GOT_IT, filter.byiGot);
            // byReadItAgain exists only from version 8, so earlier filters are not checked for it.
            if (version >= 8) assertEquals(at, Book.ReadFlagValue.I_MUST_READ_IT_AGAIN, filter.byReadItAgain);
        }
    }

    @Test
    public void savingABookTellsTheBackupManagerAndTheAgentBacksUpTheDatabase() {
        // The manifest must name BackupAgent as the application's backup agent.
        assertEquals(BackupAgent.class.getName(), context().getApplicationInfo().backupAgentName);
        int before = shadowOf(new BackupManager(context())).getDataChangedCount();

        Book book = new Book(context());
        book.title = "Sauvegarde";
        book.Save(context());

        // Book.Save must raise the shadow's data-changed count at least once.
        assertTrue(shadowOf(new BackupManager(context())).getDataChangedCount() > before);
        BackupAgent agent = new BackupAgent();
        // attach gives the agent a context, which it needs before onCreate and getFilesDir.
        agent.attach(context());
        agent.onCreate();
        // The agent's files folder must be the database folder, so a file backup there covers the
        // database.
        assertEquals(context().getDatabasePath(DbManager.DbName), new File(agent.getFilesDir(), DbManager.DbName));
    }

    /** Old-style flags (iGot 1, readItAgain 1) before version 14, the new values after it. */
    private void buildOldDatabase(int version) {
        // Opened directly with SQLiteDatabase, so DbManager's create and upgrade code is not run
        // while the old file is built.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context().getDatabasePath(DbManager.DbName), null);
        for (String[] table : SCHEMA) {
            // Tables added later are skipped, e.g. SORT (18) is absent when building version 17.
            if (since(table[0]) > version) continue;
            ArrayList<String> cols = new ArrayList<String>();
            for (int i = 1; i < table.length; i++) {
                // Drops the version prefix, e.g. "7 readItAgain BOOLEAN" becomes "readItAgain
                // BOOLEAN", and keeps it only if 7 <= version.
                if (since(table[i]) <= version) cols.add(table[i].substring(table[i].indexOf(' ') + 1));
            }
            db.execSQL("CREATE TABLE " + name(table[0]) + " (" + String.join(", ", cols) + ")");
        }
        // The filter's flag codes change at version 14; the book row carries both the old and new
        // flag columns, and insert keeps whichever exist.
        boolean old = version < 14;
        // For version 5, only Id, Title, Isbn and iGot survive, because readItAgain (7),
        // DateCreation (11) and readFlag/gotFlag (14) are absent.
        insert(db, "Book", "Id", 1, "Title", "Vieux livre", "Isbn", "42", "iGot", 1, "readItAgain", 1,
                "DateCreation", 1000L, "readFlag", 13, "gotFlag", 11);
        insert(db, "Author", "Id", 1, "Name", "Hugo");
        insert(db, "BookAuthors", "IdBook", 1, "IdAuthor", 1);
        insert(db, "FILTER", "Id", 1, "Name", "F", "byiGot", old ? 1 : 11, "byReadItAgain", old ? 1 : 13);
        // The user version tells the later DbQuery open which version to upgrade from.
        db.setVersion(version);
        // Closed so the app's helper can open the file afresh.
        db.close();
    }

    /** Inserts the given column/value pairs, leaving out columns the table does not have yet. */
    private void insert(SQLiteDatabase db, String table, Object... pairs) {
        // limit 0 returns no rows, but the cursor still lists the table's columns for the lookups
        // below.
        Cursor existing = db.rawQuery("select * from " + table + " limit 0", null);
        ContentValues row = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            // Pairs run name then value; each value goes in as text, and SQLite's column affinity
            // turns numeric text into numbers where the column is declared numeric.
            if (existing.getColumnIndex((String) pairs[i]) >= 0) row.put((String) pairs[i], pairs[i + 1].toString());
        }
        existing.close();
        // insertOrThrow fails the test on a constraint error instead of returning -1.
        db.insertOrThrow(table, null, row);
    }

    private Map<String, Set<String>> columns() {
        // Reads the database through the app's query class, so the file is the one the app opened
        // or upgraded.
        SQLiteDatabase db = new DbQuery(context()).GetDbR();
        Map<String, Set<String>> out = new TreeMap<String, Set<String>>();
        Cursor c = db.rawQuery("select name from sqlite_master where type = 'table'", null);
        while (c.moveToNext()) {
            // Keys are lowercased, so tables such as FILTER match whatever case each path created
            // them in.
            out.put(c.getString(0).toLowerCase(), columns(db, c.getString(0)));
        }
        c.close();
        db.close();
        return out;
    }

    private static Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> out = new TreeSet<String>();
        Cursor c = db.rawQuery("pragma table_info(" + table + ")", null);
        while (c.moveToNext()) {
            // Lowercasing makes "User Numeric" and "User NUMERIC" compare equal, e.g. "user
            // numeric".
            out.add(c.getString(1).toLowerCase() + " " + c.getString(2).toLowerCase());
        }
        c.close();
        return out;
    }

    private static int since(String entry) {
        // Reads the leading version, e.g. "18 SORT" gives 18.
        return Integer.parseInt(entry.substring(0, entry.indexOf(' ')));
    }

    private static String name(String entry) {
        // Drops the version prefix, e.g. "18 SORT" gives "SORT".
        return entry.substring(entry.indexOf(' ') + 1);
    }
}
