/*
 * List adapter for AmazonOffer entries. It reuses convertView or inflates listitem_amazon_offer,
 * tags the view with its offer, and fills the price, the merchant and the availability
 * description. Any exception while building the row is caught, and an empty View made from the
 * stored context is returned in its place.
 */
package zaltario.common.amazon;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valvatia.zaltaRio.R;

import java.util.ArrayList;

public class AmazonOfferAdapter extends ArrayAdapter<AmazonOffer>
{
	private Context context;

	public AmazonOfferAdapter(Context context, int textViewResourceId, ArrayList<AmazonOffer> objects)
	{
		super(context, textViewResourceId, objects);

		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		try
		{
			// A recycled view is rebound fully, since all three text fields and the tag are
			// overwritten below.
			if (view == null)
			{
				// If the context is not an Activity, this cast throws; the catch below then
				// returns an empty view.
				Activity currentActivity = (Activity) getContext();
				view = currentActivity.getLayoutInflater().inflate(R.layout.listitem_amazon_offer, parent, false);
			}

			AmazonOffer currentOffre = getItem(position);

			view.setTag(currentOffre);

			TextView price = (TextView) view.findViewById(R.id.listitem_amazon_offer_price);
			TextView merchant = (TextView) view.findViewById(R.id.listitem_amazon_offer_merchant);
			TextView description = (TextView) view.findViewById(R.id.listitem_amazon_offer_description);

			price.setText(currentOffre.FormattedPrice);
			description.setText(currentOffre.AvalaibilityDescription);
			merchant.setText(currentOffre.Merchant);
		}
		catch (Exception e)
		{
			// On retourne une vue vide pour éviter le plantage
			view = new View(context);
		}

		// Returns either the bound row or, after an exception, a plain View with no content.
		return view;
	}
}
