/*
 * Builds the JPush part of a push message: the builder's JSON holds only enabled true, build()
 * passes it to the message, and toJSON returns a copy made by reparsing its text, so callers
 * cannot change base.
 */
package com.brivelor.cloud.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JPush section of a push message.
 */
public class JPushMessage {
	private final JSONObject base;

	private JPushMessage(JSONObject base) {
		this.base = base;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private final JSONObject base = new JSONObject();

		Builder() {
			try {
				base.put("enabled", true);
			} catch (JSONException e) {
				throw new RuntimeException("Unexpected error!", e);
			}
		}

		public JPushMessage build() {
			return new JPushMessage(base);
		}
	}

	public JSONObject toJSON() {
		try {
			return new JSONObject(base.toString());
		} catch (JSONException e) {
			throw new RuntimeException("Unexpected error.", e);
		}
	}
}
