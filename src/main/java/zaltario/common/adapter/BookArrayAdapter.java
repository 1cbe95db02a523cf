/*
 * Supplies book rows for either a list or a grid, chosen on every call from the view mode in
 * preferences. List rows reuse convertView and fill the title with its series prefix, authors,
 * rating, got-flag colour, read flag, subjects, selection mark and added date. Grid rows reuse
 * convertView too and hand cover loading to mImageFetcher. A second cover path queues askForBitmap
 * requests keyed by view id; a Daemon task drains them into BmpCache, then an ImageLoader sets
 * each cached bitmap. An exception while binding a row yields an empty View for that position.
 */
package zaltario.common.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valvatia.zaltaRio.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import zaltario.common.constant.Navigation;
import zaltario.common.entity.Book;
import zaltario.common.entity.Utils;
import zaltario.common.entity.biblioTekSharePrefences;
import zaltario.common.imageLoader.ImageFetcher;

public class BookArrayAdapter extends ArrayAdapter<Book> {

    /**
     * Decode options built lazily from the cover-quality preference by getGridView or PutBitmap,
     * then reused for every later cover.
     */
    private BitmapFactory.Options quality = null;
    public SparseArray<Bitmap> bitmapCache = null;
    /**
     * Assigned by the owner after construction; getGridView dereferences it for every cover, so a
     * missing fetcher makes each grid cell come out blank through the catch.
     */
    public ImageFetcher mImageFetcher;

    private int green = Color.rgb(153, 204, 0);
    private int gray = Color.rgb(128, 128, 128);
    /**
     * Pending cover requests keyed by row view id, so a newer request for the same row replaces
     * the older one and only the latest book per row is loaded.
     */
    protected SparseArray<askForBitmap> viewAffected;
    /**
     * Thumbnails keyed by the book id cast to int, created lazily in GetBitmap; ids beyond the int
     * range are truncated by the cast and can share a key.
     */
    protected SparseArray<Bitmap> BmpCache;
    /**
     * Counter that gives newly inflated grid rows the ids 0, 1, 2 and so on, which affectView uses
     * as queue keys.
     */
    private int viewId = 0;
    private int viewMode;

    private Context context;
    private final LayoutInflater mInflater;

    public BookArrayAdapter(Context context, int textViewResourceId, ArrayList<Book> books,
            int _viewMode) {
        super(context, textViewResourceId, books);

        this.context = context;
        viewMode = _viewMode;
        viewId = 0;

        // The inflater is fetched once here and shared by both row builders.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    private int getAViewId() {
        // Post-increment returns the current value, so the first grid row gets id 0 and the next
        // one 1.
        return viewId++;
    }

