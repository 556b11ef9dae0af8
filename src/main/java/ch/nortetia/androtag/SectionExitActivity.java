package ch.nortetia.androtag;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import ch.nortetia.androtagapi.AndroTag;
import ch.nortetia.androtagapi.Section;

import com.jalvavel.bobcam.R;

/**
 * The entry of the section is memorised: the user presses NOW at its exit and the section is sent
 *
 */
public class SectionExitActivity extends Activity {

	private ImageButton nowButton;
	private double lon,lat;
	private int heading;
	private int sectionSpeed;
	private AndroTag controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sectionexit);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		lat = getIntent().getExtras().getDouble("lat");
		lon = getIntent().getExtras().getDouble("lon");
		heading = getIntent().getExtras().getInt("head");
		sectionSpeed = getIntent().getExtras().getInt("speed");// in km/h
		controller=AndroTag.getInstance(this);

		nowButton=(ImageButton)findViewById(R.id.nowButton);
		nowButton.setImageBitmap(UiPictures.Table.get("nowbutton"));
		nowButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// the section goes from the memorised entry to the current position
				Section section=controller.createSection(lat, lon, heading, controller.getLat(), controller.getLon(), controller.getHeading(),
						-1, Section.KIND_REMOVE, sectionSpeed);
				controller.sendSection(section);
				finish();
			}
		});
	}
}
