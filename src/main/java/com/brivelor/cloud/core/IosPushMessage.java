/*
 * Assembles a push payload section from three parts. The first is a base JSON object that the
 * builder seeds with "enabled": true and fills with sound and contentAvailable values. The second
 * is an alert object holding the body, and the third is optional message data. The builder mutates
 * its own objects and hands them to the instance, and toJSON merges them into a new object.
 */
package com.brivelor.cloud.core;

import org.json.JSONException;
import org.json.JSONObject;

public class IosPushMessage {
	public static class IosPushData extends PushMessage.MessageData {

	}


	private JSONObject base;
	private PushMessage.MessageData data;
	private JSONObject alert;
	IosPushMessage(JSONObject base, PushMessage.MessageData data, JSONObject aps) {
		this.base = base;
		this.data = data;
		this.alert = aps;
	
	}
	public static Builder builder() {
		return new Builder();
	}
	public static class Builder {
		private JSONObject base;
		private PushMessage.MessageData data;
		private JSONObject alert;

	
		public IosPushMessage build() {
			return new IosPushMessage(base, data, alert);
		}
		Builder() {
			this.base = new JSONObject();
			this.alert = new JSONObject();
			try {
				base.put("enabled", true);
			} catch (JSONException e) {
				throw new RuntimeException("Unexpected error!", e);
			}
		}
		public Builder setData(IosPushData data) {
			this.data = data;
			return this;
		}
		public Builder setSound(String sound) {
			try {
				base.put("sound", sound);
			} catch (JSONException e) {
				throw new RuntimeException("Unexpected error!", e);
			}
			return this;
		}
		public Builder setBody(String body) {
			try {
				alert.put("body", body);
			} catch (JSONException e) {
				throw new RuntimeException("Unexpected error.", e);
			}
			return this;
		}
		public Builder setContentAvailable(int contentAvailable) {
			try {
				base.put("contentAvailable", contentAvailable);
			} catch (JSONException e) {
				throw new RuntimeException("Unexpected error.", e);
			}
			return this;
		}
	}
	public String toString() {
		return toJSON().toString();
	}
	public JSONObject toJSON() {
		try {
			// Copying base through its text keeps toJSON repeatable; the data and alert keys are
			// added only to the copy.
			JSONObject json = new JSONObject(base.toString()); 
			if (data != null) {
				json.put("data", data.copyData());
			}
			// An alert with no keys, as when setBody was never called, is left out entirely rather
			// than sent as an empty object.
			if (alert.length() > 0) {
				json.put("alert", alert);
			}
			return json;
		} catch (JSONException e) {
			throw new RuntimeException("Unexpected error.", e);
		}
	}
	
	

}
