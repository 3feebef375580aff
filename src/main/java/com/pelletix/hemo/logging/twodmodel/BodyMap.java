/*
 * An image view that shows a body map with tappable regions loaded from an XML image-map resource,
 * lets the user pan and pinch-zoom it, and marks the chosen region with a coloured fill and a
 * callout label. Areas are parsed once during construction into an ordered list plus an id index.
 * Touches are converted from view pixels to image coordinates by undoing the scale and translation
 * of one shared image matrix, then hit-tested against each area. Selection state lives in the
 * areas' selected flags, the selectedArea field, the labels map keyed by area id and the shared
 * mapX/mapY point, which the nested shape and label classes read when they draw.
 */
package com.pelletix.hemo.logging.twodmodel;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatImageView;

import com.pelletix.hemo.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import bodymap.BodyMapListener;
import bodymap.BodyMapZoomListener;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Handles touch input to body map view. 
 *
 */
public class BodyMap extends AppCompatImageView {
		
	//things we need for pinch zoom
	private Context context;
	/**
	 * Feeds pinch gestures to ScaleListener; setPanOnly sets it to null and installs a listener
	 * that no longer calls it.
	 */
	private ScaleGestureDetector scaleDetector;
	/**
	 * The one image matrix shared by touch handling, zooming and every area and label draw. Only
	 * scale X/Y (indices 0 and 4) and translate X/Y (indices 2 and 5) are read, so the
	 * image-to-view mapping assumes no rotation or skew.
	 */
	private final Matrix matrix = new Matrix();
	/**
	 * Scratch buffer of nine values that is refilled from the matrix with getValues before reads;
	 * the outer class and the inner classes all share it.
	 */
	private float[] matrixValues;
	/**
	 * Letterbox margins set in onMeasure: half of the view space left over after the image is
	 * fitted.
	 */
	private float offsetX;
	private float offsetY;
	/**
	 * Bitmap pixel size recorded by setImageBitmap; onMeasure divides by these to fit the image.
	 */
	private float imageWidth;
	private float imageHeight;
	/**
	 * View size taken from the most recent measure specs.
	 */
	private float viewWidth;
	private float viewHeight;
	/**
	 * How far the image may be translated past its centred position at the current zoom;
	 * recomputed in onMeasure and on every scale step.
	 */
	private float panRangeX;
	private float panRangeY;
	/**
	 * On-screen size of the fitted image at zoom 1; half of it is the largest positive offset a
	 * drag may reach.
	 */
	private float contentWidth;
	private float contentHeight;
	
	//these constants define whether a touch is a pinch or drag
    private int touchMode = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    /**
     * lastTouch holds the previous move position for incremental dx/dy; downTouch keeps the press
     * position so a tap can be told apart from a drag.
     */
    private final PointF lastTouch = new PointF();
    private final PointF downTouch = new PointF();
    /**
     * zoom is relative to the fitted scale. onScale keeps it within 1 and maxZoom, and onMeasure
     * resets it to 1.
     */
    private float maxZoom = 3.0f;
    private float zoom = 1.0f;
    
	/**
	 * Created on the first addSelectionListener call and null before that, so every notification
	 * loop checks for null.
	 */
	private ArrayList<BodyMapListener> listeners;
	private BodyMapZoomListener zoomListener;
	/**
	 * Areas in XML order, and a hit test picks the first area in this order that contains the
	 * point. The id map overwrites on a duplicate id, while the list keeps both areas.
	 */
	private final ArrayList<SelectedArea> areas = new ArrayList<SelectedArea>();
	private final HashMap<Integer, SelectedArea> areasById = new HashMap<Integer, SelectedArea>();
	/**
	 * Labels keyed by area id. addLabel and addLabelAt keep an existing entry, so the select paths
	 * clear the map before adding one.
	 */
	private final HashMap<Integer, BodyPoint> labels = new HashMap<Integer, BodyPoint>();
	private SelectedArea selectedArea;
	/**
	 * Image-space point shared with BodyPoint as the arrow tip. selectAt and label dragging set
	 * it; a zero on either axis makes BodyPoint.draw fall back to its stored anchor.
	 */
	private float mapX;
	private float mapY;
	/**
	 * labelTouched becomes true when any event lands inside a label's icon box and stays true
	 * until ACTION_UP in the label branch. pinching records a second finger during a label drag
	 * and keeps events away from the scale detector.
	 */
	private boolean labelTouched = false;
	private boolean pinching = false;
	/**
	 * bubbleMovement allows labels to be dragged; shouldUpdate turns highlightOverlapping on.
	 */
	private boolean bubbleMovement = true;
	private boolean shouldUpdate = false;
	
	/**
	 * Areas are parsed from XML during inflation, so they exist before any listener or select
	 * call.
	 */
	public BodyMap(Context context, AttributeSet attrs){
		super(context, attrs);

		initView(context);
		readMapAttribute(attrs);
	}
	
	/**
	 * Keeps the list and the id index in step; every area that is created goes through here.
	 */
	private void addArea(SelectedArea area) {
		areas.add(area);
		areasById.put(area.getId(), area);
	}
	
	/**
	 * Only names that match a loaded area get a label. The key is that area's id, so a label that
	 * already exists for the id keeps its old position.
	 */
	private void addLabelAt(final String text, final float x, final float y) {
		
		SelectedArea area = findAreaByName(text);
		
		if(area != null) {
			Integer key = area.getId();
			if(labels.get(key) == null) {
				BodyPoint bodyLabel = new BodyPoint(text, x, y);
				labels.put(key, bodyLabel);
			}
		}
	}

	/**
	 * Id-based twin of addLabelAt; BodyPoint looks the area up by this id and anchors the label
	 * there.
	 */
	private void addLabel(final String text, final int id) {

		Integer key = id;
		if(labels.get(key) == null) {
			BodyPoint bodyLabel = new BodyPoint(text, id);
			labels.put(key, bodyLabel);
		}

	}
	
