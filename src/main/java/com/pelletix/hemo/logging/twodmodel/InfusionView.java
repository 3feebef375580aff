package com.pelletix.hemo.logging.twodmodel;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.pelletix.hemo.R;

import bodymap.BodyMapListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * View to handle body map images. Reads area definitions from an XML file.
 */
public class InfusionView extends AppCompatImageView {

	private final Matrix              imageMatrix    = new Matrix();
	private float[]                   matrixValues;
	private Context                   context;
	private ScaleGestureDetector      scaleDetector;
	private int                       touchMode      = NONE;
	private final PointF lastTouch   = new PointF();
	private final PointF downTouch   = new PointF();
	// values to track zooming
	private float                     maxZoom        = 4;
	private float                     zoomScale      = 1.0f;
	private float                     viewWidth;                      // width of display area
	private float                     viewHeight;                     // height of display area
	private float                     contentWidth;
	private float                     contentHeight;
	private float                     contentPadX;
	private float                     contentPadY;
	private float                     maxPanX;
	private float                     maxPanY;
	private float                     imageWidth;                     // width of actual content of map
	private float                     imageHeight;                    // height of actual content of map

	private float touchImageX;                // the most recent X, Y touched
	private float touchImageY;

	// gesture states
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	// list of all areas parsed from XML file

	private final ArrayList<SelectedArea> areas     = new ArrayList<>();
	private final HashMap<Integer, SelectedArea>    areasById = new HashMap<>();
	// currently marked pins. In theory there could be more than one
	private final HashMap<Integer, PinMarker> pins = new HashMap<>();
	private boolean                           dragging = false;

	private boolean                             scaling = false;
	private boolean                             ready   = false;
	private ArrayList<BodyMapListener>          selectionListeners;
	private SelectedArea            selectedArea;
	private InfusionSiteType          infusionType = InfusionSiteType.OTHER;
	private BodyPosition  bodyPosition = BodyPosition.FRONT;


	public InfusionView( Context context , AttributeSet attrs ) {
		super( context , attrs );
		init( context );
		readMapAttribute( attrs );
	}

	private void addArea( SelectedArea area ) {
		areas.add( area );
		// A repeated id replaces the earlier entry in areasById but both stay in the list, so both
		// are drawn and hit-tested.
		areasById.put( area.getId() , area );
	}


	/**
	 *
	 * @Usage Adds a pin for the named area unless the area already has one.
	 */
	private void addPin( String name , float x , float y , boolean showLabel ) {
		SelectedArea area = findAreaByName( name );
		if ( area != null ) {
			int pinKey = area.getId();
			PinMarker pin = pins.get( pinKey );
			// An area that already has a pin keeps it and its old position; replacePin clears the
			// map first so a new position takes effect.
			if (  pin == null ) {
				pin = new PinMarker( name , x , y ,showLabel );
				pins.put( pinKey , pin );
			}
		}
	}


	/**
	 *
	 * @Usage Adds pin to map
	 */
	private void addPinById( String name , int id ) {
		PinMarker pin = pins.get( id );
		if ( pin == null ) {
			pin = new PinMarker( name , id );
			pins.put( id , pin );
		}
	}

	/**
	 *
	 * @Usage Creates an area of the given shape from its coordinates and adds it to the list of areas
	 */
	private SelectedArea parseArea( String type , String name , String coords ,
	                         String id ) {
		SelectedArea area = null;
		// An "@" prefix is allowed on ids; an id of 0 means no area is created.
		id = id.replace( "@" , "" );
		int intId = Integer.parseInt( id );
		if ( intId == 0 )
			return null;
		if ( type.equalsIgnoreCase( "rect" ) ) {
			String[] coordsArray = coords.split( "," );
			// Rectangles need exactly four values and circles exactly three; any other count
			// yields no area. Shape names match case-insensitively.
			if ( coordsArray.length == 4 )
				area = new RectArea( intId , name , Float.parseFloat( coordsArray[ 0 ] ) ,
						Float.parseFloat( coordsArray[ 1 ] ) , Float.parseFloat( coordsArray[ 2 ] ) ,
						Float.parseFloat( coordsArray[ 3 ] ) );
		}
		if ( type.equalsIgnoreCase( "circle" ) ) {
			String[] coordsArray = coords.split( "," );
			if ( coordsArray.length == 3 )
				area = new CircleArea( intId , name , Float.parseFloat( coordsArray[ 0 ] ) ,
						Float.parseFloat( coordsArray[ 1 ] ) , Float.parseFloat( coordsArray[ 2 ] ) );
		}
		if ( type.equalsIgnoreCase( "poly" ) ) {
			area = new PolygonArea( intId , name , coords );
		}
		if ( area != null )
			addArea( area );
		return area;
	}

	/**
	 *
	 * @Usage Draws the pins/markers
	 */
	private void drawPins( Canvas canvas ) {
		for ( PinMarker pin : pins.values() )
			pin.draw( canvas );
	}

	/**
	 * draw all areas to canvas
	 */
	private void drawAreas( Canvas canvas ) {
		for ( SelectedArea area : areas )
			area.draw( canvas );
	}

	/**
	 * Locate area corresponding to provided name
	 *
	 * @param name
	 *            - name of body position (i.e., "Right Thigh")
	 * @return corresponding SelectedArea object
	 */
	private SelectedArea findAreaByName( String name ) {
		if ( !TextUtils.isEmpty( name ) )
			for (SelectedArea a :areas )
			if ( name.equalsIgnoreCase(a.getName() ) )
			return a;
		return null;
	}

