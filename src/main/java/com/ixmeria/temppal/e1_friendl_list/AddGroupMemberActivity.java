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
import com.brivelor.cloud.core.ab;
import com.brivelor.cloud.core.r;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.d_2;
import rx.j;
import rx.k;
import rx.schedulers.Schedulers;

/**
 * Picks friends to add to a group. With a group URI in the intent, the chosen members are added to
 * that group; without one, a new group is created from the given name, photo and chosen members.
 */
public class AddGroupMemberActivity extends BaseActivity {

    private RealmKiiUser currentUser;
    private RecyclerView memberRecyclerView;
    private String groupUri;
    private String groupName;
    private Uri photoUri;
    private com.ixmeria.temppal.e1_friendl_list.FriendListAdapter memberAdapter;
    private Button doneButton;
    /**
     * Every subscription started here is collected so onDestroy can cancel them all at once.
     */
    private rx.h.b_2 subscriptions = new rx.h.b_2();
    /**
     * The adapter is built on this same list instance, so clearing or adding here changes what the
     * list shows once the adapter is notified.
     */
    private List<Object> selectedMembers = new ArrayList<>();
    private List<GroupMember> existingMembers;
    private ProgressDialog progressDialog;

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

        // These members are hidden from the selectable friends and are written back ahead of the
        // new ones by toJsonMembers.
        existingMembers = new Gson().fromJson(membersJson, new TypeToken<ArrayList<GroupMember>>() {
        }.getType());

        String userLoginName = getIntent().getStringExtra("INTENT_USER_LOGIN_NAME_KEY");
        currentUser = RealmDataStore.INSTANCE.getUserByLoginName(userLoginName);

        memberRecyclerView = (RecyclerView) findViewById(R.id.add_group_member_recyclerView);
        doneButton = (Button) findViewById(R.id.add_group_member_done_button);

        memberAdapter = new FriendListAdapter(this, (ArrayList) selectedMembers);
        memberRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        memberRecyclerView.setAdapter(memberAdapter);

        // Clicks on the done button are limited to one per second
        com.b.a.b.a_2.ca(doneButton)
                .i(1, TimeUnit.SECONDS)
                .a(new rx.c.b_2<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        // Adding to an existing group goes ahead even with nothing selected; only
                        // a new group requires at least one member.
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

        // Reloads on every resume, so friends added while this screen was in the background show
        // up.
        refreshMembers();
    }

    @Override
    protected void onDestroy() {
        subscriptions.unsubscribe();

        super.onDestroy();
    }

    private void refreshMembers() {
        // Emptied before the reload so that repeated resumes do not list the same friends twice.
        selectedMembers.clear();

        subscriptions.add(loadFriends());
    }

