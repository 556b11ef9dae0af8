package ch.nortetia.androtag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import ch.nortetia.androtagapi.Tools;

/**
 * Decodes a picture of the ressources in the background, scales it to the width given
 * and puts it into UiPictures.Table under its reference name
 *
 */
public class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {

	private Context context;
	private int width;
	private String refName;

	public BitmapWorkerTask(Context context, int width, String refName) {
		this.context = context;
		this.width = width;
		this.refName = refName;
	}

	@Override
	protected Bitmap doInBackground(Integer... params) {
		return Tools.resizeImage(BitmapFactory.decodeResource(context.getResources(), params[0]), width);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		UiPictures.Table.put(refName, bitmap);
	}
}
