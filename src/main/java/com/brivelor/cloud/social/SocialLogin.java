package com.brivelor.cloud.social;

import android.app.Activity;
import android.os.Bundle;

import com.brivelor.cloud.core.callback.CallbackAdapter;

public interface SocialLogin {
    public void login(Activity activity, Bundle options, final CallbackAdapter callback);
    public void link(Activity activity, Bundle options, final CallbackAdapter callback);

    /**
     * Reported to callbacks to tell which network a result belongs to.
     */
    static enum SocialProvider {
        FACEBOOK,
        TWITTER,
        PHOTOCOLLE,
        RENREN,
        QQ,
        SOCIALNETWORK_CONNECTOR
    }
}