	private SelectedArea createArea(String shape, String name, String coords, String idStr) {
		
		int id = Integer.parseInt(idStr.replace("@", ""));

		SelectedArea area = null;

		if(id != 0) {
			// Shape names match case-insensitively; "poly" passes its raw coordinate string to
			// PolygonArea.
			if(shape.equalsIgnoreCase("rect")) {
				String[] vals = coords.split(",");
				if(vals.length == 4) {
					area = new RectArea(id, name, Float.parseFloat(vals[0]), Float.parseFloat(vals[1]), Float.parseFloat(vals[2]), Float.parseFloat(vals[3]));
				}
			}
			
			if(shape.equalsIgnoreCase("circle")) {
				String[] vals = coords.split(",");
				if(vals.length == 4) {
					area = new CircleArea(id, name, Float.parseFloat(vals[0]), Float.parseFloat(vals[1]), Float.parseFloat(vals[2]), Float.parseFloat(vals[3]));
				}
			}
			
			if(shape.equalsIgnoreCase("poly")) {
				area = new PolygonArea(id, name, coords);
			}
			if(area != null) {
				addArea(area);
			}
		}

		return area;
	}
	
	/**
	 * Labels come from a HashMap, so the order in which several labels are drawn is not fixed.
	 */
	private void drawLabels(Canvas drawOnMe) {

		for(BodyPoint label: labels.values()) {
			label.draw(drawOnMe);
		}
		
	}
	
	/**
	 * Drawn in list order, so later areas paint over earlier ones where they overlap.
	 */
	private void drawAreas(Canvas drawOnMe) {
		
		for(SelectedArea area: areas) {
			area.draw(drawOnMe);
		}
		
	}
	
	/**
	 * Case-insensitive match that returns the first area in XML order; null or empty text returns
	 * null.
	 */
	private SelectedArea findAreaByName(String text) {
		
		if(!TextUtils.isEmpty(text))
        {
			for(SelectedArea area: areas) {
				if(text.equalsIgnoreCase(area.getName())) {
					return area;
				}
			}

        }
		return null;
	}

	/**
	 * With shouldUpdate on, also selects every area whose name contains the selected name as a
	 * substring, the area itself included. For example, selecting "arm" also marks "arm_upper" and
	 * "forearm". With it off, this does nothing.
	 */
	private void highlightOverlapping(SelectedArea area)
    {
        if((area != null))
        {

            if (shouldUpdate)
            {
                String areaName = area.getName();
                for(SelectedArea currentArea: areas) {
                    String overlapName = currentArea.getName();

                    if(overlapName.contains(areaName))
                    {
                        currentArea.setSelected(true);
                    }
                }
            }

        }
    }
	
	/**
	 * The map name comes from the first attribute of the BodyMap styleable (index 0); if it is
	 * missing, no areas are loaded.
	 */
	private void readMapAttribute(AttributeSet attrs) {
		
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BodyMap);

		String map = a.getString(0);
		a.recycle();
			
