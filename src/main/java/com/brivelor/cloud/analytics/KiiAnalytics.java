/*
 * Keeps the app's analytics settings in static fields, runs one upload pass at once, and schedules
 * repeating passes through AlarmManager. start validates its input and builds a single intent that
 * carries the app ID, key, user-agent string and server URL. That intent goes both to startService
 * and into the alarm's PendingIntent. The repeat period comes from the local config file.
 */
package com.brivelor.cloud.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.brivelor.cloud.analytics.upload.ConfigReader;
import com.brivelor.cloud.analytics.upload.Logger;
import com.brivelor.cloud.analytics.upload.SdkInfo;

public class KiiAnalytics {

	/**
	 * Set by start and shared statically; scheduleUpload reads mContext, so start must run first.
	 */
	static Context mContext;
	static String mAppId;
	static String appKey;
	static String serverUrl;

	static void start(final Context context, final String appID,
			final String appKey, final String serverUrl) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}
		// The application context is stored instead of the caller's, so the static field can live
		// as long as the process.
		KiiAnalytics.mContext = context.getApplicationContext();
		if (TextUtils.isEmpty(appID) || TextUtils.isEmpty(appKey)
				|| TextUtils.isEmpty(serverUrl)) {
			throw new IllegalArgumentException(
					"appId, appKey, serverUrl must not empty or null!");
		}
		KiiAnalytics.mAppId = appID;
		KiiAnalytics.appKey = appKey;
		KiiAnalytics.serverUrl = serverUrl;

		Intent intent = new Intent(mContext, EventUploadService.class);

		intent.putExtra("appId", KiiAnalytics.mAppId);
		intent.putExtra("appKey", KiiAnalytics.appKey);
		intent.putExtra("sdkClientInfo", SdkInfo.getUserAgent());
		intent.putExtra("serverUrl", KiiAnalytics.serverUrl);
		mContext.startService(intent);
		long repeatTime = ConfigReader.getUploadInterval(mContext);
		// A negative value means no setting was found, because ConfigReader returns -1, so one
		// hour (3,600,000 ms) is used. A configured 0 skips the repeating alarm below.
		if (repeatTime < 0) {
			repeatTime = 1000 * 3600;
		}
		Logger.logDebug(
			"KiiAnalytics",
			"KiiAnalyticsInit, repeatTime :"
				+ repeatTime);
		if (repeatTime > 0) {
			scheduleUpload(intent, repeatTime);
		}
	}

	private static void scheduleUpload(Intent intent, long repeatTime) {
		Logger.logDebug(
			"KiiAnalytics",
			"Starting alarmmanager with repeatTime :" + repeatTime);
		AlarmManager alarmManager = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);
		// Request code 0 with FLAG_UPDATE_CURRENT makes EventStore's later alarm for the same
		// service intent replace this one and its extras, rather than adding a second alarm.
		PendingIntent pi = PendingIntent
				.getService(
					mContext,
					0,
					intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// The first trigger is now, so a pass can follow right after the startService pass; RTC
		// does not wake a sleeping device.
		alarmManager.setInexactRepeating(
			AlarmManager.RTC,
			System.currentTimeMillis(),
			repeatTime,
			pi);
	}

}
