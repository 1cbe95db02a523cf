package zaltario.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import zaltario.common.UI.activity.HomeActivity;
import zaltario.common.entity.Author;
import zaltario.common.entity.Book;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void homeShowsSavedBooks() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Book book = new Book(context);
        book.title = "Le Horla";
        book.isbn = "9782070360000";
        book.authors = new ArrayList<Author>();
        book.authors.add(new Author(context, "Guy de Maupassant"));
        book.Save(context);

        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        HomeActivity home = (HomeActivity) Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();

        ListView list = (ListView) home.findViewById(com.valvatia.zaltaRio.R.id.fragment_book_list__list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Le Horla", ((Book) list.getAdapter().getItem(0)).title);
    }
}
