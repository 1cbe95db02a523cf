/*
 * Covers CSV import and export, deletion of an import batch, and the migration handshake between
 * the lite and deluxe screens, all driven through the activities. The @Before step records
 * "packmulti01" for every test. book and saved build books with authors, subjects and default
 * values. runImport drives ImportationActivity and keeps the confirmation dialog text in
 * confirmation. exportTo drives ExportActivity and returns the CSV written to external storage.
 * write creates input files there, and describeAll flattens every stored book so a round trip can
 * be compared field by field.
 */
package zaltario.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zaltario.common.AppScreens.answer;
import static zaltario.common.AppScreens.bookList;
import static zaltario.common.AppScreens.choose;
import static zaltario.common.AppScreens.context;
import static zaltario.common.AppScreens.longPress;
import static zaltario.common.AppScreens.openFromDrawer;
import static zaltario.common.AppScreens.recordPack;
import static zaltario.common.AppScreens.startHome;
import static zaltario.common.AppScreens.text;
import static zaltario.common.AppScreens.waitFor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.valvatia.zaltaRio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import zaltario.common.UI.activity.ExportActivity;
import zaltario.common.UI.activity.HomeActivity;
import zaltario.common.UI.activity.ImportationActivity;
import zaltario.common.UI.activity.ImportationListActivity;
import zaltario.common.UI.activity.MigrateToDeluxeVersion;
import zaltario.common.database.DbManager;
import zaltario.common.entity.Author;
import zaltario.common.entity.Book;
import zaltario.common.entity.Filter;
import zaltario.common.entity.Subject;
import zaltario.common.entity.Utils;

