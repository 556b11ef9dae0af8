package ch.nortetia.androtagapi;

import android.location.Location;
import android.os.SystemClock;

import java.util.ArrayList;

/** This class holds all the speed camera-related data */

public class DataBuffer implements AndroTagListener {
	
	protected static boolean gettingTags			= false;	// if we are in the course of getting new tags
	protected static boolean gettingSections		= false;	// if we are in the course of getting new sections
	
	// Androtag GPS related variables
	private final int TAG_REQUEST_RADIUS 			= 7250; 	// radius for speed camera request around a GPS point (in meters)
	private final int TAG_REQUEST_DELAY_SECURITY 	= 300; 		// how far to let the driver go before requesting new tags (in meters)
	private final int REQUEST_SECTION_DELAY			= 179000;	// how far to let the driver go before requesting a new section (in meters)
	
	// data buffers
	protected ArrayList<Tag> tags 				= null;		// tag array candidate to any kind of display
	protected ArrayList<Tag> tagsSpeedCamsView 	= null;		// tag array prepared specifically for SpeedCamsView displays
	protected ArrayList<Section> sections 		= null;		// array containing section speed cameras
	
	// miscellaneous variables we'll keep synced whenever Tpi requests new info
	protected int dataStatus 					= AndroTag.DATA_STATUS_RED;		// either 3 (red), 2 (orange), 1 (green) according to Tpi
	protected Location lastUpdatePosition 		= null;		// Tpi's GPS position when its service was last called
	
	private AndroTag androTag 					= null;
	private static DataBuffer instance 			= null;
	
	private ServerProxy srv 					= null;
	
	private double latCenter 					= Double.MAX_VALUE;	// center of the request circle, forwarded by Tpi
	private double lonCenter 					= Double.MAX_VALUE; 
	private double latViewUpdate				= Double.MAX_VALUE;	// position markers used by positionChanged to update prepared arrays
	private double lonViewUpdate				= Double.MAX_VALUE;
	
	private DataBuffer(AndroTag androTag) {
		this.androTag = androTag;
		srv = ServerProxy.getInstance();
		androTag.addAndroTagListener(this);
	}
	
	/**
	 * Later calls return the first instance and ignore their argument; the constructor registers
	 * the buffer as a listener only once.
	 */
	protected static DataBuffer getInstance(AndroTag androTag) {
		if(instance == null) {
			instance = new DataBuffer(androTag);
		}
		return instance;
	}
	
	/** Checks whether the tags held by the application are not obsolete, i.e. the GPS position spans more than
	 *  a threshold that is arrived to while still within a radar's range, or the last update is too old.
	 *  This function calls a tag request should a new request be necessary.
	 *  This function must only be called on GPS position changing
	 */
	private void checkTagsFreshness() {
		double distFromCurrentPosition = Tools.haversine(latCenter, lonCenter, androTag.getLat(), androTag.getLon());
		
		// Refresh before the driver nears the edge of the requested circle. Example: if radarRange
		// were 1000, the threshold is 7250 - 1300 = 5950 m, so a refresh starts beyond 6000 m from
		// the center.
		if( !gettingTags && ( distFromCurrentPosition - 50 ) > (TAG_REQUEST_RADIUS - (SpeedCamsView.radarRange + TAG_REQUEST_DELAY_SECURITY)))
		// we want to request new tags if we're about to reach tag request radius
		{
			// Failing that, a refresh also happens when the last tag update is more than 5 minutes
			// old.
			refreshTags();
		} else if(!gettingTags &&
				  ( SystemClock.elapsedRealtime() - HeartBeat.lastTagUpdateTimeMillis) > 300000.0 ) {
			// we request tags anyway if the last update is more than 5 minutes old
			refreshTags();
		}			
	}
	
	/** Makes a new tag GPS request. If no request has been made yet, it requests the whole area. Else it moves
	 *  the request point ahead in the driving direction.
	 */
	private void refreshTags() {
		// first, let's see if we have already made at least one request
		if(lastUpdatePosition == null) {									// we haven't
			// in this case, query server on the whole server-defined location values
			androTag.requestTags();
		} else {
			// GPS lat & lon values are needed in signed decimal degrees to perform this calculation
			double newDirection = lastUpdatePosition.bearingTo(androTag.getPosition());
			// bearingTo returns degrees in (-180, 180]; shifting negatives gives 0..360, e.g. -90
			// becomes 270.
			if(newDirection < 0) { newDirection += 360; }
			// this distance is in meters, the helpers expect kilometers
			double distFromCurrentPosition = (TAG_REQUEST_RADIUS - (SpeedCamsView.radarRange + TAG_REQUEST_DELAY_SECURITY));
			// and that gives decimal degree new request GPS point
			double newLat = Tools.latitudeFromAPoint(newDirection, Tools.metersToKilometers(distFromCurrentPosition), androTag.getLat());			
			double newLon = Tools.longitudeFromAPoint(newDirection, Tools.metersToKilometers(distFromCurrentPosition), androTag.getLon(), androTag.getLat(), newLat);
		
			// Five decimals keep about one meter of precision.
			androTag.requestTags(Tools.round(newLat, 5), Tools.round(newLon, 5)); 		// cut tag request at certain point
		}
	}
	
