package com.ixmeria.temppal.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.location.LocationRequest;

/**
 * Keeps the most recent location in a static field shared by all instances. Location requests
 * start once the client reports it is connected.
 */
public class LocationTracker implements com.google.android.gms.common.api.f.b_2, com.google.android.gms.location.d_2 {

    private final Context context;
    private final LocationManager locationManager;
    private com.google.android.gms.common.api.f apiClient;
    private static Location lastLocation;

    public LocationTracker(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        apiClient = new com.google.android.gms.common.api.f.a_2(this.context)
                .a(this)
                .a(com.google.android.gms.location.e_2.aFA)
                .sk();
        apiClient.connect();
    }

    @Override
    public void z(Bundle bundle) {
        start();
    }

    @Override
    public void dR(int i) {
        apiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the first fix since the static field was empty requests a reverse geocode with
        // updateLastAddress true. Later fixes just replace lastLocation.
        if(lastLocation == null) {
            AddressResolver.INSTANCE.reverseGeocode(location, true);
        }
        lastLocation = location;
    }

    public void start() {
        if(apiClient.isConnected()) {
            LocationRequest mLocationRequest = new LocationRequest();
            mLocationRequest.L(1000);
            mLocationRequest.M(0);
            mLocationRequest.fk(100);

            // Permission check
            if (android.support.v4.app.a_2.b(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && android.support.v4.app.a_2.b(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Returns without requesting updates when neither fine nor coarse permission is
                // held. start() must run again after permission is granted.
                return;
            }
            try {
                com.google.android.gms.location.e_2.aFB.a(apiClient, mLocationRequest, this);
            } catch(SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    public static Location getLastLocation() {
        return lastLocation;
    }

    /**
     * True if either the GPS or the network provider is enabled.
     */
    public boolean isLocationEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
