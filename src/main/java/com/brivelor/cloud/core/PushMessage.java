package com.brivelor.cloud.core;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class representing push message.
 */
public class PushMessage {

	private JSONObject payload;
	private MessageData messageData;
	private JSONObject gcmJSON;
	private JSONObject apnsJSON;
	private JSONObject jpushJSON;
	private JSONObject mqttJSON;


	private PushMessage(JSONObject payload, MessageData messageData, JSONObject gcmJSON, JSONObject apnsJSON, JSONObject jpushJSON, JSONObject mqttJSON) {
		this.payload = payload;
		this.messageData = messageData;
		this.gcmJSON = gcmJSON;
		this.apnsJSON = apnsJSON;
		this.jpushJSON = jpushJSON;
		this.mqttJSON = mqttJSON;
	}

	/**
	 * Returns this message as a JSON string.
	 */
	@Override
	public String toString() {
		return toJSON().toString();
	}

	/**
	 * Builds a new object on each call: the payload is copied through its string form, so changing
	 * the result leaves this message unchanged.
	 */
	public JSONObject toJSON() {
		try {
			JSONObject jsonObject = new JSONObject(this.payload.toString());
			jsonObject.put("data", messageData.copyData()); // Don't affect message data even if caller modifies this JSONObject.
			jsonObject.put("gcm", gcmJSON);
			jsonObject.put("apns", apnsJSON);
			jsonObject.put("jpush", jpushJSON);
			// Each platform section is always written, because the builder fills all four with
			// defaults.
			jsonObject.put("mqtt", mqttJSON);
			return jsonObject;
		} catch (JSONException e) {
			throw new RuntimeException("Unexpected error.", e);
		}
	}


	/**
	 * This class represents data of message that is transferred. User's key-value pairs can be
	 * written into the data.
	 */
	public static class MessageData {

		protected JSONObject data = null;

		public MessageData() {
			this.data = new JSONObject();
		}

		/**
		 * Copies through a JSON string round trip, so the caller gets a separate object from the
		 * stored data.
		 */
		public JSONObject copyData() {
			try {
				return new JSONObject(data.toString());
			} catch (JSONException e) {
				throw new RuntimeException("Unexpected error.", e);
			}
		}

		public void put(String key, String value) {
			// Null and empty keys are rejected before anything is written.
			if (isValidKey(key) == false) {
				throw new IllegalArgumentException("Key is invalid.");
			}
			try {
				data.put(key, value);
			} catch (JSONException e) {
				throw new IllegalArgumentException("can't accept " + key + " : " + value, e);
			}
		}

		public static boolean isNotEmpty(String str) {
			return !TextUtils.isEmpty(str);
		}

		/**
		 * Subclasses may narrow which keys are accepted; the base rule only needs the key to be
		 * non-empty.
		 */
		protected boolean isValidKey(String key) {
			return isNotEmpty(key);
		}
	}


	/**
	 * Creates instance of {@link PushMessage.MessageBuilder} class to allow caller to configure
	 * push message as desired.
	 *
	 */
	public static MessageBuilder builder(MessageData messageData) {
		if (messageData == null) {
			throw new IllegalArgumentException("messageData can not be null");
		}
		return new MessageBuilder(messageData);
	}

	/**
	 * The class to construct a PushMessage.
	 * <p/>The caller constructing a PushMessage object is required to call
	 * {@link MessageBuilder#build()}.
	 * <p/>The instance of this class should be prepared by using PushMessage.builder() static method.
	 *
	 */
	public static class MessageBuilder {

		private JSONObject gcmJSON;

		private JSONObject apnsJSON;
		private JSONObject jpushJSON;

		private JSONObject mqttJSON;
		private JSONObject payload;
		private MessageData messageData;

		/**
		 * Every platform section starts from that platform's empty builder, so build() works even
		 * if no setter is called.
		 */
		MessageBuilder(MessageData messageData) {
			this.payload = new JSONObject();
			this.messageData = messageData;
			this.gcmJSON = GcmPushMessage.builder().build().toJSON();
			this.apnsJSON = IosPushMessage.builder().build().toJSON();
			this.jpushJSON = JPushMessage.builder().build().toJSON();
			this.mqttJSON = AndroidPushMessage.builder().build().toJSON();
		}

		public MessageBuilder setGcm(GcmPushMessage message) {
			if (message == null) {
				throw new IllegalArgumentException("message can not be null");
			}
			this.gcmJSON = message.toJSON();
			return this;
		}

		public MessageBuilder setApns(IosPushMessage message) {
			if (message == null) {
				throw new IllegalArgumentException("message can not be null");
			}
			this.apnsJSON = message.toJSON();
			return this;
		}

		/**
		 * Construct PushMessage.
		 */
		public PushMessage build() {

			// The GCM reserved-key check runs only when the GCM section has enabled set to true;
			// otherwise any data key is allowed.
			if (gcmJSON.optBoolean("enabled") && messageData != null && !GcmPushMessage.ReservedKeyChecker.isValid(messageData)) {
				throw new IllegalStateException("Data contains key that is GCM reserve word");
			}
			return new PushMessage(payload, messageData,
					gcmJSON, apnsJSON, jpushJSON, mqttJSON);
		}
	}

}
