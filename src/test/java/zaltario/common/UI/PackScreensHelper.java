package zaltario.common.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import zaltario.common.UI.activity.HomeActivity;
import zaltario.common.entity.Author;
import zaltario.common.entity.Book;

/** Shared steps of the sync, purchase, settings, help, about and share tests. */
final class PackScreensHelper {

    private PackScreensHelper() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static Book saveBook(String title, String author) {
        Book book = new Book(context());
        book.title = title;
        book.authors = new ArrayList<Author>();
        book.authors.add(new Author(context(), author));
        book.Save(context());
        return book;
    }

    static HomeActivity startHome() {
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();
        return home;
    }

    /** Clicks a view of the activity and returns the intent it started, or null. */
    static Intent click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the screen that the drawer entry opens. */
    static <T extends Activity> T openFromDrawer(HomeActivity home, int entryId, Class<T> screen) {
        Intent intent = click(home, entryId);
        assertStarted(screen, intent);
        T started = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return started;
    }

    static void assertStarted(Class<?> screen, Intent intent) {
        assertNotNull(screen.getSimpleName() + " was not started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** Idles the main looper until the condition holds; background tasks post back to it. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }
}
