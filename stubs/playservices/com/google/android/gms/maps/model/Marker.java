/*
 * Stand-in for Google Play services' Marker: a marker of the GoogleMap stand-in. Showing its info
 * window builds the window with the map's InfoWindowAdapter (getInfoWindow, else getInfoContents).
 */
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final LatLng position;
    private final BitmapDescriptor icon;
    private final GoogleMap.InfoWindowAdapter infoWindowAdapter;
    private boolean removed;
    private View infoWindow;

    public Marker(MarkerOptions options, GoogleMap.InfoWindowAdapter infoWindowAdapter) {
        this.position = options.position;
        this.icon = options.icon;
        this.infoWindowAdapter = infoWindowAdapter;
    }

    public void showInfoWindow() {
        if (!removed && infoWindowAdapter != null) {
            infoWindow = infoWindowAdapter.getInfoWindow(this);
            if (infoWindow == null) {
                infoWindow = infoWindowAdapter.getInfoContents(this);
            }
        }
    }

    public void remove() {
        removed = true;
        infoWindow = null;
    }
}
