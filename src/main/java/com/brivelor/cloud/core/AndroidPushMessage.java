/*
 * Holds a push payload section as a base JSON object plus optional message data, and renders both
 * as one JSON object. The builder seeds the base with "enabled": true.
 */
package com.brivelor.cloud.core;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidPushMessage {

	private JSONObject base;
	private PushMessage.MessageData data;
	
	public AndroidPushMessage(JSONObject base, PushMessage.MessageData data) {
		this.base = base;
		this.data = data;
	}
	
	public static Builder builder() {
		return new Builder();
	}
	
	public static class Builder {
		
		private JSONObject base;
		private PushMessage.MessageData data;
		
		public AndroidPushMessage build() {
			return new AndroidPushMessage(base, data);
		}
		
		Builder() {
			this.base = new JSONObject();
			try {
				base.put("enabled", true);
			} catch (JSONException e) {
				throw new RuntimeException("Unexpected error!", e);
			}
		}
	}
	
	public String toString() {
		return toJSON().toString();
	}
	public JSONObject toJSON() {
		try {
			// Parsing the base's text gives a fresh copy, so adding "data" below never changes the
			// stored base, and repeated calls give the same result.
			JSONObject json = new JSONObject(base.toString()); 
			if (data != null) {
				json.put("data", data.copyData());
			}
			return json;
		} catch (JSONException e) {
			throw new RuntimeException("Unexpected error.", e);
		}
	}
	
}
