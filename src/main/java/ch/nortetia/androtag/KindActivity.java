/*
 * Shows four picture buttons for tagging the camera at the current position: fixed, mobile,
 * removable section, or cancel. The fixed and mobile choices build a tag from the AndroTag
 * controller, set its kind and send it. The section choice passes this screen's intent extras on
 * to SectionSpeedActivity. Every choice closes this screen. While the screen is open, it also
 * starts loading the pictures for the section speed screen into UiPictures.
 */
package ch.nortetia.androtag;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.Toast;

import ch.nortetia.androtagapi.AndroTag;
import ch.nortetia.androtagapi.Tag;

import com.jalvavel.bobcam.R;

/**
 * Lets the user choose the kind of the camera he tags: fixed, mobile or a section (removable section camera)
 *
 */
public class KindActivity extends Activity {

	/**
	 * Kind codes written into the tag; the section choice uses no code here and opens another
	 * screen instead.
	 */
	private final int KIND_FIXED=1;
	private final int KIND_MOBILE=3;

	private ImageButton fixedButton,mobileButton,removeButton,cancelButton;
	private AndroTag controller;
	private int windowWidth,widthImg;
	private MyOnClickListener myListener = new MyOnClickListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kind);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The shared controller that supplies the current position and sends tags.
		controller=AndroTag.getInstance(this);

		fixedButton=(ImageButton)findViewById(R.id.kind_fixed);
		fixedButton.setImageBitmap(UiPictures.Table.get("kind_fixed"));

		mobileButton=(ImageButton)findViewById(R.id.kind_mobile);
		mobileButton.setImageBitmap(UiPictures.Table.get("kind_mobile"));

		removeButton=(ImageButton)findViewById(R.id.kind_remove);
		removeButton.setImageBitmap(UiPictures.Table.get("kind_remove"));

		cancelButton=(ImageButton)findViewById(R.id.kind_cancel);
		cancelButton.setImageBitmap(UiPictures.Table.get("kind_cancel"));

		fixedButton.setOnClickListener(myListener);
		mobileButton.setOnClickListener(myListener);
		removeButton.setOnClickListener(myListener);
		cancelButton.setOnClickListener(myListener);

		// Load the pictures of the section speed activity
		windowWidth=getWindowManager().getDefaultDisplay().getWidth();
		// Half the screen width less a 25-pixel margin, for example 720 gives 360 and then 335.
		widthImg=(windowWidth)/2;
		widthImg=widthImg-25;
		// Loaded now, under these reference names, so the section speed screen can show them if
		// the user picks the section button.
		UiPictures.loadBitmapToStatic(MainActivity.getContext(), R.drawable.minus5button, widthImg, "minus5button");
		UiPictures.loadBitmapToStatic(MainActivity.getContext(), R.drawable.plus5button, widthImg, "plus5button");
		UiPictures.loadBitmapToStatic(MainActivity.getContext(), R.drawable.ok, widthImg, "ok");
		UiPictures.loadBitmapToStatic(MainActivity.getContext(), R.drawable.cancel, widthImg, "cancel");
	}

	/**
	 * This method sends the tag of the current position with the kind chosen
	 */
	protected void sendTag(int kind){
		// The tag may come back null; the user is then told it could not be sent.
		Tag tag=controller.createTag();
		if (tag!=null){
			tag.kind=kind;
			controller.sendTag(tag);
		}
		else Toast.makeText(this, getResources().getString(R.string.problemSendingTag), Toast.LENGTH_LONG).show();
		// The screen closes whether or not a tag was sent.
		finish();
	}

	/**
	 * This method launches the section speed activity with the entry of the section
	 */
	protected void startSectionSpeedActivity(){
		Intent intent = new Intent(this, SectionSpeedActivity.class);
		// All extras received by this screen are passed on unchanged to the section speed screen.
		intent.putExtras(getIntent());
		startActivity(intent);
		finish();
	}


	private class MyOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {

			// Matches the clicked view by identity against the stored buttons; any other view does
			// nothing.
			if (v==fixedButton)sendTag(KIND_FIXED);
			else if (v==mobileButton)sendTag(KIND_MOBILE);
			else if (v==removeButton)startSectionSpeedActivity(); // Section.KIND_REMOVE
			else if (v==cancelButton)finish();
		}

	}
}
