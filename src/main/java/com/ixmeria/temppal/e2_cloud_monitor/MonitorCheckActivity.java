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
import com.brivelor.cloud.core.ab;
import com.brivelor.cloud.core.r;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.d_2;
import rx.functions.Func1;
import rx.j;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Lists pending monitor invitations for the user whose login name arrives in the intent, and lets
 * each one be accepted or declined.
 */
public class MonitorCheckActivity extends BaseActivity {

    private MonitorInvitationBinding binding;

    private String userLoginName;

    private ProgressDialog progressDialog;

    private InvitationAdapter adapter;

    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Shared by reference with the adapter and only ever cleared and refilled in place, so the
     * adapter keeps seeing the same list. The ArrayList cast when the adapter is built relies on
     * it staying an ArrayList.
     */
    private List<r> invitations = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_monitor_check);
        userLoginName = getIntent().getStringExtra("INTENT_USER_LOGIN_NAME_KEY");

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.PROGRESS_DIALOG_LOADING));
        progressDialog.setIndeterminate(true);
        // The user cannot cancel the dialog, so every request below must dismiss it in both
        // onCompleted and onError or the screen stays blocked.
        progressDialog.setCancelable(false);

        adapter = new InvitationAdapter(this, (ArrayList<r>) invitations);
        adapter.setListener(new InvitationAdapter.InvitationListener() {
            @Override
            public void onAccept(r invitation) {
                respondToInvitation(invitation, "accept");
            }

            @Override
            public void onDecline(r invitation) {
                respondToInvitation(invitation, "decline");
            }
        });
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerView.setAdapter(adapter);
    }

    /**
     * Writes the chosen response into the invitation's "state" field and reloads the list once the
     * write completes. On error only the dialog is dismissed and the list is left as it was.
     */
    private void respondToInvitation(r invitation, String response) {
        progressDialog.show();
        KiiRepository.INSTANCE.updateObjectFromUri(invitation.toUri(), false, "state", response)
                .c(Schedulers.io())
                .b(AndroidSchedulers.mainThread())
                .b(new j() {

                    void handleResponse(r invitation) {

                    }

                    @Override
                    public void onNext(Object o) {
                        handleResponse((r)o);
                    }

                    @Override
                    public void onCompleted() {
                        progressDialog.dismiss();
                        loadInvitations();
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads on every resume, not only on create, so the list is fetched again each time the
        // screen returns to the foreground.
        loadInvitations();
    }

    private void loadInvitations() {
        progressDialog.show();
        subscriptions.add(

                // Fetch user by user name
                KiiRepository.INSTANCE.fetchUserByName(userLoginName)

                        // User -> Observable<KiiModel>
                        .d(new Func1<Object, d_2<KiiModel>>() {

                            d_2<KiiModel> queryInvitations(ab user) {
                                // The query names notificationType "monitor" and state "pending".
                                // respondToInvitation changes that same state field.
                                com.brivelor.cloud.c.e.b_2 query = new com.brivelor.cloud.c.e.b_2(com.brivelor.cloud.c.e.a_2.b(
                                        com.brivelor.cloud.c.e.a_2.aj("notificationType", "monitor"),
                                        com.brivelor.cloud.c.e.a_2.aj("state", "pending")));
                                return KiiRepository.INSTANCE.queryUserObjects(user, "myNotification", query);
                            }

                            @Override
                            public d_2<KiiModel> call(Object o) {
                                return queryInvitations((ab)o);
                            }
                        })

                        .d(new Func1<Object, d_2<List<r>>>() {

                            d_2<List<r>> toTasks(KiiModel model) {
                                return d_2.bz(model.getObjects());
                            }

                            @Override
                            public d_2<List<r>> call(Object o) {
                                return toTasks((KiiModel)o);
                            }
                        })
                        .c(Schedulers.io())
                        .b(AndroidSchedulers.mainThread())
                        .b(new j() {

                            void updateInvitations(List<r> tasks) {
                                // Refilled in place rather than reassigned, because the adapter
                                // holds this same list object.
                                invitations.clear();
                                invitations.addAll(tasks);
                            }

                            @Override
                            public void onNext(Object o) {
                                updateInvitations((List<r>)o);
                            }

                            @Override
                            public void onCompleted() {
                                progressDialog.dismiss();
                                // The adapter is notified only after the stream completes. onError
                                // dismisses the dialog but leaves the shown rows unchanged.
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
        // Ends any load still running so its callbacks no longer touch this activity's views.
        subscriptions.unsubscribe();
    }
}
