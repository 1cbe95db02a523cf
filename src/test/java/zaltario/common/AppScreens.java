package zaltario.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valvatia.zaltaRio.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import zaltario.common.UI.activity.HomeActivity;
import zaltario.common.entity.Author;
import zaltario.common.entity.Book;
import zaltario.common.entity.biblioTekSharePrefences;
import zaltario.webstub.WebStub;

/** Steps the tests share: starting the app's screens the way it does, saving books, dialogs, waits. */
public final class AppScreens {

    private AppScreens() {
    }

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Records a pack the way the app does after its purchase. */
    public static void recordPack(String sku) {
        biblioTekSharePrefences.setBillingCheck(context(), sku, System.currentTimeMillis());
    }

    public static Book saveBook(String title, String author) {
        Book book = new Book(context());
        book.title = title;
        book.authors.add(new Author(context(), author));
        book.Save(context());
        return book;
    }

    public static HttpServer startWebStub() throws IOException {
        HttpServer stub = WebStub.start(0);
        System.setProperty("zaltaRio.webBase", "http://127.0.0.1:" + stub.getAddress().getPort());
        return stub;
    }

    public static void stopWebStub(HttpServer stub) {
        System.clearProperty("zaltaRio.webBase");
        stub.stop(0);
    }

    /** HomeActivity from the launcher intent. */
    public static ActivityController<HomeActivity> launchHome() {
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, launcher).setup();
        ShadowLooper.idleMainLooper();
        return home;
    }

    public static HomeActivity startHome() {
        return launchHome().get();
    }

    public static ListView bookList(Activity home) {
        return (ListView) home.findViewById(R.id.fragment_book_list__list);
    }

    /** Titles the list or grid shows, in its order. */
    public static List<String> titles(AbsListView list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((Book) list.getAdapter().getItem(i)).title);
        }
        return out;
    }

    public static void tapRow(AbsListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    public static void longPress(AbsListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        ShadowLooper.idleMainLooper();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Clicks a view of the activity and returns the intent it started, or null. */
    public static Intent click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    public static void assertStarted(Class<?> screen, Intent intent) {
        assertNotNull(screen.getSimpleName() + " was not started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** Builds the screen the intent starts, checking its class. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertStarted(screen, intent);
        T started = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return started;
    }

    /** Builds the screen that from has just started. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        return open(screen, shadowOf(from).getNextStartedActivity());
    }

    /** Starts the screen that the drawer entry opens. */
    public static <T extends Activity> T openFromDrawer(HomeActivity home, int entryId, Class<T> screen) {
        return open(screen, click(home, entryId));
    }

    /** Hands the caller the result the finished screen set. */
    public static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Selects the item whose text is label, as a user's pick does. */
    public static void choose(Spinner spinner, String label) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).toString().equals(label)) {
                spinner.setSelection(i);
            }
        }
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    public static String dialogMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Clicks a button of the latest alert dialog; returns the message it showed. */
    public static String answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = dialogMessage();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return message;
    }

    /** Idles the main looper until the condition holds; background tasks post back to it. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }
}
