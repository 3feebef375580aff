package com.pelletix.hemo.logging;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pelletix.hemo.R;

import java.io.File;
import java.io.InputStream;

import core.BaseActivity2;
import util.FileUtils;

/**
 * Shows the photo of a bleed (extra "path": a URI or file path); "Remove photo" returns result 33.
 */
public class ImageDetailsActivity extends BaseActivity2 implements View.OnClickListener {

    /** Result code telling the caller that the user removed the photo. */
    public static final int RESULT_PHOTO_REMOVED = 33;

    private Button removeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_details);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView title = toolbar.findViewById(R.id.txt_title);
        title.setText(R.string.image_details_title);
        setupToolbar(toolbar);

        ImageView photoView = findViewById(R.id.iv_image_details);
        removeButton = findViewById(R.id.btn_remove_photo);
        removeButton.setOnClickListener(this);

        Bitmap photo = loadPhoto(getIntent().getStringExtra("path"));
        if (photo != null) {
            photoView.setImageBitmap(photo);
        }
    }

    private Bitmap loadPhoto(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        Uri uri = Uri.parse(path);
        if (uri.getScheme() == null) {
            uri = Uri.fromFile(new File(path));
        }
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return in != null ? BitmapFactory.decodeStream(in) : null;
        } catch (Exception e) {
            FileUtils.logException(e, ImageDetailsActivity.class.getSimpleName());
            return null;
        }
    }

    @Override
    public void onClick(View view) {
        if (view == removeButton) {
            setResult(RESULT_PHOTO_REMOVED, new Intent());
            finish();
        }
    }
}
