package ch.nortetia.androtag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.nortetia.androtagapi.AndroTag;
import ch.nortetia.androtagapi.AndroTagListener;
import ch.nortetia.androtagapi.Section;
import ch.nortetia.androtagapi.SpeedCamsView;
import ch.nortetia.androtagapi.Tools;

import com.jalvavel.bobcam.R;

public class MainActivity extends Activity implements AndroTagListener
{
	/**
	 * If true, say with more precision what is the app actually doing 
	 */
	private final boolean DEBUG = false;
	
	/**
	 * If true, print UI explanations and inform user with more precision
	 */
	private final boolean DEBUG_UI = false;
	
	/**
	 * name of the app
	 */
	private final String APP_NAME = "bobcam";
	
	/**
	 * version of the app
	 */
	private final String VERSION = "1.0.0";
	
	/**
	 * language used for the app "fr"/"en"
	 */
	private final String LANGUAGE = "en";
	
	/**
	 * name of the platform
	 */
	private final String PLATFORM = "android";
	
	/**
	 * If true, use the lab server
	 */
	private final boolean LAB_SERVEUR = false;
	
	/**
	 * default delay in seconds passed to the alarm of the SpeedCamsView
	 */
	private final int DELAY_TO_BUZZ = 15;
	
	/**
	 * If set as true, the user will be notified to register
	 */
	private final boolean NOTIFY_USER_TO_REGISTRATE = true;
	
	/**
	 * number of launches before user is notified to register is set as true
	 */
	private final int LAUNCHES_BEFORE_NOTIFICATION = 5;
	
	/**
	 * number of chance that user receive the notification to register. It has to be a number between 0 and 100
	 */
	private final int CHANCES_OF_NOTIFICATION = 20;
	
	/**
	 * If true, hide title bar
	 */
	private final boolean REMOVE_TITLE_BAR = false;
	
	/**
	 * code send when invoking the intent to the settings page
	 */
	private final int SETTINGS_INTENT_CODE = 10;
	
	/**
	 * If true, use images
	 */
	private final boolean USE_IMAGES_FOR_DATA_AND_GPS = true;
	
	/**
	 * object which control the display of the MainActivity
	 */
	private static Activity thisActivity;
	
	/**
	 * Class which handle UI Threads
	 */
	private static IncomingHandler handler;
	
	/**
	 * ProgressDialog
	 */
	private static ProgressDialog progressDialog;
	
	/**
	 * controller which control the logic of AndroTag api
	 */
	private AndroTag controller;
	
	/**
	 * object to modify the volume
	 */
	private AudioManager audio;
	
	/**
	 * stock the details so that be able to show it in the ui thread
	 */
	public static String details;
	
	/**
	 * Text which show the speed to the user in the main page
	 */
	private TextView txtSpeed;
	
	/**
	 * Text which show the gps to the user in the main page
	 */
	private TextView txtGPS;
	
	/**
	 * Text which show the data to the user in the main page
	 */
	private TextView txtData;
	
	/**
	 * Image for the main page
	 */
	private ImageView imgMain;
	
	/**
	 * Layout to show information about the current section 
	 */
	private LinearLayout sectionInfoLayout;
	
	/**
	 * TextView to print the distance between the user and the end of the section. This TextView is linked to the GUI
	 */
	private TextView distanceSectionText;
	
	/**
	 * TextView to print the speed the user should be in the section. This TextView is linked to the GUI
	 */
	private TextView speedSectionText;
	
	/**
	 * SpeedCamsView which will show icons, alert user and vibrate if Police Check is near
	 */
	private SpeedCamsView speedCamView;
	
	/**
	 * Layout to draw SpeedCamsView
	 */
	private FrameLayout layout;
	
	/**
	 * Variable used to stock the username given by the user
	 */
	private String username = "";
	
	/**
	 * Variable used to stock the password given by the user
	 */
	private String password = "";
	
	/**
	 * Variable used to know how many times the user has launch the activity
	 */
	private int launchCount;
	
	/**
	 * If true the vehicle speed will be displayed in kmh, otherwise it will be displayed in mph
	 */
	public static boolean usingKmh = true;
	
	/**
	 * WakeLock to make the device to not sleep while it is running
	 */
	private PowerManager.WakeLock wl;
	
