package com.pelletix.hemo.resources;

import com.pelletix.hemo.R;

/**
 * The Terms of Use page (extra "DisplayTerms" true, the default) or the Privacy page (false), as
 * opened from the Resources list.
 */
public class TermsPrivacyActivity extends TermsAndConditions {

    private boolean displayTerms() {
        return getIntent() == null || getIntent().getBooleanExtra("DisplayTerms", true);
    }

    @Override
    protected int pageTitle() {
        return displayTerms() ? R.string.title_terms_of_use : R.string.title_privacy;
    }

    @Override
    protected int pageUrl() {
        return displayTerms() ? R.string.html_file_menuterms : R.string.html_file_menuprivacy;
    }
}
