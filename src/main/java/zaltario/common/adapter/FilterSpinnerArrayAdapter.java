/*
 * Spinner adapter for filters that draws the closed spinner and its drop-down with the same row:
 * the filter name and, when the layout has the field, its description. The layout defaults to
 * spinner_filter and setLayout swaps it for rows inflated afterwards. Each row is freshly inflated
 * and tagged with its Filter, and the context must be an Activity.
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

import java.util.List;

import zaltario.common.entity.Filter;

public class FilterSpinnerArrayAdapter extends ArrayAdapter<Filter> implements SpinnerAdapter {

    int layoutId = R.layout.spinner_filter; 
   
    Context currentContext = null;
    public FilterSpinnerArrayAdapter(Context context,  List<Filter> filters) {
        // -1 stands in the resource slot because both getView and getDropDownView supply their own
        // layout, so ArrayAdapter's default TextView binding is never reached.
        super(context, -1, filters);
        currentContext = context;
    }
    
    /**
     * A replacement layout must contain spinner_filter_name; spinner_filter_description may be
     * missing.
     */
    public void setLayout(int layoutId) {
    	this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // mon layout de reference
        Activity currentActivity = (Activity) this.getContext();
        LayoutInflater vi = currentActivity.getLayoutInflater();
        View row = vi.inflate(layoutId, parent, false);

        // l'item a afficher dans la liste
        Filter currentFilterBook = getItem(position);

        // on donne ce tag å mon control graphique
        row.setTag(currentFilterBook);

        // bon ok j'ai acquis mon layout donc je cherche mes controles!!
        TextView name = (TextView) row.findViewById(R.id.spinner_filter_name);
        TextView view = (TextView) row.findViewById(R.id.spinner_filter_description);

        name.setText(currentFilterBook.Name);
        String descriptionValue = currentFilterBook.getDescription(currentContext);
        // The null check lets compact layouts show the name alone.
        if (view != null) view.setText(descriptionValue);

        return row;
    }
    @Override
    public View  getDropDownView(int position, View convertView, ViewGroup parent) {
       // Drop-down entries reuse the closed-spinner row, so both look alike.
       return getView(position, convertView, parent);
    }

}
