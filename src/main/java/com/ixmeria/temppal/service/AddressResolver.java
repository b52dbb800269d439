/*
 * Resolves a device location into a street address through a Retrofit geocoding client that the
 * enum singleton builds once. When asked, it caches the first formatted address so getLastAddress
 * can return it later.
 */
package com.ixmeria.temppal.service;

import android.location.Location;

import com.ixmeria.temppal.MyApp;
import com.ixmeria.temppal.model.GoogleMapLocationResult;
import com.ixmeria.temppal.retrofit.LocationAddressService;

import java.util.Locale;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.schedulers.Schedulers;

public enum AddressResolver {

    INSTANCE;

    /**
     * Starts as "" and is overwritten only by reverseGeocode calls made with updateLastAddress
     * true. A null location leaves it untouched.
     */
    private String lastAddress;
    private Retrofit retrofit;
    private LocationAddressService locationService;

    AddressResolver() {
        lastAddress = "";
        retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .baseUrl(MyApp.geocodingBaseUrl)
                .build();
        locationService = retrofit.create(LocationAddressService.class);
    }

    public rx.Observable<GoogleMapLocationResult> reverseGeocode(Location location, final boolean updateLastAddress) {
        // A null location short-circuits with an empty result object and makes no network request.
        if(location == null) return rx.Observable.just(new GoogleMapLocationResult());
        // Uses Java's default double formatting: latitude 25.5 and longitude 121.25 give
        // "25.5,121.25".
        final String locationString = location.getLatitude() + "," + location.getLongitude();
        return locationService.requestAddress(locationString, Locale.getDefault().getLanguage())
                .map(new rx.functions.Func1<GoogleMapLocationResult, GoogleMapLocationResult>() {
                    @Override
                    public GoogleMapLocationResult call(GoogleMapLocationResult locationResult) {
                        // This map runs before observeOn, so it runs on the io scheduler, and the
                        // cache is written there rather than on the main thread.
                        if(!updateLastAddress) return locationResult;
                        // An empty result list clears the cached address instead of keeping the
                        // previous one.
                        if(locationResult.getResults().size() > 0) {
                            lastAddress = locationResult.getResults().get(0).getFormattedAddress();
                        } else {
                            lastAddress = "";
                        }
                        return locationResult;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
    }

    public String getLastAddress() {
        return lastAddress;
    }
}
