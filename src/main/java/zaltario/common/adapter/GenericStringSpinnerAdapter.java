package zaltario.common.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.valvatia.zaltaRio.R;

import java.util.List;

/**
 * String spinner whose items are shown either as plain text or parsed as HTML.
 */
public class GenericStringSpinnerAdapter extends ArrayAdapter<String> implements SpinnerAdapter {

	private boolean showAsHtml = false;
	public GenericStringSpinnerAdapter(Context context, int textViewResourceId,
			List<String> items) {

		super(context, textViewResourceId, items);
	}
	
	/**
	 * The flag is read in each getView call, so it applies to rows drawn after the change.
	 */
	public void setShowAsHtml(boolean isHtml) {
		this.showAsHtml = isHtml;
	} 

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// mon layout de reference
		Activity currentActivity = (Activity) this.getContext();
		LayoutInflater inflater = currentActivity.getLayoutInflater();
		View row = inflater.inflate(R.layout.spinner_list_item, parent, false);

		// l'item a afficher dans la liste
		String anItem = getItem(position);

		// on donne ce tag à mon control graphique
		row.setTag(anItem);

		// bon ok j'ai acquis mon layout donc je cherche mes controles !!
		TextView name = (TextView) row.findViewById(R.id.list_item_text);

		// With HTML on, markup such as "<b>A</b>" displays as a bold A instead of showing the
		// tags.
		if (showAsHtml)
			name.setText(Html.fromHtml(anItem));
		else
			name.setText(anItem);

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
