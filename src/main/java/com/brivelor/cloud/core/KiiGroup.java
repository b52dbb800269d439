/*
 * Keeps a group's name, ID, owner and two queues of pending member changes, and syncs them with
 * the cloud's REST API over Apache HTTP requests. A group is built with a constructor, withId or
 * fromUri, and changes are queued with addMember and removeMember. save() then either creates the
 * group with one POST carrying the name, the current user as owner and the queued member IDs, or,
 * once an ID exists, sends one PUT per queued addition followed by one DELETE per queued removal.
 * fetchMembers and refresh read state back from the server, and every network method first calls
 * NetUtils.checkCallingThread(true). Each request carries the auth headers plus the app ID, app
 * key and SDK user-agent headers.
 */
package com.brivelor.cloud.core;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.brivelor.cloud.core.net.DefaultHttpRequester;
import com.brivelor.cloud.core.net.HttpResponseData;
import com.brivelor.cloud.core.exception.KiiCloudException;
import com.brivelor.cloud.core.exception.KiiJsonException;
import com.brivelor.cloud.core.exception.app.CloudException;
import com.brivelor.cloud.analytics.upload.Logger;
import com.brivelor.cloud.core.utils.NetUtils;

public final class KiiGroup implements ThingMarker, ThingKind, ThingOwner {
    private String name;
    private String groupId;
    private String owner;
    /**
     * Queued additions: for a new group they go into the creation body, and on a saved group each
     * user leaves the set once its PUT succeeds. CopyOnWriteArraySet iterates over a snapshot, so
     * the push loops can remove entries while iterating without a ConcurrentModificationException.
     */
    private Set<User> members;
    /**
     * Queued removals, filled only while the group has an ID.
     */
    private Set<User> removedMembers;
    private boolean loaded = false;

    KiiGroup() {
        members = new CopyOnWriteArraySet<User>();
        removedMembers = new CopyOnWriteArraySet<User>();
    }

    /**
     * A null list gives an empty group, and users with an empty ID are skipped silently rather
     * than rejected.
     */
    KiiGroup(String groupName, List<User> users) {
        name = groupName;
        members = new CopyOnWriteArraySet<User>();
        removedMembers = new CopyOnWriteArraySet<User>();
        if (users != null) {
            for (User user : users) {
                if (TextUtils.isEmpty(user.getID())) {
                    continue;
                }
                members.add(user);
            }
        }
    }

    void setOwner(String owner) {
        this.owner = owner;
    }

    void setGroupName(String name) {
        this.name = name;
    }

    /**
     * Only the ID is set, so name and owner stay null until refresh() fills them.
     */
    public static KiiGroup withId(String groupID) {

        if (TextUtils.isEmpty(groupID)) {
            throw new IllegalArgumentException("Specified ID is empty or null");
        }
        KiiGroup group = new KiiGroup();
        group.groupId = groupID;
        return group;
    }


    public static KiiGroup fromUri(Uri uri) {
        if (uri == null) {
            throw new IllegalArgumentException("Input uri is null");
        }

        if (!"kiicloud".equals(uri.getScheme())) {
            throw new IllegalArgumentException("Do not support this uri:" + uri);

        }

        if (!"groups".equals(uri.getAuthority())) {

            throw new IllegalArgumentException("Do not support this uri:" + uri);
        }

        List<String> segs = uri.getPathSegments();

        if (segs.size() != 1) {
            throw new IllegalArgumentException("Do not support this uri:" + uri);
        }

        KiiGroup group = new KiiGroup(null, null);
        group.groupId = segs.get(0);

        return group;
    }

    public void addMember(User user) {
        if (user == null) {
            throw new IllegalArgumentException("Provided user is null");
        }

        if (TextUtils.isEmpty(user.getID())) {
            throw new IllegalArgumentException("Provided user is not saved to the cloud already");
        }

        members.add(user);
        // Re-adding a user cancels any removal still queued for that user.
        removedMembers.remove(user);
    }

