/*
 * Addresses one named bucket under a user or group and runs server-side queries on it. buildUrl
 * composes {base}/apps/{appId}/{users|groups}/{ownerId}/buckets/{name}, which KiiObject, ACL and
 * the private post helper extend; post sends a Query2 as JSON to {bucket}/query or {bucket}/count.
 * executeQuery turns the response into KiiObjects bound to this bucket and wraps them in a
 * QueryPage that keeps this runner for later pages.
 */
package com.brivelor.cloud.core;

import com.brivelor.cloud.core.exception.KiiJsonException;
import com.brivelor.cloud.core.exception.app.ApiException;
import com.brivelor.cloud.core.exception.app.AuthenticationException;
import com.brivelor.cloud.core.exception.app.ConflictException;
import com.brivelor.cloud.core.exception.app.ForbiddenException;
import com.brivelor.cloud.core.exception.app.InvalidRequestException;
import com.brivelor.cloud.core.exception.app.ServerErrorException;
import com.brivelor.cloud.core.net.DefaultHttpRequester;
import com.brivelor.cloud.core.net.HttpResponseData;
import com.brivelor.cloud.core.utils.NetUtils;
import com.brivelor.cloud.query.Query2;
import com.brivelor.cloud.query.QueryPage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A bucket of a user or a group: creates, queries and counts its objects.
 */
public class BucketQueryRunner implements PushTarget, QueryRunner {
	private final ThingMarker owner;
	private final String name;

	/**
	 * A null owner or empty name fails here, so every URL built later has both parts.
	 */
	BucketQueryRunner(ThingMarker owner, String name) {
		if (owner == null || NetUtils.isEmpty(name)) {
			throw new IllegalArgumentException("owner and bucket name are required.");
		}
		this.owner = owner;
		this.name = name;
	}

	public KiiObject createObject() {
		return new KiiObject(this);
	}

	public ACL acl() {
		return new ACL(buildUrl());
	}

	/**
	 * One page of the objects matching the query; an unused bucket gives an empty page.
	 */
	public QueryPage<KiiObject> executeQuery(Query2 query) throws IOException, InvalidRequestException,
			ServerErrorException, ApiException, AuthenticationException, ConflictException,
			ForbiddenException {
		// A null query becomes a default Query2, which is also what the returned page records.
		if (query == null) {
			query = new Query2();
		}
		String body = post("query", query).body;
		List<KiiObject> results = new ArrayList<KiiObject>();
		String nextKey = null;
		try {
			// A null body skips parsing and yields an empty list with no pagination key.
			if (body != null) {
				Object value = new JSONTokener(body).nextValue();
				JSONArray array;
				// The server may answer with a bare array, giving no next key, or with an object
				// holding results and nextPaginationKey; a missing key leaves nextKey null.
				if (value instanceof JSONArray) {
					array = (JSONArray) value;
				} else {
					array = ((JSONObject) value).getJSONArray("results");
					nextKey = ((JSONObject) value).optString("nextPaginationKey", null);
				}
				for (int i = 0; i < array.length(); i++) {
					results.add(new KiiObject(this, array.getJSONObject(i)));
				}
			}
		} catch (JSONException | ClassCastException e) {
			// A top-level value that is neither array nor object fails the cast, and a non-object
			// array element fails getJSONObject; both become KiiJsonException carrying the raw
			// body.
			throw new KiiJsonException(body);
		}
		return new QueryPage<KiiObject>(query, results, nextKey, this);
	}

	/**
	 * Number of objects matching the query.
	 */
	public int count(Query2 query) throws IOException, InvalidRequestException,
			ServerErrorException, ApiException, AuthenticationException, ConflictException,
			ForbiddenException {
		if (query == null) {
			query = new Query2();
		}
		// User.parse gives an empty object for a null body, so a missing or non-numeric count
		// lands in the JSONException branch.
		JSONObject response = User.parse(post("count", query));
		try {
			return response.getInt("count");
		} catch (JSONException e) {
			throw new KiiJsonException("Response format is invalid");
		}
	}

	private HttpResponseData post(String path, Query2 query) throws IOException,
			InvalidRequestException, ServerErrorException, ApiException, AuthenticationException,
			ConflictException, ForbiddenException {
		NetUtils.checkInit(true);
		HttpPost post = new HttpPost(NetUtils.joinPath(buildUrl(), path));
		AppConfig.addHeaders(post);
		DefaultHttpRequester.addAuthHeaders(post);
		// The query's toString text is the request body, encoded as UTF-8.
		StringEntity entity = new StringEntity(query.toString(), "UTF-8");
		entity.setContentType("application/json");
		post.setEntity(entity);
		return DefaultHttpRequester.getInstance().execute2(post);
	}

	String getName() {
		return name;
	}

	/**
	 * users/{id} or groups/{id}.
	 */
	String ownerPath() {
		// A user with ID u9 yields users/u9 and a group yields groups/{id}; any other ThingMarker
		// raises IllegalStateException.
		if (owner instanceof User) {
			return NetUtils.joinPath("users", ((User) owner).getID());
		} else if (owner instanceof KiiGroup) {
			return NetUtils.joinPath("groups", ((KiiGroup) owner).getID());
		}
		throw new IllegalStateException("Unsupported bucket owner.");
	}

	String buildUrl() {
		NetUtils.checkInit(false);
		return NetUtils.joinPath(AppConfig.getBaseUrl(), "apps", AppConfig.getAppId(), ownerPath(),
				"buckets", name);
	}
}
