/*
 * Turns each Author into a list row inflated from listitem_author, showing the name, the sort name
 * and the book count followed by the R.string.livres text. Every call inflates a fresh row instead
 * of reusing convertView, and tags it with its Author so click handlers can read the item back
 * from the view. getView casts the adapter context to Activity, so the adapter must be built with
 * an Activity.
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

import zaltario.common.entity.Author;

public class AuthorArrayAdapter extends ArrayAdapter<Author> {

    /**
     * Kept from the constructor only to resolve the book-count suffix in getView.
     */
    private Context currentContext = null;

    public AuthorArrayAdapter(Context context, int textViewResourceId, List<Author> authors) {
        super(context, textViewResourceId, authors);
        currentContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // mon layout de référence
        Activity currentActivity = (Activity) this.getContext();
        LayoutInflater inflater = currentActivity.getLayoutInflater();
        // Passing parent with attachToRoot false applies the XML layout params but leaves
        // attaching the row to the list.
        View row = inflater.inflate(R.layout.listitem_author, parent, false);

        // l'item a afficher dans la liste
        Author currentAuthor = getItem(position);

        // on donne ce tag à mon control graphique
        row.setTag(currentAuthor);

        // bon ok j'ai acquis mon layout donc je cherche mes controles !!
        TextView name = (TextView) row.findViewById(R.id.listAuthorName);
        TextView sortName = (TextView) row.findViewById(R.id.listAuthorSortName);
        TextView nbBooks = (TextView) row.findViewById(R.id.listAuthorSortNbBooks);

        name.setText(currentAuthor.name);
        sortName.setText(currentAuthor.sortName);
        // For an author with 3 books the text is "3 " followed by the livres string.
        nbBooks.setText(currentAuthor.getNbBooks() + " " + currentContext.getString(R.string.livres));

        return row;
    }
}
