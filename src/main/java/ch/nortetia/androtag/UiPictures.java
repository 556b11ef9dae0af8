package ch.nortetia.androtag;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Hashtable;

/**
 * This class is meant to have all pictures which needs to be load from the ressources placed on a table<br>
 * The public loadBitmapToStatic() allow here any class to load a picture from the ressources and put it on this class
 *
 */
public class UiPictures {

	/**
	 * This hashtable will have the compressed bitmap which need to be used
	 */
	public static Hashtable<String, Bitmap> Table = new Hashtable<String, Bitmap>();
	
	/**
	 * This is the public method allowing other classes to load bitmaps to this class from the ressources
	 * @param targetcontext the context of the parent application
	 * @param resId the id of the ressource
	 * @param tWidth the desired width of the bitmap
	 * @param refName the reference name of the bitmap (key in hashtable)
	 */
	public static void loadBitmapToStatic(Context targetcontext,int resId, int tWidth, String refName){
		// The table is public and static, shared by all activities; Hashtable rejects null keys
		// and values, so refName must not be null.
		try{
			BitmapWorkerTask workerTask = new BitmapWorkerTask(targetcontext, tWidth, refName);
			workerTask.execute(resId);
		} catch(Exception ex){ex.setStackTrace(null);}
	}

}
