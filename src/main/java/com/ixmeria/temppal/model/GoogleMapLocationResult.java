/*
 * Maps only formatted_address from each result; any other fields in the JSON are ignored.
 */
package com.ixmeria.temppal.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The reverse-geocoding answer: results[].formatted_address, read with Gson.
 */
public class GoogleMapLocationResult {
    /**
     * Initialised empty, so getResults is not null when the JSON has no results key.
     */
    private List<Result> results = new ArrayList<>();

    public List<Result> getResults() {
        return results;
    }

    public static class Result {
        @SerializedName("formatted_address")
        private String formattedAddress;

        public String getFormattedAddress() {
            return formattedAddress;
        }
    }
}
