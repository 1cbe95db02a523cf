package zaltario.common.imageLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.valvatia.zaltaRio.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import zaltario.common.entity.Utils;

/**
 * Charge les images locales en tache de fond, à peu près à la taille demandée, puis les pose dans
 * leur vue si celle-ci affiche toujours le même chemin.
 */
public class ImageFetcher {

	private int imageSize;

	// Dernier chemin demandé pour chaque vue (les lignes des listes sont recyclées)
	private WeakHashMap<ImageView, String> requestedPaths = new WeakHashMap<ImageView, String>();

	public ImageFetcher(Context context, int imageSize) {
		this.imageSize = imageSize;
	}

	public void loadImage(String path, ImageView view, BitmapFactory.Options options) {
		requestedPaths.put(view, path);

		// Pas de fichier : on affiche l'image "non disponible"
		if (path == null || path.length() == 0 || !new File(path).exists()) {
			view.setImageResource(R.drawable.not_avalaible);
		} else {
			view.setImageDrawable(null);
			new BitmapLoader(view, path, options).execute((Void) null);
		}
	}

	private class BitmapLoader extends AsyncTask<Void, Void, Bitmap> {

		private WeakReference<ImageView> imageView;
		private String path;
		private BitmapFactory.Options quality;

		BitmapLoader(ImageView view, String path, BitmapFactory.Options quality) {
			this.imageView = new WeakReference<ImageView>(view);
			this.path = path;
			this.quality = quality;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);

			int sampleSize = 1;
			if (quality != null && quality.inSampleSize > 1) {
				sampleSize = quality.inSampleSize;
			}
			// On divise par 2 tant que l'image reste plus large que la taille demandée
			while (imageSize > 0 && options.outWidth / (sampleSize * 2) >= imageSize) {
				sampleSize *= 2;
			}

			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			if (quality != null) {
				options.inPreferredConfig = quality.inPreferredConfig;
			}
			return Utils.GetBitmap(path, options);
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			ImageView view = imageView.get();
			// La vue a pu être réutilisée pour une autre image entre temps
			if (view != null && path.equals(requestedPaths.get(view))) {
				if (bmp != null) {
					view.setImageBitmap(bmp);
				} else {
					view.setImageResource(R.drawable.not_avalaible);
				}
			}
		}
	}
}
