package ch.nortetia.androtag;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ch.nortetia.androtagapi.AndroTag;

import com.jalvavel.bobcam.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Allows the users to login, to ask for local tags and various other settings
 *
 */
public class SettingsActivity extends Activity{


	/**
	 * Static so the static handler and loginProcess can reach the controller and the views below.
	 */
	private static AndroTag controller;


	private static EditText txtUser;
	private static EditText txtPass;
	private static TextView txtInfo;
	private Button btnInstr;
	private Button btnRate;
	private Button btnShare;
	private Button btnUpdate;
	private Button btnLogin;
	private Button btnRegister;
	private Spinner spinTimer;
	private Spinner spinSpeedUnit;

	private static SharedPreferences settings;
	private String username;
	private String password;
	private String client;
	private String version;
	private String language;
	private String platform;
	private static TextView dateTextView;

	private static String date="2013-03-01 09:30:00";
	public static boolean initSucessfull=false;
	public static boolean loginSucessfull=false;


	/**
	 * Application context, used by static code that has no activity reference.
	 */
	private static Context thisContext=null;




	private boolean lab;
	private boolean usingKmh;
	private int SecondsToBuzz;

	private static ProgressDialog progressDialog;

	private final int SETTINGS_INTENT_CODE=10;

	/**
	 * Both handlers are created in onCreate on the main thread, so their messages run there and
	 * may touch views.
	 */
	private static IncomingHandler handlerLogin;
	private static IncomingHandler handlerUpdate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		dateTextView=(TextView)findViewById(R.id.dateTextView);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		controller=AndroTag.getInstance(this);

