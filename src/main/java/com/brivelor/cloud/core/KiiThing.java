/*
 * Represents a cloud "thing" as a FieldMap whose identity is the value stored under _thingID.
 * Instances come from fromID or fromUri, and isWritableKey makes every reserved key read-only. For
 * Parcelable support, writeToParcel stores the json and jsonPatch strings in a Bundle, and CREATOR
 * passes that Bundle to the private Bundle constructor. The static setOwner validates the ID and
 * hands off to putOwner, which sends one authenticated PUT to the thing's ownership path.
 */
package com.brivelor.cloud.core;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.brivelor.cloud.core.net.DefaultHttpRequester;
import com.brivelor.cloud.core.exception.app.ApiException;
import com.brivelor.cloud.core.exception.app.AuthenticationException;
import com.brivelor.cloud.core.exception.app.ConflictException;
import com.brivelor.cloud.core.exception.app.ForbiddenException;
import com.brivelor.cloud.core.exception.app.InvalidRequestException;
import com.brivelor.cloud.core.exception.app.ServerErrorException;
import com.brivelor.cloud.core.utils.NetUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.http.client.methods.HttpPut;
import org.json.JSONException;
import org.json.JSONObject;

public class KiiThing extends FieldMap implements Parcelable, ThingMarker, ThingKind {
	/**
	 * Array for checking whether or not key is reservedKey.
	 */
	final static String[] stringFields = {"_stringField1", "_stringField2", "_stringField3", "_stringField4", "_stringField5"};
	/**
	 * Array for checking whether or not key is reservedKey.
	 */
	final static String[] numberFields = {"_numberField1", "_numberField2", "_numberField3", "_numberField4", "_numberField5"};
	final private String TAG = "KiiThing";
	/**
	 * The keys that isNonReservedKey rejects, filled once by the static block below with 22 names:
	 * eleven single entries, five string slots, five number slots and _accessToken.
	 */
	private static HashSet<String> reservedKeys;

	static {
		reservedKeys = new HashSet<String>();
		reservedKeys.add("_online");
		reservedKeys.add("_onlineStatusModifiedAt");
		reservedKeys.add("_thingID");
		reservedKeys.add("_vendorThingID");
		reservedKeys.add("_password");
		reservedKeys.add("_thingType");
		reservedKeys.add("_vendor");
		reservedKeys.add("_firmwareVersion");
		reservedKeys.add("_productName");
		reservedKeys.add("_lot");
		reservedKeys.add("_created");
		// Adding both arrays makes _stringField1 to _stringField5 and _numberField1 to
		// _numberField5 reserved, and so read-only.
		reservedKeys.addAll(Arrays.asList(stringFields));
		reservedKeys.addAll(Arrays.asList(numberFields));
		reservedKeys.add("_accessToken");
	}

	static KiiThing fromUri(Uri uri) {
		String thingId = parseThingID(uri);
		return fromID(thingId);
	}

	/**
	 * A null or empty ID throws IllegalArgumentException; otherwise the new instance holds only
	 * the _thingID value, and no request is made.
	 */
	public static KiiThing fromID(String thingID) {
		if (TextUtils.isEmpty(thingID)) {
			throw new IllegalArgumentException("Specified ID is empty or null");
		}
		return new KiiThing(thingID);
	}

	private KiiThing(String thingID) {
		// getID later reads back this same key.
		putValue("_thingID", thingID);
	}

	/**
	 * Changes owner of the thing with the given ID.
	 *
	 * @param thingID ID of the thing.
	 * @param owner Instance of a ThingOwner class.
	 */
	@Deprecated
	public static void setOwner(String thingID, ThingOwner owner) throws
			IOException,
			ConflictException,
			ServerErrorException,
			ApiException,
			InvalidRequestException,
			AuthenticationException,
			ForbiddenException {
		// The ID is checked before putOwner runs, so an empty ID fails even when the owner is also
		// invalid.
		if (NetUtils.isEmpty(thingID)) {
			throw new IllegalArgumentException("thingID is null or empty");
		}
		KiiThing.putOwner(thingID, owner);
	}