	// this code ensures a zoomed image doesn't pan too far offscreen
	private float computePanX( float currentX , float dx , float minx ) {
		// Keeps currentX + dx within [-(maxPanX + minx), minx]. Example: minx 0, maxPanX 1000,
		// currentX -900, dx -200 would reach -1100, so dx becomes -100 and the image stops at
		// -1000.
		if ( currentX + dx > minx ) { // too far left
			dx = -(currentX - minx);
		} else if ( currentX + dx < -(maxPanX + minx) ) { // too far right
			dx = -(currentX + maxPanX + minx);
		}
		return dx;
	}


	// this code ensures a zoomed image doesn't pan too far offscreen in Y
	// direction
	private float computePanY( float currentY , float dy , float miny ) {
		if ( currentY + dy > miny ) { // too far up
			dy = -(currentY - miny);
		} else if ( currentY + dy < -(maxPanY + miny) ) { // too far down
			dy = -(currentY + maxPanY + miny);
		}
		return dy;
	}

	/**
	 * Parse the "map" attribute from provided style. This should consist of the name of a map in the provided map XML
	 * resource file.
	 */
	private void readMapAttribute( AttributeSet attrs ) {
		Context context = getContext();
		TypedArray a = context.obtainStyledAttributes( attrs , R.styleable.InfusionView );
		// With no map attribute no areas are loaded and taps never select anything.
		String mapName = a.getString( 0 );
		a.recycle();
		if ( mapName != null )
			loadMapFromXml( mapName );
	}


