/*
 * Exercises KiiRepository's blocking cloud calls: sign-up and login, saving and querying objects,
 * groups and their buckets, topic messages, and the error texts the server returns. Each test
 * signs up fresh users with random names, so no two tests share an account. signUp leaves the last
 * signed-up user as the current one, and the group and topic calls pass the acting user
 * explicitly. Topic delivery is checked by taking the messages Backends.cloud keeps for the
 * subscriber's ID.
 */
package com.ixmeria.temppal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brivelor.cloud.core.KiiGroup;
import com.brivelor.cloud.core.KiiObject;
import com.brivelor.cloud.core.Topic;
import com.brivelor.cloud.core.User;
import com.brivelor.cloud.query.Clause;
import com.brivelor.cloud.query.Query2;
import com.google.gson.JsonObject;
import com.ixmeria.temppal.Backends;
import com.ixmeria.temppal.model.SignUpUserInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * The cloud calls the app makes through KiiRepository, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class KiiRepositoryTest {

    /**
     * Starts the shared backends once for the class.
     */
    @BeforeClass
    public static void backends() throws Exception {
        Backends.start();
    }

    /** Registers a new account and logs it in, as sign-up does; it becomes the current user. */
    private static User signUp() {
        SignUpUserInfo info = new SignUpUserInfo();
        // "u" followed by a UUID with its dashes removed gives a login of letters and digits that
        // no other test uses.
        info.setUserId("u" + UUID.randomUUID().toString().replace("-", ""));
        info.setPassword("secret1");
        KiiRepository.INSTANCE.registerUser(info).toBlocking().single();
        // Login returns the user with its access token, which fetchUser accepts later.
        return KiiRepository.INSTANCE.login(info.getUserId(), info.getPassword()).toBlocking().single();
    }

    @Test
    public void registerThenLogInThenLogInWithTheToken() {
        User user = signUp();

        // Fetching by access token must give back the same ID and username that login returned.
        User again = KiiRepository.INSTANCE.fetchUser(user.getAccessToken()).toBlocking().single();
        assertEquals(user.getID(), again.getID());
        assertEquals(user.getUsername(), again.getUsername());
    }

    @Test
    public void savedObjectsComeBackByClauseInOrderAndLimited() {
        User user = signUp();
        // Three objects of kind temp and one note are saved. The query keeps the temp objects,
        // sorts them by value descending (3, 2, 1), and the limit of 2 leaves 3 and 2.
        for (String[] kv : new String[][]{{"temp", "1"}, {"note", "9"}, {"temp", "3"}, {"temp", "2"}}) {
            KiiRepository.INSTANCE.saveObject(user, "myNotes", false, "kind", kv[0], "value", kv[1]).toBlocking().single();
        }
        Query2 query = new Query2(Clause.equalTo("kind", "temp"));
        query.orderByDescending("value");
        query.setLimit(2);

        List<String> values = new ArrayList<>();
        for (KiiObject object : KiiRepository.INSTANCE.queryUserObjects(user, "myNotes", query).toBlocking().single().getObjects()) {
            values.add(object.getString("value"));
        }
        assertEquals(Arrays.asList("3", "2"), values);
    }

    @Test
    public void groupWithMembersAndItsBucket() {
        User reader = signUp();
        User owner = signUp();
        // The group name is the owner's login with _TempPalGroup appended. A second
        // getOrCreateGroup call with that name must return the same group, as the bucket read
        // below shows.
        KiiGroup group = KiiRepository.INSTANCE.getOrCreateGroup(owner, owner.getUsername() + "_TempPalGroup").toBlocking().single();
        // The member is added by ID alone, as User.withId gives it, and is stored by saveGroup.
        group.addMember(User.withId(reader.getID()));
        KiiRepository.INSTANCE.saveGroup(group).toBlocking().single();
        KiiRepository.INSTANCE.saveGroupObject(group, "myTemperature", null, "temperature", "36.6").toBlocking().single();

        HashSet<String> members = new HashSet<>();
        for (User member : KiiRepository.INSTANCE.fetchGroupMembers(group).toBlocking().single()) {
            members.add(member.getID());
        }
        // The owner is listed as a member along with the added reader.
        assertEquals(new HashSet<>(Arrays.asList(owner.getID(), reader.getID())), members);
        KiiGroup same = KiiRepository.INSTANCE.getOrCreateGroup(owner, owner.getUsername() + "_TempPalGroup").toBlocking().single();
        // The bucket is read through the group found again by name, so its single object confirms
        // both the lookup and the earlier save.
        List<KiiObject> stored = KiiRepository.INSTANCE.queryGroupObjects(same, "myTemperature", true, new Query2()).toBlocking().single().getObjects();
        assertEquals(1, stored.size());
        assertEquals("36.6", stored.get(0).getString("temperature"));
    }

    @Test
    public void subscriberKeepsTheMessageSentToTheTopic() {
        User reader = signUp();
        User owner = signUp();
        String topicName = "contact_" + owner.getUsername();
        // The owner creates the topic and the reader subscribes to it, both before the message is
        // sent.
        KiiRepository.INSTANCE.createTopic(owner, topicName).toBlocking().single();
        Topic topic = owner.topic(topicName);
        KiiRepository.INSTANCE.subscribeToTopic(reader, topic).toBlocking().single();

        KiiRepository.INSTANCE.sendTopicMessageWithData(owner, topicName, "Connectivity Failure - x",
                "action", "disconnectAlert").toBlocking().single();

        // Messages are kept per subscriber ID. Taking them must return the one send, with its
        // action in the data part.
        List<JsonObject> messages = Backends.cloud.takeMessages(reader.getID());
        assertEquals(1, messages.size());
        assertEquals("disconnectAlert", messages.get(0).getAsJsonObject("message").getAsJsonObject("data").get("action").getAsString());
    }

    @Test
    public void wrongPasswordGivesTheServersErrorDescription() {
        User user = signUp();
        // The blocking call surfaces the failure as a RuntimeException whose message is the
        // server's error description.
        try {
            KiiRepository.INSTANCE.login(user.getUsername(), "wrong").toBlocking().single();
            fail("logged in with a wrong password");
        } catch (RuntimeException e) {
            assertEquals("The user was not found or a wrong password was given", e.getMessage());
        }
    }

    @Test
    public void takenLoginNameGivesTheServersErrorMessage() {
        User user = signUp();
        SignUpUserInfo info = new SignUpUserInfo();
        // The same login as an existing user, with a different password.
        info.setUserId(user.getUsername());
        info.setPassword("other1");
        try {
            KiiRepository.INSTANCE.registerUser(info).toBlocking().single();
            fail("registered a taken login name");
        } catch (RuntimeException e) {
            assertEquals("A user with this loginName already exists", e.getMessage());
        }
    }
}