	/**
	 * Array of red, orange and then green data icons
	 */
	private ImageView [] datas = new ImageView[3];
	
	/**
	 * Array of red, orange and then green gps icons 
	 */
	private ImageView [] gps = new ImageView[3];
	
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // This is set first because getContext() and getMainActivity() return it, and both the
        // dialogs below and IncomingHandler use it for resources.
        thisActivity = this;
        
        // Set main view (main.xml)
        setContentView(R.layout.main);
    	
		// Make sure that the user see it only in Portrait
		this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	
		// Init UI
		initUI();
		
		// Set WakeLock
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "TagPower");
		// Reference counting is off, so the single release in onPause undoes any number of
		// acquires; with counting on, acquiring in onCreate, onRestart and onResume but releasing
		// once would leave the lock held.
		wl.setReferenceCounted(false);	// acquired at create, restart and resume, released once at pause
        wl.acquire();
        
        // get the controller of device
	    controller = AndroTag.getInstance(this);
	    
	    // add instance listener
	    controller.addAndroTagListener(this);
	    
	    // add listener for SpeedCamsView
	    controller.addAndroTagListener(speedCamView);
	    
	    // Refresh Display
		refreshUI();
		
		// Read Settings for usage
	    SharedPreferences settings = getSharedPreferences("AndroTag", 0);
        
        // Get all stored parameters
        username = settings.getString("username", null);
        password = settings.getString("password", null);
        usingKmh = settings.getBoolean("usingKmh", true);
    	
        // Notify the user that he can register if it is the time to do so
        if(password == null || password.equals(""))
        {
        	if(NOTIFY_USER_TO_REGISTRATE)
        	{
	        	launchCount = settings.getInt("launchCount", 0);
	    	    // Increment the counter of launches
	    	    launchCount++;
	        	// The dialog can only appear from the sixth anonymous launch on, and after that it
	        	// is a fresh draw on every launch.
	        	if(launchCount>LAUNCHES_BEFORE_NOTIFICATION)
	        	{
	        		// Math.random() is in [0,1), so the cast gives 0 to 100 inclusive, and 20 of
	        		// those 101 values pass.
	        		if((int)(Math.random()*101)<CHANCES_OF_NOTIFICATION)
		        	new AlertDialog.Builder(this)
		    		.setIcon(R.drawable.jalvavel)
		    		.setTitle(getResources().getString(R.string.registerfree))
		    		.setMessage(getResources().getString(R.string.registernotify))
		    		.setPositiveButton(getContext().getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
		    		{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Uri uri = Uri.parse("http://www.camtagger.example/fr/smsregistration/register.php");
					    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					    	startActivity(intent);
						}
		    			
		    		}).setNegativeButton(getResources().getString(R.string.no),null).show();
	        	}
        	}
        }
        
	    ////// PUT SOME STUFF IN THE SETTINGS /////////////
	    SharedPreferences.Editor editor = settings.edit();
	    // When a password is stored, or notifying is off, launchCount keeps its field default of
	    // 0, so the stored count goes back to 0.
	    editor.putInt("launchCount", launchCount);
	    
	    editor.putString("client", APP_NAME);
	    editor.putString("version", VERSION);
	    editor.putString("language", LANGUAGE);
	    editor.putString("platform", PLATFORM);
	    editor.putBoolean("lab", LAB_SERVEUR);
	    // -1 marks "never stored", so the default delay is written only once and a value saved
	    // later is never overwritten here.
	    int SecondsToBuzz = settings.getInt("SecondsToBuzz", -1);
	    if(SecondsToBuzz==-1)
	    {
	    	editor.putInt("SecondsToBuzz", DELAY_TO_BUZZ);
	    }
	    editor.commit();
	    
	    // This is read back after the commit, so it sees either the value saved earlier or the
	    // default just written.
	    speedCamView.setAlarm(-1, settings.getInt("SecondsToBuzz", DELAY_TO_BUZZ), false, false);
	    speedCamView.setVisibility(false, false);
		
	    // init Audio
	    audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	    
	    // init handler
		handler = new IncomingHandler(this);
		
		// Init the controller if a network is present
    	if(hasConnection() && controller.getNetworkStatus() == AndroTag.NETWORK_STATUS_FREE)
    	{
    		// We need to init only if the activity is being created for the first time.
	    	if(savedInstanceState == null)
		    {
		    	// initDone is cleared in onDestroy, so a new instance of this activity runs init
		    	// again. A recreated instance with saved state skips it.
		    	if(!controller.initDone)
		    	{
			    	// Launch ProgressDialog
			    	progressDialog = ProgressDialog.show(MainActivity.this, "", getResources().getString(R.string.logProcess), true, false);
			    	// The init result reaches the UI only through handler messages: 0 means init
			    	// failed or threw, 1 means logged in, and 2 means anonymous. handler and
			    	// progressDialog are both assigned before this thread starts, and
			    	// handleMessage dismisses the dialog for every code.
			    	final Thread initThread = new Thread(new Runnable(){
				        @SuppressWarnings("deprecation")
						public void run() {
				        	try {
				        		// Init phase
				    	    	SettingsActivity.initSucessfull = controller.init(username, password, APP_NAME, VERSION, LANGUAGE, PLATFORM, LAB_SERVEUR);
				        		
				        		// If we have no password => we are in anonymous mode
				        		boolean useOfPassword = false;
				                // useOfPassword is true only for a non-null, non-empty password.
				                if (password!=null)
				                {
				                	if (password.equals("") || password==null)
				                		useOfPassword = false;
				                	else
				                		useOfPassword = true;
				                }
				                
				                // If we managed to init controller and we have password
				                SettingsActivity.loginSucessfull = SettingsActivity.initSucessfull && useOfPassword;
				                
				                // Successful Init and successful connection
				                if(SettingsActivity.initSucessfull)
				                {
				                	if(SettingsActivity.loginSucessfull)
				                	{ 
				            	    	handler.sendMessage(Message.obtain(handler, 1));
				                	}
				                	else
				                	{
				                		handler.sendMessage(Message.obtain(handler, 2));
				                	}
				                }else // Init failed
				                {
				                	handler.sendMessage(Message.obtain(handler, 0));
				                }
				            } catch (Exception e) {
				                e.printStackTrace();
				                handler.sendMessage(Message.obtain(handler, 0));
				            }
						}
			        });
			    	initThread.start();
		    	}
		    }
    	}
    	
    	// Half the screen width minus 10 px. On a screen 480 px wide, that gives 230.
    	final int widthImg = ((this.getWindowManager().getDefaultDisplay().getWidth()/2))-10; 
		
		// Load all bitmaps for UI
		UiPictures.loadBitmapToStatic(getContext(),R.drawable.kind_fixed,widthImg,"kind_fixed");
		UiPictures.loadBitmapToStatic(getContext(),R.drawable.kind_mobile,widthImg,"kind_mobile");
		UiPictures.loadBitmapToStatic(getContext(),R.drawable.kind_cancel,widthImg,"kind_cancel");
		UiPictures.loadBitmapToStatic(getContext(),R.drawable.kind_remove,widthImg,"kind_remove");
		
		// Set images for SpeedCamsView 
		speedCamView.setFscConfImage(R.drawable.fixedconfirmed,true); // image of confirmed Fixed Speed Camera
        speedCamView.setMscImage(R.drawable.mobile,true); // image of Mobile Speed Camera
        speedCamView.setSectionImage(R.drawable.section,true); // Image of Speed Camera in Section
        speedCamView.setFscImage(R.drawable.fixed,true); // Image of Fixed Speed Camera
        speedCamView.setGhoImage(R.drawable.ghost,true);
    }
    
    public static Context getContext()
    {
    	return thisActivity;
    }
    
    /**
     * Key listener
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean keyHandled = false;
    	switch (keyCode)
    	{
    	case KeyEvent.KEYCODE_VOLUME_UP:
            // The volume keys always act on the music stream and are consumed, so the system does
            // not also apply its own volume change.
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            keyHandled = true;
            break;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            keyHandled = true;
            break;
    	case KeyEvent.KEYCODE_BACK:
    		 // The quit dialog appears only when this activity is the root of its task. Otherwise
    		 // the key falls through to the default back behaviour.
    		 if (isTaskRoot())
    		 {
            	new AlertDialog.Builder(this)
            	.setIcon(android.R.drawable.ic_dialog_alert)
        		.setTitle(getResources().getString(R.string.quit))
        		.setMessage(getResources().getString(R.string.quitQuestion))
        		.setPositiveButton(getContext().getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
        		{
    				public void onClick(DialogInterface dialog, int which)
    				{
    			    	// Stop location listeners
    			    	controller.stopLocationListeners();
    			    	
    			    	// Reset AndroTag Controller
    			    	controller.resetTags();
    			    	
    			    	finish();
    			    	// After finish, the whole process ends, so the static fields and the
    			    	// controller instance are gone on the next launch.
    			    	android.os.Process.killProcess(android.os.Process.myPid());
    				}
        			
        		}).setNegativeButton(getResources().getString(R.string.no),null).show();
                keyHandled = true;
                break;
    		 }
    		 else
    		 {
    			 keyHandled = false;
                 break;
    		 }
    	default:
            keyHandled = false;
            break;
    	}
        // Returning true consumes the key. Unhandled keys go to the default handling.
        return keyHandled || super.onKeyDown(keyCode, event);
    }
    
    /**
     * Function that allows user to activate GPS mode.
     */
    private void askToEnableGPS()
    {
        // This is reassigned so the positive button starts the location settings from this
        // activity.
        thisActivity = this;
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	builder.setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(getResources().getString(R.string.enableGps))
        .setMessage(getResources().getString(R.string.enableGpsQuestion))
    	.setCancelable(false)
        .setPositiveButton(getResources().getString(R.string.enableGps), new DialogInterface.OnClickListener()
        {
		    public void onClick(DialogInterface dialog, int which)
		    {
		    	// Start intent to enable GPS
		    	Intent gpsOption = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		    	thisActivity.startActivity(gpsOption);
		    }
        });
    	builder.setNegativeButton(getResources().getString(R.string.doNothing), new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog, int id)
    		{
    			dialog.cancel();
    		}
    	});
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    

    private void initUI()
    {
    	// UI Init
    	txtSpeed = (TextView)findViewById(R.id.txtSpeed);
    	txtSpeed.setTextColor(Color.WHITE);
    	// A sixth of the screen width. On a screen 480 px wide, that gives 80.
    	final int widthIcon = (this.getWindowManager().getDefaultDisplay().getWidth()/6); 
    	
    	txtGPS = (TextView)findViewById(R.id.txtGPS);
    	txtGPS.setTextColor(Color.RED);
    	
    	txtData = (TextView)findViewById(R.id.txtData);
    	txtData.setTextColor(Color.RED);
    	
    	imgMain = (ImageView)findViewById(R.id.main);
    	// The main image is loaded 50 px narrower than the screen.
    	loadBitmap(R.drawable.main,imgMain,this.getWindowManager().getDefaultDisplay().getWidth()-50);
    	
    	sectionInfoLayout = ((LinearLayout)findViewById(R.id.sectionInfo));
    	sectionInfoLayout.setVisibility(View.GONE);
    	
    	distanceSectionText = (TextView)findViewById(R.id.distanceSectionText);
    	speedSectionText = (TextView)findViewById(R.id.speedSectionText);
    	
    	speedCamView = (SpeedCamsView)findViewById(R.id.myScan1);
    	
    	layout = (FrameLayout ) findViewById(R.id.frameLayout1);
    	layout.setOnClickListener(new View.OnClickListener()
    	{
			public void onClick(View v)
			{
				// The checks run in this order: logged in, then speed at least 20, then GPS green,
				// then network. Only when all of them pass does the tag screen open.
				if(!SettingsActivity.loginSucessfull)
				{
					templateDialog(MainActivity.this,MainActivity.this.getResources().getString(R.string.needToRegister),MainActivity.this.getResources().getString(R.string.helpCommunityRegister),R.drawable.info).show();
				}else if(controller.getSpeed()<20)
				{
					if(usingKmh)
						templateDialog(MainActivity.this,MainActivity.this.getResources().getString(R.string.tooSlow),MainActivity.this.getResources().getString(R.string.wantToTagButTooSlowKM),R.drawable.info).show();
					else
						templateDialog(MainActivity.this,MainActivity.this.getResources().getString(R.string.tooSlow),MainActivity.this.getResources().getString(R.string.wantToTagButTooSlowMPH),R.drawable.info).show();
				}else if(controller.getGpsStatus() == AndroTag.GPS_STATUS_GREEN)
				{
					if(!hasConnection())
					{
						templateDialog(MainActivity.this,MainActivity.this.getResources().getString(R.string.noNetwork),MainActivity.this.getResources().getString(R.string.internetAccesstoTag),R.drawable.important).show();
					}
					else
					{
						launchKindActivity();
					}
				}else
				{
					templateDialog(MainActivity.this,MainActivity.this.getResources().getString(R.string.accuaracyWeak),MainActivity.this.getResources().getString(R.string.unableToTagWeakAccuracy),R.drawable.info).show();
				}
			}
    	});
    	
    	datas[0] = (ImageView)findViewById(R.id.data_red);
    	loadBitmap(R.drawable.data_red,datas[0],widthIcon);
    	datas[1] = (ImageView)findViewById(R.id.data_orange);
    	loadBitmap(R.drawable.data_orange,datas[1],widthIcon);
    	datas[2] = (ImageView)findViewById(R.id.data_green);
    	loadBitmap(R.drawable.data_green,datas[2],widthIcon);
    	
    	gps[0] = (ImageView)findViewById(R.id.gps_red);
    	loadBitmap(R.drawable.gps_red,gps[0],widthIcon);
    	gps[1] = (ImageView)findViewById(R.id.gps_orange);
    	loadBitmap(R.drawable.gps_orange,gps[1],widthIcon);
    	gps[2] = (ImageView)findViewById(R.id.gps_green);
    	loadBitmap(R.drawable.gps_green,gps[2],widthIcon);
    }
    
    public void loadBitmap(final int resId, final ImageView imageView, final int width){
    	try {
			final BitmapWorkerImageViewTask task = new BitmapWorkerImageViewTask(getResources(), imageView, width,getApplicationContext());
    		task.execute(resId);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public void launchKindActivity()
    {
    	Intent intent = new Intent(this,KindActivity.class);
    	intent.putExtra("lon", controller.getLon());
    	intent.putExtra("lat", controller.getLat());
    	intent.putExtra("head", controller.getHeading());
    	intent.putExtra("speed", controller.getSpeed());
        startActivity(intent);
        Toast.makeText(this,getResources().getString(R.string.positionMemorised) , Toast.LENGTH_SHORT).show();
    }
    
	@Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        controller.resetTags();
        // Cleared so the next onCreate starts a fresh init.
        controller.initDone = false;
        // Drawable callbacks are detached and child views removed so the views no longer refer to
        // each other once the activity is gone.
        unbindDrawables(findViewById(R.id.RootLayout));
        System.gc();
    }
	
	private void unbindDrawables(View view)
	{
	    if (view.getBackground() != null)
	    {
	        view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup)
	    {
	        // Children are visited before removeAllViews, because after it getChildCount() is 0.
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
	        	unbindDrawables(((ViewGroup) view).getChildAt(i));
	        ((ViewGroup) view).removeAllViews();
	    }
	}
	
    @Override
    protected void onPause()
    {
        // call to super
    	super.onPause();
    	
    	// Release WakeLock
        wl.release();
    }
    
    @Override
    protected void onRestart()
    {
        // call to super
    	super.onRestart();
    	
    	// Restart location listeners
    	controller.restartLocationListeners();
    	
        // Acquire WakeLock
        wl.acquire();
    }
    
    @Override
    protected void onResume()
    {
    	// call to super
    	super.onResume();
    	
    	// Notify user if GPS is disabled
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    	// The prompt is shown on every resume while the GPS provider is off.
    	if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
    	{
    		askToEnableGPS();
    	}
    	
    	// Restart location listeners
    	controller.restartLocationListeners();
    	
        // Acquire WakeLock
        wl.acquire();
        
		// Read usage from settings
	  	usingKmh = getSharedPreferences("AndroTag", 0).getBoolean("usingKmh", true);
    }
    
    /**
     * Function called to create the menu
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
		// Create the menu from XML file
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu, menu);
		
		// the menu was created and everything is ok
		return true;
	}
    
    /**
     * Function which handles the click on the menu items
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items not listed below return false, so other handlers may process them.
		boolean returnedValue = true; // true means the menu item choice has been treat here
		
		//call to super
		super.onOptionsItemSelected(item);

		// What to do depending on the menu item you clicked
		switch (item.getItemId())
		{
			case R.id.settings: // show settings
		    	Intent intent = new Intent(this, SettingsActivity.class);
		    	startActivityForResult(intent,SETTINGS_INTENT_CODE);
			break;
			case R.id.help: // show help
		    	Intent intentHelp = new Intent(this, HelpActivity.class);
		    	startActivity(intentHelp);
			break;
			default:
				returnedValue = false;
			break;
		}
		return returnedValue;
	}
    
    /**
     * Function which actualise the display depending on speed(), gpsStatus() and dataStaus()
     */
    public void refreshUI(){
    	int speed = controller.getSpeed();
    	// A negative speed is shown as 0.
    	if(speed<0)
    		speed = 0;
    	if (!usingKmh)
    	{
    		// The mph value is truncated to a whole number before it is displayed.
    		speed = (int)Tools.kmhToMph(speed);
    		txtSpeed.setText(speed + " " + getResources().getString(R.string.mph));
    	}else
    	{
    		txtSpeed.setText(speed + " " + getResources().getString(R.string.kmh));
    	}
    	
		// A data status other than the three checked leaves icons and text colour as they were.
		if(controller.getDataStatus() == AndroTag.DATA_STATUS_GREEN){
    		if(USE_IMAGES_FOR_DATA_AND_GPS){
	    		datas[2].setVisibility(View.VISIBLE);
	    		datas[1].setVisibility(View.GONE);
	    		datas[0].setVisibility(View.GONE);
    		}
			txtData.setTextColor(Color.GREEN);
		}else if(controller.getDataStatus() == AndroTag.DATA_STATUS_RED){
			if(USE_IMAGES_FOR_DATA_AND_GPS){
				datas[0].setVisibility(View.VISIBLE);
	    		datas[1].setVisibility(View.GONE);
	    		datas[2].setVisibility(View.GONE);
    		}
			txtData.setTextColor(Color.RED);
		}else if(controller.getDataStatus() == AndroTag.DATA_STATUS_ORANGE){
			if(USE_IMAGES_FOR_DATA_AND_GPS){
				datas[1].setVisibility(View.VISIBLE);
	    		datas[2].setVisibility(View.GONE);
	    		datas[0].setVisibility(View.GONE);
    		}
			txtData.setTextColor(Color.rgb(255, 165, 0));
		}
		
		if(controller.getGpsStatus() == AndroTag.GPS_STATUS_GREEN){
			if(USE_IMAGES_FOR_DATA_AND_GPS){
				gps[0].setVisibility(View.GONE);
	    		gps[1].setVisibility(View.GONE);
	    		gps[2].setVisibility(View.VISIBLE);
    		}
			txtGPS.setTextColor(Color.GREEN);
		}else if(controller.getGpsStatus() == AndroTag.GPS_STATUS_ORANGE){
			if(USE_IMAGES_FOR_DATA_AND_GPS){
				gps[0].setVisibility(View.GONE);
	    		gps[1].setVisibility(View.VISIBLE);
	    		gps[2].setVisibility(View.GONE);
    		}
			txtGPS.setTextColor(Color.rgb(255, 165, 0));
		}else{
			if(USE_IMAGES_FOR_DATA_AND_GPS){
				gps[0].setVisibility(View.VISIBLE);
	    		gps[1].setVisibility(View.GONE);
	    		gps[2].setVisibility(View.GONE);
    		}
			txtGPS.setTextColor(Color.RED);
		}
		
		// Show the SpeedCamsView if there are SpeedCams nearby and the GPS is usable
		if(controller.tagsAround(false,false) && controller.getGpsStatus() != AndroTag.GPS_STATUS_RED)
		{
			speedCamView.setVisibility(View.VISIBLE);
			imgMain.setVisibility(View.GONE);
		}
		else
		{
			speedCamView.setVisibility(View.GONE);
			imgMain.setVisibility(View.VISIBLE);
		}
		
		// If GPS is weak clean out the screen
		if(controller.getGpsStatus() == AndroTag.GPS_STATUS_RED)
		{
			txtSpeed.setText(" ");
			if(sectionInfoLayout.getVisibility()==View.VISIBLE)
			{
				if(usingKmh)
				{
					distanceSectionText.setText("-- " + getResources().getString(R.string.km));
					speedSectionText.setText("-- " + getResources().getString(R.string.kmh));
				}
				else
				{
					distanceSectionText.setText("-- " + getResources().getString(R.string.miles));
					speedSectionText.setText("-- " + getResources().getString(R.string.mph));
				}
			}
		}
    }
    
    /**
     * Handler which shows the result of the init phase on the UI thread
     */
	private static class IncomingHandler extends Handler
    {
	    private Activity mActivity;
	    
	    private IncomingHandler(Activity activity)
	    {
	        mActivity = activity;
	    }
	     
	    @Override
	    public void handleMessage(Message msg)
	    {
	    	//dismiss progress dialog
	    	progressDialog.dismiss();
        	
	    	if(msg.what==0)
	    	{
		    	MainActivity.templateDialog(mActivity,MainActivity.getContext().getResources().getString(R.string.initError),MainActivity.getContext().getResources().getString(R.string.initErrorText),R.drawable.info).show();
	    	}else if(msg.what==1)
	    	{
		    	Toast.makeText(mActivity,MainActivity.getContext().getResources().getString(R.string.loginSuccessful),Toast.LENGTH_LONG).show();
	    	}else if(msg.what==2)
	    	{
	    		Toast.makeText(mActivity,MainActivity.getContext().getResources().getString(R.string.loginAnonymously),Toast.LENGTH_LONG).show();
	    	}
	    }
    }
    
    /**
     * Builds a dialog with a title, a text and an image.
     * @param act Context where you will use this dialog
     * @param title Title of the dialog
     * @param text Text of the dialog
     * @param ressource Integer linked to the ressource
     * @return a dialog that can be shown when it is necessary
     */
	public static Dialog templateDialog(Activity act,String title,String text,int ressource){
    	// The dialog is only built here, so the caller must call show(). A touch outside the
    	// dialog closes it.
    	Dialog dialog = new Dialog(act);
    	dialog.setContentView(R.layout.customdialog);
    	dialog.setTitle(title);
    	TextView textField = (TextView) dialog.findViewById(R.id.text);
    	textField.setTextSize(20);
    	
    	textField.setText(text);
    	ImageView image = (ImageView) dialog.findViewById(R.id.image);
    	image.setImageResource(ressource);
    	dialog.setCanceledOnTouchOutside(true);
    	return dialog;
    }
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The alarm delay is reloaded whatever the result code, so a value saved in settings takes
		// effect on return.
		if (requestCode == SETTINGS_INTENT_CODE) 
		{
			SharedPreferences settings = getSharedPreferences("AndroTag", 0);
			speedCamView.setAlarm(-1, settings.getInt("SecondsToBuzz", DELAY_TO_BUZZ), false,false);
		}
	}

	@Override
	public void statusChanged(){
		refreshUI();
	}
	
	public void positionChanged(){
    	// A null result means the user is not in a section, which hides the section info.
    	Section sec = controller.isUserInSection();
		if(sec != null){
			if(sectionInfoLayout.getVisibility()==View.GONE)
        		showSectionInfo(true);
			
			// Average speed of the section, rounded to the nearest 10 km/h
			double lengthSection = controller.getSectionLength(sec);
			// The quotient is converted by MsToKmh, so it is taken as metres per second before
			// becoming km/h.
			double medSpeedSec = lengthSection/sec.duration;
			int medSpeedKmhSec = (int)(Tools.MsToKmh(medSpeedSec));
			// Rounds half up to the nearest ten. For example, 84 becomes 80, 85 becomes 90, and 80
			// stays 80.
			if(medSpeedKmhSec%10 < 5){
				medSpeedKmhSec = medSpeedKmhSec - medSpeedKmhSec%10;
			}else{
				medSpeedKmhSec = medSpeedKmhSec + (10 - medSpeedKmhSec%10);
			}
		
			
			double distanceToEnd = controller.distanceToSectionExit(sec);
			
			double speedToSet = controller.sectionSpeedUserShouldDo(sec);
			// A negative advised speed, or one above the rounded section average, shows the
			// average in green. Otherwise the advised speed is shown in red, with the (int) cast
			// truncating it, so 47.9 becomes 47.
			if((speedToSet > medSpeedKmhSec) || (speedToSet < 0.0)){
				setSectionInfo(medSpeedKmhSec, Tools.metersToKilometers(Tools.round(distanceToEnd,2)));
				speedSectionText.setTextColor(Color.GREEN);
			}
			else
			{
				// Here the distance is converted to km first and then rounded to two decimals.
				// setSectionInfo rounds it again to one decimal.
				setSectionInfo((int)speedToSet, Tools.round(Tools.metersToKilometers(distanceToEnd),2));
				speedSectionText.setTextColor(Color.RED);
			}	
		}
		else
		{
			if(sectionInfoLayout.getVisibility()==View.VISIBLE)
				showSectionInfo(false);
		}
		
		refreshUI();
	}
	
	public void msgServer(String cmd, final String msg, String details) {
		// Only these five codes produce a toast; any other msg is ignored. "MSG" is shown without
		// a prefix.
		if ( msg.equals("ERR") || msg.equals("INF") || msg.equals("PUB") || msg.equals("MSG") || msg.equals("KO_VERSION")) {
			if(msg.equals("ERR")){
				details = "ERROR"+System.getProperty("line.separator")+details;
			}else if(msg.equals("INF")){
				details = "INFORMATION"+System.getProperty("line.separator")+details;
			}else if(msg.equals("PUB")){
				details = "PUBLICITY"+System.getProperty("line.separator")+details;
			}else if(msg.equals("KO_VERSION")){
				// KO_VERSION discards the server details and shows the update text instead.
				details = "ERROR"+System.getProperty("line.separator")+this.getResources().getString(R.string.updateApp);
			}
			
			// Turns each literal backslash-n pair from the server text into a real line separator.
			// For example, the four characters a, \, n, b become "a", newline, "b". The length is
			// read again after each replacement because the string shrinks, and the bound temp-1
			// keeps charAt(i+1) in range.
			int temp = details.length();
			for(int i=0;i<temp-1;i++){
				if(details.charAt(i) == '\\' && details.charAt(i+1) == 'n'){
					details = new String(details.substring(0,i)+System.getProperty("line.separator")+details.substring(i+2));
					temp = details.length();
				}
			}
			
			// Only the latest message is kept in the static field.
			MainActivity.details = details; 
			final String text = details;	// each message its own toast, however fast they come
			Runnable r = new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
				}
			};
		    this.runOnUiThread(r);
		}	
	}
	
	@Override
	public void serverAnswer(boolean requestEnded, String cmd) {
		// A toast appears only for finished requests, and only for the two commands below.
		if(requestEnded){
			if(cmd.equals("tagpost")){
				Toast.makeText(getMainActivity(), getResources().getString(R.string.serverReceivedTag), Toast.LENGTH_LONG).show();
			}else if(cmd.equals("sectionpost")){
				Toast.makeText(getMainActivity(), getResources().getString(R.string.serverReceivedSection), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	public void sectionUpdated(String speed, int timer)
	{

	}
	
	public void showSectionInfo(boolean vis)
	{
		if(vis)
			sectionInfoLayout.setVisibility(View.VISIBLE);
		else
			sectionInfoLayout.setVisibility(View.GONE);
	}
	
	public void setSectionInfo(int speed, double distance){
		if (!usingKmh)
    	{
    		// Speed and distance both arrive in km units and are converted here, with the speed
    		// truncated and the distance rounded to one decimal.
    		speed = (int)Tools.kmhToMph(speed);
    		double distance2 = Tools.kmToMiles(distance);
    		distanceSectionText.setText(String.valueOf(Tools.round(distance2,1))+" " + getResources().getString(R.string.miles));
    		speedSectionText.setText(String.valueOf(speed)+" " + getResources().getString(R.string.mph));
    	}else
    	{
    		distanceSectionText.setText(String.valueOf(Tools.round(distance,1))+" " + getResources().getString(R.string.km));
    		speedSectionText.setText(String.valueOf(speed)+" " + getResources().getString(R.string.kmh));
    	}
	}
	
	/**
	 * Check if the device has a network connection
	 * @return true if a connection exist
	 */
    public boolean hasConnection(){
    	// Wi-Fi is checked first, then mobile, then the active network; the first connected one
    	// gives true.
    	ConnectivityManager cm = (ConnectivityManager)getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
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
    
	public static Activity getMainActivity(){
		return thisActivity;
	}
}