	/**
	 * method to load specific map name from XML
	 *
	 * @param mapName
	 *            name of the map to read the areas of
	 */
	private void loadMapFromXml( String mapName ) {
		try {
			// Always reads the same map resource; only areas inside the <map> element whose name
			// matches mapName case-insensitively are kept, and collection stops at that map's
			// closing tag.
			XmlResourceParser parser = getResources().getXml( R.xml.infusion_map_1950 );
			boolean parsing = false;
			int eventType = parser.getEventType();
			while ( eventType != XmlPullParser.END_DOCUMENT ) {
				String type;
				switch ( eventType ) {
					case XmlPullParser.START_TAG:
						type = parser.getName();
						if ( type.equalsIgnoreCase( "map" ) ) {
							String attr = parser.getAttributeValue( null , "name" );
							if ( attr != null && attr.equalsIgnoreCase( mapName ) )
								parsing = true;
						}
						if ( parsing && type.equalsIgnoreCase( "area" ) ) {
							// get the shape, coordinates
							String shape = parser.getAttributeValue( null , "shape" );
							String coords = parser.getAttributeValue( null , "coords" );
							String id = parser.getAttributeValue( null , "id" );
							String name = parser.getAttributeValue( null , "name" );
							// The area name falls back to the title attribute, then to alt.
							if ( name == null )
								name = parser.getAttributeValue( null , "title" );
							if ( name == null )
								name = parser.getAttributeValue( null , "alt" );
							// Areas without shape or coords are skipped. An area with them must
							// also carry an id, which parseArea reads without a null check.
							if ( shape != null && coords != null ) {
								// if there are area coordinates, parse
								// them, and add the area definition to
								// the list of areas
								SelectedArea area = parseArea( shape , name , coords , id );
								if ( area != null )
									for ( int j = 0; j < parser.getAttributeCount(); j++ ) {
										String attrName = parser.getAttributeName( j );
										String value = parser.getAttributeValue( null , attrName );
										area.setAttribute( attrName , value );
									}
							}
						}
						break;
					case XmlPullParser.END_TAG:
						type = parser.getName();
						if ( type.equalsIgnoreCase( "map" ) )
							parsing = false;
						break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
		}
	}

	private void selectAreaAt( int x , int y ) {
		// Inverts the matrix's scale and translation to get image coordinates. Example:
		// translation 100, scale 2, touch at 300 gives image x 100.
		imageMatrix.getValues( matrixValues );
		// these must be floats, because in my scaling scenario of .7
		// will be zero.
		touchImageX = (x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
		touchImageY = (y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
		boolean notifyIfNoAreas = true;
		// Every area under the point notifies listeners, so overlapping areas each report and the
		// last one hit stays selected.
		for ( SelectedArea area : areas ) {
			if ( area.hitTest( touchImageX , touchImageY ) ) {
				notifyIfNoAreas = false;
				selectedArea = area;
				if (selectionListeners != null) {
					for (BodyMapListener listener: selectionListeners ) {
						listener.onAreaSelected( this , area.getId() );
					}
				}
			}
		}
		if ( notifyIfNoAreas ) {
			// A tap outside all areas keeps the selected area's pin and moves the touch point back
			// to its anchor; the pin is looked up by the area's id.
			if ( selectedArea != null && pins.get( selectedArea.getId() ) != null ) {
				int pinKey = selectedArea.getId();
				PinMarker pin = pins.get( pinKey );
				touchImageX = pin.getAnchorX();
				touchImageY = pin.getAnchorY();
				selectedArea.setSelected( true );
			} else {
				if (selectionListeners != null) {
					for (BodyMapListener listener: selectionListeners )
						listener.onSelectionCleared( this );
				}
				// With no pin, a tap outside every area deselects and tells listeners.
				selectedArea = null;
				pins.clear();
			}
			invalidate();
		}
	}

	private void clearSelection() {
		for ( SelectedArea area : areas )
			area.setSelected( false );
		pins.clear();
	}

	/**
	 * Sets up scaling, the image matrix and touch handling.
	 */
	private void init( Context context ) {
		super.setClickable( true );
		this.context = context;
		scaleDetector = new ScaleGestureDetector( context , new InfusionView.ScaleListener() );
		// Initialize to default scale values
		imageMatrix.setTranslate( 1f , 1f );
		// Matrix.getValues fills a 3x3 array, so this must hold nine entries.
		matrixValues = new float[] { 1 , 1 , 1 , 1 , 1 , 1 , 1 , 1 , 1 };
		setImageMatrix( imageMatrix );
		invalidate();
		setScaleType( ImageView.ScaleType.MATRIX );
		setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch( View v , MotionEvent event ) {

				// The scale detector is only fed while the pin-drag branch has not marked a second
				// pointer as down.
				if ( !scaling )
					scaleDetector.onTouchEvent( event );
				imageMatrix.getValues( matrixValues );
				float x = matrixValues[ Matrix.MTRANS_X ];
				float y = matrixValues[ Matrix.MTRANS_Y ];
				// these must be floats, because in my scaling scenario of .7
				// will be zero.
				PointF curr = new PointF( event.getX() , event.getY() );
				float currImageX = (curr.x - matrixValues[ Matrix.MTRANS_X ]) / matrixValues[ Matrix.MSCALE_X ];
				float currImageY = (curr.y - matrixValues[ Matrix.MTRANS_Y ]) / matrixValues[ Matrix.MSCALE_Y ];
				// pinLeft and pinTop are screen coordinates written by PinMarker.draw, so the hit
				// test uses the raw touch point rather than image coordinates.
				for ( PinMarker pin : pins.values() ) {
					if ( pin.hitTest( curr.x , curr.y ) )
						dragging = true;
				}
				if ( dragging ) {
					// ACTION_MASK lets the pointer-down and pointer-up actions of any pointer
					// index match below.
					switch ( event.getAction() & MotionEvent.ACTION_MASK ) {
						case MotionEvent.ACTION_DOWN:
							break;
						case MotionEvent.ACTION_MOVE:
							if ( !scaling ) { // translation
								touchImageX = currImageX;
								touchImageY = currImageY;
							}
							break;
						case MotionEvent.ACTION_POINTER_DOWN:
							scaling = true;
							break;
						case MotionEvent.ACTION_POINTER_UP:
							scaling = false;
							break;
						case MotionEvent.ACTION_UP:
							if ( !scaling )
								selectAreaAt( (int) curr.x , (int) curr.y );
							dragging = false;
							scaling = false;
							break;
					}
					if ( !scaling )
						invalidate();
					return true;
				}
				switch ( event.getAction() ) {
					case MotionEvent.ACTION_DOWN:
						lastTouch.set( event.getX() , event.getY() );
						downTouch.set( lastTouch );
						touchMode = DRAG;
						break;
					case MotionEvent.ACTION_MOVE:
						if ( touchMode == DRAG ) {
							float dx = curr.x - lastTouch.x;
							float dy = curr.y - lastTouch.y;
							// For site types other than OTHER, no horizontal slack past the
							// content edge is allowed and vertical slack is a fifth of the content
							// height.
							float maxDx = 0;
							float maxDy = contentHeight / 5f;
							if ( InfusionSiteType.OTHER == infusionType ) {
								maxDx = contentWidth / 2f;
								maxDy = contentHeight / 2f;
							}
							dx = computePanX( x , dx , maxDx );
							dy = computePanY( y , dy , maxDy );
							imageMatrix.postTranslate( dx , dy );
							lastTouch.set( curr.x , curr.y );
						}
						break;

					case MotionEvent.ACTION_UP:
						touchMode = NONE;
						// A release within 10 px of the press on both axes counts as a tap and
						// selects; a longer movement is only a pan.
						int xDiff = (int) Math.abs( curr.x - downTouch.x );
						int yDiff = (int) Math.abs( curr.y - downTouch.y );
						if ( xDiff < 10 && yDiff < 10 )
							selectAreaAt( (int) curr.x , (int) curr.y );
						break;

					case MotionEvent.ACTION_POINTER_UP:
						touchMode = NONE;
						break;
				}
				setImageMatrix( imageMatrix );
				invalidate();
				return true;
			}
		} );
	}

	/**
	 *
	 * @param name
	 *            name of the area to pin
	 * @param x
	 *            x-coordinate of point to anchor a pin
	 * @param y
	 *            y-coordinate of point to anchor a pin
	 * @param showLabel
	 *            show a label instead of the pin image
	 * @usage Adds a marker on map
	 */
	private void replacePin( String name , float x , float y , boolean showLabel ) {
		pins.clear();
		addPin( name , x , y , showLabel );
		invalidate();
	}
	/**
	 * Adds a listener that is notified when an area is selected or deselected.
	 *
	 */
	public void addListener(  BodyMapListener listener) {

		// Null listeners are ignored; the same listener can be added twice and is then notified
		// twice.
		if (listener != null) {
			if (selectionListeners == null)
				selectionListeners = new ArrayList<BodyMapListener>();
			selectionListeners.add(listener);
		}
	}

	/**
	 * method to disable zoom/scaling. Call it to ensure user can only Pan (translate) the image horizontally
	 *
	 * @param flag
	 *            true to restrict the view to horizontal panning
	 */
	public void setHorizontalPanOnly( boolean flag ) {
		if ( flag ) {
			scaleDetector = null;
			// Replaces the whole touch handler: no pinch zoom, no vertical pan and no tap
			// selection after this. Passing false changes nothing.
			setOnTouchListener( new OnTouchListener() {
				@Override
				public boolean onTouch( View v , MotionEvent event ) {
					imageMatrix.getValues( matrixValues );
					float x = matrixValues[ Matrix.MTRANS_X ];
					PointF curr = new PointF( event.getX() , event.getY() );
					switch ( event.getAction() ) {
						case MotionEvent.ACTION_DOWN:
							lastTouch.set( event.getX() , event.getY() );
							downTouch.set( lastTouch );
							touchMode = DRAG;
							break;
						case MotionEvent.ACTION_MOVE:
							if ( touchMode == DRAG ) {
								float dx = curr.x - lastTouch.x;
								if (InfusionSiteType.OTHER == infusionType) {
									dx = computePanX( x , dx , contentWidth / 2f );
								} else {
									dx = computePanX( x , dx , 0 );
								}
								imageMatrix.postTranslate( dx , 0 );
								lastTouch.set( curr.x , curr.y );
							}
							break;

						case MotionEvent.ACTION_UP:
							touchMode = NONE;
							break;

						case MotionEvent.ACTION_POINTER_UP:
							touchMode = NONE;
							break;
					}
					setImageMatrix( imageMatrix );
					invalidate();
					return true;
				}
			} );
		}
	}

	/**
	 *
	 * @param id area ID
	 * @Usage Returns the area with the given ID
	 */
	public SelectedArea getAreaById( int id ) {
		return areasById.get( id );
	}


	/**
	 *
	 * Returns the last pin in the HashMap; the given value is not used
	 */
	public PinMarker getPin( int defaultPin ) {
		PinMarker foundPin = null;
		for ( int key : pins.keySet() )
			foundPin = pins.get( key );
		return foundPin;
	}

	public void zoomTo( float zoomFactor , InfusionSiteType siteType , BodyPosition position ) {
		if ( ready ) {
			// zoomFactor multiplies the current zoom, so repeated calls compound.
			zoomScale *= zoomFactor;
			maxPanX = (viewWidth * zoomScale) - viewWidth - (contentPadX * 2) * zoomScale;
			maxPanY = (viewHeight * zoomScale) - viewHeight - (contentPadY * 2) * zoomScale;

   DisplayMetrics metrics = new DisplayMetrics();
   WindowManager windowManager = ( WindowManager ) context.getSystemService(
	   Context.WINDOW_SERVICE);
   windowManager.getDefaultDisplay ().getMetrics(metrics);
   // 40 dp in pixels, for example 80 at density 2.
   float   px = 40 * (metrics.density);
   float leftPadding = -0;
   float   topPadding = -0;
   // zoom in on the forearm depending on the body position shown
   switch (siteType) {
    case LEFT_FOREARM:
     switch (position) {
      case FRONT:
       // The pivot sits on the side the forearm is zoomed toward, and the paddings then shift that
       // side into view.
       imageMatrix.postScale(zoomFactor, zoomFactor, viewWidth, viewHeight / 2);
       topPadding = - contentHeight / 2;
       leftPadding = - (contentWidth + px);
       break;
      case   LEFT_BACK:
       imageMatrix.postScale(zoomFactor, zoomFactor, 0, viewHeight / 2);
       topPadding = - contentHeight / 2;
       leftPadding = px;
       break;
     }
    break;
    case RIGHT_FOREARM:
     switch (position) {
      case FRONT:
       imageMatrix.postScale(zoomFactor, zoomFactor, 0, viewHeight / 2);
       topPadding = - contentHeight / 2;
       leftPadding = px;
       break;
      case   LEFT_BACK:
       imageMatrix.postScale(zoomFactor, zoomFactor, viewWidth, viewHeight / 2);
       topPadding = - contentHeight / 2;
       leftPadding = - (contentWidth + px);
      break;
     }
    break;
   }

			imageMatrix.getValues( matrixValues );
    float startX = matrixValues[ Matrix.MTRANS_X ];
   float startY = matrixValues[ Matrix.MTRANS_Y ];
   // Shifts by the translation the scale left plus the negated paddings; siteType/position pairs
   // not listed leave both paddings at 0.
   imageMatrix.postTranslate( startX - leftPadding, startY - topPadding);
			setImageMatrix( imageMatrix );
			invalidate();
		} else {
			// Before the first measure there are no view sizes, so the call retries every 500 ms
			// until ready is set.
			new Handler().postDelayed( new Runnable() {
				@Override
				public void run() {
					zoomTo( zoomFactor , siteType,position );
				}
			} , 500 );
		}
	}
	/** Select and draw a pin at the specified location
	 *
	 * @param name name of the area to select
	 * @param x x-coordinate of point to anchor a pin
	 * @param y y-coordinate of point to anchor a pin
	 */
	public void selectAndPin( String name , float x , float y , boolean showLabel ) {
		clearSelection();
		if ( !TextUtils.isEmpty( name ) ) {
			SelectedArea area = findAreaByName( name );
			if ( area != null ) {
				selectedArea = area;
				// A pin goes at the given point only when both x and y are non-zero; otherwise it
				// goes at the area's default position.
				if ( x != 0 && y != 0 )
					replacePin( area.getName() , x , y , showLabel );
				else {
					selectAreaPinById( area.getId() );
				}
			}
		}
	}
	/** Select the named area
	 *
	 * @param name name of area to select
	 * @return boolean true if area found; false if None
	 */
	public boolean selectAreaByName( String name ) {
		clearSelection();
		if ( !TextUtils.isEmpty( name ) ) {
			SelectedArea area = findAreaByName( name );
			if ( area != null ) {
				selectedArea = area;
				selectAreaPinById( area.getId() );
				return true;
			}
		}
		return false;
	}
	/**
	 * Convenience method to return the underlying bitmap object, rather than the drawable
	 *
	 * @return Bitmap bitmap version of the map image, suitable for saving with Bitmap.compress
	 */
	public Bitmap getImageBitmap() {
		// Throws ClassCastException if the drawable is not a BitmapDrawable.
		BitmapDrawable bd = (BitmapDrawable) getDrawable();
		return (bd != null) ? bd.getBitmap() : null;
	}
	/** Get the most recently selected (tapped) area
	 *
	 * @return SelectedArea object that was just tapped
	 */
	public SelectedArea getSelectedArea() {
		return selectedArea;
	}
	/** Select an area and pin by the area ID
	 *
	 * @param id area ID
	 */
	public void selectAreaPinById( int id ) {
		// Only one pin is shown at a time.
		pins.clear();
		SelectedArea area = areasById.get( id );
		if ( area != null )
			addPinById( area.getName() , id );
		invalidate();
	}
	/** draw a pin with the provided name for the area with the given id
	 *
	 * @param name name of area to select
	 * @param id id of area to draw
	 */
	public void showPinForId( String name , int id ) {
		pins.clear();
		addPinById( name , id );
		invalidate();
	}
	@Override
	protected void onDraw( Canvas canvas ) {
		if ( getDrawable() instanceof BitmapDrawable ) {
			Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
			// Drawing a recycled bitmap throws, so the frame is skipped.
			if ( bitmap.isRecycled() )
				return;
		}
		super.onDraw( canvas );
		drawAreas( canvas );
		drawPins( canvas );
	}

	@Override
	protected void onMeasure( int widthMeasureSpec , int heightMeasureSpec ) {
		super.onMeasure( widthMeasureSpec , heightMeasureSpec );
		viewWidth = MeasureSpec.getSize( widthMeasureSpec );
		viewHeight = MeasureSpec.getSize( heightMeasureSpec );
		// imageWidth and imageHeight are set only by setImageBitmap; until then they are 0 and
		// these scales are infinite.
		float scaleX = viewWidth / imageWidth;
		float scaleY = viewHeight / imageHeight;
		// For OTHER the smaller scale fits the whole image in the view; for other site types the
		// image fills the width and may run past the height.
		if ( InfusionSiteType.OTHER == infusionType ) {
			scaleX = Math.min( scaleX , scaleY );
		}
		// the same scale is applied to both axes
		imageMatrix.setScale( scaleX , scaleX );
		setImageMatrix( imageMatrix );
		// Every measure pass resets zoom, pan and the matrix to the fitted state. Example: view
		// 1000x2000, image 500x500, OTHER: scale 2, contentPadX 0, contentPadY 500, content
		// 1000x1000.
		zoomScale = 1f;
		contentPadY = viewHeight - (scaleX * imageHeight);
		contentPadX = viewWidth - (scaleX * imageWidth);
		contentPadY /= 2f;
		contentPadX /= 2f;
		imageMatrix.postTranslate( contentPadX , contentPadY );
		contentWidth = viewWidth - (contentPadX * 2);
		contentHeight = viewHeight - (contentPadY * 2);
		// How far the translation may go negative once zoomed. At zoom 2 in that example maxPanX
		// is 2000 - 1000 - 0 = 1000.
		maxPanX = (viewWidth * zoomScale) - viewWidth - (contentPadX * 2) * zoomScale;
		maxPanY = (viewHeight * zoomScale) - viewHeight - (contentPadY * 2) * zoomScale;
		setImageMatrix( imageMatrix );
		// zoomTo waits for this flag, so zooming only happens after the first measure.
		ready = true;
	}

	/**
	 * call to set position of model so that correct pin(s) will be drawn
	 *
	 * @param position BodyPosition
	 */
	public void setBodyPosition( BodyPosition position ) {
		bodyPosition = position;
	}
	@Override
	public void setImageBitmap( Bitmap bm ) {
		super.setImageBitmap( bm );
		// A null bitmap leaves the previous image dimensions in place for the next measure.
		if ( bm != null ) {
			imageWidth = bm.getWidth();
			imageHeight = bm.getHeight();
		}
	}


	/**
	 * Changes fitting and pan limits only from the next measure and touch on.
	 */
	public void setInfusionType( InfusionSiteType siteType ) {
		infusionType = siteType;
	}


	/**
	 * Set maximum allowable zoom
	 *
	 * @param maxZoom float
	 */
	public void setMaxZoom( float maxZoom ) {
		this.maxZoom = maxZoom;
	}


	/**
	 * Mark a particular body area
	 *
	 * @param area area to select
	 */
	public void setSelectedArea( SelectedArea area ) {
		clearSelection();
		if ( area == null )
			return;
		selectedArea = area;
		selectAreaPinById( area.getId() );
	}

	/**
	 * Basic scale handler
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin( ScaleGestureDetector detector ) {
			touchMode = ZOOM;
			return true;
		}

		@Override
		public boolean onScale( ScaleGestureDetector detector ) {
			float startScaleFactor = detector.getScaleFactor();
			float prevScale = zoomScale;
			zoomScale *= startScaleFactor;
			// Keeps zoomScale in [1, maxZoom] and recomputes the step so the matrix ends at that
			// limit. Example: at 3.5 a factor of 1.5 would give 5.25, so the factor becomes 4 /
			// 3.5 ≈ 1.14.
			if ( zoomScale > maxZoom ) {
				zoomScale = maxZoom;
				startScaleFactor = maxZoom / prevScale;
			} else if ( zoomScale < 1f ) {
				zoomScale = 1f;
				startScaleFactor = 1f / prevScale;
			}
			maxPanX = (viewWidth * zoomScale) - viewWidth - (contentPadX * 2) * zoomScale;
			maxPanY = (viewHeight * zoomScale) - viewHeight - (contentPadY * 2) * zoomScale;
			final float scaleFactor = startScaleFactor;
			// While the zoomed content still fits on an axis, scale about the view centre; when
			// shrinking, clamp the translation on the axis that now overflows the view.
			if ( (contentWidth * zoomScale) <= viewWidth || (contentHeight * zoomScale) <= viewHeight ) {
				imageMatrix.postScale( scaleFactor , scaleFactor , viewWidth / 2f , viewHeight / 2f );
				if ( scaleFactor < 1f ) {
					imageMatrix.getValues( matrixValues );
					float x = matrixValues[ Matrix.MTRANS_X ];
					float y = matrixValues[ Matrix.MTRANS_Y ];
					if ( Math.round( (contentWidth * zoomScale) ) >= viewWidth ) {
						if ( x < -maxPanX )
							imageMatrix.postTranslate( -(x + maxPanX) , 0f );
						else if ( x > 0 )
							imageMatrix.postTranslate( -x , 0f );
					} else {
						if ( y < -maxPanY )
							imageMatrix.postTranslate( 0f , -(y + maxPanY) );
						else if ( y > 0 )
							imageMatrix.postTranslate( 0f , -y );
					}
				}
			} else {
				// Once the content overflows both axes, scale about the fingers and on shrink
				// clamp both axes back into [-maxPan, 0].
				imageMatrix.postScale( scaleFactor , scaleFactor , detector.getFocusX() , detector.getFocusY() );
				imageMatrix.getValues( matrixValues );
				float x = matrixValues[ Matrix.MTRANS_X ];
				float y = matrixValues[ Matrix.MTRANS_Y ];
				if ( scaleFactor < 1f ) {
					if ( x < -maxPanX )
						imageMatrix.postTranslate( -(x + maxPanX) , 0f );
					else if ( x > 0 )
						imageMatrix.postTranslate( -x , 0f );
					if ( y < -maxPanY )
						imageMatrix.postTranslate( 0f , -(y + maxPanY) );
					else if ( y > 0 )
						imageMatrix.postTranslate( 0f , -y );
				}
			}
			return true;
		}
	}

	public class PolygonArea   extends SelectedArea {

		final ArrayList<Integer> xs = new ArrayList<Integer>();
		final ArrayList<Integer> ys = new ArrayList<Integer>();
		final int                vertexCount;
		int                      minY = -1, maxY = -1, minX = -1, maxX = -1;
		float                    centroidX;
		float                    centroidY;
		/**
		 * Constructor
		 *
		 * @param id     int ID of area
		 * @param name   String label show in pin
		 * @param coords String polygon coordinates
		 */

		PolygonArea( int id , String name , String coords ) {
			super( id , name );
			String[] pairs = coords.split( "," );
			// Reads x,y pairs; a trailing unpaired value is ignored. Coordinates must be integers
			// or parseInt throws.
			for ( int i = 0; i < pairs.length - 1; i += 2 ) {
				int x = Integer.parseInt( pairs[ i ] );
				int y = Integer.parseInt( pairs[ i + 1 ] );  //the y element is the second set of 2 in the CSV
				xs.add( x );
				ys.add( y );
				// -1 marks a bound as not yet set.
				minY = (minY == -1) ? y : Math.min( minY , y );
				maxY = (maxY == -1) ? y : Math.max( maxY , y );
				minX = (minX == -1) ? x : Math.min( minX , x );
				maxX = (maxX == -1) ? x : Math.max( maxX , x );
			}
			vertexCount = xs.size();
			// Repeats the first vertex at the end so index i + 1 is valid up to vertexCount in
			// computeArea and computeCentroid. With fewer than two numbers in coords the list is
			// empty and this throws.
			xs.add( xs.get( 0 ) );
			ys.add( ys.get( 0 ) );
			computeCentroid();
		}

		@Override
		public float getX() {
			return centroidX;
		}

		@Override
		public float getY() {
			return centroidY;
		}

		@Override
		public boolean hitTest( float xval , float yval ) {
			boolean result = false;
			// Even-odd ray cast: a horizontal ray from the point flips the result at each edge it
			// crosses, so an odd count means inside. The division only runs when the edge's two y
			// values lie on opposite sides of yval, so the divisor is never zero. The first edge
			// pairs the last real vertex with the first.
			for ( int i = 0 , j = vertexCount - 1; i < vertexCount; j = i++ ) {
				if ( (ys.get( i ) > yval) != (ys.get( j ) > yval) &&
						(xval < ((xs.get( j ) - xs.get( i )) * (yval - ys.get( i ))) / (ys.get( j ) - ys.get( i )) +
								xs.get( i )) ) {
					result = !result;
				}
			}
			return result;
		}

		double computeArea() {
			double A = 0;
			for ( int i = 0; i < vertexCount; i++ )
				A += xs.get( i ) * ys.get( i + 1 ) - ys.get( i ) * xs.get( i + 1 );
			// abs() makes the area independent of vertex order.
			return Math.abs( A * .5 );
		}

		void computeCentroid() {
			double Cx = 0 , Cy = 0;
			// Shoelace centroid. For a square 0,0,10,0,10,10,0,10 the cross terms sum to 200 (area
			// 100), Cx and Cy sums are 3000, and 3000 / 600 gives a centroid of (5,5).
			for ( int i = 0; i < vertexCount; i++ ) {
				Cx += (xs.get( i ) + xs.get( i + 1 )) *
						(xs.get( i ) * ys.get( i + 1 ) - ys.get( i ) * xs.get( i + 1 ));
				Cy += (ys.get( i ) + ys.get( i + 1 )) *
						(xs.get( i ) * ys.get( i + 1 ) - ys.get( i ) * xs.get( i + 1 ));
			}
			double factor = 6.0 * computeArea();
			Cx /= factor;
			Cy /= factor;
			// Vertices listed clockwise make both sums and the divisor's sign disagree; abs()
			// keeps the result positive. The centroid is truncated to a whole number.
			this.centroidX = Math.abs( (int) Cx );
			this.centroidY = Math.abs( (int) Cy );
		}
	}

	/**
	 * Class to define a circular area
	 */
	class CircleArea  extends SelectedArea {

		final float centerX;
		final float centerY;
		final float radius;


		/**
		 * @param id   area ID
		 * @param name area name
		 * @param x    center x
		 * @param y    center y
		 * @param radius radius
		 */
		CircleArea( int id , String name , float x , float y , float radius ) {
			super( id , name );
			centerX = x;
			centerY = y;
			this.radius = radius;


		}

		@Override
		public float getX() {
			return centerX;
		}

		@Override
		public float getY() {
			return centerY;
		}

		@Override
		public boolean hitTest( float x , float y ) {
			float w = this.centerX - x;
			float h = this.centerY - y;
			float distance = (float) Math.sqrt( (w * w) + (h * h) );
			// Points exactly on the circle are outside.
			return (distance < radius);
		}

	}

	/**
	 *
	 * Class to define rectangle
	 */
	class RectArea  extends SelectedArea {

		final float left;
		final float top;
		final float right;
		final float bottom;


		RectArea( int id , String name , float left , float top , float right , float bottom ) {
			super( id , name );
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;

		}

		@Override
		public float getX() {
			return left;
		}

		@Override
		public float getY() {
			return top;
		}

		@Override
		public boolean hitTest( float x , float y ) {
			// Points on the rectangle's edges are outside.
			return (x > left && x < right && y > top && y < bottom);
		}


	}


	/**
	 *
	 * Class to draw pins on the map of selected area
	 */
	public   class PinMarker extends SelectedArea {

		private Bitmap icon   = null;
		String text;
		float  anchorX;
		float  anchorY;
		int    pinWidth;
		int    pinHeight;
		float  pinLeft;
		float  pinTop;
		Paint textPaint;
		Paint arrowPaint;
		Paint borderPaint;
		Paint fillPaint;
		private boolean showLabel = false;
		private float labelHeight ;
		private float labelWidth ;
		private float density;
		private float labelPadX =20;
		private float borderWidth  =6;
		private float labelPadY =10;
		private float arrowWidth = 25;
		private float cornerRadius = 20;
		private float strokeInset = 3;
		private float arrowHeight = 10;
		private float arrowHalfHeight = 15;
		SelectedArea area;


		/**
		 * Pins made from a name carry id 0; if no area has that name, area stays null and the pin
		 * never draws.
		 */
		PinMarker( String text , float x , float y , boolean showLabel ) {
			super(0, text);
			SelectedArea area = findAreaByName(text);
			if (area != null) {
				this.area = area;
				setup( text , x , y , showLabel );
			}
		}

		/**
		 * @param text String
		 * @param id   int
		 */
		PinMarker( String text , int id ) {
			super( id , text );
			SelectedArea area = areasById.get( id );
			this.area = area;
			if ( area != null )
				setup( text , area.getX() , area.getY() , true );
		}


		/**
		 *
		 * @Usage Compute Display Density
		 */
		private float computeDensity( Context context ) {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager) context.getSystemService( Context.WINDOW_SERVICE );
			windowManager.getDefaultDisplay().getMetrics( metrics );
			return metrics.density;
		}
		@Override
		public float getX() {
			return touchImageX;
		}

		@Override
		public float getY() {
			return touchImageY;
		}

		@Override
		boolean hitTest( float x , float y ) {
			boolean inXBounds = (x > pinLeft && x < (pinLeft + pinWidth));
			boolean inYBounds = (y > pinTop && y < (pinTop + pinHeight));
			return (inXBounds && inYBounds);
		}

		@Override
		public  void draw( Canvas canvas ) {
			if ( area != null ) {
				imageMatrix.getValues( matrixValues );
				float currPointX , currPointY;
				// If either touch coordinate is 0 the stored anchor is used instead, so a touch
				// exactly on an image edge falls back to the anchor.
				if ( touchImageX == 0 || touchImageY == 0 ) {
					currPointX = matrixValues[ Matrix.MTRANS_X ] + (this.anchorX * matrixValues[ Matrix.MSCALE_X ]);
					currPointY = matrixValues[ Matrix.MTRANS_Y ] + (this.anchorY * matrixValues[ Matrix.MSCALE_Y ]);
				} else {
					currPointX = matrixValues[ Matrix.MTRANS_X ] + (touchImageX * matrixValues[ Matrix.MSCALE_X ]);
					currPointY = matrixValues[ Matrix.MTRANS_Y ] + (touchImageY * matrixValues[ Matrix.MSCALE_Y ]);
				}
				// The label is an arrow whose tip sits on the point, with the rounded box to its
				// left; its edges are recorded as pinLeft and pinTop for hit testing.
				if ( showLabel ) {
						Path mPath = new Path();
						mPath.moveTo( currPointX , currPointY );
						mPath.lineTo( currPointX - arrowWidth , currPointY - arrowHeight );
						mPath.lineTo( currPointX-arrowWidth , currPointY+arrowHeight  );
						mPath.lineTo( currPointX , currPointY );
						mPath.close();
						canvas.drawPath( mPath , arrowPaint );
					RectF rect = new RectF( currPointX - arrowWidth - labelPadX - labelWidth -labelPadX,
							currPointY - (labelHeight/  2) - labelPadY,
							currPointX - arrowWidth+strokeInset,
							currPointY + (labelHeight / 2) + labelPadY);
					canvas.drawRoundRect ( rect, cornerRadius,cornerRadius,  fillPaint );
					RectF rectorder =   new RectF( currPointX - arrowWidth - labelPadX - labelWidth - labelPadX,
							currPointY - (labelHeight/  2) - labelPadY,
							currPointX - arrowWidth+strokeInset,
							currPointY + (labelHeight / 2) + labelPadY);
					canvas.drawRoundRect ( rectorder, cornerRadius,cornerRadius,   borderPaint );
					canvas.drawText( text , currPointX -  arrowWidth-labelPadX - (labelWidth /2 ), currPointY -  (textPaint.descent() + textPaint.ascent()) / 2 , textPaint );
					this.pinLeft = currPointX - arrowWidth-labelPadX- (labelWidth) - labelPadX;
					this.pinTop = ( currPointY - (labelHeight/  2) - labelPadY);
					} else {
						Bitmap finalIcon = icon;
						if (infusionType != null && bodyPosition != null) {
							switch (infusionType) {
								case RIGHT_FOREARM:
									switch (bodyPosition) {
										case FRONT: break;
										case LEFT_BACK:
											break;
									}
									break;
								case LEFT_FOREARM:
									switch (bodyPosition) {
										case FRONT:
										break;
										case LEFT_BACK:
											break;
									}
									break;
								case RIGHT_HAND:
									switch (bodyPosition) {
										case FRONT:
											break;
										case LEFT_BACK:
											break;
									}
									break;
								case LEFT_HAND:
									switch (bodyPosition) {
										case FRONT:
											break;
										case LEFT_BACK:
											break;
									}
									break;
							}
					}
							this.pinLeft = ( currPointX - finalIcon.getWidth()) ;
							this.pinTop = ( currPointY - (finalIcon.getHeight() / 2)) ;
							// Near the left edge the icon is mirrored and drawn to the right of
							// the point so it stays on screen.
							if (this.pinLeft < 50)
								canvas.drawBitmap( flipBitmap( finalIcon ) , currPointX, this.pinTop, null);
							else
								canvas.drawBitmap( finalIcon, this.pinLeft, this.pinTop, null);
				}
			}
		}

		/** Utility method to create flipped bitmap (mirror image)
		 *
		 * @param source Bitmap
		 * @return Bitmap flipped horizontally
		 */
		Bitmap flipBitmap(Bitmap source )
		{
			Matrix matrix = new Matrix();
			matrix.preScale(-1.0f, 1.0f);
			return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		}

		/** returns x of tap or default anchor position
		 *
		 * @return Float x coord of last known tap
		 */
		 float getAnchorX() {
			return anchorX;
		}
		/** returns y of tap or default anchor position
		 *
		 * @return Float y coord of last known tap
		 */
		 float getAnchorY() {
			return anchorY;
		}
		/** Sets up the property values of this object
		 *
		 * @param txt label text
		 * @param anchorX x coordinate of point to anchor
		 * @param anchorY y coordinate of point to anchor
		 * @param showLabel boolean flag to show label or pin image
		 */
		void setup( String txt , float anchorX , float anchorY , boolean showLabel ) {
			// Converts the dp sizes to pixels in place, so setup must run only once per pin; each
			// constructor calls it at most once.
			density = computeDensity( InfusionView.this.context );
			labelPadX = density * labelPadX;
			borderWidth = density * borderWidth;
			labelPadY = density * labelPadY;
			arrowWidth = density*  arrowWidth ;
			cornerRadius = cornerRadius * density;
			strokeInset = strokeInset * density;
			arrowHeight = arrowHeight * density;
			arrowHalfHeight = arrowHalfHeight * density;
			this.text = txt;
			if ( showLabel && !TextUtils.isEmpty( text ) ) {
				icon = BitmapFactory.decodeResource( InfusionView.this.getResources() ,	R.drawable.infusion_label );
				this.showLabel = true;
			} else {
				icon = BitmapFactory.decodeResource( InfusionView.this.getResources() ,	 R.drawable.ic_infusion_pin );
				this.showLabel = false;
			}
			// A recorded touch point overrides the anchor passed in when either coordinate is
			// non-zero.
			if ( touchImageX != 0 || touchImageY != 0 ) {
				anchorX = touchImageX;
				anchorY = touchImageY;
			}
			this.anchorX = anchorX;
			this.anchorY = anchorY;
				Typeface face = Typeface.createFromAsset(InfusionView.this.context.getAssets() , "fonts/Roboto-Regular.ttf" );
				Rect rect = new Rect();
				textPaint = new Paint();
				textPaint.setColor( Color.WHITE );
				textPaint.setTextSize( InfusionView.this.getResources().getDimension( R.dimen.log_paint_text_size ) );
				textPaint.setTypeface( face );
				textPaint.setTextAlign( Paint.Align.CENTER );
				textPaint.setAntiAlias( true );
				textPaint.setTextScaleX( 1.0f );
				textPaint.getTextBounds( text , 0 , text.length() , rect );
				labelHeight = Math.abs( rect.height() );
				labelWidth = Math.abs( rect.width() );
				labelWidth = labelWidth + (5 * density);
				// The label box is never shorter than arrowHalfHeight so it covers the arrow's
				// base.
				labelHeight = labelHeight < arrowHalfHeight ? arrowHalfHeight : labelHeight;
				pinHeight = icon.getHeight();
				pinWidth = icon.getWidth();
				pinLeft = touchImageX - pinWidth;
				pinTop = touchImageY - (pinHeight / 2);
				arrowPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
				arrowPaint.setColor(context.getColor(R.color.infusion_arrow));
				borderPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
				borderPaint.setStyle( Paint.Style.STROKE );
				borderPaint.setStrokeWidth(borderWidth);
				borderPaint.setColor( context.getColor( R.color.infusion_round_rect ) );
				fillPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
				fillPaint.setColor( Color.BLACK );
				fillPaint.setAlpha ( 160 );
				fillPaint.setStyle( Paint.Style.FILL );
		}
	}
}
