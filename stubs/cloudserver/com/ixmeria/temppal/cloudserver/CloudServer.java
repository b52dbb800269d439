/*
 * Stand-in for the cloud backend that the bundled SDK (com.brivelor) talks to, which can't be had
 * here: an in-memory HTTP server on 127.0.0.1 answering the requests the SDK makes (users and
 * login, social sign-in, bucket objects with queries and bodies, groups, ACL entries, topics and
 * push installations) with the SDK's error contract (JSON bodies with errorCode and message).
 * Nothing is delivered outside this process: topic messages wait in takeMessages().
 * Start: CloudServer server = CloudServer.start(port) (0 = any free port); server.baseUrl(); server.stop().
 */
package com.ixmeria.temppal.cloudserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class CloudServer implements HttpHandler {
    /** Page size of a query that asks for no smaller bestEffortLimit. */
    private static final int PAGE = 200;

    private final HttpServer http;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    /** "provider:access token" -> user ID */
    private final Map<String, String> socialLinks = new HashMap<>();
    private final Map<String, JsonObject> groups = new LinkedHashMap<>();
    private final Map<String, Set<String>> members = new HashMap<>();
    /** bucket path ("users/{uid}/buckets/{name}") -> object ID -> object */
    private final Map<String, Map<String, JsonObject>> buckets = new HashMap<>();
    /** object path -> body bytes, content type */
    private final Map<String, byte[]> bodies = new HashMap<>();
    private final Map<String, String> bodyTypes = new HashMap<>();
    /** ".../acl/{ACTION}/{subject}" paths granted; recorded, not enforced */
    private final Set<String> acl = new HashSet<>();
    /** topic (or bucket filter) path -> subscribed user IDs; a topic exists while its key does */
    private final Map<String, Set<String>> subscriptions = new HashMap<>();
    /** GCM registration ID -> user ID */
    private final Map<String, String> installations = new HashMap<>();
    /** user ID or registration ID -> topic messages not taken yet */
    private final Map<String, List<JsonObject>> pending = new HashMap<>();
    private final List<String> resetMails = new ArrayList<>();
    private long lastTime;
    private int lastId;

    private CloudServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.start();
    }

    public static CloudServer start(int port) throws IOException {
        return new CloudServer(port);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Topic messages for a user ID, or for a GCM registration ID of that user's installation; each is handed out once. */
    public synchronized List<JsonObject> takeMessages(String key) {
        List<JsonObject> messages = pending.remove(key);
        return messages == null ? new ArrayList<JsonObject>() : messages;
    }

    /** E-mail addresses a password reset was requested for, oldest first. */
    public synchronized List<String> resetMails() {
        return new ArrayList<>(resetMails);
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String m = ex.getRequestMethod();
            if ("POST".equals(m) && "PATCH".equalsIgnoreCase(ex.getRequestHeaders().getFirst("X-HTTP-Method-Override"))) {
                m = "PATCH";
            }
            List<String> p = new ArrayList<>();
            for (String s : ex.getRequestURI().getPath().split("/")) {
                if (!s.isEmpty()) {
                    p.add(s);
                }
            }
            byte[] in = readAll(ex.getRequestBody());
            if (on(m, p, "POST oauth2/token")) {
                reply(ex, 200, token(parse(in)));
            } else if (p.size() > 2 && "apps".equals(p.get(0))) {
                route(ex, m, p.subList(2, p.size()), in);
            } else {
                throw fail(404, "NOT_FOUND", m + " " + p);
            }
        } catch (Fail f) {
            reply(ex, f.status, f.body);
        } catch (RuntimeException e) {
            // malformed JSON, a wrong value type, a bad pagination key
            reply(ex, 400, fail(400, "INVALID_INPUT_DATA", e.toString()).body);
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String m, List<String> p, byte[] in) throws IOException {
        int n = p.size();
        if (on(m, p, "POST users")) {
            reply(ex, 201, register(parse(in)));
        } else if (on(m, p, "POST integration/*")) {
            reply(ex, 200, socialLogin(p.get(1), parse(in)));
        } else if (on(m, p, "POST users/by-email/*/password/request-reset")) {
            userId("emailAddress", p.get(2));
            // The real service sends a reset mail here, while this one only records the address
            // for resetMails().
            resetMails.add(p.get(2));
            reply(ex, 204, null);
        } else {
            String caller = caller(ex);
            if (n > 3 && "acl".equals(p.get(n - 3)) && (m.equals("PUT") || m.equals("DELETE"))) {
                String entry = String.join("/", p);
                if (m.equals("PUT")) {
                    acl.add(entry);
                } else {
                    acl.remove(entry);
                }
                reply(ex, 204, null);
            } else if (n > 4 && p.subList(n - 4, n - 1).equals(Arrays.asList("push", "subscriptions", "users"))
                    && (m.equals("PUT") || m.equals("DELETE"))) {
                user(p.get(n - 1));
                subscribe(m.equals("PUT"), p, p.get(n - 1));
                reply(ex, 204, null);
            } else if (on(m, p, "GET users/me")) {
                reply(ex, 200, user(caller));
            } else if (on(m, p, "POST users/me/*/link")) {
                link(caller, p.get(2), parse(in));
                reply(ex, 204, null);
            } else if (on(m, p, "GET users/by-login-name/*")) {
                reply(ex, 200, user(userId("loginName", p.get(2))));
            } else if (on(m, p, "GET users/by-email/*")) {
                reply(ex, 200, user(userId("emailAddress", p.get(2))));
            } else if (on(m, p, "GET users/*")) {
                reply(ex, 200, user(p.get(1)));
            } else if (on(m, p, "POST users/*")) {
                reply(ex, 200, updateUser(p.get(1), parse(in)));
            } else if (on(m, p, "DELETE users/*")) {
                deleteUser(p.get(1));
                reply(ex, 204, null);
            } else if (on(m, p, "PUT users/*/password")) {
                changePassword(p.get(1), parse(in));
                reply(ex, 204, null);
            } else if (on(m, p, "POST groups")) {
                reply(ex, 201, createGroup(caller, parse(in)));
            } else if (on(m, p, "GET groups")) {
                reply(ex, 200, memberOf(param(ex, "is_member")));
            } else if (on(m, p, "GET groups/*")) {
                reply(ex, 200, group(p.get(1)));
            } else if (on(m, p, "GET groups/*/members")) {
                group(p.get(1));
                JsonArray list = new JsonArray();
                for (String uid : members.get(p.get(1))) {
                    list.add(object("userID", uid));
                }
                JsonObject out = new JsonObject();
                out.add("members", list);
                reply(ex, 200, out);
            } else if (on(m, p, "PUT groups/*/members/*") || on(m, p, "DELETE groups/*/members/*")) {
                group(p.get(1));
                user(p.get(3));
                if (m.equals("PUT")) {
                    members.get(p.get(1)).add(p.get(3));
                } else {
                    members.get(p.get(1)).remove(p.get(3));
                }
                reply(ex, 204, null);
            } else if (on(m, p, "POST installations")) {
                installations.put(require(parse(in), "installationRegistrationID"), caller);
                reply(ex, 201, object("installationID", nextId("i")));
            } else if (n >= 4 && "buckets".equals(p.get(2))) {
                bucket(ex, m, scope(p), p.subList(4, n), in, caller);
            } else if (n >= 4 && "topics".equals(p.get(2))) {
                topic(ex, m, scope(p), p.subList(4, n), in, caller);
            } else {
                throw fail(404, "NOT_FOUND", m + " " + p);
            }
        }
    }

    // ---- users and login

    private JsonObject register(JsonObject b) {
        String password = require(b, "password");
        require(b, "loginName");
        b.remove("password");
        unique(b, null);
        String uid = nextId("u");
        b.addProperty("userID", uid);
        b.addProperty("emailAddressVerified", false);
        b.addProperty("phoneNumberVerified", false);
        users.put(uid, b);
        passwords.put(uid, password);
        return b;
    }

    private JsonObject token(JsonObject b) {
        String grant = String.valueOf(str(b, "grant_type"));
        String uid = null;
        if (grant.equals("password")) {
            uid = findUser("loginName", str(b, "username"));
            String password = str(b, "password");
            if (uid != null && (password == null || !password.equals(passwords.get(uid)))) {
                uid = null;
            }
        } else if (grant.equals("refresh_token")) {
            uid = refreshTokens.get(str(b, "refresh_token"));
        }
        if (uid == null) {
            Fail f = fail(400, "invalid_grant", "The user was not found or a wrong password was given");
            f.body.addProperty("error", "invalid_grant");
            f.body.addProperty("error_description", f.body.get("message").getAsString());
            throw f;
        }
        return session(uid);
    }

    private JsonObject session(String uid) {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, uid);
        refreshTokens.put(refresh, uid);
        JsonObject out = object("id", uid);
        out.addProperty("access_token", access);
        out.addProperty("refresh_token", refresh);
        // tokens never expire here
        out.addProperty("expires_in", Integer.MAX_VALUE);
        out.addProperty("token_type", "Bearer");
        return out;
    }

    private JsonObject socialLogin(String provider, JsonObject b) {
        // any provider token is accepted: the same token gives the same user
        String key = provider + ":" + require(b, "accessToken");
        String uid = socialLinks.get(key);
        boolean created = uid == null;
        if (created) {
            uid = nextId("u");
            users.put(uid, object("userID", uid));
            socialLinks.put(key, uid);
        }
        JsonObject out = session(uid);
        out.addProperty("new_user_created", created);
        return out;
    }

    private void link(String caller, String provider, JsonObject b) {
        String key = provider + ":" + require(b, "accessToken");
        String owner = socialLinks.get(key);
        if (owner != null && !owner.equals(caller)) {
            throw fail(409, "ACCOUNT_ALREADY_LINKED", "This " + provider + " account is linked to another user");
        }
        socialLinks.put(key, caller);
    }

    private String caller(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String uid = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
        if (uid == null) {
            throw fail(401, "UNAUTHORIZED", "A valid access token is required");
        }
        return uid;
    }

    private JsonObject user(String uid) {
        JsonObject u = users.get(uid);
        if (u == null) {
            throw fail(404, "USER_NOT_FOUND", "User " + uid + " was not found");
        }
        return u;
    }

    private String findUser(String field, String value) {
        for (Map.Entry<String, JsonObject> u : users.entrySet()) {
            if (value != null && value.equals(str(u.getValue(), field))) {
                return u.getKey();
            }
        }
        return null;
    }

    private String userId(String field, String value) {
        String uid = findUser(field, value);
        if (uid == null) {
            throw fail(404, "USER_NOT_FOUND", "No user with " + field + " " + value);
        }
        return uid;
    }

    /** Login name, e-mail and phone each belong to one user only. */
    private void unique(JsonObject u, String self) {
        for (String field : new String[] {"loginName", "emailAddress", "phoneNumber"}) {
            String value = str(u, field);
            String other = value == null || value.isEmpty() ? null : findUser(field, value);
            if (other != null && !other.equals(self)) {
                throw fail(409, "USER_ALREADY_EXISTS", "A user with this " + field + " already exists").field(field, value);
            }
        }
    }

    private JsonObject updateUser(String uid, JsonObject b) {
        JsonObject merged = user(uid).deepCopy();
        b.remove("password");
        for (Map.Entry<String, JsonElement> e : b.entrySet()) {
            merged.add(e.getKey(), e.getValue());
        }
        merged.addProperty("userID", uid);
        unique(merged, uid);
        users.put(uid, merged);
        return merged;
    }

    private void changePassword(String uid, JsonObject b) {
        user(uid);
        String password = require(b, "newPassword");
        String old = str(b, "oldPassword");
        if (old == null || !old.equals(passwords.get(uid))) {
            throw fail(400, "WRONG_PASSWORD", "The old password is wrong").field("oldPassword", null);
        }
        passwords.put(uid, password);
    }

    private void deleteUser(String uid) {
        user(uid);
        users.remove(uid);
        passwords.remove(uid);
        for (Map<String, String> m : Arrays.asList(accessTokens, refreshTokens, socialLinks, installations)) {
            m.values().removeIf(uid::equals);
        }
        for (Set<String> s : members.values()) {
            s.remove(uid);
        }
        for (Set<String> s : subscriptions.values()) {
            s.remove(uid);
        }
    }

    // ---- groups

    private JsonObject createGroup(String caller, JsonObject b) {
        String name = require(b, "name");
        String owner = b.has("owner") ? str(b, "owner") : caller;
        Set<String> ids = new LinkedHashSet<>();
        user(owner);
        ids.add(owner);
        if (b.has("members")) {
            for (JsonElement e : b.getAsJsonArray("members")) {
                user(e.getAsString());
                ids.add(e.getAsString());
            }
        }
        String gid = nextId("g");
        JsonObject g = object("groupID", gid);
        g.addProperty("name", name);
        g.addProperty("owner", owner);
        groups.put(gid, g);
        members.put(gid, ids);
        return object("groupID", gid);
    }

    private JsonObject group(String gid) {
        JsonObject g = groups.get(gid);
        if (g == null) {
            throw fail(404, "GROUP_NOT_FOUND", "Group " + gid + " was not found");
        }
        return g;
    }

    private JsonObject memberOf(String uid) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonObject> g : groups.entrySet()) {
            if (members.get(g.getKey()).contains(uid)) {
                list.add(g.getValue());
            }
        }
        JsonObject out = new JsonObject();
        out.add("groups", list);
        return out;
    }

    /** "users/{uid}/buckets/{name}" or ".../topics/{name}", when the owning user or group exists. */
    private String scope(List<String> p) {
        Map<String, JsonObject> owners = "users".equals(p.get(0)) ? users
                : "groups".equals(p.get(0)) ? groups : Collections.<String, JsonObject>emptyMap();
        if (!owners.containsKey(p.get(1))) {
            throw fail(404, "NOT_FOUND", p.get(0) + "/" + p.get(1) + " was not found");
        }
        return String.join("/", p.subList(0, 4));
    }

    // ---- buckets and objects

    private void bucket(HttpExchange ex, String m, String bucket, List<String> t, byte[] in, String caller)
            throws IOException {
        Map<String, JsonObject> objects = buckets.get(bucket);
        if (objects == null) {
            buckets.put(bucket, objects = new LinkedHashMap<>());
        }
        String oid = t.size() > 1 && "objects".equals(t.get(0)) ? t.get(1) : null;
        String path = bucket + "/objects/" + oid;
        if (on(m, t, "POST objects")) {
            JsonObject o = parse(in);
            long now = now();
            String id = nextId("o");
            o.addProperty("_id", id);
            o.addProperty("_owner", caller);
            o.addProperty("_created", now);
            o.addProperty("_modified", now);
            objects.put(id, o);
            JsonObject out = object("objectID", id);
            out.addProperty("createdAt", now);
            out.addProperty("_created", now);
            out.addProperty("_modified", now);
            reply(ex, 201, out);
        } else if (on(m, t, "GET objects/*")) {
            reply(ex, 200, object(objects, oid));
        } else if (on(m, t, "PATCH objects/*")) {
            JsonObject o = object(objects, oid);
            for (Map.Entry<String, JsonElement> e : parse(in).entrySet()) {
                if (!e.getKey().matches("_id|_owner|_created")) {
                    o.add(e.getKey(), e.getValue());
                }
            }
            o.addProperty("_modified", now());
            reply(ex, 200, o);
        } else if (on(m, t, "DELETE objects/*")) {
            object(objects, oid);
            objects.remove(oid);
            bodies.remove(path);
            bodyTypes.remove(path);
            acl.removeIf(e -> e.startsWith(path + "/"));
            reply(ex, 204, null);
        } else if (on(m, t, "PUT objects/*/body")) {
            object(objects, oid);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            bodies.put(path, in);
            bodyTypes.put(path, type == null ? "application/octet-stream" : type);
            reply(ex, 204, null);
        } else if (on(m, t, "GET objects/*/body")) {
            object(objects, oid);
            if (!bodies.containsKey(path)) {
                throw fail(404, "OBJECT_BODY_NOT_FOUND", "Object " + oid + " has no body");
            }
            ex.getResponseHeaders().set("Content-Type", bodyTypes.get(path));
            send(ex, 200, bodies.get(path));
        } else if (on(m, t, "POST query")) {
            reply(ex, 200, query(objects, parse(in)));
        } else if (on(m, t, "POST count")) {
            JsonObject out = new JsonObject();
            out.addProperty("count", select(objects, parse(in)).size());
            reply(ex, 200, out);
        } else {
            throw fail(404, "NOT_FOUND", m + " " + bucket + "/" + String.join("/", t));
        }
    }

    private JsonObject object(Map<String, JsonObject> objects, String oid) {
        JsonObject o = objects.get(oid);
        if (o == null) {
            throw fail(404, "OBJECT_NOT_FOUND", "Object " + oid + " was not found");
        }
        return o;
    }

    private static List<JsonObject> select(Map<String, JsonObject> objects, JsonObject q) {
        JsonObject clause = q.getAsJsonObject("bucketQuery").getAsJsonObject("clause");
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject o : objects.values()) {
            if (matches(clause, o)) {
                hits.add(o);
            }
        }
        return hits;
    }

    private static JsonObject query(Map<String, JsonObject> objects, JsonObject q) {
        List<JsonObject> hits = select(objects, q);
        JsonObject bq = q.getAsJsonObject("bucketQuery");
        if (bq.has("orderBy")) {
            final String field = bq.get("orderBy").getAsString();
            Comparator<JsonObject> order = (x, y) -> order(x.get(field), y.get(field));
            hits.sort(bq.has("descending") && bq.get("descending").getAsBoolean() ? order.reversed() : order);
        }
        // the pagination key is the index of the next page's first hit
        int from = q.has("paginationKey") ? Integer.parseInt(q.get("paginationKey").getAsString()) : 0;
        int to = Math.min(hits.size(), from + (q.has("bestEffortLimit") ? Math.min(q.get("bestEffortLimit").getAsInt(), PAGE) : PAGE));
        JsonArray results = new JsonArray();
        for (int i = from; i < to; i++) {
            results.add(hits.get(i));
        }
        JsonObject out = new JsonObject();
        out.add("results", results);
        if (to < hits.size()) {
            out.addProperty("nextPaginationKey", String.valueOf(to));
        }
        return out;
    }

    /** Clause types: all, eq, not, and, or, range. A missing field matches no eq or range. */
    private static boolean matches(JsonObject c, JsonObject o) {
        String type = c.get("type").getAsString();
        if (type.equals("all")) {
            return true;
        } else if (type.equals("not")) {
            return !matches(c.getAsJsonObject("clause"), o);
        } else if (type.equals("and") || type.equals("or")) {
            boolean any = type.equals("or");
            for (JsonElement e : c.getAsJsonArray("clauses")) {
                if (matches(e.getAsJsonObject(), o) == any) {
                    return any;
                }
            }
            return !any;
        } else if (!type.equals("eq") && !type.equals("range")) {
            throw fail(400, "QUERY_NOT_SUPPORTED", "Clause type " + type + " is not supported");
        }
        JsonElement v = o.get(c.get("field").getAsString());
        if (v == null || !v.isJsonPrimitive()) {
            return false;
        } else if (type.equals("eq")) {
            return order(v, c.get("value")) == 0;
        }
        if (c.has("lowerLimit")) {
            int d = order(v, c.get("lowerLimit"));
            if (d < 0 || d == 0 && !included(c, "lowerIncluded")) {
                return false;
            }
        }
        if (c.has("upperLimit")) {
            int d = order(v, c.get("upperLimit"));
            return d < 0 || d == 0 && included(c, "upperIncluded");
        }
        return true;
    }

    private static boolean included(JsonObject c, String key) {
        return !c.has(key) || c.get(key).getAsBoolean();
    }

    /** Numbers by value, anything else as text; a missing or structured value sorts first. */
    private static int order(JsonElement a, JsonElement b) {
        boolean pa = a != null && a.isJsonPrimitive();
        boolean pb = b != null && b.isJsonPrimitive();
        if (!pa || !pb) {
            return Boolean.compare(pa, pb);
        }
        JsonPrimitive x = a.getAsJsonPrimitive();
        JsonPrimitive y = b.getAsJsonPrimitive();
        return x.isNumber() && y.isNumber() ? x.getAsBigDecimal().compareTo(y.getAsBigDecimal())
                : x.getAsString().compareTo(y.getAsString());
    }

    // ---- topics and push

    private void topic(HttpExchange ex, String m, String topic, List<String> t, byte[] in, String caller)
            throws IOException {
        Set<String> subscribers = subscriptions.get(topic);
        if (t.isEmpty() && m.equals("PUT")) {
            if (subscribers != null) {
                throw fail(409, "TOPIC_ALREADY_EXISTS", "Topic " + topic + " already exists");
            }
            subscriptions.put(topic, new LinkedHashSet<String>());
            reply(ex, 204, null);
        } else if (subscribers == null) {
            throw fail(404, "TOPIC_NOT_FOUND", "Topic " + topic + " was not found");
        } else if (t.isEmpty() && m.equals("HEAD")) {
            reply(ex, 200, null);
        } else if (t.isEmpty() && m.equals("DELETE")) {
            subscriptions.remove(topic);
            acl.removeIf(e -> e.startsWith(topic + "/"));
            reply(ex, 204, null);
        } else if (on(m, t, "POST push/messages")) {
            String id = nextId("m");
            JsonObject message = object("pushMessageID", id);
            message.addProperty("topic", topic);
            message.addProperty("senderID", caller);
            message.add("message", parse(in));
            for (String uid : subscribers) {
                queue(uid, message);
                for (Map.Entry<String, String> i : installations.entrySet()) {
                    if (uid.equals(i.getValue())) {
                        queue(i.getKey(), message);
                    }
                }
            }
            reply(ex, 201, object("pushMessageID", id));
        } else {
            throw fail(404, "NOT_FOUND", m + " " + topic + "/" + String.join("/", t));
        }
    }

    /** ".../topics/{t}/push/subscriptions/users/{uid}" or ".../buckets/{b}/filters/all/push/subscriptions/users/{uid}" */
    private void subscribe(boolean on, List<String> p, String uid) {
        String target = String.join("/", p.subList(0, p.size() - 4));
        Set<String> subscribers = subscriptions.get(target);
        if (subscribers == null && "topics".equals(p.get(2))) {
            throw fail(404, "TOPIC_NOT_FOUND", "Topic " + target + " was not found");
        } else if (subscribers == null) {
            subscriptions.put(target, subscribers = new LinkedHashSet<>());
        }
        if (on) {
            subscribers.add(uid);
        } else {
            subscribers.remove(uid);
        }
    }

    private void queue(String key, JsonObject message) {
        List<JsonObject> messages = pending.get(key);
        if (messages == null) {
            pending.put(key, messages = new ArrayList<>());
        }
        messages.add(message);
    }

    // ---- helpers

    private static final class Fail extends RuntimeException {
        final int status;
        final JsonObject body;

        Fail(int status, JsonObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }

        Fail field(String field, String value) {
            body.addProperty("field", field);
            body.addProperty("value", value);
            return this;
        }
    }

    private static Fail fail(int status, String errorCode, String message) {
        JsonObject body = object("errorCode", errorCode);
        body.addProperty("message", message);
        return new Fail(status, body);
    }

    private static JsonObject object(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static String require(JsonObject o, String key) {
        String value = str(o, key);
        if (value == null || value.isEmpty()) {
            throw fail(400, "INVALID_INPUT_DATA", key + " is required").field(key, value);
        }
        return value;
    }

    private static JsonObject parse(byte[] in) {
        JsonElement e = new JsonParser().parse(new String(in, StandardCharsets.UTF_8));
        if (!e.isJsonObject()) {
            throw fail(400, "INVALID_INPUT_DATA", "A JSON object body is required");
        }
        return e.getAsJsonObject();
    }

    private static String param(HttpExchange ex, String name) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    /** Method and path pattern, e.g. "GET users/*". */
    private static boolean on(String m, List<String> p, String route) {
        String[] parts = route.substring(route.indexOf(' ') + 1).split("/");
        if (!route.startsWith(m + " ") || parts.length != p.size()) {
            return false;
        }
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].equals("*") && !parts[i].equals(p.get(i))) {
                return false;
            }
        }
        return true;
    }

    private String nextId(String prefix) {
        return prefix + ++lastId;
    }

    /** Strictly increasing server time, so "latest by _created" is never a tie. */
    private long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, JsonObject body) throws IOException {
        if (body != null) {
            ex.getResponseHeaders().set("Content-Type", "application/json");
        }
        send(ex, status, body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Content-Length is always the exact body length; no body is sent for HEAD or an empty body. */
    private static void send(HttpExchange ex, int status, byte[] out) throws IOException {
        boolean none = out.length == 0 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, none ? -1 : out.length);
        if (!none) {
            ex.getResponseBody().write(out);
        }
    }
}
