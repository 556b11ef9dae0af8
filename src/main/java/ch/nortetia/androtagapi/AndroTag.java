package ch.nortetia.androtagapi;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Singleton facade tying together the server proxy, location updates, heartbeat and data buffer,
 * and dispatching events to listeners.
 */
public class AndroTag {
	// gpsStatus, dataStatus
	public static final int GPS_STATUS_GREEN = 1;
	public static final int GPS_STATUS_ORANGE = 2;
	public static final int GPS_STATUS_RED = 3;
	public static final int DATA_STATUS_GREEN = 1;
	public static final int DATA_STATUS_ORANGE = 2;
	public static final int DATA_STATUS_RED = 3;
	
	// networkStatus
	public static final int NETWORK_STATUS_FREE = 1;
	public static final int NETWORK_STATUS_BUSY = 2;

	// test
	public static final boolean differentAlarmBuzz = false;
	public static final boolean showAllHeading = false;
	public static final boolean showAllDirection = false;
	public static final boolean dontRemoveTagWhenSection = false;

	
	// Singleton
	private static AndroTag instance = null;

	// Activity which has this instance
	protected Activity client = null;
	
	public boolean initDone = false;
	public boolean gettingInit = false;
	
	// Listener
	private ArrayList<AndroTagListener> listeners = new ArrayList<AndroTagListener>();
	
	// Instances
	private ServerProxy servProxy = null;
	private LocationManager locManager = null;
	private HeartBeat heartBeat = null;
	private DataBuffer databuffer = null;
	
	// Local resources
	private String offlineTagsUrl = "http://www.offline-data.example/misc/fsc.txt";
	private String offlineGhostsUrl = "http://www.offline-data.example/misc/gho.txt";
	private String offlineSectionsUrl = "http://www.offline-data.example/misc/sct.txt";
	
	// Section usefulness
	private long timeEnterSection = -1;
	private long timeUserLeavesSection = -1;
	private double previousDistanceToExit = Double.MAX_VALUE;
	

	
	// Constructors
	private AndroTag(Activity client) {
		this.client = client;
		
		servProxy = ServerProxy.getInstance(this);
		locManager = (LocationManager)client.getSystemService(Context.LOCATION_SERVICE);
		heartBeat = HeartBeat.getInstance(locManager);
		databuffer = DataBuffer.getInstance(this);

		// Add heartBeat as listener to the AndroTag class (heartBeat listen to AndroTag for the status)
		addAndroTagListener(heartBeat);
	}

	// Get instances: getInstance(Activity) creates AndroTag on first use, whereas getInstance() returns the existing instance
	public static AndroTag getInstance(Activity client) {
		// Later calls ignore the argument and keep the first activity.
		if (instance == null) {
			instance = new AndroTag(client);
		}
		return instance;
	}
	/**
	 * Returns null until getInstance(Activity) has run.
	 */
	protected static AndroTag getInstance() {
		return instance;
	}

	
	// Getters
	public int getDataStatus() {
		return databuffer.dataStatus;
	}
	public int getGpsStatus() {
		return heartBeat.gpsStatus;
	}
	public int getNetworkStatus() {
		return servProxy.networkStatus;
	}
	public Location getPosition() {
		return heartBeat.currentPosition;  // TODO shall we return a clone?
	}
	public double getLat() {
		// Rounded to 5 decimals, or NaN without a fix.
		return (heartBeat.currentPosition != null) ? Tools.round(heartBeat.currentPosition.getLatitude(), 5) : Double.NaN;
	}
	public double getLon() {
		return (heartBeat.currentPosition != null) ? Tools.round(heartBeat.currentPosition.getLongitude(), 5) : Double.NaN;
	}
	public int getHeading() {
		// -1 without a bearing; otherwise the bearing is truncated to whole degrees.
		return (heartBeat.currentPosition != null && heartBeat.currentPosition.hasBearing()) ? (int) heartBeat.currentPosition.getBearing() : -1;
	}
	public int getSpeed() {
		return (heartBeat.currentPosition != null && heartBeat.currentPosition.hasSpeed()) ? (int) Tools.MsToKmh(heartBeat.currentPosition.getSpeed()) : -1;
	}
	public long getTimeEnterSection() {
		return timeEnterSection;
	}
	public double distanceToSectionExit(Section section) {
		return Tools.haversine(getLat(), getLon(), section.exitTag.lat, section.exitTag.lon);
	}
	public double distanceToSectionEntry(Section section) {
		return Tools.haversine(getLat(), getLon(), section.entryTag.lat, section.entryTag.lon);
	}
	/**
	 * duration is in seconds, since it is added to epoch seconds when entering. For example, 1000
	 * m over 50 s is 20 m/s.
	 */
	public double getSectionSpeedLimitKmH(Section section) {
		double sectionLength = Tools.haversine(section.entryTag.lat, section.entryTag.lon, section.exitTag.lat, section.exitTag.lon);
		return Tools.MsToKmh( sectionLength / section.duration);
	}
	public double getSectionLength(Section section) {
		return Tools.haversine(section.entryTag.lat, section.entryTag.lon, section.exitTag.lat, section.exitTag.lon);
	}
	public double sectionSpeedUserShouldDo(Section section) {
		double distanceToExit = distanceToSectionExit(section);
		// The divisor is the seconds remaining until the deadline, e.g. 600 m left with 30 s left
		// gives 20 m/s. It is zero or negative once the deadline is reached.
		double speedUserShouldDo = distanceToExit / (timeUserLeavesSection - System.currentTimeMillis()/1000);
		return Tools.MsToKmh(speedUserShouldDo);
	}
	
