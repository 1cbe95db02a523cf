package zaltario.common.utilities;

import android.content.Context;
import android.widget.Toast;

import com.valvatia.zaltaRio.R;

import zaltario.common.utilities.billing.IabHelper;
import zaltario.common.utilities.billing.IabResult;
import zaltario.common.utilities.billing.Inventory;
import zaltario.common.utilities.billing.Purchase;

/**
 * Classe permettant de gerer les fonctionnalitées
 * 
 */
public class Feature {
	/**
	 * Instance de la classe Feature
	 */
	private static Feature _instance;

	/**
	 * Contexte de la feature
	 */
	Context context;

	/**
	 * L'objet de gestion des achats
	 */
	IabHelper mHelper;

	protected static final String TAG = "Feature";
	protected static final String SKU_PREMIUM = null;
	protected static final String SKU_INFINITE_GAS = null;
	Setup_State state;

	/**
	 * States of the BillingWrapper
	 */
	public enum Setup_State {
		ERROR, SUCCESS, CANCELLED
	};

	// Listener that's called when we finish querying the items and subscription
	// states
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) {
				return;
			}

			// Is it a failure?
			if (result.isFailure()) {
				state = Setup_State.ERROR;
				return;
			}

			// Do we have the premium upgrade?
			Purchase pPremium = inventory.getPurchase(SKU_PREMIUM);
			if (pPremium != null && verifyDeveloperPayload(pPremium)) {
			}

			Purchase pInftiniGas = inventory.getPurchase(SKU_INFINITE_GAS);

		}

		boolean verifyDeveloperPayload(Purchase p) {
			/* Verifier le payload (sert à s'assurer qu'il n'a pas été mofifié) */
			String payload = p.getDeveloperPayload();
			return true;
		}
	};

	/**
	 * Obtenir une instance du Feature Manager
	 * 
	 * @return
	 */
	public static Feature getInstance(Context context) {
		if (_instance == null) {
			_instance = new Feature(context);
		}
		return _instance;
	}

	private Feature(Context context) {
		this.context = context;
	}

	public boolean hasFullVersion() {
		return true;
	}

	private String getKey() {
		return "";
	}

	private void initFeature() {
		// Create the helper, passing it our context and the public key to
		// verify signatures with
		mHelper = new IabHelper(this.context, getKey());

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Toast.makeText(
							context,
							context.getString(R.string.probleme_durant_recuperation),
							Toast.LENGTH_LONG).show();
					state = Setup_State.ERROR;
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) {
					state = Setup_State.CANCELLED;
				}

			}
		});
	}

}
