package com.ixmeria.temppal;

import com.brivelor.cloud.core.GeoPoint;
import com.brivelor.cloud.core.KiiGroup;
import com.brivelor.cloud.core.KiiObject;
import com.brivelor.cloud.core.User;
import com.brivelor.cloud.core.UserFields;
import com.brivelor.cloud.query.Clause;
import com.brivelor.cloud.query.Query2;
import com.google.gson.Gson;
import com.ixmeria.temppal.model.SignUpUserInfo;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.KiiRepository;
import com.ixmeria.temppal.service.RealmDataStore;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * A user on the cloud stand-in, logged in on a reader (phone) as the app sets them up: the reader
 * account as SplashActivity registers it, the user as LoginActivity.completeLogin and addContact
 * leave it (readerUserId, loginStatus, "<login>_TempPalGroup" with the reader in it, topic
 * "contact_<login>" with the reader subscribed). Friendship and readings are written with the
 * fields FriendInvitationActivity and TemperatureSyncManager write.
 */
public final class CloudUser {
    public static final String PASSWORD = "secret1";
    public final String login = "u" + UUID.randomUUID().toString().substring(0, 8);
    public final String email = login + "@example.com";
    public final String displayName;
    public final User user;
    public final User reader;
    public final KiiGroup group;
    /** The user as LoginActivity stores it in Realm. */
    public final RealmKiiUser local;
    private final long sessionStart = System.currentTimeMillis() / 1000 - 3600;

    private CloudUser(String displayName, User reader) {
        this.displayName = displayName;
        this.reader = reader;
        SignUpUserInfo info = new SignUpUserInfo();
        info.setUserId(login);
        info.setPassword(PASSWORD);
        info.setEmail(email);
        KiiRepository.INSTANCE.registerUser(info).toBlocking().single();
        user = KiiRepository.INSTANCE.login(login, PASSWORD).toBlocking().single();
        UserFields fields = new UserFields();
        fields.setDisplayName(displayName);
        fields.set("birthday", "1990-05-01");
        fields.set("readerUserId", reader.getID());
        KiiRepository.INSTANCE.updateUser(user, fields).toBlocking().single();
        KiiRepository.INSTANCE.saveObject(user, "loginStatus", true, "status", "true").toBlocking().single();
        KiiGroup g = KiiRepository.INSTANCE.getOrCreateGroup(user, login + "_TempPalGroup").toBlocking().single();
        g.addMember(User.withId(reader.getID()));
        group = KiiRepository.INSTANCE.saveGroup(g).toBlocking().single();
        KiiRepository.INSTANCE.createTopic(user, "contact_" + login).toBlocking().single();
        User current = KiiRepository.INSTANCE.fetchUser(reader.getAccessToken()).toBlocking().single();
        KiiRepository.INSTANCE.subscribeToTopic(current, user.topic("contact_" + login)).toBlocking().single();
        local = new Gson().fromJson(user.toString(), RealmKiiUser.class);
        local.setAccessToken(user.getAccessToken());
        local.setGroupId(group.getID());
    }

    /** A user logged in on a phone of its own. */
    public static CloudUser elsewhere(String displayName) {
        return new CloudUser(displayName, newReader());
    }

    /** A user logged in on this phone: the reader kept in the preferences, the user in Realm. */
    public static CloudUser here(String displayName) {
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        if (prefs.getReaderUserId().isEmpty()) {
            User reader = newReader();
            prefs.setReaderUserId(reader.getID());
            prefs.setReaderUserToken(reader.getAccessToken());
        }
        User reader = KiiRepository.INSTANCE.fetchUser(prefs.getReaderUserToken()).toBlocking().single();
        CloudUser me = new CloudUser(displayName, reader);
        RealmDataStore.INSTANCE.saveUser(me.local);
        return me;
    }

    private static User newReader() {
        SignUpUserInfo reader = new SignUpUserInfo();
        reader.setUserId("reader" + UUID.randomUUID().toString().replace("-", ""));
        reader.setPassword(UUID.randomUUID().toString());
        KiiRepository.INSTANCE.registerUser(reader).toBlocking().single();
        return KiiRepository.INSTANCE.login(reader.getUserId(), reader.getPassword()).toBlocking().single();
    }

    /** An accepted friend invitation: a "myFriend" entry on both sides. */
    public void befriend(CloudUser other) {
        save("myFriend", "userName", other.login);
        other.save("myFriend", "userName", login);
    }

    public KiiObject save(String bucket, String... kvs) {
        return KiiRepository.INSTANCE.saveObject(user, bucket, true, kvs).toBlocking().single().getObject();
    }

    public List<KiiObject> query(String bucket, Clause clause) {
        return KiiRepository.INSTANCE.queryUserObjects(user, bucket, new Query2(clause)).toBlocking().single().getObjects();
    }

    public List<KiiObject> all(String bucket) {
        return KiiRepository.INSTANCE.queryUserObjects(user, bucket, new Query2()).toBlocking().single().getObjects();
    }

    public static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
    }

    /**
     * One reading of today at hhmmss, uploaded to the user's group as TemperatureSyncManager does
     * (10 s scenario, high alert on at 38.0, low alert off at 35.0).
     */
    public void upload(String hhmmss, double celsius, String isConnect) {
        KiiRepository.INSTANCE.saveGroupObject(group, "myTemperature", new GeoPoint(25.0330, 121.5654),
                "temperature", String.format(Locale.US, "%.2f", celsius),
                "highAlert", "yes", "highTemp", "38.0", "lowAlert", "no", "lowTemp", "35.0",
                "voltage", "3.9000", "interval", "10sec", "date", today(), "time", hhmmss,
                "sessionStartTime", String.valueOf(sessionStart),
                "isConnect", isConnect, "scenario", "caution", "address", "Taipei " + hhmmss).toBlocking().single();
    }
}
