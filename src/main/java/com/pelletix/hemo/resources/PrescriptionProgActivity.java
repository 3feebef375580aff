package com.pelletix.hemo.resources;

import com.pelletix.hemo.R;

/**
 * The trial prescription program: what it offers, its terms, and a link to sign up.
 */
public class PrescriptionProgActivity extends ProgramInfoActivity {

    @Override
    protected int titleRes() { return R.string.title_trial_program; }

    @Override
    protected int textRes() { return R.string.trial_program_text; }

    @Override
    protected int termsUrlRes() { return R.string.html_file_trial_program_terms; }

    @Override
    protected int buttonRes() { return R.string.btn_trial_program; }

    @Override
    protected int linkUrlRes() { return R.string.trial_program_url; }
}
