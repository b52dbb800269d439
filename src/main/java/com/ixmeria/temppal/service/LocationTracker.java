/*
 * Keeps a fused location client connected and requests frequent location updates once it connects.
 * Each update is stored in a static field that every instance and getLastLocation share. The first
 * update seen by the process also triggers a reverse geocode that fills AddressResolver's cached
 * address. The constructor starts connecting, onConnected calls start, and stop removes updates
 * and disconnects.
 */
package com.ixmeria.temppal.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.location.LocationRequest;

public class LocationTracker implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.location.LocationListener {

    private final Context context;
    private final LocationManager locationManager;
    private com.google.android.gms.common.api.GoogleApiClient apiClient;
    /**
     * Static, so it outlives stop and any single instance; null until the first update arrives.
     */
    private static Location lastLocation;

    public LocationTracker(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        apiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(this.context)
                .addConnectionCallbacks(this)
                .addApi(com.google.android.gms.location.LocationServices.API)
                .build();
        apiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        start();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnecting leads back to onConnected, which requests updates again.
        apiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the very first update, while lastLocation is still null, is geocoded; later updates
        // just replace the stored location.
        if(lastLocation == null) {
            // The empty error action keeps a failed lookup from surfacing as an unhandled RxJava
            // error.
            AddressResolver.INSTANCE.reverseGeocode(location, true).subscribe(rx.functions.Actions.empty(), rx.functions.Actions.empty());
        }
        lastLocation = location;
    }

    public void start() {
        // Calling start before the client connects does nothing; onConnected calls it again once
        // the connection is up.
        if(apiClient.isConnected()) {
            LocationRequest mLocationRequest = new LocationRequest();
            // Asks for an update every 1000 ms and accepts updates as fast as they arrive.
            mLocationRequest.setInterval(1000);
            mLocationRequest.setFastestInterval(0);
            mLocationRequest.setPriority(100);

            // Permission check
            if (android.support.v4.app.ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && android.support.v4.app.ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // When neither fine nor coarse location permission is granted, updates are
                // silently not requested.
                return;
            }
            try {
                com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, mLocationRequest, this);
            } catch(SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops the updates and disconnects the client. The last location stays.
     */
    public void stop() {
        if (apiClient.isConnected()) {
            com.google.android.gms.location.LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
        // Disconnect always runs, but updates are removed first only while the client is still
        // connected.
        apiClient.disconnect();
    }

    public static Location getLastLocation() {
        return lastLocation;
    }

    public boolean isLocationEnabled() {
        // True when either the GPS or the network provider is enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
