package zaltario.common.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.SpinnerAdapter;

import com.valvatia.zaltaRio.R;

import java.util.List;

/**
 * Spinner of ratings, each shown as a RatingBar.
 */
public class RatingSpinnerAdapter extends ArrayAdapter<Integer> implements SpinnerAdapter {

    public RatingSpinnerAdapter(Context context, int textViewResourceId, List<Integer> rates) {
        super(context, textViewResourceId, rates);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // mon layout de reference
        Activity currentActivity = (Activity) this.getContext();
        LayoutInflater inflater = currentActivity.getLayoutInflater();
        View row = inflater.inflate(R.layout.spinner_rating, parent, false);

        // bon ok j'ai acquis mon layout donc je cherche mes controles !!
        RatingBar rate = (RatingBar) row.findViewById(R.id.spinner_rating_rating);

        // l'item a afficher dans la liste
        Integer currentRating = getItem(position);
        // The Integer is unboxed here, so a null element throws. A value of 3 sets the bar's
        // rating to 3.
        rate.setRating(currentRating);

        // on donne ce tag å mon control graphique
        row.setTag(currentRating);

        return row;
    }

    /**
     * Drop-down rows share getView's layout.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
