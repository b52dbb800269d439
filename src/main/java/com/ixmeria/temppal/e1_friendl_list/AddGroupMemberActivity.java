/*
 * Lets the user choose friends to add to a friend group: either an existing group reached by its
 * URI, or a new group created with a name and a photo. onCreate reads the group URI, the name, the
 * photo URI, the current members (as JSON) and the login name from the launching intent. onResume
 * reloads the user's friends through an Rx chain that fills the list shared with the adapter. The
 * done button either rewrites the existing group's member list or saves a new group and uploads
 * its picture. Every subscription goes into one CompositeSubscription, which onDestroy
 * unsubscribes.
 */
package com.ixmeria.temppal.e1_friendl_list;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.activity.BaseActivity;
import com.ixmeria.temppal.event.CacheHelper;
import com.ixmeria.temppal.model.GroupMember;
import com.ixmeria.temppal.model.KiiModel;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.service.KiiRepository;
import com.ixmeria.temppal.service.RealmDataStore;
import com.brivelor.cloud.core.User;
import com.brivelor.cloud.core.KiiObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

public class AddGroupMemberActivity extends BaseActivity {

    private RealmKiiUser currentUser;
    private RecyclerView memberRecyclerView;
    /**
     * When this is non-null, the done button updates this existing group instead of creating a new
     * one.
     */
    private String groupUri;
    private String groupName;
    /**
     * Image read in createGroup for the new group's picture; it is used only on the path where
     * groupUri is null.
     */
    private Uri photoUri;
    private com.ixmeria.temppal.e1_friendl_list.FriendListAdapter memberAdapter;
    private Button doneButton;
    private rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();
    /**
     * Holds every friend loaded by loadFriends that is not already in the group, not only the ones
     * the user ticks. The adapter is built over this same list instance, so additions here appear
     * once notifyDataSetChanged is called.
     */
    private List<Object> selectedMembers = new ArrayList<>();
    /**
     * Members the group already has, decoded from the intent JSON. They are used to filter loaded
     * friends and are placed first when the member JSON is written back.
     */
    private List<GroupMember> existingMembers;
    private ProgressDialog progressDialog;
    /**
     * Tracks the friend load in progress so refreshMembers can drop it from subscriptions before
     * starting another.
     */
    private Subscription friendsSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_group_member);

        String membersJson = getIntent().getStringExtra("INTENT_ADDED_GROUP_MEMBER");

        groupUri = getIntent().getStringExtra("INTENT_KII_OBJECT_GROUP_URI");
        photoUri = getIntent().getParcelableExtra("INTENT_PHOTO_URI");
        groupName = getIntent().getStringExtra("INTENT_GROUP_NAME");

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.PROGRESS_DIALOG_LOADING));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // The anonymous TypeToken subclass keeps the generic ArrayList<GroupMember> type at
        // runtime, so Gson builds GroupMember items rather than generic maps.
        existingMembers = new Gson().fromJson(membersJson, new TypeToken<ArrayList<GroupMember>>() {
        }.getType());

        String userLoginName = getIntent().getStringExtra("INTENT_USER_LOGIN_NAME_KEY");
        currentUser = RealmDataStore.INSTANCE.getUserByLoginName(userLoginName);

        memberRecyclerView = (RecyclerView) findViewById(R.id.add_group_member_recyclerView);
        doneButton = (Button) findViewById(R.id.add_group_member_done_button);

        // The raw cast lets the List<Object> field be handed over as the adapter's list, so this
        // activity and the adapter share one list instance.
        memberAdapter = new FriendListAdapter(this, (ArrayList) selectedMembers);
        memberRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        memberRecyclerView.setAdapter(memberAdapter);

        // Clicks on the done button are limited to one per second
        com.jakewharton.rxbinding.view.RxView.clicks(doneButton)
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe(new rx.functions.Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        // An existing group is updated even when nothing is selected; only a new
                        // group requires at least one selected friend.
                        if(null != groupUri) {
                            progressDialog.show();
                            subscriptions.add(updateGroup(Uri.parse(groupUri)));
                        } else {
                            if(0 == memberAdapter.getSelectedMembers().size()) {
                                showNoFriendDialog();
                            } else {
                                progressDialog.show();
                                subscriptions.add(createGroup());
                            }
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loading here rather than in onCreate reruns the friend query each time the activity
        // comes back to the foreground.
        refreshMembers();
    }

    @Override
    protected void onDestroy() {
        subscriptions.unsubscribe();

        super.onDestroy();
    }

    private void refreshMembers() {
        // CompositeSubscription.remove also unsubscribes the removed subscription, so a load still
        // running from an earlier resume stops adding rows to the list cleared below.
        if (null != friendsSubscription) {
            subscriptions.remove(friendsSubscription);
        }
        // Clearing before the reload keeps friends from being listed twice across repeated
        // resumes.
        selectedMembers.clear();
        memberAdapter.notifyDataSetChanged();

        friendsSubscription = loadFriends();
        subscriptions.add(friendsSubscription);
    }

    /**
     * Fetches the current user, queries all of its "myFriend" objects with an empty query and
     * flattens the result into single objects. It then fetches each friend's User by the stored
     * "userName", maps each one to a GroupMember and drops those already in existingMembers. The
     * network work runs on the io scheduler; each member is appended on the main thread, and the
     * adapter is notified only at completion or error, so the list redraws once.
     */
    private Subscription loadFriends() {
        return KiiRepository.INSTANCE.fetchUserByName(currentUser.getLoginName())
                .flatMap(new rx.functions.Func1<User, Observable<KiiModel>>() {
                    @Override
                    public rx.Observable<KiiModel> call(User user) {
                        com.brivelor.cloud.query.Query2 query = new com.brivelor.cloud.query.Query2();

                        return KiiRepository.INSTANCE.queryUserObjects(user, "myFriend", query);
                    }
                })
                .flatMap(new rx.functions.Func1<KiiModel, rx.Observable<KiiObject>>() {
                    @Override
                    public Observable<KiiObject> call(KiiModel result) {
                        return rx.Observable.from(result.getObjects());
                    }
                })
                .flatMap(new rx.functions.Func1<KiiObject, Observable<User>>() {
                    @Override
                    public Observable<User> call(KiiObject friend) {
                        return KiiRepository.INSTANCE.fetchUserByName(friend.getString("userName"));
                    }
                })
                .map(new rx.functions.Func1<User, GroupMember>() {
                    @Override
                    public GroupMember call(User user) {
                        return new GroupMember(user.getUsername(), user.getDisplayName());
                    }
                })
                // Friends already in the group are not offered again
                .filter(new rx.functions.Func1<GroupMember, Boolean>() {
                    @Override
                    public Boolean call(GroupMember member) {
                        // contains relies on GroupMember.equals, so whether a friend counts as
                        // already present depends on how that class compares instances.
                        return !existingMembers.contains(member);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GroupMember>() {
                    @Override
                    public void onCompleted() {
                        memberAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Rows appended before the failure stay in the list and are shown.
                        memberAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onNext(GroupMember member) {
                        addMember(member);
                    }

                    private void addMember(GroupMember member) {
                        selectedMembers.add(member);
                    }
                });
    }

    /**
     * Writes the JSON of the old members plus the newly selected ones into the "groupMembers"
     * field of the object at the URI. The activity finishes on completion. On error the dialog is
     * only dismissed, so the user stays on this screen and can press done again.
     */
    private Subscription updateGroup(Uri groupUri) {
        return KiiRepository.INSTANCE.updateObjectFromUri(groupUri, false, "groupMembers", toJsonMembers(memberAdapter.getSelectedMembers()))
                .subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<KiiObject>() {
                    @Override
                    public void onCompleted() {
                        progressDialog.dismiss();

                        finish();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onNext(KiiObject task) {
                        handleUpdateResult(task);
                    }

                    private void handleUpdateResult(KiiObject task) {
                    }
                });
    }

    /**
     * Saves a new "myFriendGroup" object under the current user, holding groupName and the member
     * JSON. It then compresses the chosen photo into a file in app storage and uploads that file
     * to the saved object. The model is emitted only after the upload, so onNext sets RESULT_OK
     * with the new group's URI before onCompleted finishes the activity.
     */
    private Subscription createGroup() {
        return KiiRepository.INSTANCE.fetchUserByName(currentUser.getLoginName())
                .flatMap(new rx.functions.Func1<User, Observable<KiiModel>>() {
                    @Override
                    public Observable<KiiModel> call(User user) {
                        return KiiRepository.INSTANCE.saveObject(user, "myFriendGroup", true,
                                new String[]{"groupName", groupName,
                                "groupMembers", toJsonMembers(memberAdapter.getSelectedMembers())});
                    }
                })
                .flatMap(new rx.functions.Func1<KiiModel, Observable<KiiModel>>() {
                    @Override
                    public Observable<KiiModel> call(KiiModel result) {

                        // For example, login "alice" and group "Hiking" give
                        // "alice_Hiking_groupProfile.jpg" inside getFilesDir().
                        String fileName = currentUser.getLoginName() + "_" + groupName + "_groupProfile.jpg";
                        File image = new File(getFilesDir().getAbsolutePath(), fileName);
                        Bitmap bitmap;
                        try {
                            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);
                            CacheHelper.INSTANCE.saveBitmap(bitmap, image, 10);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Returning an error observable sends the IOException to the
                            // subscriber's onError, which dismisses the dialog and leaves the
                            // activity open. The group object saved in the previous step is not
                            // touched here.
                            return Observable.<KiiModel>error(e);
                        }

                        // Emit the created group once its picture has been uploaded
                        return Observable.zip(Observable.just(result),
                                KiiRepository.INSTANCE.uploadFile(result.getObject(), image),
                                new rx.functions.Func2<KiiModel, File, KiiModel>() {
                                    @Override
                                    public KiiModel call(KiiModel kiiModel, File file) {
                                        return kiiModel;
                                    }
                                });
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<KiiModel>() {
                    @Override
                    public void onCompleted() {
                        progressDialog.dismiss();

                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onNext(KiiModel model) {
                        handleCreated(model);
                    }

                    private void handleCreated(KiiModel model) {
                        Intent data = new Intent();
                        // The caller receives the new group's URI as a string under
                        // "INTENT_NEW_GROUP_URI".
                        data.putExtra("INTENT_NEW_GROUP_URI", model.getObject().toUri().toString());
                        setResult(Activity.RESULT_OK, data);
                    }
                });
    }

    /**
     * Builds the full member list that replaces the stored field: existing members first, then the
     * given ones, with no removal of duplicates. For example, existing [A] and selected [B, C]
     * give the JSON array of [A, B, C].
     */
    private String toJsonMembers(List<GroupMember> members) {
        List<GroupMember> allMembers = new ArrayList<>();
        allMembers.addAll(existingMembers);
        allMembers.addAll(members);

        return new Gson().toJson(allMembers);
    }

    /**
     * The OK handler is empty, so pressing it only closes the dialog and the user stays on the
     * selection screen.
     */
    private void showNoFriendDialog() {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.ADD_GROUP_MEMBER_DIALOG_MESSAGE))
                .setMessage(getString(R.string.ADD_GROUP_MEMBER_DIALOG_PLEASE_SELECT_FRIEND))
                .setPositiveButton(getString(R.string.ADD_GROUP_MEMBER_DIALOG_OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }
}
