package ch.nortetia.androtagapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.jalvavel.bobcam.R;

import java.util.ArrayList;

/**
 * Implementation of a view displaying tags close to the user.<br>
 * This SpeedCamsView class displays tags around the user and make noise as soon as a tag is nearby.
 */
public class SpeedCamsView extends View implements AndroTagListener {
	/**
	 * The distance in meters which separates the center from the circle border
	 */
	public static int radarRange=600;

	/**
	 * The distance in meters shown by the internal circle
	 */
	public static int viewRange=75;

	/**
	 * The alarm sounds when the estimated seconds needed to reach a tag fall below this value
	 */
	public static int timeBeforeBuzz=15;

	/**
	 * Holds the most recently constructed view. getInstance returns null until one exists, and a
	 * newer view replaces an older one.
	 */
	private static SpeedCamsView instance=null;

	/**
	 * Radius of the scanner circle in pixels. It is recomputed on every onDraw and stays 0 until
	 * the first draw.
	 */
	private int radius;

	//Personnalisation variable
	//Ressource to broadcast
	private int soundRessource=R.raw.siren1;

	//Main window customization
	private int backgroundColor=Color.parseColor("#cfcec9");
	private int externalBorderColor=Color.YELLOW;
	private int externalBorderThickness=3;
	private int internalBorderColor=Color.parseColor("#d38905");
	private int internalBorderThickness=3;
	private int crossColor=Color.parseColor("#d38905");
	private int crossSize=10;
	private int crossThickness=3;

	private int fieldOfVisionColor=Color.parseColor("#d38905");
	private boolean fieldOfVisionShow=true;
	private int fieldOfVisionThickness=3;

	//Fix subscribed camera circle
	private int fixedTagColor=Color.RED;
	private int fixedTagRadius = 10;
    private int fixedTagRingColor=Color.TRANSPARENT;
    private int fixedTagRingThickness=2;
    private int fixedTagHeadingColor=Color.RED;
    private int fixedTagHeadingThickness=5;
    private int fixedTagHeadingLength=15;

    //Fix subscribed camera image
    private int fixedImageRessource=0;
    private Bitmap fixedImage=null;
    private boolean fixedRotation=true;

    //Confidential camera circle
    private int confTagColor=Color.RED;
    private int confTagRadius = 10;
    private int confTagRingColor=Color.WHITE;
    private int confTagRingThickness=2;
    private int confTagHeadingColor=Color.RED;
    private int confTagHeadingThickness=5;
    private int confTagHeadingLength=15;

    //Confidential camera image
    private int confImageRessource=0;
    private Bitmap confImage=null;
    private boolean confRotation=true;

    //Mobile camera circle
    private int mobileTagColor=Color.BLUE;
    private int mobileTagRadius = 10;
    private int mobileTagRingColor=Color.TRANSPARENT;
    private int mobileTagRingThickness=2;
    private int mobileTagHeadingColor=Color.BLUE;
    private int mobileTagHeadingThickness=5;
    private int mobileTagHeadingLength=15;

    //Mobile camera image
    private int mobileImageRessource=0;
    private Bitmap mobileImage=null;
    private boolean mobileRotation=true;

    //Ghost camera circle
    private int ghostTagColor=Color.WHITE;
    private int ghostTagRadius = 10;
    private int ghostTagRingColor=Color.TRANSPARENT;
    private int ghostTagRingThickness=2;
    private int ghostTagHeadingColor=Color.WHITE;
    private int ghostTagHeadingThickness=5;
    private int ghostTagHeadingLength=15;

    //Ghost camera image
    private int ghostImageRessource=0;
    private Bitmap ghostImage=null;
    private boolean ghostRotation=true;

    //Section camera circle
    private int sectionColor=Color.BLACK;
    private int sectionRadius = 10;
    private int sectionRingColor=Color.TRANSPARENT;
    private int sectionRingThickness=2;
    private int sectionHeadingColor=Color.BLACK;
    private int sectionHeadingThickness=5;
    private int sectionHeadingLength=15;

    //Section camera image
    private int sectionImageRessource=0;
    private Bitmap sectionImage=null;
    private boolean sectionRotation=true;

    //Scanner image
    private Bitmap ScannerImage=null;
    private int ScannerImageRessource=0;

	/**
	 * Device heading in degrees from AndroTag.getHeading. It changes only in refresh, so between
	 * refreshes tags are drawn against the last heading read.
	 */
	private int bearing=0;

    //Sound
    private boolean soundAllHeadings=true;
    private boolean soundAllDirections=true;

    //View mode restriction
    private boolean displayAllHeadings=true;
    private boolean displayAllDirections=true;

	/**
	 * These paints are reused on every draw. tempPaint keeps the STROKE style once onDraw has set
	 * it.
	 */
	private Paint tempPaintBackground=new Paint();
	private Paint tempPaint=new Paint();
	private Paint paint=new Paint();

    public SpeedCamsView(Context context) {
        super(context);
        instance=this;
        init();
    }

