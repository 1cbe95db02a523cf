/*
 * Turns cover images from a URL or a local file into PNG files in the directory given by
 * Utils.getImagePath, and returns the saved file's path. When there is no usable input, it returns
 * the path of a placeholder image instead. The constructor copies that placeholder from the assets
 * into the directory if it is missing, so later callers of GetNotAvalaibleCoverPath find a file
 * there. Both placeholder bitmaps are decoded from the assets on first use and then kept in
 * fields. Local images are brought to a portrait 138x185 size and their source file is deleted.
 */
package zaltario.common.entity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CoverManager {

	private static final String SOURCE_NOT_AVALAIBLE_IMAGE = "source_not_avalaible.png";
	public static final String NOT_AVALAIBLE_IMAGE = "not_avalaible.png";

	/**
	 * Null until getSourceNotAvalaibleCover first decodes it; it is reused for every later
	 * comparison.
	 */
	private Bitmap _sourceNotAvalaibleCover;
	private Bitmap _NotAvalaibleCover;
	private Context _context;

	public CoverManager(Context aContext) {

		_context = aContext;
		this.createNotAvalaibleImageFromAssets();

	}
	
	public Bitmap getNotAvalaibleCover() {
		if (this._NotAvalaibleCover == null)
			this._NotAvalaibleCover = Utils.getBitmapFromAsset(_context, NOT_AVALAIBLE_IMAGE);
		return _NotAvalaibleCover;
	}

	private Bitmap getSourceNotAvalaibleCover() {
		if (this._sourceNotAvalaibleCover == null)
			this._sourceNotAvalaibleCover = Utils.getBitmapFromAsset(_context,
					SOURCE_NOT_AVALAIBLE_IMAGE);
		return _sourceNotAvalaibleCover;
	}

	/**
	 * An empty or null URL gives the placeholder path without any download; otherwise the result
	 * comes from ManageNewCover, which returns null if saving fails.
	 */
	public String ManageNewCoverFromUrl(String imageUrl, String targetFileName) {

		String imagePath;
		if (imageUrl == null || imageUrl.length() == 0) {
			imagePath = CoverManager.GetNotAvalaibleCoverPath();

		} else {
			Bitmap rawCover = Utils.downloadFile(imageUrl);

			imagePath = this.ManageNewCover(rawCover, targetFileName);
		}
		return imagePath;
	}

	public String ManageNewCoverFromImagePath(String orignalImagePath, String targetFileName) {

		String aPath = null;

		if (orignalImagePath == null) {
			aPath = CoverManager.GetNotAvalaibleCoverPath();
		} else {

			Bitmap rawCover = this.GetCover(orignalImagePath);

			if (rawCover == null) {
				aPath = CoverManager.GetNotAvalaibleCoverPath();
			} else {

				// A landscape image (height < width) is scaled to 185x138 and then turned 90
				// degrees, for example 400x300 becomes 185x138 and then 138x185, so every stored
				// cover ends up portrait.
				Bitmap cover;

				// resize image
				if (rawCover.getHeight() < rawCover.getWidth()) {
					// Resize the image
					cover = Utils.scaleBitmap(rawCover, 185, 138);
					// rotate the resized image
					cover = rotateImage(90, cover);

				} else
					cover = Utils.scaleBitmap(rawCover, 138, 185);

				//delete original image
				File originalFile = new File(orignalImagePath);
				// The source file is removed before the save, so a failed save returns null with
				// the original already gone.
				originalFile.delete();

				aPath = this.SaveImageToFile(cover, targetFileName);
			}
		}
		return aPath;
	}

	public static String GetNotAvalaibleCoverPath() {
		return makeImagePath(NOT_AVALAIBLE_IMAGE);
	}

	private void createNotAvalaibleImageFromAssets() {

		String finalImagePath = CoverManager.makeImagePath(NOT_AVALAIBLE_IMAGE);

		File aFile = new File(finalImagePath);

		// Only writes when the file is absent, so an existing placeholder is not rewritten by each
		// new instance.
		if (!aFile.exists()) {

			Bitmap bmp = Utils.getBitmapFromAsset(_context, NOT_AVALAIBLE_IMAGE);
			this.SaveImageToFile(bmp, NOT_AVALAIBLE_IMAGE);
		}
	}

	private String ManageNewCover(Bitmap rawCover, String targetFileName) {

		if (rawCover == null) {
			return GetNotAvalaibleCoverPath();
		}

		// A downloaded image equal to the bundled "source not available" asset is not saved; the
		// local placeholder path is returned in its place.
		if (Utils.AreBitmapEquals(rawCover, getSourceNotAvalaibleCover()))
			return GetNotAvalaibleCoverPath();
		else
			return this.SaveImageToFile(rawCover, targetFileName);

	}

	private static String makeImagePath(String aFileFullName) {
		return Utils.getImagePath() + File.separator + aFileFullName;
	}

	/**
	 * Returns null for a null bitmap or if creating, opening or writing the file throws; an
	 * existing file of that name is overwritten through a new FileOutputStream.
	 */
	private String SaveImageToFile(Bitmap aBmp, String aBmpName) {
		String aPath = null;
		if (aBmp != null) {
			FileOutputStream aFileOutputStream;
			ByteArrayOutputStream aBos = new ByteArrayOutputStream();
			aBmp.compress(Bitmap.CompressFormat.PNG, 100, aBos);
			File file = new File(CoverManager.makeImagePath(aBmpName));
			try {
				file.createNewFile();
			} catch (IOException e1) {
				return aPath;
			}

			try {
				aFileOutputStream = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				return aPath;
			}

			try {
				aFileOutputStream.write(aBos.toByteArray());
				aFileOutputStream.close();
			} catch (IOException e) {

				return aPath;
			}
			aPath = file.getPath();

		}
		return aPath;

	}

	private Bitmap getResizedBitmap(Bitmap aBitmap, int aNewWidth, int aNewHeight) {

		if (aBitmap == null)
			return null;

		return Bitmap.createScaledBitmap(aBitmap, aNewWidth, aNewHeight, true);
	}

	/**
	 * Picks an angle from the display rotation and the image's shape; for example, at ROTATION_90
	 * a 300x400 image gets 90 degrees, while at ROTATION_0 only an image wider than tall is
	 * turned.
	 */
	private Bitmap setImageOrientation(Context mContext, Bitmap mBitmap) {

		if (mBitmap == null)
			return null;

		Display display = ((WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		final int rotation = display.getRotation();

		float mRotationAngle = 0;
		int mImageWith = mBitmap.getWidth();
		int mImageHeigh = mBitmap.getHeight();

		switch (rotation) {
		case Surface.ROTATION_0: // Portrait
			mRotationAngle = 0;
			if (mImageWith > mImageHeigh) {
				mRotationAngle = 90;
			}
			break;
		case Surface.ROTATION_90: // Landscape
			mRotationAngle = 0;
			if (mImageWith < mImageHeigh) {
				mRotationAngle = 90;
			}
			break;
		case Surface.ROTATION_180: // Reverse Portrait
			mRotationAngle = 0;
			if (mImageWith > mImageHeigh) {
				mRotationAngle = 270;
			}
			break;
		case Surface.ROTATION_270: // Reverse Landscape
			mRotationAngle = 0;
			if (mImageWith < mImageHeigh) {
				mRotationAngle = 180;
			}
			break;
		default:
			break;
		}

		return rotateImage(mRotationAngle, mBitmap);
	}

	/**
	 * Builds a filtered copy through a rotation matrix; at 90 or 270 degrees the width and height
	 * of the result swap.
	 */
	private Bitmap rotateImage(float angle, Bitmap source) {

		if (source == null)
			return null;

		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
				source.getHeight(), matrix, true);

	}

	/**
	 * An empty path gives the placeholder bitmap, not null; a path that BitmapFactory cannot
	 * decode gives null.
	 */
	public Bitmap GetCover(String aPath) {
		Bitmap aCover = null;
		if (aPath == null || aPath.length() == 0) {
			aCover = getNotAvalaibleCover();
		} else {
			aCover = BitmapFactory.decodeFile(aPath);
		}
		return aCover;
	}

	/**
	 * Returns false for a null path or a failed delete, and logs either outcome.
	 */
	public boolean deleteCover(String aPath) {
		if (aPath == null)
			return false;
		File aFile = new File(aPath);
		boolean bResult = aFile.delete();
		if (bResult)
			Utils.Debug("Delete cover", "Delete cover action success");
		else
			Utils.Debug("Delete cover", "Delete cover action Faild");
		return bResult;
	}

}
