/*
 * A FieldMap bound to one BucketQueryRunner, which supplies the bucket URL that every object
 * request extends. objectId is null until the object is created or read from server JSON; save()
 * uses it to choose between creating with the full json and sending jsonPatch as a PATCH, and
 * url() refuses to build a request without it. Responses are merged into json, and the object body
 * travels as a file at {object}/body.
 */
package com.brivelor.cloud.core;

import android.net.Uri;
import android.text.TextUtils;

import com.brivelor.cloud.core.exception.KiiJsonException;
import com.brivelor.cloud.core.exception.app.ApiException;
import com.brivelor.cloud.core.exception.app.AuthenticationException;
import com.brivelor.cloud.core.exception.app.ConflictException;
import com.brivelor.cloud.core.exception.app.ForbiddenException;
import com.brivelor.cloud.core.exception.app.InvalidRequestException;
import com.brivelor.cloud.core.exception.app.ServerErrorException;
import com.brivelor.cloud.core.net.DefaultHttpRequester;
import com.brivelor.cloud.core.net.ProgressFileEntity;
import com.brivelor.cloud.core.utils.NetUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object in a bucket. Its URI is kiicloud://{users|groups}/{ownerId}/buckets/{bucket}/objects/{id}.
 */
public class KiiObject extends FieldMap {
	private final BucketQueryRunner bucket;
	private String objectId;

	KiiObject(BucketQueryRunner bucket) {
		this.bucket = bucket;
	}

	/**
	 * The server JSON becomes json itself, not a copy, and an absent _id leaves objectId null.
	 */
	KiiObject(BucketQueryRunner bucket, JSONObject json) {
		super(json, new JSONObject());
		this.bucket = bucket;
		this.objectId = json.optString("_id", null);
	}

	public static KiiObject createByUri(Uri uri) {
		if (uri == null || !"kiicloud".equals(uri.getScheme())) {
			throw new IllegalArgumentException("Do not support this uri:" + uri);
		}
		List<String> segs = uri.getPathSegments();
		if (segs.size() != 5 || !"buckets".equals(segs.get(1)) || !"objects".equals(segs.get(3))) {
			throw new IllegalArgumentException("Do not support this uri:" + uri);
		}
		ThingMarker owner;
		if ("users".equals(uri.getAuthority())) {
			owner = User.withId(segs.get(0));
		} else if ("groups".equals(uri.getAuthority())) {
			owner = KiiGroup.withId(segs.get(0));
		} else {
			throw new IllegalArgumentException("Do not support this uri:" + uri);
		}
		KiiObject object = new KiiObject(new BucketQueryRunner(owner, segs.get(2)));
		object.objectId = segs.get(4);
		return object;
	}

	/**
	 * Null for an unsaved object; otherwise the same kiicloud form that createByUri reads back.
	 */
	public Uri toUri() {
		if (objectId == null) {
			return null;
		}
		return Uri.parse(NetUtils.buildPath("kiicloud://", bucket.ownerPath(), "buckets", bucket.getName(),
				"objects", objectId));
	}

	/**
	 * Stored as a nested JSON object through setObject, so the key must pass isWritableKey.
	 */
	public void set(String key, GeoPoint point) {
		setObject(key, point.toJSON());
	}

	/**
	 * Throws KiiJsonException when the field is absent.
	 */
	public GeoPoint getGeoPoint(String key) {
		// optJSONObject returns null for both a missing key and a non-object value, and both are
		// reported as absent.
		JSONObject point = json.optJSONObject(key);
		if (point == null) {
			throw new KiiJsonException(key + " is not present.");
		}
		return GeoPoint.fromJSON(point);
	}

	/**
	 * Server time (ms) at which the object was created.
	 */
	public long getCreatedTime() {
		// Zero when _created is absent, as for an unsaved object or a create response without
		// createdAt.
		return json.optLong("_created");
	}

