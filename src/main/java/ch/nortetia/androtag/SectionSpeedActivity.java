/*
 * Lets the user set a speed for a road section before the exit step. onCreate reads position,
 * heading and a km/h speed from the launching intent, rounds the speed up to the next ten in the
 * unit stored in shared preferences, and shows it on a large button. The plus and minus buttons
 * change it by five and redraw the label. OK converts it back to km/h and starts
 * SectionExitActivity for a result, and this screen closes when that returns.
 */
package ch.nortetia.androtag;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;

import ch.nortetia.androtagapi.Tools;

import com.jalvavel.bobcam.R;

public class SectionSpeedActivity extends Activity {


	private ImageButton okButton,cancelButton,speedMinus5,speedPlus5;
	private double lon,lat;
	private int heading;
	private Button speedButton;
	private int sectionSpeed, windowWidth,widthImg;
	private static SharedPreferences settings;
	private boolean usingKmh;
	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult.
	 */
	private final int REQUEST_DIR=999;
	private MyOnClickListener myListener = new MyOnClickListener();


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sectionspeed);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The launching intent must carry extras, since getExtras() is dereferenced directly.
		lat = getIntent().getExtras().getDouble("lat");
		lon = getIntent().getExtras().getDouble("lon");
		heading = getIntent().getExtras().getInt("head");
		sectionSpeed = getIntent().getExtras().getInt("speed");
		settings = getSharedPreferences("AndroTag", Context.MODE_PRIVATE);
		usingKmh = settings.getBoolean("usingKmh", true);
		
		if (usingKmh){
			int tempInt=((sectionSpeed)/10*10);// represent 32 with a precision of 10 ->30			
			// An exact multiple also moves up a step: 40 stays 40 after the division, then becomes
			// 50.
			sectionSpeed=tempInt-tempInt%10+10;//round ->40				
			speedButton=(Button)findViewById(R.id.buttonSpeed);
			speedButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.blackbutton));
			speedButton.setText(String.valueOf(sectionSpeed)+ " km/h");
		}else {
			// Converted to mph first, so the rounding applies to the mph value.
			sectionSpeed=(int) Tools.kmhToMph(sectionSpeed);
			int tempInt=(sectionSpeed/10*10);		
			sectionSpeed=tempInt-tempInt%10+10;			
			speedButton=(Button)findViewById(R.id.buttonSpeed);
			speedButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.blackbutton));
			speedButton.setText(String.valueOf(sectionSpeed)+ " mph");
		}


		speedButton.setTextSize(50);


		windowWidth=getWindowManager().getDefaultDisplay().getWidth();
		widthImg=(windowWidth)/2;
		widthImg=widthImg-25;

		speedMinus5=(ImageButton)findViewById(R.id.buttonMinus5);	
		speedMinus5.setImageBitmap(UiPictures.Table.get("minus5button"));

		speedPlus5=(ImageButton)findViewById(R.id.buttonPlus5);	
		speedPlus5.setImageBitmap(UiPictures.Table.get("plus5button"));

		okButton=(ImageButton)findViewById(R.id.ok);			
		okButton.setImageBitmap(UiPictures.Table.get("ok"));

		cancelButton=(ImageButton)findViewById(R.id.cancel);			
		cancelButton.setImageBitmap(UiPictures.Table.get("cancel"));

		speedMinus5.setOnClickListener(myListener);
		speedPlus5.setOnClickListener(myListener);
		okButton.setOnClickListener(myListener);
		cancelButton.setOnClickListener(myListener);

		windowWidth=getWindowManager().getDefaultDisplay().getWidth();
		widthImg=(windowWidth)/2;
		widthImg=widthImg-25;
		// Caches a "nowbutton" bitmap, half the screen width minus 25 pixels, in the shared
		// UiPictures table through a background worker task.
		UiPictures.loadBitmapToStatic(MainActivity.getContext(), R.drawable.nowbutton, widthImg, "nowbutton");

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		//close this activity once the section exit activity returns
		if (requestCode==REQUEST_DIR){
			// Closes on any result code, so this screen never stays open after the exit step.
			this.finish();
		}
	}

	/**
	 * This method launches the section exit activity
	 */
	protected void startSectionExitActivity(){
		int speed = sectionSpeed;	// the screen keeps its own unit
		// Converts mph back so the next screen always receives km/h, as this screen did.
		if (!usingKmh )speed = (int) Tools.mphToKmh(sectionSpeed);
		Intent intent = new Intent(this, SectionExitActivity.class);
		intent.putExtra("lon", lon);
		intent.putExtra("lat",lat);
		intent.putExtra("head",heading);
		intent.putExtra("speed", speed);
		startActivityForResult(intent, REQUEST_DIR);
	}


	private class MyOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			
			if (v==speedMinus5)sectionSpeed-=5;
			else if (v==speedPlus5)sectionSpeed+=5;
			else if (v==cancelButton)finish();
			else if (v==okButton)startSectionExitActivity();
			// The label is reset after every click, including OK and Cancel.
			if (usingKmh){
				speedButton.setText(String.valueOf(sectionSpeed)+ " km/h");}
			else {
				speedButton.setText(String.valueOf(sectionSpeed)+ " mph");}
		}

	}
}
