package com.ixmeria.temppal.a2_login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.e_2;
import com.facebook.g;
import com.facebook.i;
import com.facebook.login.m;
import com.facebook.login.o;
import com.google.gson.Gson;
import com.ixmeria.temppal.MyApp;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.activity.BaseActivity;
import com.ixmeria.temppal.event.DateFormatCache;
import com.ixmeria.temppal.model.KiiModel;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.KiiRepository;
import com.ixmeria.temppal.service.RealmDataStore;
import com.brivelor.cloud.core.aa;
import com.brivelor.cloud.core.ab;
import com.brivelor.cloud.core.ag;
import com.brivelor.cloud.c.c.d_2;
import com.brivelor.cloud.social.c_2;
import com.brivelor.cloud.core.g_2;
import com.brivelor.cloud.core.p;
import com.brivelor.cloud.core.r;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.j;
import rx.k;
import rx.schedulers.Schedulers;

public class LoginActivity extends BaseActivity {
    private e_2 callbackManager;
    private m facebookLoginManager;
    private LoginCredentials credentials;
    private rx.h.b_2 subscriptions = new rx.h.b_2();
    /**
     * This flag is written by the status combiners and read by the subscribers. Each login flow
     * resets it to false first.
     */
    private boolean isLoggedInElsewhere;

    @Inject
    AppPreferences userSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Injection must run before userSession is read by any login chain.
        MyApp.getAppComponent().inject(this);

        progressDialog.setMessage(getString(R.string.LOGIN_DIALOG_LOGIN_MESSAGE));

        credentials = new LoginCredentials();

        Button signUpBtn = (Button) findViewById(R.id.sign_up_button);
        Button loginBtn = (Button) findViewById(R.id.login_button);
        Button fbLoginBtn = (Button) findViewById(R.id.fb_login_button);
        EditText userEt = (EditText) findViewById(R.id.login_account_editText);
        EditText pwEt = (EditText) findViewById(R.id.login_password_editText);
        ImageButton closeBtn = (ImageButton) findViewById(R.id.close_login_img_button);

        com.b.a.c.b_2.b(userEt).a(new rx.c.b_2<CharSequence>() {
            public void call(CharSequence text) {
                setUserIdFromText(text);
            }

            public void setUserIdFromText(CharSequence text) {
                // The user id is lowercased on every edit, so the duplicate lookup and the login
                // both see the same form of the name whatever case is typed. The password is kept
                // exactly as typed.
                credentials.userId = String.valueOf(text).toLowerCase();
            }
        });

        com.b.a.c.b_2.b(pwEt).a(new rx.c.b_2<CharSequence>() {
            public void call(CharSequence text) {
                setPasswordFromText(text);
            }

            public void setPasswordFromText(CharSequence text) {
                credentials.password = String.valueOf(text);
            }
        });

        // The sign-up, login, forget-password and close clicks are all wired through the same i(1,
        // TimeUnit.SECONDS) call before subscribing.
        com.b.a.b.a_2.ca(signUpBtn).i(1, TimeUnit.SECONDS).a(new rx.c.b_2<Void>() {
            public void call(Void aVoid) {
                onSignUpClick(aVoid);
            }

            public void onSignUpClick(Void aVoid) {
                Intent signupActivity = new Intent(LoginActivity.this, SignUpSelectionActivity.class);
                startActivity(signupActivity);
            }
        });

        com.b.a.b.a_2.ca(loginBtn).i(1, TimeUnit.SECONDS).a(new rx.c.b_2<Void>() {
            public void call(Void aVoid) {
                onLoginClick(aVoid);
            }

            public void onLoginClick(Void aVoid) {
                attemptLogin();
            }
        });

        com.b.a.b.a_2.ca(findViewById(R.id.forget_password_textview)).i(1, TimeUnit.SECONDS).a(new rx.c.b_2<Void>() {
            public void call(Void aVoid) {
                onForgetPasswordClick(aVoid);
            }

            public void onForgetPasswordClick(Void aVoid) {
                showResetPasswordDialog();
            }
        });

