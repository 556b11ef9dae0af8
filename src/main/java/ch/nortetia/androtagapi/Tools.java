package ch.nortetia.androtagapi;

import android.graphics.Bitmap;
import android.graphics.Matrix;

//Class that contains usefull methods
public class Tools {

	//Round a number with "nbDigits" after the comma
	public static double round(double val, int nbDigits){
		double multi=1;
		for(int i=0;i<nbDigits;i++)
			multi*=10;
		// Adding 0.5 before floor rounds halves upward: round(1.236, 2) gives floor(124.1)/100 =
		// 1.24, and round(-1.5, 0) gives -1.
		return Math.floor(val*multi+0.5)/multi;
	}

	//Calculate the distance between two points X, Y using Haversine method and return the result in meters. 
	//All values are in degrees.
	public static double haversine(double latPoint1, double longPoint1, double latPoint2, double longPoint2){
		final int R = 6367000;                       //Approximate earth radius in meter

		latPoint1 = Math.toRadians(latPoint1);
		longPoint1 = Math.toRadians(longPoint1);	
		latPoint2 = Math.toRadians(latPoint2);
		longPoint2 = Math.toRadians(longPoint2);

		double dLat = (latPoint2-latPoint1);
		double dLong = (longPoint2-longPoint1);	

		double a = Math.sin(dLat/2)*Math.sin(dLat/2)+Math.sin(dLong/2)*Math.sin(dLong/2)*Math.cos(latPoint1)*Math.cos(latPoint2);
		// Clamping to 1 keeps asin from getting a value just above 1 through rounding, which would
		// return NaN for near-antipodal points.
		double c = 2*Math.asin(Math.min(1,Math.sqrt(a)));
		return R*c;	
	}

	//Calculate latitude of the destination point given the start point latitude, bearing, and distance
	public static double latitudeFromAPoint(double bearing, double distance, double latPoint1) {

		final double radius = 6371.0;

		double brng = Math.toRadians(bearing);
		latPoint1 = Math.toRadians(latPoint1);

		// Dividing by 6371.0 means distance must be given in kilometers; it becomes an angle in
		// radians.
		distance = distance / radius;

		double lat2 = Math.asin(Math.sin(latPoint1) * Math.cos(distance) +
				Math.cos(latPoint1) * Math.sin(distance) * Math.cos(brng));


		return Math.toDegrees(lat2);	 



	}

	//Calculate longitude of the destination point given the start point (latPoint1,longPoint1), bearing, distance and destination latitude
	public static double longitudeFromAPoint(double bearing, double distance, double longPoint1,double latPoint1, double latPoint2) {

		final double radius = 6371.0;

		double brng = Math.toRadians(bearing);
		latPoint1 = Math.toRadians(latPoint1);
		longPoint1 = Math.toRadians(longPoint1);

		distance = distance / radius;
		latPoint2 = Math.toRadians(latPoint2);

		// latPoint2 must be the latitude from latitudeFromAPoint for the same bearing and
		// distance, with distance again in kilometers.
		double lon2 = longPoint1 + Math.atan2(Math.sin(brng) * Math.sin(distance) *Math.cos(latPoint1),
				Math.cos(distance) - Math.sin(latPoint1) * Math.sin(latPoint2));

		return  Math.toDegrees(lon2);

	}

	public static double metersToKilometers(double meters){

		return meters/1000.0;
	}

	//Converts km/h to m/s
	public static double KmhToMs(double value){
		return value/3.6;
	}
	
	//Converts m/s to km/h
	public static double MsToKmh(double value){
		return value*3.6;
	}
	//Return the x-axis component of a vector based on the coordinates (0,0)
	public static int coordX(double deg, double hypo ){
		if(deg<0) deg = 360+deg; //if an angle under 0 is given, adds 360°
		return (int) (hypo * Math.cos(Math.toRadians(deg)));
	}

	//Return the y-axis component of a vector based on the coordinates (0,0)
	public static int coordY(double deg, double hypo ){
		if(deg<0) deg = 360+deg;
		// The sign is flipped, so coordY(90, 10) gives -10; the int cast truncates toward zero.
		return -(int) (hypo * Math.sin(Math.toRadians(deg)));
	}

