package com.pelletix.hemo.resources;

import com.pelletix.hemo.R;

/**
 * Landing screen for users who have joined the hemophilia community: a link to its site.
 */
public class Visithaemovillage extends ProgramInfoActivity {

    @Override
    protected int titleRes() { return R.string.title_village; }

    @Override
    protected int textRes() { return R.string.village_text; }

    @Override
    protected int termsUrlRes() { return 0; }

    @Override
    protected int buttonRes() { return R.string.btn_visit_village; }

    @Override
    protected int linkUrlRes() { return R.string.village_site_url; }
}
