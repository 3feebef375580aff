/*
 * Lets the user choose the clotting-factor product they use, with the choices limited by
 * hemophilia type "A" or "B". The type comes from the "hemo_type" extra, or from the session user
 * when the extra is empty. A preselected "factor_type" extra is applied by loadSafetyInfo, which
 * shows only the options for that type, sets a checkmark and loads the matching safety HTML into a
 * WebView. The choice is held in factorType and is changed by the three click handlers or by
 * typing into the free-text field, while showCheckmark keeps at most one checkmark visible. Done
 * either forwards the choice to EditTotalSupply in the supply flow or returns it to the caller as
 * the "factor_type" result.
 */
package com.pelletix.hemo.profile;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.pelletix.hemo.R;
import com.pelletix.hemo.logging.EditTotalSupply;
import com.pelletix.hemo.resources.SafetyInfo;
import com.pelletix.hemo.resources.TermsAndConditions;

import j4.Logger;

import core.SessionManager;
import core.BaseActivity2;

public class MyFactor extends BaseActivity2 {

    /**
     * Current selection, where empty means nothing is chosen; text typed into the other field is
     * stored untrimmed.
     */
    private String factorType = "";
    /**
     * Compared case-insensitively with "A" and "B" in loadSafetyInfo; any other value leaves all
     * options and the WebView untouched.
     */
    private String hemoType = "";
    private ImageView benefixCheckmark, xynthaCheckmark, xynthaSoloFuseCheckmark, otherCheckmark;
    private EditText otherEditText;
    private LinearLayout benefixCheckmarkLayout, xynthaLayout;
    private WebView safetyWebView;

