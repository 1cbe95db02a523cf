package zaltario.common.UI.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.valvatia.zaltaRio.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zaltario.common.adapter.FeatureAdapter;
import zaltario.common.app.BibliothequeApplication;
import zaltario.common.entity.biblioTekSharePrefences;
import zaltario.common.factory.CommonActivity;
import zaltario.common.utilities.BillingFeature;
import zaltario.common.utilities.BillingFeature.Feature;
import zaltario.common.utilities.billing.IabHelper;
import zaltario.common.utilities.billing.IabResult;
import zaltario.common.utilities.billing.Inventory;
import zaltario.common.utilities.billing.Purchase;

public class InAppActivity extends CommonActivity {

	static final String TAG = "InAppActivity";

	ListView list;
	IabHelper iabHelper;
	ArrayList<Feature> features;
	FeatureAdapter featureAdapter;

	int purchaseId = -1;
	String purchasePayload = "";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.layout_inapp);

		//Mise en place de la toolbar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		setTitle(R.string.achats_integres);

		//Recup d'un objet sur la vue
		list = (ListView) findViewById(R.id.inapp_list);

		//Chargement des fonctionnalités disponibles
		this.features = Feature.getAll();

		//Mise en place de la connexion permetant la gestion des achats integrés
		iabHelper = new IabHelper(this, BillingFeature.getKey());
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					//Quand tout est bon, lancement de la recuperation de la liste des produits qui sont achetable
					onAfterSetup();
				} else {
					Toast.makeText(InAppActivity.this, getString(R.string.impossible_billing),
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		//ON détruit le billing Helper qu'on a cree lors du onCreate
		if (iabHelper != null) iabHelper.dispose();
		iabHelper = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		BibliothequeApplication.sendHit("InAppActivity");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}



	private void onAfterSetup() {
		//inventory not stored on this app at this point, retrieve it from Google
		retrieveProductList();
	}


	private void retrieveProductList() {
		List<String> productList = Feature.getAllProductsIds();
		iabHelper.queryInventoryAsync(true, productList, new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				if (result.isSuccess()) {
					for (Feature f : features) {
						if (inv.hasDetails(f.skuId)) {
							//if the Feature is already purchased
							if (inv.hasPurchase(f.skuId)) {
								f.price = " --- ";
								f.hasPurchased = true;
							}
							//not purchased: display price
							else {
								f.price = inv.getSkuDetails(f.skuId).getPrice();
								f.hasPurchased = false;
							}
						}
					}
					setupList();
				}
				//failure
				else {
					Toast.makeText(InAppActivity.this, R.string.probleme_de_connexion, Toast.LENGTH_LONG).show();
				}
			}
		});
	}


	private void setupList() {
		featureAdapter = new FeatureAdapter(this, -1, features);
		list.setAdapter(featureAdapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//Si l'utilisateur est en pro, on note qu'il a deja tout et que c'est classico

				if (BillingFeature.isDeluxVersion(InAppActivity.this))
				{
					AlertDialog.Builder b = new AlertDialog.Builder(InAppActivity.this);
					b.setTitle(R.string.edition_deluxe);
					b.setMessage(R.string.la_version_deluxe_dispose_de_tout);
					b.setPositiveButton(R.string.j_ai_compris, null);
					b.show();
				}
				else
				{				
					Feature ff = (Feature) view.getTag();

					if (ff != null && BillingFeature.isAnOldFreeUser(InAppActivity.this))
					{
						if (ff.skuId.equals(Feature.packfilterandsort01.skuId) ||
								ff.skuId.equals(Feature.packmulti01.skuId) ||
								ff.skuId.equals(Feature.combifilterandsort01.skuId) ||
								ff.skuId.equals(Feature.combimulti01.skuId))
						{
							AlertDialog.Builder b = new AlertDialog.Builder(InAppActivity.this);
							b.setTitle(R.string.utilisateur_fidele);
							b.setMessage(R.string.utilisateur_fidele_dispose);
							b.setPositiveButton(R.string.j_ai_compris, null);
							b.show();
						} else {
							if (ff != null) {
								purchase(ff.skuId);
							}
						}
					}
					else
					{
						if (ff != null) {
							purchase(ff.skuId);
						}
					}
				}
			}
		});
	}


	private void purchase(String featureSkuId) {
		if (iabHelper != null) {
			purchaseId = generatePurchaseId();
			purchasePayload = generatePurchasePayload(purchaseId);
			iabHelper.launchPurchaseFlow(this, featureSkuId, purchaseId, purchaseListener, purchasePayload);
		}
	}

	/**
	 * cette methode retourne une chaine qui represente le payload, c'est à dire une identifiant à notre achat
	 * qui va simplifier la verification de l'achat.
	 * @param tmpPurchaseId numero de l'achat
	 * @return Chaine de caractere representant le details de l'achat
	 */
	private String generatePurchasePayload(int tmpPurchaseId)
	{
		String developPayload = String.valueOf(tmpPurchaseId);
		return developPayload;
	}
	/**
	 * Fonction generant un numero d'achat pour verifier apres coup que c'est le meme achat
	 * @return le numero d'achat
	 */
	private int generatePurchaseId() {
		return 0;
	}


	private IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			if (result.isFailure()) {
				// Handle error
				Toast.makeText(InAppActivity.this, getString(R.string.erreur_durant_achat) + result.getMessage(), Toast.LENGTH_LONG).show();
			} else if (!info.getDeveloperPayload().equals(purchasePayload)) {
				// Verify purchase
				Toast.makeText(InAppActivity.this, getString(R.string.erreur_durant_achat), Toast.LENGTH_LONG).show();
			} else {
				//Registering for feature
				registerForFeature(info.getSku());
				//Mise a jour de la liste des fonctionnalités
				updateUi();
			}
		}
	};

	/**
	 * Fonction permettant de recharger la liste des fonctionnalités et leur etat d'achat
	 */
	private void updateUi() {
		retrieveProductList();
	}


	/**
	 * Enregistrement de l'achat d'une fonctionnalité dans les sharedpreferences
	 * @param itemSku id de la fonctionnalité concernée
	 */
	private void registerForFeature(String itemSku) {
		biblioTekSharePrefences.setBillingCheck(this, itemSku, new Date().getTime());
	}


	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
