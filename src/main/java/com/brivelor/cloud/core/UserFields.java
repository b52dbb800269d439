package com.brivelor.cloud.core;

import com.brivelor.cloud.analytics.upload.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a set of removed keys beside the field map. Setting a key through the overrides below
 * takes it back out of that set.
 */
public class UserFields extends FieldMap {
	private final HashSet<String> removedKeys = new HashSet<String>();

	/**
	 * Sets the display name such as display name.
	 *
	 * @param name the user's display name
	 * @throws IllegalArgumentException if the given name is invalid.
	 */
	public void setDisplayName(String name) {
		if (!User.isValidDisplayName(name)) {
			throw new IllegalArgumentException("display name is invalid.");
		}
		putString("displayName", name);
	}

	/**
	 * Sets the country code.
	 *
	 * @param countryCode the country code
	 * @throws IllegalArgumentException if the give country code is invalid.
	 */
	public void setCountry(String countryCode) {
		if (!User.isValidCountryCode(countryCode)) {
			throw new IllegalArgumentException("country code is invalid.");
		}
		putString("country", countryCode);
	}

	/**
	 * Sets the locale.
	 *
	 * @param locale a LocaleTag object
	 */
	public void setLocale(LocaleTag locale) {
		if (locale == null) {
			throw new IllegalArgumentException("locale is null.");
		}
		putString("locale", locale.toString());
	}

	@Override
	public String toString() {
		// Returns null, after logging, if serialization fails, rather than throwing.
		String result = null;
		try {
			result = toJson();
		} catch (JSONException e) {
			Logger.logError("UserFields", "fail to toString()", e);
		}
		return result;
	}

	@Override
	public void set(String key, String value) {
		super.set(key, value);
		removedKeys.remove(key);
	}

	@Override
	public void setBoolean(String key, Boolean value) {
		super.setBoolean(key, value);
		removedKeys.remove(key);
	}

	@Override
	public void setObject(String key, JSONObject jsonObject) {
		super.setObject(key, jsonObject);
		removedKeys.remove(key);
	}

	/**
	 * Remove the field which is called the 'key' and records it as removed.
	 */
	@Override
	public void remove(String key) {
		super.remove(key);
		removedKeys.add(key);
	}

	@Override
	boolean isWritableKey(String key) {
		return User.isWritableField(key);
	}

	/**
	 * Works on a copy of fields, so stripping removed keys leaves the stored map as it is. A
	 * removed key never appears in the output.
	 */
	String toJson() throws JSONException {
		JSONObject obj = new JSONObject(fields.toString());
		for (String key : removedKeys) {
			obj.remove(key);
		}
		return obj.toString();
	}

	Set<String> getRemovedKeys() {
		return Collections.unmodifiableSet(removedKeys);
	}

	/**
	 * Empty only when nothing was set and nothing was removed. A removal by itself counts as a
	 * change.
	 */
	public boolean isEmpty() {
		return removedKeys.size() == 0 && fields.length() == 0;
	}



}
