/*
 * Covers the statistics and help settings in the preferences, the help dialog on Home and on the
 * book editor, the About screen's mail and community links, and the share dialog opened from a
 * book. Each test starts Home and reaches its screen through a menu item, the drawer or a button.
 * Screen changes are read back through the shadows' started intents, latest dialog and latest
 * toast.
 */
package zaltario.common.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zaltario.common.AppScreens.bookList;
import static zaltario.common.AppScreens.click;
import static zaltario.common.AppScreens.context;
import static zaltario.common.AppScreens.next;
import static zaltario.common.AppScreens.open;
import static zaltario.common.AppScreens.openFromDrawer;
import static zaltario.common.AppScreens.saveBook;
import static zaltario.common.AppScreens.startHome;
import static zaltario.common.AppScreens.tapRow;
import static zaltario.common.AppScreens.text;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.valvatia.zaltaRio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

import zaltario.common.UI.activity.AboutActivity;
import zaltario.common.UI.activity.BookEditActivity;
import zaltario.common.UI.activity.BookViewActivity;
import zaltario.common.UI.activity.HomeActivity;
import zaltario.common.UI.activity.PreferencesActivity;
import zaltario.common.UI.activity.ShareActivity;
import zaltario.common.entity.biblioTekSharePrefences;

@RunWith(RobolectricTestRunner.class)
public class SettingsHelpAboutShareTest {

    @Test
    public void preferencesShowRefreshedStatsAndKeepHelpSettings() {
        saveBook("Le Horla", "Guy de Maupassant");
        HomeActivity home = startHome();
        // Clicking menu item 20 opens PreferencesActivity, as next() confirms.
        shadowOf(home).clickMenuItem(20);
        PreferencesActivity prefs = next(home, PreferencesActivity.class);
        TextView stats = (TextView) prefs.findViewById(R.id.pref_statDetails);
        // The assertion message prints the statistics text when the count does not match.
        assertTrue(stats.getText().toString(), stats.getText().toString().contains(prefs.getString(R.string.nombre_livre) + " : 1"));

        // A book saved after the screen opened does not show in the statistics until the refresh
        // button is clicked.
        saveBook("Bel-Ami", "Guy de Maupassant");
        prefs.findViewById(R.id.prefRefreshStats).performClick();
        assertTrue(stats.getText().toString().contains(prefs.getString(R.string.nombre_livre) + " : 2"));

        ((Spinner) prefs.findViewById(R.id.pref_helpSize)).setSelection(2);
        ((CheckBox) prefs.findViewById(R.id.pref_showHelp)).setChecked(false);
        ShadowLooper.idleMainLooper();
        assertEquals(16f, biblioTekSharePrefences.getShowSize(context()), 0f);
        assertFalse(biblioTekSharePrefences.getShowHelp(context()));
        assertEquals(View.GONE, prefs.findViewById(R.id.pref_inlineHelp).getVisibility());

        // A new inline help reads the saved settings
        PreferencesActivity again = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        TextView help = (TextView) again.findViewById(R.id.pref_inlineHelp);
        assertEquals(View.GONE, help.getVisibility());
        // The size is stored in scaled pixels, so the view's text size is 16 times scaledDensity,
        // compared with a tolerance of 0.01.
        assertEquals(16f * again.getResources().getDisplayMetrics().scaledDensity, help.getTextSize(), 0.01f);
        assertEquals(2, ((Spinner) again.findViewById(R.id.pref_helpSize)).getSelectedItemPosition());
        assertFalse(((CheckBox) again.findViewById(R.id.pref_showHelp)).isChecked());
    }

    @Test
    public void helpShowsThePageOfHomeAndOfTheBookEditor() throws Exception {
        HomeActivity home = startHome();
        assertHelpPage(home, "homehelp.html");
        // The add-book button's intent is opened as BookEditActivity, which must show its own help
        // page.
        assertHelpPage(open(BookEditActivity.class, click(home, R.id.fragment_quick_action_menu__AddBook)), "bookedithelp.html");
    }

    /**
     * The quick-action menu is expanded with ShowHide before Help is clicked. The help dialog's
     * WebView must load the page's asset URL, and the asset itself is opened to check that its
     * first byte reads as greater than zero.
     */
    private static void assertHelpPage(Activity screen, String page) throws Exception {
        screen.findViewById(R.id.fragment_quick_action_menu__ShowHide).performClick();
        screen.findViewById(R.id.fragment_quick_action_menu__Help).performClick();
        ShadowLooper.idleMainLooper();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        WebView web = (WebView) help.findViewById(R.id.help_webView);
        assertEquals("file:///android_asset/" + page, shadowOf(web).getLastLoadedUrl());
        InputStream in = screen.getAssets().open(page);
        assertTrue(in.read() > 0);
        in.close();
    }

    @Test
    public void aboutShowsNameAndVersionAndHandsMailAndCommunityToOtherApps() {
        HomeActivity home = startHome();
        AboutActivity about = openFromDrawer(home, R.id.menu_About, AboutActivity.class);
        assertEquals(about.getString(R.string.app_name), text(about, R.id.about_titre_application));
        // The version text is compared with a fixed literal.
        assertEquals("3.5.3", text(about, R.id.about_version_number));

        // The mail link starts a chooser wrapping an ACTION_SEND of type message/rfc822 with
        // exactly one recipient.
        Intent chooser = click(about, R.id.about_email);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);

        // The community link views the URL held in AboutActivity.googleCommunityFR.
        Intent community = click(about, R.id.about_communities);
        assertEquals(Intent.ACTION_VIEW, community.getAction());
        assertEquals(AboutActivity.googleCommunityFR, community.getDataString());
    }

    @Test
    public void shareNamesTheBookAndItsAuthors_postsAfterSignInAndCloses() {
        saveBook("Le Horla", "Guy de Maupassant");
        HomeActivity home = startHome();
        tapRow(bookList(home), 0);
        BookViewActivity view = next(home, BookViewActivity.class);

        // The share button opens a ShareActivity dialog whose text is a fixed recommendation, a
        // blank line, then the title with its authors in parentheses.
        view.findViewById(R.id.fragment_book_view__share).performClick();
        ShadowLooper.idleMainLooper();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share instanceof ShareActivity && share.isShowing());
        String message = ((TextView) share.findViewById(R.id.share__text)).getText().toString();
        assertEquals(view.getString(R.string.je_vous_recommande_ce_livre) + "\n\nLe Horla (Guy de Maupassant)", message);

        // Clicking the share button closes the dialog and shows the toast "Image Uploaded".
        share.findViewById(R.id.share__button).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(share.isShowing());
        assertEquals("Image Uploaded", ShadowToast.getTextOfLatestToast());
    }
}