    /**
     * Set from the "camefromedit" extra; decides which menu resource is inflated.
     */
    private boolean cameFromEdit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.temp);
        Toolbar mActionBarToolbar = findViewById(R.id.toolbar);
        TextView mTitle = mActionBarToolbar.findViewById(R.id.txt_title);
        mTitle.setText(getString(R.string.title_my_factor));
        // Set that Toolbar as the ActionBar of the Activity
        setSupportActionBar(mActionBarToolbar);

        Intent mIntent = getIntent();

        if (mIntent.hasExtra("factor_type")) {
            factorType = mIntent.getStringExtra("factor_type");
        }

        if (mIntent.hasExtra("hemo_type")) {
            hemoType = mIntent.getStringExtra("hemo_type");
        }

        // TextUtils.isEmpty is also true for null, so a missing or empty extra both fall back to
        // the session user's type.
        if (TextUtils.isEmpty(hemoType)) {
            hemoType = SessionManager.getInstance().getUser().getHemoType();
        }

        // Trimmed so that surrounding spaces do not stop the exact "A" or "B" match.
        hemoType = hemoType.trim();

        if (mIntent.hasExtra("camefromedit")) {
            cameFromEdit = mIntent.getBooleanExtra("camefromedit", false);
        }

        Logger.info("myFactor value: " + factorType);
        Logger.info("hem value " + hemoType);

        benefixCheckmarkLayout = findViewById(R.id.myFactorHemoTypeBCheckmarkLayout);
        xynthaLayout = findViewById(R.id.myFactorHemoTypeALayout);
        TextView benefixTextHeader = findViewById(R.id.myFactorHemoTypeBFactorName);
        TextView xynthaTextHeader = findViewById(R.id.myFactorXynthaTextHeader);
        TextView xynthaSoloFuseTextHeader = findViewById(R.id.myFactorXynthaSoloFuseTextHeader);

        otherEditText = findViewById(R.id.myFactorOtherEditText);
        // Input is capped at 30 characters, so a longer custom factor name cannot be typed or
        // pasted in full.
        InputFilter[] editFilters = { new InputFilter.LengthFilter(30) };
        otherEditText.setFilters(editFilters);

        safetyWebView = findViewById(R.id.myFactorSafetyText);

        benefixCheckmark = findViewById(R.id.myFactorHemoTypeBCheckmark);
        xynthaCheckmark = findViewById(R.id.myFactorXynthaCheckmark);
        xynthaSoloFuseCheckmark = findViewById(R.id.myFactorXynthaSoloFuseCheckmark);
        otherCheckmark = findViewById(R.id.myFactorOtherCheckmark);

        safetyWebView.setScrollbarFadingEnabled(false);

        safetyWebView.setBackgroundColor(Color.parseColor("#F9F9F9"));

        // Logger.fromHtml renders the bold, size and superscript tags in each header.
        benefixTextHeader.setText(Logger.fromHtml(
                "<big><b>BeneF</b></big><small><b>IX</b><sup>\u00AE</sup></small><br/>" +
                        "<small>Coagulation Factor IX (Recombinant)</small>"));

        xynthaTextHeader.setText(Logger.fromHtml(
                    "<b>XYNTHA</b><sup><small>\u00AE</small></sup> Antihemophilic Factor<br/>(Recombinant)"));

        xynthaSoloFuseTextHeader.setText(Logger.fromHtml(
                    "<b>XYNTHA</b><sup><small>\u00AE</small></sup> " +
                    "<b>SOLOFUSE</b><sup><small>\u00AE</small></sup> Antihemophilic<br/>Factor (Recombinant)"));


        // Runs before the text watcher is attached, so loadSafetyInfo's setText on the other field
        // does not fire the watcher; the checkmark is set directly instead.
        loadSafetyInfo();

        // Every edit replaces factorType with the field text. Non-blank text selects the other
        // option and hides the rest; clearing the field hides only the other checkmark and leaves
        // factorType empty.
        otherEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                factorType = otherEditText.getText().toString();
                if (!factorType.trim().isEmpty())
                    showCheckmark(otherCheckmark);
                else
                    otherCheckmark.setVisibility(View.GONE);
            }
            @Override
            public void afterTextChanged(Editable editable)
            {
                factorType = otherEditText.getText().toString();
                if (!factorType.trim().isEmpty())
                    showCheckmark(otherCheckmark);
                else
                    otherCheckmark.setVisibility(View.GONE);
            }
        });

        // Focusing the field again reselects its text. For example, after tapping a preset option
        // and then returning to a field holding "X", factorType becomes "X" again.
        otherEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (focused) {
                    factorType = otherEditText.getText().toString();
                    if (!factorType.trim().isEmpty())
                        showCheckmark(otherCheckmark);
                    else
                        otherCheckmark.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Works like a radio group, comparing by reference: a known checkmark becomes the only visible
     * one, null hides all four, and any other view changes nothing.
     */
    private void showCheckmark(ImageView selectedImage) {
        if (selectedImage == benefixCheckmark) {
            benefixCheckmark.setVisibility(View.VISIBLE);
            xynthaCheckmark.setVisibility(View.GONE);
            xynthaSoloFuseCheckmark.setVisibility(View.GONE);
            otherCheckmark.setVisibility(View.GONE);
        } else if (selectedImage == xynthaCheckmark) {
            benefixCheckmark.setVisibility(View.GONE);
            xynthaCheckmark.setVisibility(View.VISIBLE);
            xynthaSoloFuseCheckmark.setVisibility(View.GONE);
            otherCheckmark.setVisibility(View.GONE);
        } else if (selectedImage == xynthaSoloFuseCheckmark) {
            benefixCheckmark.setVisibility(View.GONE);
            xynthaCheckmark.setVisibility(View.GONE);
            xynthaSoloFuseCheckmark.setVisibility(View.VISIBLE);
            otherCheckmark.setVisibility(View.GONE);
        } else if (selectedImage == otherCheckmark) {
            benefixCheckmark.setVisibility(View.GONE);
            xynthaCheckmark.setVisibility(View.GONE);
            xynthaSoloFuseCheckmark.setVisibility(View.GONE);
            otherCheckmark.setVisibility(View.VISIBLE);
        } else if (selectedImage == null) {
            benefixCheckmark.setVisibility(View.GONE);
            xynthaCheckmark.setVisibility(View.GONE);
            xynthaSoloFuseCheckmark.setVisibility(View.GONE);
            otherCheckmark.setVisibility(View.GONE);
        }
    }

    /**
     * Examples: with type "A" and factorType "xyntha", the case-insensitive match shows the A
     * layout with its checkmark; with type "A" and "Foo", the other field is filled with "Foo" and
     * its checkmark shows; with type "A" and the B-only name, factorType is cleared and no
     * checkmark stays.
     */
    private void loadSafetyInfo() {
        if (hemoType.equalsIgnoreCase("A")) {
            benefixCheckmarkLayout.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(factorType)) {
                if (factorType.equalsIgnoreCase("XYNTHA")) {
                    xynthaLayout.setVisibility(View.VISIBLE);
                    showCheckmark(xynthaCheckmark);
                    benefixCheckmarkLayout.setVisibility(View.GONE);
                } else if (factorType.equalsIgnoreCase("XYNTHA SOLOFUSE")) {
                    xynthaLayout.setVisibility(View.VISIBLE);
                    showCheckmark(xynthaSoloFuseCheckmark);
                    benefixCheckmarkLayout.setVisibility(View.GONE);
                }
                 else {
                    // The other checkmark is set first, then hidden again below when the name
                    // belongs to type B.
                    xynthaLayout.setVisibility(View.VISIBLE);
                    showCheckmark(otherCheckmark);
                    benefixCheckmarkLayout.setVisibility(View.GONE);
                    // A name that belongs to the other type is dropped, so the user has to choose
                    // again before Done is accepted.
                    if (factorType.equalsIgnoreCase("BENEFIX")) {
                        otherCheckmark.setVisibility(View.GONE);
                        factorType = "";
                    } else
                        otherEditText.setText(factorType);
                }
            } else
                showCheckmark(null);
            // The asset path of the type-A safety page comes from a string resource, and the page
            // loads whatever the preselection was.
            safetyWebView.loadUrl(getString(R.string.html_file_xyntha_isi));
        } else if (hemoType.equalsIgnoreCase("B")) {
            xynthaLayout.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(factorType)) {
                if (factorType.equalsIgnoreCase("BENEFIX")) {
                    showCheckmark(benefixCheckmark);
                    xynthaLayout.setVisibility(View.GONE);
                } else {
                    showCheckmark(otherCheckmark);
                    xynthaLayout.setVisibility(View.GONE);
                    // Both type-A names are cleared under type B, in the same way as the B-only
                    // name under type A.
                    if (factorType.equalsIgnoreCase("XYNTHA") || factorType.equalsIgnoreCase("XYNTHA SOLOFUSE")) {
                        otherCheckmark.setVisibility(View.GONE);
                        factorType = "";
                    } else {
                        otherEditText.setText(factorType);
                    }
                }
            } else
                showCheckmark(null);
            // The type-B safety page, also taken from a string resource.
            safetyWebView.loadUrl(getString(R.string.html_file_benefix_isi));
        }
    }


    /**
     * The stored display-case names still match the case-insensitive checks in loadSafetyInfo when
     * they are passed back in as the "factor_type" extra.
     */
    public void benefixClicked(View view) {
        factorType = "BeneFix";
        safetyWebView.loadUrl(getString(R.string.html_file_benefix_isi));
        showCheckmark(benefixCheckmark);
    }

    public void xynthaClicked(View view) {
        factorType = "Xyntha";
        safetyWebView.loadUrl(getString(R.string.html_file_xyntha_isi));
        showCheckmark(xynthaCheckmark);
    }

    public void xynthaSoloFuseClicked(View view) {
        factorType = "Xyntha Solofuse";
        // Both type-A options share the same safety page.
        safetyWebView.loadUrl(getString(R.string.html_file_xyntha_isi));
        showCheckmark(xynthaSoloFuseCheckmark);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Coming from an edit inflates done_menu; otherwise done_menu_withoutsafety is used.
        getMenuInflater().inflate((cameFromEdit) ? R.menu.done_menu : R.menu.done_menu_withoutsafety, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent mIntent;
        switch (item.getItemId()) {
            case R.id.menu_done:
                // Trimming means a field holding only spaces counts as no selection.
                if (TextUtils.isEmpty(factorType.trim())) {
                    Toast.makeText(MyFactor.this, R.string.MyFactor_select, Toast.LENGTH_SHORT).show();
                } else {
                    boolean factorSupplyFlow = getIntent().hasExtra("factorSupplyFlow") ? getIntent().getBooleanExtra("factorSupplyFlow", false) : false;

                    // In the supply flow, the choice is sent on to EditTotalSupply with isEdit
                    // "1"; otherwise it goes back to the caller with RESULT_OK. In both cases this
                    // screen then closes.
                    if (factorSupplyFlow) {
                        mIntent = new Intent(MyFactor.this, EditTotalSupply.class);
                        mIntent.putExtra("factor_type", factorType);
                        mIntent.putExtra("isEdit", "1");
                        mIntent.putExtra("factorSupplyFlow", true);
                        startActivity(mIntent);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("factor_type", factorType);
                        setResult(RESULT_OK, intent);
                    }

                    finish();
                }
                break;
            // The safety info and terms cases only apply when the inflated menu contains these
            // items.
            case R.id.menusafetyinfo:
                mIntent = new Intent(MyFactor.this, SafetyInfo.class);
                mIntent.putExtra("showActionBar", true);
                startActivity(mIntent);
                break;

            case R.id.menuterms:
                mIntent = new Intent(MyFactor.this, TermsAndConditions.class);
                startActivity(mIntent);
                break;
        }

        // The superclass is called for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

}
