package zaltario.common.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.valvatia.zaltaRio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import zaltario.common.UI.activity.HomeActivity;
import zaltario.common.entity.Author;
import zaltario.common.entity.Book;
import zaltario.common.entity.Subject;
import zaltario.webstub.WebStub;

@RunWith(RobolectricTestRunner.class)
public class SearchExamplesPurgeTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private HomeActivity startHome() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();
        return home;
    }

    private Book saveBook(String title, String author, String isbn, String summary, String annotation) {
        Book book = new Book(context);
        book.title = title;
        book.isbn = isbn;
        book.summary = summary;
        book.Annotation = annotation;
        book.authors.add(new Author(context, author));
        book.subjects.add(new Subject(context, "Roman"));
        book.Save(context);
        return book;
    }

    private List<String> shownTitles(HomeActivity home) {
        ListAdapter adapter = ((ListView) home.findViewById(R.id.fragment_book_list__list)).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((Book) adapter.getItem(i)).title);
        }
        return titles;
    }

    private List<String> search(HomeActivity home, String term) {
        shadowOf(home).clickMenuItem(40);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editSearchText)).setText(term);
        dialog.findViewById(R.id.editSearchOk).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        return shownTitles(home);
    }

    @Test
    public void searchFromActionBarShowsMatchingBooks() {
        saveBook("Verne, une vie", "Jean Dupont", "9780000000011", "Biographie", "");
        saveBook("Le Tour du monde en 80 jours", "Jules Verne", "9780000000028", "Phileas Fogg", "");
        saveBook("Les Enfants du capitaine Grant", "Inconnu", "9780000000035", "Un roman de Verne", "");
        saveBook("Le Rayon vert", "Anonyme", "9780000000042", "Un roman", "Lu à Verneuil");
        saveBook("Le Horla", "Guy de Maupassant", "9782253004080", "Un journal", "");
        HomeActivity home = startHome();

        List<String> found = search(home, "Verne");
        assertEquals(4, found.size());
        assertTrue(found.contains("Verne, une vie"));
        assertTrue(found.contains("Le Tour du monde en 80 jours"));
        assertTrue(found.contains("Les Enfants du capitaine Grant"));
        assertTrue(found.contains("Le Rayon vert"));

        found = search(home, "2253004");
        assertEquals(1, found.size());
        assertEquals("Le Horla", found.get(0));
    }

    private void acceptExamples(HomeActivity home, int expected) throws InterruptedException {
        String title = context.getString(R.string.voulez_vous_ajouter_exemple);
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (title.equals(String.valueOf(shadowOf(shown).getTitle()))) {
                ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        for (int i = 0; i < 400 && (Book.FTSSize(context) < expected || shownTitles(home).size() < expected); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(expected, Book.Size(context));
        assertEquals(expected, Book.FTSSize(context));
        assertEquals(expected, shownTitles(home).size());
    }

    @Test
    public void englishExamplesOnEmptyLibrary() throws Exception {
        HttpServer stub = WebStub.start(0);
        System.setProperty("zaltaRio.webBase", "http://127.0.0.1:" + stub.getAddress().getPort());
        try {
            HomeActivity home = startHome();
            acceptExamples(home, 7);
            assertTrue(shownTitles(home).contains("The Goldfinch"));
        } finally {
            System.clearProperty("zaltaRio.webBase");
            stub.stop(0);
        }
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void frenchExamplesWhenCountryIsFrance() throws Exception {
        HomeActivity home = startHome();
        acceptExamples(home, 6);
        assertTrue(shownTitles(home).contains("Le Petit Prince"));
    }

    @Test
    public void purgeFromDrawerDeletesAuthorsAndSubjectsWithoutBooks() {
        saveBook("Le Horla", "Guy de Maupassant", "9782253004080", "Un journal", "");
        new Author(context, "Auteur orphelin").Save(context);
        new Subject(context, "Sujet orphelin").Save(context);
        HomeActivity home = startHome();
        assertTrue(Author.GetAllName(context).contains("Auteur orphelin"));

        home.findViewById(R.id.menu_recuperation_purgeDb).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, Author.GetAllName(context).size());
        assertEquals("Guy de Maupassant", Author.GetAllName(context).get(0));
        assertEquals(1, Subject.GetAllName(context).size());
        assertEquals("Roman", Subject.GetAllName(context).get(0));
    }
}
