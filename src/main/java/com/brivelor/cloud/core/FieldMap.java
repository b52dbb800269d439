package com.brivelor.cloud.core;

import android.text.TextUtils;

import com.brivelor.cloud.core.exception.KiiJsonException;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key/value fields: json holds the current values, jsonPatch the values set since the last save.
 * fields is json under the name UserFields uses.
 */
public class FieldMap {
	JSONObject json;
	JSONObject jsonPatch;
	JSONObject fields;

	FieldMap() {
		this(new JSONObject(), new JSONObject());
	}

	FieldMap(JSONObject json, JSONObject jsonPatch) {
		this.json = json;
		this.jsonPatch = jsonPatch;
		this.fields = json;
	}

	/**
	 * Keys the public setters accept; by default any non-empty key.
	 */
	boolean isWritableKey(String key) {
		return !TextUtils.isEmpty(key);
	}

	void putValue(String key, Object value) {
		try {
			json.put(key, value);
			jsonPatch.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException("can't accept " + key, e);
		}
	}

	void putString(String key, String value) {
		putValue(key, value);
	}

	private void checkKey(String key) {
		if (!isWritableKey(key)) {
			throw new IllegalArgumentException(key + " can not be set.");
		}
	}

	public void set(String key, String value) {
		checkKey(key);
		putValue(key, value);
	}

	public void setBoolean(String key, Boolean value) {
		checkKey(key);
		putValue(key, value);
	}

	public void setObject(String key, JSONObject jsonObject) {
		checkKey(key);
		putValue(key, jsonObject);
	}

	/**
	 * Copies the given values (from a server response) into the current values.
	 */
	void merge(JSONObject values) {
		try {
			for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
				String key = keys.next();
				json.put(key, values.get(key));
			}
		} catch (JSONException e) {
			throw new KiiJsonException("Response format is invalid");
		}
	}

	public void remove(String key) {
		json.remove(key);
		jsonPatch.remove(key);
	}

	public boolean has(String key) {
		return json.has(key);
	}

	public String getString(String key, String defaultValue) {
		return json.has(key) ? json.optString(key) : defaultValue;
	}

	/**
	 * Throws KiiJsonException when the field is absent.
	 */
	public String getString(String key) {
		try {
			return json.getString(key);
		} catch (JSONException e) {
			throw new KiiJsonException(key + " is not present.");
		}
	}
}
