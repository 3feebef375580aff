package com.pelletix.hemo.resources;

import com.pelletix.hemo.R;

/**
 * The prescription assistance program: who it helps and a link to its site.
 */
public class RSVPProgram extends ProgramInfoActivity {

    @Override
    protected int titleRes() { return R.string.title_rx_program; }

    @Override
    protected int textRes() { return R.string.rx_program_text; }

    @Override
    protected int termsUrlRes() { return 0; }

    @Override
    protected int buttonRes() { return R.string.btn_rx_program; }

    @Override
    protected int linkUrlRes() { return R.string.rx_program_url; }
}
