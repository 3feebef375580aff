/*
 * Lets the user pick a bleed site on a body map, choosing one of three layer types (surface,
 * muscular, skeletal) and one of five viewing sides, and hands the choice back to the caller as a
 * BodyPartSelection. onCreate builds the views, then either shows the default surface-front map or
 * restores a selection passed in the "SelectedPart" extra. The rotation seek bar, the type radio
 * group and its slide animations all lead into showMap, which makes one BodyMap visible and loads
 * its image. Taps arrive through onAreaSelected, which records the area and sets the static
 * hasSelection flag that the Done item checks before finishing with RESULT_OK.
 */
package com.pelletix.hemo.logging;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.LruCache;
import androidx.core.text.HtmlCompat;

import com.pelletix.hemo.R;
import com.pelletix.hemo.common.HemMobile;
import com.pelletix.hemo.logging.twodmodel.BodyMap;
import com.pelletix.hemo.logging.twodmodel.BodyMapType;
import com.pelletix.hemo.logging.twodmodel.BodyPosition;
import com.pelletix.hemo.logging.twodmodel.SelectedArea;
import com.pelletix.hemo.profile.EditCaregiver;
import com.pelletix.hemo.profile.EditProfileNew;
import com.pelletix.hemo.resources.SafetyInfo;
import com.pelletix.hemo.resources.TermsAndConditions;

import java.util.LinkedHashMap;

import bodymap.BodyMapListener;
import bodymap.BodyMapZoomListener;
import bodymap.BodyPartSelection;
import core.BaseActivity2;
import core.ImageUtils;
import core.SessionManager;
import database.DatabaseHelper;

public class SelectBleedSiteActivity extends BaseActivity2 implements SeekBar.OnSeekBarChangeListener, RadioGroup.OnCheckedChangeListener, BodyMapListener, View.OnClickListener, BodyMapZoomListener {

	/**
	 * Current layer type and side; showMap is passed them as strings, but loadMapImage builds its
	 * cache key from these fields, so they should match the map being shown.
	 */
	private BodyMapType mapType = BodyMapType.SURFACE;
	
	private BodyPosition viewSide = BodyPosition.FRONT;
	
	/**
	 * Area chosen on the visible map; showMap hands it to the map only while selectedPart is null.
	 */
	private SelectedArea selectedArea;
	
	private SeekBar rotationSeekBar = null;

	private RadioGroup typeRadioGroup = null;
	
	private TextView bodyPartLabel;

	private LinkedHashMap<String, BodyMap> bodyMaps;
	
	private LinkedHashMap<String, ImageView> sideImageViews;
		
	private BodyPartSelection selectedPart;
	
	/**
	 * Static, so it is shared by every instance of this activity; setMapDrawable, clearSelection
	 * and onCheckedChanged reset it and onAreaSelected sets it, and the Done item refuses to finish
	 * while it is false.
	 */
	private static boolean hasSelection;
	
	private Animation closeMenuAnimation = null; 
	private Animation openMenuAnimation = null;
	private Button showPopupButton = null;
	
	/**
	 * menuOpen is true only between the end of the open animation and the end of the close
	 * animation; restoreOnClose decides whether the close animation redraws the map and is reset
	 * to true after every close.
	 */
	private boolean menuOpen = false;
	private boolean restoreOnClose = true;
	
	private ProgressDialog loadingDialog = null;
	
	/**
	 * Created in initViews with a size limit derived from the heap; bitmaps are stored under
	 * "TYPE|SIDE" keys.
	 */
	private LruCache<String, Bitmap> bitmapCache;
	
	private Toolbar toolbar;
	private TextView patientNameView;
	private int editRequestCode = 123;
	
	/**
	 * Runs on the main looper so the dialog can be touched from any caller: message 1 creates and
	 * shows the non-cancelable loading dialog if not already showing, message 2 dismisses it and
	 * drops the reference so the next show builds a fresh one.
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 1:
				if(loadingDialog == null) {
					loadingDialog = new ProgressDialog(SelectBleedSiteActivity.this);
				}
				if(!loadingDialog.isShowing()) {
					loadingDialog.setCancelable(false);
					loadingDialog.setMessage(SelectBleedSiteActivity.this.getString(R.string.loading_please_wait));
					loadingDialog.show();
				}
				break;
			case 2:
				if(loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				break;
			}
		}
		
	};

	/**
	 * Seek bar positions that the back views snap to: right back sits at the right end (100) and
	 * left back at the left end (0).
	 */
	private int rightBackProgress = 100;
	private int leftBackProgress = 0;

