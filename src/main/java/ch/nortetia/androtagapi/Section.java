package ch.nortetia.androtagapi;

/** Section datatype with current geographical data, used for section cameras.
 *  Entry and exit tags are created as section start and section exit tags.
 */
public class Section implements Cloneable {

	public static final int KIND_FIXED 		= 1;		// fixed section camera
	public static final int KIND_REMOVE 	= 2;		// removable section camera
	
	public Tag entryTag				= null;				// section start
	public Tag exitTag				= null;				// section exit
	public int duration 			= -1;				// timing information for section, must not be -1 if no speed is given
	public int speed 				= -1;				// speed can be given or computed
	public int kind 				= -1;				// fixed camera or removable speedcam ? 
	public boolean userInSection 	= false;

	protected Section(double lat, double lon, int heading, double lat2, double lon2, int heading2, int duration, int kind, int speed) {
		entryTag = new Tag(lat, lon, heading, 6, true);
		exitTag = new Tag(lat2, lon2, heading2, 7, true);

		
		// A duration of -1 leaves the field at its default of -1.
		if(duration != -1) {
			this.duration = duration;
		}
		
		// speed guessed from timer & path data 
		double distance = Tools.haversine(lat, lon, lat2, lon2);
		int theSpeed;
		
		// When speed is missing, it is derived from the straight-line distance between entry and
		// exit and the duration argument.
		if(speed == -1) {
			// distance in meters, time in seconds
			double meterspersecond = distance / duration;
			
			// now convert m/s in km/h and round to the nearest 10 unit
			theSpeed = (int)Tools.MsToKmh(meterspersecond);
			
			// Rounds to the nearest 10, with 5 rounding up: 84 becomes 80, 85 becomes 90.
			if((theSpeed % 10) < 5) {
				this.speed = theSpeed - theSpeed % 10;
			} else {
				this.speed = (theSpeed - (theSpeed % 10)) + 10;
			}
		} else {
			this.speed = speed;
		}
		
		this.kind = kind;
	}
	
	/**
	 * Modifies the kind of Section (fixed or removable), is used for data filtering purposes 
	 * @param kind
	 */
	public void setKind(int kind) {
		this.kind = kind;
	}
	
	/**
	 * Checks that a Section object has valid values in the following fields:
	 * entryTag.lat, entryTag.lon, entryTag.heading
	 * exitTag.lat, exitTag.lon, exitTag.heading
	 * speed, kind
	 * @return	True if all the properties have been correctly set (whether externally from the object or from within)
	 * 			Else false
	 */
	public boolean isComplete() {
		// Coordinates are invalid when NaN; -1 marks an unset heading, speed or kind.
		if( !Double.isNaN(entryTag.lat) && !Double.isNaN(entryTag.lon) && (entryTag.heading != -1) &&
			!Double.isNaN(exitTag.lat) && !Double.isNaN(exitTag.lon) && (exitTag.heading != -1)    &&
			(speed != -1) && (kind != -1)
			) {
			return true;
		}
		return false;
	}
	
	@Override
	public Section clone()  {
		Section copy = null;
		try {
			// Section implements Cloneable, so the catch is not expected to run; if it did, null
			// would be returned.
			copy = (Section)super.clone();
		} catch(CloneNotSupportedException e) {
			e.printStackTrace();
		}
		// shallow copy (don't copy its sub-fields, object refs are just copied)
		return copy;
	}
	
}