    public SpeedCamsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        instance=this;
        init();
    }

    public SpeedCamsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        instance=this;
        init();
    }
    
    private void init(){
    	//Measure the view at start
    	onMeasure(super.getWidth(), super.getHeight());

    	setBackgroundColor(Color.TRANSPARENT);
    	refresh();
	}

	/**
	 * Set the external circle design
	 * @param background	The color of the circle background (Color.TRANSPARENT for no background)
	 * @param borderColor	The color of the circle border (Color.TRANSPARENT for no border)
	 * @param borderThickness	The thickness of the circle border
	 */
	public void setScannerExternalCircleDesign(
			int background, int borderColor, int borderThickness){
		backgroundColor=background;
		externalBorderColor=borderColor;
		externalBorderThickness=borderThickness;
	}

	/**
	 * Set the internal circle design
	 * @param borderColor	The color of the circle border (Color.TRANSPARENT for no border)
	 * @param borderThickness	The thickness of the circle border
	 */
	public void setScannerInternalCircleDesign(
			int borderColor, int borderThickness){
		internalBorderColor=borderColor;
		internalBorderThickness=borderThickness;
	}

	/**
	 * Set the scanner cross design
	 * @param color					The color of the cross
	 * @param size	The size of the cross in pixels
	 * @param thickness	The thickness of the cross
	 */
	public void setScannerCrossDesign(int color, int size, int thickness){
		crossColor=color;
		crossSize=size;
		crossThickness=thickness;
	}

	/**
	 * Set the scanner field of view design
	 * @param color							The color of the field of view
	 * @param show	Show or not the field of view
	 * @param thickness	The thickness of the field of view
	 */
	public void setFieldOfVisionDesign(int color, boolean show, int thickness){
		fieldOfVisionColor=color;
		fieldOfVisionShow=show;
		fieldOfVisionThickness=thickness;
	}

	/**
	 * Set the FSC tag design
	 * @param tagColor The color of the FSC
	 * @param tagRadius	The radius of the FSC
	 * @param tagRingColor	The color of the FSC ring (Color.TRANSPARENT for no ring)
	 * @param tagRingThickness	The thickness of the FSC ring
	 * @param tagHeadingColor	The color of the FSC heading line
	 * @param tagHeadingThickness	The thickness of the FSC heading line
	 * @param tagHeadingLength	The length of the FSC heading line
	 */
	public void setFscDesign(
			int tagColor, int tagRadius, 
			int tagRingColor, int tagRingThickness,
			int tagHeadingColor, int tagHeadingThickness, int tagHeadingLength){
		fixedTagColor=tagColor;
		fixedTagRadius=tagRadius;
		fixedTagRingColor=tagRingColor;
		fixedTagRingThickness=tagRingThickness;
		fixedTagHeadingColor=tagHeadingColor;
		fixedTagHeadingThickness=tagHeadingThickness;
		fixedTagHeadingLength=tagHeadingLength;
	}

	/**
	 * Set the FSC-Conf tag design
	 * @param tagColor The color of the FSC-Conf
	 * @param tagRadius	The radius of the FSC-Conf
	 * @param tagRingColor	The color of the FSC-Conf ring (Color.TRANSPARENT for no ring)
	 * @param tagRingThickness	The thickness of the FSC-Conf ring
	 * @param tagHeadingColor	The color of the FSC-Conf heading line
	 * @param tagHeadingThickness	The thickness of the FSC-Conf heading line
	 * @param tagHeadingLength	The length of the FSC-Conf heading line
	 */
	public void setFscConfDesign(
			int tagColor, int tagRadius, 
			int tagRingColor, int tagRingThickness,
			int tagHeadingColor, int tagHeadingThickness, int tagHeadingLength){
		confTagColor=tagColor;
		confTagRadius=tagRadius;
		confTagRingColor=tagRingColor;
		confTagRingThickness=tagRingThickness;
		confTagHeadingColor=tagHeadingColor;
		confTagHeadingThickness=tagHeadingThickness;
		confTagHeadingLength=tagHeadingLength;
	}

	/**
	 * Set the MSC tag design
	 * @param tagColor The color of the MSC
	 * @param tagRadius	The radius of the MSC
	 * @param tagRingColor	The color of the MSC ring (Color.TRANSPARENT for no ring)
	 * @param tagRingThickness	The thickness of the MSC ring
	 * @param tagHeadingColor	The color of the MSC heading line
	 * @param tagHeadingThickness	The thickness of the MSC heading line
	 * @param tagHeadingLength	The length of the MSC heading line
	 */
	public void setMscDesign(
			int tagColor, int tagRadius, 
			int tagRingColor, int tagRingThickness,
			int tagHeadingColor, int tagHeadingThickness, int tagHeadingLength){
		mobileTagColor=tagColor;
		mobileTagRadius=tagRadius;
		mobileTagRingColor=tagRingColor;
		mobileTagRingThickness=tagRingThickness;
		mobileTagHeadingColor=tagHeadingColor;
		mobileTagHeadingThickness=tagHeadingThickness;
		mobileTagHeadingLength=tagHeadingLength;
	}

	/**
	 * Set the GHO tag design
	 * @param tagColor The color of the GHO
	 * @param tagRadius	The radius of the GHO
	 * @param tagRingColor	The color of the GHO ring (Color.TRANSPARENT for no ring)
	 * @param tagRingThickness	The thickness of the GHO ring
	 * @param tagHeadingColor	The color of the GHO heading line
	 * @param tagHeadingThickness	The thickness of the GHO heading line
	 * @param tagHeadingLength	The length of the GHO heading line
	 */
	public void setGhoDesign(
			int tagColor, int tagRadius, 
			int tagRingColor, int tagRingThickness,
			int tagHeadingColor, int tagHeadingThickness, int tagHeadingLength){
		ghostTagColor=tagColor;
		ghostTagRadius=tagRadius;
		ghostTagRingColor=tagRingColor;
		ghostTagRingThickness=tagRingThickness;
		ghostTagHeadingColor=tagHeadingColor;
		ghostTagHeadingThickness=tagHeadingThickness;
		ghostTagHeadingLength=tagHeadingLength;
	}

	/**
	 * Set the SEC tag design
	 * @param tagColor The color of the SEC
	 * @param tagRadius	The radius of the SEC
	 * @param tagRingColor	The color of the SEC ring (Color.TRANSPARENT for no ring)
	 * @param tagRingThickness	The thickness of the SEC ring
	 * @param tagHeadingColor	The color of the SEC heading line
	 * @param tagHeadingThickness	The thickness of the SEC heading line
	 * @param tagHeadingLength	The length of the SEC heading line
	 */
	public void setSectionDesign(
			int tagColor, int tagRadius, 
			int tagRingColor, int tagRingThickness,
			int tagHeadingColor, int tagHeadingThickness, int tagHeadingLength){
		sectionColor=tagColor;
		sectionRadius=tagRadius;
		sectionRingColor=tagRingColor;
		sectionRingThickness=tagRingThickness;
		sectionHeadingColor=tagHeadingColor;
		sectionHeadingThickness=tagHeadingThickness;
		sectionHeadingLength=tagHeadingLength;
	}
	
	/**
	 * Set the image which will replace the external design of the scanner circle
	 * @param img	The ressource id
	 */
	public void setScannerImage(int img){
		ScannerImageRessource=img;
	}

	/**
	 * Set the design of the FSC by an image
	 * @param img	The ressource id
	 * @param topShowsHeading The top of the image is identify as the heading of the FSC (as for the directional red arrow)
	 */
	public void setFscImage(int img, boolean topShowsHeading){
		fixedImageRessource=img;
		fixedRotation=topShowsHeading;
	}

	/**
	 * Set the design of the FSC-Conf by an image
	 * @param img	The ressource id
	 * @param topShowsHeading The top of the image is identify as the heading of the FSC-Conf (as for the directional red arrow)
	 */
	public void setFscConfImage(int img, boolean topShowsHeading){
		confImageRessource=img;
		confRotation=topShowsHeading;
	}

	/**
	 * Set the design of the MSC by an image
	 * @param img	The ressource id
	 * @param topShowsHeading The top of the image is identify as the heading of the MSC (as for the directional red arrow)
	 */
	public void setMscImage(int img, boolean topShowsHeading){
		mobileImageRessource=img;
		mobileRotation=topShowsHeading;
	}

	/**
	 * Set the design of the GHO by an image
	 * @param img	The ressource id
	 * @param topShowsHeading The top of the image is identify as the heading of the GHO (as for the directional red arrow)
	 */
	public void setGhoImage(int img, boolean topShowsHeading){
		ghostImageRessource=img;
		ghostRotation=topShowsHeading;
	}

	/**
	 * Set the design of the SEC by an image
	 * @param img	The ressource id
	 * @param topShowsHeading The top of the image is identify as the heading of the SEC (as for the directional red arrow)
	 */
	public void setSectionImage(int img, boolean topShowsHeading){
		sectionImageRessource=img;
		sectionRotation=topShowsHeading;
	}
	
	/**
     * Set the sound broadcasted, the delay to hear the buzz after the SpeedCam notification and the direction
     * (it is possible to not hear any noise when approaching the speedcam)
     * @param resID	The sound ressource id (-1 keeps the current sound)
     * @param seconds	The average time to reach a tag when the user is buzzed
     * @param allHeadings	If true the user is buzzed by all speedcams and not only the same direction
     * @param allDirections	If true the user is buzzed by both ways and not only a specific one
     */
	public void setAlarm(int resID, int seconds, boolean allHeadings, boolean allDirections){
		// -1 keeps the current sound and 0 disables it; any other value is used as a raw resource
		// id.
		if(resID!=-1)
			soundRessource=resID;
		// timeBeforeBuzz is static, so this changes the threshold for every SpeedCamsView, not
		// only this one.
		timeBeforeBuzz=seconds;
		soundAllDirections=allDirections;
		soundAllHeadings=allHeadings;
	}

	/**
	 * Set the tag direction displayed on the view (it is possible to display only one way of the road)
	 * @param allHeadings	If true all speedcams on all headings are displayed on the view, if false only the speedcams with
	 * the same heading as the smartphone are showed
	 * @param allDirections	If true all speedcams on all directions are displayed on the view, if false only the speedcams with
	 * the same direction as the smartphone are showed
	 */
	public void setVisibility(boolean allHeadings, boolean allDirections){
		displayAllDirections=allDirections;
		displayAllHeadings=allHeadings;
	}

	public void buzz(){
		// A resource id of 0 means no alarm, so setAlarm(0, ...) silences the view.
		if(soundRessource!=0){ //if not null
			// Requires a live AndroTag instance with a client. A new MediaPlayer is created on
			// every call, so alarms for several tags in one draw play on top of each other.
			MediaPlayer mp = MediaPlayer.create(AndroTag.getInstance().client.getApplicationContext(), soundRessource);
	        mp.start();

	        // Each player frees itself when its clip finishes; nothing else holds a reference to
	        // it.
	        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
		}
	}
	
	public void refresh(){
		// The view can exist before AndroTag does. In that case bearing keeps its previous value
		// and the view just redraws.
		if(AndroTag.getInstance()!=null)
			bearing=AndroTag.getInstance().getHeading();
		invalidate();
	}

	//Draw a radar tag according to its given distance and angle from the user
	private void drawRadar(Canvas canvas, Tag radar){
		// Assumes AndroTag.getInstance() is non-null; onDraw calls this only after checking it.
		double distAtoB=Tools.haversine(AndroTag.getInstance().getLat(), AndroTag.getInstance().getLon(), radar.lat, radar.lon);
		distAtoB=metersToPx(distAtoB); 
		
		double angle;
		// With bearing 0, a tag due north (direction 0) gets angle 90 and one due east gets 360. A
		// non-zero bearing turns every tag by that amount. Tags beyond radarRange get positions
		// outside the circle and are still drawn.
		angle=bearing+myDirectionToNorth(Tools.direction(AndroTag.getInstance().getLat(),AndroTag.getInstance().getLon(), radar.lat, radar.lon));

		int posX=Tools.coordX(angle, distAtoB);
		int posY=Tools.coordY(angle, distAtoB);

        // A fresh Paint per tag keeps the STROKE style of one ring from turning the next tag's
        // filled circle into an outline.
        Paint tempPaint=new Paint();
        float inPixels; //converting dips into pixels
        DisplayMetrics dm=getResources().getDisplayMetrics();
        // Kind codes: 1 fixed, 3 mobile, 2 confidential, 4 ghost, 6 and 7 section. Any other kind
        // draws nothing here.
        if(radar.kind==1){ //Fixed tag
            if(fixedImageRessource==0){
                tempPaint.setColor(fixedTagColor);

                //Circle
                inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fixedTagRadius, dm);
                canvas.drawCircle(super.getWidth()/2+posX, super.getHeight()/2+posY, inPixels, tempPaint);

                //Ring
                tempPaint.setColor(fixedTagRingColor);
                inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fixedTagRingThickness, dm);
                tempPaint.setStrokeWidth(inPixels);
                inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fixedTagRadius, dm);
                // The ring is stroked at the same radius as the filled circle, so it straddles the
                // circle's edge. With Color.TRANSPARENT it is drawn but invisible.
                tempPaint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(super.getWidth()/2+posX, super.getHeight()/2+posY, inPixels, tempPaint);
            }else{ //Image
                // Decoded only on first use. A later setFscImage with another resource id keeps
                // drawing this cached bitmap because only null triggers a decode.
                if(fixedImage==null)
                    fixedImage = BitmapFactory.decodeResource(getResources(), fixedImageRessource);

                // When false, the image is drawn unrotated and centred on the tag.
                if(fixedRotation){
                    // With bearing 0 the rotation is just the tag heading. With bearing 90 it
                    // becomes heading+270, because myDirectionToNorth(90) is 360.
                    Bitmap rotatedImg=Tools.rotateImage(fixedImage, (int)(myDirectionToNorth(bearing)+radar.heading-90));
                    canvas.drawBitmap(rotatedImg, super.getWidth()/2+posX-rotatedImg.getWidth()/2,super.getHeight()/2+posY-rotatedImg.getHeight()/2, null);
                }else{
                    canvas.drawBitmap(fixedImage, super.getWidth()/2+posX-fixedImage.getWidth()/2,super.getHeight()/2+posY-fixedImage.getHeight()/2, null);
                }
            }
        }else if(radar.kind==3){//Mobile tag
            if(mobileImageRessource==0){
                tempPaint.setColor(mobileTagColor);

                //Circle
                inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mobileTagRadius, dm);
                canvas.drawCircle(super.getWidth()/2+posX, super.getHeight()/2+posY, inPixels, tempPaint);

                //Ring
                tempPaint.setColor(mobileTagRingColor);
                inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mobileTagRingThickness, dm);
                tempPaint.setStrokeWidth(inPixels);
                inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mobileTagRadius, dm);
                tempPaint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(super.getWidth()/2+posX, super.getHeight()/2+posY, inPixels, tempPaint);
            }else{//Image
                if(mobileImage==null)
                    mobileImage = BitmapFactory.decodeResource(getResources(), mobileImageRessource);

                if(mobileRotation){
                    Bitmap rotatedImg=Tools.rotateImage(mobileImage, (int)(myDirectionToNorth(bearing)+radar.heading-90));
                    canvas.drawBitmap(rotatedImg, super.getWidth()/2+posX-rotatedImg.getWidth()/2,super.getHeight()/2+posY-rotatedImg.getHeight()/2, null);
                }else{
                    canvas.drawBitmap(mobileImage, super.getWidth()/2+posX-mobileImage.getWidth()/2,super.getHeight()/2+posY-mobileImage.getHeight()/2, null);
                }
            }
        }else if(radar.kind==2){//FSC Conf
            if(confImageRessource==0){
                tempPaint.setColor(confTagColor);

                //Circle
                inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, confTagRadius, dm); //converting dips into pixels
                canvas.drawCircle(super.getWidth()/2+posX, super.getHeight()/2+posY, inPixels, tempPaint);

                //Ring
                tempPaint.setColor(confTagRingColor);
                inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, confTagRingThickness, dm);
                tempPaint.setStrokeWidth(inPixels);
                tempPaint.setStyle(Paint.Style.STROKE);
                inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, confTagRadius, dm);
                canvas.drawCircle(super.getWidth()/2+posX, super.getHeight()/2+posY, inPixels, tempPaint);
            }else{ //Image
                if(confImage==null)
                    confImage = BitmapFactory.decodeResource(getResources(), confImageRessource);

                if(confRotation){
                    Bitmap rotatedImg=Tools.rotateImage(confImage, (int)(myDirectionToNorth(bearing)+radar.heading-90));
                    canvas.drawBitmap(rotatedImg, super.getWidth()/2+posX-rotatedImg.getWidth()/2,super.getHeight()/2+posY-rotatedImg.getHeight()/2, null);
                }else{
                    canvas.drawBitmap(confImage, super.getWidth()/2+posX-confImage.getWidth()/2,super.getHeight()/2+posY-confImage.getHeight()/2, null);
                }
            }
        }else if(radar.kind==4){//GHO tag
            if(ghostImageRessource==0){
                tempPaint.setColor(ghostTagColor);

                //Circle
                inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ghostTagRadius, dm);
                canvas.drawCircle(super.getWidth()/2+posX, super.getHeight()/2+posY, inPixels, tempPaint);

                //Ring
                tempPaint.setColor(ghostTagRingColor);
                inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ghostTagRingThickness, dm);
                tempPaint.setStrokeWidth(inPixels);
                inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ghostTagRadius, dm);
                tempPaint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(super.getWidth()/2+posX, super.getHeight()/2+posY, inPixels, tempPaint);
            }else{ //Image
                if(ghostImage==null)
                    ghostImage = BitmapFactory.decodeResource(getResources(), ghostImageRessource);

                if(ghostRotation){
                    Bitmap rotatedImg=Tools.rotateImage(ghostImage, (int)(myDirectionToNorth(bearing)+radar.heading-90));
                    canvas.drawBitmap(rotatedImg, super.getWidth()/2+posX-rotatedImg.getWidth()/2,super.getHeight()/2+posY-rotatedImg.getHeight()/2, null);
                }else{
                    canvas.drawBitmap(ghostImage, super.getWidth()/2+posX-ghostImage.getWidth()/2,super.getHeight()/2+posY-ghostImage.getHeight()/2, null);
                }
            }
        }else if(radar.kind==6 || radar.kind==7){//SEC tag
            if(sectionImageRessource==0){
                tempPaint.setColor(sectionColor);

                //Circle
                inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sectionRadius, dm);
                canvas.drawCircle(super.getWidth()/2+posX, super.getHeight()/2+posY, inPixels, tempPaint);

                //Ring
                tempPaint.setColor(sectionRingColor);
                inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sectionRingThickness, dm);
                tempPaint.setStrokeWidth(inPixels);
                inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sectionRadius, dm);
                tempPaint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(super.getWidth()/2+posX, super.getHeight()/2+posY, inPixels, tempPaint);
            }else{ //Image
                if(sectionImage==null)
                    sectionImage = BitmapFactory.decodeResource(getResources(), sectionImageRessource);

                if(sectionRotation){
                    Bitmap rotatedImg=Tools.rotateImage(sectionImage, (int)(myDirectionToNorth(bearing)+radar.heading-90));
                    canvas.drawBitmap(rotatedImg, super.getWidth()/2+posX-rotatedImg.getWidth()/2,super.getHeight()/2+posY-rotatedImg.getHeight()/2, null);
                }else{
                    canvas.drawBitmap(sectionImage, super.getWidth()/2+posX-sectionImage.getWidth()/2,super.getHeight()/2+posY-sectionImage.getHeight()/2, null);
                }
            }
        }
	}

	//Draw a radar direction tag
	private void drawRadarHeading(Canvas canvas, Tag radar){
		Paint tempPaint;
		int posX2, posY2;
		float inPixels;
        DisplayMetrics dm=getResources().getDisplayMetrics();

		//No heading
		if(radar.heading==-1)
			return;

		double distAtoB=Tools.haversine(AndroTag.getInstance().getLat(), AndroTag.getInstance().getLon(), radar.lat, radar.lon);
		distAtoB=metersToPx(distAtoB); //meters to pixel


		double angle;
		angle=bearing+myDirectionToNorth(Tools.direction(AndroTag.getInstance().getLat(),AndroTag.getInstance().getLon(), radar.lat, radar.lon));

		int posX=Tools.coordX(angle, distAtoB);
		int posY=Tools.coordY(angle, distAtoB);
		// angle is reused: from here it is the tag's own heading turned by the bearing, not the
		// direction from the user to the tag.
		angle=bearing+myDirectionToNorth(radar.heading);

		tempPaint=new Paint();
        // Placeholders only; every branch below either overwrites both or returns.
        posX2=1;    posY2=1;

        if(radar.kind==1 && fixedImageRessource==0){ //Fixed tag
            tempPaint.setColor(fixedTagHeadingColor);
            inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fixedTagHeadingThickness, dm);
            tempPaint.setStrokeWidth(inPixels);
            inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fixedTagRadius, dm);
            float inPixels2= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fixedTagHeadingLength, dm);
            // The line starts at the tag centre and is tagRadius+headingLength dips long. With the
            // defaults of 10 and 15 dp, it reaches 15 dp beyond the circle edge.
            posX2= Tools.coordX(angle, inPixels+inPixels2);
            posY2=Tools.coordY(angle, inPixels+inPixels2);
        }else if(radar.kind==3 && mobileImageRessource==0){ //Mobile tag
            tempPaint.setColor(mobileTagHeadingColor);
            inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mobileTagHeadingThickness, dm);
            tempPaint.setStrokeWidth(inPixels);
            inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mobileTagRadius, dm);
            float inPixels2= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mobileTagHeadingLength, dm);
            posX2= Tools.coordX(angle, inPixels+inPixels2);
            posY2=Tools.coordY(angle, inPixels+inPixels2);
        }else if(radar.kind==2 && confImageRessource==0){ //Conf tag
            tempPaint.setColor(confTagHeadingColor);
            inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, confTagHeadingThickness, dm);
            tempPaint.setStrokeWidth(inPixels);
            inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, confTagRadius, dm);
            float inPixels2= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, confTagHeadingLength, dm);
            posX2= Tools.coordX(angle, inPixels+inPixels2);
            posY2=Tools.coordY(angle, inPixels+inPixels2);
        }else if(radar.kind==4 && ghostImageRessource==0){ //Ghost tag
            tempPaint.setColor(ghostTagHeadingColor);
            inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ghostTagHeadingThickness, dm);
            tempPaint.setStrokeWidth(inPixels);
            inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ghostTagRadius, dm);
            float inPixels2= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ghostTagHeadingLength, dm);
            posX2= Tools.coordX(angle, inPixels+inPixels2);
            posY2=Tools.coordY(angle, inPixels+inPixels2);
        }else if(radar.kind==6 && sectionImageRessource==0){ //Section tag
            tempPaint.setColor(sectionHeadingColor);
            inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sectionHeadingThickness, dm);
            tempPaint.setStrokeWidth(inPixels);
            inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sectionRadius, dm);
            float inPixels2= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sectionHeadingLength, dm);
            posX2= Tools.coordX(angle, inPixels+inPixels2);
            posY2=Tools.coordY(angle, inPixels+inPixels2);
        }else if(radar.kind==7 && sectionImageRessource==0){ //Section tag
            tempPaint.setColor(sectionHeadingColor);
            inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sectionHeadingThickness, dm);
            tempPaint.setStrokeWidth(inPixels);
            inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sectionRadius, dm);
            float inPixels2= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sectionHeadingLength, dm);
            posX2= Tools.coordX(angle, inPixels+inPixels2);
            posY2=Tools.coordY(angle, inPixels+inPixels2);
        }else{ //Image design or other kind: no heading line
            return;
        }
		
		//Drawing
		canvas.drawLine(super.getWidth()/2+posX, super.getHeight()/2+posY,super.getWidth()/2+posX+posX2, super.getHeight()/2+posY+posY2, tempPaint);
	}

	//Return a corrected distance to coordinates in pixels
    private double metersToPx(double meters){
    	// Scales by radius/radarRange. With radius 267 px and radarRange 600, a tag 600 m away
    	// lands on the border at 267 px, and viewRange 75 m becomes about 33 px. radius is only
    	// set in onDraw, so before the first draw every distance maps to 0. A radarRange of 0
    	// gives an infinite or NaN double, not an exception.
    	return meters*radius/radarRange;
    }

    //Convert a compass direction into a circle angle
    private double myDirectionToNorth(double direction){
    	// Converts a compass direction (degrees clockwise from north) into a circle angle counted
    	// counterclockwise from east. For example, 0 gives 90, 90 gives 360, 180 gives 270 and 270
    	// gives 180, so inputs in [0,360) land in (0,360]. Negative input falls into the second
    	// branch, so -1 gives 451.
    	return (direction>=0 && direction<90)?90-direction:450-direction;
    }

    //Translate bearing round angles
	private int angleNorth(int angle){
		// Adds 90 degrees and wraps once. For example, 0 gives 90, 269 gives 359, 270 gives 0 and
		// 300 gives 30. Only one wrap is made, so the bearing is expected within [0,360).
		return (angle>=270)?angle+90-360:angle+90;
	}	

	
	//Return a list of all tags present in input list
	//according to heading or/and direction preference restrictions
	private ArrayList<Tag> filterTagsList(ArrayList<Tag> tags){
		// Returns a new list in the same order as the input; the input list itself is not
		// reordered, but its tags may be flagged.
		ArrayList<Tag> newList=new ArrayList<Tag>();
		//for each tag of the list
		for(int i=0;i<tags.size();i++){
			// Once a tag has passed the display filter it stays flagged on the Tag object. It
			// keeps being shown even if setVisibility later narrows the headings or directions.
			if(tags.get(i).displayOnTheWholeSpeedCamsView){
				//it is a tag which is already on the view, we still add it to the list
				newList.add(tags.get(i));
			}else if(DataBuffer.tagCompliance(tags.get(i), displayAllHeadings, displayAllDirections)){
				//compliance with the design
				//adding to the list
				//adding an attribute to forget the user preferences
				newList.add(tags.get(i));
				// This writes into the shared Tag taken from AndroTag's list, not into a copy held
				// by this view.
				tags.get(i).displayOnTheWholeSpeedCamsView=true;
			}
		}
		
		return newList;
	}
	
	//Buzz the user if a nearby tag is coming
	private void buzzSpeedCam(ArrayList<Tag> tags){
		//We are moving
		if(AndroTag.getInstance().getSpeed()>5){
			// Only reached while the speed is above 5. At lower speed no tag is checked and none
			// is marked, so each can still sound later.
			for(int i=0;i<tags.size();i++){ //for each tag
				// buzzed is set only after a sound was played, so a tag buzzes at most once while
				// the same Tag object stays in the list. A tag that fails the sound filter is
				// checked again on every draw.
				if(!tags.get(i).buzzed){ //if not already buzzed us
					// Strict comparison with the static timeBeforeBuzz: with 15 s, a tag estimated
					// at exactly 15 s away does not sound yet.
					if(Tools.timeToReach(
							Tools.haversine(AndroTag.getInstance().getLat(),AndroTag.getInstance().getLon(), tags.get(i).lat, tags.get(i).lon), 
							AndroTag.getInstance().getSpeed()
							)<timeBeforeBuzz){
						//if the needed time to reach the tag bellow a certain estimate
						if(DataBuffer.tagCompliance(tags.get(i), soundAllHeadings, soundAllDirections)){
							//and compliance with the design
							buzz();
							tags.get(i).buzzed=true;
						}
					}
				}
			}
		}
	}
    
	@Override
    protected void onDraw(Canvas canvas) {
		int min, textSize;
		
		// min is the shorter side, so the circle always fits both dimensions.
		if(getHeight()<super.getWidth()){ //landscape
			min=getHeight();
		}else{ //portrait
			min=super.getWidth();
		}
		
		textSize=min/20;
		// For a 600x1000 view: min 600, textSize 30, radius 300-30-3 = 267 px.
		// externalBorderThickness is subtracted as a raw pixel count here, although it is drawn in
		// dips.
		radius=min/2 - textSize - externalBorderThickness;
		
		float inPixels; //converting dips into pixels
		DisplayMetrics dm=getResources().getDisplayMetrics();
		if(ScannerImageRessource==0){ //No image for external circle
			//First, we draw a big circle to define the background
			tempPaintBackground.setColor(backgroundColor);
			// tempPaintBackground is never given a style, so it fills the disc with the default
			// FILL.
			canvas.drawCircle(super.getWidth()/2, super.getHeight()/2, radius, tempPaintBackground);
			
			//Next, the border circle (versus principal circle)
			tempPaint.setColor(externalBorderColor);
			inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, externalBorderThickness, dm); //converting dips into pixels
			tempPaint.setStrokeWidth(inPixels);
			tempPaint.setStyle(Paint.Style.STROKE);
			
			// A transparent external border is skipped, while the internal circle below is drawn
			// whatever its colour.
			if(externalBorderColor!=Color.TRANSPARENT){
				canvas.drawCircle(super.getWidth()/2, super.getHeight()/2, radius, tempPaint);
			}
			
			//We draw the second circle
			tempPaint.setColor(internalBorderColor);
			inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, internalBorderThickness, dm); //converting dips into pixels
			tempPaint.setStrokeWidth(inPixels);
			// Marks viewRange on the same scale as the tags, for example 75 m at about 33 px with
			// radius 267.
			canvas.drawCircle(super.getWidth()/2, super.getHeight()/2, (float)metersToPx(viewRange), tempPaint);
			
			//Next, a cross
			tempPaint.setColor(crossColor);
			inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, crossThickness, dm); //converting dips into pixels
			tempPaint.setStrokeWidth(inPixels);
			// crossSize is used as raw pixels, unlike the thicknesses, which are dips. An odd size
			// loses one pixel to integer division.
			canvas.drawLine(super.getWidth()/2, super.getHeight()/2-crossSize/2, super.getWidth()/2, super.getHeight()/2+crossSize/2, tempPaint);
			canvas.drawLine(super.getWidth()/2-crossSize/2, super.getHeight()/2, super.getWidth()/2+crossSize/2, super.getHeight()/2, tempPaint);
			
			//Next, field of vision
			if(fieldOfVisionShow){
				tempPaint.setColor(fieldOfVisionColor);
				inPixels= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fieldOfVisionThickness, dm); //converting dips into pixels
				tempPaint.setStrokeWidth(inPixels);
				// This is radius/sqrt(2), so each line ends on the circle at 45 degrees left and
				// right of straight up. With radius 267 the end points are offset by about 188.8
				// px on both axes.
				float tmp=(float)Math.sqrt(Math.pow(radius,2)/2);
				canvas.drawLine(super.getWidth()/2, super.getHeight()/2, super.getWidth()/2+tmp, super.getHeight()/2-tmp, tempPaint);
				canvas.drawLine(super.getWidth()/2, super.getHeight()/2, super.getWidth()/2-tmp, super.getHeight()/2-tmp, tempPaint);
			}
		}else{ //Image
			// Decoded and resized to min only on the first draw. Later size changes or
			// setScannerImage calls keep this bitmap.
			if(ScannerImage==null){
				ScannerImage= Tools.resizeImage(BitmapFactory.decodeResource(getResources(), ScannerImageRessource), min);
			}
			// With a scanner image, the background, both circles, the cross and the field of
			// vision are all skipped.
			canvas.drawBitmap(ScannerImage, super.getWidth()/2-min/2,super.getHeight()/2-min/2, null);
		}
		
		//Then we print the tags
		if(AndroTag.getInstance()!=null && AndroTag.getInstance().getSpeedCamsViewTags()!=null){
			ArrayList<Tag> radars=AndroTag.getInstance().getSpeedCamsViewTags();
			ArrayList<Tag> radarsShowed=filterTagsList(radars);
			
			//Draw speed-cams
			//Iterating the array list and dawing each tag
			for(int i=0;i<radarsShowed.size();i++){
				// The heading line is drawn after the tag so it lies on top of the circle.
				drawRadar(canvas, radarsShowed.get(i));
				
				//And the heading direction if present
				drawRadarHeading(canvas, radarsShowed.get(i));
			}
			
			// Alarms use the full list, not the filtered one. A tag hidden by setVisibility can
			// still buzz if it meets the sound filter from setAlarm.
			buzzSpeedCam(radars);
		}
		
		//North indication
		int angle=angleNorth(bearing);
		double posX, posY;
		
		// Point on the circle border in the north direction, relative to the view centre.
		posX=Tools.coordX(angle, radius); //get the coordinates on the circle at the North
		posY=Tools.coordY(angle, radius);
		
		paint.setColor(Color.WHITE);
		paint.setTextSize(textSize);
		// The factor (radius-posX)/(2*radius) runs from 0 at posX=radius to 1 at posX=-radius. The
		// letter, drawn from its left baseline, is pulled left by up to textSize-textSize/4. With
		// textSize 30 that is 30-7 = 23 px.
		posX-=(textSize-(textSize/4))*((-radius+posX)/(radius*-2));
		// The factor (radius+posY)/(2*radius) likewise runs from 0 to 1, moving the baseline by up
		// to the same 23 px as posY goes from -radius to radius.
		posY+=(textSize-(textSize/4))*((radius+posY)/(radius*2));
		
		//drawing the letter
		canvas.drawText("N", (int)posX+super.getWidth()/2, (int)posY+super.getHeight()/2, paint);
    }

	@Override
	public void statusChanged(){}
	@Override
	public void positionChanged(){
		// Only position updates redraw the view; the other callbacks leave it unchanged.
		refresh();		
	}
	@Override
	public void msgServer(String cmd, String msg, String details){}
	@Override
	public void sectionUpdated(String speed, int timer){}
	@Override
	public void serverAnswer(boolean requestEnded, String cmd){}

	public static SpeedCamsView getInstance(){
		return instance;
	}
}
