/*
 * Builds the SDK header value once at class load: sn=as, the SDK version, and the Android API
 * level.
 */
package com.brivelor.cloud.core;

import android.os.Build;
import android.text.TextUtils;

public class UserAgent {
	
	private static String userAgent;

	static {
		userAgent = "sn=as;sv="+AppConfig.getSdkVersion();
		String pv = Integer.toString(Build.VERSION.SDK_INT);
		if (!TextUtils.isEmpty(pv)) {
			userAgent = userAgent + ";pv=" + pv
					;
			
		}
	}

	public static String getUserAgent() {
		return userAgent;
	}
	
	
}
