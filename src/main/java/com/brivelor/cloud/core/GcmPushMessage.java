/*
 * Builds the GCM part of a push message as JSON: the builder starts from enabled true, adds
 * timeToLive when set, and build() hands its object to the message, whose toJSON returns a fresh
 * copy. ReservedKeyChecker screens message data keys that GCM reserves.
 */
package com.brivelor.cloud.core;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The GCM section of a push message.
 */
public class GcmPushMessage {
	private final JSONObject base;

	private GcmPushMessage(JSONObject base) {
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

		public Builder setTimeToLive(int timeToLive) {
			try {
				base.put("timeToLive", timeToLive);
			} catch (JSONException e) {
				throw new RuntimeException("Unexpected error!", e);
			}
			return this;
		}

		public GcmPushMessage build() {
			return new GcmPushMessage(base);
		}
	}

	public JSONObject toJSON() {
		try {
			// Reparsing the serialized text gives an independent copy, so changes made by the
			// caller do not reach base.
			return new JSONObject(base.toString());
		} catch (JSONException e) {
			throw new RuntimeException("Unexpected error.", e);
		}
	}

	/**
	 * GCM refuses data keys that are its own reserved words.
	 */
	public static class ReservedKeyChecker {
		public static boolean isValid(PushMessage.MessageData messageData) {
			for (Iterator<String> keys = messageData.data.keys(); keys.hasNext(); ) {
				String key = keys.next();
				// The first three names must match exactly and the last two are prefixes:
				// "gcm.notification" and "googleX" fail, while "fromUser" passes.
				if (key.equals("from") || key.equals("collapse_key") || key.equals("message_type")
						|| key.startsWith("google") || key.startsWith("gcm")) {
					return false;
				}
			}
			return true;
		}
	}
}