    /**
     * Mark a member for removal from this group. The member will removed when save() is called on
     * this instance of KiiGroup. This method does not have an effect until save() is invoked.
     *
     * @param user A member that should be removed from this group.
     */
    public void removeMember(User user) {
        if (user == null) {
            throw new IllegalArgumentException("Provided user is null");
        }
        if (TextUtils.isEmpty(user.getID())) {
            throw new IllegalArgumentException("Provided user is not saved to the cloud already");
        }
        // Removing a user cancels a queued addition of that user.
        members.remove(user);

        // A server-side delete is queued only when the group has an ID, because an unsaved group
        // has no server members to delete.
        if (!TextUtils.isEmpty(getID())) {
            removedMembers.add(user);
        }
    }

    /**
     * Get the list of members that belong to this group.
     *
     * @return The list of members of this group
     * @throws KiiCloudException
     */
    public List<User> fetchMembers() throws KiiCloudException {
        NetUtils.checkCallingThread(true);

        String groupId = getID();

        List<User> users = new ArrayList<User>();
        // Without an ID, the result is a copy of the locally queued members rather than the server
        // roster.
        if (TextUtils.isEmpty(groupId)) {
            // local case
            users = new ArrayList<User>(members);
        } else {
            // fetch the members
            final String getMembersURL = NetUtils.joinPath(AppConfig.getBaseUrl(),
                    "apps", AppConfig.getAppId(),
                    "groups", groupId,
                    "members");
            final HttpGet get = new HttpGet(getMembersURL);
            DefaultHttpRequester.addAuthHeaders(get);
            get.setHeader("X-Kii-AppID", AppConfig.getAppId());
            get.setHeader("X-Kii-AppKey", AppConfig.getAppKey());
            get.setHeader("X-Kii-SDK", UserAgent.getUserAgent());

            get.setHeader("accept",
                    "application/vnd.kii.MembersRetrievalResponse+json");

            HttpResponseData responseData = null;

            try {
                responseData = DefaultHttpRequester.getInstance().execute2(get);
                JSONObject obj = new JSONObject(responseData.body);
                JSONArray userIds = obj.getJSONArray("members");
                if (userIds != null && userIds.length() > 0) {
                    for (int i = 0; i < userIds.length(); i++) {
                        final JSONObject nextUser = userIds.getJSONObject(i);
                        // Each returned User carries only its ID, taken from the entry's userID
                        // field.
                        User memberUser = User.withId(nextUser.getString("userID"));
                        users.add(memberUser);
                    }
                }
            } catch (JSONException ex) {
                // responseData is assigned before parsing starts, so its body is available when
                // the parse fails.
                throw new KiiJsonException(responseData.body);
            } catch (IOException e) {
                throw new KiiCloudException(e.getMessage(), e, null, null);
            } catch (CloudException e) {
                throw new KiiCloudException(e.getMessage(), e, null, null);
            }
        }

        return users;
    }

    /**
     * Update/popluate a local instance of KiiGroup with what is currently in the cloud.
     *
     * @throws KiiCloudException
     */
    public void refresh() throws KiiCloudException {
        NetUtils.checkCallingThread(true);

        String groupId = getID();

        if (TextUtils.isEmpty(groupId)) {
            throw new IllegalStateException("Group doesn't exist in the cloud, missing unique identifier.");
        }

        final String url = NetUtils.joinPath(AppConfig.getBaseUrl(),
                "apps", AppConfig.getAppId(),
                "groups", groupId);

        final HttpGet get = new HttpGet(url);
        DefaultHttpRequester.addAuthHeaders(get);
        get.setHeader("X-Kii-AppID", AppConfig.getAppId());
        get.setHeader("X-Kii-AppKey", AppConfig.getAppKey());
        get.setHeader("X-Kii-SDK", UserAgent.getUserAgent());

        get.setHeader("accept",
                "application/vnd.kii.GroupRetrievalResponse+json");
        HttpResponseData responseData = null;
        try {
            responseData = DefaultHttpRequester.getInstance()
                    .execute2(get);
            JSONObject obj = new JSONObject(responseData.body);

            // Fields are assigned one by one, so if name is missing, groupId and owner are already
            // updated when the KiiJsonException is thrown.
            this.groupId = obj.getString("groupID");
            // owner is optional and becomes null when absent, while a missing groupID or name
            // aborts the refresh.
            owner = obj.optString("owner", null);
            name = obj.getString("name");

        } catch (JSONException e) {
            throw new KiiJsonException(responseData.body);
        } catch (IOException e) {
            throw new KiiCloudException(e.getMessage(), e, null, null);
        } catch (CloudException e) {
            throw new KiiCloudException(e.getMessage(), e, null, null);
        }
    }