		settings=getSharedPreferences("AndroTag", Context.MODE_PRIVATE);
		username=settings.getString("username", "");
		password=settings.getString("password", "");
		client=settings.getString("client", "");
		version=settings.getString("version", "");
		language=settings.getString("language", "");
		platform=settings.getString("platform", "");
		date=settings.getString("updateDate", date);
		dateTextView.setText("Last update: "+date);
		// Passed unchanged to controller.init; defaults to true when never stored.
		lab=settings.getBoolean("lab", true); 
		usingKmh=settings.getBoolean("usingKmh", true);
		SecondsToBuzz=settings.getInt("SecondsToBuzz", 15);// default value of 15 seconds		
		initUI();
		// Stays hidden until loginProcess writes a message.
		txtInfo.setVisibility(View.INVISIBLE);
		thisContext=getApplicationContext();
		// initialize handlers
		handlerLogin=new IncomingHandler();
		handlerUpdate=new IncomingHandler();
	}


	/**
	 * This method is meant to send in a thread safe form data to the UI, having a progressDailog the prevents any interaction with the UI
	 */
	private static class IncomingHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			// 0 ends a login, 1 a successful tag update, 2 a failed one; the dialog is dismissed
			// for every message.
			if (msg.what==0){// end of the "loginProcess"											
				// Sections and tags are requested before the result is shown.
				controller.requestSections();
				controller.requestTags();
				loginProcess();		
			}
			else if (msg.what==1){
				Toast.makeText(thisContext, thisContext.getResources().getString(R.string.localTagsUpdated), Toast. LENGTH_LONG).show();			
				dateTextView.setText(thisContext.getResources().getString(R.string.lastUpdate)+" "+date);
			}
			else if (msg.what==2) Toast.makeText(thisContext, thisContext.getResources().getString(R.string.errorUpdatingTags), Toast. LENGTH_LONG).show();	
			progressDialog.dismiss();
		}

	}

	/**
	 * This method is meant to populate the UI after a login attempt
	 */
	protected static void loginProcess(){
		// Everything will only happen if the init of the controller succeeded
		if (initSucessfull){
			// A full login needs a non-empty password; init success with an empty one counts as
			// anonymous.
			if (loginSucessfull ){ // check if there was a "full" login	
				txtInfo.setVisibility(View.VISIBLE);
				txtInfo.setText(thisContext.getResources().getString(R.string.loginSuccessful)+"\n");	
				Toast.makeText(thisContext, thisContext.getResources().getString(R.string.loginSuccessful), Toast. LENGTH_LONG).show();					
			}
			else{		
				Toast.makeText(thisContext, thisContext.getResources().getString(R.string.loginAnonymously), Toast. LENGTH_LONG).show();
				txtInfo.setVisibility(View.VISIBLE);
				txtInfo.setText(thisContext.getResources().getString(R.string.loginAnonymously)+"\n");				
			}			

			// Credentials are stored only when init succeeded, so a failed attempt keeps the
			// previous ones.
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("username", txtUser.getText().toString());
			editor.putString("password", txtPass.getText().toString());			
			editor.commit();
			Intent intent= new Intent(thisContext,InformationActivity.class);
			// Required because the activity is started from the application context, not from an
			// activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("title", thisContext.getResources().getStringArray(R.array.titles)[0]);
			intent.putExtra("info", thisContext.getResources().getStringArray(R.array.instructions)[0]);	
			thisContext.startActivity(intent);	
		}
		else {	
			txtInfo.setVisibility(View.VISIBLE);
			txtInfo.setText(thisContext.getResources().getString(R.string.problemIdentification)+"\n");		
		}		
	}

	/**
	 * This method is used to initialize the UI and display useful messages if needed
	 */
	private void initUI(){

		txtPass=(EditText)findViewById(R.id.ediPass);
		txtUser=(EditText)findViewById(R.id.ediUser);
		txtInfo=(TextView)findViewById(R.id.txtSucceed);
		btnInstr=(Button)findViewById(R.id.btnInstr);
		initBtnInstr();
		btnRate=(Button)findViewById(R.id.btnRate);
		initBtnRate();
		btnShare=(Button)findViewById(R.id.btnShare);
		initBtnShare();
		btnUpdate=(Button)findViewById(R.id.btnUpdate);
		initBtnUpdate();
		btnLogin=(Button)findViewById(R.id.btnLogin);
		initBtnLogin();
		btnRegister=(Button)findViewById(R.id.btnRegister);
		initBtnRegister();
		spinTimer=(Spinner)findViewById(R.id.spinTimer);
		initSpinTimer();
		spinSpeedUnit=(Spinner)findViewById(R.id.spinDistanceUnit);
		initSpeedSpinner();

		// Keeps the keyboard closed even though the text fields are prefilled.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		txtUser.setText(username);
		txtPass.setText(password);	
		// Replaces the text set in onCreate with the localized label.
		dateTextView.setText(getResources().getString(R.string.lastUpdate)+" "+date);

	}

	/**
	 * Method to init the spinner, allowing the user to set his warning time
	 */
	private void initSpinTimer(){
		// initializes the spinner
		ArrayAdapter<CharSequence> adapter= ArrayAdapter.createFromResource(this, R.array.timer,android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinTimer.setAdapter(adapter);	
		int initialDelay;		
		// Maps stored seconds to spinner positions 2,3,5,7,10,15 -> 0..5; any other value selects
		// 15 s. Must stay in step with R.array.timer and the switch in onItemSelected.
		switch (SecondsToBuzz) {			
		case 15: initialDelay=5;
		break;
		case 10: initialDelay=4;
		break;
		case 7: initialDelay=3;
		break;
		case 5: initialDelay=2;
		break;
		case 3: initialDelay=1;
		break;
		case 2: initialDelay=0;
		break;
		default: initialDelay=5;
		break;
		}
		spinTimer.setSelection(initialDelay);
		// The listener may also fire for the initial selection, which writes the same value back.
		spinTimer.setOnItemSelectedListener( new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				int delay;
				// Inverse of the switch above; positions beyond 5 store 15 s.
				switch (position) {
				case 0: delay=2;
				break;
				case 1: delay=3;
				break;
				case 2: delay=5;
				break;
				case 3: delay=7;
				break;
				case 4: delay=10;
				break;
				case 5: delay=15;
				break;
				default: delay=15;
				break;
				}
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("SecondsToBuzz", delay);
				editor.commit();
				// Result code 10 tells a caller that started this screen for a result that a
				// setting changed.
				setResult(SETTINGS_INTENT_CODE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
	} 


	/**
	 * Method to populate the speed spinner
	 */
	private void initSpeedSpinner(){
		// initializes the spinner
		ArrayAdapter<CharSequence> adapter= ArrayAdapter.createFromResource(this, R.array.speedDistancespinner,android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinSpeedUnit.setAdapter(adapter);	

		// select the stored speed unit
		if (usingKmh){
			spinSpeedUnit.setSelection(0);
		} else{
			spinSpeedUnit.setSelection(1);
		}				
		spinSpeedUnit.setOnItemSelectedListener( new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Position 0 is km/h, every other position is mph; SectionSpeedActivity reads the
				// same "usingKmh" key.
				switch (position) {
				case 0: usingKmh=true;
				break;			
				default: usingKmh=false;
				break;
				}
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("usingKmh", usingKmh);
				editor.commit();
				setResult(SETTINGS_INTENT_CODE);

			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
	} 

	/**
	 * This method adds an action to the register button to force the transition to a web page displaying the registration form
	 */
	private void initBtnRegister(){

		btnRegister.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.speedtags.example/fr/smsregistration/register.php");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

	}
	/**
	 * This method adds an action to the login button to initialize the controller with the entered credentials
	 */
	private void initBtnLogin(){

		btnLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {				

				// starts progress bar dialog
				progressDialog = ProgressDialog.show(SettingsActivity.this, "", 
						getResources().getString(R.string.logProcess),true,false);
				// we start a new thread to do the login and then rely on
				// the handler to send it back
				new Thread(new Runnable() {
					public void run() {
						initSucessfull = controller.init(txtUser.getText().toString(), txtPass.getText().toString(),
								client, version, language, platform, lab);

						loginSucessfull = initSucessfull
								&& !txtPass.getText().toString().equals(""); 

						// send an empty message to its handler
						handlerLogin.sendEmptyMessage(0);
					}	
				}).start();

			}
		});

	}
	/**
	 * This method adds an action to the instructions buttons to force the transition to a page containing the instructions to use the application
	 */
	private void initBtnInstr(){
		btnInstr.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				//creates a new intent for the information activity
				Intent intent= new Intent(SettingsActivity.this,InformationActivity.class);
				//add information and title parameter
				intent.putExtra("title", getResources().getStringArray(R.array.titles)[0]);
				intent.putExtra("info", getResources().getStringArray(R.array.instructions)[0]);				
				//we start the activity
				startActivity(intent);							
			} 
		});
	} 
	/**
	 * This method downloads the local tags
	 */
	private void initBtnUpdate(){

		btnUpdate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				//check if network connection is present
				if (hasConnection()){
					progressDialog = ProgressDialog.show(SettingsActivity.this, "", 
							getResources().getString(R.string.updatingLocalTags),true,false);
					DownloadFilesTask dFilesTask=new DownloadFilesTask();
					dFilesTask.execute(1);//This integer doesn't matter at all

				} else Toast.makeText(SettingsActivity.this, getResources().getString(R.string.noNetwork), Toast. LENGTH_LONG).show();

			}	
		});
	}
	/**
	 * This method launches the play store to rate the application
	 */
	private void initBtnRate(){
		btnRate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hasConnection()){
					// Throws ActivityNotFoundException when no store app can open this URI, caught
					// below.
					Uri uri = Uri.parse("market://details?id=" + getPackageName());
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

					try {
						startActivity(goToMarket);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(thisContext, R.string.couldntLaunchPlayStore, Toast. LENGTH_LONG).show();	
					}

				} else Toast.makeText(SettingsActivity.this, getResources().getString(R.string.noNetwork), Toast. LENGTH_LONG).show();

			}	
		});
	}
	/**
	 * This method adds an action to the share button to let the user share a link to the application
	 */
	private void initBtnShare(){
		btnShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try	{
					Intent i = new Intent(Intent.ACTION_SEND);					
					i.setType("text/plain");										
					i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));					
					String sAux= "\nLet me recommend you this application\n\n";					
					sAux = sAux + "https://play.google.com/store/apps/details?id=" +getPackageName();					
					i.putExtra(Intent.EXTRA_TEXT, sAux);					
					startActivity(Intent.createChooser(i, "Choose one"));
				}
				catch(Exception e)
				{
					Toast.makeText(SettingsActivity.this, getResources().getString(R.string.errorsharing), Toast. LENGTH_LONG).show();
				}
			}	
		});
	}
	/**
	 * Method to check it there is a network connection, return true if at least one network (2G,3G,WIFI) is on
	 */
	public boolean hasConnection() {

		ConnectivityManager cm = (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		// Checks Wi-Fi, then mobile, then whatever network is active, so other connection types
		// also count; false only when none is connected.
		NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);							
		if (wifiNetwork != null && wifiNetwork.isConnected()) {

			return true;
		}

		NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileNetwork != null && mobileNetwork.isConnected()) {
			return true;
		}	

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * This class allows to run the file download on a different thread and notify the handler at the end
	 *
	 */
	public class DownloadFilesTask extends AsyncTask<Integer, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Integer... params) {
			// Stays false when an exception is thrown, so onPostExecute reports a failure.
			Boolean downloadOk=false;
			try {
				downloadOk=controller.updateLocalTags();
				// Tags are reloaded only after a successful download.
				if (downloadOk) controller.loadTags();
			} catch (Exception e) {		
				e.printStackTrace();
				progressDialog.dismiss();
			}
			return downloadOk;
		}

		@Override
		protected void onPostExecute(Boolean b) {
			if (b){
				//put the current date as updateDate of the last local tags in settings
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
				String currentDateandTime = sdf.format(new Date());
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("updateDate", currentDateandTime);
				// Updated before message 1 is sent so the handler shows the new date.
				date=currentDateandTime;
				editor.commit();
				handlerUpdate.sendEmptyMessage(1);}
			else handlerUpdate.sendEmptyMessage(2);

		}
	}
}
