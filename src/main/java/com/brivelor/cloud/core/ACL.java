/*
 * Collects grant and revoke changes for one resource URL and replays them against the server in
 * queue order. Action is a marker implemented by three enums, so one ACLEntry field can hold a
 * bucket, object or topic action next to its subject and granted flag. save() calls
 * NetUtils.checkInit(true), then sends one request per entry with app and auth headers.
 */
package com.brivelor.cloud.core;

import com.brivelor.cloud.core.exception.KiiCloudException;
import com.brivelor.cloud.core.exception.app.CloudException;
import com.brivelor.cloud.core.net.DefaultHttpRequester;
import com.brivelor.cloud.core.utils.NetUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Access control of a bucket, object or topic. Entries are queued, then save() grants (PUT) or
 * revokes (DELETE) each at {target}/acl/{action}/{subject}.
 */
public class ACL {
	public interface Action {
	}

	public enum BucketAction implements Action {
		QUERY_OBJECTS_IN_BUCKET, CREATE_OBJECTS_IN_BUCKET
	}

	public enum ObjectAction implements Action {
		READ_EXISTING_OBJECT, WRITE_EXISTING_OBJECT
	}

	public enum TopicAction implements Action {
		SUBSCRIBE_TO_TOPIC, SEND_MESSAGE_TO_TOPIC
	}

	private final String url;
	private final List<ACLEntry> entries = new ArrayList<ACLEntry>();

	ACL(String url) {
		this.url = url;
	}

	public void putACLEntry(ACLEntry entry) {
		if (entry == null) {
			throw new IllegalArgumentException("entry is null");
		}
		entries.add(entry);
	}

	/**
	 * Sent entries leave the queue, so after a failure only the rest is sent again.
	 */
	public void save() throws KiiCloudException {
		NetUtils.checkInit(true);
		// Reads the head instead of iterating, so an entry leaves the list only after execute2
		// returns; an exception keeps it at the head.
		while (!entries.isEmpty()) {
			ACLEntry entry = entries.get(0);
			// For READ_EXISTING_OBJECT and AnyAuthenticatedUser the URL becomes
			// {url}/acl/READ_EXISTING_OBJECT/AnyAuthenticatedUser, from the enum name and the
			// subject's toString.
			String entryUrl = NetUtils.joinPath(url, "acl", entry.action.toString(), entry.subject.toString());
			HttpUriRequest request = entry.granted ? new HttpPut(entryUrl) : new HttpDelete(entryUrl);
			AppConfig.addHeaders(request);
			DefaultHttpRequester.addAuthHeaders(request);
			try {
				DefaultHttpRequester.getInstance().execute2(request);
			} catch (IOException e) {
				// Network and server failures alike are rethrown as KiiCloudException with the
				// original as cause.
				throw new KiiCloudException(e.getMessage(), e, null, null);
			} catch (CloudException e) {
				throw new KiiCloudException(e.getMessage(), e, null, null);
			}
			entries.remove(0);
		}
	}
}