	/*
	 * Init the server connection (return false if a call is already in progress)
	 */
	public boolean init(String username,  String password,  String client,  String version, String language, String platform, boolean lab) {
		// While gettingInit stays true, later calls return false; this class never clears it.
		if (gettingInit) {
			return false;
		} else {
			gettingInit = true;
		}
		return servProxy.init(username, password, client, version, language, platform, lab);
	}
	
	/*
	 * Post a tag
	 * 
	 * @param Tag tag
	 * 
	 */
	public boolean sendTag(Tag tag) {		
		return servProxy.postTag(tag, false);
	}
	
	/*
	 * Request Tags (based on the user current/last position)
	 */
	public boolean requestTags() {
		if (getGpsStatus() < GPS_STATUS_RED) {
			return servProxy.requestTags(getLat(), getLon());
		} else {
			// The pending-tags flag is cleared when no request is sent.
			DataBuffer.gettingTags = false;
			return false;
		}
	}
	
	/*
	 * Request Tags around the coordinates passed as parameters
	 * 
	 * @param double lat, double lon
	 * 
	 */
	public boolean requestTags(double lat,double lon) {
		if (getGpsStatus() < GPS_STATUS_RED) {
			return servProxy.requestTags(lat, lon);
		} else {
			DataBuffer.gettingTags = false;
			return false;
		}
	}
	
	/*
	 * Returns the actual server tags as an array list
	 * 
	 */
	public ArrayList<Tag> getTags() {
		return servProxy.tags;
	}
	
	/*
	 * Returns the tags of the speed cams view
	 * 
	 */
	public ArrayList<Tag> getSpeedCamsViewTags() {
		return databuffer.tagsSpeedCamsView;
	}
	
	/*
	 * Returns true if there are tags around the user (computed by the DataBuffer class)
	 * 
	 */
	public boolean tagsAround(boolean allHeadings, boolean allDirections) {
		return databuffer.tagsAround(allHeadings, allDirections);
	}

	/*
	 * Returns tag created with the last/current user position
	 * 
	 */
	public Tag createTag() {
		// Returns null unless the GPS is green, the network is free and the fix has both bearing
		// and speed. The speed is the raw Location value in m/s, not km/h as getSpeed() returns.
		if (getGpsStatus() == GPS_STATUS_GREEN && getNetworkStatus() == NETWORK_STATUS_FREE) {
			Location loc = getPosition();
			if (loc != null && loc.hasBearing() && loc.hasSpeed()) {
				return new Tag(loc.getLatitude(), loc.getLongitude(), (int) loc.getBearing(), (int) loc.getSpeed());
			}
		}
		return null;
	}

	/*
	 * Post a section
	 * 
	 */
	public boolean sendSection(Section section) {
		return servProxy.postSection(section);
	}
	
