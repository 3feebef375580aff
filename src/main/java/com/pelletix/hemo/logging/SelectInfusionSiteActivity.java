/*
 * Lets the user pick an infusion site on a zoomable body image and returns it to the caller as an
 * InfusionSite extra. Intent extras choose the site type, an optional earlier site to restore and
 * whether editing is allowed. A seek bar turns the body between two stops for forearms and hands,
 * or five stops for the whole-body "other" type. The current type and position, kept in fields,
 * form a "TYPE|POSITION" key. That key picks one InfusionView from a map, loads its drawable
 * through an LRU bitmap cache and hides the rest. A tap on an area, reported through the body-map
 * listener, builds the InfusionSite, and the Done menu item returns it only after such a tap.
 */
package com.pelletix.hemo.logging;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LruCache;

import com.pelletix.hemo.R;
import com.pelletix.hemo.common.HemMobile;
import com.pelletix.hemo.logging.twodmodel.BodyPosition;
import com.pelletix.hemo.logging.twodmodel.InfusionSiteType;
import com.pelletix.hemo.logging.twodmodel.InfusionView;
import com.pelletix.hemo.logging.twodmodel.SelectedArea;
import com.pelletix.hemo.profile.EditCaregiver;
import com.pelletix.hemo.profile.EditProfileNew;
import com.pelletix.hemo.resources.SafetyInfo;
import com.pelletix.hemo.resources.TermsAndConditions;

import database.DatabaseHelper;
import bodymap.BodyMapListener;
import g4.InfusionSite;

import java.util.LinkedHashMap;
import java.util.Objects;

import core.BaseActivity2;
import core.ImageUtils;
import core.SessionManager;

/**
 * Acts as its own body-map, click and seek-bar listener, so area taps, selection clears and slider
 * moves all land in methods below that share the fields declared here.
 */
