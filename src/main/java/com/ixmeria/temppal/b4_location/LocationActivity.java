/*
 * Shows a single location on a Google map, either the device's last known position or a monitored
 * user's stored position, with a marker whose info window shows a temperature and a time. onCreate
 * requests fine-location permission. Only when it is granted does it start the LocationTracker and
 * ask the map fragment to call onMapReady; it also offers the location settings when GPS is off.
 * onMapReady picks the data source from the intent's INTENT_MAP_FLAG, configures the map, centres
 * the camera and draws the marker, polling every five seconds when no starting location exists.
 * onDestroy releases the subscriptions and stops the tracker.
 */
package com.ixmeria.temppal.b4_location;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.activity.BaseActivity;
import com.ixmeria.temppal.e4_monitor_account.TemperatureUnitStore;
import com.ixmeria.temppal.event.TemperatureConverter;
import com.ixmeria.temppal.MyApp;
import com.ixmeria.temppal.model.MonitorKiiUser;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.LocationTracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.schedulers.Schedulers;

public class LocationActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Package-private so the members injector can assign it; started in the permission callback
     * and stopped in onDestroy.
     */
    LocationTracker locationProvider;

    private MapFragment mapFragment;
    private GoogleMap map;
    /**
     * The polling subscription; moveCamera unsubscribes it as soon as a camera move succeeds.
     */
    private Subscription locationSubscription;

    private rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();
    private boolean isMarkerDrawn = false;
    /**
     * Set by the first successful moveCamera; onMapReady checks it to decide whether polling is
     * needed.
     */
    private boolean isCameraMoved = false;

    /**
     * Marker specs waiting to be drawn; addMarker clears the list before adding, so it holds at
     * most one entry.
     */
    private List<MarkerOptions> markers = new ArrayList<>();
    /**
     * Markers currently on the map, kept so refreshMarkers can remove them before adding new ones.
     */
    private List<com.google.android.gms.maps.model.Marker> markerViews = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection must come before the permission callback, which calls locationProvider.start.
        MyApp.getAppComponent().inject(this);

        setContentView(R.layout.activity_location);

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);

        // Request the location permission.
        com.tbruyelle.rxpermissions.RxPermissions.getInstance(this)
                .request(Manifest.permission.ACCESS_FINE_LOCATION).subscribe(new rx.functions.Action1<Boolean>() {

            @Override public void call(Boolean granted) {
                // If permission is denied, the tracker never starts and the map callback onMapReady(GoogleMap) is
                // never registered, so no map setup runs.
                if (granted) {
                    locationProvider.start();
                    mapFragment.getMapAsync(LocationActivity.this);
                }
            }
        });

        // Only the GPS provider is checked. Either dialog button finishes this activity; the
        // positive one first opens the system location settings.
        if (!isLocationEnabled(this)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.LOCATION_PLEASE_ENABLE_LOCATION)
                    .setPositiveButton(R.string.LOCATION_SETTING, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent e = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(e);
                            dialogInterface.dismiss();
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.LOCATION_CANCEL, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            finish();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        subscriptions.unsubscribe();
        locationProvider.stop();
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        LocationInfoWindowAdapter locationInfoWindowAdapter;
        Location location;
        // Stays an empty MonitorKiiUser in the local branch; the polling code reads it only in the
        // remote branch.
        MonitorKiiUser tempMonitorKiiUser = new MonitorKiiUser();

        // The intent must carry INTENT_MAP_FLAG, otherwise equals is called on null. INTENT_LOCAL
        // selects the device's position; any other value selects the monitor user in
        // INTENT_MONITOR_KII_USER.
        if (getIntent().getStringExtra("INTENT_MAP_FLAG").equals("INTENT_LOCAL")) {
            // Local branch: the temperature comes from the TEMP extra (0.0 when absent), the unit
            // from INTENT_PREFER_DEGREE, and the time is now.
            locationInfoWindowAdapter = new LocationInfoWindowAdapter(this,
                    getIntent().getDoubleExtra("TEMP", 0.0),
                    (AppPreferences.TemperatureUnit) getIntent().getSerializableExtra("INTENT_PREFER_DEGREE"),
                    new Date(System.currentTimeMillis()));

            // May be null when no fix exists yet; moveCamera and addMarker then do nothing, and
            // polling takes over.
            location = LocationTracker.getLastLocation();
        } else {
            // The remote branch builds a Location from the monitor's stored coordinates, so the
            // location is never null here.
            location = new Location("");
            tempMonitorKiiUser = (MonitorKiiUser) getIntent().getSerializableExtra("INTENT_MONITOR_KII_USER");
            location.setLongitude(tempMonitorKiiUser.getLocationLongitude());
            location.setLatitude(tempMonitorKiiUser.getLocationLatitude());

            // The monitor's temperature is converted into the unit saved for that login name, and
            // the same unit labels it. A null record time becomes the current date inside the
            // adapter.
            locationInfoWindowAdapter = new LocationInfoWindowAdapter(this,
                    TemperatureConverter.convert(tempMonitorKiiUser.getTemperature(),
                            TemperatureUnitStore.INSTANCE.getUnit(tempMonitorKiiUser.getLoginName())),
                    TemperatureUnitStore.INSTANCE.getUnit(tempMonitorKiiUser.getLoginName()),
                    tempMonitorKiiUser.getLatestTempDataRecordTime());
        }

        map = googleMap;
        map.setMapType(1);

        // Stop here when the location permission is not granted
        int permission = android.support.v4.app.ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // setMyLocationEnabled below needs this permission. Returning here leaves the map without
        // an adapter, a camera move or a marker.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        map.setTrafficEnabled(true);
        map.setIndoorEnabled(true);

        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setCompassEnabled(true);

        if (getIntent().getStringExtra("INTENT_MAP_FLAG").equals("INTENT_LOCAL")) {
            // The device's own location layer is shown only in the local case, where it matches
            // the marker.
            map.setMyLocationEnabled(true);
        } else {
            map.setMyLocationEnabled(false);
        }

        // Must be set before markers are added, because refreshMarkers calls showInfoWindow, which
        // builds the contents through this adapter.
        map.setInfoWindowAdapter(locationInfoWindowAdapter);

        // moveCamera also calls addMarker, and addMarker clears its list first, so the map still
        // ends with one marker.
        moveCamera(location);
        addMarker(location);

        // isCameraMoved is false only when the starting location was null, which can happen only
        // in the local branch.
        if (!isCameraMoved) {

            final MonitorKiiUser monitor = tempMonitorKiiUser;

            // Each tick is computed on the io scheduler and delivered on the main thread, where
            // map calls must run; the first tick comes five seconds after subscribing.
            locationSubscription = rx.Observable
                    .interval(5L, TimeUnit.SECONDS, Schedulers.io())
                    .map(new rx.functions.Func1<Long, Location>() {
                        @Override
                        public Location call(Long count) {

                            // Starts as an empty Location so the remote branch can fill in
                            // coordinates. In the local branch it is replaced by the tracker's
                            // last fix, which may be null.
                            Location tempLocation = new Location("");
                            if (getIntent().getStringExtra("INTENT_MAP_FLAG").equals("INTENT_LOCAL")) {
                                tempLocation = LocationTracker.getLastLocation();
                            } else {
                                tempLocation.setLatitude(monitor.getLocationLatitude());
                                tempLocation.setLongitude(monitor.getLocationLongitude());
                            }
                            return tempLocation;
                        }
                    })
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new rx.functions.Action1<Location>() {
                        @Override
                        public void call(Location location) {
                            // A null location skips both calls and waits for the next tick; a
                            // non-null one moves the camera, which ends this subscription.
                            moveCamera(location);
                            addMarker(location);
                        }
                    });

            // Added so onDestroy stops the polling if it is still running.
            subscriptions.add(locationSubscription);
        }
    }

    /**
     * Reports only whether the GPS provider is enabled; network-based location does not count.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    private void moveCamera(Location location) {

        // A null location leaves the camera where it is and isCameraMoved unchanged.
        if (location == null) {
            return;
        }

        // Move the camera to the location.
        CameraPosition position = new CameraPosition.Builder()
                .target(new LatLng(location.getLatitude(), location.getLongitude()))
                .zoom(17)
                .bearing(90f)
                .build();
        // Zoom level 17 with a bearing of 90 degrees, so east points up.
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(position));
        isCameraMoved = true;

        // Stops the polling after the first successful move; on the first call from onMapReady the
        // subscription is still null.
        if (locationSubscription != null) {
            locationSubscription.unsubscribe();
        }

        addMarker(location);
    }

    private void addMarker(Location location) {

        // A null location keeps the previous marker on the map.
        if (location == null) {
            return;
        }

        // Remove current markers :
        markers.clear();

        // Create custom color icon :
        com.google.android.gms.maps.model.BitmapDescriptor icon = com.google.android.gms.maps.model.BitmapDescriptorFactory
                .fromResource(R.drawable.ic_location_red);

        // Create a new marker :
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // Uses the ic_location_red drawable as the icon; the info window contents come from the
        // adapter set in onMapReady.
        MarkerOptions markerOptions = new MarkerOptions()
                .position(latLng)
                .icon(icon);
        markers.add(markerOptions);

        // Refresh markers on the map view :
        refreshMarkers();
    }

    private void refreshMarkers() {

        GoogleMap googleMap = map;

        // Without a map nothing is drawn, but markers keeps its entry for the next refresh.
        if (googleMap == null) {
            return;
        }

        // Remove the current markers from the map view :
        for (com.google.android.gms.maps.model.Marker markerView : markerViews) {
            // Old markers must be removed first, otherwise each refresh would leave another marker
            // on the map.
            markerView.remove();
        }
        markerViews.clear();

        // Add the new markers to the map view :
        for (MarkerOptions marker : markers) {
            com.google.android.gms.maps.model.Marker markerView = googleMap.addMarker(marker);
            // Opens the info window at once, so the temperature and time show without a tap.
            markerView.showInfoWindow();
            markerViews.add(markerView);
        }
    }
}