		if(map != null)
		{
			loadMap(map);
		}
	}
	
	/**
	 * Streams the bleed map XML resource. Only area tags between the opening map tag whose name
	 * matches (case-insensitively) and its closing tag are read. A parse or IO error is printed
	 * and ends the loop, keeping the areas already added.
	 */
	private void loadMap(final String name) {
		
		boolean readingMap = false;
		try {
			XmlResourceParser pullParser = getResources().getXml(R.xml.bleed_map_1950);
			int eventType = pullParser.getEventType();
			
			while(eventType != XmlPullParser.END_DOCUMENT) {
				switch(eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String tagName = pullParser.getName();
						if(tagName.equalsIgnoreCase("map")) {
							String mapName = pullParser.getAttributeValue(null, "name");
							if((mapName != null) && mapName.equalsIgnoreCase(name)) {
								readingMap = true;
							}
						}
						
						// The area label comes from name, then title, then alt, and may stay null
						// when none is present.
						if(readingMap && tagName.equalsIgnoreCase("area")) {
							String shape = pullParser.getAttributeValue(null, "shape");
							String coords = pullParser.getAttributeValue(null, "coords");
							String id = pullParser.getAttributeValue(null, "id");
							String areaName = pullParser.getAttributeValue(null, "name");

							if(areaName == null) {
								areaName = pullParser.getAttributeValue(null, "title");
							}

							if(areaName == null){
								areaName = pullParser.getAttributeValue(null, "alt");
							}

							// Tags without a shape or coords are skipped. A created area also gets
							// every tag attribute copied onto it, shape, coords and id included.
							if((shape != null) && (coords != null)) {
								SelectedArea area = createArea(shape, areaName, coords, id);
								if(area != null) {
									for(int i = 0; i < pullParser.getAttributeCount(); i++) {
										String attr = pullParser.getAttributeName(i);
										area.putAttribute(attr, pullParser.getAttributeValue(null, attr));
									}
								}
							}
						}
						break;
					// Closing the map tag stops area collection, so areas of later maps are
					// ignored.
					case XmlPullParser.END_TAG:
						if(pullParser.getName().equalsIgnoreCase("map")) {
							readingMap = false;
						}
						break;
				}
				eventType = pullParser.next();
			}
		} catch(XmlPullParserException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes view pixels and undoes the matrix. With scale 2 and translate 100, a tap at x 300 maps
	 * to image x 100. The first containing area is selected and reported to listeners, and every
	 * other area is deselected. The mapped point stays in mapX/mapY as the arrow tip.
	 */
	private void selectAt(int x, int y) {
		
		boolean deselectAll = true;
		boolean intersected = false;
		
		matrix.getValues(matrixValues);
		mapX = (x - matrixValues[2]) / matrixValues[0];
		mapY = (y - matrixValues[5]) / matrixValues[4];
		
		for(SelectedArea oneArea: areas) {
			// The intersected flag makes only the first hit count; later overlapping areas fall to
			// the else branch and are deselected.
			if((oneArea.containsPoint(mapX, mapY)) && !intersected) {

				oneArea.setSelected(true);
				selectedArea = oneArea;
				deselectAll = false;
				intersected = true;

				if(listeners != null) {
					for(BodyMapListener listener: listeners) {
						listener.onAreaSelected(this, oneArea.getId());
					}
				}
			}
			else {
				oneArea.setSelected(false);
			}
		}
		
		// Nothing was hit. If the selected area has a label, the selection is kept and mapX/mapY
		// move back to that label's stored anchor. Labels are keyed by area id, so the lookup goes
		// through selectedArea's id.
		if(deselectAll) {
			if(selectedArea != null && labels.get(selectedArea.getId()) != null) {
				BodyPoint bodyLabel = labels.get(selectedArea.getId());
				
				mapX = bodyLabel.getLabelX();
				mapY = bodyLabel.getLabelY();

				selectedArea.setSelected(true);
			}
			else {
				// Listeners hear about the clearing before the selection and labels are reset.
				if(listeners != null) {
					for(BodyMapListener listener: listeners) {
						listener.onSelectionCleared(this);
					}
				}
				selectedArea = null;
				labels.clear();
			}
			// Only a miss redraws here; on a hit the touch listener that called this invalidates
			// afterwards.
			invalidate();
		}
		// Does nothing when the miss above cleared selectedArea to null.
		highlightOverlapping(selectedArea);
	}
	
	/**
	 * Resets flags and labels but leaves the selectedArea field pointing at the old area.
	 */
	private void clearSelection() {
		for(SelectedArea oneArea: areas) {
			oneArea.setSelected(false);
		}
		labels.clear();
	}

	/**
	 * Makes the view clickable and uses MATRIX scale type so setImageMatrix controls drawing;
	 * onMeasure later replaces this matrix with the fitted scale.
	 */
	private void initView(Context context) {
		super.setClickable(true);
		
		this.context = context;
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		
		matrix.setTranslate(1f, 1f);
		matrixValues = new float[] { 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f };
 		setImageMatrix(matrix);
		setScaleType(ScaleType.MATRIX);
		
		// Each event takes one of two paths. A touch on a label bubble, while movement is allowed,
		// drags the arrow tip; anything else pans, or selects on a tap.
		setOnTouchListener(new View.OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent rawEvent) {
	        	//check for pinching
	            if (!pinching) {
	            	scaleDetector.onTouchEvent(rawEvent);
	            }

	            // Handle touch events here...
	            matrix.getValues(matrixValues);
	            float currentXOff = matrixValues[2];
	            float currentYOff = matrixValues[5];

	            PointF curr = new PointF(rawEvent.getX(), rawEvent.getY());

	            float mappedX = rawEvent.getX();
	            float mappedY = rawEvent.getY();
	             
	            mappedX = (mappedX - matrixValues[2]) / matrixValues[0];
	            mappedY = (mappedY - matrixValues[5]) / matrixValues[4];
	            
	            //check whether a label bubble was touched with this event
	            for(BodyPoint oneLabel: labels.values()) {
	            	if(oneLabel.containsPoint(curr.x, curr.y)) {
	            		labelTouched = true;
	            	}
	            }
	            
	            // ACTION_MASK removes the pointer-index bits so second-finger down and up events
	            // match. A move sets the arrow tip to the finger; release re-runs selectAt there,
	            // so a release outside every area snaps the tip back to the label's stored anchor.
	            if(labelTouched && bubbleMovement) {
	            	switch (rawEvent.getAction() & MotionEvent.ACTION_MASK)
		            {
			            case MotionEvent.ACTION_DOWN:
		
			                break;
			            case MotionEvent.ACTION_POINTER_DOWN:
			            	pinching = true;
			                break;
			            case MotionEvent.ACTION_POINTER_UP:
			            	pinching = false;
			            	break;
			            case MotionEvent.ACTION_MOVE:
			            	if(!pinching) {
			            		mapX = mappedX;
			            		mapY = mappedY;
			            	}
			            	break;
			            case MotionEvent.ACTION_UP:
			            	labelTouched = false;
			            	if(!pinching) {
			            		//select the area under the touch
			            		selectAt((int)curr.x, (int)curr.y);
			            	}
			            	
		            		pinching = false;
		            		break;
		            }
		            
		            // Redraws are skipped while two fingers are down. This branch returns early
		            // and does not reapply the matrix.
		            if(!pinching) {
		            	invalidate();	
		            }
		            
		            return true;
	            }
	            else {
	            	// Matches the raw action, without ACTION_MASK, unlike the label branch.
	            	switch (rawEvent.getAction())
	                {
		                case MotionEvent.ACTION_DOWN:
		                    lastTouch.set(rawEvent.getX(), rawEvent.getY());
		                    downTouch.set(lastTouch);
		                    touchMode = DRAG;
		                    break;
		                case MotionEvent.ACTION_MOVE:
		                    // Clamps the offset to between contentWidth/2 and
		                    // -(panRange+contentWidth/2). For example, with contentWidth 800 and
		                    // panRangeX 600 the range is 400 to -1000. At offset 350 a dx of 100
		                    // would reach 450, so dx becomes 50 and the image stops exactly at
		                    // 400.
		                    if (touchMode == DRAG)
		                    {
		                    float dx = curr.x - lastTouch.x;
		                    float dy = curr.y - lastTouch.y;
	
		                    float nextXOff = currentXOff + dx;
		
		                    if(nextXOff > contentWidth/2.0f) {
		                    	dx = -(currentXOff - contentWidth/2.0f);
		                    }
		                    else {
			                    if(nextXOff < -(panRangeX+contentWidth/2.0f)) {
			                    	dx = -(currentXOff+panRangeX+contentWidth/2.0f);
			                    }
		                    }
		                    float nextYOff = currentYOff + dy;
		
		                    if(nextYOff > contentHeight/2.0f) {
		                    	dy = -(currentYOff - contentHeight/2.0f);
		                    }
		                    else {
			                    if(nextYOff < -(panRangeY+contentHeight/2.0f)) {
			                    	dy = -(currentYOff+panRangeY+contentHeight/2.0f);
			                    }
		                    }
		
	                        matrix.postTranslate(dx, dy);
	                        lastTouch.set(curr.x, curr.y);
		                    }
		                    break;
	                    	
		                // A release less than 10 px from the press on both axes counts as a tap
		                // and selects; a longer move just ends the drag.
		                case MotionEvent.ACTION_UP:
		                    touchMode = 0;
		                    int xDiff = (int) Math.abs(curr.x - downTouch.x);
		                    int yDiff = (int) Math.abs(curr.y - downTouch.y);
		                    if (xDiff < 10 && yDiff < 10)
		                    {
		                    	selectAt((int)curr.x, (int)curr.y);
		                    }
		                    break;
	
		                case MotionEvent.ACTION_POINTER_UP:
		                    touchMode = 0;
		                    break;
	                }
	            }
	
	            // The pan path reapplies the matrix and redraws after every event it handles.
	            setImageMatrix(matrix);
	            invalidate();
	
	            return true;
	        }
	    });
	}
	
	/**
	 * Drops all labels and adds one at the given image coordinates; nothing is added if the name
	 * matches no area.
	 */
	private void replaceLabel(String text, float x, float y) {
		labels.clear();
		addLabelAt(text, x, y);
		invalidate();
	}
	
	/**
	 * Null is ignored; adding the same listener twice makes it hear each event twice.
	 */
	public void addSelectionListener(BodyMapListener listener) {
		
		if(listener != null) {
			if(listeners == null) {
				listeners = new ArrayList<BodyMapListener>();
			}
			listeners.add(listener);
		}
	}

	/**
	 * true removes zooming, tap selection and label handling, leaving horizontal panning only;
	 * false leaves the current touch listener in place.
	 */
	public void setPanOnly(boolean lock) {
		
		if(lock) {
			scaleDetector= null;
			
			// Same horizontal clamp as the main listener; the vertical offset is never changed.
			setOnTouchListener(new View.OnTouchListener() {
		        public boolean onTouch(View v, MotionEvent rawEvent) {
		    			
		            // Handle touch events here...
		            matrix.getValues(matrixValues);
		            float currentXOff = matrixValues[2];
		
		            PointF curr = new PointF(rawEvent.getX(), rawEvent.getY());
		
		            switch (rawEvent.getAction())
		            {
			            case MotionEvent.ACTION_DOWN:
			                lastTouch.set(rawEvent.getX(), rawEvent.getY());
			                downTouch.set(lastTouch);
			                touchMode = DRAG;
			                break;
			            case MotionEvent.ACTION_MOVE:
			                if (touchMode == DRAG)
			                {
			                float dx = curr.x - lastTouch.x;
		
			                float nextXOff = currentXOff + dx;
			
			                if(nextXOff > contentWidth/2.0f) {
			                	dx = -(currentXOff - contentWidth/2.0f);
			                }
			                else {
				                if(nextXOff < -(panRangeX+contentWidth/2.0f)) {
				                	dx = -(currentXOff+panRangeX+contentWidth/2.0f);
				                }
			                }
			
		                    matrix.postTranslate(dx, 0.0f);
		                    lastTouch.set(curr.x, curr.y);
			                }
			                break;
		
				        case MotionEvent.ACTION_UP:
				        case MotionEvent.ACTION_POINTER_UP:
				            touchMode = 0;
				        	break;
		            }
		            
		            setImageMatrix(matrix);
		            invalidate();
		
		            return true;
		        }
		    });
		}
	}
	
	/**
	 * Returns null for an id that has no area.
	 */
	public SelectedArea getAreaById(int id) {
		return areasById.get(id);
	}
	
	/**
	 * Returns the label whose key comes last in HashMap iteration order, which is the only one
	 * when just one exists; null when there are none.
	 */
	public BodyPoint getLastLabel(int mapSpot) {
		BodyPoint lastLabel = null;
		
		Set<Integer> labelSet = labels.keySet();
		
		for(Integer one: labelSet) {
			lastLabel = labels.get(one);
		}
		
		return lastLabel;
	}
	
	/**
	 * Clears, then selects the first area with this name and anchors its label at the area's
	 * anchor. Returns false on an empty or unknown name, with flags and labels already cleared.
	 * Listeners are not notified.
	 */
	public boolean selectAreaByName(String name) {

		clearSelection();
		if(!TextUtils.isEmpty(name)) {
			SelectedArea area = findAreaByName(name);
			if(area != null) {
				selectedArea = area;
				selectedArea.setSelected(true);
				selectAreaById(selectedArea.getId());
				highlightOverlapping(selectedArea);
				return true;
			}
		}

		return false;

	}
	
	/**
	 * Both x and y must be non-zero to place the label there. (120, 0) counts as no position and
	 * falls back to the area anchor, as if selectAreaByName had been called.
	 */
	public boolean selectAreaByNameAt(String name, float x, float y) {

		clearSelection();
		if(!TextUtils.isEmpty(name)) {
			SelectedArea area = findAreaByName(name);
			if(area != null) {
				selectedArea = area;
				selectedArea.setSelected(true);
				if((x != 0f) && (y != 0f)) {
					replaceLabel(selectedArea.getName(), x, y);
				}
				else {
					selectAreaById(selectedArea.getId());
				}
				highlightOverlapping(selectedArea);
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Replaces all labels with one for this id but leaves the selected flags as they are; an
	 * unknown id just clears the labels.
	 */
	public void selectAreaById(int id) {
		labels.clear();
		SelectedArea area = areasById.get(id);
		
		if(area != null) { 
			addLabel(area.getName(), id);
		}
		
		invalidate();
	}
	
	/**
	 * The cast throws ClassCastException when the drawable is not a BitmapDrawable.
	 */
	public Bitmap getImageBitmap() {
		BitmapDrawable drawable = (BitmapDrawable)getDrawable();
		
		if(drawable != null) {
			return drawable.getBitmap();
		}
		return null;
	}
	
	public SelectedArea getSelectedArea() {
		return selectedArea;
	}

	/**
	 * Drawing a recycled bitmap raises an exception, so the frame is skipped. Otherwise the image
	 * is drawn first, then area fills, then labels on top.
	 */
	@Override
	protected void onDraw(Canvas drawOnMe) {

		if((getDrawable() instanceof BitmapDrawable)
				&& (((BitmapDrawable)getDrawable()).getBitmap().isRecycled())) {
			return;
		}
		
		super.onDraw(drawOnMe);
		drawAreas(drawOnMe);
		drawLabels(drawOnMe);
	}
	
	/**
	 * Fits the image and resets zoom on every measure. With a 1080x1920 view and a 540x1200 image,
	 * the scales are 2.0 and 1.6, so 1.6 wins. The fitted size is 864x1920, offsetX is 108 and
	 * offsetY is 0, contentWidth is 864, and panRangeX at zoom 1 is -216.
	 */
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
		
		//The size of the view
		viewWidth = MeasureSpec.getSize(widthSpec);
	    viewHeight = MeasureSpec.getSize(heightSpec);
	    
		//Scale the image to fit inside the view space
		float minScale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
		// setScale replaces the whole matrix, discarding any earlier pan and zoom.
		matrix.setScale(minScale, minScale);
		setImageMatrix(matrix);
		
		zoom = 1.0f;
        offsetY = viewHeight - (imageHeight * minScale);
        offsetX = viewWidth - (imageWidth * minScale);
        offsetY /= 2;
        offsetX /= 2;
        matrix.postTranslate(offsetX, offsetY);
        contentWidth = viewWidth - (2.0f * offsetX);
        contentHeight = viewHeight - (2.0f * offsetY);
        panRangeX = ((viewWidth*zoom) - viewWidth) - ((2.0f*offsetX*zoom));
        panRangeY = ((viewHeight*zoom) - viewHeight) - ((2.0f*offsetY*zoom));
        
		setImageMatrix(matrix);
	} 
	
	public void setBubbleMovement(boolean canMove) {
		bubbleMovement = canMove;
	}

	/**
	 * Records the size that onMeasure fits to; a null bitmap keeps the previous size.
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		if(bm != null) {
			imageWidth = bm.getWidth();
			imageHeight = bm.getHeight();
		}
	}

    public void setMaxZoom(float max) {
        maxZoom = max;
    }
    
    public void setOnZoomListener(BodyMapZoomListener listener) {
    	zoomListener = listener;
    }
    
    /**
     * Any SelectedArea is accepted; its id decides which label is built.
     */
    public void setSelectedArea(SelectedArea areaReference) {
    	clearSelection();

    	if(areaReference != null) {
			selectedArea = areaReference;

			selectedArea.setSelected(true);
			selectAreaById(selectedArea.getId());
			highlightOverlapping(selectedArea);
		}
    }

	public void setShouldUpdate(boolean shouldUpdate)
    {
        this.shouldUpdate = shouldUpdate;
    }

    /**
     * Turns pinch gestures into clamped matrix scaling and keeps the translation inside the pan
     * range when zooming out.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        
	    @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            touchMode = ZOOM;
           
            return true;
        }
	    
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scale = detector.getScaleFactor();
            float scaleBy = scale;
            float previousZoom = zoom;
            
            zoom *= scale;
            
            if(zoom > maxZoom) {
            	zoom = maxZoom;
            	scaleBy = maxZoom/previousZoom;
            }
            else 
            	if(zoom < 1.0f) {
	            	zoom = 1.0f;
	            	scaleBy = 1.0f/previousZoom;
            	}
            
            // Pan limits follow the new zoom before any correction below uses them.
            panRangeX = ((viewWidth*zoom) - viewWidth) - ((2.0f*offsetX*zoom));
            panRangeY = ((viewHeight*zoom) - viewHeight) - ((2.0f*offsetY*zoom));
            
            // While either axis of the zoomed image still fits in the view, scaling is about the
            // view centre. After that it is about the fingers' focus point. When zooming out, this
            // branch corrects only one axis: Y when the width still fits, otherwise X.
            if((contentWidth*zoom <= viewWidth) || (contentHeight*zoom <= viewHeight)) {
            	//im not sure this is doing what we think it is
            	matrix.postScale(scaleBy, scaleBy, viewWidth/2.0f, viewHeight/2.0f);
            	
            	if (scaleBy < 1.0f)	{
					//if scroll beyond image re scroll in range
					matrix.getValues(matrixValues);
					
					float currentXOff = matrixValues[2];
					float currentYOff = matrixValues[5];
					
					if(Math.round(contentWidth*zoom) < viewWidth) {
						if(currentYOff < -panRangeY) {
							float correctTransY = -(currentYOff+panRangeY);
							matrix.postTranslate(0.0f, correctTransY);
						}
						else 
							if(currentYOff > 0) {
								matrix.postTranslate(0.0f, -currentYOff);
							}
					}
					else {
						if(currentXOff < -panRangeX) {
							float correctTransX = -(currentXOff+panRangeX);
							matrix.postTranslate(correctTransX, 0.0f);
						}
						else 
							if(currentXOff > 0) {
								matrix.postTranslate(-currentXOff, 0.0f);
							}
					}
				}
            }
            else {
        		// Zooming out can leave a gap at an edge, so each offset is pulled back between
        		// -panRange and 0.
        		matrix.postScale(scaleBy, scaleBy, detector.getFocusX(), detector.getFocusY());
        		
	            matrix.getValues(matrixValues);
	            
	    		float currentXOff = matrixValues[2];
	    		float currentYOff = matrixValues[5];
	    		
        		 //if scroll beyond image re scroll in range
				if (scaleBy < 1.0f)	{
		    		if(currentXOff < -panRangeX) {
		    			float correctTransX = -(currentXOff+panRangeX);
		    			matrix.postTranslate(correctTransX, 0.0f);
		    		}
		    		else 
		    			if(currentXOff > 0) {
		    				matrix.postTranslate(-currentXOff, 0.0f);
		    			}
		            
		            if(currentYOff < -panRangeY) {
		            	float correctTransY = -(currentYOff+panRangeY);
		            	matrix.postTranslate(0.0f, correctTransY);
		            }
		            else 
		            	if(currentYOff > 0) {
		            		matrix.postTranslate(0.0f, -currentYOff);
		            	}
				}
            }
            
            // Called after every scale step, even when clamping makes scaleBy 1.
            if(zoomListener != null) {
            	zoomListener.onZoomChanged();
            }
            
            return true;
        }
    }
	    
    /**
     * Coordinates are "x1,y1,x2,y2,..." integers; an odd trailing value is ignored, and at least
     * one pair is needed for the closing copy of the first point.
     */
    class PolygonArea extends SelectedArea {

    	float centroidX, centroidY;
        final ArrayList<Integer> xs = new ArrayList<Integer>();
        final ArrayList<Integer> ys = new ArrayList<Integer>();
        int minY = -1;
        int maxY = -1;
        int minX = -1;
        int maxX = -1;
        /**
         * Number of distinct vertices; the repeated closing point is not counted.
         */
        final int count;
        
        PolygonArea(int id, String name, String vals) {
        	super(id, name);
        	
    		String[] points = vals.split(",");

    		// Values are trimmed, so "10, 20" parses.
    		for (int i = 0; (i+1) < points.length; i += 2) {
    			final int x = Integer.parseInt(points[i].trim());
    			final int y = Integer.parseInt(points[i+1].trim());
    			xs.add(x);
    			ys.add(y);
    			minY = (minY == -1) ? y : (Math.min(minY, y));
    			maxY = (maxY == -1) ? y : (Math.max(maxY, y));

    			minX = (minX == -1) ? x : (Math.min(minX, x));
    			maxX = (maxX == -1) ? x : (Math.max(maxX, x));
    		}

    		count = xs.size();
    		xs.add(xs.get(0));
    		ys.add(ys.get(0));
    		
    		computeCentroid();
        }
                
        @Override
        public float getAnchorX() {
        	return centroidX;
        }
        
        @Override
        public float getAnchorY() {
        	return centroidY;
        }

        @Override
        public boolean containsPoint(float x, float y) {
            int j = count - 1;
            boolean c = false;

            for(int i = 0; i < count; i++) {
            	
            	if ( ((ys.get(i) > y) != (ys.get(j) > y)) &&
                        (x < (xs.get(j) - xs.get(i)) * (y - ys.get(i)) / (ys.get(j) - ys.get(i)) + xs.get(i)) ) {
                  c = !c;
            	}
            	
                j = i;
            }
            
            return c;
		}
        
        /**
         * Fills only while selected. Vertices are mapped with the matrix's scale and translate,
         * and shaded with a gradient from the first vertex (solid red) to the centroid (semi-solid
         * red).
         */
        @Override
		public void draw(Canvas drawOnMe) 
        {
            if(selected) 
            {
            	//need to be able to change color, transparency
            	Paint toDraw = new Paint(Paint.ANTI_ALIAS_FLAG);    		
            	toDraw.setStyle(Paint.Style.FILL);
        		toDraw.setAlpha(150);
        		
        		matrix.getValues(matrixValues);

        		//polygon points are mapped through the current image matrix
        		float startX = xs.get(0)*matrixValues[0] + matrixValues[2];
        		float startY = ys.get(0)*matrixValues[4] + matrixValues[5];
        		float endX = centroidX*matrixValues[0] + matrixValues[2];
        		float endY = centroidY*matrixValues[4] + matrixValues[5];
                LinearGradient gradient = new LinearGradient
                		(startX, startY, endX, endY, 
                		new int[] { context.getColor(R.color.solid_red),
                		context.getColor(R.color.semi_solid_red)}, 
                		null, Shader.TileMode.CLAMP);
                toDraw.setShader(gradient);

                Path polyPath = new Path();
                
                polyPath.moveTo(startX, startY);
                for (int i = 0; i < xs.size(); i++) {
                	float nextX = xs.get(i)*matrixValues[0] + matrixValues[2];
                	float nextY = ys.get(i)*matrixValues[4] + matrixValues[5];
                    polyPath.lineTo(nextX, nextY);
                }
                
                polyPath.lineTo(startX, startY);

                polyPath.close();
                
                drawOnMe.drawPath(polyPath, toDraw);
                
            }
        }

        /**
         * Shoelace formula over the count vertices; a 10x10 square gives 100.
         */
        double computeArea() {
            double area = 0;

            for(int i = 0; i < count; i++) {
            	int j = (i + 1) % count;
            	area += xs.get(i) * ys.get(j) - ys.get(i) * xs.get(j);
            }

            return Math.abs(area * 0.5);
        }

        /**
         * Standard polygon centroid. For square (0,0),(10,0),(10,10),(0,10) the sums are 3000 /
         * (6·100), giving (5, 5). Results are truncated to whole pixels, and abs removes the
         * negative sign a clockwise vertex order produces.
         */
        void computeCentroid() {
            double cx = 0, cy = 0;

            for(int i = 0; i < count; i++) {
            	int j = (i + 1) % count;
            	cx += (xs.get(i) + xs.get(j)) * (xs.get(i) * ys.get(j) - xs.get(j) * ys.get(i));
            	cy += (ys.get(i) + ys.get(j)) * (xs.get(i) * ys.get(j) - xs.get(j) * ys.get(i));
            }

            cx /= (6 * computeArea());
            cy /= (6 * computeArea());

            centroidX = Math.abs((int)cx);
            centroidY = Math.abs((int)cy);
        }
    }
    
    /**
     * Built from a bounding box. The centre is the midpoint and the radius is the distance to the
     * (right, bottom) corner, so box 0,0,10,10 gives centre (5,5) and radius ≈ 7.07.
     */
    class CircleArea extends SelectedArea {

    	final float x1, y1, x2, y2, centerX, centerY, radius;
        
        CircleArea(int id, String name, float left, float top, float right, float bottom) {
        	super(id, name);
        	
        	x1 = left;
        	y1 = top;
        	x2 = right;
        	y2 = bottom;
        	
        	centerX = (left + right) / 2.0f;
        	centerY = (top + bottom) / 2.0f;
        	
        	final float deltaX = centerX - x2;
        	final float deltaY = centerY - y2;
        	
        	radius = (float)Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
        }
        
        @Override
        public float getAnchorX() {
        	return centerX;
        }
        
        @Override
        public float getAnchorY() {
        	return centerY;
        }
       
		@Override
		public boolean containsPoint(float x, float y) {
			
			final float deltaX = centerX - x;
        	final float deltaY = centerY - y;
        	
        	// A point exactly on the radius is outside.
        	return (float)Math.sqrt((deltaX * deltaX) + (deltaY * deltaY)) < radius;
		}
        
        /**
         * The radius is redrawn as the distance between the mapped centre and the mapped (right,
         * bottom) corner, so it grows with zoom.
         */
        @Override
		public void draw(Canvas drawOnMe) {
			
            super.draw(drawOnMe);
            
            if(selected) {
            	Paint toDraw = new Paint(Paint.ANTI_ALIAS_FLAG);
            	toDraw.setStyle(Paint.Style.FILL);
            	toDraw.setAlpha(150);
            	
            	float startX = (x1*matrixValues[0] + matrixValues[2]);
            	float startY = (y1*matrixValues[4] + matrixValues[5]);
            	float endX = (centerX*matrixValues[0] + matrixValues[2]);
            	float endY = (centerY*matrixValues[4] + matrixValues[5]);
            			
                LinearGradient gradient = new LinearGradient
                		(startX, startY, endX, endY, 
                		new int[] { context.getColor(R.color.solid_red),
                		context.getColor(R.color.semi_solid_red)}, 
                		null, Shader.TileMode.CLAMP);
            	
                toDraw.setShader(gradient);
            	
            	matrix.getValues(matrixValues);

        		//the circle is mapped through the current image matrix
        		//before it is passed to drawCircle
                float currentCenterX = (centerX*matrixValues[0] + matrixValues[2]);
                float currentCenterY = (centerY*matrixValues[4] + matrixValues[5]);
                float currentRadiusX = (centerX*matrixValues[0] + matrixValues[2]) - (x2*matrixValues[0] + matrixValues[2]);
                float currentRadiusY = (centerY*matrixValues[4] + matrixValues[5]) - (y2*matrixValues[4] + matrixValues[5]);
                float currentRad = (float)Math.sqrt((currentRadiusX*currentRadiusX) + (currentRadiusY*currentRadiusY));
                drawOnMe.drawCircle(currentCenterX, currentCenterY, currentRad, toDraw);
            }
            
		}
    }
   
    /**
     * Hit test is strict, so points on an edge miss; the top-left corner is the label anchor.
     */
    class RectArea extends SelectedArea {
    	
    	final float left, top, right, bottom;
    	
        RectArea(int id, String name, float x1, float y1, float x2, float y2) {
          super(id, name);
          
          left = x1;
          top = y1;
          right = x2;
          bottom = y2;
        }
        
        @Override
        public float getAnchorX() {
        	return left;
        }
        
        @Override
        public float getAnchorY() {
        	return top;
        }
        
        @Override
        public boolean containsPoint(float x, float y) {
        	// For example, box 10,10,50,50 contains (20,20) but not (10,20).
        	return ((x > left) && (x < right) && (y > top) && (y < bottom));
        }
    }
    
    /**
     * A callout whose arrow tip sits at the anchor with a rounded text box to its left. Its hit
     * test covers the icon-sized box at the last drawn position, and area links it to the region
     * it labels.
     */
    public class BodyPoint extends SelectedArea {

		private String label;
    	private Bitmap icon = null;
    	private float anchorX, anchorY;

    	private float gap = 20f;//gap between the text and the box edges

    	private float strokeWidth = 6f;
    	private float boxHeight;
    	private float boxWidth;
    	private float verticalPadding = 10f;//padding above and below the label
    	private float arrowLength = 25f;//length of the arrow

    	private float cornerRadius = 20f;//radius of the rounded corners
    	private float tipOffset = 3f;

    	private float arrowHalfHeight = 10f; //half height from center to point, 1 makes it half as tall
    	private float density;
    	private float minHeight = 15f;

    	private float boxTop, boxLeft;
    	private int iconHeight, iconWidth;
    	
    	private Rect textBounds = null;
        private Paint textPaint, arrowPaint, strokePaint, fillPaint;
        private SelectedArea area;
    	
    	/**
    	 * The id is 0. If the name matches no area, area stays null, nothing is initialised, and
    	 * draw does nothing.
    	 */
    	BodyPoint(String text, float x, float y)  {
			super(0, text);
			
			SelectedArea myArea = findAreaByName(text);
			
			if(myArea != null) {
				area = myArea;	
				initLabel(text, x, y);
			}
		}
    	
    	/**
    	 * Anchors at the area's own anchor, which initLabel may still replace with the shared
    	 * mapX/mapY.
    	 */
    	BodyPoint(String text, int id)  {
			super(id, text);
			
			area = areasById.get(id);
			
			if(area != null) {
				initLabel(text, area.getAnchorX(), area.getAnchorY());
			}
		}
    	
    	/**
    	 * Screen density, used to turn the dp sizes below into pixels.
    	 */
    	private float getDensity(Context context) {
    		DisplayMetrics metrics = new DisplayMetrics();
    		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    		wm.getDefaultDisplay().getMetrics(metrics);;
    		return metrics.density;
    	}
    	
    	/**
    	 * Scales each dp size by density once per label. Only the text before the first underscore
    	 * is shown, so "knee_left" reads "knee". The icon is decoded only for its size, which sets
    	 * the hit box.
    	 */
    	private void initLabel(String text, float xAnchor, float yAnchor) {

    		density = getDensity(context);
    		gap *= density;

    		//box outline width
    		strokeWidth *= density;

    		verticalPadding *= density;
    		arrowLength *= density;

    		cornerRadius *= density;
    		tipOffset *= density;

    		arrowHalfHeight *= density;
    		minHeight *= density;

    		icon = BitmapFactory.decodeResource(getResources(), R.drawable.bleed_label);
    		label = text;

			String[] names = TextUtils.split(text, "_");

			label = names[0];

			// A shared point set by selectAt or a drag wins over the passed anchor when either
			// coordinate is non-zero.
			if((mapX != 0f) || (mapY != 0f)) {
				xAnchor = mapX;
				yAnchor = mapY;
			}

			anchorX = xAnchor;
			anchorY = yAnchor;

			textPaint = new Paint();
			textBounds = new Rect();

			Typeface typeface = Typeface.createFromAsset(context.getAssets(),"fonts/Roboto-Regular.ttf");

			textPaint.setColor(Color.WHITE);
			textPaint.setTextSize(getResources().getDimension(R.dimen.log_paint_text_size));
			textPaint.setTypeface(typeface);
			textPaint.setTextAlign(Align.CENTER);
			textPaint.setAntiAlias(true);
			textPaint.setTextScaleX(1f);

			// Measuring label.length() characters of text covers exactly the label, since the
			// label is its prefix.
			textPaint.getTextBounds(text, 0, label.length(), textBounds);

			boxHeight = Math.abs(textBounds.height());
			boxWidth = Math.abs(textBounds.width());

			// Extra 5 dp of width; height is raised to minHeight for short text.
			boxWidth += (density*5f);

			if(boxHeight < minHeight) {
				boxHeight = minHeight;
			}

			//use half height as offset to draw icon
			iconHeight = (icon.getHeight());
			iconWidth = (icon.getWidth());

			arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

			arrowPaint.setColor(context.getColor(R.color.bleed_arrow));

			strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

			strokePaint.setStyle(Style.STROKE);
			strokePaint.setStrokeWidth(strokeWidth);//gave it a stroke width
			strokePaint.setColor(context.getColor(R.color.bleed_round_rect));

			fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

			fillPaint.setColor(Color.BLACK);
			fillPaint.setAlpha(160);
			fillPaint.setStyle(Style.FILL);
		}

		/**
		 * These return the shared point, not the stored anchor; getLabelX/getLabelY give the
		 * stored one.
		 */
		@Override
    	public float getAnchorX() {
    		return mapX;
    	}
    	
    	@Override
    	public float getAnchorY() {
    		return mapY;
    	}
    	
    	/**
    	 * Uses the box origin saved by the last draw; before the first draw the box sits at (0,0).
    	 */
    	@Override
    	boolean containsPoint(float x, float y) {
    		
    		return x > boxLeft && x < boxLeft + iconWidth &&
    				y > boxTop && y < boxTop + iconHeight;
    	}

		@Override
		public void draw(Canvas drawOnMe) {
			
			// A zero on either axis resets the tip to the stored anchor. Circle labels are always
			// pinned to the circle centre, so dragging does not move them.
			if(area != null) {
				matrix.getValues(matrixValues);
				
				if((mapX == 0f) || (mapY == 0f)) {
	    			mapX = anchorX;
	    			mapY = anchorY;
	    		}
				
				if(area instanceof CircleArea) {
					mapX = area.getAnchorX();
					mapY = area.getAnchorY();
				}
				
				// Converts the image-space tip to view pixels with the current scale and
				// translation.
				float anchorXTrans = mapX*matrixValues[0] + matrixValues[2];
				
				//translate Y
				float anchorYTrans = mapY*matrixValues[4] + matrixValues[5];

				//Draw line and position text relative to line point


				//Draw the arrow
				Path pt = new Path();
				// Triangle with its tip at the anchor and its base arrowLength to the left,
				// 2·arrowHalfHeight tall.
				pt.moveTo(anchorXTrans, anchorYTrans);
				pt.lineTo(anchorXTrans-arrowLength, anchorYTrans-arrowHalfHeight);
				pt.lineTo(anchorXTrans-arrowLength, anchorYTrans+arrowHalfHeight);
				pt.lineTo(anchorXTrans, anchorYTrans);
				pt.close();
				drawOnMe.drawPath(pt, arrowPaint);

				//Starting x param needs negation. The boxWidth sideways has opposite effect (-(boxWidth/2)). The "verticalPadding stuff is my kludge for centering, because this method does not use real font metrics for a font and I had trouble grokking their fundamentals."
				float left=anchorXTrans-arrowLength-gap-boxWidth-gap, top=anchorYTrans-boxHeight/2f-verticalPadding, right=anchorXTrans-arrowLength+tipOffset, bottom=anchorYTrans+boxHeight/2f+verticalPadding;
				// The box runs from gap + boxWidth + gap left of the arrow base to tipOffset past
				// it, so the outline overlaps the arrow base.
				RectF rect = new RectF(left, top, right, bottom);
				// The translucent black fill is drawn first, then the outline over it.
				drawOnMe.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint);

				rect = new RectF(left, top, right, bottom);
				drawOnMe.drawRoundRect(rect, cornerRadius, cornerRadius, strokePaint);

				//text, arrow and boxes same gaps on both sides

				//vertical dancing around midpoint
				float drawCenter = -(textPaint.descent() + textPaint.ascent())  / 2;

				// Text is centred horizontally in the text span; drawCenter moves the baseline so
				// the text's middle lines up with the tip.
				drawOnMe.drawText(label, anchorXTrans-arrowLength-gap-boxWidth/2f, anchorYTrans+drawCenter, textPaint);

				// Saved for containsPoint, which hit-tests against the most recent drawn position.
				boxLeft = left;
				boxTop = top;
			}
		}
    	
    	/**
    	 * The stored anchor; selectAt snaps mapX/mapY back to it when a release hits no area.
    	 */
    	float getLabelX(){
    		return anchorX;
    	};
    	
    	float getLabelY(){
    		return anchorY;
    	};
    }
}
