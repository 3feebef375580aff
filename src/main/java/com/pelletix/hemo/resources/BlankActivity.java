/*
 * Shows the terms-and-conditions layout on top of the base activity's setup, and adds no behaviour
 * of its own.
 */
package com.pelletix.hemo.resources;

import android.os.Bundle;

import com.pelletix.hemo.R;

import common.BaseActivity;

public class BlankActivity extends BaseActivity{

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.termsandconditions);
	}
}
