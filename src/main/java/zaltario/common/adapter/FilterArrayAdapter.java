/*
 * Shows saved filters in a list: each row from listitem_filter carries the filter's name and the
 * description the Filter builds for the current context, and is tagged with its Filter. Rows are
 * inflated on every call, and the context must be an Activity because getView casts it. Three
 * private getValueIfNotEmpty overloads format a labelled value and return an empty string when the
 * value counts as absent.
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

import zaltario.common.database.DbItem;
import zaltario.common.entity.Filter;

public class FilterArrayAdapter extends ArrayAdapter<Filter> {

    private Context currentContext = null;

    public FilterArrayAdapter(Context context, int textViewResourceId, List<Filter> filters) {
        super(context, textViewResourceId, filters);
        currentContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // mon layout de reference
        Activity currentActivity = (Activity) this.getContext();
        LayoutInflater inflater = currentActivity.getLayoutInflater();
        View row = inflater.inflate(R.layout.listitem_filter, parent, false);

        // l'item a afficher dans la liste
        Filter currentFilterBook = getItem(position);

        // on donne ce tag å mon control graphique
        row.setTag(currentFilterBook);

        // bon ok j'ai acquis mon layout donc je cherche mes controles !!
        TextView name = (TextView) row.findViewById(R.id.listFilterName);
        TextView description = (TextView) row.findViewById(R.id.listFilterDescription);

        name.setText(currentFilterBook.Name);
        // The description text comes wholly from Filter.getDescription, given the adapter's
        // context.
        String descriptionValue = currentFilterBook.getDescription(currentContext);

        description.setText(descriptionValue);

        return row;
    }

    /**
     * A non-empty string gives "label :value", for example ("Author", "Herbert") gives "Author
     * :Herbert"; null or empty gives "".
     */
    private String getValueIfNotEmpty(String property, String _value) {

        String value = "";

        if (_value != null && !_value.isEmpty())
            value = property + " :" + _value;

        return value;
    }

    /**
     * A true flag gives the bare label and false gives ""; a null Boolean throws while unboxing
     * for the comparison.
     */
    private String getValueIfNotEmpty(String property, Boolean _value) {

        String value = "";

        if (_value == true)
            value = property;

        return value;
    }

    /**
     * DbItem.NoId counts as absent; any other id n gives "label :n".
     */
    private String getValueIfNotEmpty(String property, int _value) {

        String value = "";

        if (_value != DbItem.NoId)
            value = property + " :" + _value;

        return value;
    }
}
