/*
 * Shows the pending monitor invitations for the user whose login name arrives in the intent, and
 * lets that user accept or decline each one. Every onResume reloads the list: the user is fetched
 * by name, the "myNotification" bucket is queried for notificationType "monitor" and state
 * "pending", and the results replace the contents of the list shared with InvitationAdapter.
 * Accepting or declining writes the answer into the invitation's "state" and reloads on success,
 * so answered invitations drop out of the pending query. A non-cancelable progress dialog covers
 * each request, and every request is held in one CompositeSubscription that is unsubscribed in
 * onDestroy.
 */
package com.ixmeria.temppal.e2_cloud_monitor;

import android.app.ProgressDialog;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.activity.BaseActivity;
import com.ixmeria.temppal.binding.MonitorInvitationBinding;
import com.ixmeria.temppal.model.KiiModel;
import com.ixmeria.temppal.service.KiiRepository;
import com.brivelor.cloud.core.User;
import com.brivelor.cloud.core.KiiObject;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.Observable;
import rx.functions.Func1;
import rx.Subscriber;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class MonitorCheckActivity extends BaseActivity {

    private MonitorInvitationBinding binding;

    private String userLoginName;

    private ProgressDialog progressDialog;

    private InvitationAdapter adapter;

    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * The same list object is handed to the adapter, so loadInvitations clears and refills it
     * instead of replacing it.
     */
    private List<KiiObject> invitations = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_monitor_check);
        // The login name whose notifications are queried; it is fixed for the life of the
        // activity.
        userLoginName = getIntent().getStringExtra("INTENT_USER_LOGIN_NAME_KEY");

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.PROGRESS_DIALOG_LOADING));
        progressDialog.setIndeterminate(true);
        // Cannot be dismissed by the user; only the request callbacks dismiss it.
        progressDialog.setCancelable(false);

        // The cast holds because the field starts as an ArrayList and is never reassigned.
        adapter = new InvitationAdapter(this, (ArrayList<KiiObject>) invitations);
        adapter.setListener(new InvitationAdapter.InvitationListener() {
            @Override
            public void onAccept(KiiObject invitation) {
                respondToInvitation(invitation, "accept");
            }

            @Override
            public void onDecline(KiiObject invitation) {
                respondToInvitation(invitation, "decline");
            }
        });
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerView.setAdapter(adapter);
    }

    /**
     * Writes response ("accept" or "decline") into the invitation's "state" field through its URI;
     * the call runs on the io scheduler and the callbacks run on the main thread, where they touch
     * the dialog.
     */
    private void respondToInvitation(KiiObject invitation, String response) {
        progressDialog.show();
        subscriptions.add(KiiRepository.INSTANCE.updateObjectFromUri(invitation.toUri(), false, "state", response)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {

                    void handleResponse(KiiObject invitation) {

                    }

                    @Override
                    public void onNext(Object o) {
                        handleResponse((KiiObject)o);
                    }

                    // A successful update triggers a full reload, so the answered invitation
                    // leaves the list; on error only the dialog is dismissed and the list stays as
                    // it was.
                    @Override
                    public void onCompleted() {
                        progressDialog.dismiss();
                        loadInvitations();
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                    }
                }));
    }

    /**
     * Runs after onCreate and every time the activity returns to the foreground, so the list is
     * refreshed on each visit.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadInvitations();
    }

    private void loadInvitations() {
        progressDialog.show();
        subscriptions.add(

                // Fetch user by user name
                KiiRepository.INSTANCE.fetchUserByName(userLoginName)

                        // User -> Observable<KiiModel>
                        .flatMap(new Func1<Object, Observable<KiiModel>>() {

                            // Selects only notifications whose notificationType is "monitor" and
                            // whose state is still "pending", from the fetched user's
                            // "myNotification" bucket.
                            Observable<KiiModel> queryInvitations(User user) {
                                com.brivelor.cloud.query.Query2 query = new com.brivelor.cloud.query.Query2(com.brivelor.cloud.query.Clause.and(
                                        com.brivelor.cloud.query.Clause.equalTo("notificationType", "monitor"),
                                        com.brivelor.cloud.query.Clause.equalTo("state", "pending")));
                                return KiiRepository.INSTANCE.queryUserObjects(user, "myNotification", query);
                            }

                            @Override
                            public Observable<KiiModel> call(Object o) {
                                return queryInvitations((User)o);
                            }
                        })

                        .flatMap(new Func1<Object, Observable<List<KiiObject>>>() {

                            // Wraps the model's object list in a one-item Observable, so the
                            // subscriber receives the whole list in a single onNext.
                            Observable<List<KiiObject>> toTasks(KiiModel model) {
                                return Observable.just(model.getObjects());
                            }

                            @Override
                            public Observable<List<KiiObject>> call(Object o) {
                                return toTasks((KiiModel)o);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber() {

                            // Replaces the contents in place so the adapter, which holds this same
                            // list, sees the new rows.
                            void updateInvitations(List<KiiObject> tasks) {
                                invitations.clear();
                                invitations.addAll(tasks);
                            }

                            @Override
                            public void onNext(Object o) {
                                updateInvitations((List<KiiObject>)o);
                            }

                            // The adapter is notified once, after the list has been refilled; on
                            // error only the dialog is dismissed.
                            @Override
                            public void onCompleted() {
                                progressDialog.dismiss();
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onError(Throwable e) {
                                progressDialog.dismiss();

                            }
                        })

        );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends any request still running so its callbacks no longer touch this activity's views.
        subscriptions.unsubscribe();
    }
}
