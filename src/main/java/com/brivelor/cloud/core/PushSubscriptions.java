/*
 * Subscribes or unsubscribes an owner from push targets. enable and disable check for a null
 * target, require auth, and dispatch on the target's type. A BucketQueryRunner goes to the
 * bucket's filters/all/push/subscriptions path, and a Topic goes to the topic's push/subscriptions
 * path. Each call appends getOwnerPath and sends PUT to subscribe or DELETE to unsubscribe, with
 * the auth, app and SDK headers. The only constructor sets user and leaves thing null, so
 * getOwnerPath takes its users branch.
 */
package com.brivelor.cloud.core;

import com.brivelor.cloud.core.net.DefaultHttpRequester;
import com.brivelor.cloud.core.exception.app.ApiException;
import com.brivelor.cloud.core.exception.app.AuthenticationException;
import com.brivelor.cloud.core.exception.app.ConflictException;
import com.brivelor.cloud.core.exception.app.ForbiddenException;
import com.brivelor.cloud.core.exception.app.InvalidRequestException;
import com.brivelor.cloud.core.exception.app.ServerErrorException;
import com.brivelor.cloud.core.utils.NetUtils;

import java.io.IOException;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPut;

public class PushSubscriptions {

	private final User user;
	/**
	 * Final and null after the only constructor, so the things branch of getOwnerPath is not
	 * reached through it.
	 */
	private final KiiThing thing;

	/**
	 * A null user is rejected here, so getOwnerPath always has a user ID source.
	 */
	PushSubscriptions(User u) {
		if (u == null) {
			throw new IllegalArgumentException("user must not be null");
		}
		this.user = u;
		this.thing = null;
	}

	/**
	 * Makes the specified bucket subscribe push notification.
	 *
	 * @param bucketQueryRunner BucketQueryRunner to be set.
	 *
	 * @throws IllegalArgumentException -<br />
	 *                                  If bucketQueryRunner is null
	 */
	public void enableBucket(final BucketQueryRunner bucketQueryRunner) throws
			IOException,
			InvalidRequestException,
			ServerErrorException,
			ApiException,
			AuthenticationException,
			ConflictException,
			ForbiddenException {
		if (bucketQueryRunner == null) {
			throw new IllegalArgumentException("Bucket must not be  null.");
		}

		NetUtils.requireAuth(true);

		// For example, this gives the bucket URL followed by
		// filters/all/push/subscriptions/users/<userID>.
		String uri = NetUtils.buildUrl(bucketQueryRunner.buildUrl(), "filters", "all", "push", "subscriptions", getOwnerPath());
		HttpPut httpPut = new HttpPut(uri);

		DefaultHttpRequester.addAuthHeaders(httpPut);
		httpPut.setHeader("X-Kii-AppID", AppConfig.getAppId());
		httpPut.setHeader("X-Kii-AppKey",
				AppConfig.getAppKey());
		httpPut.setHeader("X-Kii-SDK", UserAgent.getUserAgent());
		DefaultHttpRequester.getInstance().execute2(httpPut);

	}

	/**
	 * Makes the specified bucket unsubscribe push notification. <p/>
	 *
	 * @param bucketQueryRunner BucketQueryRunner to be set.
	 *
	 * @throws IllegalArgumentException -<br />
	 *                                  If bucketQueryRunner is null
	 */
	public void disableBucket(final BucketQueryRunner bucketQueryRunner) throws
			IOException,
			InvalidRequestException,
			ServerErrorException,
			ApiException,
			AuthenticationException,
			ConflictException,
			ForbiddenException {
		if (bucketQueryRunner == null) {
			throw new IllegalArgumentException("Bucket must not be  null.");
		}

		NetUtils.requireAuth(true);

		// This is the same URL that enableBucket builds, so the DELETE removes exactly the
		// subscription that the PUT created.
		String uri = NetUtils.buildUrl(bucketQueryRunner.buildUrl(), "filters", "all", "push", "subscriptions", getOwnerPath());
		HttpDelete httpDelete = new HttpDelete(uri);
		DefaultHttpRequester.addAuthHeaders(httpDelete);
		httpDelete.setHeader("X-Kii-AppID", AppConfig.getAppId());
		httpDelete.setHeader("X-Kii-AppKey",
				AppConfig.getAppKey());
		httpDelete.setHeader("X-Kii-SDK", UserAgent.getUserAgent());
		DefaultHttpRequester.getInstance().execute2(httpDelete);
	}

