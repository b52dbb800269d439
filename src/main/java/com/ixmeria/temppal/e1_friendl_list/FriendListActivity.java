/*
 * Shows the signed-in user's friend groups and friends, lets them search for other users and send
 * friend invitations, and lets them remove friends and groups or start a new group with an
 * optional cropped photo. Every server call goes through KiiRepository observables that run on io
 * threads and report on the main thread, and each resulting Subscription is kept in one
 * CompositeSubscription. A single list, sectionItems, is handed by reference to both adapters and
 * is refilled in place by reloadFriendList, which runs on every onResume and after an unfriend. A
 * group photo travels from the camera or gallery to the system crop activity, then through
 * onActivityResult into the open GroupNameDialog, and finally into a temporary file whose URI is
 * passed to GroupListActivity.
 */
package com.ixmeria.temppal.e1_friendl_list;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.activity.BaseActivity;
import com.ixmeria.temppal.d.GroupNameDialog;
import com.ixmeria.temppal.d.ImageSourceDialog;
import com.ixmeria.temppal.event.CacheHelper;
import com.ixmeria.temppal.event.DisplayUtils;
import com.ixmeria.temppal.event.ImagePicker;
import com.ixmeria.temppal.model.GroupMember;
import com.ixmeria.temppal.model.KiiModel;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.service.KiiRepository;
import com.ixmeria.temppal.service.RealmDataStore;
import com.ixmeria.temppal.view.CustomBadge;
import com.ixmeria.temppal.view.CustomFriendListGridView;
import com.brivelor.cloud.core.User;
import com.brivelor.cloud.query.Clause;
import com.brivelor.cloud.core.KiiObject;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Implements ImageSourceDialog.ImagePickerListener so the image-source dialog opened from the
 * group-name dialog calls back onFirstSelected for the camera or onSecondSelected for the gallery.
 */
public class FriendListActivity extends BaseActivity implements ImageSourceDialog.ImagePickerListener {
    /**
     * Resolved in onCreate from the login-name extra; the handlers below read its login name,
     * display name and birthday for queries, invitations and the extras they pass on.
     */
    private RealmKiiUser currentUser;
    private RecyclerView friendListRecycler;
    private RecyclerView searchRecycler;

    private FriendListAdapter2 friendGroupAdapter;
    private FriendSearchAdapter friendSearchAdapter;
    private Button editButton;
    private Button doneButton;
    private GroupNameDialog groupNameDialog;
    private CustomBadge friendBadge;

    /**
     * Holds header strings, group KiiObjects and friend Users in display order. The same instance
     * is given to both adapters, so the code only clears and refills it and never reassigns it.
     */
    private ArrayList<Object> sectionItems = new ArrayList<>();
    /**
     * Holds at most one User, the result of the latest search, and is shared with the search
     * adapter.
     */
    private ArrayList<Object> searchResults = new ArrayList<>();
    /**
     * Login names invited while this activity lives. It is passed to the search adapter as the
     * same set instance, and a name is added after each successful invitation.
     */
    private Set<String> invitedUsernames = new HashSet<>();

    private ProgressDialog progressDialog;
    private CompositeSubscription subscriptions = new CompositeSubscription();

    private CustomFriendListGridView menuGridView;
    private View transparentView;
    private Context context;

