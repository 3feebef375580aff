/*
 * Shows treatment-center search results on a Google map. onCreate reads the search state from the
 * launching intent and, if Play services reports success, requests the map asynchronously.
 * onMapReady then wires the marker listeners and draws the current-location and closest-point
 * markers. A new search from the text box geocodes the typed key on a worker thread and matches it
 * against poiData. findClosestPoints then ranks HTCLocationActivity.allLocations around the first
 * hit and redraws on the main thread. Marker snippets carry pipe-delimited fields that the
 * info-window click splits back apart by position.
 */
package com.pelletix.hemo.htclocator;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelletix.hemo.R;
import com.pelletix.hemo.resources.ClosestLocationFinder;
import com.pelletix.hemo.resources.HTCLocationActivity;
import com.pelletix.hemo.resources.HTCLocations;
import com.pelletix.hemo.resources.SafetyInfo;
import com.pelletix.hemo.resources.TermsAndConditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import core.BaseActivity3;
import core.SessionManager;

public class HTCLocationsOnMap extends BaseActivity3 implements OnMapReadyCallback {
	/**
	 * Static so that SearchTask can read it off the main thread. It is replaced on every
	 * readIntentExtras call.
	 */
	static ArrayList<HTCLocations> poiData;
	private GoogleMap map;
	/**
	 * Created in onMapReady. Every marker-adding method needs onMapReady to have run first.
	 */
	private List<Marker> markers;
	/**
	 * Filled in place on a worker thread by findClosestPoints and read on the main thread by
	 * addAllMarkers.
	 */
	private ArrayList<HTCLocations> closestPoints;
	private EditText searchEditText;
	String searchKey, countryKey;
	private HTCLocations currentLocation = null;
	/**
	 * keyCode -4 takes the same path as Enter. Work starts only on ACTION_DOWN, so releasing the
	 * key does not search a second time, yet both actions return true and are consumed. An empty
	 * box shows a toast instead of searching.
	 */
	private final View.OnKeyListener keyListener = (v, keyCode, event) -> {
		switch (keyCode) {
			case -4:
			case KeyEvent.KEYCODE_ENTER:
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					searchKey = searchEditText.getText().toString();
					if (searchKey != null && !searchKey.equals("")) {
						map.clear();
						if (closestPoints != null) closestPoints.clear();
						searchCenters();
					} else {
						Toast.makeText(HTCLocationsOnMap.this, getResources().getString(R.string.please_enter_valid_search_input), Toast.LENGTH_SHORT).show();
					}
				}
				return true;
		}
		return false;
	};
	ProgressDialog progressDialog = null;

	/**
	 * Needs currentLocation, map and markers to be non-null. The text "Me" given to title() here is
	 * what the marker click listener compares against. The camera is moved to this position.
	 */
	private void addCurrentLocationMarker() {
		MarkerOptions mkOptions = new MarkerOptions();
		mkOptions.title("Me");
		mkOptions.position(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
		mkOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.current));
		mkOptions.draggable(false);
		markers.add(map.addMarker(mkOptions));
		map.moveCamera(CameraUpdateFactory.newLatLng(mkOptions.getPosition()));
	}

	private void addPoiMarkers(ArrayList<HTCLocations> markersToShow) {

		String snippet;
		int iconId;
		for (HTCLocations curpnt : markersToShow) {
			snippet = "";
			// Produces "lat|lng|name|address|phone|type", e.g. "40.7|-74.0|Center A|1 Main
			// St|555-0100|chapter". The info-window click reads fields 2 to 5 back from this
			// layout.
			snippet += String.valueOf(curpnt.getLatitude()) + "|" + curpnt.getLongitude() + "|" + curpnt.getName() + "|" + curpnt.getAddress() + "|" + curpnt.getPhone() + "|" + curpnt.getFacility_type();
			iconId = R.drawable.htc_htc_dummy;
			// A facility type of "chapter", in any case, selects the second icon. Every other type
			// keeps the default icon.
			if (curpnt.getFacility_type().equalsIgnoreCase("chapter")) {
				iconId = R.drawable.htc_lc_dummy;
			}
			MarkerOptions options = new MarkerOptions();
			options.snippet(snippet);
			options.title(curpnt.getName());
			options.position(new LatLng(curpnt.getLatitude(), curpnt.getLongitude()));
			options.icon(BitmapDescriptorFactory.fromResource(iconId));
			options.draggable(false);
			markers.add(map.addMarker(options));
		}
	}

	/**
	 * Draws the current location first, then the POIs, but only when closestPoints is non-empty.
	 * Runs from onMapReady and, through refreshMarkers, after each search.
	 */
	private void addAllMarkers() {
		if (currentLocation != null) addCurrentLocationMarker();
		if (closestPoints != null && closestPoints.size() > 0) {
			addPoiMarkers(closestPoints);
		}
	}

	/**
	 * Reads the same extra keys that the list menu action writes. A missing network only triggers
	 * a toast; loading continues.
	 */
	private void readIntentExtras() {
		Intent data = getIntent();
		Bundle extras = data.getExtras();
		this.closestPoints = data.getParcelableArrayListExtra("closePnts");
		currentLocation = extras.getParcelable("currentLocation");
		searchKey = data.getStringExtra("searchkey");
		countryKey = data.getStringExtra("countrykey");
		poiData = data.getParcelableArrayListExtra("poidata");
		LinearLayout vfocus = findViewById(R.id.hiddenLayout1);
		vfocus.requestFocus();
		searchEditText = findViewById(R.id.searchAddress);
		if (!TextUtils.isEmpty(searchKey)) searchEditText.setText(searchKey);
		searchEditText.setOnKeyListener(keyListener);
		if (!SessionManager.isNetworkAvailable(this)) {
			Toast.makeText(this, R.string.Network_Unavailable, Toast.LENGTH_SHORT).show();
		}
	}

	private void showPlayServicesError(int resultCode) {
		// When getErrorDialog returns null, nothing is shown and the map is never requested.
		Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(this, resultCode, 9000);
		if (errorDialog != null) {
			ErrorDialogFragment errorFragment = new ErrorDialogFragment();
			errorFragment.setDialog(errorDialog);
			errorFragment.show(getSupportFragmentManager(), "Location Updates");
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		PoiInfoWindowAdapter infowindow = new PoiInfoWindowAdapter(this);
		// Any marker list from an earlier map instance is discarded here.
		markers = new ArrayList<>();
		// Clicks on the own position marker are consumed
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Returns true only when getTitle() equals "Me" ignoring case, the same text
				// addCurrentLocationMarker passes to title().
				return "Me".equalsIgnoreCase(marker.getTitle());
			}
		});

		map.setInfoWindowAdapter(infowindow);


		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				Intent details = new Intent(HTCLocationsOnMap.this, POIDetailDescription.class);
				String data = marker.getSnippet();
				// TextUtils.split takes a regular expression, so the pipe must be escaped. A
				// snippet with fewer than six fields would throw on fields[5].
				String[] fields = TextUtils.split(data, "\\|");
				details.putExtra("name", fields[2]);
				details.putExtra("number", fields[4]);
				details.putExtra("address", fields[3]);
				details.putExtra("current_location", currentLocation);
				details.putExtra("facilitytype", fields[5]);
				HTCLocations poi = new HTCLocations();
				LatLng pos = marker.getPosition();
				// The position's latitude and longitude values are copied into the POI's latitude and longitude,
				// in that order.
				poi.setLatitude(pos.latitude);
				poi.setLongitude(pos.longitude);
				details.putExtra("locator_location", poi);
				startActivity(details);
			}
		});

		addAllMarkers();
	}

	/**
	 * data is filled by SearchTask on a new thread and read by SearchResultHandler after it is
	 * posted to the main looper. The field progressDialog points at this search's dialog until
	 * findClosestPoints replaces it.
	 */
	public void searchCenters() {
		final ArrayList<HTCLocations> data = new ArrayList<>();
		progressDialog = ProgressDialog.show(this, null, getString(R.string.fetching_htc_centers));
		Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new SearchTask(this, data, handler)).start();
	}

	public void findClosestPoints(final HTCLocations center) {
		progressDialog = ProgressDialog.show(this, null, getString(R.string.fetching_closest_pnts));
		Handler handler = new Handler(Looper.getMainLooper());
		Runnable closestPointsTask = new Runnable() {
			public void run() {
				// The list is reused in place when present, so the POI list that addAllMarkers
				// reads stays the same object.
				if (closestPoints != null) closestPoints.clear();
				else closestPoints = new ArrayList<>();
				// With more than one location, ClosestLocationFinder fills closestPoints. With
				// exactly one, that entry is added directly. With none, the list stays empty.
				if (HTCLocationActivity.allLocations.size() > 1) {
					ClosestLocationFinder.findClosestLocations(center.getLatitude(), center.getLongitude(), HTCLocationActivity.allLocations, closestPoints);
				} else if (HTCLocationActivity.allLocations.size() == 1) {
					closestPoints.add(HTCLocationActivity.allLocations.get(0));
				}

				// Map and dialog calls must run on the main thread, so the redraw and dismiss are
				// posted to the main-looper handler.
				handler.post(new Runnable() {
					public void run() {
						refreshMarkers(HTCLocationsOnMap.this);
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}

				});
			}

		};
		new Thread(closestPointsTask).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request code 1, RESULT_OK adopts the returned search key and selected point as the
		// new center and recomputes the closest points. Any other result clears closestPoints and
		// currentLocation. super is called for every request code.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				searchKey = data.getStringExtra("searchkey");
				if (!TextUtils.isEmpty(searchKey)) searchEditText.setText(searchKey);
				currentLocation = data.getParcelableExtra("selectedPnts");
				map.clear();
				findClosestPoints(currentLocation);
			} else {
				map.clear();
				if (closestPoints != null) closestPoints.clear();
				currentLocation = null;

			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.htc_locations_map_screen);
		Toolbar toolbar = findViewById(R.id.toolbar);
		TextView mTitle = toolbar.findViewById(R.id.txt_title);
		mTitle.setText(getString(R.string.title_results));
		setSupportActionBar(toolbar);
		readIntentExtras();
		// The same availability check runs again below to get the code that is passed to
		// showPlayServicesError.
		boolean mapGood = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(HTCLocationsOnMap.this) == ConnectionResult.SUCCESS;
		if (mapGood) {
			SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			// requireNonNull fails at once if the layout lacks the map fragment.
			Objects.requireNonNull(mapFrag).getMapAsync(this);
		} else {
			showPlayServicesError(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(HTCLocationsOnMap.this));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(@NonNull Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.htclocationmap_menu, menu);


		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {


			case R.id.list:
				// CLEAR_TOP plus the current search state lets the list screen restore the same
				// results. searchKey is sent only when non-empty. super is still called for every
				// item.
				Intent intentList = new Intent(HTCLocationsOnMap.this, MainActivity.class);
				intentList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentList.putParcelableArrayListExtra("closePnts", closestPoints);
				intentList.putParcelableArrayListExtra("poidata", poiData);
				intentList.putExtra("currentLocation", currentLocation);
				intentList.putExtra("countrykey", countryKey);
				if (searchKey != null && !searchKey.equals("")) {
					intentList.putExtra("searchkey", searchKey);
				}
				startActivity(intentList);
				break;

			case R.id.menuterms:
				Intent termsIntent = new Intent(this, TermsAndConditions.class);
				startActivity(termsIntent);
				break;

			case R.id.menusafetyinfo:
				Intent safetyInfoIntent = new Intent(this, SafetyInfo.class);
				safetyInfoIntent.putExtra("showActionBar", true);
				startActivity(safetyInfoIntent);
				break;


			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * setDialog must be called before the fragment is shown, or onCreateDialog returns null. The
	 * public no-arg constructor lets the framework recreate the fragment, though the dialog field
	 * is then null.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		private Dialog dialog = null;

		public ErrorDialogFragment() {
			super();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return dialog;
		}

		public void setDialog(Dialog dialog) {
			this.dialog = dialog;
		}

	}

	/**
	 * getInfoWindow inflates R.layout.callout on every call and fills poiName from getTitle(). getInfoContents always returns null.
	 */
	class PoiInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		private final Context context;

		PoiInfoWindowAdapter(Context context) {
			this.context = context;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			View view = LayoutInflater.from(context).inflate(R.layout.callout, null);
			((TextView) view.findViewById(R.id.poiName)).setText(marker.getTitle());
			return view;
		}

		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}

	}

	/**
	 * Runs on a worker thread. It geocodes the activity's searchKey and countryKey, then fills
	 * list with poiData entries near that point.
	 */
	static class SearchTask implements Runnable {
		final HTCLocationsOnMap activity;
		final ArrayList<HTCLocations> list;
		final Handler handler;

		SearchTask(HTCLocationsOnMap activity, ArrayList<HTCLocations> list, Handler handler) {
			this.activity = activity;
			this.list = list;
			this.handler = handler;
		}

		public void run() {
			try {
				HTCLocations point = GeoLocation.getLocationUsingZipCode(activity.searchKey, activity.countryKey, activity);
				ClosestLocationFinder.findClosestLocations(point.getLatitude(), point.getLongitude(), HTCLocationsOnMap.poiData, list);
			} catch (SQLException error) {

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Posting after the try block guarantees the result handler runs, so the search dialog
			// is always dismissed and an empty list leads to the failure toast.
			handler.post(new SearchResultHandler(this));
		}

		static class SearchResultHandler implements Runnable {
			final SearchTask task;

			SearchResultHandler(SearchTask task) {
				this.task = task;
			}

			public void run() {
				// findClosestPoints replaces the activity's dialog, so keep the search dialog here
				ProgressDialog searchDialog = task.activity.progressDialog;
				// isEmpty is true when the list is null or has no entries.
				boolean isEmpty = !(task.list != null && task.list.size() > 0);

				if (!isEmpty) {
					// The first search hit becomes the center for findClosestPoints, which shows
					// its own dialog. Without allLocations, the existing markers are redrawn after
					// a toast.
					if (HTCLocationActivity.allLocations != null && HTCLocationActivity.allLocations.size() > 0) task.activity.findClosestPoints(task.list.get(0));
					else {
						Toast.makeText(task.activity, task.activity.getString(R.string.Location_Data_Unavailable), Toast.LENGTH_SHORT).show();
						refreshMarkers(task.activity);
					}
				} else {
					Toast.makeText(task.activity, task.activity.getString(R.string.UnableToFetch_Geocode), Toast.LENGTH_SHORT).show();
				}
				// Dismisses only the dialog captured above. The closest-points dialog is dismissed
				// by its own task.
				if (searchDialog != null && searchDialog.isShowing()) {
					searchDialog.dismiss();
				}
			}
		}

	}

	/**
	 * A static entry to addAllMarkers for the nested static classes and the worker runnables.
	 * Every caller invokes it from a main-looper handler.
	 */
	static void refreshMarkers(HTCLocationsOnMap activity) {
		activity.addAllMarkers();
	}
}
