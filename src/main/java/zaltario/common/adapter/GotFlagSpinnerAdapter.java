/*
 * Spinner adapter over integer got-flag values: each row, in both the closed spinner and the
 * drop-down, shows the flag's label from Book.GotFlagValue and a swatch in its indicator colour.
 * Rows are freshly inflated, tagged with their flag, and need an Activity context.
 */
package zaltario.common.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.valvatia.zaltaRio.R;

import zaltario.common.entity.Book;

public class GotFlagSpinnerAdapter extends ArrayAdapter<Integer> implements
		SpinnerAdapter {

	private Context context = null;

	public GotFlagSpinnerAdapter(Context _context, int textViewResourceId,
			Integer[] values) {
		super(_context, textViewResourceId, values);
		this.context = _context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// mon layout de reference
		Activity currentActivity = (Activity) this.getContext();
		LayoutInflater inflater = currentActivity.getLayoutInflater();
		View row = inflater.inflate(R.layout.listitem_gotflag_item, parent,
				false);

		// l'item a afficher dans la liste
		int currentFlag = getItem(position);

		// on donne ce tag å mon control graphique
		row.setTag(currentFlag);

		// bon ok j'ai acquis mon layout donc je cherche mes controles !!
		TextView name = (TextView) row.findViewById(R.id.gotflag_text);
		name.setText(Book.GotFlagValue.GetStringValue(context, currentFlag));
		View flag = row.findViewById(R.id.gotflag_flag);
		// Uses the same colour source as the got-flag bar in BookArrayAdapter list rows.
		flag.setBackgroundColor(Book.GotFlagValue.GetIndicatorColor(currentFlag));
		return row;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}
}
