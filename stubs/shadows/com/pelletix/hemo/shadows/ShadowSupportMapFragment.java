/*
 * Stand-in for the host: Google Maps draws through a renderer that Play services loads on a device, and this
 * host has neither. Here Play services answers that it is there, and SupportMapFragment shows a plain map of its
 * own (MapSurface), drawn from what the app gives the GoogleMap (ShadowGoogleMap).
 */
package com.pelletix.hemo.shadows;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(SupportMapFragment.class)
public class ShadowSupportMapFragment
{
    @RealObject
    private SupportMapFragment realFragment;
    private GoogleMap map;

    @Implementation
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return new MapSurface(inflater.getContext());
    }

    /** As on a device, the map is handed over later, on the main thread. */
    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback)
    {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map()));
    }

    private GoogleMap map()
    {
        if (map == null)
        {
            map = Shadow.newInstanceOf(GoogleMap.class);
            ((MapSurface) realFragment.getView()).show(Shadow.extract(map));
        }
        return map;
    }

    /** Play services, as far as the map needs it: its stand-in above. */
    @Implements(GoogleApiAvailabilityLight.class)
    public static class ShadowGoogleApiAvailabilityLight
    {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context)
        {
            return ConnectionResult.SUCCESS;
        }
    }
}
