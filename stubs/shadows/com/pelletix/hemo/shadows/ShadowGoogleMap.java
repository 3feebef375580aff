/*
 * Stand-in for the host (see ShadowSupportMapFragment): what Google's renderer keeps for a map, with the calls the
 * app makes: its markers, the camera's target, the click listeners and the info-window adapter. MapSurface draws
 * them. The nested shadows keep a marker's options, a camera update's target and an icon's drawable resource.
 */
package com.pelletix.hemo.shadows;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

@Implements(GoogleMap.class)
public class ShadowGoogleMap
{
    final List<Marker> markers = new ArrayList<>();
    LatLng cameraTarget;
    GoogleMap.OnMarkerClickListener markerClickListener;
    GoogleMap.OnInfoWindowClickListener infoWindowClickListener;
    GoogleMap.InfoWindowAdapter infoWindowAdapter;
    MapSurface surface;

    @Implementation
    protected Marker addMarker(MarkerOptions options)
    {
        Marker marker = Shadow.newInstanceOf(Marker.class);
        ((ShadowMarker) Shadow.extract(marker)).options = options;
        markers.add(marker);
        redraw();
        return marker;
    }

    @Implementation
    protected void clear()
    {
        markers.clear();
        if (surface != null)
        {
            surface.closeInfoWindow();
        }
        redraw();
    }

    @Implementation
    protected void moveCamera(CameraUpdate update)
    {
        // Only a target from the newLatLng shadow below is kept, with no zoom; an update lacking
        // one leaves cameraTarget null, and MapSurface then centres on the first marker.
        cameraTarget = ((ShadowCameraUpdate) Shadow.extract(update)).target;
        redraw();
    }

    @Implementation
    protected void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener)
    {
        // When this listener returns false, MapSurface opens the info window but does not move the
        // camera to the marker, as Google's map does by default.
        markerClickListener = listener;
    }

    @Implementation
    protected void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener)
    {
        infoWindowClickListener = listener;
    }

    @Implementation
    protected void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter)
    {
        infoWindowAdapter = adapter;
    }

    private void redraw()
    {
        if (surface != null)
        {
            surface.invalidate();
        }
    }

    @Implements(Marker.class)
    public static class ShadowMarker
    {
        MarkerOptions options;

        @Implementation
        protected String getTitle()
        {
            return options.getTitle();
        }

        @Implementation
        protected String getSnippet()
        {
            return options.getSnippet();
        }

        @Implementation
        protected LatLng getPosition()
        {
            return options.getPosition();
        }
    }

    @Implements(CameraUpdateFactory.class)
    public static class ShadowCameraUpdateFactory
    {
        @Implementation
        protected static CameraUpdate newLatLng(LatLng target)
        {
            CameraUpdate update = Shadow.newInstanceOf(CameraUpdate.class);
            ((ShadowCameraUpdate) Shadow.extract(update)).target = target;
            return update;
        }
    }

    @Implements(CameraUpdate.class)
    public static class ShadowCameraUpdate
    {
        LatLng target;
    }

    @Implements(BitmapDescriptorFactory.class)
    public static class ShadowBitmapDescriptorFactory
    {
        @Implementation
        protected static BitmapDescriptor fromResource(int resourceId)
        {
            BitmapDescriptor icon = Shadow.newInstanceOf(BitmapDescriptor.class);
            ((ShadowBitmapDescriptor) Shadow.extract(icon)).resourceId = resourceId;
            return icon;
        }
    }

    @Implements(BitmapDescriptor.class)
    public static class ShadowBitmapDescriptor
    {
        int resourceId;
    }
}
