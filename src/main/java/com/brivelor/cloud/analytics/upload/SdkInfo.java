/*
 * Builds the SDK client string once, when the class loads, from the SDK version and the device's
 * Android API level. EventStore sends it as the X-Kii-SDK header.
 */
package com.brivelor.cloud.analytics.upload;

import android.os.Build;
import android.text.TextUtils;

import com.brivelor.cloud.core.AppConfig;

public class SdkInfo {

    private static String userAgent;

    static {
        userAgent = "sn=aa;sv=" + AppConfig.getSdkVersion();
        String sdkVersion = Integer.toString(Build.VERSION.SDK_INT);
        if (!TextUtils.isEmpty(sdkVersion)) {
            userAgent += ";pv="+sdkVersion;
        }
    }

    public static String getUserAgent() {
        return userAgent;
    }

}
