/*
 * Shows the current user's pending friend invitations and lets the user accept or decline each
 * one. onResume queries the user's "myNotification" objects whose notificationType is "addFriend"
 * and replaces the adapter's list with them; the adapter's listener routes accept and reject
 * clicks back here. Accepting writes a "myFriend" entry for both users and then deletes the
 * invitation, while declining only deletes it. Both actions reload the list and report the outcome
 * in an alert dialog. All subscriptions share one CompositeSubscription, released in onDestroy.
 */
package com.ixmeria.temppal.e1_friendl_list;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.activity.BaseActivity;
import com.ixmeria.temppal.model.KiiModel;
import com.ixmeria.temppal.service.KiiRepository;
import com.brivelor.cloud.core.User;
import com.brivelor.cloud.core.KiiObject;

import java.util.ArrayList;

import rx.functions.Func2;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

public class FriendInvitationActivity extends BaseActivity {
    private String userLoginName;
    private InvitationAdapter invitationAdapter;
    private rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();
    /**
     * The same list instance is given to the adapter; handleInvitations changes it in place so the
     * adapter sees new contents after notifyDataSetChanged.
     */
    private ArrayList<KiiObject> invitations = new ArrayList<>();
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_friend_invitation);

        userLoginName = getIntent().getStringExtra("INTENT_USER_LOGIN_NAME_KEY");

        RecyclerView friendRecyclerView = (RecyclerView) findViewById(R.id.friend_invitation_recyclerView);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.PROGRESS_DIALOG_LOADING));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        invitationAdapter = new InvitationAdapter(this, invitations);

        friendRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        friendRecyclerView.setAdapter(invitationAdapter);

        invitationAdapter.setListener(new InvitationAdapter.InvitationListener() {
            @Override
            public void onAccept(KiiObject task) {
                acceptInvitation(task);
            }

            @Override
            public void onReject(KiiObject task) {
                declineInvitation(task);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on every resume picks up invitations that arrived while the screen was in the
        // background.
        loadInvitations();
    }

    @Override
    protected void onDestroy() {
        subscriptions.unsubscribe();

        super.onDestroy();
    }

    /**
     * Each call adds another subscription to the composite. Errors and completion are ignored, so
     * after a failed query the list keeps its previous contents.
     */
    private void loadInvitations() {

        Subscription subscription = KiiRepository.INSTANCE.fetchUserByName(userLoginName)
                .flatMap(new rx.functions.Func1<User, rx.Observable<KiiModel>>() {
                    @Override
                    public rx.Observable<KiiModel> call(User user) {
                        com.brivelor.cloud.query.Query2 query = new com.brivelor.cloud.query.Query2(com.brivelor.cloud.query.Clause.equalTo("notificationType", "addFriend"));
                        return KiiRepository.INSTANCE.queryUserObjects(user, "myNotification", query);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<KiiModel>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                    }

                    @Override
                    public void onNext(KiiModel model) {
                        handleInvitations(model);
                    }

                    private void handleInvitations(KiiModel model) {
                        // Clearing first makes each load replace the rows rather than append, so
                        // reloading after an accept or decline does not duplicate entries.
                        invitations.clear();
                        invitations.addAll(model.getObjects());

                        invitationAdapter.notifyDataSetChanged();
                    }
                });

        subscriptions.add(subscription);
    }

    // Adds each user to the other's friend list, then removes the invitation
    private void acceptInvitation(final KiiObject invitation) {
        progressDialog.show();

        // zip waits until both friend entries have been saved before the delete runs. If either
        // save fails, onError reports it and the invitation object is left in place. The model
        // from the current user's save is kept, and its user is passed to deleteObject.
        subscriptions.add(rx.Observable.zip(fetchMyFriendEntry(invitation), fetchSenderFriendEntry(invitation),
                        new Func2<KiiModel, KiiModel, KiiModel>() {
                            @Override
                            public KiiModel call(KiiModel kiiModel, KiiModel kiiModel2) {
                                return kiiModel;
                            }
                        })
                .flatMap(new rx.functions.Func1<KiiModel, Observable<User>>() {
                    @Override
                    public Observable<User> call(KiiModel model) {
                        return KiiRepository.INSTANCE.deleteObject(model.getUser(), invitation);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {
                        progressDialog.dismiss();
                        showMessage(getString(R.string.FRIEND_INVITATION_ADD_FRIEND_SUCCESS));

                        // Reloading removes the accepted invitation from the list.
                        loadInvitations();
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                        showMessage(getString(R.string.FRIEND_INVITATION_CANT_ADD_FRIEND_NOW));
                    }

                    @Override
                    public void onNext(User user) {
                        handleAccepted(user);
                    }

                    private void handleAccepted(User user) {
                    }
                }));
    }

    /**
     * Saves, under the current user, a "myFriend" object whose userName is the invitation's
     * "userName" field.
     */
    private rx.Observable<KiiModel> fetchMyFriendEntry(final KiiObject invitation) {
        return KiiRepository.INSTANCE.fetchUserByName(userLoginName)
                .flatMap(new rx.functions.Func1<User, rx.Observable<KiiModel>>() {
                    @Override
                    public rx.Observable<KiiModel> call(User user) {
                        return KiiRepository.INSTANCE.saveObject(user, "myFriend", true, new String[]{"userName", invitation.getString("userName")});
                    }
                });
    }

    /**
     * Mirror of fetchMyFriendEntry: it saves, under the user named in the invitation, a "myFriend"
     * object pointing back to the current login name.
     */
    private rx.Observable<KiiModel> fetchSenderFriendEntry(final KiiObject invitation) {
        return KiiRepository.INSTANCE.fetchUserByName(invitation.getString("userName"))
                .flatMap(new rx.functions.Func1<User, rx.Observable<KiiModel>>() {
                    @Override
                    public rx.Observable<KiiModel> call(User user) {
                        return KiiRepository.INSTANCE.saveObject(user, "myFriend", true, new String[]{"userName", userLoginName});
                    }
                });
    }

    private void declineInvitation(final KiiObject task) {
        // Declining deletes only the invitation object. No friend entries are written and no
        // progress dialog is shown.
        subscriptions.add(KiiRepository.INSTANCE.deleteObject(null, task)
                .subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {
                        showMessage(getString(R.string.FRIEND_INVITATION_DECLINCE_FRIEND_INVITATION));

                        loadInvitations();
                    }

                    @Override
                    public void onError(Throwable e) {
                        showMessage(getString(R.string.FRIEND_INVITATION_CANT_DELETE));
                    }

                    @Override
                    public void onNext(User user) {
                        handleDeclined(user);
                    }

                    private void handleDeclined(User user) {
                    }
                }));
    }

    /**
     * Every outcome is reported in the same titled alert. The OK handler is empty, so pressing it
     * only closes the dialog.
     */
    private void showMessage(String message) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.FRIEND_INVITATION_MESSAGE))
                .setMessage(message)
                .setPositiveButton(getString(R.string.FRIEND_INVITATION_OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }
}