	/**
	 * Set in onResume when the screen is read-only; onPrepareOptionsMenu then returns false so the
	 * menu is not displayed.
	 */
	private boolean readOnly = false;

	LinearLayout overlayLayout;

	/**
	 * Stores the bitmap only when nothing is already held under the key, so an earlier entry is
	 * never replaced.
	 */
	private void cacheBitmap(String key, Bitmap bitmap) {
		if(getCachedBitmap(key) == null) {
			bitmapCache.put(key, bitmap);
		}
	}
	
	/**
	 * The half-second delay keeps the loading dialog up briefly after showMap returns instead of
	 * flashing it.
	 */
	private void dismissLoadingDelayed() {
		uiHandler.sendEmptyMessageDelayed(2, 500);
	}

	/**
	 * Both fields are updated before showMap runs because loadMapImage builds its cache key from
	 * them, not from the strings passed in.
	 */
	private void setBodyPart(BodyMapType type, BodyPosition side) {
		this.mapType = type;
		this.viewSide = side;
		showSideIcon(side);
		showMap(mapType.toString(), viewSide.toString());
	}
	
	/**
	 * Resets the label to the prompt, clears hasSelection and invalidates the menu so the Done
	 * icon is redrawn.
	 */
	private void clearSelection() {
		this.selectedArea = null;
		this.selectedPart = null;
		hasSelection = false;
		
		bodyPartLabel.setText(this.getString(R.string.select_bleed_site));
		invalidateOptionsMenu();		
	}
	
	private Bitmap getCachedBitmap(String key) {
		return bitmapCache.get(key);
	}

	/**
	 * The back view is stored under two keys per type, so the same bitmap can be reached twice;
	 * null maps or maps without a bitmap are skipped.
	 */
	private void recycleBitmaps() {
		if(this.bodyMaps == null || this.bodyMaps.size() <= 0) {
			return;
		}
		for(String key: bodyMaps.keySet()) {
			BodyMap map = bodyMaps.get(key);
			
			if(map == null || map.getImageBitmap() == null) {
				continue;
			}
			map.getImageBitmap().recycle();
		}
		System.gc();
	}