	private static void putOwner(String thingID, ThingOwner owner) throws
			IOException,
			ConflictException,
			ServerErrorException,
			ApiException,
			InvalidRequestException,
			AuthenticationException,
			ForbiddenException {
		if (owner == null) {
			throw new IllegalArgumentException("owner is null");
		}

		// The owner ID becomes the last URL segment, so an owner without one is rejected before
		// any auth check or request.
		if (owner.getOwnerID() == null) {
			throw new IllegalArgumentException("owner is not saved on the Kii Cloud.");
		}

		NetUtils.requireAuth(true);

		// The resulting path is apps/<appId>/things/<thingID>/ownership/<ownerID> under the site
		// URL.
		HttpPut httpPut = new HttpPut(NetUtils.buildUrl(AppConfig.getSiteUrl(),
				"apps", AppConfig.getAppId(), "things", thingID, "ownership", owner.getOwnerID()));
		DefaultHttpRequester.addAuthHeaders(httpPut);
		httpPut.setHeader("X-Kii-AppID", AppConfig.getAppId());
		httpPut.setHeader("X-Kii-AppKey", AppConfig.getAppKey());
		httpPut.setHeader("X-Kii-SDK", UserAgent.getUserAgent());
		// The response is not read here; the declared checked exceptions propagate to the caller.
		DefaultHttpRequester.getInstance().execute2(httpPut);
}

private static String parseThingID(Uri uri) {
	if (uri == null) {
		throw new IllegalArgumentException("Input uri is null");
	}
	String scheme = uri.getScheme();
	List<String> paths = uri.getPathSegments();
	if (!"kiicloud".equals(scheme)) {
		throw new IllegalArgumentException("Do not support this uri:" + uri);
	}
	if (!"things".equals(uri.getAuthority())) {
		throw new IllegalArgumentException("Do not support this uri:" + uri);
	}

	if (paths.size() != 1) {
		throw new IllegalArgumentException("Do not support this uri:" + uri);
	}
	return paths.get(0);
}

/**
 * Returns true if this field is not read-only.
 */
@Override
boolean isWritableKey (String key) {
	// A key is writable exactly when isNonReservedKey is true, so empty keys and the 22 reserved
	// keys are read-only.
	return isNonReservedKey(key);
}

private KiiThing(Bundle bundle) throws JSONException {
	// The two Bundle keys here must match the ones writeToParcel uses, or the restored field map
	// and patch would not line up.
	super(new JSONObject(bundle.getString("mJSON")), new JSONObject(bundle.getString("mJSONPatch")));
}

/**
 * Returns true if this field is not reserved.
 */
static boolean isNonReservedKey(String field) {
	// An empty or null key counts as reserved, so it is never writable.
	if (TextUtils.isEmpty(field)) return false;
	// If the set were null or empty, every non-empty key would count as non-reserved.
	if (reservedKeys == null || reservedKeys.size() <= 0) return true;
	return !reservedKeys.contains(field);

}

public String getID() {
	// Returns null if no _thingID value is present.
	return getString("_thingID", null);
}

public static final Parcelable.Creator<KiiThing> CREATOR = new Parcelable.Creator<KiiThing>() {
	@Override
	public KiiThing createFromParcel(final Parcel source) {
		KiiThing kiiThing;
		try {
			kiiThing = fromParcel(source);
		} catch (JSONException e) {
			// createFromParcel cannot throw checked exceptions, so a JSON parse failure is wrapped
			// in a RuntimeException.
			throw new RuntimeException("Unexpected error!", e);
		}
		return kiiThing;
	}

	@Override
	public KiiThing[] newArray(final int size) {
		return new KiiThing[size];
	}

	public KiiThing fromParcel(final Parcel source) throws JSONException {

		return new KiiThing(source.readBundle());

	}
};

/**
 * @see Parcelable#describeContents()
 */
@Override
public int describeContents() {
	return 0;
}

/**
 * @see Parcelable#writeToParcel(android.os.Parcel, int)
 */
@Override
public void writeToParcel(final Parcel dest, final int flags) {
	// Both the current values and the pending patch are saved, so unsaved changes survive
	// parceling.
	Bundle bundle = new Bundle();
	bundle.putString("mJSON", json.toString());
	bundle.putString("mJSONPatch", jsonPatch.toString());
	dest.writeBundle(bundle);
}

}
