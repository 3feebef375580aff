package com.pelletix.hemo.logging;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pelletix.hemo.R;
import com.pelletix.hemo.logging.twodmodel.InfusionSiteType;

import core.BaseActivity2;
import g4.InfusionSite;

/**
 * Lists the kinds of infusion site. A port is returned at once; the other kinds open the site map
 * (SelectInfusionSiteActivity) and its pick is returned in "infusionSite".
 */
public class InfusionTypeActivity extends BaseActivity2 implements AdapterView.OnItemClickListener {

    private static final int SELECT_SITE_REQUEST = 12;

    private static final InfusionSiteType[] SITE_TYPES = {
            InfusionSiteType.PORT,
            InfusionSiteType.LEFT_FOREARM,
            InfusionSiteType.RIGHT_FOREARM,
            InfusionSiteType.LEFT_HAND,
            InfusionSiteType.RIGHT_HAND,
            InfusionSiteType.OTHER
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.infusion_type);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView title = toolbar.findViewById(R.id.txt_title);
        title.setText(R.string.select_infusion_site);
        setupToolbar(toolbar);

        String[] names = new String[SITE_TYPES.length];
        for (int i = 0; i < SITE_TYPES.length; i++) {
            names[i] = InfusionSiteType.getDisplayName(SITE_TYPES[i]);
        }
        ListView list = findViewById(R.id.lv_infusion_type);
        list.setAdapter(new ArrayAdapter<String>(this, R.layout.alert_pop_up, names));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        InfusionSiteType type = SITE_TYPES[position];
        if (InfusionSiteType.PORT == type) {
            Intent data = new Intent();
            data.putExtra("infusionSite", new InfusionSite(type, null, InfusionSiteType.getDisplayName(type), ""));
            setResult(RESULT_OK, data);
            finish();
            return;
        }
        Intent intent = new Intent(this, SelectInfusionSiteActivity.class);
        intent.putExtra("infusionType", type);
        startActivityForResult(intent, SELECT_SITE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_SITE_REQUEST && resultCode == RESULT_OK && data != null) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.default_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return openInfoScreen(item) || super.onOptionsItemSelected(item);
    }
}
