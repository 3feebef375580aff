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

        String Name, FacilityType;

        Intent HTCLocationDetail = getIntent();
        Name = HTCLocationDetail.getStringExtra("Name");
        FacilityType = HTCLocationDetail.getStringExtra("FacilityType");

        TextView NameView = (TextView) findViewById(R.id.textView1);
        NameView.setText(Name);

        ImageView htcImage = (ImageView) findViewById(R.id.imageHTCIcon);

        // FacilityType comes straight from the intent extra, so a launch without "FacilityType"
        // throws here; any value other than "chapter" keeps the layout's default image.
        if(FacilityType.equalsIgnoreCase("chapter")){
        	htcImage.setImageResource(R.drawable.htc_lc);
        }
	}
}
