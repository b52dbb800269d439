/*
 * Stand-in for Google Play services' LocationServices. Without Play services there is no fused
 * provider: FusedLocationApi relays the platform LocationManager's fixes (GPS and network for
 * PRIORITY_HIGH_ACCURACY, network otherwise) to the listener on the main thread. A new request
 * for the same listener replaces the previous one; removing it ends the relay.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * One relay map is shared by all clients and keyed only by the app's listener, so requests with
 * the same listener from different GoogleApiClient objects replace each other.
 */
public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        private final Map<LocationListener, android.location.LocationListener> relays = new HashMap<>();

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            android.location.LocationListener relay = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            android.location.LocationListener previous = relays.put(listener, relay);
            if (previous != null) {
                locationManager.removeUpdates(previous);
            }
            String[] providers = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                    : new String[]{LocationManager.NETWORK_PROVIDER};
            for (String provider : providers) {
                if (locationManager.getAllProviders().contains(provider)) {
                    // Fixes arrive at the request's interval with no minimum distance; the fastest
                    // interval is not applied, and an absent provider is skipped without error.
                    locationManager.requestLocationUpdates(provider, request.interval, 0f, relay, Looper.getMainLooper());
                }
            }
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener relay = relays.remove(listener);
            if (relay != null) {
                ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(relay);
            }
        }
    };

    private LocationServices() {
    }
}