@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {

    /**
     * Set by runImport from the confirmation dialog's text and read by the test that follows the
     * import.
     */
    private String confirmation;

    @Before
    public void recordMultiPack() {
        recordPack("packmulti01");
    }

    @Test
    public void importFromDownloadsSkipsDuplicatesAndUpdatesById() throws Exception {
        // ISBN 111 is what makes the first CSV line a duplicate.
        Book kept = saved("Ancien titre", "111", "Zola", null);
        // The header repeats AUTEUR, so one line can carry two authors. The first line duplicates
        // ISBN 111, the second is new and dated, and the third uses kept's id so it updates that
        // book.
        write("lot.csv", "ID;TITRE;AUTEUR;AUTEUR;SUJET;ISBN;DATE_AJOUT;",
                "-1;Doublon;X;;S;111;;",
                "-1;Nouveau;Hugo;Dumas;Roman;222;15/03/2021 10:30;",
                kept.id + ";Titre mis a jour;Zola;;Roman;333;;");

        // Duplicates are skipped and the report is sent by mail.
        Activity screen = runImport(startHome(), "lot.csv", "Lot1", true, true);

        assertEquals(context().getString(R.string.lancer_importation) + "...", ShadowToast.getTextOfLatestToast());
        // Three lines were read, the duplicate included, even though only two books are stored.
        assertTrue(confirmation, confirmation.startsWith(context().getString(R.string.nombre_livre_importes) + "3"));
        // The duplicate is skipped and the third line updates kept, so only Nouveau is added.
        assertEquals(2, Book.Size(context()));
        assertEquals("Titre mis a jour", new Book(context(), kept.id).title);
        Book added = byIsbn("222");
        assertEquals("Nouveau|Hugo,Dumas|Roman|Lot1", added.title + "|" + names(added.authors) + "|"
                + names(added.subjects) + "|" + added.Importation);
        // DATE_AJOUT is read with dd/MM/yyyy HH:mm.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse("15/03/2021 10:30"), added.DateCreation);
        // The started activity is a chooser whose EXTRA_INTENT is the send intent carrying the
        // report text.
        String report = shadowOf(screen).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getStringExtra(Intent.EXTRA_TEXT);
        // The report counts the one skipped duplicate.
        assertTrue(report, report.contains(context().getString(R.string.nombre_doublons_trouves) + "1"));
    }

    @Test
    public void exportOfAFilterIsMailedAndExportAllImportsBackTheSameBooks() throws Exception {
        // This pack is recorded on top of the @Before one for this test only.
        recordPack("packfilterandsort01");
        // The semicolon in the title tests escaping in the semicolon-separated file.
        Book first = book("Vol 1; le debut", "9781", "Anne Bronte", "SF");
        first.subjects.add(new Subject(context(), "Space"));
        first.authors.add(new Author(context(), "Emily Bronte"));
        first.user = "Marie";
        first.Note = 4;
        first.publisher = "Folio";
        first.publishedDate = "1999";
        first.Serie = "Saga";
        first.SerieOrder = 2;
        first.Storage = "Salon";
        first.Format = 2;
        first.Annotation = "Prete; rendu";
        first.summary = "Un resume";
        first.gotFlag = Book.GotFlagValue.I_LEND_IT_TO_SOMEONE;
        first.readFlag = Book.ReadFlagValue.I_MUST_READ_IT_AGAIN;
        first.DateCreation = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2020-02-03 04:05");
        // Every exportable field is set so the round trip below compares all of them.
        first.Save(context());
        Book other = book("Autre", "9782", "Camus", "Roman");
        // Sharing first's date keeps both books' DateCreation fixed across the round trip.
        other.DateCreation = first.DateCreation;
        other.Save(context());
        Filter serie = new Filter(context());
        serie.Name = "Saga";
        serie.bySerie = "Saga";
        // A filter on the Saga series, which only the first book matches.
        serie.Save(context());

        HomeActivity home = startHome();
        ExportActivity export = openFromDrawer(home, R.id.menu_export, ExportActivity.class);
        Spinner filters = (Spinner) export.findViewById(R.id.export_filter);
        // Position 1 is the Saga filter; position 0, used below, exports all books.
        filters.setSelection(1);
        ShadowLooper.idleMainLooper();
        File mailed = exportTo(export, "saga", true);
        List<String> lines = Files.readAllLines(mailed.toPath());
        // A header line plus the one book the filter keeps.
        assertEquals(2, lines.size());
        // The title's semicolon is written as "&#", and each author and subject gets its own
        // column.
        assertTrue(lines.get(1), lines.get(1).startsWith("Vol 1&# le debut;Anne Bronte;Emily Bronte;SF;Space;Marie;4;"));
        Intent mail = shadowOf(export).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail attaches the exported file by its file URI.
        assertEquals("file://" + mailed.getAbsolutePath(), mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // All books, on a device without a mail app: both screens say so and still do their job.
        List<String> before = describeAll();
        String noMailApp = context().getString(R.string.aucune_application_trouvee_pour_envoi_mail);
        // With activity checking on, starting an intent that no activity resolves fails, so no
        // mail app can be found.
        shadowOf(context()).checkActivities(true);
        filters.setSelection(0);
        ShadowLooper.idleMainLooper();
        exportTo(export, "tout", true);
        assertEquals(noMailApp, ShadowToast.getTextOfLatestToast());
        // The import then starts from an empty database, so the books stored afterwards come only
        // from tout.csv.
        context().deleteDatabase(DbManager.DbName);
        // Duplicate skipping is off and mail is on, so the import must still finish after the mail
        // fails.
        runImport(startHome(), "tout.csv", "Retour", false, true);
        assertEquals(noMailApp, ShadowToast.getTextOfLatestToast());
        // Every field listed by describeAll must survive the export and the import.
        assertEquals(before, describeAll());
    }

    @Test
    public void deletingAnImportRemovesOnlyItsBooks() {
        for (String title : new String[] {"A", "B", "C"}) {
            Book book = book(title, title, "X", null);
            // B has no Importation, so only A and C belong to the "Lot" batch.
            book.Importation = title.equals("B") ? null : "Lot";
            book.Save(context());
        }

        ImportationListActivity list = openFromDrawer(startHome(), R.id.menu_import_export_autres, ImportationListActivity.class);
        ListView view = (ListView) list.findViewById(R.id.importationLog_List);
        // The looper must run before the list rows exist.
        ShadowLooper.idleMainLooper();
        View row = view.getChildAt(0);
        assertEquals("Lot", text(row, R.id.importation_item_Name));
        // The batch row counts its two books.
        assertEquals(context().getString(R.string.nombre_livre_from_import) + "2", text(row, R.id.importation_item_Description));
        longPress(view, 0);
        answer(DialogInterface.BUTTON_POSITIVE);

        // Only the batch's books go; B remains.
        assertEquals(1, Book.Size(context()));
        assertEquals("B", Book.GetByFilterOptimise(context(), null, null, true).get(0).title);
        // The emptied batch also disappears from the list.
        assertEquals(0, view.getAdapter().getCount());
    }

    @Test
    public void migrationRequestExportsBooksThatTheDeluxeSideImports() throws Exception {
        // One saved book gives the lite side something to export.
        saved("Lite", "77", "Verne", "Aventure");
        Intent ask = new Intent("com.valvatia.zaltaRio.MIGRATION");
        ActivityController<MigrateToDeluxeVersion> lite = Robolectric.buildActivity(MigrateToDeluxeVersion.class, ask);
        // Installed apps are signed: the lite side answers callers signed like itself.
        shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName()).signatures =
                new Signature[] {new Signature("0a0b")};
        // Calling from the same package lets the lite screen compare the caller's signatures with
        // its own.
        shadowOf(lite.get()).setCallingPackage(context().getPackageName());
        // setup runs the screen's creation, which exports and sets the result before anything else
        // is called.
        lite.setup();
        Intent answer = shadowOf(lite.get()).getResultIntent();
        // The result names the exported file in its "FILE" extra.
        assertNotNull(answer.getStringExtra("FILE"));

        // The deluxe side then starts from an empty database, so the only book afterwards is the
        // migrated one.
        context().deleteDatabase(DbManager.DbName);
        HomeActivity home = startHome();
        // The deluxe build asks from HomeActivity.launchMigrateFromLite; this build is the lite one.
        Method launch = HomeActivity.class.getDeclaredMethod("launchMigrateFromLite");
        // The method is private, so it is called through reflection.
        launch.setAccessible(true);
        launch.invoke(home);
        // The request must be started for a result, since the answer comes back through
        // receiveResult.
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        // The request must resolve to the lite migration screen built above.
        assertEquals(lite.get().getComponentName(), context().getPackageManager().resolveActivity(request, 0)
                .activityInfo.getComponentName());
        // AsyncTask work then runs inline, so the import is done once the looper is idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, answer);
        // Lets the result handling and the list refresh run.
        ShadowLooper.idleMainLooper();

        assertEquals(1, bookList(home).getAdapter().getCount());
        Book back = byIsbn("77");
        // Migrated books carry the free-version import label as their Importation.
        assertEquals("Lite|Verne|" + context().getString(R.string.importation_des_donnes_free),
                back.title + "|" + names(back.authors) + "|" + back.Importation);
    }

    // --- helpers

    private Book saved(String title, String isbn, String author, String subject) {
        // Saves the book built by book so it gets an id.
        Book book = book(title, isbn, author, subject);
        book.Save(context());
        return book;
    }

    private Book book(String title, String isbn, String author, String subject) {
        Book book = new Book(context());
        book.title = title;
        book.isbn = isbn;
        book.authors.add(new Author(context(), author));
        if (subject != null) book.subjects.add(new Subject(context(), subject));
        // Fills the fields the caller did not set with the book's default values.
        book.ForceDefaultValues(context());
        return book;
    }

    private Activity runImport(HomeActivity home, String file, String name, boolean noDoubles, boolean mail)
            throws Exception {
        ImportationActivity screen = openFromDrawer(home, R.id.menu_import, ImportationActivity.class);
        // Picks the CSV by its file name in the spinner.
        choose((Spinner) screen.findViewById(R.id.import_importfile), file);
        ((EditText) screen.findViewById(R.id.import_importname)).setText(name);
        ((CheckBox) screen.findViewById(R.id.import_noDoublons)).setChecked(noDoubles);
        ((CheckBox) screen.findViewById(R.id.import_sendbymail)).setChecked(mail);
        screen.findViewById(R.id.import_launch).performClick();
        // Running the looper shows the confirmation dialog that answer then accepts.
        ShadowLooper.idleMainLooper();
        // answer returns the dialog's text, which the tests check for counts.
        confirmation = answer(DialogInterface.BUTTON_POSITIVE);
        // The screen finishes when the import ends, so waiting for isFinishing waits for the whole
        // import.
        waitFor("the import", screen::isFinishing);
        assertTrue(screen.isFinishing());
        return screen;
    }

    private File exportTo(ExportActivity export, String name, boolean mail) {
        ((EditText) export.findViewById(R.id.export_exportfile)).setText(name);
        ((CheckBox) export.findViewById(R.id.export_sendbymail)).setChecked(mail);
        export.findViewById(R.id.export_launch).performClick();
        ShadowLooper.idleMainLooper();
        // Export writes name + ".csv" in external storage, e.g. "saga" becomes saga.csv.
        File file = new File(Utils.GetExternalStorageDirectory(), name + ".csv");
        assertTrue(file.exists());
        return file;
    }

    private void write(String name, String... lines) throws Exception {
        File dir = Utils.GetExternalStorageDirectory();
        // The folder may not exist yet in a fresh test environment.
        dir.mkdirs();
        try (FileWriter out = new FileWriter(new File(dir, name))) {
            // Lines are joined with \n, and a final \n ends the last line too.
            out.write(String.join("\n", lines) + "\n");
        }
    }

    private Book byIsbn(String isbn) {
        for (Book book : Book.GetByFilterOptimise(context(), null, null, true)) {
            // The match is reloaded by id, and that reloaded book is what callers assert on.
            if (isbn.equals(book.isbn)) return new Book(context(), book.id);
        }
        // Fails the test with the ISBN that was not found.
        throw new AssertionError("no book " + isbn);
    }

    private List<String> describeAll() {
        List<String> out = new ArrayList<String>();
        for (Book b : Book.GetByFilterOptimise(context(), null, null, true)) {
            // Each book is reloaded by id before its fields are read.
            b = new Book(context(), b.id);
            // One line per book, fields joined with |, with the date as epoch milliseconds so
            // equal times compare equal.
            out.add(b.title + "|" + names(b.authors) + "|" + names(b.subjects) + "|" + b.user + "|" + b.Note + "|"
                    + b.isbn + "|" + b.publisher + "|" + b.publishedDate + "|" + b.CoverPath + "|" + b.Serie + "|"
                    + b.SerieOrder + "|" + b.Storage + "|" + b.Format + "|" + b.Annotation + "|" + b.gotFlag + "|"
                    + b.readFlag + "|" + b.DateCreation.getTime() + "|" + b.summary);
        }
        return out;
    }

    private static String names(List<?> items) {
        StringBuilder out = new StringBuilder();
        for (Object item : items) {
            // Joins names with commas, e.g. Hugo and Dumas give "Hugo,Dumas"; any item that is not
            // an Author is cast to Subject.
            out.append(out.length() > 0 ? "," : "").append(item instanceof Author ? ((Author) item).name : ((Subject) item).name);
        }
        return out.toString();
    }
}
