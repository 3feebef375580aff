/*
 * Stand-in for the host (see ShadowSupportMapFragment): the plain map shown in place of Google's renderer. It has
 * no tiles: it draws each marker's icon around the camera's target, scaled so that every marker fits. A tap on a
 * marker goes to the map's marker-click listener; when that does not take it, the marker's info window (from the
 * map's InfoWindowAdapter) opens above it, and a tap on the window goes to the info-window click listener.
 */
package com.pelletix.hemo.shadows;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.shadow.api.Shadow;

import java.util.List;

public class MapSurface extends FrameLayout
{
    /** The smallest stretch of the map shown, in degrees, so that a lone marker is not drawn at any zoom. */
    private static final double MIN_SPAN_DEGREES = 0.05;
    private static final int ICON_SIZE_DP = 32;

    private final Paint plainMarker = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ShadowGoogleMap map;
    private View infoWindow;

    MapSurface(Context context)
    {
        super(context);
        setWillNotDraw(false);
        setBackgroundColor(0xFFE8E4D8);
        plainMarker.setColor(0xFFD32F2F);
    }

    void show(ShadowGoogleMap map)
    {
        this.map = map;
        map.surface = this;
        invalidate();
    }

    /** The markers on the map, in the order they were added (the last is drawn on top). */
    public List<Marker> markers()
    {
        return map.markers;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (map == null)
        {
            return;
        }
        for (Marker marker : map.markers)
        {
            Rect bounds = boundsOf(marker);
            Drawable icon = iconOf(marker);
            if (icon == null)
            {
                canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), bounds.width() / 2f, plainMarker);
            }
            else
            {
                icon.setBounds(bounds);
                icon.draw(canvas);
            }
        }
    }

    private Drawable iconOf(Marker marker)
    {
        MarkerOptions options = ((ShadowGoogleMap.ShadowMarker) Shadow.extract(marker)).options;
        if (options.getIcon() == null)
        {
            return null;
        }
        return getContext().getDrawable(((ShadowGoogleMap.ShadowBitmapDescriptor) Shadow.extract(options.getIcon())).resourceId);
    }

    /** The marker's icon box: its bottom centre stands on the marker's position. */
    private Rect boundsOf(Marker marker)
    {
        LatLng centre = map.cameraTarget != null ? map.cameraTarget : map.markers.get(0).getPosition();
        double span = MIN_SPAN_DEGREES;
        for (Marker other : map.markers)
        {
            LatLng position = other.getPosition();
            double away = Math.max(Math.abs(position.latitude - centre.latitude), Math.abs(position.longitude - centre.longitude));
            span = Math.max(span, 2.4 * away);
        }
        int size = Math.min(getWidth(), getHeight());
        LatLng position = marker.getPosition();
        int x = (int) (getWidth() / 2.0 + (position.longitude - centre.longitude) / span * size);
        int y = (int) (getHeight() / 2.0 - (position.latitude - centre.latitude) / span * size);
        int icon = (int) (ICON_SIZE_DP * getResources().getDisplayMetrics().density);
        return new Rect(x - icon / 2, y - icon, x + icon / 2, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_UP && map != null)
        {
            for (int i = map.markers.size() - 1; i >= 0; i--)
            {
                if (boundsOf(map.markers.get(i)).contains((int) event.getX(), (int) event.getY()))
                {
                    tap(map.markers.get(i));
                    return true;
                }
            }
            closeInfoWindow();
        }
        return true;
    }

    /** A tap on the marker, as on a device's map. */
    public void tap(Marker marker)
    {
        if (map.markerClickListener != null && map.markerClickListener.onMarkerClick(marker))
        {
            return;
        }
        closeInfoWindow();
        View window = map.infoWindowAdapter != null ? map.infoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null)
        {
            TextView title = new TextView(getContext());
            title.setText(marker.getTitle());
            title.setTextColor(Color.BLACK);
            title.setBackgroundColor(Color.WHITE);
            window = title;
        }
        window.setOnClickListener(v -> {
            if (map.infoWindowClickListener != null)
            {
                map.infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        window.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        Rect bounds = boundsOf(marker);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        params.leftMargin = Math.max(0, bounds.centerX() - window.getMeasuredWidth() / 2);
        params.topMargin = Math.max(0, bounds.top - window.getMeasuredHeight());
        addView(window, params);
        infoWindow = window;
    }

    void closeInfoWindow()
    {
        if (infoWindow != null)
        {
            removeView(infoWindow);
            infoWindow = null;
        }
    }
}