	//Returns the angle between two coordinates. (N=0, E=90, S=180, O=270)
	public static double direction(double latC, double longC, double latG,double longG){

		//if we take into account that the earth is sphere. Adjust latitude and longitude to be able to calculate more precisely the angle.
		//take the angle between the meridian and either point allow us to care less about sphere form
		double moitiéLat = (latC+latG)/2;
		double moitiéLong = (longC+longG)/2;
		double y,x;

		// Haversine is never negative, so the sign is set afterwards: y is positive when G lies
		// north of C.
		y = haversine(latC,moitiéLong,latG,moitiéLong);
		if(latC>latG)y*=-1;

		x = haversine(moitiéLat,longC,moitiéLat,longG);
		// x is positive when G lies east of C, so angle() gets east as x and north as y.
		if(longC>longG)x*=-1;
		return angle(x,y);


	}

	//Function to allow calculate the angle of the direction between two points. Used by the methode direction.
	public static double angle(double x, double y){
		//if+else if conditions to take in account every sign of x and y ( + or -). They allow us to have 0° exactly on North etc..
		double angle;
		// Equal points have no direction, so NaN is returned.
		if(x==0 && y==0) return Double.NaN;	

		double hypo = Math.sqrt(x*x+y*y);

		// angle(1, 1) gives 90 - 45 = 45; angle(0, 5) gives (270 + 90) % 360 = 0, north.
		if(x>0 && y>0) angle = 90-Math.toDegrees(Math.asin(y/hypo));
		else if(x<=0 && y>0) angle = (270+Math.toDegrees(Math.asin(y/hypo)))%360;
		else if(x<=0 && y<=0) angle = 270-Math.toDegrees(Math.asin(-y/hypo));
		else angle = 90+ Math.abs(Math.toDegrees(Math.asin(-y/hypo)));
		return angle;

	}

	/**
	 * Resize the mesImg image to the width widthImg, keeping the aspect ratio
	 *
	 * Can be used as following:
	 *
	 * Bitmap bmMesImg = ..;
	 * Bitmap bmp2 = Tools.resizeImage (bmMesImg, bWidth);
	 * imageView.setImageBitmap(bmp2);
	 *
	 * @param mesImg is the image to resize
	 * @param widthImg is the width where we want to apply the image
	 * @return the resized image
	 */
	public static Bitmap resizeImage (Bitmap mesImg, int widthImg)
	{
		// Float division avoids an integer result of 0; a width of 400 and widthImg 200 give 0.5
		// for both axes.
		final float scale = widthImg / (float)mesImg.getWidth() ;

		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(mesImg, 0, 0, mesImg.getWidth(), mesImg.getHeight(), matrix, true);
	}
	
	/**
	 * Rotate the mesImg image by a certain amount
	 *
	 * Can be used as following:
	 *
	 * Bitmap bmMesImg = ..;
	 * Bitmap bmp2 = Tools.rotateImage (bmMesImg, degrees);
	 * imageView.setImageBitmap(bmp2);
	 *
	 * @param mesImg is the image to rotate
	 * @param degrees contains the the angle of the rotation 
	 * @return the rotated image
	 */
	public static Bitmap rotateImage(Bitmap mesImg,int degrees){
		Matrix matrix = new Matrix();
		matrix.setTranslate(mesImg.getWidth() / 2, mesImg.getHeight() / 2); //provide pivot point
		matrix.preRotate(degrees);
	    return Bitmap.createBitmap(mesImg, 0, 0, mesImg.getWidth(), mesImg.getHeight(), matrix, true); 
	}

	//Returns the time in seconds to reach a distance in meter with a speed in km/h
	public static double timeToReach(double meters, int kmh){

		// 1000 m at 36 km/h (10 m/s) gives 100 s; kmh of 0 gives Infinity.
		return meters/KmhToMs(kmh);

	}

	//Converts km/h to miles/h
	public static double kmhToMph (double value){
		return value/1.609344;
	}
	//Converts miles/h value to km/h
	public static double mphToKmh (double value){
		return value*1.609344;
	}
	//Converts km to miles
	public static double kmToMiles(double value){
		return value/1.609344;
	}
	//Converts miles to km
	public static double milesToKm(double value){
		return value*1.609344;
	}
}
