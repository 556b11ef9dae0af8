/*
 * Displays the help screen: the title comes from the help string resource, and the body joins the
 * help_section string array.
 */
package ch.nortetia.androtag;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.jalvavel.bobcam.R;

/**
 * Shows the help of the app
 *
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Entries are joined with two line breaks, so each section appears as its own paragraph.
		setContentView(R.layout.help);
		((TextView)findViewById(R.id.txtTitle)).setText(getResources().getString(R.string.help));
		((TextView)findViewById(R.id.txtTexte)).setText(TextUtils.join("\n\n", getResources().getStringArray(R.array.help_section)));
	}
}
