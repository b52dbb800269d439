/*
 * Shows one group's name, picture and member list, and lets the user delete members, add members
 * through AddGroupMemberActivity and replace the picture. When a group object URI exists, members
 * are reloaded from it in onResume and written back after each deletion, and a new picture is
 * saved locally and uploaded to it. Without one, the picture comes from photoUri and nothing is
 * synced or edited. Picture replacement flows through onActivityResult: a camera or gallery result
 * goes to cropImage, and the crop result is shown and uploaded. onDestroy cancels the collected
 * subscriptions.
 */
package com.ixmeria.temppal.e1_friendl_list;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.activity.BaseActivity;
import com.ixmeria.temppal.d.ImageSourceDialog;
import com.ixmeria.temppal.event.CacheHelper;
import com.ixmeria.temppal.event.ImagePicker;
import com.ixmeria.temppal.event.TemperatureConverter;
import com.ixmeria.temppal.model.GroupMember;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.service.KiiRepository;
import com.ixmeria.temppal.service.RealmDataStore;
import com.brivelor.cloud.core.KiiObject;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

public class GroupListActivity extends BaseActivity {
    private de.hdodenhof.circleimageview.CircleImageView profileImageView;
    private TextView titleTextView;
    private ImageButton addMemberButton;
    private Button editButton;
    private RecyclerView memberRecyclerView;
    private GroupListAdapter adapter;
    /**
     * Member list parsed from INTENT_GROUP_MEMBERS; it is handed to the adapter, changed in place
     * by deletions and reloads, and serialized for saves and for the add-member screen.
     */
    private List<GroupMember> members;
    private String groupName;
    private Gson gson;
    private RealmKiiUser currentUser;