	/** Prepares an array containing all those tag objects that are in the current range.
	 */
	public void updateSpeedCamsViewBuffer() {
		// The list is replaced, not cleared, and is rebuilt from scratch on every call.
		tagsSpeedCamsView = new ArrayList<Tag>();
		
		// regular speed cams
		if(tags != null) {
			for(int i = 0; i < tags.size(); i++) {
				// we check if the speedcam we found is within range to our device's GPS point
				if(Tools.haversine(tags.get(i).lat, tags.get(i).lon, 
						   AndroTag.getInstance().getLat(), AndroTag.getInstance().getLon()) <= SpeedCamsView.radarRange ) {
					tagsSpeedCamsView.add(tags.get(i));
				} else {
					// Out-of-range tags get their buzzed and display flags reset, so these flags
					// only stay set while a tag is within radarRange.
					tags.get(i).buzzed = false;
					tags.get(i).displayOnTheWholeSpeedCamsView = false;					
				}
			}
		}
		
		// section speed cams
		if(sections != null) {
			for(int i = 0; i < sections.size(); i++) {
				if(Tools.haversine(sections.get(i).entryTag.lat, sections.get(i).entryTag.lon, 
						   AndroTag.getInstance().getLat(), AndroTag.getInstance().getLon()) <= SpeedCamsView.radarRange ) {
					// Entry and exit are tested separately; one section can add zero, one or two
					// tags.
					tagsSpeedCamsView.add(sections.get(i).entryTag);
				} else {
					sections.get(i).entryTag.buzzed = false;
					sections.get(i).entryTag.displayOnTheWholeSpeedCamsView = false;					
				}
				
				if(Tools.haversine(sections.get(i).exitTag.lat, sections.get(i).exitTag.lon, 
						   AndroTag.getInstance().getLat(), AndroTag.getInstance().getLon()) <= SpeedCamsView.radarRange ) {
					tagsSpeedCamsView.add(sections.get(i).exitTag);
				} else {
					sections.get(i).exitTag.buzzed = false;
					sections.get(i).exitTag.displayOnTheWholeSpeedCamsView = false;					
				}
			}
		}
		
		/*
		 * Last part: regular tags lying within 75 meters of a section entry or exit tag with a similar heading
		 * are removed, so the section tag is shown instead.
		 */
		if(sections != null && tags != null) {
			// Differences of 45 or less, or 315 or more, both mean within 45 degrees across north.
			// Example: headings 350 and 10 differ by 340, which counts as similar.
			for(int i=0; i < tags.size(); i++) {
				for(int j=0; j < sections.size(); j++) {	// so we test distance & headings compliance for each section
					// entry tag
					if(Tools.haversine(tags.get(i).lat, tags.get(i).lon, 
							   sections.get(j).entryTag.lat, sections.get(j).entryTag.lon) <= 75 ) {
						int tmp = sections.get(j).entryTag.heading;
						if(tmp > tags.get(i).heading) {
							if( ((tmp - tags.get(i).heading) <= 45) || ((tmp - tags.get(i).heading) >= 315) ) {
								// remove(Object) drops one matching element and does nothing if
								// the tag was out of range.
								tagsSpeedCamsView.remove(tags.get(i));
							}	
						} else {
							if( ((tags.get(i).heading - tmp) <= 45) || ((tags.get(i).heading - tmp) >= 315) ) {
								tagsSpeedCamsView.remove(tags.get(i));
							}	
						}
					}
					// exit tag
					if(Tools.haversine(tags.get(i).lat, tags.get(i).lon, 
							   sections.get(j).exitTag.lat, sections.get(j).exitTag.lon) <= 75 ) {
						int tmp = sections.get(j).exitTag.heading;
						if(tmp > tags.get(i).heading) {
							if( ((tmp - tags.get(i).heading) <= 45) || ((tmp - tags.get(i).heading) >= 315) ) {
								tagsSpeedCamsView.remove(tags.get(i));
							}	
						} else {
							if( ((tags.get(i).heading - tmp) <= 45) || ((tags.get(i).heading - tmp) >= 315) ) {
								tagsSpeedCamsView.remove(tags.get(i));
							}	
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns false when nothing is prepared. Otherwise returns true once a tag is flagged for the
	 * whole view or passes tagCompliance.
	 */
	protected boolean tagsAround(boolean allHeadings, boolean allDirections) {
		// we check if there are ones to display
		if(tagsSpeedCamsView == null || tagsSpeedCamsView.size() == 0)
		{
			return false;
		} else {
			for(int i = 0; i < tagsSpeedCamsView.size(); i++) {		// if we cannot find any, we check for position/heading/direction compliance
				if(tagsSpeedCamsView.get(i).displayOnTheWholeSpeedCamsView) {
					return true;
				} else if(tagCompliance(tagsSpeedCamsView.get(i), allHeadings, allDirections)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Checks whether a tag is compatible with the user's position and direction
	 * @param tag				The tag we take care of
	 * @param allHeadings		If true, the tag heading is not checked against the driver heading
	 * @param allDirections		If true, the direction from the driver to the tag is not checked
	 * @return True if the tag passes the enabled filters
	 */
	protected static boolean tagCompliance(Tag tag, boolean allHeadings, boolean allDirections) {
		/* tag compliance check, filter headings */
		if(!allHeadings) {									// prevent driver from being disturbed by incoming information from
			int tmp = AndroTag.getInstance().getHeading();	// either direction
			
			if(tmp > tag.heading) {
				// A tag heading of -1 never fails this filter.
				if( ((tmp - tag.heading) > 45 ) && ((tmp - tag.heading) < 315) && tag.heading != -1) {
					return false;
				}	
			} else {
				if( ((tag.heading - tmp) > 45) && ((tag.heading - tmp) < 315) && tag.heading != -1) {
					return false;
				}	
			}
		}
		
		/* filter direction as well */
		if(!allDirections) {
			// the tag must lie ahead of the driver, within 45 degrees of the heading
			double newDirection = Tools.direction(AndroTag.getInstance().getLat(), AndroTag.getInstance().getLon(), tag.lat, tag.lon);
			
			// The same wrap rule applies to the bearing from driver to tag. Example: heading 10
			// and bearing 350 differ by 340, so the tag counts as ahead.
			if(AndroTag.getInstance().getHeading() > newDirection) {
				if( (AndroTag.getInstance().getHeading() - newDirection) > 45 && (AndroTag.getInstance().getHeading() - newDirection) < 315 ) {
					return false;
				}	
			} else {
				if( (newDirection - AndroTag.getInstance().getHeading()) > 45 && (newDirection - AndroTag.getInstance().getHeading()) < 315 ) {
					return false;
				}	
			}
		}
		
		return true;
	}
	
	/** Checks whether sections are not obsolete, i.e. the GPS position is far enough from the
	 *  last section request point. This function calls a section request should a new
	 *  request be necessary.
	 */
	public void checkSectionFreshness() {
		// now we check if we need to make a new section request to the server.
		double distFromSent = Tools.haversine(srv.latSections, srv.lonSections, androTag.getLat(), androTag.getLon());
		// a new request is made only if we have moved far enough and the GPS status is better than red
		if( !gettingSections &&
			distFromSent > REQUEST_SECTION_DELAY && androTag.getGpsStatus() < AndroTag.GPS_STATUS_RED) {
			// A lower status number is a better fix, so a red GPS blocks requests.
			androTag.requestSections();
		} else if( srv.lastSectionRequestOffline && !srv.lastTagRequestOffline ) {
			// if tag request is fine but not sections, we bash server with a new request
			androTag.requestSections();
		}
	}
	
	protected void setDataStatus(int status) {
		// Listeners are notified only on an actual change.
		if(status != dataStatus) {
			dataStatus = status;
			androTag.fireStatusChanged();
		}
	}

	@Override
	public void statusChanged() { }

	@Override
	public void positionChanged() {
		// Freshness checks are skipped while a request of that kind is pending.
		if(!gettingTags) { checkTagsFreshness(); }
		if(!gettingSections) { checkSectionFreshness(); }
		
		/* Each 50 meters we update SpeedCamsView's data by getting the interesting marks on screen.
		 */ 
		if( Tools.haversine(latViewUpdate, lonViewUpdate,               // pretty nice CPU-consumer
				   			AndroTag.getInstance().getLat(), 
				   			AndroTag.getInstance().getLon()) > 50 && tags != null) {
				// The markers move only when a rebuild happens, so the 50 m counts from the last
				// rebuild. Nothing is rebuilt while tags is null, even if sections exist.
				latViewUpdate = AndroTag.getInstance().getLat();
				lonViewUpdate = AndroTag.getInstance().getLon();
				
				updateSpeedCamsViewBuffer();
		}
	}

	@Override
	public void msgServer(String cmd, String msg, String details) { }

	@Override
	public void sectionUpdated(String speed, int timer) { }

	@Override
	public void serverAnswer(boolean requestEnded, String cmd) {
		if(requestEnded) {								// if request has ended gracefully
			if(cmd.equals("tagrequest")) {
				tags                   = srv.tags;
				latCenter 			   = srv.latTags;
				lonCenter 			   = srv.lonTags;
				// refreshTags takes its driving direction from this position to the next one.
				lastUpdatePosition     = androTag.getPosition();
				gettingTags = false;
			}
			if(cmd.equals("sectionrequest")) {
				sections               = srv.sections;
				gettingSections = false;
			}
			// Runs after either kind of successful answer, so the view reflects new tags or
			// sections at once.
			updateSpeedCamsViewBuffer();
		} else if(cmd.equals("tagrequest")) {			// a failed request is asked again on the next position
			// Only the flag is cleared; the next position change retries.
			gettingTags = false;
		} else if(cmd.equals("sectionrequest")) {
			gettingSections = false;
		}
	}

}
