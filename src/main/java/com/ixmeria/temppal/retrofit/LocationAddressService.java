/*
 * Declares a Retrofit call to the Google geocoding JSON endpoint that turns a latlng query and a
 * language into an Observable result.
 */
package com.ixmeria.temppal.retrofit;

import com.ixmeria.temppal.model.GoogleMapLocationResult;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface LocationAddressService {

    @GET("/maps/api/geocode/json")
    Observable<GoogleMapLocationResult> requestAddress(@Query("latlng") String latlng, @Query("language") String language);

}
