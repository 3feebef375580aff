/*
 * Shows six fixed pain levels in a list and records the one the user taps as the session's pain
 * level. A row is drawn highlighted, with the red image and a tick, when its name matches the
 * session pain level. If no session level is set, the row matching the TAG extra is highlighted
 * instead. Tapping stores the level and rebuilds the adapter so every row is redrawn with the new
 * highlight. On done, if the session still has no level, the level named by TAG is stored, and the
 * screen closes with RESULT_OK.
 */
package com.pelletix.hemo.logging;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pelletix.hemo.R;

import java.util.ArrayList;
import java.util.Objects;

import core.BaseActivity2;
import core.SessionManager;

public class PainScale extends BaseActivity2 {

	ListView scaleList;
	ArrayList<PainLevel> scaleItems;
	ScaleAdapter scaleAdapter;
	/**
	 * Name of the level preselected by the caller; used for highlighting and as the fallback
	 * choice on done.
	 */
	private String selectedTag = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.pain_scale);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		TextView title = (TextView) toolbar.findViewById(R.id.txt_title);

		title.setText(getString(R.string.title_pain_scale));
		setSupportActionBar(toolbar);

		scaleList = (ListView) findViewById(R.id.pain_scale_list);

		scaleItems = new ArrayList<PainLevel>();

		// Without a "TAG" extra no level is preselected.
		selectedTag = Objects.toString(getIntent().getStringExtra("TAG"), "");

		// Levels are numbered 1 to 6 in list order; their names serve as keys, since TAG and the
		// session pain level are compared against them.
		scaleItems.add(new PainLevel("No Pain", 1,
				R.drawable.smiley_happy, R.drawable.smiley_red_happy));
		scaleItems.add(new PainLevel("Little Pain", 2,
				R.drawable.smiley_content, R.drawable.smiley_red_content));
		scaleItems.add(new PainLevel("Mild Pain", 3,
				R.drawable.smiley_neutral,
				R.drawable.smiley_red_neutral));
		scaleItems.add(new PainLevel("Moderate Pain", 4,
				R.drawable.smiley_sad, R.drawable.smiley_red_sad));
		scaleItems.add(new PainLevel("Severe Pain", 5,
				R.drawable.smiley_verysad,
				R.drawable.smiley_red_very_sad));
		scaleItems.add(new PainLevel("Worst Pain", 6,
				R.drawable.smiley_crying, R.drawable.smiley_red_crying));
		scaleAdapter = new ScaleAdapter(scaleItems);
		scaleList.setAdapter(scaleAdapter);
		scaleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

				if(SessionManager.getInstance() != null){
					// The tapped level goes into the session, where getView and the done handler
					// read it.
					SessionManager.getInstance().setPainLevel(scaleItems
							.get(position));
				}

				// Detaching the list and attaching a new adapter forces every row to be rebuilt,
				// so the highlight moves to the tapped row.
				scaleList.setAdapter(null);
				scaleAdapter = new ScaleAdapter(scaleItems);
				scaleList.setAdapter(scaleAdapter);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.done_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_done:
			// RESULT_OK is set whether or not a level was chosen.
			setResult(RESULT_OK);
			// Fallback for when nothing was tapped: the level whose name equals TAG is stored; if
			// TAG is empty or matches no level, nothing is stored.
			if (SessionManager.getInstance().getPainLevel() == null) {
				for (PainLevel p : scaleItems) {
					if (selectedTag.equals(p.getName())) {
						SessionManager.getInstance()
								.setPainLevel(p);
						break;
					}
				}
			}
			finish();
			break;
		}
		// After finish(), done still passes through to the base handler.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Adapter over the activity's level list; each item's id is its row position.
	 */
	class ScaleAdapter extends BaseAdapter {

		ArrayList<PainLevel> items;

		ScaleAdapter(ArrayList<PainLevel> items) {
			this.items = items;
		}

		@Override
		public int getCount() {

			return items.size();
		}

		@Override
		public Object getItem(int position) {

			return items.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			// Each call inflates a new row, and the passed view is not reused.
			LayoutInflater inflater = (LayoutInflater) PainScale.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View scaleItemView = inflater.inflate(R.layout.pain_scale_item,
					null);

			ImageView imageBlack = (ImageView) scaleItemView
					.findViewById(R.id.pain_scale_image_black);
			ImageView imageRed = (ImageView) scaleItemView
					.findViewById(R.id.pain_scale_image_red);
			ImageView imageTick = (ImageView) scaleItemView
					.findViewById(R.id.pain_scale_image_tick);
			TextView scaleText = (TextView) scaleItemView
					.findViewById(R.id.pain_scale_text);

			imageBlack.setImageDrawable(getApplicationContext().getDrawable(
					items.get(position).getBlackImage()));
			imageRed.setImageDrawable(getApplicationContext().getDrawable(
					items.get(position).getRedImage()));
			scaleText.setText(items.get(position).getName());

			if (SessionManager.getInstance().getPainLevel() != null) {
				// matches treats the session name as a regular expression and needs a whole-string
				// match; the six level names have no special characters, so this works as exact
				// equality.
				if (items
						.get(position)
						.getName()
						.matches(SessionManager.getInstance()
								.getPainLevel().getName())) {

					imageRed.setVisibility(View.VISIBLE);
					imageTick.setVisibility(View.VISIBLE);
					imageBlack.setVisibility(View.INVISIBLE);
				} else {
					imageRed.setVisibility(View.INVISIBLE);
					imageTick.setVisibility(View.INVISIBLE);
					imageBlack.setVisibility(View.VISIBLE);
				}
			} else {
				// With an empty TAG, matches("") fails for every non-empty name, so no row is
				// highlighted.
				if (items
						.get(position)
						.getName()
						.matches(selectedTag)) {

					imageRed.setVisibility(View.VISIBLE);
					imageTick.setVisibility(View.VISIBLE);
					imageBlack.setVisibility(View.INVISIBLE);
				} else {
					imageRed.setVisibility(View.INVISIBLE);
					imageTick.setVisibility(View.INVISIBLE);
					imageBlack.setVisibility(View.VISIBLE);
				}
			}
			return scaleItemView;
		}
	}

}
