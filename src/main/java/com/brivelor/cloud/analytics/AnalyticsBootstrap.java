/*
 * Public entry point that forwards the context, app ID, key and server URL to KiiAnalytics.start
 * for upload setup.
 */
package com.brivelor.cloud.analytics;

import android.content.Context;

public class AnalyticsBootstrap {

	public static void initialize(final Context context, final String appID,
			final String appKey, final String serverUrl) {
		KiiAnalytics.start(context, appID, appKey, serverUrl);
	}
}