    /**
     * Content URI handed to the camera, or the URI returned by a gallery pick; onActivityResult
     * starts a crop only when it is non-null.
     */
    private Uri cameraUri;
    /**
     * File URI the crop activity writes to. It is set by cropImage and read back when request 1889
     * returns.
     */
    private Uri cropOutputUri;
    /**
     * Cropped photo for the next new group, or null to fall back to the default image. It is set
     * from the crop result, then recycled and cleared once a group is started.
     */
    private Bitmap groupBitmap;

    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_list);
        gson = new Gson();
        // The same extra key carries the login name into every activity started from here.
        String username = getIntent().getStringExtra("INTENT_USER_LOGIN_NAME_KEY");
        currentUser = RealmDataStore.INSTANCE.getUserByLoginName(username);

        friendListRecycler = (RecyclerView) findViewById(R.id.friend_list_recyclerView);
        searchRecycler = (RecyclerView) findViewById(R.id.search_friend_recyclerView);
        editButton = (Button) findViewById(R.id.friend_list_editButton);
        doneButton = (Button) findViewById(R.id.friend_list_doneButton);
        ImageButton threeDotButton = (ImageButton) findViewById(R.id.friend_list_three_dot_imageButton);
        friendBadge = (CustomBadge) findViewById(R.id.friend_badge_count);
        SearchView searchView = (SearchView) findViewById(R.id.friend_search_view);
        menuGridView = (CustomFriendListGridView) findViewById(R.id.friend_list_menu_gridview);
        transparentView = findViewById(R.id.transparent_view);

        context = this;

        // The dialog is not cancelable and is used only while an invitation is being sent.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.PROGRESS_DIALOG_LOADING));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // The two header rows are added before any data loads, so both section headings show right
        // away; reloadFriendList later replaces them with the same strings plus the loaded rows.
        sectionItems.add(getString(R.string.FRIEND_LIST_GROUP));
        sectionItems.add(getString(R.string.FRIEND_LIST_FRIEND));

        friendGroupAdapter = new FriendListAdapter2(this, sectionItems, currentUser.getLoginName());
        friendSearchAdapter = new FriendSearchAdapter(this, searchResults, invitedUsernames, sectionItems);

        friendListRecycler.setLayoutManager(new LinearLayoutManager(this));
        friendListRecycler.setAdapter(friendGroupAdapter);

        searchRecycler.setLayoutManager(new LinearLayoutManager(this));
        searchRecycler.setAdapter(friendSearchAdapter);

        friendGroupAdapter.setListener(new FriendListAdapter2.OnFriendActionListener() {
            @Override
            public void onGroupArrowClicked(KiiObject group) {
                // Opens an existing group, passing its name, its member JSON and the object's URI
                // so GroupListActivity can work on that same stored object.
                Intent intent = new Intent(FriendListActivity.this, GroupListActivity.class);
                intent.putExtra("INTENT_USER_LOGIN_NAME_KEY", currentUser.getLoginName());
                intent.putExtra("INTENT_GROUP_NAME", group.getString("groupName"));
                intent.putExtra("INTENT_GROUP_MEMBERS", group.getString("groupMembers"));
                intent.putExtra("INTENT_KII_OBJECT_GROUP_URI", group.toUri().toString());
                startActivity(intent);
            }

            @Override
            public void onGroupDeleted(KiiObject group) {
                // Deletion goes through loadGroupDetails, which removes the object on the server.
                subscriptions.add(loadGroupDetails(group));
            }

            @Override
            public void onFriendUnfriended(User friend) {
                // Unfriending runs both removal chains in syncFriendGroups, which reloads the list
                // when they finish or fail.
                subscriptions.add(syncFriendGroups(friend));
            }
        });

        friendSearchAdapter.setListener(new FriendSearchAdapter.OnFriendSelectListener() {
            @Override
            public void onFriendSelected(final User invitee) {
                // Shown before the chain starts and dismissed in both onCompleted and onError, so
                // the non-cancelable dialog closes on either outcome.
                progressDialog.show();

                // Looks in the invitee's myNotification bucket for addFriend notifications whose
                // userName is the current user.
                com.brivelor.cloud.query.Query2 query = new com.brivelor.cloud.query.Query2(Clause.and(
                        Clause.equalTo("notificationType", "addFriend"),
                        Clause.equalTo("userName", currentUser.getLoginName())));

                // Skip creating a new notification if an invitation from this user already exists
                subscriptions.add(KiiRepository.INSTANCE.queryUserObjects(invitee, "myNotification", query)
                        .flatMap(new Func1<KiiModel, Observable<KiiModel>>() {
                            @Override
                            public Observable<KiiModel> call(KiiModel kiiModel) {
                                // A match means an invitation is already stored, so nothing is
                                // written and only a model wrapping the invitee moves on to the
                                // push step.
                                if(kiiModel.getObjects().size() > 0){
                                    return Observable.just(new KiiModel(invitee));
                                } else if (currentUser.getBirthday() != null && !currentUser.getBirthday().equals("")) {
                                    return KiiRepository.INSTANCE.saveObject(invitee, "myNotification",
                                            true, new String[]{
                                            "userName", currentUser.getLoginName(),
                                            "displayName", currentUser.getDisplayName(),
                                            "birthday", currentUser.getBirthday(),
                                            "notificationType", "addFriend"});
                                } else {
                                    return KiiRepository.INSTANCE.saveObject(invitee, "myNotification",
                                            true, new String[]{
                                            "userName", currentUser.getLoginName(),
                                            "displayName", currentUser.getDisplayName(),
                                            "notificationType", "addFriend"});
                                }
                            }
                        })
                        .flatMap(new Func1<KiiModel, Observable<User>>() {
                            @Override
                            public Observable<User> call(KiiModel kiiModel) {
                                // The push payload describes the user held by the model, adding
                                // their birthday only if that user object has the field. The topic
                                // name is "contact_" plus that username, so for username "sam" it
                                // is "contact_sam". The push is sent in both branches above,
                                // including when an invitation already existed.
                                if(kiiModel.getUser().has("birthday")){
                                    return KiiRepository.INSTANCE.sendTopicMessage(kiiModel.getUser(), "contact_" + kiiModel.getUser().getUsername(),
                                            currentUser.getDisplayName() + getString(R.string.FRIEND_LIST_PUSH_TOPIC_MESSAGE_BODY),
                                            new String[]{
                                                    "monitorUserName", kiiModel.getUser().getUsername(),
                                                    "monitorUserDisplayName", kiiModel.getUser().getDisplayName(),
                                                    "monitorUserBirthday", kiiModel.getUser().getString("birthday")});
                                }else{
                                    return KiiRepository.INSTANCE.sendTopicMessage(kiiModel.getUser(), "contact_" + kiiModel.getUser().getUsername(),
                                            currentUser.getDisplayName() + getString(R.string.FRIEND_LIST_PUSH_TOPIC_MESSAGE_BODY),
                                            new String[]{
                                                    "monitorUserName", kiiModel.getUser().getUsername(),
                                                    "monitorUserDisplayName", kiiModel.getUser().getDisplayName()});
                                }
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber() {
                            @Override
                            public void onNext(Object o) {
                                // The value emitted by sendTopicMessage is cast to User and
                                // treated as the invited user.
                                showInvitationSent((User)o);
                            }

                            @Override
                            public void onCompleted() {
                                // Redraws after onNext has added the username to invitedUsernames,
                                // so the search row reflects the new invitation.
                                friendSearchAdapter.notifyDataSetChanged();
                                progressDialog.dismiss();
                            }

                            @Override
                            public void onError(Throwable e) {
                                // On failure the dialog is closed and the message logged; no
                                // dialog is shown to the user and invitedUsernames is left
                                // unchanged.
                                progressDialog.dismiss();
                                Log.e("AddFriendError", ">>>invite error" + e.getMessage());
                            }

                            // Shows the confirmation text followed by the invitee's display name,
                            // then records their username in the set shared with the search
                            // adapter.
                            public void showInvitationSent(User invitee) {
                                showInvitationDialog(getString(R.string.FRIEND_LIST_SEND_INVITATION_TO) + invitee.getDisplayName());
                                invitedUsernames.add(invitee.getUsername());
                            }
                        }));
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Edit and Done swap visibility, so exactly one is showing and it matches the
                // adapter's edit mode.
                doneButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.GONE);
                friendGroupAdapter.enterEditMode();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editButton.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.GONE);
                friendGroupAdapter.exitEditMode();
            }
        });

        threeDotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Toggles only between INVISIBLE and VISIBLE, so a GONE menu would match neither
                // branch. The menu slides from a quarter of the screen height above to its place
                // in 200 ms; on a 1920-pixel-tall screen it starts at -480. The friend badge count
                // is copied onto menu item 0 each time the menu opens.
                if (menuGridView.getVisibility() == View.INVISIBLE) {
                    menuGridView.updateBadge(0, friendBadge.getBadgeCount());
                    menuGridView.setVisibility(View.VISIBLE);
                    // The transparent view covers the rest of the screen, so a tap outside the
                    // menu reaches its click listener below and closes the menu.
                    transparentView.setVisibility(View.VISIBLE);
                    Animation animation = new TranslateAnimation(0f, 0f, -(DisplayUtils.getScreenHeight(context) / 4), 0f);
                    animation.setDuration(200);
                    menuGridView.setAnimation(animation);
                } else if (menuGridView.getVisibility() == View.VISIBLE) {
                    transparentView.setVisibility(View.INVISIBLE);
                    menuGridView.setVisibility(View.INVISIBLE);
                    Animation animation = new TranslateAnimation(0f, 0f, 0f, -(DisplayUtils.getScreenHeight(context) / 4));
                    animation.setDuration(200);
                    menuGridView.setAnimation(animation);
                }
            }
        });

        menuGridView.setCustomEventListener(new CustomFriendListGridView.MenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position) {
                // Position 0 opens the invitation screen and position 1 opens the group-name
                // dialog; any other position only closes the menu.
                switch (position) {
                    case 0:
                        Intent intent = new Intent(FriendListActivity.this, FriendInvitationActivity.class);
                        intent.putExtra("INTENT_USER_LOGIN_NAME_KEY", currentUser.getLoginName());
                        startActivity(intent);
                        break;
                    case 1:
                        // The dialog's window attributes are copied and widened to MATCH_PARENT so
                        // the dialog spans the full screen width.
                        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                        groupNameDialog = new GroupNameDialog(FriendListActivity.this);
                        lp.copyFrom(groupNameDialog.getWindow().getAttributes());
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        groupNameDialog.getWindow().setAttributes(lp);

                        groupNameDialog.setListener(new GroupNameDialog.NewGroupListener() {
                            @Override
                            public void onCreateGroup(String nameString) {
                                // The duplicate check sees only the groups held in sectionItems
                                // from the last completed reload, and the name comparison is exact
                                // and case-sensitive.
                                if (hasGroupNamed(nameString)) {
                                    showGroupDuplicatedDialog();
                                } else {
                                    Intent groupIntent = new Intent(FriendListActivity.this, GroupListActivity.class);
                                    groupIntent.putExtra("INTENT_USER_LOGIN_NAME_KEY", currentUser.getLoginName());
                                    groupIntent.putExtra("INTENT_GROUP_NAME", nameString);
                                    // A new group starts with an empty JSON member list.
                                    groupIntent.putExtra("INTENT_GROUP_MEMBERS", "[]");

                                    // Fixed file name in the app's internal files directory, so
                                    // each new group overwrites the previous temporary photo.
                                    File groupBitmapFile = new File(getFilesDir().getAbsolutePath(), "tempGroupBitmap.jpg");

                                    // With no photo picked, a copy of the default user image is used,
                                    // so the recycle below leaves the resource's own bitmap alone.
                                    if (groupBitmap == null) {
                                        groupBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.user_default_image);
                                    }

                                    // The file must be written before the recycle below, because
                                    // GroupListActivity receives only this file's URI, not the
                                    // bitmap.
                                    CacheHelper.INSTANCE.saveBitmap(groupBitmap, groupBitmapFile, 10);

                                    groupIntent.putExtra("INTENT_PHOTO_URI", Uri.fromFile(groupBitmapFile));
                                    groupBitmap.recycle();
                                    // Cleared so the next group starts from the default image
                                    // unless another photo is cropped.
                                    groupBitmap = null;

                                    startActivity(groupIntent);
                                }
                            }

                            @Override
                            public void onPhotoClick() {
                                // Camera is offered first and gallery second, matching
                                // onFirstSelected and onSecondSelected.
                                ImageSourceDialog imageSourceDialog = new ImageSourceDialog(FriendListActivity.this,
                                        getResources().getString(R.string.DIALOG_SELECT_IMAGE_CAMERA), getResources().getString(R.string.DIALOG_SELECT_IMAGE_GALLERY));
                                imageSourceDialog.setListener(FriendListActivity.this);
                                imageSourceDialog.show();
                            }
                        });
                        groupNameDialog.show();
                        break;
                }
                // After any item, including unhandled positions, the menu closes with the same
                // slide-up animation used by the three-dot button.
                transparentView.setVisibility(View.INVISIBLE);
                menuGridView.setVisibility(View.INVISIBLE);
                Animation animation = new TranslateAnimation(0f, 0f, 0f, -(DisplayUtils.getScreenHeight(context) / 4));
                animation.setDuration(200);
                menuGridView.setAnimation(animation);
            }
        });

        transparentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the overlay closes the menu the same way as the three-dot button.
                transparentView.setVisibility(View.INVISIBLE);
                menuGridView.setVisibility(View.INVISIBLE);
                Animation animation = new TranslateAnimation(0f, 0f, 0f, -(DisplayUtils.getScreenHeight(context) / 4));
                animation.setDuration(200);
                menuGridView.setAnimation(animation);
            }
        });

        // Bound last, after searchRecycler and both adapters exist, because the search chain's
        // first step changes searchRecycler's visibility.
        subscriptions.add(bindSearch(searchView, friendSearchAdapter));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume re-checks the login status, refreshes the invitation badge and reloads the
        // list, so changes made in GroupListActivity or FriendInvitationActivity show on return.
        subscriptions.add(CacheHelper.INSTANCE.checkLoginStatus(this, currentUser.getLoginName(), currentUser.getReaderUserId()));
        subscriptions.add(CacheHelper.INSTANCE.getAddFriendCounts(currentUser.getLoginName())
                        .subscribe(new Subscriber() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                // A failed count sets the badge to zero instead of leaving the
                                // previous number.
                                friendBadge.setBadgeCount(0);
                            }

                            @Override
                            public void onNext(Object o) {
                                updateBadgeCount((Pair<Integer, Integer>)o);
                            }

                            public void updateBadgeCount(Pair<Integer, Integer> pair) {
                                // Only the second value of the pair drives the badge.
                                friendBadge.setBadgeCount(pair.second);
                            }
                        }));
        reloadFriendList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 1888 camera, 100 gallery, 1889 crop. The camera writes to camera.jpg in
        // the external cache (see onFirstSelected), so the crop reads that file rather than the
        // returned data.
        if (requestCode == 1888 && resultCode == RESULT_OK) {
            // Crops only when cameraUri was set by onFirstSelected. The content URI is rebuilt
            // from the same camera.jpg file the camera wrote to.
            if (cameraUri != null) {
                cropImage(ImagePicker.contentUri(this, new File(getExternalCacheDir(), "camera.jpg")));
            }
        }

        // For a gallery pick, data carries the chosen image URI, and the code reads it without a
        // null check when the result is RESULT_OK.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            try {
                // A FileNotFoundException on opening the picked URI is only logged; the crop still
                // starts below.
                getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException e) {
                Log.e("FileNotFound", e.getMessage());
            }
            // The picked URI is stored in cameraUri, and its non-null check gates the crop just as
            // in the camera branch.
            cameraUri = data.getData();
            if (cameraUri != null) {
                cropImage(data.getData());
            }
        }

        if (requestCode == 1889 && resultCode == RESULT_OK) {
            try {
                // Reads camera2.jpg as written by the crop app. groupNameDialog exists here
                // because this flow starts from its photo button. On IOException the trace is
                // printed and neither groupBitmap nor the dialog photo changes.
                groupBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), cropOutputUri);
                groupNameDialog.setGroupPhoto(groupBitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns text changes in the search view into user lookups and shows zero or one result in the
     * search list through the shared searchResults list.
     */
    private Subscription bindSearch(SearchView searchView, final FriendSearchAdapter searchAdapter) {
        return com.jakewharton.rxbinding.widget.RxSearchView.queryTextChanges(searchView)
                .map(new Func1<CharSequence, CharSequence>() {
                    @Override public CharSequence call(CharSequence s) {
                        // Runs before the debounce, so the results list shows or hides on every
                        // keystroke while the lookup waits; an empty query hides it at once.
                        searchRecycler.setVisibility(s.toString().length() > 0 ? View.VISIBLE : View.INVISIBLE);
                        return s;
                    }
                })
                .debounce(1, TimeUnit.SECONDS)
                .flatMap(new Func1<CharSequence, Observable<User>>() {
                             @Override
                             public Observable<User> call(CharSequence charSequence) {
                                 // Needs at least three characters and text different from the
                                 // user's own login name, so "al" or the own login name yields the
                                 // null item.
                                 if(charSequence.toString().length() > 2 && !charSequence.toString().equals(currentUser.getLoginName())){
                                     // Text matching Android's email pattern is looked up with
                                     // fetchUserById; any other text is looked up with
                                     // fetchUserByName.
                                     if(Patterns.EMAIL_ADDRESS.matcher(charSequence.toString()).matches()){
                                         return KiiRepository.INSTANCE.fetchUserById(charSequence.toString());
                                     }else{
                                         return KiiRepository.INSTANCE.fetchUserByName(charSequence.toString());
                                     }
                                 }else{
                                     // The null item reaches addSearchResult, which clears the
                                     // list and adds nothing.
                                     return Observable.just(null);
                                 }
                             }
                         }
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // After an error, Rx delivers no further items to this subscriber, so
                        // later typing does not update the results for this subscription.
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Object o) {
                        addSearchResult((User) o);
                    }

                    public void addSearchResult(User result) {
                        // Cleared here on the main thread, right before the adapter is told.
                        searchResults.clear();
                        if(result != null){
                            searchResults.add(result);
                        }
                        searchAdapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Deletes the given group object off the main thread, passing null as the user to
     * deleteObject; its result, completion and error trigger no further action here.
     */
    private Subscription loadGroupDetails(KiiObject friendGroup) {
        return KiiRepository.INSTANCE.deleteObject(null, friendGroup)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Object o) {
                        handleUser((User) o);
                    }

                    public void handleUser(User user) {
                    }
                });
    }

    // Removes the friendship on both sides and drops each user from the other's groups
    private Subscription syncFriendGroups(User friend) {
        // zip waits for both chains, and each emits exactly one list through toList. The combined
        // value is discarded. If either chain errors, an error is shown and the list is reloaded
        // to show what was removed.
        return Observable
                .zip(
                        loadGroupsExcludingFriend(friend),
                        loadGroupsExcludingSelf(friend),
                        new Func2<List<KiiObject>, List<KiiObject>, Object>() {
                            @Override
                            public Object call(List<KiiObject> groupsExcludingFriend, List<KiiObject> groupsExcludingSelf) {
                                return null;
                            }
                        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        reloadFriendList();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Toast.makeText(FriendListActivity.this, R.string.TOAST_ERROR_TRY_AGAIN, Toast.LENGTH_SHORT).show();
                        reloadFriendList();
                    }

                    @Override
                    public void onNext(Object o) {

                    }
                });
    }

    /**
     * Handles the friend's side: it finds the myFriend record in the friend's bucket whose
     * userName is the current user and deletes it. It then loads every group the friend owns,
     * removes the current user from each one and saves each group back. toList emits one list
     * after all updates, which is empty when the friend owns no groups, so the zip can still
     * complete.
     */
    private Observable<List<KiiObject>> loadGroupsExcludingSelf(User friend) {
        return Observable
                .just(friend)
                .flatMap(new Func1<User, Observable<KiiModel>>() {
                    @Override
                    public Observable<KiiModel> call(User user) {
                        com.brivelor.cloud.query.Query2 query = new com.brivelor.cloud.query.Query2(Clause.equalTo("userName", currentUser.getLoginName()));
                        return KiiRepository.INSTANCE.queryUserObjects(user, "myFriend", query);
                    }
                })
                .flatMap(new Func1<KiiModel, Observable<? extends User>>() {
                    @Override
                    public Observable<? extends User> call(KiiModel modelModels) {
                        // Only the first matching record is deleted. An empty result makes get(0)
                        // throw, and RxJava turns that into an error that reaches
                        // syncFriendGroups' onError.
                        return KiiRepository.INSTANCE.deleteObject(modelModels.getUser(), modelModels.getObjects().get(0));
                    }
                })
                .flatMap(new Func1<User, Observable<KiiModel>>() {
                    @Override
                    public Observable<KiiModel> call(User user) {
                        com.brivelor.cloud.query.Query2 query = new com.brivelor.cloud.query.Query2();
                        // An empty query returns every myFriendGroup object of the user emitted by
                        // deleteObject.
                        return KiiRepository.INSTANCE.queryUserObjects(user, "myFriendGroup", query);
                    }
                })
                .flatMap(new Func1<KiiModel, Observable<? extends KiiObject>>() {
                    @Override
                    public Observable<? extends KiiObject> call(KiiModel modelModels) {
                        return Observable.from(modelModels.getObjects());
                    }
                })
                .flatMap(new Func1<KiiObject, Observable<? extends KiiObject>>() {
                    @Override
                    public Observable<? extends KiiObject> call(KiiObject group) {
                        // The loop stops right after removing a member, so the for-each iterator
                        // never advances over a changed list, and only the first member with that
                        // name is removed. For example, [alice, bob, alice] with alice removed
                        // becomes [bob, alice].
                        List<GroupMember> groupMembers = gson.fromJson(group.getString("groupMembers"),
                                new TypeToken<ArrayList<GroupMember>>(){}.getType());
                        for (GroupMember groupMember:groupMembers) {
                            if(groupMember.getName().equals(currentUser.getLoginName())) {
                                groupMembers.remove(groupMember);
                                break;
                            }
                        }
                        // Every group is written back as JSON, including groups where no member
                        // matched and the list is unchanged.
                        return KiiRepository.INSTANCE.updateObjectFromUri(group.toUri(), false, "groupMembers", gson.toJson(groupMembers));
                    }
                })
                .toList();
    }

    /**
     * Handles the current user's side and mirrors loadGroupsExcludingSelf. It refetches the
     * current user by login name, deletes their myFriend record for the friend, and removes the
     * friend from each group the current user owns.
     */
    private Observable<List<KiiObject>> loadGroupsExcludingFriend(final User friend) {
        return KiiRepository.INSTANCE.fetchUserByName(currentUser.getLoginName())
                .flatMap(new Func1<User, Observable<KiiModel>>() {
                    @Override
                    public Observable<KiiModel> call(User user) {
                        com.brivelor.cloud.query.Query2 query = new com.brivelor.cloud.query.Query2(Clause.equalTo("userName", friend.getUsername()));
                        return KiiRepository.INSTANCE.queryUserObjects(user, "myFriend", query);
                    }
                })
                .flatMap(new Func1<KiiModel, Observable<? extends User>>() {
                    @Override
                    public Observable<? extends User> call(KiiModel kiiModel) {
                        // As on the friend's side, an empty query result makes get(0) throw and
                        // sends the error to syncFriendGroups.
                        return KiiRepository.INSTANCE.deleteObject(kiiModel.getUser(), kiiModel.getObjects().get(0));
                    }
                })
                .flatMap(new Func1<User, Observable<KiiModel>>() {
                    @Override
                    public Observable<KiiModel> call(User user) {
                        com.brivelor.cloud.query.Query2 query = new com.brivelor.cloud.query.Query2();
                        return KiiRepository.INSTANCE.queryUserObjects(user, "myFriendGroup", query);
                    }
                })
                .flatMap(new Func1<KiiModel, Observable<? extends KiiObject>>() {
                    @Override
                    public Observable<? extends KiiObject> call(KiiModel kiiModel) {
                        return Observable.from(kiiModel.getObjects());
                    }
                })
                .flatMap(new Func1<KiiObject, Observable<? extends KiiObject>>() {
                    @Override
                    public Observable<? extends KiiObject> call(KiiObject group) {
                        // Removes only the first member whose name equals the friend's username,
                        // then breaks out of the loop before the iterator is used again.
                        List<GroupMember> groupMembers = gson.fromJson(group.getString("groupMembers"),
                                new TypeToken<ArrayList<GroupMember>>(){}.getType());
                        for (GroupMember groupMember:groupMembers) {
                            if(groupMember.getName().equals(friend.getUsername())) {
                                groupMembers.remove(groupMember);
                                break;
                            }
                        }
                        return KiiRepository.INSTANCE.updateObjectFromUri(group.toUri(), false, "groupMembers", gson.toJson(groupMembers));
                    }
                })
                .toList();
    }

    /**
     * Header strings fail the instanceof check, so only group objects are compared by their
     * groupName field.
     */
    private boolean hasGroupNamed(String name) {
        for(Object item : sectionItems) {
            if (item instanceof KiiObject) {
                if (((KiiObject)item).getString("groupName").equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fetches the current user, then zips all their groups with their resolved friends into a new
     * display list. Errors are ignored, so the list already shown stays as it is. The list is
     * swapped in onNext, and the adapter is told only in onCompleted, after that single item.
     */
    private void reloadFriendList() {
        subscriptions.add(KiiRepository.INSTANCE
                .fetchUserByName(currentUser.getLoginName())
                .flatMap(new Func1<User, Observable<Object>>() {
                    @Override
                    public Observable<Object> call(final User user) {
                        // One empty query, which matches every object, is shared by the group
                        // lookup and the friend lookup.
                        com.brivelor.cloud.query.Query2 query = new com.brivelor.cloud.query.Query2();
                        return Observable.zip(
                                KiiRepository.INSTANCE.queryUserObjects(user, "myFriendGroup", query),
                                loadFriends(user, query),
                                new Func2<KiiModel, List<User>, Object>() {
                                    @Override
                                    public Object call(KiiModel groupResult, List<User> friends) {
                                        // Runs once both the groups and the full friend list have
                                        // arrived. The new list is built as group header, groups,
                                        // friend header, friends; onNext puts it in place on the
                                        // main thread.
                                        List<Object> items = new ArrayList<>();
                                        items.add(getString(R.string.FRIEND_LIST_GROUP));
                                        items.addAll(groupResult.getObjects());
                                        items.add(getString(R.string.FRIEND_LIST_FRIEND));
                                        items.addAll(friends);
                                        return items;
                                    }
                                });
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        friendGroupAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Object s) {
                        // Cleared and refilled in place, because both adapters hold this same list
                        // instance.
                        sectionItems.clear();
                        sectionItems.addAll((List<?>) s);
                    }
                }));
    }

    /**
     * Resolves each myFriend record's userName to a full User. flatMap lets the lookups overlap,
     * so the list order follows the order in which fetches finish, not the stored order; an empty
     * bucket yields an empty list.
     */
    private Observable<List<User>> loadFriends(User me, com.brivelor.cloud.query.Query2 query) {
        return KiiRepository.INSTANCE.queryUserObjects(me, "myFriend", query)
                .flatMap(new Func1<KiiModel, Observable<KiiObject>>() {
                    @Override
                    public Observable<KiiObject> call(KiiModel friends) {
                        return Observable.from(friends.getObjects());
                    }
                })
                .flatMap(new Func1<KiiObject, Observable<User>>() {
                    @Override
                    public Observable<User> call(KiiObject friendObject) {
                        return KiiRepository.INSTANCE.fetchUserByName(friendObject.getString("userName"));
                    }
                })
                .toList();
    }

    /**
     * Shows an information dialog whose single button only closes it.
     */
    private void showInvitationDialog(String message) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.FRIEND_LIST_SHOW_INVITATION_MESSAGE))
                .setMessage(message)
                .setPositiveButton(getString(R.string.FRIEND_LIST_SHOW_INVITATION_OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    /**
     * A null button listener still lets the button dismiss the dialog.
     */
    private void showGroupDuplicatedDialog() {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.FRIEND_LIST_SHOW_GROUP_DUPLICATED_MESSAGE))
                .setMessage(getString(R.string.FRIEND_LIST_SHOW_GROUP_DUPLICATED_CREATE_GROUP_FAIL))
                .setPositiveButton(getString(R.string.FRIEND_LIST_SHOW_GROUP_DUPLICATED_OK), null)
                .show();
    }

    /**
     * Launches the system crop action on the given image and writes a square JPEG to camera2.jpg
     * in the external cache; the result returns as request 1889.
     */
    private void cropImage(Uri uri) {
        Log.i("cropUri", uri.toString());
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // Grants read access so the crop app can open content URIs, such as the one built by
        // ImagePicker.contentUri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // A 1:1 aspect ratio makes the crop square.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // With return-data false, the crop writes to the EXTRA_OUTPUT file instead of putting the
        // bitmap in the result Intent, so onActivityResult reads cropOutputUri.
        intent.putExtra("return-data", false);

        // This file is different from camera.jpg, so the crop output does not overwrite its own
        // input.
        cropOutputUri = Uri.fromFile(new File(getExternalCacheDir(), "camera2.jpg"));

        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);
        startActivityForResult(intent, 1889);
    }

    @Override
    public void onFirstSelected() {
        // RxPermissions emits one Boolean, which is true only when all three permissions are
        // granted; when any is refused, nothing happens and no message is shown.
        RxPermissions.getInstance(this)
                .request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                        if(granted){
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera writes the full image to camera.jpg in the external
                            // cache, and onActivityResult rebuilds the same URI from that file.
                            cameraUri = ImagePicker.contentUri(FriendListActivity.this, new File(getExternalCacheDir(), "camera.jpg"));
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                            startActivityForResult(cameraIntent, 1888);
                        }
                    }
                });
    }

    @Override
    public void onSecondSelected() {
        // Picks from the MediaStore external images; the chosen URI comes back in data under
        // request code 100.
        Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        startActivityForResult(intent, 100);
    }
}