	/*
	 * Request Sections (based on the user current/last position)
	 */
	public boolean requestSections() {
		if (getGpsStatus() < GPS_STATUS_RED) {
			return servProxy.requestSections(getLat(), getLon());
		} else {
			DataBuffer.gettingSections = false;
			return false;
		}
	}
	
	/*
	 * Request Sections around the coordinates passed as parameters
	 * 
	 * @param double lat, double lon
	 * 
	 */
	public boolean requestSections(double lat,double lon) {
		if (getGpsStatus() < GPS_STATUS_RED) {
			return servProxy.requestSections(lat, lon);
		} else {
			DataBuffer.gettingSections = false;
			return false;
		}
	}
	
	/*
	 * Returns the actual server sections as an array list
	 * 
	 */
	public ArrayList<Section> getSections() {
		return servProxy.sections;
	}
	
	/*
	 * Check if a tag heading complies with the user movement
	 * 
	 */
	public boolean checkTagHeading(Tag tag, boolean allHeadings, boolean allDirections) {
		return DataBuffer.tagCompliance(tag, allHeadings, allDirections);
	}

	
	
	/*
	 * Create section
	 * 
	 */
	public Section createSection(double latEntry, double lonEntry, int headingEntry, double latExit, double lonExit, int headingExit, int duration, int kind, int speed) {
		return new Section(latEntry, lonEntry, headingEntry, latExit, lonExit, headingExit, duration, kind, speed);
	}
	
	
	
	/*
	 * Add tag to the tags and to the speed cams view.
	 */
	protected void addTagToSpeedCamView(Tag radar) {
		// The same object goes into both lists.
		databuffer.tags.add(radar);
		databuffer.tagsSpeedCamsView.add(radar);
	}
	

	
	
	// Listener
	public void addAndroTagListener(AndroTagListener l) {
		listeners.add(l);
	}
	
	protected synchronized void firePositionChanged() {
		// Dispatch iterates over a copy so a listener can add listeners during the callback.
		@SuppressWarnings("unchecked")
		ArrayList<AndroTagListener> listenersClone = (ArrayList<AndroTagListener>) listeners.clone();
		for (int i=0; i<listenersClone.size(); i++) {
			listenersClone.get(i).positionChanged();
		}
	}

	protected synchronized void fireStatusChanged() {
		@SuppressWarnings("unchecked")
		ArrayList<AndroTagListener> listenersClone = (ArrayList<AndroTagListener>) listeners.clone();
		for (int i=0; i<listenersClone.size(); i++) {
			listenersClone.get(i).statusChanged();
		}
	}

	protected synchronized void fireMsgServer(String lastCall, String server_answerCode , String err) {
		@SuppressWarnings("unchecked")
		ArrayList<AndroTagListener> listenersClone = (ArrayList<AndroTagListener>) listeners.clone();
		for (int i=0; i<listenersClone.size(); i++) {
			listenersClone.get(i).msgServer(lastCall, server_answerCode, err);
		}
	}

	protected synchronized void fireSectionUpdated(String speed, int timer) {
		@SuppressWarnings("unchecked")
		ArrayList<AndroTagListener> listenersClone = (ArrayList<AndroTagListener>) listeners.clone();
		for (int i=0; i<listenersClone.size(); i++) {
			listenersClone.get(i).sectionUpdated(speed, timer);
		}
	}

	protected synchronized void fireServerAnswer(boolean ok, String lastCall) {
		@SuppressWarnings("unchecked")
		ArrayList<AndroTagListener> listenersClone = (ArrayList<AndroTagListener>) listeners.clone();
		for (int i=0; i<listenersClone.size(); i++) {
			listenersClone.get(i).serverAnswer(ok, lastCall);
		}
	}

	

	
	
	// ******************** LOCAL FILE RESOURCES STUFF ********************
	
	public void loadTags() {
		servProxy.loadTags(client.getApplicationContext());
	}
	