public class SelectInfusionSiteActivity extends BaseActivity2 implements
        BodyMapListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * True for the "other" type, which uses the five-stop slider and five thumbnails. False for
     * forearms, hands and when no type extra is passed; those use two stops.
     */
    private boolean isOtherSite = false;

    /**
     * Current site type and side; together they form the "TYPE|POSITION" key used by both the view
     * map and the bitmap cache. selectBodyPart must set them before loading, because
     * loadInfusionImage reads these fields rather than taking them as arguments.
     */
    private InfusionSiteType infusionType = InfusionSiteType.OTHER;
    private BodyPosition bodyPosition = BodyPosition.LEFT_BACK;
    private SeekBar rotationSeekBar = null;
    /**
     * Thumbnail per position name, built once in applyIntentExtras before the first
     * selectBodyPart, since showImageForPosition walks it.
     */
    private LinkedHashMap<String, ImageView> imageViewsBySide;
    /**
     * Keyed as "TYPE|POSITION"; OTHER|LEFT_BACK and OTHER|RIGHT_BACK map to the same back view, so
     * that view is met twice when iterating.
     */
    private LinkedHashMap<String, InfusionView> infusionViewsByKey;

    private Toolbar toolbar;

    private ImageView backLeftImage;
    private ImageView leftImage;
    private ImageView frontImage;
    private ImageView rightImage;
    private ImageView backRightImage;
    private TextView bodyPartText;
    private TextView headerNameText;
    private ImageView headerImage;

    private ProgressDialog progressDialog = null;

    /**
     * Area last picked or restored; updateTitle clears it on every slider release and every
     * selection clear.
     */
    private SelectedArea selectedArea;
    /**
     * Result returned by Done, rebuilt on each area tap; while it is null, updateInfusionViews
     * copies selectedArea into the shown view.
     */
    private InfusionSite infusionSite;
    private LruCache<String, Bitmap> bitmapCache;
    private LinearLayout overlayLayout;

    /**
     * Request code for the profile editor; onActivityResult refreshes the name without checking
     * it.
     */
    private int editRequestCode = 123;

    /**
     * Only an area tap sets this true; getBodyPartDrawableId and updateTitle reset it. It decides
     * the Done tint and whether Done returns a result.
     */
    private boolean hasSelection;
    /**
     * Main-thread handler for the loading dialog: what 1 shows it, creating it lazily and doing
     * nothing if it is already showing, and what 2 dismisses it.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(SelectInfusionSiteActivity.this);
                    }
                    if (!progressDialog.isShowing()) {
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.loading_please_wait));
                        progressDialog.show();
                    }
                    break;
                case 2:
                    if (null != progressDialog && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        // Dropping the reference makes the next show message build a new dialog.
                        progressDialog = null;
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Set when the caller passes isEditable false; onPrepareOptionsMenu then hides the menu.
     */
    private boolean readOnly = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.infusion_screen);

        toolbar = findViewById(R.id.profile_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        // The tip dialog is shown whenever the Infusion table has no rows, before the views are
        // set up.
        if(isInfusionTableEmpty()){
            showOverlayTip();
        }
        // initViews must run before applyIntentExtras, which uses the bitmap cache, seek bar and
        // view map it creates; the header comes last and only needs the toolbar.
        initViews();
        applyIntentExtras();
        setupProfileHeader();
    }

    /**
     * Keeps the first bitmap stored for a key, so a later decode for the same key doesn't replace
     * it.
     */
    private void putBitmapIfAbsent(String key, Bitmap bitmap) {
        if (getCachedBitmap(key) == null) {
            bitmapCache.put(key, bitmap);
        }
    }

    /**
     * Recycles the bitmap each infusion view currently holds, then requests garbage collection;
     * called from onDestroy and after Done.
     */
    private void recycleBitmaps() {
        if (infusionViewsByKey != null && infusionViewsByKey.size() > 0) {
            for (String key : infusionViewsByKey.keySet()) {
                InfusionView view = infusionViewsByKey.get(key);
                if (view.getImageBitmap() != null) {
                    view.getImageBitmap().recycle();
                }
            }
            System.gc();
        }
    }

    /**
     * Sends the hide message 500 ms later, so the dialog shown by showProgressDialog stays up at
     * least that long after this call.
     */
    private void hideProgressDelayed() {
        handler.sendEmptyMessageDelayed(2, 500);
    }

    private Bitmap getCachedBitmap(String imageKey) {
        return bitmapCache.get(imageKey);
    }

    /**
     * Maps type and position names to the drawable to load; the names must be valid enum constants
     * or valueOf throws. Pairs not listed, for example LEFT_HAND with LEFT, give 0, and the caller
     * then skips loading. For forearms and hands, FRONT selects the "back" drawable and LEFT_BACK
     * the "front" one, matching the view map in initViews. Each call also clears hasSelection and
     * refreshes the menu, so switching images greys the Done icon.
     */
    private int getBodyPartDrawableId(String infusionType, String bodyPosition) {
        int resId = 0;
        switch (InfusionSiteType.valueOf(infusionType)) {
            case LEFT_FOREARM:
                switch (BodyPosition.valueOf(bodyPosition)) {
                    case FRONT:
                        resId = R.drawable.left_forearm_back;
                        break;
                    case LEFT_BACK:
                        resId = R.drawable.left_forearm_front;
                        break;
                    default:
                        break;
                }
                break;
            case RIGHT_FOREARM:
                switch (BodyPosition.valueOf(bodyPosition)) {
                    case FRONT:
                        resId = R.drawable.right_forearm_back;
                        break;
                    case LEFT_BACK:
                        resId = R.drawable.right_forearm_front;
                        break;
                    default:
                        break;
                }
                break;
            case LEFT_HAND:
                switch (BodyPosition.valueOf(bodyPosition)) {
                    case FRONT:
                        resId = R.drawable.left_hand_back;
                        break;
                    case LEFT_BACK:
                        resId = R.drawable.left_hand_front;
                        break;
                    default:
                        break;
                }
                break;
            case RIGHT_HAND:
                switch (BodyPosition.valueOf(bodyPosition)) {
                    case FRONT:
                        resId = R.drawable.right_hand_back;
                        break;
                    case LEFT_BACK:
                        resId = R.drawable.right_hand_front;
                        break;
                    default:
                        break;
                }
                break;
            case OTHER:
                switch (BodyPosition.valueOf(bodyPosition)) {
                    case LEFT_BACK:
                    // Both back positions share one back drawable, as they share one view.
                    case RIGHT_BACK:
                        resId = R.drawable.surface_back_1950;
                        break;
                    case FRONT:
                        resId = R.drawable.surface_front_1950;
                        break;
                    case LEFT:
                        resId = R.drawable.surface_left_1950;
                        break;
                    case RIGHT:
                        resId = R.drawable.surface_right_1950;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        this.hasSelection = false;
        invalidateOptionsMenu();
        return resId;
    }

    private void initViews() {
        // Use 1/8th of the available memory (in kilobytes) for this memory cache.
        final int cacheSize = ((int) (Runtime.getRuntime().maxMemory() / 1024)) / 8;

        // For example, a 256 MB heap gives 262144 KB / 8 = 32768 KB of cache; sizeOf reports each
        // bitmap in the same KB unit, so the limit counts memory, not entries.
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            @SuppressLint("NewApi")
            protected int sizeOf(String key, Bitmap value) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return value.getByteCount() / 1024;
            }
        };
        bodyPartText = findViewById(R.id.txt_body_part);

        ImageView profileImage = findViewById(R.id.patient_header_image);

        rotationSeekBar = (SeekBar) findViewById(R.id.sb_rotation);
        rotationSeekBar.setOnSeekBarChangeListener(this);
        rotationSeekBar.setProgressDrawable(getApplicationContext().getDrawable(R.drawable.seekbar_progress));
        backLeftImage = findViewById(R.id.iv_back_left);
        leftImage = findViewById(R.id.iv_left);
        frontImage = findViewById(R.id.iv_front);
        rightImage = findViewById(R.id.iv_right);
        backRightImage = findViewById(R.id.iv_back_right);

        InfusionView leftForearmBackView = findViewById(R.id.iv_left_forearm_back);
        InfusionView leftForearmFrontView = findViewById(R.id.iv_left_forearm_front);
        InfusionView rightForearmBackView = findViewById(R.id.iv_right_forearm_back);
        InfusionView rightForearmFrontView = findViewById(R.id.iv_right_forearm_front);
        InfusionView leftHandBackView = findViewById(R.id.iv_left_hand_back);
        InfusionView leftHandFrontView = findViewById(R.id.iv_left_hand_front);
        InfusionView rightHandBackView = findViewById(R.id.iv_right_hand_back);
        InfusionView rightHandFrontView = findViewById(R.id.iv_right_hand_front);
        InfusionView surfaceBackView = findViewById(R.id.iv_surafce_back);
        InfusionView surfaceFrontView = findViewById(R.id.iv_surafce_front);
        InfusionView surfaceLeftView = findViewById(R.id.iv_surafce_left);
        InfusionView surfaceRightView = findViewById(R.id.iv_surafce_right);


        // Built only once; keys use enum toString, so updateInfusionViews and the cache compare
        // them with strings formatted the same way.
        if (infusionViewsByKey == null || infusionViewsByKey.size() == 0) {
            infusionViewsByKey = new LinkedHashMap<>();
            infusionViewsByKey.put(String.format("%s|%s", InfusionSiteType.OTHER.toString(), BodyPosition.FRONT.toString()), surfaceFrontView);
            infusionViewsByKey.put(String.format("%s|%s", InfusionSiteType.OTHER.toString(), BodyPosition.LEFT_BACK.toString()), surfaceBackView);
            infusionViewsByKey.put(String.format("%s|%s", InfusionSiteType.OTHER.toString(), BodyPosition.LEFT.toString()), surfaceLeftView);
            infusionViewsByKey.put(String.format("%s|%s", InfusionSiteType.OTHER.toString(), BodyPosition.RIGHT.toString()), surfaceRightView);
            infusionViewsByKey.put(String.format("%s|%s", InfusionSiteType.OTHER.toString(), BodyPosition.RIGHT_BACK.toString()), surfaceBackView);

            infusionViewsByKey.put(String.format("%s|%s", InfusionSiteType.LEFT_FOREARM.toString(), BodyPosition.LEFT_BACK.toString()), leftForearmFrontView);
            infusionViewsByKey.put(String.format("%s|%s", InfusionSiteType.LEFT_FOREARM.toString(), BodyPosition.FRONT.toString()), leftForearmBackView);
            infusionViewsByKey.put(String.format("%s|%s", InfusionSiteType.RIGHT_FOREARM.toString(), BodyPosition.LEFT_BACK.toString()), rightForearmFrontView);
            infusionViewsByKey.put(String.format("%s|%s", InfusionSiteType.RIGHT_FOREARM.toString(), BodyPosition.FRONT.toString()), rightForearmBackView);

            infusionViewsByKey.put(String.format("%s|%s", InfusionSiteType.LEFT_HAND.toString(), BodyPosition.LEFT_BACK.toString()), leftHandFrontView);
            infusionViewsByKey.put(String.format("%s|%s", InfusionSiteType.LEFT_HAND.toString(), BodyPosition.FRONT.toString()), leftHandBackView);
            infusionViewsByKey.put(String.format("%s|%s", InfusionSiteType.RIGHT_HAND.toString(), BodyPosition.LEFT_BACK.toString()), rightHandFrontView);
            infusionViewsByKey.put(String.format("%s|%s", InfusionSiteType.RIGHT_HAND.toString(), BodyPosition.FRONT.toString()), rightHandBackView);
        }
    }

    /**
     * Shows resId in the view and tags the view with the current type and position. It then
     * replaces the drawable with a bitmap taken from the cache, or decoded fresh and stored under
     * the "TYPE|POSITION" key. Out-of-memory errors show a toast, other exceptions are only
     * logged, and a GC is requested either way.
     */
    private void loadInfusionImage(InfusionView view, int resId) {
        try {
            view.setImageDrawable(getApplicationContext().getDrawable(resId));
            view.setInfusionType(infusionType);
            view.setBodyPosition(bodyPosition);
            Bitmap bitmap;

            bitmap = getCachedBitmap(String.format("%s|%s", infusionType.toString(), bodyPosition.toString()));
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            } else {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // RGB_565 uses two bytes per pixel instead of four for ARGB_8888, halving the
                // decoded size but dropping alpha.
                opt.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeResource(getResources(), resId, opt);
                view.setImageBitmap(bitmap);
                putBitmapIfAbsent(String.format("%s|%s", infusionType.toString(), bodyPosition.toString()), bitmap);
            }


            // The whole-body image allows deeper zoom (4x) than arm and hand images (3x).
            if (InfusionSiteType.OTHER == infusionType) {
                view.setMaxZoom(4f);
            } else {
                view.setMaxZoom(3f);
            }


            view.addListener(this);
            // Forearm images open zoomed to 2x unless the caller marked the screen not editable.
            switch (infusionType) {
                case LEFT_FOREARM:
                case RIGHT_FOREARM:
                    if (getIntent().getBooleanExtra("isEditable", true)) {
                        view.zoomTo(2f, infusionType, bodyPosition);
                    }

                    break;
                default:
                    break;
            }

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.could_not_load_view_try_after, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            System.gc();
        }

    }

    /**
     * Sets the fields before showing the thumbnail and loading the view, because loadInfusionImage
     * reads the fields. The dialog shown first is hidden 500 ms after the work is done.
     */
    private void selectBodyPart(InfusionSiteType infusionType, BodyPosition bodyPosition) {
        showProgressDialog();
        this.infusionType = infusionType;
        this.bodyPosition = bodyPosition;
        showImageForPosition(bodyPosition);
        updateInfusionViews(this.infusionType.toString(), this.bodyPosition.toString());
        hideProgressDelayed();
    }

    /**
     * Clears any selection and resets the heading: the generic prompt for the whole body, or the
     * type's display name otherwise.
     */
    private void updateTitle() {
        this.selectedArea = null;
        this.infusionSite = null;
        this.hasSelection = false;
        invalidateOptionsMenu();
        if (InfusionSiteType.OTHER == infusionType) {
            bodyPartText.setText(getString(R.string.select_infusion_site));
        } else {
            bodyPartText.setText(InfusionSiteType.getDisplayName(infusionType));
        }
    }

    /**
     * Fills the toolbar with the current profile's picture and full name. Tapping the toolbar
     * opens the caregiver editor when the session is a caregiver acting in that role; otherwise it
     * opens the profile editor for the current profile id.
     */
    private void setupProfileHeader() {
        headerImage = toolbar.findViewById(R.id.patient_header_image);
        ImageUtils.loadProfileImage(headerImage, getApplicationContext());

        headerNameText = toolbar.findViewById(R.id.patient_header_name);
        headerNameText.setText(String.format("%s %s", SessionManager.getInstance().getCurrentProfile().getFirstName(), SessionManager.getInstance().getCurrentProfile().getLastName()));
        headerNameText.setHorizontallyScrolling(true);
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissActionView(false);
                Intent edit;
                if (SessionManager.getInstance().isCaregiver() && HemMobile.UserRole.CAREGIVER == HemMobile.getInstance().getCurrentRole()) {
                    edit = new Intent(SelectInfusionSiteActivity.this, EditCaregiver.class);
                } else {
                    edit = new Intent(SelectInfusionSiteActivity.this, EditProfileNew.class);
                    edit.putExtra("_id", SessionManager.getInstance().getCurrentProfile().getId());
                }
                startActivityForResult(edit, editRequestCode);
            }
        });
    }

    /**
     * Reads the extras and sets up the first state in this order: type and start side, slider
     * position, thumbnails, then restore of a passed site or a plain load, then read-only mode. An
     * exception or out-of-memory error stops the remaining steps and is only logged.
     */
    private void applyIntentExtras() {

        Intent intent = getIntent();
        try {

            // Slider value for the start side. It stays 0 when no type extra is given; the field
            // defaults OTHER and LEFT_BACK then remain, with isOtherSite false.
            int startPosition = 0;

            // Extract Infusion type information from intent if provided
            if (intent.hasExtra("infusionType")) {
                infusionType = (InfusionSiteType) intent.getSerializableExtra("infusionType");
                if (InfusionSiteType.OTHER == infusionType) {
                    isOtherSite = true;
                    bodyPosition = BodyPosition.FRONT;
                    // 50 is the middle of the five-stop slider, the FRONT stop.
                    startPosition = 50;
                    View view = findViewById(R.id.rl_infusion_main);
                    view.setBackgroundResource(R.drawable.bleed_bg);
                } else {
                    isOtherSite = false;
                    switch (infusionType) {
                        case LEFT_FOREARM:
                        case RIGHT_FOREARM:
                        case LEFT_HAND:
                        case RIGHT_HAND:
                            bodyPosition = BodyPosition.FRONT;
                            // On the two-stop slider FRONT is 100 and LEFT_BACK is 0.
                            startPosition = 100;
                            break;
                        default:
                            bodyPosition = BodyPosition.LEFT_BACK;
                            break;
                    }
                    View view = findViewById(R.id.rl_infusion_main);
                    view.setBackgroundResource(R.drawable.infusion_bg);
                }
            }
            rotationSeekBar.setProgress(startPosition);
            if (InfusionSiteType.OTHER != infusionType) {
                bodyPartText.setText(InfusionSiteType.getDisplayName(infusionType));
            }
            // Two-stop mode uses only the two end thumbnails.
            if (!isOtherSite) {
                leftImage.setVisibility(View.INVISIBLE);
                frontImage.setVisibility(View.INVISIBLE);
                rightImage.setVisibility(View.INVISIBLE);
            }
            if (imageViewsBySide == null || imageViewsBySide.size() == 0) {
                imageViewsBySide = new LinkedHashMap<String, ImageView>();
                if (isOtherSite) {
                    imageViewsBySide.put(BodyPosition.LEFT_BACK.toString(), backLeftImage);
                    imageViewsBySide.put(BodyPosition.LEFT.toString(), leftImage);
                    imageViewsBySide.put(BodyPosition.FRONT.toString(), frontImage);
                    imageViewsBySide.put(BodyPosition.RIGHT.toString(), rightImage);
                    imageViewsBySide.put(BodyPosition.RIGHT_BACK.toString(), backRightImage);
                } else {
                    // In two-stop mode the thumbnail at the right end stands for FRONT.
                    imageViewsBySide.put(BodyPosition.LEFT_BACK.toString(), backLeftImage);
                    imageViewsBySide.put(BodyPosition.FRONT.toString(), backRightImage);
                }
            }

            // A passed site is restored instead of the plain load; if restoring selects no area, a
            // toast and the heading say no site is available.
            if (intent.hasExtra("infusionSite")) {
                infusionSite = (InfusionSite) intent.getSerializableExtra("infusionSite");
                if (infusionSite != null) {
                    restoreInfusionSite(infusionSite);
                }
                if (selectedArea == null) {
                    Toast.makeText(this, R.string.no_infusion_site_available, Toast.LENGTH_SHORT).show();
                    bodyPartText.setText(getResources().getString(R.string.no_infusion_site_available));
                }
            } else {
                selectBodyPart(infusionType, bodyPosition);
            }
            // Read-only mode hides the slider and limits every view to horizontal panning;
            // invalidateOptionsMenu makes onPrepareOptionsMenu hide the menu.
            if (!intent.getBooleanExtra("isEditable", true)) {
                readOnly = true;
                invalidateOptionsMenu();
                this.findViewById(R.id.rl_slider).setVisibility(View.GONE);
                for (String key : infusionViewsByKey.keySet()) {
                    InfusionView view = infusionViewsByKey.get(key);
                    if (view != null) {
                        view.setHorizontalPanOnly(true);
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void showProgressDialog() {
        handler.sendEmptyMessage(1);
    }

    /**
     * Rebuilds a selection from a stored site. With the type or position missing, it searches the
     * views for the named part. With both present, it loads that view and pins the stored origin.
     */
    private void restoreInfusionSite(InfusionSite infusionSite) {
        if (infusionSite.getInfusionType() != null) {
            infusionType = infusionSite.getInfusionType();
        }
        if (infusionSite.getBodyPosition() != null) {
            bodyPosition = infusionSite.getBodyPosition();
        }
        int pos = 0;
        // Search path: when only the position is known, views whose key lacks that position name
        // are skipped. The first view that selects the part by name sets type and position from
        // its key, for example "LEFT_HAND|FRONT" split on the pipe. This path doesn't move the
        // slider.
        if (infusionSite.getInfusionType() == null || infusionSite.getBodyPosition() == null) {
            for (String key : infusionViewsByKey.keySet()) {
                if (infusionSite.getBodyPosition() != null && !key.contains(infusionSite.getBodyPosition().toString())) {
                    continue;
                }
                InfusionView infusionView = infusionViewsByKey.get(key);
                if (infusionView.selectAreaByName(infusionSite.getBodyPart())) {
                    String[] keys = TextUtils.split(key, "\\|");
                    infusionType = InfusionSiteType.valueOf(keys[0]);
                    bodyPosition = BodyPosition.valueOf(keys[1]);
                    updateInfusionViews(keys[0], keys[1]);
                    selectedArea = infusionView.getSelectedArea();
                    bodyPartText.setText(selectedArea.getName());
                    return;
                }
            }
        } else {
            InfusionView infusionView = infusionViewsByKey.get(String.format("%s|%s", infusionType.toString(), bodyPosition.toString()));
            if (infusionView != null) {
                float x = 0F;
                float y = 0F;
                // Origin is stored as "x,y" by onAreaSelected. An empty origin leaves the pin at
                // 0,0, and a parse failure keeps 0 for any coordinate not yet read.
                if (!TextUtils.isEmpty(infusionSite.getOrigin())) {
                    String[] points = TextUtils.split(infusionSite.getOrigin(), ",");
                    try {
                        x = Float.parseFloat(points[0]);
                        y = Float.parseFloat(points[1]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // The last argument is true only for the whole-body type, matching onAreaSelected,
                // where only that type pins the area itself.
                infusionView.selectAndPin(infusionSite.getBodyPart(), x, y, InfusionSiteType.OTHER == infusionType);
                selectedArea = infusionView.getSelectedArea();

                if (InfusionSiteType.OTHER == infusionType) {
                    bodyPartText.setText(selectedArea.getName());
                    View view = findViewById(R.id.rl_infusion_main);
                    view.setBackgroundResource(R.drawable.bleed_bg);
                } else {
                    bodyPartText.setText(InfusionSiteType.getDisplayName(infusionType));
                    View view = findViewById(R.id.rl_infusion_main);
                    view.setBackgroundResource(R.drawable.infusion_bg);
                }
                // Reloads the chosen view, then moves the slider to its stop: 0, 25, 50, 75 or 100
                // from left back round to right back.
                selectBodyPart(infusionType, bodyPosition);
                switch (bodyPosition) {
                    case LEFT_BACK:
                        pos = 0;
                        break;
                    case FRONT:
                        pos = 50;
                        break;
                    case RIGHT_BACK:
                        pos = 100;
                        break;
                    case LEFT:
                        pos = 25;
                        break;
                    case RIGHT:
                        pos = 75;
                        break;
                    default:
                        pos = 50;
                        break;
                }
                rotationSeekBar.setProgress(pos);
            }
        }

    }

    /**
     * Shows the view whose key equals "TYPE|POSITION", ignoring case, and loads its drawable when
     * one exists; every other view is set GONE.
     */
    private void updateInfusionViews(String infusionType, String bodyPosition) {
        boolean isBackPosition = false;
        for (String key : infusionViewsByKey.keySet()) {
            InfusionView infusionView = infusionViewsByKey.get(key);
            if (infusionView == null) {
                continue;
            }
            if (String.format("%s|%s", infusionType, bodyPosition).equalsIgnoreCase(key)) {
                int resId = getBodyPartDrawableId(infusionType, bodyPosition);
                if (resId != 0) {
                    loadInfusionImage(infusionView, resId);
                }
                infusionView.setVisibility(View.VISIBLE);
                // With no site yet, the current selectedArea is pushed into the newly shown view.
                if (infusionSite == null) {
                    infusionView.setSelectedArea(selectedArea);
                }
                if (BodyPosition.LEFT_BACK.toString().equalsIgnoreCase(bodyPosition) || BodyPosition.RIGHT_BACK.toString().equalsIgnoreCase(bodyPosition)) {
                    isBackPosition = true;
                }

                // don't hide backleft, backright view
            } else if (isBackPosition && (key.contains(BodyPosition.LEFT_BACK.toString()) || key.contains(BodyPosition.RIGHT_BACK.toString())) && key.contains(infusionType)) {
                // Reached for back keys after a back match. For OTHER|LEFT_BACK, the later
                // OTHER|RIGHT_BACK key holds the same view, and skipping it keeps that view
                // visible. Keys before the match are hidden as usual; for OTHER|RIGHT_BACK, the
                // earlier LEFT_BACK key hides the shared view, then the match shows it again.
                continue;
            } else {
                infusionView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only the thumbnail whose key matches the position is visible; requireNonNull fails fast on a
     * null entry.
     */
    private void showImageForPosition(BodyPosition bodyPosition) {
        for (String key : imageViewsBySide.keySet()) {
            ImageView imageView = imageViewsBySide.get(key);
            Objects.requireNonNull(imageView).setVisibility(bodyPosition.toString().equalsIgnoreCase(key) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * An area cleared in the view resets the heading and drops the selection.
     */
    @Override
    public void onSelectionCleared(ImageView view) {
        updateTitle();
    }

    /**
     * During user drags this only previews the thumbnail; the image is reloaded on release in
     * onStopTrackingTouch. Five-stop bands are 0-12 left back, 13-38 left, 39-63 front, 64-85
     * right and 86-100 right back. In two-stop mode, up to 50 is left back and above 50 is front.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            BodyPosition position = BodyPosition.FRONT;
            if (isOtherSite) {
                if ((progress >= 0 && progress <= 12)) {
                    position = BodyPosition.LEFT_BACK;
                } else if (progress > 12 && progress <= 38) {
                    position = BodyPosition.LEFT;
                } else if (progress > 38 && progress <= 63) {
                    position = BodyPosition.FRONT;
                } else if (progress > 63 && progress <= 85) {
                    position = BodyPosition.RIGHT;
                } else if (progress > 85 && progress <= 100) {
                    position = BodyPosition.RIGHT_BACK;
                } else {
                    return;
                }
            } else {
                if ((progress >= 0 && progress <= 50)) {
                    position = BodyPosition.LEFT_BACK;
                }
            }

            showImageForPosition(position);
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * On release the selection is cleared, the progress snaps to its band's stop, and the image
     * reloads only if the side changed. For example, releasing at 70 in five-stop mode falls in
     * 64-85, snaps to 75 and loads RIGHT; releasing at 30 in two-stop mode snaps to 0 and loads
     * LEFT_BACK.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        updateTitle();
        if (isOtherSite) {
            if ((progress >= 0 && progress <= 12)) {
                progress = 0;
                BodyPosition newPosition = BodyPosition.LEFT_BACK;
                if (newPosition != bodyPosition) {
                    selectBodyPart(infusionType, newPosition);
                }
            } else if (progress > 12 && progress <= 38) {
                progress = 25;
                BodyPosition newPosition = BodyPosition.LEFT;
                if (newPosition != bodyPosition) {
                    selectBodyPart(infusionType, newPosition);
                }
            } else if (progress > 38 && progress <= 63) {
                progress = 50;
                BodyPosition newPosition = BodyPosition.FRONT;
                if (newPosition != bodyPosition) {
                    selectBodyPart(infusionType, newPosition);
                }
            } else if (progress > 63 && progress <= 85) {
                progress = 75;
                BodyPosition newPosition = BodyPosition.RIGHT;
                if (newPosition != bodyPosition) {
                    selectBodyPart(infusionType, newPosition);
                }
            } else if (progress > 85 && progress <= 100) {
                progress = 100;
                BodyPosition newPosition = BodyPosition.RIGHT_BACK;
                if (newPosition != bodyPosition) {
                    selectBodyPart(infusionType, newPosition);
                }
            } else {
                progress = 0;
            }
        } else {
            if ((progress >= 0 && progress <= 50)) {
                progress = 0;
                BodyPosition newPosition = BodyPosition.LEFT_BACK;
                if (newPosition != bodyPosition) {
                    selectBodyPart(infusionType, newPosition);
                }
            } else {
                progress = 100;
                BodyPosition newPosition = BodyPosition.FRONT;
                if (newPosition != bodyPosition) {
                    selectBodyPart(infusionType, newPosition);
                }
            }
        }

        // Applies the snapped value; a change made from code reaches onProgressChanged with
        // fromUser false, so it isn't previewed again.
        seekBar.setProgress(progress);

    }

    /**
     * Records a tapped area. The whole-body type pins the area and shows its name; arm and hand
     * types show a pin and keep the type name. The pin's coordinates become the "x,y" origin that
     * restoreInfusionSite parses back. An id with no area leaves infusionSite as it was but still
     * sets hasSelection.
     */
    @Override
    public void onAreaSelected(ImageView view, int groupIndex) {
        this.hasSelection = true;
        InfusionView infusionView = (InfusionView) view;
        selectedArea = infusionView.getAreaById(groupIndex);

        if (selectedArea != null) {
            if (InfusionSiteType.OTHER == infusionType) {
                infusionView.selectAreaPinById(groupIndex);
                bodyPartText.setText(selectedArea.getName());
            } else {
                infusionView.showPinForId("", groupIndex);
                bodyPartText.setText(InfusionSiteType.getDisplayName(infusionType));
            }
            InfusionView.PinMarker point = infusionView.getPin(groupIndex);
            String origin = "";
            if (point != null) {
                origin = String.format("%s,%s", point.getX(), point.getY());
            }
            infusionSite = new InfusionSite(infusionType, bodyPosition, selectedArea.getName(), origin);
        }
        invalidateOptionsMenu();
    }

    /**
     * Refreshes the header name on every return, whatever the request code or result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        headerNameText.setText(String.format("%s %s", SessionManager.getInstance().getCurrentProfile().getFirstName(), SessionManager.getInstance().getCurrentProfile().getLastName()));
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onClick(View view) {

    }

    public void dismissActionView(Boolean updateText) {
        ActionBar actionBar = getSupportActionBar();
        View view = actionBar.getCustomView();
        getSupportActionBar().setCustomView(view);
    }

    /**
     * Counts the rows in the Infusion table; it returns true only when the cursor's first value is
     * 0. The database is closed on both paths, and a null cursor counts as not empty.
     */
    public boolean isInfusionTableEmpty() {
        DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
        helper.openDatabase();
        Cursor cr = helper.rawQuery("SELECT COUNT(*) FROM Infusion");
        if (cr != null) {
            cr.moveToFirst();
            if (cr.getInt(0) == 0) {
                helper.closeDatabase();
                cr.close();
                return true;
            }
        }
        helper.closeDatabase();
        if (cr != null) cr.close();
        return false;
    }

    /**
     * Inflates the menu; onPrepareOptionsMenu treats the first item as Done.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.dynamic_done_change, menu);
        return true;
    }

    /**
     * Recycles the infusion view bitmaps before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        recycleBitmaps();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent i;
        // Done returns infusionSite with RESULT_OK only after an area tap; otherwise a toast asks
        // for a body part.
        switch (item.getItemId()) {
            case R.id.menuterms:
                startActivity(new Intent(SelectInfusionSiteActivity.this, TermsAndConditions.class));
                break;
            case R.id.menusafetyinfo:
                i = new Intent(this, SafetyInfo.class);
                i.putExtra("showActionBar", true);
                startActivity(i);
                break;
            case R.id.menu_done:
                if (!hasSelection) {
                    Toast.makeText(getApplicationContext(), R.string.please_select_a_body_part, Toast.LENGTH_SHORT).show();
                } else {
                    Intent data = new Intent();
                    data.putExtra("infusionSite", infusionSite);
                    setResult(RESULT_OK, data);
                    finish();
                    recycleBitmaps();
                }

                break;

        }
        return true;
    }

    /**
     * Done stays enabled either way, so a tap without a selection can still show the prompt; only
     * the tint changes, blue with a selection and gray without. mutate keeps the color filter off
     * other users of the shared drawable. Returning false in read-only mode hides the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem doneItem;

        if (hasSelection) {
            menu.getItem(0).setEnabled(true);
            doneItem = menu.getItem(0);
            Drawable doneIcon = getApplicationContext().getDrawable(R.drawable.done);
            doneIcon = doneIcon.mutate();
            doneIcon.setColorFilter(getApplicationContext().getColor(R.color.pfzier_blue), PorterDuff.Mode.SRC_IN);
            doneItem.setIcon(doneIcon);
        } else {
            menu.getItem(0).setEnabled(true);
            doneItem = menu.getItem(0);
            Drawable doneIcon = getApplicationContext().getDrawable(R.drawable.done);
            doneIcon = doneIcon.mutate();
            doneIcon.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            doneItem.setIcon(doneIcon);
        }
        return !readOnly;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void setOverlayOff(View view) {
        this.overlayLayout.setVisibility(View.GONE);

    }

    /**
     * Shows the tip dialog; its OK button stores false for showoverlay_infusion in the hemoConfig
     * preferences and closes the dialog.
     */
    public void showOverlayTip() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.to_record_your_infusion_site);
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.custom_dialog_infusion_overlay, null);
        builder.setView(view);
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences settings = getSharedPreferences("hemoConfig", 0);
                settings.edit().putBoolean("showoverlay_infusion", false).apply();
                dialog.dismiss();

            }
        });
        AlertDialog ad = builder.create();
        ad.show();
    }
}