    /**
     * Save a KiiGroup to the cloud. A group without an ID is created; otherwise pending member
     * additions and removals are pushed.
     */
    public void save() throws KiiCloudException {
        NetUtils.checkCallingThread(true);

        // Branches on a null ID, so a group becomes an update target as soon as createGroup stores
        // the server's groupID.
        if (getID() == null) {
            // new group, create object
            createGroup();
        } else {
            // existing group, call partial update
            pushMemberAdditions();
            // Removals run after additions. If any addition fails, the exception propagates and no
            // removal is sent in this call.
            pushMemberRemovals();
        }
    }

    private void createGroup() throws KiiCloudException {
        NetUtils.checkCallingThread(true);

        final String createGroupURL = NetUtils.joinPath(AppConfig.getBaseUrl(),
                "apps", AppConfig.getAppId(),
                "groups");

        final HttpPost httpPost = new HttpPost(createGroupURL);
        DefaultHttpRequester.addAuthHeaders(httpPost);
        httpPost.setHeader("accept", "application/vnd.kii.GroupCreationResponse+json");
        httpPost.setHeader("X-Kii-AppID", AppConfig.getAppId());
        httpPost.setHeader("X-Kii-AppKey", AppConfig.getAppKey());
        httpPost.setHeader("X-Kii-SDK", UserAgent.getUserAgent());

        JSONObject obj = new JSONObject();
        try {
            obj.put("name", name);
            // Dereferences the current user, so creation needs one to be set.
            obj.put("owner", AppConfig.getCurrentUser().getID());

            final JSONArray members = membersToJson();

            obj.put("members", members);
        } catch (JSONException e) {
            // Wraps any JSONException while building the body as an unchecked error, so callers
            // see only KiiCloudException and KiiJsonException as checked failures.
            throw new RuntimeException("unexpected error!", e);
        }
        Logger.logDebug("KiiGroup", "Create group JSON:" + obj.toString());

        HttpResponseData responseData = null;
        try {
            StringEntity entity = new StringEntity(obj.toString(), "UTF8");
            entity.setContentType("application/vnd.kii.GroupCreationRequest+json");
            httpPost.setEntity(entity);
            responseData = DefaultHttpRequester.getInstance().execute2(httpPost);
            JSONObject resObj = new JSONObject(responseData.body);
            groupId = resObj.getString("groupID");
            // The owner is taken from the current user locally, not read from the response.
            owner = AppConfig.getCurrentUser().getID();

        } catch (JSONException e) {
            throw new KiiJsonException(responseData.body);
        } catch (IOException e) {
            // On a failed create, members stays intact and its copy goes into the exception.
            // groupId stays null, so the next save() tries creation again.
            throw new KiiCloudException(e.getMessage(), e, new ArrayList<User>(members), null);
        } catch (CloudException e) {
            throw new KiiCloudException(e.getMessage(), e, new ArrayList<User>(members), null);
        }
        // Runs only after a successful create. It clears the queue so those users are not sent
        // again as PUT additions by a later save().
        members.clear();
    }