    private Uri photoUri;
    /**
     * Camera output URI set before capture; in the gallery path it holds the picked URI instead,
     * and onActivityResult only crops when it is non-null.
     */
    private Uri cameraUri;
    /**
     * File URI of camera2.jpg in the external cache, where the crop activity writes its result;
     * read back when request 1889 returns.
     */
    private Uri cropUri;
    /**
     * String URI of the remote group object; null means the group has no object yet, which
     * disables picture editing and member sync.
     */
    private String groupUri;
    /**
     * Holds the member load and save subscriptions so onDestroy can cancel them together.
     */
    private rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_list);

        gson = new Gson();

        String loginName = getIntent().getStringExtra("INTENT_USER_LOGIN_NAME_KEY");
        currentUser = RealmDataStore.INSTANCE.getUserByLoginName(loginName);
        editButton = (Button) findViewById(R.id.group_list_editButton);
        addMemberButton = (ImageButton) findViewById(R.id.group_list_add_member);
        titleTextView = (TextView) findViewById(R.id.group_list_title);
        memberRecyclerView = (RecyclerView) findViewById(R.id.group_list_recyclerView);
        profileImageView = (CircleImageView) findViewById(R.id.group_list_roundedImageView);

        photoUri = getIntent().getParcelableExtra("INTENT_PHOTO_URI");
        groupName = getIntent().getStringExtra("INTENT_GROUP_NAME");
        String membersJson = getIntent().getStringExtra("INTENT_GROUP_MEMBERS");
        groupUri = getIntent().getStringExtra("INTENT_KII_OBJECT_GROUP_URI");

        // The TypeToken keeps the generic element type, so Gson builds GroupMember instances
        // rather than generic maps.
        members = gson.fromJson(membersJson, new TypeToken<ArrayList<GroupMember>>() {
        }.getType());


        titleTextView.setText(groupName);

        adapter = new GroupListAdapter(this, members);
        memberRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        memberRecyclerView.setAdapter(adapter);

        // Must follow adapter creation, because setupListeners registers the delete listener on
        // adapter.
        setupListeners(this);

        // A group without an object URI shows the photo passed in the intent; a stored group shows
        // its cached picture named <login>_<group>_groupProfile.jpg, the name saveAndUploadBitmap
        // writes.
        if (isGroupUriEmpty()) {
            Bitmap yourSelectedImage = null;
            try {
                yourSelectedImage = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);
            } catch (IOException e) {
                e.printStackTrace();
                // On a read failure the picture view is left unset.
                return;
            }
            profileImageView.setImageBitmap(yourSelectedImage);
        } else {
            CacheHelper.INSTANCE.loadCachedFile(this, currentUser.getLoginName(), currentUser.getLoginName() + "_" + groupName + "_groupProfile.jpg")
                    .subscribe(new Subscriber<File>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // NoSuchElementException means no cached picture exists, so the view
                            // keeps its layout image.
                            if (e instanceof NoSuchElementException) {
                                return;
                            }
                            e.printStackTrace();
                        }

                        @Override
                        public void onNext(final File file) {
                            showProfileImage(file);
                        }

                        public void showProfileImage(File file) {
                            final Bitmap bitmap = TemperatureConverter.decodeScaledBitmap(
                                    file, 400, 400);

                            profileImageView.setImageBitmap(bitmap);
                        }
                    });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to this screen, including after AddGroupMemberActivity finishes;
        // Android delivers onActivityResult before onResume, so a URI returned by request 199 is
        // already set here.
        if (!isGroupUriEmpty()) {
            subscriptions.add(loadGroupMembers());
        }
    }

    @Override
    protected void onDestroy() {
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 1888 camera capture, 100 gallery pick, 1889 crop, 199 add-member screen.
        // Each branch also requires RESULT_OK, so a cancelled picker changes nothing.
        if (requestCode == 1888 && resultCode == RESULT_OK) {
            if (cameraUri != null) {
                // The camera wrote to the fixed camera.jpg path set in onFirstSelected, so that
                // file is the crop input. The capture result data is not used.
                Uri imageUri = ImagePicker.contentUri(this, new File(getExternalCacheDir(), "camera.jpg"));
                cropImage(imageUri);
            }
        }

        if (requestCode == 100 && resultCode == RESULT_OK) {
            // The picked image URI is kept in cameraUri; a result without data leaves nothing to
            // crop.
            cameraUri = data.getData();
            if (cameraUri != null) {
                cropImage(data.getData());
            }
        }

        if (requestCode == 1889 && resultCode == RESULT_OK) {
            Bitmap yourSelectedImage = null;
            try {
                yourSelectedImage = MediaStore.Images.Media.getBitmap(getContentResolver(), cropUri);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            profileImageView.setImageBitmap(yourSelectedImage);
            // The cropped bitmap is shown at once, before the save and upload finish.
            saveAndUploadBitmap(yourSelectedImage);

        }

        if (requestCode == 199 && resultCode == RESULT_OK) {
            // The add-member screen may create the group object and return its URI, which enables
            // syncing and picture editing from then on.
            groupUri = data.getStringExtra("INTENT_NEW_GROUP_URI");
        }
    }

    private void saveAndUploadBitmap(Bitmap yourSelectedImage) {
        // Same file name as the cached lookup in onCreate, so a later visit finds the saved
        // picture.
        String pictureName = currentUser.getLoginName() + "_" + groupName + "_groupProfile.jpg";
        File file = new File(getFilesDir().getAbsolutePath(), pictureName);
        CacheHelper.INSTANCE.saveBitmap(yourSelectedImage, file, 10);

        // groupUri is non-null here because the picture click handler returns early when it is
        // null, so only groups with an object reach this upload.
        KiiObject task = KiiObject.createByUri(Uri.parse(groupUri));
        // Upload runs on the io scheduler and reports on the main thread; failures are only
        // logged.
        KiiRepository.INSTANCE
                .uploadFile(task, file)
                .subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<File>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("GroupListUpload", String.valueOf(e.getMessage()));
                    }

                    @Override
                    public void onNext(File file) {
                        onUploaded(file);
                    }

                    public void onUploaded(File file) {

                    }
                });
    }

    private void setupListeners(final Context context) {
        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picture changes need the group object for the upload, so clicks are ignored
                // until groupUri is set.
                if (isGroupUriEmpty()) {
                    return;
                }
                ImageSourceDialog dialog = new ImageSourceDialog(context, getResources().getString(R.string.DIALOG_SELECT_IMAGE_CAMERA), getResources().getString(R.string.DIALOG_SELECT_IMAGE_GALLERY));
                dialog.setListener(new ImageSourceDialog.ImagePickerListener() {
                    @Override
                    public void onFirstSelected() {
                        // Capture needs all three permissions; if any is refused the callback gets
                        // false and no camera is started.
                        com.tbruyelle.rxpermissions.RxPermissions.getInstance(GroupListActivity.this)
                                .request(
                                        Manifest.permission.CAMERA,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE
                                ).subscribe(new rx.functions.Action1<Boolean>() {
                            @Override
                            public void call(Boolean granted) {
                                if (granted) {
                                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // The camera writes the full image to camera.jpg through
                                    // EXTRA_OUTPUT, and the 1888 branch reads that same file back.
                                    cameraUri = ImagePicker.contentUri(GroupListActivity.this, new File(getExternalCacheDir(), "camera.jpg"));
                                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                                    startActivityForResult(cameraIntent, 1888);
                                }
                            }
                        });

                    }

                    @Override
                    public void onSecondSelected() {
                        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(galleryIntent, 100);
                    }
                });

                dialog.show();
            }
        });

        adapter.setListener(new GroupListAdapter.OnGroupActionListener() {
            @Override
            public void onGroupMemberDeleteRequested(GroupMember member) {
                // Removes by equals from the shared list, refreshes rows, then pushes the whole
                // list to the group object if one exists.
                members.remove(member);
                adapter.notifyDataSetChanged();

                if (!isGroupUriEmpty()) {
                    subscriptions.add(saveGroupMembers());
                }
            }
        });

        com.jakewharton.rxbinding.view.RxView.clicks(editButton)
                .throttleFirst(300, TimeUnit.MILLISECONDS)
                .subscribe(new rx.functions.Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        adapter.toggleEditMode();
                        adapter.notifyDataSetChanged();
                    }
                });

        addMemberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent addGroupMemberIntent = new Intent(GroupListActivity.this, AddGroupMemberActivity.class);
                addGroupMemberIntent.putExtra("INTENT_USER_LOGIN_NAME_KEY", currentUser.getLoginName());
                addGroupMemberIntent.putExtra("INTENT_GROUP_NAME", groupName);
                // Current members are sent as JSON so the next screen knows who is already in the
                // group.
                addGroupMemberIntent.putExtra("INTENT_ADDED_GROUP_MEMBER", gson.toJson(members));
                addGroupMemberIntent.putExtra("INTENT_PHOTO_URI", photoUri);
                addGroupMemberIntent.putExtra("INTENT_KII_OBJECT_GROUP_URI", groupUri);
                startActivityForResult(addGroupMemberIntent, 199);
            }
        });
    }

    private void cropImage(Uri t) {
        Log.i("cropUri", t.toString());
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(t, "image/*");
        // Lets the crop activity read content URIs such as those from ImagePicker.contentUri or
        // the gallery.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // With return-data false the crop is written to EXTRA_OUTPUT instead of being returned in
        // the result intent, so the 1889 branch reads it from cropUri.
        intent.putExtra("return-data", false);

        cropUri = Uri.fromFile(new File(getExternalCacheDir(), "camera2.jpg"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        startActivityForResult(intent, 1889);
    }

    private boolean isGroupUriEmpty() {
        // Only null counts as empty; any string, even an empty one, is treated as a group URI.
        return groupUri == null;
    }

    private Subscription loadGroupMembers() {
        return KiiRepository
                .INSTANCE
                .fetchObjectByUri(Uri.parse(groupUri))
                .subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<KiiObject>() {
                    @Override
                    public void onCompleted() {
                        // Rows are refreshed once the fetch completes; onError leaves the current
                        // list shown.
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(KiiObject task) {
                        handleMembers(task);
                    }

                    public void handleMembers(KiiObject task) {
                        List<GroupMember> kiiMembers = gson.fromJson(task.getString("groupMembers"), new TypeToken<ArrayList<GroupMember>>() {
                        }.getType());
                        // Clears and refills members in place, so the list object used by the
                        // adapter and by saveGroupMembers stays the same.
                        members.clear();
                        members.addAll(kiiMembers);
                    }
                });
    }

    private Subscription saveGroupMembers() {
        return KiiRepository
                .INSTANCE
                .updateObjectFromUri(Uri.parse(groupUri), false, "groupMembers", new Gson().toJson(members))
                .subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<KiiObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(KiiObject task) {
                        onSaved(task);
                    }

                    public void onSaved(KiiObject task) {

                    }
                });

    }
}
