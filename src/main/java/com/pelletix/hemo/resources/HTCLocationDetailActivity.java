package com.pelletix.hemo.resources;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelletix.hemo.R;

import common.BaseActivity;

public class HTCLocationDetailActivity extends BaseActivity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.htcdetail_row);

        String name, facilityType;

        Intent intent = getIntent();
        name = intent.getStringExtra("Name");
        facilityType = intent.getStringExtra("FacilityType");

        TextView nameView = (TextView) findViewById(R.id.textView1);
        nameView.setText(name);

        ImageView htcImage = (ImageView) findViewById(R.id.imageHTCIcon);

        // facilityType comes straight from the intent extra, so a launch without "FacilityType"
        // throws here; any value other than "chapter" keeps the layout's default image.
        if(facilityType.equalsIgnoreCase("chapter")){
        	htcImage.setImageResource(R.drawable.htc_lc);
        }
	}
}
