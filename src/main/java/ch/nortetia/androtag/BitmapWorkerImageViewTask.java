package ch.nortetia.androtag;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import ch.nortetia.androtagapi.Tools;

import java.lang.ref.WeakReference;

/**
 * Decodes a picture of the ressources in the background, scales it to the width given
 * and shows it in the ImageView (if the view still exists)
 *
 */
public class BitmapWorkerImageViewTask extends AsyncTask<Integer, Void, Bitmap> {

	private Resources resources;
	private WeakReference<ImageView> imageViewReference;
	private int width;

	public BitmapWorkerImageViewTask(Resources resources, ImageView imageView, int width, Context context) {
		this.resources = resources;
		this.imageViewReference = new WeakReference<ImageView>(imageView);
		this.width = width;
	}

	@Override
	protected Bitmap doInBackground(Integer... params) {
		return Tools.resizeImage(BitmapFactory.decodeResource(resources, params[0]), width);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		ImageView imageView = imageViewReference.get();
		if (imageView != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
