/*
 * Names a push topic owned by a user, group or thing, or by the app when owner is null, and
 * performs its remote operations over HTTP. buildUrl derives the topic URL from the owner and
 * name, and every operation, including the ACL, works against that URL. exists, save, delete and
 * sendMessage each build a request with app ID, app key and SDK headers. Each then adds auth
 * headers and runs the request through the shared DefaultHttpRequester.
 */
package com.brivelor.cloud.core;

import com.brivelor.cloud.core.exception.app.ApiException;
import com.brivelor.cloud.core.exception.app.AuthenticationException;
import com.brivelor.cloud.core.exception.app.ConflictException;
import com.brivelor.cloud.core.exception.app.ForbiddenException;
import com.brivelor.cloud.core.exception.app.InvalidRequestException;
import com.brivelor.cloud.core.exception.app.ServerErrorException;
import com.brivelor.cloud.core.net.DefaultHttpRequester;
import com.brivelor.cloud.core.utils.NetUtils;

import java.io.IOException;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;

public class Topic implements PushTarget {
	ThingMarker owner;
	String name;
	Topic(ThingMarker owner, String name) {
		this.owner = owner;
		this.name = name;
	}

	/**
	 * Sends a HEAD to the topic URL. A ConflictException from the requester is reported as false,
	 * while every other failure propagates.
	 */
	public boolean exists() throws InvalidRequestException,
			ServerErrorException, ApiException, AuthenticationException,
			ConflictException, ForbiddenException, IOException {
		NetUtils.checkInit(true);
		String url = buildUrl();
		HttpHead request = new HttpHead(url);
		request.addHeader("X-Kii-AppID", AppConfig.getAppId());
		request.addHeader("X-Kii-AppKey", AppConfig.getAppKey());
		request.setHeader("X-Kii-SDK", UserAgent.getUserAgent());
		DefaultHttpRequester.addAuthHeaders(request);
		try {
			DefaultHttpRequester.getInstance().execute2(request);
			return true;
		} catch (ConflictException e) {
			return false;
		}
	}

	/**
	 * Creates the topic with a PUT; app-scope topics, with a null owner, are rejected before any
	 * request is made.
	 */
	public void save() throws InvalidRequestException, ServerErrorException,
			ApiException, AuthenticationException, ConflictException,
			ForbiddenException, IOException {
		NetUtils.checkInit(true);
		if (this.owner == null) {
			throw new UnsupportedOperationException("Can not create app scope topic from client SDK. To create, "
					+ "use REST api with App Admin token.");
		}
		String url = buildUrl();
		HttpPut request = new HttpPut(url);
		request.setHeader("X-Kii-AppID", AppConfig.getAppId());
		request.setHeader("X-Kii-AppKey", AppConfig.getAppKey());
		request.setHeader("X-Kii-SDK", UserAgent.getUserAgent());
		DefaultHttpRequester.addAuthHeaders(request);
		DefaultHttpRequester.getInstance().execute2(request);
	}

	/**
	 * Posts the message's JSON, encoded as UTF-8, to the topic URL plus push/messages; a null
	 * message is rejected before any request is built.
	 */
	public void sendMessage(PushMessage msg) throws IOException,
			InvalidRequestException, ServerErrorException, ApiException,
			AuthenticationException, ConflictException, ForbiddenException {
		NetUtils.checkInit(true);
		if (msg == null) {
			throw new IllegalArgumentException("message must not be null");
		}
		String url = NetUtils.joinPath(buildUrl(), "push", "messages");
		HttpPost request = new HttpPost(url);
		request.addHeader("X-Kii-AppID", AppConfig.getAppId());
		request.addHeader("X-Kii-AppKey", AppConfig.getAppKey());
		request.setHeader("X-Kii-SDK", UserAgent.getUserAgent());
		DefaultHttpRequester.addAuthHeaders(request);
		StringEntity content = new StringEntity(msg.toJSON().toString(), "UTF-8");
		content.setContentType("application/vnd.kii.SendPushMessageRequest+json");
		request.setEntity(content);
		DefaultHttpRequester.getInstance().execute2(request);
	}

	/**
	 * Example: a group owner with ID g1 and topic name news yields the base URL joined with
	 * apps/<app id>/groups/g1/topics/news. A null owner drops the owner segment, giving apps/<app
	 * id>/topics/news.
	 */
	String buildUrl() {
		NetUtils.checkInit(false);
		String urlSuffix = null;
		if (this.owner == null) {
			urlSuffix = NetUtils.joinPath("apps", AppConfig.getAppId(),
					"topics", name);
		} else {
			if (this.owner instanceof User) {
				User u = (User)owner;
				urlSuffix = NetUtils.joinPath("apps",
						AppConfig.getAppId(), "users", u.getID(), "topics", name);
			} else if (this.owner instanceof KiiGroup) {
				KiiGroup g = (KiiGroup)owner;
				urlSuffix = NetUtils.joinPath("apps",
						AppConfig.getAppId(), "groups", g.getID(), "topics", name);
			} else if (this.owner instanceof KiiThing) {
				KiiThing t = (KiiThing)owner;
				urlSuffix = NetUtils.joinPath("apps",
						AppConfig.getAppId(), "things", t.getID(), "topics", name);
			}
		}
		return NetUtils.joinPath(AppConfig.getBaseUrl(), urlSuffix);
	}

	/**
	 * Deletes with a DELETE on the topic URL; like save, it refuses app-scope topics.
	 */
	public void delete() throws IOException, InvalidRequestException,
			AuthenticationException, ApiException, ConflictException,
			ServerErrorException, ForbiddenException {
		NetUtils.checkInit(true);
		if (this.owner == null) {
			throw new UnsupportedOperationException("Can not delete app scope topic from client SDK. To delete, "
					+ "use REST api with App Admin token.");
		}
		String url = buildUrl();
		HttpDelete request = new HttpDelete(url);
		request.setHeader("X-Kii-AppID", AppConfig.getAppId());
		request.setHeader("X-Kii-AppKey", AppConfig.getAppKey());
		request.setHeader("X-Kii-SDK", UserAgent.getUserAgent());
		DefaultHttpRequester.addAuthHeaders(request);
		DefaultHttpRequester.getInstance().execute2(request);
	}
	
	/**
	 * Each call creates a new TopicSubscriber bound to this topic.
	 */
	public TopicSubscriber openSubscription() {
		return new TopicSubscriber(this);
	}

	public String getName() {
		return name;
	}

	/**
	 * The returned ACL is built from this topic's URL, so it follows the current owner and name.
	 */
	public ACL acl() {
		return new ACL(buildUrl());
	}

}