    private void setupPatientHeader() {
        ImageView headerImage = toolbar.findViewById(R.id.patient_header_image);
        ImageUtils.loadProfileImage(headerImage, getApplicationContext());

        patientNameView = toolbar.findViewById(R.id.patient_header_name);
        // The toolbar shows the current profile's first and last name; onActivityResult rewrites
        // the same text after an edit screen returns.
        patientNameView.setText(String.format("%s %s", SessionManager.getInstance().getCurrentProfile().getFirstName(), SessionManager.getInstance().getCurrentProfile().getLastName()));
        patientNameView.setHorizontallyScrolling(true);

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dismissHeaderMenu(false);

                Intent intent;

                // Caregiver editing opens only when a caregiver exists and the current role is
                // caregiver; otherwise the current profile's own edit screen gets its id in "_id".
                if (SessionManager.getInstance().hasCaregiver() && HemMobile.UserRole.CAREGIVER == HemMobile.getInstance().getCurrentRole()) {
                    intent = new Intent(SelectBleedSiteActivity.this, EditCaregiver.class);
                } else {
                    intent = new Intent(SelectBleedSiteActivity.this, EditProfileNew.class);
                    intent.putExtra("_id", SessionManager.getInstance().getCurrentProfile().getId());
                }
                startActivityForResult(intent, editRequestCode);
            }
        });
    }

	private void initViews() {
		// Heap limit converted to kibibytes, with one eighth given to the cache; a 256 MB heap
		// gives 262144 KB and a limit of 32768.
		final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 8;
		bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
			
			@SuppressLint("NewApi")
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Reports each bitmap in kibibytes to match the unit of cacheSize; a 1000 by 2000
				// RGB_565 bitmap is 4,000,000 bytes and yields 3906.
				return value.getByteCount() / 1024;
			}
			
		};
		
		// Initialize textviews 
		bodyPartLabel = (TextView) findViewById(R.id.txt_body_part);
		
		// Initialize the seekbar
		rotationSeekBar = (SeekBar) findViewById(R.id.sb_rotation);
		rotationSeekBar.setOnSeekBarChangeListener(this);

		rotationSeekBar.setProgressDrawable(getApplicationContext().getDrawable(R.drawable.seekbar_progress));
		
		ImageView backLeftIcon = (ImageView) findViewById(R.id.iv_back_left);
		ImageView leftIcon = (ImageView) findViewById(R.id.iv_left);
		ImageView frontIcon = (ImageView) findViewById(R.id.iv_front);
		ImageView rightIcon = (ImageView) findViewById(R.id.iv_right);
		ImageView backRightIcon = (ImageView) findViewById(R.id.iv_back_right);
		
		// Initialize radio group body map type
		typeRadioGroup = (RadioGroup) findViewById(R.id.rg_type_selection);
		// The type radio group starts hidden; the popup button opens it with the slide animation.
		typeRadioGroup.setVisibility(View.GONE);
		
		Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		for(int i=0; i< typeRadioGroup.getChildCount(); i++) {
			RadioButton typeButton = (RadioButton) typeRadioGroup.getChildAt(i);
			typeButton.setTypeface(regularFont);
		}
		showPopupButton = (Button) findViewById(R.id.show_popup_button);
		
		openMenuAnimation = AnimationUtils.loadAnimation(this, R.anim.open_slide_menu);
		closeMenuAnimation = AnimationUtils.loadAnimation(this, R.anim.close_slide_menu);
		
		openMenuAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {

			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The group becomes fully visible only once the slide-in has finished.
				menuOpen = true;
				typeRadioGroup.setVisibility(View.VISIBLE);
			}
		});
		
		closeMenuAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {

			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// restoreOnClose is false only after onZoomChanged, so a collapse started by the
				// map does not reload the image; a close triggered by choosing a type redraws the
				// map with the new mapType.
				if(restoreOnClose) {
					showMap(mapType.toString(), viewSide.toString());
				}
				showPopupButton.setVisibility(View.VISIBLE);
				typeRadioGroup.setVisibility(View.GONE);
				menuOpen = false;
				restoreOnClose = true;
			}
		});
		
		showPopupButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The group is INVISIBLE rather than GONE during the slide-in so it keeps its
				// layout size while animating.
				showPopupButton.setVisibility(View.GONE);
				typeRadioGroup.setVisibility(View.INVISIBLE);
				typeRadioGroup.startAnimation(openMenuAnimation);				
			}
		});
		
		typeRadioGroup.setOnCheckedChangeListener(this);
		
		ImageView patientHeaderImage = findViewById(R.id.patient_header_image);
		TextView patientHeaderName = findViewById(R.id.patient_header_name);
		
		BodyMap surfaceBackMapLeft = (BodyMap) findViewById(R.id.map_surface_left_back);
		BodyMap surfaceFrontMap = (BodyMap) findViewById(R.id.map_surface_front);
		BodyMap surfaceLeftMap = (BodyMap) findViewById(R.id.map_surface_left);
		BodyMap surfaceRightMap = (BodyMap) findViewById(R.id.map_surface_right);
		
		BodyMap musclBackMapLeft = (BodyMap) findViewById(R.id.map_muscular_left_back);
		BodyMap musclFrontMap = (BodyMap) findViewById(R.id.map_muscular_front);
		BodyMap musclLeftMap = (BodyMap) findViewById(R.id.map_muscular_left);
		BodyMap musclRightMap = (BodyMap) findViewById(R.id.map_muscular_right);
		
		BodyMap skeletolBackMapLeft = (BodyMap) findViewById(R.id.map_skeletal_left_back);
		BodyMap skeletolFrontMap = (BodyMap) findViewById(R.id.map_skeletal_front);
		BodyMap skeletolLeftMap = (BodyMap) findViewById(R.id.map_skeletal_left);
		BodyMap skeletolRightMap = (BodyMap) findViewById(R.id.map_skeletal_right);
		
		// Keys are "TYPE|SIDE" built from the enum names; showMap matches them ignoring case and
		// restoreSelection splits them on the bar. Both back positions of a type point to the same
		// left-back view.
		if(bodyMaps == null || bodyMaps.size() == 0) {
			bodyMaps = new LinkedHashMap<String, BodyMap>();
			bodyMaps.put(String.format("%s|%s", BodyMapType.SURFACE.toString(), BodyPosition.FRONT.toString()), surfaceFrontMap);
			bodyMaps.put(String.format("%s|%s", BodyMapType.SURFACE.toString(), BodyPosition.LEFT_BACK.toString()), surfaceBackMapLeft);
			bodyMaps.put(String.format("%s|%s", BodyMapType.SURFACE.toString(), BodyPosition.LEFT.toString()), surfaceLeftMap);
			bodyMaps.put(String.format("%s|%s", BodyMapType.SURFACE.toString(), BodyPosition.RIGHT.toString()), surfaceRightMap);
			bodyMaps.put(String.format("%s|%s", BodyMapType.SURFACE.toString(), BodyPosition.RIGHT_BACK.toString()), surfaceBackMapLeft);
			
			
			bodyMaps.put(String.format("%s|%s", BodyMapType.MUSCULAR.toString(), BodyPosition.LEFT_BACK.toString()), musclBackMapLeft);
			bodyMaps.put(String.format("%s|%s", BodyMapType.MUSCULAR.toString(), BodyPosition.LEFT.toString()), musclLeftMap);
			bodyMaps.put(String.format("%s|%s", BodyMapType.MUSCULAR.toString(), BodyPosition.FRONT.toString()), musclFrontMap);
			bodyMaps.put(String.format("%s|%s", BodyMapType.MUSCULAR.toString(), BodyPosition.RIGHT.toString()), musclRightMap);
			bodyMaps.put(String.format("%s|%s", BodyMapType.MUSCULAR.toString(), BodyPosition.RIGHT_BACK.toString()), musclBackMapLeft);
			
			bodyMaps.put(String.format("%s|%s", BodyMapType.SKELETAL.toString(), BodyPosition.FRONT.toString()), skeletolFrontMap);
			bodyMaps.put(String.format("%s|%s", BodyMapType.SKELETAL.toString(), BodyPosition.LEFT_BACK.toString()), skeletolBackMapLeft);
			bodyMaps.put(String.format("%s|%s", BodyMapType.SKELETAL.toString(), BodyPosition.LEFT.toString()), skeletolLeftMap);
			bodyMaps.put(String.format("%s|%s", BodyMapType.SKELETAL.toString(), BodyPosition.RIGHT.toString()), skeletolRightMap);
			bodyMaps.put(String.format("%s|%s", BodyMapType.SKELETAL.toString(), BodyPosition.RIGHT_BACK.toString()), skeletolBackMapLeft);
			
		}
		
		// One icon per side, keyed by the side name; showSideIcon keeps exactly the one matching
		// the current side visible.
		if(sideImageViews == null || sideImageViews.size() == 0) {
			sideImageViews = new LinkedHashMap<String, ImageView>();
			sideImageViews.put(BodyPosition.LEFT_BACK.toString(), backLeftIcon);
			sideImageViews.put(BodyPosition.LEFT.toString(), leftIcon);
			sideImageViews.put(BodyPosition.FRONT.toString(), frontIcon);
			sideImageViews.put(BodyPosition.RIGHT.toString(), rightIcon);
			sideImageViews.put(BodyPosition.RIGHT_BACK.toString(), backRightIcon);
		}
	}

	/**
	 * Picks the drawable for the type and side strings, which must be exact enum names or valueOf
	 * throws. Left and right back share the back image, and every chosen case clears hasSelection
	 * because a freshly drawn map has no area picked.
	 */
	private void setMapDrawable(BodyMap map, String bodyMapType, String side) {
		int drawableId;
		switch(BodyMapType.valueOf(bodyMapType)) {
		case SURFACE:
			
			switch(BodyPosition.valueOf(side)) {
			default:
				return;
			case FRONT:
				drawableId = R.drawable.surface_front_1950;
				hasSelection = false;
				break;
			case LEFT_BACK:
				drawableId = R.drawable.surface_back_1950;
				hasSelection = false;
				break;
			case LEFT:
				drawableId = R.drawable.surface_left_1950;
				hasSelection = false;
				break;
			case RIGHT_BACK:
				drawableId = R.drawable.surface_back_1950;
				hasSelection = false;
				break;
			case RIGHT:
				drawableId = R.drawable.surface_right_1950;
				hasSelection = false;
				break;
			}
			break;
		case MUSCULAR:
			switch(BodyPosition.valueOf(side)) {
			default:
				return;
			case FRONT:
				drawableId = R.drawable.muscular_front_1950;
				hasSelection = false;
				break;
			case LEFT_BACK:
				drawableId = R.drawable.muscular_back_1950;
				hasSelection = false;
				break;
			case LEFT:
				drawableId = R.drawable.muscular_left_1950;
				hasSelection = false;
				break;
			case RIGHT_BACK:
				drawableId = R.drawable.muscular_back_1950;
				hasSelection = false;
				break;
			case RIGHT:
				drawableId = R.drawable.muscular_right_1950;
				hasSelection = false;
				break;
			}
			
			break;
		case SKELETAL:
			
			switch(BodyPosition.valueOf(side)) {
			default:
				return;
			case FRONT:
				drawableId = R.drawable.skeletal_front_1950;
				hasSelection = false;
				break;
			case LEFT_BACK:
				drawableId = R.drawable.skeletal_back_1950;
				hasSelection = false;
				break;
			case LEFT:
				drawableId = R.drawable.skeletal_left_1950;
				hasSelection = false;
				break;
			case RIGHT_BACK:
				drawableId = R.drawable.skeletal_back_1950;
				hasSelection = false;
				break;
			case RIGHT:
				drawableId = R.drawable.skeletal_right_1950;
				hasSelection = false;
				break;
			}
			
			break;
		default:
			return;
		}
		loadMapImage(map, drawableId);
	}

	private void loadMapImage(BodyMap map, int resId) {
		try {
			Drawable drawable = getApplicationContext().getDrawable(resId);
			map.setImageDrawable(drawable);
			// Cache lookup uses the mapType and viewSide fields, so a second visit to the same
			// view reuses the decoded bitmap.
			Bitmap bitmap = getCachedBitmap(String.format("%s|%s", mapType.toString(), viewSide.toString()));
			if(bitmap == null) {
				// Decode as RGB_565 to keep the bitmap small
				BitmapFactory.Options options = new BitmapFactory.Options();
				// RGB_565 stores two bytes per pixel instead of four, halving the memory of each
				// decoded map.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				bitmap = BitmapFactory.decodeResource(getResources(), resId, options);
				map.setImageBitmap(bitmap);
				cacheBitmap(String.format("%s|%s", mapType.toString(), viewSide.toString()), bitmap);
			} else {
				map.setImageBitmap(bitmap);
			}
			// Skeletal maps turn off bubble movement and updating; the other two types turn both
			// on.
			if(BodyMapType.SKELETAL == mapType){
				map.setBubbleMovement(false);
				map.setShouldUpdate(false);
			}
			else{
				map.setBubbleMovement(true);
				map.setShouldUpdate(true);
			}
			map.setOnZoomListener(this);
			map.setMaxZoom(5.0f);
			map.addSelectionListener(this);
		} catch (OutOfMemoryError error) {
			error.printStackTrace();
			Toast.makeText(SelectBleedSiteActivity.this, R.string.could_not_load_view_try_after, Toast.LENGTH_SHORT).show();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			System.gc();
		}
	}

	private void showLoadingDialog() {
		uiHandler.sendEmptyMessage(1);
	}
	
	/**
	 * Restores a passed-in selection: type and side are taken from it when present, the radio
	 * button and seek bar are synced, then the area is selected either by name across maps or by
	 * name at stored coordinates.
	 */
	private void restoreSelection(BodyPartSelection selected) {
		if(selected.getMapType() != null) {
			this.mapType = selected.getMapType();
		}
		if(selected.getPosition() != null) {
			this.viewSide = selected.getPosition();
		}
		
		int buttonId = 0;
		switch(this.mapType) {
		case SURFACE:
			buttonId = R.id.rb_surface;
			break;
		case MUSCULAR:
			buttonId = R.id.rb_muscular;
			break;
		case SKELETAL:
			buttonId = R.id.rb_skeletal;
			break;
			default:
				buttonId = R.id.rb_surface;
				break;
		}
		
		RadioButton checkedButton = (RadioButton) typeRadioGroup.findViewById(buttonId);
		// Checking the button fires onCheckedChanged, which starts the close animation; because
		// restoreOnClose is true, the map is redrawn again when that animation ends.
		checkedButton.setChecked(true);
		
		// Same snap points as onStopTrackingTouch: left 25, front 50, right 75, backs at
		// leftBackProgress and rightBackProgress.
		int progress = 50;
		switch(viewSide) {
		case FRONT:
			progress = 50;
			break;
		case LEFT:
			progress = 25;
			break;
		case LEFT_BACK:
			progress = leftBackProgress;
			break;
		case RIGHT:
			progress = 75;
			break;
		case RIGHT_BACK:
			progress = rightBackProgress;
			break;
			default:
				progress = 50;
				break;
		}
		rotationSeekBar.setProgress(progress);
		
		// Without a full type and side, each map (narrowed to the known side if one is given) is
		// asked to select the area by name, and the first that succeeds decides which map is
		// shown.
		if(selected.getMapType() == null || selected.getPosition() == null) {
			// Find the map that contains the named area
			for(String key : bodyMaps.keySet()) {
				if(selected.getPosition() != null && !key.contains(selected.getPosition().toString())) {
					continue;
				}
				BodyMap map = bodyMaps.get(key);
				if(map.selectAreaByName(selected.getAreaName())) {
					// TextUtils.split takes a regular expression, so the bar is escaped;
					// "SURFACE|FRONT" yields type "SURFACE" and side "FRONT".
					String[] keys = TextUtils.split(key, "\\|");
					this.selectedArea = map.getSelectedArea();
					setBodyPart(BodyMapType.valueOf(keys[0]), BodyPosition.valueOf(keys[1]));
					return;
				}
			}
		} else {
			float x = 0, y=0;
			BodyMap map = bodyMaps.get(String.format("%s|%s", mapType.toString(), viewSide.toString()));
			if(!TextUtils.isEmpty(selected.getCoordinates())) {
				// Coordinates are stored as "x,y", the format onAreaSelected writes. x is
				// assigned only after y parses, so with "12.5,abc" both stay at 0.
				String[] coords = TextUtils.split(selected.getCoordinates(), ",");
				try {
					float parsedX = Float.parseFloat(coords[0]);
					y = Float.parseFloat(coords[1]);
					x = parsedX;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			if(BodyMapType.SKELETAL == mapType){
				map.setShouldUpdate(false);
			}
			else if (map != null){
				map.setShouldUpdate(true);
			}

			
			// If the area is not found at those coordinates, nothing is shown here and the map
			// remains as the radio button change leaves it.
			if(map != null && map.selectAreaByNameAt(selected.getAreaName(), x, y)) {
				this.selectedArea = map.getSelectedArea();
				setBodyPart(mapType, viewSide);
				return;
			}
		}
	}

	/**
	 * Makes the one map matching type and side visible and hides the rest, with the loading dialog
	 * shown for the duration plus half a second.
	 */
	private void showMap(final String bodyType, final String bodySide) {
		showLoadingDialog();
		
		boolean hasBackSide = false;
		for(String key: bodyMaps.keySet()) {
			BodyMap map = bodyMaps.get(key);
			if(map == null) {
				continue;
			}
			if(String.format("%s|%s", bodyType, bodySide).equalsIgnoreCase(key)) {
				setMapDrawable(map, bodyType, bodySide);
				map.setVisibility(View.VISIBLE);
				if(selectedPart == null) {
					map.setSelectedArea(selectedArea);
				}
				if(BodyPosition.LEFT_BACK.toString().equalsIgnoreCase(bodySide) || BodyPosition.RIGHT_BACK.toString().equalsIgnoreCase(bodySide)) {
					hasBackSide = true;
				}
				continue;
			}
			// Both back sides of a type share one view, so after that view is made visible its
			// second key must be skipped or the loop would hide it again; for a left-back target
			// the right-back key follows later in the map.
			if(hasBackSide && (key.contains(BodyPosition.LEFT_BACK.toString()) || key.contains(BodyPosition.RIGHT_BACK.toString())) && key.contains(bodyType)) {
				continue;
			}
			map.setVisibility(View.GONE);
		}
		dismissLoadingDelayed();
	}

	private void showSideIcon(BodyPosition position) {
		for(String key: sideImageViews.keySet()) {
			ImageView imageView = sideImageViews.get(key);
			imageView.setVisibility(position.toString().equalsIgnoreCase(key) ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public void onSelectionCleared(ImageView bodyMap) {
		clearSelection();
	}

	/**
	 * Shown from onCreate only when the Bleed table is empty; the OK button just dismisses it.
	 */
	public void showBleedOverlayDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(SelectBleedSiteActivity.this);
		builder.setTitle(R.string.to_record_your_bleed_location);
		LayoutInflater inflater = LayoutInflater.from(SelectBleedSiteActivity.this);
		final View dialogView = inflater.inflate(R.layout.custom_dialog_bleed_overlay,null );
		builder.setView(dialogView);

		TextView textView = (TextView) dialogView.findViewById(R.id.tv_bleed_note);
		String noteText = getString(R.string.bleed_overlay_note_text);
		textView.setText(HtmlCompat.fromHtml(noteText,0));
		builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});



		AlertDialog dialog=builder.create();
		dialog.show();
	}


	@Override
	public void onZoomChanged() {
		// Collapse from the map closes the open type menu without reloading the map image.
		if(menuOpen) {
			restoreOnClose = false;
			typeRadioGroup.startAnimation(closeMenuAnimation);
		} 
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED);
	}

    /**
     * Choosing a type stores it and clears hasSelection; when the menu is open the selection is
     * cleared too. The close animation then calls showMap with the new type.
     */
    @Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		BodyMapType type = BodyMapType.SURFACE;
		switch(checkedId) {
		default:
		case R.id.rb_surface:
			hasSelection = false;
			type = BodyMapType.SURFACE;
			break;
		case R.id.rb_muscular:
			hasSelection = false;
			type = BodyMapType.MUSCULAR;
			break;
		case R.id.rb_skeletal:
			hasSelection = false;
			type = BodyMapType.SKELETAL;
			break;
		}
		this.mapType = type;
		if(menuOpen) {
			clearSelection();
			this.restoreOnClose = true;			
		}
		typeRadioGroup.startAnimation(closeMenuAnimation);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.new_bleed_screen);

        toolbar = (Toolbar) findViewById(R.id.profile_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        // The database is checked before the views are built, so the overlay dialog appears on
        // first use.
        if (this.hasNoBleedRecords()){
            showBleedOverlayDialog();
        }

       initViews();

		Intent intent = getIntent();
		
		// A "SelectedPart" extra with an area name is restored; a missing or nameless one falls
		// back to the default surface front view.
		if(intent.hasExtra("SelectedPart")) {
			BodyPartSelection selected = (BodyPartSelection) intent.getSerializableExtra("SelectedPart");
			this.selectedPart = selected;
			if(selectedPart == null || TextUtils.isEmpty(selectedPart.getAreaName())) {

				setBodyPart(this.mapType, viewSide);
			} else {
				restoreSelection(selectedPart);
			}
		} else {
			setBodyPart(this.mapType, viewSide);
		}

        setupPatientHeader();

		readOnly = false;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.dynamic_done_change, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		recycleBitmaps();
		dismissLoadingDelayed();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_done:
			// Done with no area picked only shows a toast and keeps the screen open; otherwise the
			// selection goes back under the same "SelectedPart" key.
			if(!hasSelection) {
				Toast.makeText(getApplicationContext(), R.string.please_select_a_body_part, Toast.LENGTH_SHORT).show();
				return true;
			}
			Intent intent = new Intent();
			intent.putExtra("SelectedPart", this.selectedPart);
			setResult(RESULT_OK, intent);
			finish();
			recycleBitmaps();
			return true;
		case R.id.menusafetyinfo:
			intent = new Intent(this, SafetyInfo.class);
			intent.putExtra("showActionBar", true);
			startActivity(intent);
			return true;
		case R.id.menuterms:
			intent = new Intent(this, TermsAndConditions.class);
			startActivity(intent);
			return true;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The Done item stays enabled in both cases; only its tint changes, blue with a selection
		// and grey without.
		if (hasSelection) {
			menu.getItem(0).setEnabled(true);
			Drawable doneIcon = getApplicationContext().getDrawable(R.drawable.done);
			doneIcon.mutate().setColorFilter
					(getApplicationContext().getColor(R.color.pfzier_blue), PorterDuff.Mode.SRC_IN);
			menu.getItem(0).setIcon(doneIcon);
		} else {
			// Grey icon while nothing is selected
			menu.getItem(0).setEnabled(true);
			Drawable doneIcon = getApplicationContext().getDrawable(R.drawable.done);
			doneIcon.mutate().setColorFilter
                    (Color.GRAY, PorterDuff.Mode.SRC_IN);
			menu.getItem(0).setIcon(doneIcon);
		}
		// Returning false hides the menu entirely on read-only screens.
		return !readOnly;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags move the side icon; the map itself changes in onStopTrackingTouch.
		if(!fromUser) {
			return;
		}
		
		BodyPosition position;

		// Bands of the 0 to 100 bar: 0 to 12 left back, 13 to 38 left, 39 to 63 front, 64 to 85
		// right, 86 to 100 right back.
		if(progress >= 0 && progress <= 12) {
			position = BodyPosition.LEFT_BACK;
		} else if(progress > 12 && progress <= 38) {
			position = BodyPosition.LEFT;
		} else if(progress > 38 && progress <= 63) {
			position = BodyPosition.FRONT;
		} else if(progress > 63 && progress <= 85) {
			position = BodyPosition.RIGHT;
		} else if (progress > 85 && progress <= 100) {
			position = BodyPosition.RIGHT_BACK;
		} else {
			return;
		}
		showSideIcon(position);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// "isEditable" defaults to true; when false the slider and type menu are hidden, every map
		// only pans, and the menu is suppressed.
		boolean isEditable = getIntent().getBooleanExtra("isEditable", true);
		readOnly  = false;
		if(!isEditable){
			readOnly = true;
			invalidateOptionsMenu();
			findViewById(R.id.rl_slider).setVisibility(View.GONE);
			findViewById(R.id.ll_slide_menu).setVisibility(View.GONE);

			for(String key  : bodyMaps.keySet()){
				bodyMaps.get(key).setPanOnly(true);
			}
		}


		if(selectedArea != null && !TextUtils.isEmpty(selectedArea.getName())) {
			// Only the part of the area name before the first underscore is shown, so "A_B"
			// displays "A".
			String label = TextUtils.split(selectedArea.getName(), "_")[0];
			bodyPartLabel.setText(label);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Any rotation drops the current selection before the new side is shown.
		clearSelection();
		
		int position = seekBar.getProgress();
		BodyPosition view;
		int progress = 0;
		// A release at 70 falls in the right band, shows the right view and snaps the bar to 75;
		// values outside 0 to 100 reset the bar to 0.
		if(position >= 0 && position <= 12) {
			view = BodyPosition.LEFT_BACK;
			progress = leftBackProgress;
		} else if(position > 12 && position <= 38) {
			view = BodyPosition.LEFT;
			progress = 25;
		} else if(position > 38 && position <= 63) {
			view = BodyPosition.FRONT;
			progress = 50;
		} else if(position > 63 && position <= 85) {
			view = BodyPosition.RIGHT;
			progress = 75;
		} else if(position > 85 && position <= 100) {
			view = BodyPosition.RIGHT_BACK;
			progress = rightBackProgress;
		} else {
			seekBar.setProgress(0);
			return;
		}
		setBodyPart(mapType, view);
		seekBar.setProgress(progress);
	}

	@Override
	public void onAreaSelected(ImageView bodyMap, int areaId) {
		// hasSelection is set before the lookup, so it stays true even if no area has that id.
		hasSelection = true;
		BodyMap map = (BodyMap) bodyMap;
		selectedArea = map.getAreaById(areaId);
		if(selectedArea != null) {
			map.selectAreaById(areaId);
			String label = TextUtils.split(selectedArea.getName(), "_")[0];
			bodyPartLabel.setText(label);
			String coords = "";

			// Get coordinates using last label position.
			BodyMap.BodyPoint point = map.getLastLabel(areaId);
			if (point != null) {
				coords = String.format("%s,%s", point.getX(), point.getY());
			}

			this.selectedPart = new BodyPartSelection(this.mapType, this.viewSide, selectedArea.getName(), coords);
			invalidateOptionsMenu();
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The header name is refreshed after any returning activity, whatever the request code.
        patientNameView.setText(String.format("%s %s", SessionManager.getInstance().getCurrentProfile().getFirstName(), SessionManager.getInstance().getCurrentProfile().getLastName()));
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void dismissHeaderMenu(Boolean isLastPatient) {
        View dropDownView = getSupportActionBar().getCustomView();
        getSupportActionBar().setCustomView(dropDownView);
    }

    /**
     * Counts the rows in the Bleed table; a null cursor is treated as having records, so the
     * method then returns false.
     */
    public boolean hasNoBleedRecords(){
        DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());
        databaseHelper.openDatabase();
        String query = "SELECT COUNT(*) FROM Bleed";
        Cursor cursor = databaseHelper.rawQuery(query);
        boolean noRecords = false;
        if(cursor != null){
            cursor.moveToFirst();
            int rows = cursor.getInt(0);
            noRecords = rows == 0;
            cursor.close();
        }
        databaseHelper.closeDatabase();
        return noRecords;
    }

    public void setOverlayOff(View view) {
        overlayLayout.setVisibility(View.GONE);
    }
}