	/**
	 * Creates the object, or sends the fields set since the last save.
	 */
	public void save() throws IOException, InvalidRequestException, ServerErrorException,
			ApiException, AuthenticationException, ConflictException, ForbiddenException {
		NetUtils.checkInit(true);
		HttpPost post;
		// Create posts the full json to {bucket}/objects; update posts only jsonPatch to the
		// object URL, with the method override header asking for PATCH.
		if (objectId == null) {
			post = new HttpPost(NetUtils.joinPath(bucket.buildUrl(), "objects"));
			post.setEntity(AppConfig.jsonEntity(json));
		} else {
			post = new HttpPost(url());
			post.setHeader("X-HTTP-Method-Override", "PATCH");
			post.setEntity(AppConfig.jsonEntity(jsonPatch));
		}
		AppConfig.addHeaders(post);
		DefaultHttpRequester.addAuthHeaders(post);
		JSONObject response = User.parse(DefaultHttpRequester.getInstance().execute2(post));
		try {
			if (objectId == null) {
				// A create response must carry objectID; createdAt is optional.
				objectId = response.getString("objectID");
				json.put("_id", objectId);
				if (response.has("createdAt")) {
					json.put("_created", response.getLong("createdAt"));
				}
			} else {
				merge(response);
			}
		} catch (JSONException e) {
			throw new KiiJsonException("Response format is invalid");
		}
		// Cleared only after a successful response; a failure leaves jsonPatch intact, so a retry
		// resends the same changes.
		jsonPatch = new JSONObject();
	}

	public void refresh() throws IOException, InvalidRequestException, ServerErrorException,
			ApiException, AuthenticationException, ConflictException, ForbiddenException {
		NetUtils.checkInit(true);
		HttpGet get = new HttpGet(url());
		AppConfig.addHeaders(get);
		DefaultHttpRequester.addAuthHeaders(get);
		// merge only adds or overwrites, so keys the server no longer returns keep their local
		// values.
		merge(User.parse(DefaultHttpRequester.getInstance().execute2(get)));
	}

	public void delete() throws IOException, InvalidRequestException, ServerErrorException,
			ApiException, AuthenticationException, ConflictException, ForbiddenException {
		NetUtils.checkInit(true);
		HttpDelete delete = new HttpDelete(url());
		AppConfig.addHeaders(delete);
		DefaultHttpRequester.addAuthHeaders(delete);
		// Local state, objectId included, stays as it was after the delete.
		DefaultHttpRequester.getInstance().execute2(delete);
	}

	public ACL acl() {
		return new ACL(url());
	}

	public void uploadBody(File file, String contentType) throws IOException, InvalidRequestException,
			ServerErrorException, ApiException, AuthenticationException, ConflictException,
			ForbiddenException {
		NetUtils.checkInit(true);
		HttpPut put = new HttpPut(NetUtils.joinPath(url(), "body"));
		AppConfig.addHeaders(put);
		DefaultHttpRequester.addAuthHeaders(put);
		put.setEntity(new ProgressFileEntity(file, contentType, null));
		DefaultHttpRequester.getInstance().execute2(put);
	}

	public void downloadBody(File target) throws IOException, InvalidRequestException,
			ServerErrorException, ApiException, AuthenticationException, ConflictException,
			ForbiddenException {
		NetUtils.checkInit(true);
		HttpGet get = new HttpGet(NetUtils.joinPath(url(), "body"));
		AppConfig.addHeaders(get);
		DefaultHttpRequester.addAuthHeaders(get);
		DefaultHttpRequester.getInstance().download(get, target, null);
	}

	/**
	 * Raises IllegalStateException before any request for an object with no objectId.
	 */
	private String url() {
		if (TextUtils.isEmpty(objectId)) {
			throw new IllegalStateException("Object is not saved to the cloud.");
		}
		return NetUtils.joinPath(bucket.buildUrl(), "objects", objectId);
	}
}