    /**
     * Skips users whose ID is empty, so they never reach the request body.
     */
    private JSONArray membersToJson() {
        final JSONArray members = new JSONArray();

        for (User user : this.members) {
            String id = user.getID();
            if (!TextUtils.isEmpty(id)) {
                members.put(id);
            }
        }
        return members;
    }

    /**
     * Any pending members who need to be *added* will be added during this method.
     *
     * @throws KiiCloudException
     */
    private void pushMemberAdditions() throws KiiCloudException {
        NetUtils.checkCallingThread(true);

        final String groupId = getID();

        if (TextUtils.isEmpty(groupId)) {
            throw new IllegalStateException("Group doesn't exist in the cloud, missing unique identifier.");
        }

        // Each successful PUT drops its user from the queue before the next one is sent. If, say,
        // the second of three PUTs fails, the exception carries the second and third users plus
        // all queued removals, and a retry resends only those.
        for (User user : members) {
            final String url = NetUtils.joinPath(AppConfig.getBaseUrl(),
                    "apps", AppConfig.getAppId(),
                    "groups", groupId,
                    "members", user.getID());
            final HttpPut put = new HttpPut(url);
            DefaultHttpRequester.addAuthHeaders(put);
            put.setHeader("X-Kii-AppID", AppConfig.getAppId());
            put.setHeader("X-Kii-AppKey", AppConfig.getAppKey());
            put.setHeader("X-Kii-SDK", UserAgent.getUserAgent());

            try {
                DefaultHttpRequester.getInstance().execute2(put);
                members.remove(user);
            } catch (IOException e) {
                throw new KiiCloudException(e.getMessage(), e, new ArrayList<User>(members), new ArrayList<User>(removedMembers));
            } catch (CloudException e) {
                throw new KiiCloudException(e.getMessage(), e, new ArrayList<User>(members), new ArrayList<User>(removedMembers));
            }
        }
    }

    /**
     * Any members that need to be *removed* will be removed during this method.
     *
     * @throws KiiCloudException
     */
    private void pushMemberRemovals() throws KiiCloudException {
        NetUtils.checkCallingThread(true);

        final String groupId = getID();

        if (TextUtils.isEmpty(groupId)) {
            throw new IllegalStateException("Group doesn't exist in the cloud, missing unique identifier.");
        }

        // Mirrors the additions loop. The additions argument is null because this loop runs only
        // after every addition succeeded.
        for (User user : removedMembers) {
            final String url = NetUtils.joinPath(AppConfig.getBaseUrl(),
                    "apps", AppConfig.getAppId(),
                    "groups", groupId,
                    "members", user.getID());
            final HttpDelete delete = new HttpDelete(url);
            DefaultHttpRequester.addAuthHeaders(delete);
            delete.setHeader("X-Kii-AppID", AppConfig.getAppId());
            delete.setHeader("X-Kii-AppKey", AppConfig.getAppKey());
            delete.setHeader("X-Kii-SDK", UserAgent.getUserAgent());
            try {
                DefaultHttpRequester.getInstance().execute2(delete);
                removedMembers.remove(user);
            } catch (IOException e) {
                throw new KiiCloudException(e.getMessage(), e, null, new ArrayList<User>(removedMembers));
            } catch (CloudException e) {
                throw new KiiCloudException(e.getMessage(), e, null, new ArrayList<User>(removedMembers));
            }
        }
    }


    /**
     * Passes this group as the owner of the bucket action.
     */
    public BucketQueryRunner newAction(String bucketName) {
        return new BucketQueryRunner(this, bucketName);
    }

    public String getID() {
        return this.groupId;
    }

    public String getGroupName() {
        return this.name;
    }

    /**
     * Prefixes the ID with "group:", so ID "g1" gives "group:g1". An unsaved group returns null.
     */
    @Override
    public String getOwnerID() {
        final String id = getID();
        if (id == null) {
            return null;
        }

        return "group:" + id;
    }
}