    /**
     * Looks up the current user, reads their "myFriend" objects, then fetches each friend's user
     * by its "userName" field and turns it into a GroupMember. Members are added one at a time,
     * and the adapter is refreshed once at the end.
     */
    private k loadFriends() {
        return KiiRepository.INSTANCE.fetchUserByName(currentUser.getLoginName())
                .d(new rx.c.e_2<ab, d_2<KiiModel>>() {
                    @Override
                    public rx.d_2<KiiModel> call(ab user) {
                        com.brivelor.cloud.c.e.b_2 query = new com.brivelor.cloud.c.e.b_2();

                        return KiiRepository.INSTANCE.queryUserObjects(user, "myFriend", query);
                    }
                })
                .d(new rx.c.e_2<KiiModel, rx.d_2<r>>() {
                    @Override
                    public d_2<r> call(KiiModel result) {
                        return rx.d_2.e(result.getObjects());
                    }
                })
                .d(new rx.c.e_2<r, d_2<ab>>() {
                    @Override
                    public d_2<ab> call(r friend) {
                        return KiiRepository.INSTANCE.fetchUserByName(friend.getString("userName"));
                    }
                })
                .e(new rx.c.e_2<ab, GroupMember>() {
                    @Override
                    public GroupMember call(ab user) {
                        return new GroupMember(user.getUsername(), user.Ma());
                    }
                })
                // Friends already in the group are not offered again
                .b(new rx.c.e_2<GroupMember, Boolean>() {
                    @Override
                    public Boolean call(GroupMember member) {
                        // Matching uses GroupMember.equals against the members passed in the
                        // intent.
                        return !existingMembers.contains(member);
                    }
                })
                .c(Schedulers.io())
                .b(rx.a.b.a_2.abk())
                .b(new j<GroupMember>() {
                    @Override
                    public void onCompleted() {
                        // A single refresh after the last friend, rather than one per added
                        // member.
                        memberAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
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
     * Writes the combined old and new member list into the group's "groupMembers" field, so
     * existing members stay in the stored list.
     */
    private k updateGroup(Uri groupUri) {
        return KiiRepository.INSTANCE.updateObjectFromUri(groupUri, false, "groupMembers", toJsonMembers(memberAdapter.getSelectedMembers()))
                .c(Schedulers.io())
                .b(rx.a.b.a_2.abk())
                .b(new j<r>() {
                    @Override
                    public void onCompleted() {
                        progressDialog.dismiss();

                        // The screen closes only on success; on error the dialog is dismissed and
                        // the user can try again.
                        finish();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onNext(r task) {
                        handleUpdateResult(task);
                    }

                    private void handleUpdateResult(r task) {
                    }
                });
    }

    /**
     * Saves a "myFriendGroup" object holding the name and members, then stores the chosen photo as
     * a local JPEG and uploads it to that object.
     */
    private k createGroup() {
        return KiiRepository.INSTANCE.fetchUserByName(currentUser.getLoginName())
                .d(new rx.c.e_2<ab, d_2<KiiModel>>() {
                    @Override
                    public d_2<KiiModel> call(ab user) {
                        return KiiRepository.INSTANCE.saveObject(user, "myFriendGroup", true,
                                new String[]{"groupName", groupName,
                                "groupMembers", toJsonMembers(memberAdapter.getSelectedMembers())});
                    }
                })
                .d(new rx.c.e_2<KiiModel, d_2<KiiModel>>() {
                    @Override
                    public d_2<KiiModel> call(KiiModel result) {

                        // For example, login "amy" and group "Family" give
                        // "amy_Family_groupProfile.jpg". The same login and group name always map
                        // to the same file in the app's files directory.
                        String fileName = currentUser.getLoginName() + "_" + groupName + "_groupProfile.jpg";
                        File image = new File(getFilesDir().getAbsolutePath(), fileName);
                        Bitmap bitmap;
                        try {
                            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);
                            CacheHelper.INSTANCE.saveBitmap(bitmap, image, 10);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Emit the created group once its picture has been uploaded
                        return d_2.a(d_2.bz(result),
                                KiiRepository.INSTANCE.uploadFile(result.getObject(), image),
                                new rx.c.f<KiiModel, File, KiiModel>() {
                                    @Override
                                    public KiiModel o(KiiModel kiiModel, File file) {
                                        // The uploaded file is dropped so that only the group
                                        // model goes on, which is what the result intent needs.
                                        return kiiModel;
                                    }
                                });
                    }
                })
                .c(Schedulers.io())
                .b(rx.a.b.a_2.abk())
                .b(new j<KiiModel>() {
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
                        // Sets the result before onCompleted calls finish(), so the caller
                        // receives the new group's URI.
                        Intent data = new Intent();
                        data.putExtra("INTENT_NEW_GROUP_URI", model.getObject().toUri().toString());
                        setResult(Activity.RESULT_OK, data);
                    }
                });
    }

    /**
     * Existing members come first, then the selected ones; for example, existing [A] and selected
     * [B, C] give a JSON array of A, B, C. Duplicates are not removed here. Existing members are
     * already kept out of the selectable list by the filter in loadFriends.
     */
    private String toJsonMembers(List<GroupMember> members) {
        List<GroupMember> allMembers = new ArrayList<>();
        allMembers.addAll(existingMembers);
        allMembers.addAll(members);

        return new Gson().toJson(allMembers);
    }

    private void showNoFriendDialog() {
        // Shown when a new group would have no members; the OK button only closes the dialog.
        new android.support.v7.app.b_2.a_2(this)
                .k(getString(R.string.ADD_GROUP_MEMBER_DIALOG_MESSAGE))
                .l(getString(R.string.ADD_GROUP_MEMBER_DIALOG_PLEASE_SELECT_FRIEND))
                .a(getString(R.string.ADD_GROUP_MEMBER_DIALOG_OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).el();
    }
}
