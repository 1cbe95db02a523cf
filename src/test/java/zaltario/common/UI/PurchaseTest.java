/*
 * Checks drawer entries that are locked behind packs: a locked entry is drawn grey and shows a
 * paywall that leads to InAppActivity, and once its pack is recorded it opens its screen and is
 * drawn white. click returns the intent the entry started, or null when none was started. Other
 * tests cover the pack list with its prices and a purchase that fails, after which every pack
 * stays locked. Before each test one book is saved so that Home opens on its list.
 */
package zaltario.common.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zaltario.common.AppScreens.answer;
import static zaltario.common.AppScreens.assertStarted;
import static zaltario.common.AppScreens.click;
import static zaltario.common.AppScreens.context;
import static zaltario.common.AppScreens.dialogMessage;
import static zaltario.common.AppScreens.openFromDrawer;
import static zaltario.common.AppScreens.recordPack;
import static zaltario.common.AppScreens.saveBook;
import static zaltario.common.AppScreens.startHome;
import static zaltario.common.AppScreens.text;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valvatia.zaltaRio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import zaltario.common.UI.activity.HomeActivity;
import zaltario.common.UI.activity.ImportationActivity;
import zaltario.common.UI.activity.InAppActivity;
import zaltario.common.UI.activity.SortListActivity;
import zaltario.common.UI.activity.SynchronizationActivity;
import zaltario.common.entity.biblioTekSharePrefences;
import zaltario.common.utilities.BillingFeature.Feature;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Before
    public void oneBook() {
        // With no book Home first offers the example books
        saveBook("Le Horla", "Guy de Maupassant");
    }

    @Test
    public void missingPackShowsPaywallThatLeadsToInApp_recordedPackOpensTheScreen() {
        HomeActivity home = startHome();
        // Grey text marks the drive entry as locked.
        assertEquals(Color.GRAY, ((TextView) home.findViewById(R.id.menu_drive)).getCurrentTextColor());

        // A null intent means no screen was started; the paywall dialog is shown instead.
        assertNull(click(home, R.id.menu_drive));
        AlertDialog paywall = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(paywall.isShowing());
        // The paywall message is a fixed text, one space, then the pack's name.
        assertEquals(home.getString(R.string.cette_fonctionnalite_demande_le_pack) + " " + home.getString(R.string.packsynchro01_Name),
                dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The positive answer starts InAppActivity.
        assertStarted(InAppActivity.class, shadowOf(home).getNextStartedActivity());

        recordPack("packsynchro01");
        // Once the pack is recorded, the same entry starts SynchronizationActivity, and a newly
        // started Home draws it white.
        assertStarted(SynchronizationActivity.class, click(home, R.id.menu_drive));
        assertEquals(Color.WHITE, ((TextView) startHome().findViewById(R.id.menu_drive)).getCurrentTextColor());
    }

    @Test
    public void onlyUsersOlderThanVersion45KeepFilterAndMultiPacks_synchroStaysPaid() {
        // With the stored value at 44, sort and import open directly while the drive entry stays
        // locked.
        biblioTekSharePrefences.setMagicNumber(context(), 44);
        HomeActivity oldUser = startHome();
        assertStarted(SortListActivity.class, click(oldUser, R.id.menu_gerer_tri));
        assertStarted(ImportationActivity.class, click(oldUser, R.id.menu_import));
        assertNull(click(oldUser, R.id.menu_drive));

        // At 45, the sort entry shows a paywall instead and import is drawn grey.
        biblioTekSharePrefences.setMagicNumber(context(), 45);
        HomeActivity newUser = startHome();
        assertNull(click(newUser, R.id.menu_gerer_tri));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(Color.GRAY, ((TextView) newUser.findViewById(R.id.menu_import)).getCurrentTextColor());
    }

    @Test
    public void inAppListsThePacksWithPrices_aPurchaseEndsUnpaid() {
        HomeActivity home = startHome();
        InAppActivity inApp = openFromDrawer(home, R.id.menu_achats_Integres, InAppActivity.class);
        ListView list = (ListView) inApp.findViewById(R.id.inapp_list);
        // The list has one row per Feature.getAll entry, in the same order, as the index-by-index
        // comparison requires.
        assertEquals(Feature.getAll().size(), list.getAdapter().getCount());
        View row = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Feature feature = Feature.getAll().get(i);
            // Each row is built fresh with getView; row keeps the last one for the click below.
            row = list.getAdapter().getView(i, null, list);
            assertEquals(inApp.getString(feature.skuName), text(row, R.id.feature_featureTitle));
            assertEquals(inApp.getString(feature.skuDescription), text(row, R.id.feature_featureDescription));
            // Every row shows the same price text.
            assertEquals("0,99 €", text(row, R.id.feature_featurePrice));
        }

        // The last row is a combi pack; buying it goes to the store stand-in, which answers unpaid
        list.performItemClick(row, list.getAdapter().getCount() - 1, 0);
        ShadowLooper.idleMainLooper();
        // A failed purchase shows a toast that starts with the error text and leaves no billing
        // check stored for any product id.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(inApp.getString(R.string.erreur_durant_achat)));
        for (String sku : Feature.getAllProductsIds()) {
            assertNull(sku, biblioTekSharePrefences.getLastBillingCheck(context(), sku));
        }
        HomeActivity again = startHome();
        // After the failed purchase, all three locked entries stay grey on a new Home.
        for (int entry : new int[] {R.id.menu_gerer_tri, R.id.menu_import, R.id.menu_drive}) {
            assertEquals(Color.GRAY, ((TextView) again.findViewById(entry)).getCurrentTextColor());
        }
    }
}
