/*
 * Immutable latitude/longitude pair stored in object fields as {"_type":"point","lat":…,"lon":…};
 * fromJSON reads lat and lon only and reports missing or non-numeric values as KiiJsonException
 * carrying the JSON text.
 */
package com.brivelor.cloud.core;

import com.brivelor.cloud.core.exception.KiiJsonException;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoPoint {
	private final double latitude;
	private final double longitude;

	public GeoPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("_type", "point");
			json.put("lat", latitude);
			json.put("lon", longitude);
		} catch (JSONException e) {
			// org.json rejects NaN and infinite doubles, which surface here as
			// IllegalArgumentException.
			throw new IllegalArgumentException("Invalid point.", e);
		}
		return json;
	}

	static GeoPoint fromJSON(JSONObject json) {
		try {
			return new GeoPoint(json.getDouble("lat"), json.getDouble("lon"));
		} catch (JSONException e) {
			throw new KiiJsonException(json.toString());
		}
	}
}
