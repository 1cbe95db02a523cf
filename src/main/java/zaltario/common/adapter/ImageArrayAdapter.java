package zaltario.common.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.valvatia.zaltaRio.R;

import java.util.ArrayList;

import zaltario.common.entity.Book;
import zaltario.common.entity.CoverManager;
import zaltario.common.entity.Utils;
import zaltario.common.entity.biblioTekSharePrefences;
import zaltario.common.imageLoader.ImageFetcher;

/**
 * Shows images from paths or URLs. In URL mode each row downloads its bitmap in a LoadImage task.
 * Otherwise mImageFetcher loads it, and it must be set first.
 */
public class ImageArrayAdapter extends ArrayAdapter<String> {

	public boolean getFromUrlMode = false;
	private Context currentContext = null;
	private CoverManager _coverManager = null;
	private BitmapFactory.Options quality = null;
	public ImageFetcher mImageFetcher;

	public ImageArrayAdapter(Context context, int textViewResourceId,
			ArrayList<String> items) {
		super(context, textViewResourceId, items);

		currentContext = context;
	}

	/**
	 * Created on the first call and reused after that.
	 */
	private CoverManager getCoverManager() {

		// On lazy load mon cover manager
		if (_coverManager == null) {
			_coverManager = new CoverManager(currentContext);
		}

		return _coverManager;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;

		try {
			// Si le view est null, Ce qui fait l'efficacite et la rapidite du
			// list view c'est qu'il se charge de
			// remplir les views qu'on lui retourne. Si le view est null, on lui
			// en envoie un nouveau, s'il
			// n'est pas null, il va s'occuper de changer les donnees dans les
			// views pour qu'elles s'affichent
			view = convertView;
			if (view == null) {	
				LayoutInflater inflater = (LayoutInflater) currentContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.listitem_image, parent, false);
			}

			// On recupere le chemin du fichier image
			String currentImagePath = getItem(position);

			// On recupere la vue qui va afficher l'image
			ImageView imageView = (ImageView) view
					.findViewById(R.id.listitem_image_imageView);

			// Quality is read from preferences once and kept for the adapter's lifetime.
			if (quality == null) {

				quality = Book.getOptionFromPreferences(biblioTekSharePrefences
						.GetCoverQuality(this.currentContext));
			}
			// en mode url on telecharge l'image, sinon on passe par le fetcher
			if (getFromUrlMode) {
				(new LoadImage(imageView, currentImagePath)).execute((Void) null);
			} else {
				mImageFetcher.loadImage(currentImagePath, imageView, quality);
			}

			// The row's tag is the image path it was last filled with.
			view.setTag(currentImagePath);

		} catch (Exception e) {
			// Any failure yields a blank View, so one bad item does not stop the list.
			view = new View(this.currentContext);
		}
		return view;
	}

	/**
	 * Downloads the bitmap off the UI thread and applies it in onPostExecute, which runs on the UI
	 * thread.
	 */
	class LoadImage extends AsyncTask<Object, Void, Bitmap> {
		private ImageView imv = null;
		private String path = null;

		public LoadImage(ImageView imv, String path) {
			this.imv = imv;
			this.path = path;
		}

		@Override
		protected Bitmap doInBackground(Object... params) {

			return Utils.downloadFile(path);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// The row is the image view: once reused for another path (its tag), this late
			// download no longer touches it.
			if (imv != null && !path.equals(imv.getTag()))
				return;
			// A null result from the download hides the image view instead of leaving an empty
			// frame.
			if (result != null && imv != null) {
				imv.setVisibility(View.VISIBLE);
				imv.setImageBitmap(result);
			} else
				imv.setVisibility(View.GONE);
		}
	}
}
