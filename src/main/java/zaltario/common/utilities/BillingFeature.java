/*
 * Decides which paid features are unlocked, and refreshes the purchase records that decide it. The
 * static checks answer offline: access comes from running under the deluxe package name, or from a
 * stored date for a matching SKU. Some checks also accept the deluxe package being installed, or a
 * stored magic number below LAST_FREE_VERSION. An instance refreshes those dates: checkBilling
 * starts IabHelper setup, onIabSetupFinished queries every SKU, and onQueryInventoryFinished
 * stores the current time for each owned SKU, then disposes the helper.
 */
package zaltario.common.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.valvatia.zaltaRio.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zaltario.common.UI.activity.InAppActivity;
import zaltario.common.entity.biblioTekSharePrefences;
import zaltario.common.utilities.billing.IabHelper;
import zaltario.common.utilities.billing.IabResult;
import zaltario.common.utilities.billing.Inventory;

/*
 * On crée une entité feature qui possède : - son ID - son nom - sa description
 */
public class BillingFeature implements IabHelper.OnIabSetupFinishedListener,
		IabHelper.QueryInventoryFinishedListener {

	static final String TAG = "Billing";

    /**
     * Builds the warning dialog but does not show it. The positive button opens InAppActivity with
     * the same context; the negative button only closes the dialog.
     */
    public static AlertDialog showNeedToPay(final Context context,
            String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.attention);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.debloquer_lapplication,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(context,
                                InAppActivity.class));
                    }
                });

        builder.setNegativeButton(R.string.j_ai_compris, null);
        return builder.create();
    }

	public static boolean isDeluxVersion(Context context) {
		return context.getPackageName()
				.equals("com.valvatia.zaltaRioDeluxe");
	}

	/**
	 * Example: a stored magic number of 44 gives true; 45 or more gives false.
	 */
	public static boolean isAnOldFreeUser(Context context) {
		return biblioTekSharePrefences.getMagicNumber(context) < LAST_FREE_VERSION;
	}

	// Si une des fonctionnalités est achetée
	public static boolean canHideAds(Context context) {
		// The old-free-user rule is not applied here. Ads hide only for the deluxe package or one
		// of these three SKUs.
		return isDeluxVersion(context)
				|| canAccessFeature(context, Feature.packbasic01.skuId)
				|| canAccessFeature(context,
						Feature.combifilterandsort01.skuId)
				|| canAccessFeature(context, Feature.combimulti01.skuId);
	}

	/**
	 * Either combo SKU unlocks the basic features, just as packbasic01 does.
	 */
	public static boolean canAccessBasicFeature(Context context) {
		return isDeluxVersion(context)
				|| isAnOldFreeUser(context)
				|| canAccessFeature(context, Feature.packbasic01.skuId)
				|| canAccessFeature(context,
						Feature.combifilterandsort01.skuId)
				|| canAccessFeature(context, Feature.combimulti01.skuId);
	}

	public static boolean canAccessMultiFeature(Context context) {
		// This is the only check that also accepts the deluxe package being installed alongside
		// this one.
		return isDeluxVersion(context) || isDeluxeInstalled(context)
				|| isAnOldFreeUser(context)
				|| canAccessFeature(context, Feature.packmulti01.skuId)
				|| canAccessFeature(context, Feature.combimulti01.skuId);
	}

	public static boolean canAccessFiltersAndSortsFeature(Context context) {
		return isDeluxVersion(context)
				|| isAnOldFreeUser(context)
				|| canAccessFeature(context,
						Feature.packfilterandsort01.skuId)
				|| canAccessFeature(context,
						Feature.combifilterandsort01.skuId);
	}

	public static boolean canAccessSynchroFeature(Context context) {
		return isDeluxVersion(context)
				|| canAccessFeature(context, Feature.packSynchro01.skuId);
	}

	// Une fonctionnalité est accessible si un achat a déjà été enregistré
	private static boolean canAccessFeature(Context context,
			String skuId) {
		Date lastTime = biblioTekSharePrefences.getLastBillingCheck(context,
				skuId);

		// Only the presence of a stored date counts; nothing here compares its age.
		return lastTime != null;

	}

	/**
	 * Clef publique utilisée pour vérifier les achats
	 * 
	 * @return
	 */
	public static String getKey() {
		return "YOUR_BASE64_PUBLIC_KEY";
	}

	/*
	 * GESTION DU BILLING PAR GOOGLE
	 */

	private Context context;

    static final int LAST_FREE_VERSION = 45;

	private static final String key = "YOUR_BASE64_PUBLIC_KEY";

	IabHelper iabHelper;

	public BillingFeature(Context context) {
		this.context = context;
	}

	public void checkBilling() {
		// Create the helper, passing it our context and the public key to
		// verify signatures with
		iabHelper = new IabHelper(context, getKey());

		// Setup completes asynchronously and calls onIabSetupFinished on this object, which then
		// uses iabHelper, so the field must already be set.
		iabHelper.startSetup(this);

	}

	private static Date getMagicDate() {
        return new Date(1972, 8, 8);
	}

	/**
	 * Verifier si la version DELUXE de l'application est installée
	 * 
	 * @return
	 */
	private static boolean isDeluxeInstalled(Context context) {
		// A lookup by package name with no flags; an absent package throws NameNotFoundException,
		// which means false.
		try {
			context.getPackageManager().getApplicationInfo(
					"com.valvatia.zaltaRioDeluxe", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		// If setup fails, nothing further happens and the stored dates stay unchanged.
		if (!result.isFailure()) {

			List<String> skuIds = Feature.getAllProductsIds();

			// Asks for ownership of all six SKUs; the answer arrives in onQueryInventoryFinished.
			iabHelper.queryInventoryAsync(true, skuIds, this);
		}

	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		if (!result.isSuccess()) {
			Toast.makeText(context, R.string.probleme_de_connexion,
					Toast.LENGTH_SHORT).show();
		} else {
			// On check tous les produits acheté et on modifie la date du dernier
			// achat dans les préférences !
			for (String skuId : Feature.getAllProductsIds()) {
				// Unowned SKUs are skipped, so an earlier stored date is kept, not cleared. The
				// value stored is the current time in milliseconds.
				if (inv.hasPurchase(skuId)) {
					biblioTekSharePrefences.setBillingCheck(context, skuId,
							new Date().getTime());
				}
			}
			// Releases the helper once the dates are written; a later checkBilling creates a new
			// one.
			dispose();
		}
	}

	/**
	 * Can be called more than once: the null check skips a helper already released, and clearing
	 * the field makes later calls do nothing.
	 */
	public void dispose() {
		if (iabHelper != null) {
			iabHelper.dispose();
		}
		iabHelper = null;
	}

	/**
	 * Catalogue of the six purchasable SKUs. Each entry holds its store id, string resource ids
	 * for its name and description, and a signature equal to its id.
	 */
	public static class Feature {
		public String skuId; // Id –

		public int skuName; // Nom de la fonctionnalité

		public int skuDescription; // Description associée

		public boolean hasPurchased = false;

		public String skuSignature;

		public String price;

		public Feature(String skuIdval, int skuNameVal, int skuDescriptionVal,
				String skuSignatureval) {
			skuId = skuIdval;
			skuName = skuNameVal;
			skuDescription = skuDescriptionVal;
			skuSignature = skuSignatureval;
		}

		public static Feature packbasic01 = new Feature("packbasic01",
				R.string.packBasic01_Name, R.string.packBasic01_Description,
				"packbasic01");

		public static Feature packfilterandsort01 = new Feature(
				"packfilterandsort01", R.string.packfilterandsort01_Name,
				R.string.packfilterandsort01_Description, "packfilterandsort01");

		public static Feature packmulti01 = new Feature("packmulti01",
				R.string.packmulti01_Name, R.string.packmulti01_Description,
				"packmulti01");

		public static Feature combifilterandsort01 = new Feature(
				"combifilterandsort01", R.string.combifilterandsort01_Name,
				R.string.combifilterandsort01_Description,
				"combifilterandsort01");

		public static Feature combimulti01 = new Feature("combimulti01",
				R.string.combimulti01_Name, R.string.combimulti01_Description,
				"combimulti01");

		public static Feature packSynchro01 = new Feature("packsynchro01",
				R.string.packsynchro01_Name, R.string.packsynchro01_Description,
				"packsynchro01");

		public static ArrayList<Feature> getAll() {
			ArrayList<Feature> all = new ArrayList<Feature>();
			all.add(packbasic01);
			all.add(packfilterandsort01);
			all.add(packmulti01);
			all.add(packSynchro01);

			all.add(combifilterandsort01);
			all.add(combimulti01);

			return all;
		}

		/**
		 * Same order as getAll, reduced to store ids. Both the inventory query and the loop that
		 * records purchases use this list.
		 */
		public static ArrayList<String> getAllProductsIds() {
			ArrayList<String> ids = new ArrayList<String>();

			ids.add(packbasic01.skuId);
			ids.add(packfilterandsort01.skuId);
			ids.add(packmulti01.skuId);
			ids.add(packSynchro01.skuId);

			ids.add(combifilterandsort01.skuId);
			ids.add(combimulti01.skuId);

			return ids;
		}

		/**
		 * Scans every entry without stopping, so with duplicate ids the last match wins; an
		 * unknown id or null gives null. Example: "packsynchro01" finds packSynchro01, but
		 * "packSynchro01" finds nothing, because the comparison is case-sensitive.
		 */
		public static Feature getById(String id) {
			Feature found = null;
			for (Feature f : getAll()) {
				if (f.skuId.equals(id)) {
					found = f;
				}
			}
			return found;
		}
	}

}
