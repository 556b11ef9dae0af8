package ch.nortetia.androtag;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.jalvavel.bobcam.R;

/**
 * Shows the title and the information text it is given (the instructions)
 *
 */
public class InformationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information);
		((TextView)findViewById(R.id.txtTitle)).setText(getIntent().getExtras().getString("title"));
		((TextView)findViewById(R.id.txtTexte)).setText(getIntent().getExtras().getString("info"));
	}
}
