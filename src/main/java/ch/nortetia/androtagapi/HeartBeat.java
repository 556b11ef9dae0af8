package ch.nortetia.androtagapi;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

public class HeartBeat implements LocationListener, GpsStatus.Listener, AndroTagListener {

	// GPS status
	private final int GPS_ORANGE_LIMIT = 75;			// accuracy thresholds for level color of GPS signal
	private final int GPS_GREEN_LIMIT = 35;				// (they are related to the estimated accuracy, not the true accuracy)
	
	/**
	 * Status events fire only on a change, so starting at red means nothing fires until the fix
	 * improves.
	 */
	public int gpsStatus = AndroTag.GPS_STATUS_RED;	// this *must* be initialized to red
	
	private boolean hasGpsFix = false;					// initially, provider has no fix
	private double lastKnownLocationTimeMillis = Double.MIN_VALUE;
	
	protected Location currentPosition = null;			// last read GPS value
	/**
	 * Starts near zero, so the first 5-minute check in DataBuffer compares against the whole
	 * uptime.
	 */
	protected static double lastTagUpdateTimeMillis = Double.MIN_VALUE;
	
	private static HeartBeat instance = null;
	
	private HeartBeat(LocationManager locMan) {
	}
	
	/**
	 * Listeners are registered only on first creation; later calls ignore locMan.
	 */
	public static HeartBeat getInstance(LocationManager locMan) {
		if(instance == null) {
			instance = new HeartBeat(locMan);
			locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, instance);
			locMan.addGpsStatusListener(instance);
		}
		return instance;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		
		currentPosition = location;
		lastKnownLocationTimeMillis = SystemClock.elapsedRealtime();
		
		AndroTag.getInstance().firePositionChanged();
	}

	@Override
	public void onProviderDisabled(String provider) { }

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }

	@Override
	public void onGpsStatusChanged(int event) {
		switch (event) {
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			hasGpsFix = true;
			break;

		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			// the fix is considered lost if no location arrived within the last 1.5 seconds
			if(currentPosition != null) {
				// A location older than 1.5 s counts as a lost fix.
				if (SystemClock.elapsedRealtime() - lastKnownLocationTimeMillis > 1500.0) {
					hasGpsFix = false;
				} else {
					hasGpsFix = true;
				}
			}
			break;
		}
		int newGPSStatus = AndroTag.GPS_STATUS_RED;
		if (hasGpsFix) { // A fix has been acquired.
			// A fix with no location yet stays red.
			if(currentPosition != null) {
				// Now that we have a fix, use the location estimated accuracy to display an indication.  
				if (currentPosition.getAccuracy() < GPS_GREEN_LIMIT && currentPosition.getAccuracy() > 0) {
					newGPSStatus = AndroTag.GPS_STATUS_GREEN;
				} else if (currentPosition.getAccuracy() < GPS_ORANGE_LIMIT) {
					newGPSStatus = AndroTag.GPS_STATUS_ORANGE;
				} else {
					newGPSStatus = AndroTag.GPS_STATUS_RED;
				}
			}
		} else { // The GPS has lost the fix.
			newGPSStatus = AndroTag.GPS_STATUS_RED;
		}
		
		// triggers event if there is a change in GPS status
		if(gpsStatus != newGPSStatus) {
			gpsStatus = newGPSStatus;
			AndroTag.getInstance().fireStatusChanged();
		}
	}

	public void turnLocationOn(LocationManager locMan) {
		// Registers the same instance again with the given manager.
		locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, instance);
		locMan.addGpsStatusListener(instance);
	}
	
	@Override
	public void statusChanged() { }

	@Override
	public void positionChanged() { }

	@Override
	public void msgServer(String cmd, String msg, String details) { }

	@Override
	public void sectionUpdated(String speed, int timer) { }

	@Override
	public void serverAnswer(boolean requestEnded, String cmd) {
		if(requestEnded) {
			if(cmd.equals("tagrequest")) {
				// Uses the same elapsedRealtime clock that checkTagsFreshness compares against.
				lastTagUpdateTimeMillis = SystemClock.elapsedRealtime();
			}
		}
		
	}
}