	// Downloads the offline tags, ghosts and sections files; true only if all three succeeded
	public boolean updateLocalTags() throws IOException {
		// All three downloads run even if an earlier one fails.
		boolean fixedUpdateOK = servProxy.updateLocalTagsFile(client.getApplication(), offlineTagsUrl, "fsc.txt");
		boolean ghostsUpdateOK = servProxy.updateLocalTagsFile(client.getApplication(), offlineGhostsUrl, "gho.txt");
		boolean sectionsUpdateOk = servProxy.updateLocalTagsFile(client.getApplication(), offlineSectionsUrl, "sct.txt");
		return (fixedUpdateOK && ghostsUpdateOK && sectionsUpdateOk);
	}
	
	
	
	
	
	
	// ***************** SECTIONS TEST STUFF *****************

	public Section isUserInSection() {
		double userLat = getLat();
		double userLon = getLon();
		
		// Check if user entered/left a section (first checking if userInSection is initialized, then scan through all available sections to find user section) 
		ArrayList<Section> sections = getSections();
		double distanceToReverseTag, distanceToExit;
		
		if (sections != null) {
			for (int i=0; i<sections.size(); i++) {
				distanceToReverseTag = Tools.haversine(userLat, userLon, sections.get(i).entryTag.lat, sections.get(i).entryTag.lon);
    			distanceToExit = Tools.haversine(userLat, userLon, sections.get(i).exitTag.lat, sections.get(i).exitTag.lon);
				
    			if (sections.get(i).userInSection) {
    				// Within 75 m of the exit counts as leaving the section.
    				if (distanceToExit <= 75) {
    					previousDistanceToExit = Double.MAX_VALUE;
						timeEnterSection = -1;
    					sections.get(i).userInSection = false;
    					return null;
    				} else if (distanceToExit > previousDistanceToExit) {
    					// Check if distance to section exit is increasing which means that user made an u-turn and is running in opposite direction  
    					if (distanceToExit-previousDistanceToExit > 500) {	// If total difference > 500m considering occasional fluctuations of the gps location that could make the distance growing away for few meters in comparison with previous test
    						previousDistanceToExit = Double.MAX_VALUE;
							timeEnterSection = -1;
	    					sections.get(i).userInSection = false;
	    					return null;
    					} else {
							return sections.get(i);
    					}
    				} else {
    					// The distance is stored only when it does not grow, so the 500 m test
    					// measures from the closest point seen. For example, 200 m then 750 m
    					// triggers it.
    					previousDistanceToExit = distanceToExit;
    					return sections.get(i);
    				}
    			} else if (distanceToReverseTag <= 75 && checkTagHeading(sections.get(i).entryTag, false, false)) {
    				timeEnterSection =  System.currentTimeMillis();
    				// For example, entering at 1000000 s with duration 120 gives a deadline of
    				// 1000120 s.
    				timeUserLeavesSection = timeEnterSection / 1000 + sections.get(i).duration;
    				sections.get(i).userInSection = true;
    				previousDistanceToExit = distanceToExit;
    				return sections.get(i);
    			}
			}
		}
		// No section matched, so the tracking state is reset.
		previousDistanceToExit = Double.MAX_VALUE;
		timeEnterSection = -1;
		return null;
	}
	
	
	
	
	
	// ***************** POWER MANAGER STUFF *****************

	public void stopLocationListeners() {
		// Nulling locManager makes a second call a no-op and lets restartLocationListeners fetch
		// it again.
		if (locManager != null) {
			locManager.removeUpdates(heartBeat);
			locManager.removeGpsStatusListener(heartBeat);
			locManager = null;
		}
	}
	public void restartLocationListeners() {
		if (locManager == null) {
			locManager = (LocationManager)client.getSystemService(Context.LOCATION_SERVICE);
			heartBeat.turnLocationOn(locManager);
		}
	}




	
	// ***************** TOOLS *****************	

	/*
	 * Reset all the tags and sections data
	 * 
	 */
	public void resetTags() {
		// Positions become NaN, the status turns red, and listeners are notified.
		servProxy.tags = null;
		servProxy.latTags = Double.NaN;
		servProxy.lonTags = Double.NaN;
		
		servProxy.sections = null;
		servProxy.latSections = Double.NaN;
		servProxy.lonSections = Double.NaN;
		
		databuffer.tagsSpeedCamsView = null;
		
		// Reset GUI default
		heartBeat.gpsStatus = GPS_STATUS_RED;
		databuffer.setDataStatus(DATA_STATUS_RED);
		
		// GUI listener
		fireStatusChanged();
	}

}