        com.b.a.b.a_2.ca(closeBtn).i(1, TimeUnit.SECONDS).a(new rx.c.b_2<Void>() {
            public void call(Void aVoid) {
                onCloseClick(aVoid);
            }

            public void onCloseClick(Void aVoid) {
                // This calls BaseActivity's onBackPressed directly.
                LoginActivity.super.onBackPressed();
            }
        });

        pwEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false lets the keyboard's default action go ahead. The toast is only a
                // hint when DONE is pressed with an empty password.
                if (actionId == EditorInfo.IME_ACTION_DONE && v.length() == 0)
                    Toast.makeText(getApplicationContext(), R.string.LOGIN_TEXTFIELD_EMPTY_MESSAGE, Toast.LENGTH_LONG).show();
                return false;
            }
        });

        callbackManager = e_2.a_2.mM();
        facebookLoginManager = m.qY();
        facebookLoginManager.a(callbackManager, new g() {
            public void al(Object o) {
                handleFacebookResult((o) o);
            }

            public void handleFacebookResult(o loginResult) {
                // Only a result whose nr() is non-null leads to the Kii sign-in. The token is read
                // again from com.facebook.a_2.mq().
                if (loginResult.nr() != null) {
                    loginWithFacebookToken(com.facebook.a_2.mq().mr());
                }
            }

            @Override
            public void onCancel() {
                Log.d(LoginActivity.class.getSimpleName(), ">>> Facebook onCancel");
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.LOGIN_CANCEL, Toast.LENGTH_LONG).show();
            }

            @Override
            public void b(i e) {
                Log.e(LoginActivity.class.getSimpleName(), ">>> Facebook onError:" + e.toString());
                Toast.makeText(getApplicationContext(), R.string.FACEBOOK_LOGIN_FAIL, Toast.LENGTH_LONG).show();
            }
        });

        fbLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.show();
                // When com.facebook.a_2.mq() is non-null, its mr() value is used directly and no
                // login screen is opened. Otherwise "public_profile" and "email" are requested,
                // and the outcome comes back through onActivityResult.
                if (com.facebook.a_2.mq() != null) {
                    loginWithFacebookToken(com.facebook.a_2.mq().mr());
                } else {
                    facebookLoginManager.a(LoginActivity.this, Arrays.asList("public_profile", "email"));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing stops the chains added to subscriptions, so their callbacks no longer
        // reach the dialog or toasts of a destroyed activity.
        subscriptions.unsubscribe();
        if (facebookLoginManager != null && com.facebook.a_2.mq() != null) {
            facebookLoginManager.qZ();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook callback registered in onCreate fires only if the activity result is
        // forwarded to callbackManager here.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void attemptLogin() {
        // The empty check comes before the local lookup and before any network call.
        if (credentials.userId.equals("") || credentials.password.equals("")) {
            Toast.makeText(getApplicationContext(), R.string.LOGIN_TEXTFIELD_EMPTY_MESSAGE, Toast.LENGTH_LONG).show();

        } else if (RealmDataStore.INSTANCE.getUserByLoginName(credentials.userId) != null) {
            Toast.makeText(getApplicationContext(), R.string.LOGIN_ALREADY_IN_DASHBOARD, Toast.LENGTH_LONG).show();
        } else {
            subscriptions.add(loginWithPassword());
        }
    }

    private void loginWithFacebookToken(String accessToken) {
        c_2 signInService = g_2.a(c_2.a_2.SOCIALNETWORK_CONNECTOR);

        Bundle extra = new Bundle();
        // The keys "provider" and "accessToken" are the extras passed to signInService.b for a
        // Facebook sign-in.
        extra.putParcelable("provider", com.brivelor.cloud.c.g.a.a_2.a_3.FACEBOOK);
        extra.putString("accessToken", accessToken);

        signInService.b(null, extra, new com.brivelor.cloud.c.a.b_2() {
            @Override
            public void a(c_2.a_2 provider, ab user, Exception e) {
                super.a(provider, user, e);
                if (e != null) {
                    Toast.makeText(getApplicationContext(), R.string.LOGIN_ERROR, Toast.LENGTH_LONG).show();
                    facebookLoginManager.qZ();
                } else if (user != null && user.has("birthday")) {
                    // This is the same duplicate guard as attemptLogin, but it is keyed on the
                    // returned username.
                    if (RealmDataStore.INSTANCE.getUserByLoginName(user.getUsername()) != null) {
                        facebookLoginManager.qZ();
                        Toast.makeText(getApplicationContext(), R.string.LOGIN_ALREADY_IN_DASHBOARD, Toast.LENGTH_LONG).show();
                    } else {
                        subscriptions.add(loginWithKiiUser(user));
                        facebookLoginManager.qZ();
                    }
                } else {
                    KiiRepository.INSTANCE
                            .deleteUser(user)
                            .c(Schedulers.io())
                            .b(rx.a.b.a_2.abk())
                            .b(new j<Void>() {
                                public void onDeleted(Void aVoid) {
                                }

                                @Override
                                public void onNext(Void aVoid) {
                                    onDeleted(aVoid);
                                }

                                @Override
                                public void onCompleted() {
                                    progressDialog.dismiss();
                                    Toast.makeText(getApplicationContext(), R.string.ACCOUNT_NOT_EXISTED, Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    e.printStackTrace();
                                    progressDialog.dismiss();
                                }
                            });
                    // facebookLoginManager.qZ() is called on every branch of this callback. Here
                    // it runs right away, without waiting for the delete to finish.
                    facebookLoginManager.qZ();
                }
            }
        });
    }

    /**
     * This flow does not show the progress dialog itself. The Facebook button has already shown it
     * before any token is used.
     */
    private k loginWithKiiUser(ab user) {
        // The shared flag is reset before each check. The combiner below sets it before the
        // subscriber reads it.
        isLoggedInElsewhere = false;
        return rx.d_2.a(
                rx.d_2.bz(user),
                KiiRepository.INSTANCE.fetchLoginStatus(user), new rx.c.f<ab, Boolean, ab>() {
                    @Override
                    public ab o(ab user, Boolean isLoggedIn) {
                        return mergeUser(user, isLoggedIn);
                    }

                    public ab mergeUser(ab user, Boolean isLoggedIn) {
                        // The status result is written into the field and not carried in the
                        // emitted value. Both login flows rely on this.
                        isLoggedInElsewhere = isLoggedIn;
                        return user;
                    }
                })
                .c(Schedulers.io())
                .b(rx.a.b.a_2.abk())
                .b(new j<ab>() {
                    @Override
                    public void onCompleted() {
                    }

                    public void handleLoggedInUser(ab user) {
                        String readerUserId = "";
                        try {
                            readerUserId = user.getString("readerUserId");
                        } catch (d_2 e) {
                            //ignore
                        }
                        // The already-logged-in dialog appears only when all three hold: the
                        // account stores a non-empty readerUserId, that id is not this device's
                        // reader id, and the status check reported true. A missing field leaves
                        // the id empty, so login goes ahead.
                        if (!readerUserId.equals("") && !readerUserId.equals(userSession.getReaderUserId()) && isLoggedInElsewhere) {
                            progressDialog.dismiss();
                            showAlreadyLoginDialog(user);
                        } else {
                            subscriptions.add(completeLogin(user));
                        }
                    }

                    @Override
                    public void onNext(ab user) {
                        handleLoggedInUser(user);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                        Log.e("LOGIN RX Subscriber:", e.getMessage());
                    }
                });
    }

    private k loginWithPassword() {
        // The flag is reset here because loginWithKiiUser writes the same field.
        isLoggedInElsewhere = false;
        progressDialog.show();
        // valueObservable wraps the live credentials object rather than a copy of its fields. The
        // login therefore uses whatever the text watchers hold when the chain runs.
        return credentials.valueObservable()
                .d(new rx.c.e_2<LoginCredentials, rx.d_2<ab>>() {
                    @Override
                    public rx.d_2<ab> call(final LoginCredentials loginCredentials) {
                        return loginWithCredentials(loginCredentials);
                    }

                    public rx.d_2<ab> loginWithCredentials(final LoginCredentials loginCredentials) {
                        return KiiRepository.INSTANCE.login(loginCredentials.userId, loginCredentials.password);
                    }
                })
                .d(new rx.c.e_2<ab, rx.d_2<ab>>() {
                    @Override
                    public rx.d_2<ab> call(final ab user) {
                        return fetchLoginStatusAndMerge(user);
                    }

                    public rx.d_2<ab> fetchLoginStatusAndMerge(final ab user) {
                        return rx.d_2.a(
                                rx.d_2.bz(user),
                                KiiRepository.INSTANCE.fetchLoginStatus(user), new rx.c.f<ab, Boolean, ab>() {
                                    @Override
                                    public ab o(ab user, Boolean isLoggedIn) {
                                        return mergeUser(user, isLoggedIn);
                                    }

                                    public ab mergeUser(ab user, Boolean isLoggedIn) {
                                        isLoggedInElsewhere = isLoggedIn;
                                        return user;
                                    }
                                });
                    }
                })
                .c(Schedulers.io())
                .b(rx.a.b.a_2.abk())
                .b(new j<ab>() {
                    public void onCompleted() {
                    }

                    public void handleLoggedInUser(ab user) {
                        String readerUserId = "";
                        try {
                            readerUserId = user.getString("readerUserId");
                        } catch (d_2 e) {
                            //ignore
                        }
                        if (!readerUserId.equals("") && !readerUserId.equals(userSession.getReaderUserId()) && isLoggedInElsewhere) {
                            progressDialog.dismiss();
                            showAlreadyLoginDialog(user);
                        } else {
                            subscriptions.add(completeLogin(user));
                        }
                    }

                    @Override
                    public void onNext(ab user) {
                        handleLoggedInUser(user);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                        Log.e("LOGIN RX Subscriber:", e.getMessage());
                    }
                });
    }

    private k completeLogin(final ab user) {
        ag userFields = new ag();
        // This device's reader id is written onto the account. A later login from another reader
        // compares against this value in handleLoggedInUser.
        userFields.set("readerUserId", userSession.getReaderUserId());
        return loadLoginData(user)
                .a(KiiRepository.INSTANCE.updateUser(user, userFields), new rx.c.f<LoginResult, ab, LoginResult>() {
                    @Override
                    public LoginResult o(LoginResult loginResult, ab user1) {
                        return keepLoginResult(loginResult, user1);
                    }

                    public LoginResult keepLoginResult(LoginResult loginResult, ab user1) {
                        return loginResult;
                    }
                })
                .d(new rx.c.e_2<LoginResult, rx.d_2<LoginResult>>() {
                    @Override
                    public rx.d_2<LoginResult> call(final LoginResult loginResult) {
                        return saveKiiGroup(loginResult);
                    }

                    public rx.d_2<LoginResult> saveKiiGroup(final LoginResult loginResult) {
                        return KiiRepository.INSTANCE.fetchGroupMembers(loginResult.getKiiGroup())
                                .e(new rx.c.e_2<List<ab>, rx.d_2<p>>() {
                                    @Override
                                    public rx.d_2<p> call(final List<ab> groupMembers) {
                                        return attachReaderToGroup(groupMembers);
                                    }

                                    public rx.d_2<p> attachReaderToGroup(final List<ab> groupMembers) {
                                        p group = loginResult.getKiiGroup();
                                        // This reads the readerUserId stored on the account, not
                                        // this device's id. Unlike handleLoggedInUser, it does not
                                        // catch d_2, so a missing field ends the chain through
                                        // onError.
                                        String currentReaderId = user.getString("readerUserId");
                                        // Group members whose ID equals the stored reader id are
                                        // passed to group.y. The current reader is then passed to
                                        // group.x before the group is saved.
                                        for (ab member : groupMembers) {
                                            if (member.getID() != null && member.getID().equals(currentReaderId)) {
                                                group.y(member);
                                            }
                                        }

                                        group.x(ab.eP(userSession.getReaderUserId()));
                                        return KiiRepository.INSTANCE.saveGroup(group);
                                    }
                                }).d(new rx.c.e_2<rx.d_2<p>, rx.d_2<LoginResult>>() {
                                    @Override
                                    public rx.d_2<LoginResult> call(rx.d_2<p> kiiGroupObservable) {
                                        return returnLoginResult(kiiGroupObservable);
                                    }

                                    // The saved group that comes back is not used. The original
                                    // loginResult, built in loadGroup, is what moves on.
                                    public rx.d_2<LoginResult> returnLoginResult(rx.d_2<p> kiiGroupObservable) {
                                        return rx.d_2.bz(loginResult);
                                    }
                                });
                    }
                })
                .c(Schedulers.io())
                .b(rx.a.b.a_2.abk())
                .b(new j<LoginResult>() {
                    public void handleLoginResult(LoginResult loginResult) {
                        // With no user, nothing is stored and no result is set. onCompleted still
                        // goes on to addContact.
                        if (loginResult.getUser() == null) {
                            return;
                        }
                        Gson gson = new Gson();
                        RealmKiiUser realmKiiUser = gson.fromJson(loginResult.getUser().toString(), RealmKiiUser.class);
                        // The access token and group id are set after the Gson mapping, so they
                        // replace whatever the JSON gave for those fields.
                        realmKiiUser.setAccessToken(loginResult.getUser().getAccessToken());
                        realmKiiUser.setGroupId(loginResult.getKiiGroup().getID());

                        // A null or empty birthday is kept as is. A value that makes the
                        // "yyyy-MM-dd" formatter's ic call throw is replaced with today's date in
                        // the same pattern.
                        if (realmKiiUser.getBirthday() != null && !realmKiiUser.getBirthday().equals("")) {
                            try {
                                DateFormatCache.INSTANCE.getFormatter("yyyy-MM-dd").ic(realmKiiUser.getBirthday());
                            } catch (Exception e) {
                                realmKiiUser.setBirthday(DateFormatCache.INSTANCE.formatDate("yyyy-MM-dd", new Date()));
                            }
                        }

                        RealmDataStore.INSTANCE.saveUser(realmKiiUser);
                        // The result is set here, but the activity is not closed until addContact
                        // completes.
                        setResult(RESULT_OK);
                    }

                    @Override
                    public void onNext(LoginResult loginResult) {
                        handleLoginResult(loginResult);
                    }

                    @Override
                    public void onCompleted() {
                        // subscribe the reader to the user's contact topic
                        subscriptions.add(addContact(user.getUsername()));
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        Log.e("LOGIN RX Subscriber:", e.getMessage());
                        progressDialog.dismiss();
                    }
                });
    }

    private k addContact(String targetUserName) {
        // Two users are fetched: the reader, by the token in userSession, and the target account,
        // by name. The topic name must match the one loadContact creates; for username "user1" it
        // is "contact_user1".
        return rx.d_2.a(KiiRepository.INSTANCE.fetchUser(userSession.getReaderUserToken()),
                KiiRepository.INSTANCE.fetchUserByName(targetUserName),
                new rx.c.f<ab, ab, Pair<ab, ab>>() {
                    @Override
                    public Pair<ab, ab> o(ab user, ab user2) {
                        return pairUsers(user, user2);
                    }

                    public Pair<ab, ab> pairUsers(ab user, ab user2) {
                        return Pair.create(user, user2);
                    }
                })
                .d(new rx.c.e_2<Pair<ab, ab>, rx.d_2<aa>>() {
                    @Override
                    public rx.d_2<aa> call(Pair<ab, ab> pairUsers) {
                        return subscribeContact(pairUsers);
                    }

                    public rx.d_2<aa> subscribeContact(Pair<ab, ab> pairUsers) {
                        aa topic = pairUsers.second.fc("contact_" + pairUsers.second.getUsername());
                        return KiiRepository.INSTANCE.subscribeToTopic(pairUsers.first, topic);
                    }
                })
                .c(Schedulers.io())
                .b(rx.a.b.a_2.abk())
                .b(new j<aa>() {
                    @Override
                    public void onCompleted() {
                        // finish() runs only here. Any earlier error dismisses the progress dialog
                        // but leaves the login screen open, even when RESULT_OK was already set.
                        progressDialog.dismiss();
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("LOGINCompleteError:", e.getMessage());
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onNext(aa topic) {
                        onContactSubscribed(topic);
                    }

                    public void onContactSubscribed(aa topic) {
                    }
                });
    }

    /**
     * All six loaders must each emit before the combiner runs. Only loadGroup's LoginResult is
     * kept. The other values, including the nulls from loadFriend and loadFriendGroup, are
     * discarded, so those loaders matter only for their side effects.
     */
    private rx.d_2<LoginResult> loadLoginData(final ab user) {
        return rx.d_2.a(
                loadStatus(user, "loginStatus"),
                loadNotification(user, "myNotification"),
                loadFriend(user, "myFriend"),
                loadFriendGroup(user, "myFriendGroup"),
                loadGroup(user),
                loadContact(user),
                new rx.c.i<KiiModel, ab, ab, ab, LoginResult, aa, LoginResult>() {

                    @Override
                    public LoginResult a(KiiModel kiiModel, ab user, ab user2, ab user3, LoginResult loginResult, aa topic) {
                        return loginResult;
                    }
                });
    }

    private rx.d_2<KiiModel> loadStatus(final ab sender, final String bucketName) {
        return KiiRepository.INSTANCE.grantBucketAccess(sender, bucketName)
                .d(new rx.c.e_2<ab, rx.d_2<KiiModel>>() {
                    @Override
                    public rx.d_2<KiiModel> call(final ab user) {
                        return saveStatusObject(user);
                    }

                    public rx.d_2<KiiModel> saveStatusObject(final ab user) {
                        // A status object is saved in the given bucket with the field pair
                        // "status" = "true", as strings.
                        return KiiRepository.INSTANCE.saveObject(user, bucketName, true, new String[]{"status", "true"});
                    }
                });
    }

    private rx.d_2<ab> loadNotification(final ab sender, final String bucketName) {
        return KiiRepository.INSTANCE.grantBucketAccess(sender, bucketName)
                .d(new rx.c.e_2<ab, rx.d_2<KiiModel>>() {
                    @Override
                    public rx.d_2<KiiModel> call(final ab user) {
                        return queryNotifications(user);
                    }

                    public rx.d_2<KiiModel> queryNotifications(final ab user) {
                        // Only objects whose notificationType is "monitor" are selected. Each one
                        // is then deleted with the sender as owner.
                        com.brivelor.cloud.c.e.b_2 query = new com.brivelor.cloud.c.e.b_2(
                                com.brivelor.cloud.c.e.a_2.aj("notificationType", "monitor"));
                        return KiiRepository.INSTANCE.queryUserObjects(user, bucketName, query);
                    }
                })
                .d(new rx.c.e_2<KiiModel, rx.d_2<r>>() {
                    @Override
                    public rx.d_2<r> call(final KiiModel kiiModel) {
                        return toTasks(kiiModel);
                    }

                    public rx.d_2<r> toTasks(final KiiModel kiiModel) {
                        return rx.d_2.e(kiiModel.getObjects());
                    }
                }).d(new rx.c.e_2<r, rx.d_2<?>>() {
                    @Override
                    public rx.d_2<?> call(final r task) {
                        return deleteNotification(task);
                    }

                    public rx.d_2<?> deleteNotification(final r task) {
                        return KiiRepository.INSTANCE.deleteObject(sender, task);
                    }
                }).abe()
                .e(new rx.c.e_2<List<Object>, ab>() {
                    @Override
                    public ab call(List<Object> notificationTasks) {
                        return returnUser(notificationTasks);
                    }

                    // The collected delete results are dropped, and the sender is emitted in their
                    // place.
                    public ab returnUser(final List<Object> notificationTasks) {
                        return sender;
                    }
                });
    }

    private rx.d_2<ab> loadFriend(final ab user, final String bucketName) {
        return KiiRepository.INSTANCE.grantBucketAccess(user, bucketName)
                .e(new rx.c.e_2<ab, ab>() {
                    @Override
                    public ab call(ab user) {
                        return toNullUser(user);
                    }

                    // The null is ignored by the combiner in loadLoginData. Only the access grant
                    // matters.
                    public ab toNullUser(ab user) {
                        return null;
                    }
                });
    }

    private rx.d_2<ab> loadFriendGroup(final ab user, final String bucketName) {
        return KiiRepository.INSTANCE.grantBucketAccess(user, bucketName)
                .e(new rx.c.e_2<ab, ab>() {
                    @Override
                    public ab call(ab user) {
                        return toNullUser(user);
                    }

                    public ab toNullUser(ab user) {
                        return null;
                    }
                });
    }

    private rx.d_2<LoginResult> loadGroup(final ab user) {
        // The group name is derived from the username; "user1" gives "user1_TempPalGroup". The
        // group gets access to the "myTemperature" bucket, and this device's reader is passed to
        // group.x before saving.
        String groupName = user.getUsername() + "_TempPalGroup";
        return KiiRepository.INSTANCE.getOrCreateGroup(user, groupName)
                .d(new rx.c.e_2<p, rx.d_2<p>>() {
                    @Override
                    public rx.d_2<p> call(final p kiiGroup) {
                        return grantTemperatureAccess(kiiGroup);
                    }

                    public rx.d_2<p> grantTemperatureAccess(final p kiiGroup) {
                        return KiiRepository.INSTANCE.grantGroupBucketAccess(kiiGroup, "myTemperature");
                    }
                })
                .d(new rx.c.e_2<p, rx.d_2<p>>() {
                    @Override
                    public rx.d_2<p> call(final p kiiGroup) {
                        return addReaderMember(kiiGroup);
                    }

                    public rx.d_2<p> addReaderMember(final p kiiGroup) {
                        kiiGroup.x(ab.eP(userSession.getReaderUserId()));
                        return KiiRepository.INSTANCE.saveGroup(kiiGroup);
                    }
                })
                .e(new rx.c.e_2<p, LoginResult>() {
                    @Override
                    public LoginResult call(final p kiiGroup) {
                        return toLoginResult(kiiGroup);
                    }

                    public LoginResult toLoginResult(final p kiiGroup) {
                        LoginResult loginResult = new LoginResult(user);
                        loginResult.setKiiGroup(kiiGroup);
                        return loginResult;
                    }
                });
    }

    private rx.d_2<aa> loadContact(final ab user) {
        // The topic is named "contact_" plus the username, the same name addContact later
        // subscribes the reader to.
        return KiiRepository.INSTANCE.createTopic(user, "contact_" + user.getUsername());
    }

    /**
     * This holds the logged-in user and its group. kiiGroup stays null until loadGroup calls
     * setKiiGroup.
     */
    private class LoginResult {
        private ab user;
        private p kiiGroup;

        public LoginResult(ab user) {
            this.user = user;
        }

        public void setKiiGroup(p kiiGroup) {
            this.kiiGroup = kiiGroup;
        }

        public ab getUser() {
            return user;
        }

        public p getKiiGroup() {
            return kiiGroup;
        }
    }

    // Inner Classes
    private class LoginCredentials {
        String userId;
        String password;

        /**
         * Each call wraps the same LoginCredentials instance, not a snapshot of userId and
         * password.
         */
        rx.d_2<LoginCredentials> valueObservable() {
            return rx.d_2.a(new rx.c.d_2<rx.d_2<LoginCredentials>>() {
                @Override
                public rx.d_2<LoginCredentials> call() {
                    return rx.d_2.bz(LoginCredentials.this);
                }
            });
        }
    }

    /**
     * Yes dismisses nothing extra. It shows progress again and reruns completeLogin, which
     * overwrites the stored readerUserId with this device's. No only shows a toast, since the
     * progress dialog was already dismissed.
     */
    private void showAlreadyLoginDialog(final ab user) {
        final AlertDialog.Builder alertRPSGreeting = new AlertDialog.Builder(LoginActivity.this);
        alertRPSGreeting.setTitle(R.string.LOGIN_ALREADY_LOGIN_TITLE);
        alertRPSGreeting.setMessage(user.getUsername() + " " + getResources().getText(R.string.LOGIN_ALREADY_LOGIN_MESSAGE));
        alertRPSGreeting.setPositiveButton(R.string.LOGIN_ALREADY_LOGIN_YES, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                progressDialog.show();
                subscriptions.add(completeLogin(user));
            }
        });
        alertRPSGreeting.setNegativeButton(R.string.LOGIN_ALREADY_LOGIN_NO, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Toast.makeText(getApplicationContext(), R.string.LOGIN_CANCEL, Toast.LENGTH_SHORT).show();
            }
        });
        alertRPSGreeting.show();
    }

    //
    // pop out dialog view
    // User enters the account e-mail to reset the password
    private void showResetPasswordDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.LOGIN_RESET_PASSWORD_TITLE);
        builder.setMessage(R.string.LOGIN_RESET_PASSWORD_MESSAGE);

        final EditText emailEditText = new EditText(this);
        emailEditText.setHint(R.string.LOGIN_RESET_PASSWORD_HINT);
        // There is 70dp of horizontal padding on each side, converted to pixels for the device.
        emailEditText.setPadding((int) convertDpToPixel(70), 0, (int) convertDpToPixel(70), 0);
        emailEditText.setBackgroundColor(getResources().getColor(R.color.transparent));
        builder.setView(emailEditText);

        builder.setPositiveButton(R.string.LOGIN_FORGET_PASSWORD_SUBMIT, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The entered email is sent without any check, empty text included. Any failure
                // shows only the wrong-email toast.
                rx.d_2.bz(emailEditText.getText().toString())
                        .d(new rx.c.e_2<String, rx.d_2<?>>() {
                            @Override
                            public rx.d_2<?> call(String email) {
                                return sendVerificationFor(email);
                            }

                            public rx.d_2<?> sendVerificationFor(String email) {
                                return KiiRepository.INSTANCE.sendVerification(email);
                            }
                        })
                        .c(Schedulers.io())
                        .b(rx.a.b.a_2.abk())
                        .b(new j<Object>() {
                            public void onCompleted() {
                                Toast.makeText(getApplicationContext(), R.string.LOGIN_RESET_PASSWORD_CHECK_MAIL, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onNext(Object o) {
                            }

                            @Override
                            public void onError(Throwable e) {
                                Toast.makeText(getApplicationContext(), R.string.LOGIN_RESET_PASSWORD_WRONG, Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });

        builder.setNegativeButton(R.string.LOGIN_FORGET_PASSWORD_CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private float convertDpToPixel(float dp) {
        Resources resources = this.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // One dp is densityDpi/160 pixels. For example, 70dp at 480 dpi gives 70 * 3 = 210 px. The
        // int cast at the call site drops any fraction.
        float px = dp * (dm.densityDpi / 160f);
        return px;
    }
}