	/**
	 * Makes the user subscribe to the specified push target.
	 *
	 * @param target Push target to enable.
	 */
	public void enable(PushTarget target) throws
			InvalidRequestException,
			ServerErrorException,
			ApiException,
			AuthenticationException,
			ConflictException,
			ForbiddenException, IOException {

		if (target == null) {
			throw new IllegalArgumentException("Target must not null");
		}
		NetUtils.requireAuth(true);
		// Only these two target types are handled; any other PushTarget implementation ends in a
		// RuntimeException after the auth check.
		if (target instanceof BucketQueryRunner) {
			enableBucket((BucketQueryRunner) target);
		} else if (target instanceof Topic) {
			enableTarget((Topic) target);
		} else {
			throw new RuntimeException("Unexpected error.");
		}
	}

	/**
	 * Makes the user unsubscribe from the specified push target.
	 *
	 * @param target PushTarget to disable.
	 *
	 * @throws IllegalArgumentException -<br />
	 *                                  If target is null.
	 */
	public void disable(PushTarget target) throws
			InvalidRequestException,
			ServerErrorException,
			ApiException,
			AuthenticationException,
			ConflictException,
			ForbiddenException, IOException {
		if (target == null) {
			throw new IllegalArgumentException("Target must not null");
		}
		NetUtils.requireAuth(true);
		if (target instanceof BucketQueryRunner) {
			disableBucket((BucketQueryRunner) target);
		} else if (target instanceof Topic) {
			disableTarget((Topic) target);
		} else {
			throw new RuntimeException("Unexpected error.");
		}
	}


	/**
	 * This method has no requireAuth call of its own; it is reached only through enable, which has
	 * already made that call.
	 */
	private void enableTarget(Topic target) throws
			InvalidRequestException, ServerErrorException, ApiException,
			AuthenticationException, ConflictException, ForbiddenException, IOException {
		// The topic URL plus push/subscriptions plus the owner path, for example
		// .../push/subscriptions/users/<userID>.
		String uri = NetUtils.buildUrl(target.buildUrl(), "push", "subscriptions",
				getOwnerPath());
		HttpPut httpPut = new HttpPut(uri);
		httpPut.addHeader("X-Kii-AppID", AppConfig.getAppId());
		httpPut.addHeader("X-Kii-AppKey",
				AppConfig.getAppKey());
		httpPut.setHeader("X-Kii-SDK", UserAgent.getUserAgent());
		DefaultHttpRequester.addAuthHeaders(httpPut);
		DefaultHttpRequester.getInstance().execute2(httpPut);

	}

	private void disableTarget(Topic target) throws
			InvalidRequestException, ServerErrorException, ApiException,
			AuthenticationException, ConflictException, ForbiddenException, IOException {

		// The same URL as enableTarget, so the DELETE reverses that subscription.
		String uri = NetUtils.buildUrl(target.buildUrl(), "push", "subscriptions", getOwnerPath());
		HttpDelete httpDelete = new HttpDelete(uri);
		httpDelete.addHeader("X-Kii-AppID", AppConfig.getAppId());
		httpDelete.addHeader("X-Kii-AppKey",
				AppConfig.getAppKey());
		httpDelete.setHeader("X-Kii-SDK",  UserAgent.getUserAgent());
		DefaultHttpRequester.addAuthHeaders(httpDelete);
		DefaultHttpRequester.getInstance().execute2(httpDelete);
	}

	/**
	 * Returns users/<id> when a user is set, things/<id> when only a thing is set, and an empty
	 * string otherwise.
	 */
	private String getOwnerPath() {
		if (this.user != null) {
			return NetUtils.buildUrl("users", this.user.getID());
		} else if(this.thing != null) {
			return NetUtils.buildUrl("things", this.thing.getID());
		} else {
			return "";
		}
	}

}
