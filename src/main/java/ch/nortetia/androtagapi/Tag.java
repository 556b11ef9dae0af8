package ch.nortetia.androtagapi;

/** Tag datatype: a speed camera (or a section's entry or exit) at a geographical position.
 *  kind: 1 fixed, 2 confirmed fixed, 3 mobile, 4 ghost, 6 section entry, 7 section exit
 */
public class Tag {

	/**
	 * NaN until set. Both constructors set lat and lon.
	 */
	public double lat 								= Double.NaN;
	public double lon 								= Double.NaN;
	public int heading 								= -1;		// in degrees, -1 when unknown
	public int kind 								= -1;		// -1 until the user has chosen it
	public int speed 								= -1;		// speed of the user when he tagged it (m/s)
	public boolean buzzed 							= false;	// the alarm already sounded for it
	public boolean displayOnTheWholeSpeedCamsView 	= false;	// once shown, it stays on the view whatever the filters
	
	/** A tag whose kind is known (from the server or a section); the boolean only tells this constructor
	 *  from the one below, which takes the same numbers
	 */
	protected Tag(double lat, double lon, int heading, int kind, boolean kindKnown) {
		// Tags made here keep speed at -1.
		this.lat = lat;
		this.lon = lon;
		this.heading = heading;
		this.kind = kind;
	}
	
	/** A tag made by the user at his position, whose kind is set before it is sent
	 */
	protected Tag(double lat, double lon, int heading, int speed) {
		// kind stays -1 here, and postTag sends it as "F" if it is not set before.
		this.lat = lat;
		this.lon = lon;
		this.heading = heading;
		this.speed = speed;
	}
}
