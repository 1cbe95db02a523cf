/*
 * Builds one row per billing feature from listitem_feature, showing its SKU name, description and
 * price, and tags the row with the feature so a selection handler can read it back. Each call
 * inflates a new row instead of reusing convertView. getView casts the adapter context to
 * Activity, so the adapter must be created with an Activity.
 */
package zaltario.common.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valvatia.zaltaRio.R;

import java.util.List;

import zaltario.common.utilities.BillingFeature;

public class FeatureAdapter extends ArrayAdapter<BillingFeature.Feature> {

    /**
     * Stored from the constructor; getView reaches the inflater through getContext() instead.
     */
    Context context = null;

    public FeatureAdapter(Context context, int textViewResourceId, List<BillingFeature.Feature> features) {
        super(context, textViewResourceId, features);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // mon layout de référence
        Activity currentActivity = (Activity) this.getContext();
        LayoutInflater inflater = currentActivity.getLayoutInflater();
        // attachToRoot is false so the list, not the inflater, attaches the row.
        View row = inflater.inflate(R.layout.listitem_feature, parent, false);

        // l'item a afficher dans la liste
        BillingFeature.Feature current = getItem(position);

        // on donne ce tag à mon control graphique
        row.setTag(current);

        // bon ok j'ai acquis mon layout donc je cherche mes controles !!
        TextView name = (TextView) row.findViewById(R.id.feature_featureTitle);
        TextView description = (TextView) row.findViewById(R.id.feature_featureDescription);
        TextView price = (TextView) row.findViewById(R.id.feature_featurePrice);

        name.setText(current.skuName);
        description.setText(current.skuDescription);
        // The price string is shown exactly as the feature holds it, with no formatting here.
        price.setText(current.price);

        return row;
    }
}
