/*
 * Starts a local web stub and points the app at it through the zaltaRio.webBase property. It then
 * launches the activity found for the launcher intent and prints its action bar title, drawer
 * entries and listed book titles. If the first screen shows a plain alert dialog, it presses the
 * positive button and waits until Book.Size and Book.FTSSize both reach seven, or until time runs
 * out. Then it prints the screen again. The stub and the property are cleared at the end.
 */
package zaltario.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valvatia.zaltaRio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import zaltario.common.entity.Book;
import zaltario.webstub.WebStub;

/**
 * The host's part of starting the app (README's start command, not a test): Robolectric creates the
 * Application named in the manifest; this resolves the MAIN/LAUNCHER intent, takes that activity
 * through create, start and resume, and prints what its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back from the server
        // address.
        HttpServer web = WebStub.start(0);
        System.setProperty("zaltaRio.webBase", "http://127.0.0.1:" + web.getAddress().getPort());
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher activity is resolved at run time, so this does not name a specific activity
        // class.
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        System.out.println("Launcher activity: " + info.activityInfo.name);
        // asSubclass fails at once if the resolved class is not an Activity.
        Activity home = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        // Runs the work posted during setup before the first print.
        ShadowLooper.idleMainLooper();
        print(home);

        AlertDialog examples = null;
        // Every shown dialog is checked and the last match wins. ProgressDialog is excluded
        // because it is itself an AlertDialog.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && !(shown instanceof ProgressDialog) && shown.isShowing()) {
                examples = (AlertDialog) shown;
            }
        }
        if (examples != null) {
            System.out.println("Dialog: " + app.getString(R.string.voulez_vous_ajouter_exemple) + " -> "
                    + app.getString(R.string.oui));
            examples.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // At most 600 rounds of 100 ms, about a minute. Each round idles the main looper so
            // that posts from background work can finish. If the counts never reach seven, the
            // screen is printed anyway.
            for (int i = 0; i < 600 && (Book.Size(app) < 7 || Book.FTSSize(app) < 7); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(100);
            }
            ShadowLooper.idleMainLooper();
            print(home);
        }
        // A delay of 0 stops the server at once.
        web.stop(0);
        System.clearProperty("zaltaRio.webBase");
    }

    private static void print(Activity home) {
        CharSequence title = ((ActionBarActivity) home).getSupportActionBar().getTitle();
        System.out.println("Action bar title: " + (title != null ? title : home.getTitle()));
        System.out.println("Drawer:");
        // The drawer is taken to be the parent of the menu_addBook entry. Only its TextView
        // children are printed.
        ViewGroup drawer = (ViewGroup) home.findViewById(R.id.menu_addBook).getParent();
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View entry = drawer.getChildAt(i);
            if (entry instanceof TextView) {
                TextView text = (TextView) entry;
                // An entry counts as greyed only when its text colour is exactly Color.GRAY.
                boolean greyed = text.getCurrentTextColor() == Color.GRAY;
                System.out.println("  " + text.getText() + (greyed ? "  (greyed)" : ""));
            }
        }
        AbsListView list = findList(home.findViewById(R.id.contentFragment));
        // With no list, or a list that has no adapter yet, the count is 0.
        int count = list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount();
        System.out.println("Books (" + count + "):");
        for (int i = 0; i < count; i++) {
            System.out.println("  " + ((Book) list.getAdapter().getItem(i)).title);
        }
    }

    /**
     * Depth-first search that returns the first AbsListView it meets, or null if there is none.
     */
    private static AbsListView findList(View view) {
        if (view instanceof AbsListView) {
            return (AbsListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AbsListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
