/*
 * Lets the user choose which groups and friends get read access, then records the choice in remote
 * objects through KiiRepository. onCreate loads the stored user named by the intent extra, puts
 * two headings into listItems and hands that same list to AuthorizationListAdapter. Each onResume
 * starts a login check and a friend-list load. That load rebuilds listItems, keeps the friend
 * Users in friends, fills allowReadMap from the stored allowRead flags and preselects those
 * friends. Pressing Done expands the selected groups into their member friends, merges them with
 * the directly selected friends and runs saveAuthorization. That sets allowRead on the myFriend
 * records, sends a pending monitor request to each chosen friend that lacks one, and closes the
 * screen when everything completes.
 */
package com.ixmeria.temppal.e3_sharing_authorization;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmeria.temppal.MyApp;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.activity.BaseActivity;
import com.ixmeria.temppal.event.CacheHelper;
import com.ixmeria.temppal.model.GroupMember;
import com.ixmeria.temppal.model.KiiModel;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.KiiRepository;
import com.ixmeria.temppal.service.RealmDataStore;
import com.brivelor.cloud.core.KiiGroup;
import com.brivelor.cloud.core.KiiObject;
import com.brivelor.cloud.core.User;
import com.brivelor.cloud.query.Clause;
import com.brivelor.cloud.query.Query2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.functions.Func3;
import rx.Subscriber;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class SharingAuthorizationActivity extends BaseActivity {

    private RecyclerView friendListView;
    private RecyclerView searchListView;
    private Button doneButton;

    private AuthorizationListAdapter listAdapter;

    /**
     * The same list object the adapter holds; fillListItems clears and refills it in place, so the
     * adapter must not be given a copy.
     */
    private ArrayList<Object> listItems = new ArrayList<>();
    private ArrayList<Object> searchItems = new ArrayList<>();

    private RealmKiiUser currentUser;
    /**
     * Null until the friend-list load emits or fails; findFriendByUsername walks it when Done is
     * pressed.
     */
    private List<User> friends;
    private Gson gson;

    /**
     * Usernames whose myFriend record has allowRead "yes"; only key presence matters to
     * markSelectedFriends. Entries are put or removed per record on each load rather than reset.
     */
    private Map<String, Boolean> allowReadMap = new HashMap<>();

    /**
     * In RxJava 1, remove also unsubscribes the removed subscription, so onPause cancels the two
     * loads. Save pipelines added by Done keep running until onDestroy.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Replaced on every onResume so onPause can remove exactly the current ones.
     */
    private Subscription loginSubscription;
    private Subscription friendListSubscription;

    @Inject
    AppPreferences accessTokenProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acrivity_sharing_authorization);
        // Injection fills accessTokenProvider, which saveAuthorization reads at its last step.
        MyApp.getAppComponent().inject(this);

        Intent intent = getIntent();
        String loginName = intent.getStringExtra("INTENT_USER_LOGIN_NAME_KEY");

        currentUser = RealmDataStore.INSTANCE.getUserByLoginName(loginName);
        gson = new Gson();

        friendListView = (RecyclerView) findViewById(R.id.auth_friend_list_recyclerView);
        searchListView = (RecyclerView) findViewById(R.id.auth_search_recyclerView);
        doneButton = (Button) findViewById(R.id.auth_list_doneButton);

        SearchView searchView = (SearchView) findViewById(R.id.auth_search_view);

        // The headings show before data arrives; fillListItems later rebuilds the list with the
        // same two headings around the loaded rows.
        listItems.add(getString(R.string.FRIEND_LIST_GROUP));
        listItems.add(getString(R.string.FRIEND_LIST_FRIEND));

        listAdapter = new AuthorizationListAdapter(this, listItems, currentUser.getLoginName());
        friendListView.setLayoutManager(new LinearLayoutManager(this));
        friendListView.setAdapter(listAdapter);

        progressDialog.setMessage(getString(R.string.SHARING_AUTHORIZATION_PROCESSING));

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keyed by user ID, so a friend reached both through a group and directly is saved
                // once. Example: group {bob, cara} plus a direct bob gives two entries.
                Map<String, User> friendsMap = new HashMap<>();

                // members of the selected groups
                for (int i = 0; i < listAdapter.getSelectedGroups().size(); i++) {
                    KiiObject group = listAdapter.getSelectedGroups().valueAt(i);
                    // The groupMembers field is a JSON array string parsed into GroupMember
                    // objects; only names that match a loaded friend's username are kept.
                    List<GroupMember> users = gson.
                            fromJson(group.getString("groupMembers"), new TypeToken<ArrayList<GroupMember>>() {}.getType());

                    for (GroupMember member: users) {
                        User friend = findFriendByUsername(member.getName());
                        if (friend != null) {
                            friendsMap.put(friend.getID(), friend);
                        }
                    }
                }

                for (int i = 0; i < listAdapter.getSelectedFriends().size();i++){
                    User user = listAdapter.getSelectedFriends().valueAt(i);
                    friendsMap.put(user.getID(), user);
                }

                // Not removed in onPause, so the save continues when the screen pauses and is
                // cancelled only by onDestroy.
                subscriptions.add(saveAuthorization(friendsMap));
            }
        });

        // The callbacks do nothing, but a listener must be set because the adapter calls it on
        // every toggle tap without a null check.
        listAdapter.setListener(new AuthorizationListAdapter.OnToggleListener() {
            @Override
            public void onGroupToggled(KiiObject group) {

            }

            @Override
            public void onFriendToggled(User friend) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loginSubscription = CacheHelper.INSTANCE.checkLoginStatus(this, currentUser.getLoginName(), currentUser.getReaderUserId());
        subscriptions.add(loginSubscription);
        subscribeFriendList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Restarted by the next onResume, which also rebuilds listItems from scratch.
        subscriptions.remove(loginSubscription);
        subscriptions.remove(friendListSubscription);
    }

    @Override
    protected void onDestroy() {
        // Cancels whatever is still subscribed, including a save in progress.
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    /**
     * Returns the first friend with an equal username, or null; friends must already be non-null.
     */
    private User findFriendByUsername(String username) {
        for (User friend: friends) {
            if (friend.getUsername().equals(username)) {
                return friend;
            }
        }
        return null;
    }

    /**
     * Same matching as findFriendByUsername, but against the list passed in, which in
     * updateReadPermissions is the refreshed set of chosen friends.
     */
    private boolean containsUsername(String username, List<User> friends) {
        for (User friend: friends) {
            if (friend.getUsername().equals(username)){
                return true;
            }
        }

        return false;
    }

    private void subscribeFriendList() {
        friendListSubscription = buildFriendListObservable();
        subscriptions.add(friendListSubscription);
    }

    private Subscription buildFriendListObservable() {
        // Fetches the current user's User, then uses zip to wait for one myFriendGroup result and
        // one full list of friend Users before rebuilding the list. Both inner sources observe on
        // the main thread, so fillListItems touches listItems and the adapter there.
        return KiiRepository.INSTANCE.fetchUserByName(currentUser.getLoginName()).flatMap(new Func1<User, Observable<List<User>>>() {
            @Override
            public Observable<List<User>> call(User user) {
                return loadFriendList(user);
            }

            public Observable<List<User>> loadFriendList(User userInfo){
                // One Query2 with no clause is shared by both queries.
                Query2 query = new Query2();
                return Observable.zip(
                        KiiRepository.INSTANCE.queryUserObjects(userInfo,"myFriendGroup", query)
                                .observeOn(AndroidSchedulers.mainThread()),
                        fetchFriendPermissions(userInfo, query)
                                .observeOn(AndroidSchedulers.mainThread()),
                        new Func2<KiiModel, List<User>, List<User>>() {
                            @Override
                            public List<User> call(KiiModel kiiModel, List<User> users) {
                                return fillListItems(kiiModel, users);
                            }

                            public List<User> fillListItems(KiiModel kiiModelList, List<User> friends){
                                // The adapter depends on this order: group heading, groups, friend
                                // heading, friends. The friend heading after the groups gives
                                // every group row a following element, and putting friends last
                                // lets the final row get the closing background.
                                listItems.clear();
                                listItems.add(getString(R.string.FRIEND_LIST_GROUP));
                                listItems.addAll(kiiModelList.getObjects());
                                listItems.add(getString(R.string.FRIEND_LIST_FRIEND));
                                listItems.addAll(friends);
                                listAdapter.notifyDataSetChanged();

                                // The friends are passed on to onNext, which stores them for Done.
                                return friends;
                            }
                        }
                );
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<List<User>>() {
            @Override
            public void onNext(List<User> friends) {
                applyFriends(friends);
            }

            @Override
            public void onCompleted() {
                // Runs after onNext, when fetchFriendPermissions has already filled allowReadMap,
                // since its toList only emits once every record has been handled.
                listAdapter.markSelectedFriends(allowReadMap);
                listAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable e) {
                // On a failed load, friends becomes an empty list only if no earlier load
                // succeeded, so a previous list is kept. The error's message is shown either way.
                if (SharingAuthorizationActivity.this.friends == null) {
                    applyFriends(new ArrayList<User>());
                }
                Toast.makeText(SharingAuthorizationActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }

            public void applyFriends(List<User> friends){
                SharingAuthorizationActivity.this.friends = friends;
            }
        });
    }

    private Subscription saveAuthorization(Map<String, User> friendsMap) {
        progressDialog.show();
        // Zips the current user's myFriend records, the refreshed chosen friends and the user
        // behind the current access token; all three must emit once before the chain goes on. An
        // empty friendsMap still yields an empty list, and every myFriend record is then set to
        // "no".
        return Observable.zip(
                fetchFriendObservable(),
                fetchFriendsFromMap(friendsMap),
                KiiRepository.INSTANCE.fetchUser(currentUser.getAccessToken()),
                new Func3<KiiModel, List<User>, User, AuthSelection>() {
                    @Override
                    public AuthSelection call(KiiModel friendsModel, List<User> friends, User tokenOwner) {
                        return buildAuthSelection(friendsModel, friends, tokenOwner);
                    }

                    public AuthSelection buildAuthSelection(KiiModel friendsModel, List<User> friends, User tokenOwner) {
                        AuthSelection result = new AuthSelection();
                        // AuthSelection.groups receives the myFriend records from
                        // fetchFriendObservable, not group objects; the token owner is not stored.
                        result.setGroups(friendsModel.getObjects());
                        result.setFriends(friends);
                        return result;
                    }
                }
        )
        .flatMap(new Func1<AuthSelection, Observable<? extends User>>() {
            @Override
            public Observable<? extends User> call(AuthSelection authSelection) {
                return applyReadPermissions(authSelection);
            }

            public Observable<User> applyReadPermissions(AuthSelection selection){
                // Emits each chosen friend only after every allowRead update has finished.
                return SharingAuthorizationActivity.this.updateReadPermissions(selection);
            }
        })
        .flatMap(new Func1<User, Observable<? extends KiiModel>>() {
            @Override
            public Observable<? extends KiiModel> call(User friend) {
                return buildNotification(friend);
            }

            public Observable<KiiModel> buildNotification(User friend){
                // Matches notifications in the friend's myNotification bucket whose userName is
                // the current login, with type "monitor" and state "pending" or "accept".
                Query2 query = new Query2(Clause.and(
                        Clause.equalTo("userName", currentUser.getLoginName()),
                        Clause.equalTo("notificationType", "monitor"),
                        Clause.or(
                                Clause.equalTo("state", "pending"),
                                Clause.equalTo("state", "accept")
                        )
                ));
                return KiiRepository.INSTANCE.queryUserObjects(friend, "myNotification", query);
            }
        })
        // skip friends that already have a pending or accepted monitor request
        .map(new Func1<KiiModel, KiiModel>() {
            @Override
            public KiiModel call(KiiModel kiiModel) {
                return filterEmptyModel(kiiModel);
            }

            // Any match turns the model into null so the next filter drops it. Example: one
            // pending request gives size 1 and that friend is skipped, while zero results pass on.
            // Later steps take the target user from model.getUser().
            public KiiModel filterEmptyModel(KiiModel model){
                if (model.getObjects().size() > 0){
                    return null;
                }
                return model;
            }
        })
        .filter(new Func1<KiiModel, Boolean>() {
            @Override
            public Boolean call(KiiModel kiiModel) {
                return isNotNull(kiiModel);
            }

            public Boolean isNotNull(KiiModel model){
                return model != null;
            }
        })
        .flatMap(new Func1<KiiModel, Observable<KiiModel>>() {
            @Override
            public Observable<KiiModel> call(KiiModel kiiModel) {
                return saveNotification(kiiModel);
            }

            public Observable<KiiModel> saveNotification(KiiModel model){
                // Fields are given as alternating key/value strings. Birthday is added only when
                // it is non-null and non-empty; otherwise the same four pairs are saved without
                // it.
                return currentUser.getBirthday() != null && !currentUser.getBirthday().equals("") ?
                        KiiRepository.INSTANCE.saveObject(
                                model.getUser(),
                                "myNotification",
                                true,
                                new String[]{
                                        "userName", currentUser.getLoginName(),
                                        "displayName", currentUser.getDisplayName(),
                                        "birthday", currentUser.getBirthday(),
                                        "notificationType", "monitor",
                                        "state", "pending"
                                }
                        ) :
                        KiiRepository.INSTANCE.saveObject(
                                model.getUser(),
                                "myNotification",
                                true,
                                new String[]{
                                        "userName", currentUser.getLoginName(),
                                        "displayName", currentUser.getDisplayName(),
                                        "notificationType", "monitor",
                                        "state", "pending"
                                }
                        );
            }
        })
        .flatMap(new Func1<KiiModel, Observable<KiiModel>>() {
            @Override
            public Observable<KiiModel> call(KiiModel kiiModel) {
                return saveGroupMember(kiiModel);
            }

            public Observable<KiiModel> saveGroupMember(KiiModel model) {
                // The reader user comes from the target's "readerUserId" field and is added to the
                // current user's own group; refreshGroup runs before addMember and saveGroup.
                final KiiGroup group = KiiGroup.withId(currentUser.getGroupId());
                final User readerUser = User.withId(model.getUser().getString("readerUserId"));
                // zip waits for both the group save and the push message, then passes on only the
                // model. The topic name for username "bob" is "contact_bob", and the payload
                // includes birthday under the same rule as the notification.
                return Observable.zip(
                        KiiRepository.INSTANCE.refreshGroup(group).flatMap(new Func1<KiiGroup, Observable<KiiGroup>>() {
                            @Override
                            public Observable<KiiGroup> call(KiiGroup group) {
                                return addMemberAndSave(group);
                            }

                            public Observable<KiiGroup> addMemberAndSave(KiiGroup group){
                                group.addMember(readerUser);
                                return KiiRepository.INSTANCE.saveGroup(group);
                            }
                        }),
                        currentUser.getBirthday() != null && !currentUser.getBirthday().equals("") ?
                                KiiRepository.INSTANCE.sendTopicMessage(
                                        model.getUser(),
                                        "contact_" + model.getUser().getUsername(),
                                        currentUser.getDisplayName() + getString(R.string.SHARING_AUTHORIZATION_PUSH_TOPIC_MESSAGE_BODY),
                                        new String[]{
                                                "monitorUserName", currentUser.getLoginName(),
                                                "monitorUserDisplayName", currentUser.getDisplayName(),
                                                "monitorUserBirthday", currentUser.getBirthday()
                                        }
                                ) :
                                KiiRepository.INSTANCE.sendTopicMessage(
                                        model.getUser(),
                                        "contact_" + model.getUser().getUsername(),
                                        currentUser.getDisplayName() + getString(R.string.SHARING_AUTHORIZATION_PUSH_TOPIC_MESSAGE_BODY),
                                        new String[]{
                                                "monitorUserName", currentUser.getLoginName(),
                                                "monitorUserDisplayName", currentUser.getDisplayName()
                                        }
                                ),
                        Observable.just(model),
                        new Func3<KiiGroup, User, KiiModel, KiiModel>() {
                            @Override
                            public KiiModel call(KiiGroup group, User readerUser, KiiModel kiiModel) {
                                return keepModel(group, readerUser, kiiModel);
                            }

                            public KiiModel keepModel(KiiGroup one, User two, KiiModel model) {
                                return model;
                            }
                        }
                );
            }
        })
        .toList()
        .flatMap(new Func1<List<KiiModel>, Observable<User>>() {
            @Override
            public Observable<User> call(List<KiiModel> kiiModels) {
                return fetchTokenUser(kiiModels);
            }

            // toList collects every processed friend, so this runs once, even with an empty list
            // when all friends were skipped. The list itself is ignored; the user fetched with the
            // stored reader token is the single emission, and onNext does nothing with it.
            public Observable<User> fetchTokenUser(List<KiiModel> modelList){
                return KiiRepository.INSTANCE.fetchUser(accessTokenProvider.getReaderUserToken());
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<User>() {
            @Override
            public void onNext(User user) {
                onUserSaved(user);
            }

            @Override
            public void onCompleted() {
                // The screen shows the confirmation, dismisses the dialog and closes only on
                // completion.
                Toast.makeText(SharingAuthorizationActivity.this, R.string.TOAST_YOUR_SETTING_HAVE_BEEN_CHANGED, Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
                finish();
            }

            @Override
            public void onError(Throwable e) {
                // A failure anywhere in the chain lands here; the dialog closes and the screen
                // stays open with the selection unchanged.
                progressDialog.dismiss();
            }

            public void onUserSaved(User user) {
            }
        });
    }

    /**
     * For every myFriend record, allowRead becomes "yes" when its userName is among the chosen
     * friends and "no" otherwise, so deselected friends are switched off. Example: records for bob
     * and cara with only bob chosen give bob "yes" and cara "no". After all updates, toList emits
     * once and the chosen friends are emitted one by one.
     */
    private Observable<User> updateReadPermissions(final AuthSelection authSelection) {
        return Observable.from(authSelection.getGroups())
                .flatMap(new Func1<KiiObject, Observable<KiiObject>>() {
                    @Override
                    public Observable<KiiObject> call(KiiObject group) {
                        return updateGroupPermission(group);
                    }

                    public Observable<KiiObject> updateGroupPermission(KiiObject myFriends){
                        return KiiRepository.INSTANCE.updateObjectFromUri(
                                myFriends.toUri(),
                                false,
                                "allowRead",
                                containsUsername(myFriends.getString("userName"), authSelection.getFriends()) ? "yes" : "no"
                        );
                    }
                })
                .toList()
                .flatMap(new Func1<List<KiiObject>, Observable<User>>() {
                    @Override
                    public Observable<User> call(List<KiiObject> myFriendsList) {
                        return fetchTokenFriends(myFriendsList);
                    }

                    public Observable<User> fetchTokenFriends(List<KiiObject> list) {
                        // The updated records are not used; the list only marks that all updates
                        // are done.
                        return Observable.from(authSelection.getFriends());
                    }
                });
    }

    private Observable<KiiModel> fetchFriendObservable() {
        return KiiRepository.INSTANCE.fetchUserByName(currentUser.getLoginName())
                .flatMap(new Func1<User, Observable<KiiModel>>() {
                    @Override
                    public Observable<KiiModel> call(User user) {
                        return queryFriends(user);
                    }

                    public Observable<KiiModel> queryFriends(User user){
                        Query2 query = new Query2();
                        // The same bucket that fetchFriendPermissions reads, loaded again at save
                        // time.
                        return KiiRepository.INSTANCE.queryUserObjects(user, "myFriend", query);
                    }
                });
    }

    private Observable<List<User>> fetchFriendsFromMap(Map<String, User> friendsMap) {
        return Observable.from(friendsMap.values())
                .flatMap(new Func1<User, Observable<User>>() {
                    @Override
                    public Observable<User> call(User user) {
                        return refreshUserObservable(user);
                    }

                    public Observable<User> refreshUserObservable(User user) {
                        // flatMap may emit refreshed users in a different order than the map
                        // values; toList then emits them as one list.
                        return KiiRepository.INSTANCE.refreshMember(user);
                    }
                })
                .toList();
    }

    /**
     * For every myFriend record, updates allowReadMap from its allowRead flag and resolves its
     * userName to a User; toList emits the friends only after all records are done.
     */
    private Observable<List<User>> fetchFriendPermissions(User userInfo, Query2 query) {
        return KiiRepository.INSTANCE.queryUserObjects(userInfo, "myFriend", query)
                .flatMap(new Func1<KiiModel, Observable<KiiObject>>() {
                    @Override
                    public Observable<KiiObject> call(KiiModel kiiModel) {
                        return toGroupList(kiiModel);
                    }

                    public Observable<KiiObject> toGroupList(KiiModel model){
                        return Observable.from(model.getObjects());
                    }
                })
                .flatMap(new Func1<KiiObject, Observable<User>>() {
                    @Override
                    public Observable<User> call(KiiObject group) {
                        return lookupPermissionUser(group);
                    }

                    public Observable<User> lookupPermissionUser(KiiObject myFriends){
                        try {
                            // "yes" adds the username with true. Any other value removes it, and
                            // so does any exception thrown while reading the flag.
                            if (myFriends.getString("allowRead").equals("yes")) {
                                allowReadMap.put(myFriends.getString("userName"), true);
                            } else {
                                allowReadMap.remove(myFriends.getString("userName"));
                            }
                        } catch (Exception e) {
                            allowReadMap.remove(myFriends.getString("userName"));
                        }

                        return KiiRepository.INSTANCE.fetchUserByName(myFriends.getString("userName"));
                    }
                })
                .toList();
    }

    /**
     * Carries the zipped records and friends from saveAuthorization into updateReadPermissions.
     */
    private class AuthSelection {
        private List<KiiObject> groups;
        private List<User> friends;

        void setGroups(List<KiiObject> groups){
            this.groups = groups;
        }
        void setFriends(List<User> friends){
            this.friends = friends;
        }

        List<KiiObject> getGroups(){
            return this.groups;
        }
        List<User> getFriends() { return this.friends; }
    }
}
