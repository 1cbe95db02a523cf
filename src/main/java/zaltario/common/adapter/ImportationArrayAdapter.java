/*
 * Lists importations: each row from listitem_importation shows the import name and a line made of
 * the nombre_livre_from_import string followed by the book count. Rows are inflated on every call,
 * tagged with their Importation, and need an Activity context because getView casts it.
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

import zaltario.common.entity.Importation;

public class ImportationArrayAdapter extends ArrayAdapter<Importation> {

    private Context currentContext = null;

    public ImportationArrayAdapter(Context context, int textViewResourceId, List<Importation> imports) {
        super(context, textViewResourceId, imports);
        currentContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // mon layout de référence
        Activity currentActivity = (Activity) this.getContext();
        LayoutInflater inflater = currentActivity.getLayoutInflater();
        // attachToRoot is false so the list attaches the row itself.
        View row = inflater.inflate(R.layout.listitem_importation, parent, false);

        // l'item a afficher dans la liste
        Importation currentImport = getItem(position);

        // on donne ce tag à mon control graphique
        row.setTag(currentImport);

        // bon ok j'ai acquis mon layout donc je cherche mes controles !!
        TextView name = (TextView) row.findViewById(R.id.importation_item_Name);
        name.setText(currentImport.Name);

        TextView description = (TextView) row.findViewById(R.id.importation_item_Description);
        // The count is appended without a separator, so any spacing must come from the string
        // resource; for 12 books the text is that resource followed by "12".
        String descriptionValue = currentContext.getString(R.string.nombre_livre_from_import) + currentImport.NumberOfBooks;

        description.setText(descriptionValue);

        return row;
    }
}