    /**
     * An AsyncTask instance can execute only once, so dispatchPutBitmap swaps this for a new
     * Daemon after it finishes.
     */
    protected Daemon coverRetriever = new Daemon();

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The mode is read from preferences each time rather than from the viewMode field, so
        // changing the preference switches the layout on the next redraw.
        if (Navigation.VIEW_MODE_LIST == biblioTekSharePrefences.GetViewMode(context))
            return getListView(position, convertView, parent);
        else
            return getGridView(position, convertView, parent);
    }

    private View getListView(int position, View convertView, ViewGroup parent) {
        View row = null;
        try {

            // A recycled row is rebound in place; only a null convertView costs an inflation.
            row = convertView;

            if (row == null) {

                // mon layout de référence
                row = mInflater.inflate(R.layout.listitem_book, parent, false);

            }

            // l'item a afficher dans la liste
            Book currentBook = getItem(position);

            // on donne ce tag à mon control graphique
            row.setTag(currentBook);

            // bon ok j'ai acquis mon layout donc je cherche mes controles !!
            TextView title = (TextView) row.findViewById(R.id.title);
            TextView titleExtended = (TextView) row.findViewById(R.id.titleExtended);
            // Layouts that contain titleExtended get the series-prefixed title; otherwise the
            // plain title view is filled.
            if (titleExtended != null) {
                // With Serie "Dune" and SerieOrder 2 this builds "Dune, 2 - title"; an order of 0
                // or less is left out, a null series with order 3 gives ", 3 - title", and with
                // neither only the title remains.
                String extendedTitle = "";
                if (currentBook.Serie != null)
                    extendedTitle = extendedTitle + currentBook.Serie;
                if (currentBook.SerieOrder > 0)
                    extendedTitle = extendedTitle + ", " + currentBook.SerieOrder;

                if (extendedTitle.length() > 0)
                    extendedTitle = extendedTitle + " - " + currentBook.title;
                else
                    extendedTitle = currentBook.title;
                titleExtended.setText(extendedTitle);
            } else
                title.setText(currentBook.title);

            TextView authors = (TextView) row.findViewById(R.id.authors);
            String authorsList = "";

            // proxyAuthors holds names separated by semicolons, so "A;B" shows as "A - B"; a null
            // value leaves the field blank rather than showing "null".
            if (currentBook.proxyAuthors != null)
                authorsList = currentBook.proxyAuthors.replace(";", " - ");
            authors.setText(authorsList);

            RatingBar note = (RatingBar) row.findViewById(R.id.note);
            note.setRating(currentBook.Note);

            View doHave = row.findViewById(R.id.listBookHave);
            if (doHave != null) {
                // Only layouts carrying the listBookHave bar get the got-flag colour.
                doHave.setBackgroundColor(Book.GotFlagValue.GetIndicatorColor(currentBook.gotFlag));
            }

            TextView readItAgain = (TextView) row.findViewById(R.id.readItAgain);
            readItAgain.setText(Book.ReadFlagValue.GetStringValue(getContext(),
                    currentBook.readFlag));

            TextView subjects = (TextView) row.findViewById(R.id.subjects);
            String subjectsList = "";
            // Subjects follow the same semicolon-to-dash rule as authors.
            if (currentBook.proxySubjects != null)
                subjectsList = currentBook.proxySubjects.replace(";", " - ");
            subjects.setText(subjectsList);

            ImageView indicator = (ImageView) row.findViewById(R.id.listview_indicator);
            // GONE rather than INVISIBLE, so a recycled row drops the space of the selection mark
            // when the book is not selected.
            if (currentBook.isSelected)
                indicator.setVisibility(View.VISIBLE);
            else
                indicator.setVisibility(View.GONE);

            // on set la date d'ajout dans la mémoire si disponible
            TextView dateAjout = (TextView) row.findViewById(R.id.addedDateValue);
            // Only layouts with addedDateValue show the creation date.
            if (dateAjout != null)
                dateAjout.setText(Utils.dateToString(currentBook.DateCreation));
        } catch (Exception e) {
            // Si erreur pendant la lecture de ma ligne je préfere ne rien
            // afficher
            row = new View(context);
        }
        // After any binding exception, row is a bare View, so the list still gets a non-null view
        // for this position.
        return row;
    }

    private View getGridView(int position, View convertView, ViewGroup parent) {
        View row = null;
        try {
            row = convertView;
            if (row == null) {
                // mon layout de référence
                row = mInflater.inflate(R.layout.listitem_book_grid, parent, false);
                // Only freshly inflated grid rows receive an id; recycled rows keep theirs, so a
                // row's queue key stays stable.
                row.setId(getAViewId());
            }

            // l'item a afficher dans la liste
            Book currentBook = getItem(position);
            TextView title = (TextView) row.findViewById(R.id.gridview_title);
            title.setText(currentBook.title);

            // on donne ce tag à mon control graphique
            row.setTag(currentBook);

            if (quality == null) {
                quality = Book.getOptionFromPreferences(biblioTekSharePrefences
                        .GetCoverQuality(context));
            }

            // récupération de l'image de la grille
            ImageView cover = (ImageView) row.findViewById(R.id.gridview_image);
            // The fetcher decodes the file at CoverPath with the shared quality options into this
            // cover view.
            mImageFetcher.loadImage(currentBook.CoverPath, cover, quality);

            ImageView indicator = (ImageView) row.findViewById(R.id.gridview_indicator);
            if (currentBook.isSelected)
                indicator.setVisibility(View.VISIBLE);
            else
                indicator.setVisibility(View.GONE);

        } catch (Exception e) {
            // si erreur pendant la lecture de ma ligne je préfere un screen
            // vide
            Utils.Debug("getGridView", e.getMessage());
            // The exception message is logged before the blank View replaces the row.
            row = new View(context);
        }
        return row;
    }

    /**
     * Returns the cached thumbnail when there is one; otherwise it queues a request for this view
     * and returns null, leaving the view to be filled later. A FINISHED Daemon is replaced because
     * it cannot run again, a PENDING one is started, and a RUNNING one picks up the new entry from
     * the queue.
     */
    protected Bitmap dispatchPutBitmap(View aView, Book aBook) {
        Bitmap cover = GetBitmap(aBook);
        if (cover == null) {
            affectView(new askForBitmap(aView, aBook));
            if ((coverRetriever.getStatus() == AsyncTask.Status.FINISHED))
                coverRetriever = new Daemon();
            if (coverRetriever.getStatus() != AsyncTask.Status.RUNNING)
                coverRetriever.execute((Void) null);
        }
        return cover;
    }

    /**
     * Creates the cache on first use, so a lookup before any PutBitmap returns null instead of
     * throwing.
     */
    protected Bitmap GetBitmap(Book aBook) {
        if (BmpCache == null)
            BmpCache = new SparseArray<Bitmap>();
        return BmpCache.get((int) aBook.id);
    }

    /**
     * Skips the request when the view's tag now holds another book, as happens once the row has
     * been recycled for a different position. Otherwise it decodes the thumbnail, caches it and
     * starts an ImageLoader, which reads the bitmap back from the cache and sets it on the view.
     */
    private void PutBitmap(askForBitmap anAsk) {
        if (((Book) anAsk.view.getTag()).id == anAsk.book.id) {
            if (quality == null) {
                quality = Book.getOptionFromPreferences(biblioTekSharePrefences
                        .GetCoverQuality(context));
            }
            Bitmap aBmp = anAsk.book.getThumbnail(quality);
            // append suits keys added in rising order, yet SparseArray still places out-of-order
            // keys correctly.
            BmpCache.append((int) anAsk.book.id, aBmp);
            Utils.Debug("PutImage", "Recuperation image pour" + anAsk.book.title);
            ImageView image = (ImageView) anAsk.view.findViewById(R.id.gridview_image);

            new ImageLoader(image, anAsk.book).execute((String) null);
        }
    }

    protected void affectView(askForBitmap anAsk) {
        if (viewAffected == null)
            viewAffected = new SparseArray<askForBitmap>();
        // Keying by view id makes a recycled row's newer request overwrite its stale one.
        viewAffected.put(anAsk.view.getId(), anAsk);
    }

    /**
     * Loops until the queue is empty, pausing 150 ms before each item and always taking the lowest
     * key, since SparseArray keeps its keys sorted; each entry is removed only after PutBitmap has
     * handled it.
     */
    private class Daemon extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            while (viewAffected != null && viewAffected.size() != 0) {
                Utils.Debug("Daemon", "Nb d'element dans la pile " + viewAffected.size());
                try {
                    Thread.sleep(150);
                } catch (Exception e) {
                }
                int key = viewAffected.keyAt(0);
                PutBitmap(viewAffected.get(key));
                viewAffected.remove(key);
                Utils.Debug("Daemon", "Je run");
            }
            return 0;
        }
    }

    // une demande d'image pour une vue donnée
    private class askForBitmap {

        View view;
        Book book;

        public askForBitmap(View aView, Book aBook) {
            view = aView;
            book = aBook;
        }
    }

    /**
     * Holds the ImageView through a WeakReference so a pending task does not keep a discarded row
     * alive.
     */
    protected class ImageLoader extends AsyncTask<String, Integer, Bitmap> {

        private WeakReference<ImageView> imageView;
        private Book book;

        protected ImageLoader(ImageView view, Book abook) {
            imageView = new WeakReference<ImageView>(view);
            book = abook;
            // Stamping the image view's tag with the book id lets onPostExecute check whether the
            // view has since been given another book.
            imageView.get().setTag(book.id);
            Utils.Debug("ImageLoader", "Reception Demande image pour " + abook.title);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            try {
                bitmap = GetBitmap(book);
            } catch (Exception e) {
                Utils.Debug("ImageLoader.doInBackground", e.getMessage());
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            try {
                // The bitmap is set only while the tag still equals this book's id; a null bitmap
                // shows the not_avalaible placeholder whatever the tag.
                if (bmp != null && Long.parseLong(imageView.get().getTag().toString()) == book.id) {
                    imageView.get().setImageBitmap(bmp);
                    Utils.Debug("ImageLoader", "On met l'image pour" + book.title);
                } else if (bmp == null) {
                    imageView.get().setImageResource(R.drawable.not_avalaible);
                }

            } catch (Exception e) {
                Utils.Debug("ImageLoader.onPostExecute", e.getMessage());
            }

            catch (OutOfMemoryError e) {
                // Caught on its own because OutOfMemoryError is an Error, not an Exception, so the
                // first catch would not see it.
                Utils.Debug("ZaltaRio", "Out of memory");
            }

        }

    }
}
