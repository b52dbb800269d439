/*
 * Supplies empty onError and onFinish handlers for a social provider, user and exception, so
 * subclasses override only the ones they need.
 */
package com.brivelor.cloud.core.callback;

import com.brivelor.cloud.core.User;
import com.brivelor.cloud.social.SocialLogin.SocialProvider;

public abstract class CallbackAdapter {

  public void onError(final SocialProvider provider, final User user, final Exception e) {}

  public void onFinish(final SocialProvider provider, final User user, final Exception e) {}

}
