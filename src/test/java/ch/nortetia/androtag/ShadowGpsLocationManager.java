package ch.nortetia.androtag;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Host side: the LocationManager of a device that takes GpsStatus listeners (an app targeting API 30
 * or lower), which Robolectric's SDK 35 refuses.
 */
@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {

	private final List<GpsStatus.Listener> gpsListeners = new ArrayList<GpsStatus.Listener>();

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		// Duplicates are kept: a listener added twice is called twice, and a remove drops only one
		// of the copies.
		return gpsListeners.add(listener);
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		gpsListeners.remove(listener);
	}

	/** The GPS chip reports an event (GpsStatus.GPS_EVENT_...) */
	public void simulateGpsStatus(int event) {
		// Iterates over a copy, so a listener that removes itself or adds another during the
		// callback does not cause a ConcurrentModificationException.
		for (GpsStatus.Listener listener : new ArrayList<GpsStatus.Listener>(gpsListeners)) {
			listener.onGpsStatusChanged(event);
		}
	}
}
