/*
 * Runs the login screen, which signs a user in to the cloud backend by user name and password or
 * by a Facebook token, then prepares that account's backend data and stores the user in the local
 * Realm store. Text fields write into one shared LoginCredentials object. A password login runs
 * loginWithPassword, and a Facebook login runs loginWithFacebookToken and then loginWithKiiUser.
 * Both paths set the shared isLoggedInElsewhere flag and decide between completeLogin and a
 * confirm dialog. completeLogin runs loadLoginData, moves group membership to this device's
 * reader, saves the user, and then addContact finishes the activity. Every chain is held in one
 * CompositeSubscription that onDestroy cancels.
 */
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

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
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
import com.brivelor.cloud.core.Topic;
import com.brivelor.cloud.core.User;
import com.brivelor.cloud.core.UserFields;
import com.brivelor.cloud.core.exception.KiiJsonException;
import com.brivelor.cloud.social.SocialLogin;
import com.brivelor.cloud.core.AppConfig;
import com.brivelor.cloud.core.KiiGroup;
import com.brivelor.cloud.core.KiiObject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

public class LoginActivity extends BaseActivity {
    /**
     * Receives the Facebook login result; onActivityResult forwards to it so the callback
     * registered in onCreate can run.
     */
    private CallbackManager callbackManager;
    private LoginManager facebookLoginManager;
    private LoginCredentials credentials;
    /**
     * Holds the backend chains started here so onDestroy can cancel them all at once;
     * completeLogin and addContact also add their follow-up chains to it.
     */
    private rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();
    /**
     * Set off the main thread by the zip step in loginWithKiiUser or loginWithPassword, then read
     * on the main thread by handleLoggedInUser. Each login start resets it to false so a value
     * from an earlier attempt is not reused.
     */
    private boolean isLoggedInElsewhere;

    /**
     * Gives this device's reader id and token; it is filled by the inject call in onCreate and is
     * only read later in async callbacks and dialogs.
     */
    @Inject
    AppPreferences userSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        MyApp.getAppComponent().inject(this);

        // The same progress dialog is shown by password login, by the Facebook button and by the
        // "yes" answer in the already-logged-in dialog, so it needs only this one message.
        progressDialog.setMessage(getString(R.string.LOGIN_DIALOG_LOGIN_MESSAGE));

        credentials = new LoginCredentials();

        Button signUpBtn = (Button) findViewById(R.id.sign_up_button);
        Button loginBtn = (Button) findViewById(R.id.login_button);
        Button fbLoginBtn = (Button) findViewById(R.id.fb_login_button);
        EditText userEt = (EditText) findViewById(R.id.login_account_editText);
        EditText pwEt = (EditText) findViewById(R.id.login_password_editText);
        ImageButton closeBtn = (ImageButton) findViewById(R.id.close_login_img_button);

        // RxBinding's textChanges emits the current text as soon as it is subscribed, so
        // credentials.userId is "" rather than null before any typing, which attemptLogin relies
        // on when it calls equals.
        com.jakewharton.rxbinding.widget.RxTextView.textChanges(userEt).subscribe(new rx.functions.Action1<CharSequence>() {
            public void call(CharSequence text) {
                setUserIdFromText(text);
            }

            public void setUserIdFromText(CharSequence text) {
                // Lower-casing means "Alice" and "alice" both become "alice", for the backend
                // login and for the local Realm lookup in attemptLogin.
                credentials.userId = String.valueOf(text).toLowerCase();
            }
        });

        com.jakewharton.rxbinding.widget.RxTextView.textChanges(pwEt).subscribe(new rx.functions.Action1<CharSequence>() {
            public void call(CharSequence text) {
                setPasswordFromText(text);
            }

            public void setPasswordFromText(CharSequence text) {
                // The password keeps its case exactly as typed.
                credentials.password = String.valueOf(text);
            }
        });

        // The sign-up, login, forget-password and close clicks are all wired through the same throttleFirst(1,
        // TimeUnit.SECONDS) call before subscribing.
        com.jakewharton.rxbinding.view.RxView.clicks(signUpBtn).throttleFirst(1, TimeUnit.SECONDS).subscribe(new rx.functions.Action1<Void>() {
            public void call(Void aVoid) {
                onSignUpClick(aVoid);
            }

            public void onSignUpClick(Void aVoid) {
                // Started with startActivity, not for a result, so sign-up does not report back to
                // this screen.
                Intent signupActivity = new Intent(LoginActivity.this, SignUpSelectionActivity.class);
                startActivity(signupActivity);
            }
        });

        com.jakewharton.rxbinding.view.RxView.clicks(loginBtn).throttleFirst(1, TimeUnit.SECONDS).subscribe(new rx.functions.Action1<Void>() {
            public void call(Void aVoid) {
                onLoginClick(aVoid);
            }

            public void onLoginClick(Void aVoid) {
                attemptLogin();
            }
        });

        com.jakewharton.rxbinding.view.RxView.clicks(findViewById(R.id.forget_password_textview)).throttleFirst(1, TimeUnit.SECONDS).subscribe(new rx.functions.Action1<Void>() {
            public void call(Void aVoid) {
                onForgetPasswordClick(aVoid);
            }

            public void onForgetPasswordClick(Void aVoid) {
                showResetPasswordDialog();
            }
        });

        com.jakewharton.rxbinding.view.RxView.clicks(closeBtn).throttleFirst(1, TimeUnit.SECONDS).subscribe(new rx.functions.Action1<Void>() {
            public void call(Void aVoid) {
                onCloseClick(aVoid);
            }

            public void onCloseClick(Void aVoid) {
                // Calls the superclass back behaviour directly, which leaves this screen without
                // setting a result.
                LoginActivity.super.onBackPressed();
            }
        });

        pwEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Shows the toast only when the keyboard's Done action fires on an empty password
                // field. Returning false lets the keyboard still do its default Done handling.
                if (actionId == EditorInfo.IME_ACTION_DONE && v.length() == 0)
                    Toast.makeText(getApplicationContext(), R.string.LOGIN_TEXTFIELD_EMPTY_MESSAGE, Toast.LENGTH_LONG).show();
                return false;
            }
        });

        // The manager must be registered with the callback before the button can start a Facebook
        // login, because results come back through onActivityResult into this manager.
        callbackManager = CallbackManager.Factory.create();
        facebookLoginManager = LoginManager.getInstance();
        facebookLoginManager.registerCallback(callbackManager, new FacebookCallback() {
            public void onSuccess(Object o) {
                handleFacebookResult((com.facebook.login.LoginResult) o);
            }

            public void handleFacebookResult(com.facebook.login.LoginResult loginResult) {
                // Only a result whose getAccessToken() is non-null leads to the Kii sign-in. The token is read
                // again from com.facebook.AccessToken.getCurrentAccessToken().
                if (loginResult.getAccessToken() != null) {
                    loginWithFacebookToken(com.facebook.AccessToken.getCurrentAccessToken().getToken());
                }
            }

            @Override
            public void onCancel() {
                Log.d(LoginActivity.class.getSimpleName(), ">>> Facebook onCancel");
                // A cancelled Facebook login hides the progress dialog that the Facebook button
                // showed.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.LOGIN_CANCEL, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(FacebookException e) {
                Log.e(LoginActivity.class.getSimpleName(), ">>> Facebook onError:" + e.toString());
                Toast.makeText(getApplicationContext(), R.string.FACEBOOK_LOGIN_FAIL, Toast.LENGTH_LONG).show();
            }
        });

        fbLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before either branch, and the backend sign-in callbacks in
                // loginWithFacebookToken hide it again.
                progressDialog.show();
                // When com.facebook.AccessToken.getCurrentAccessToken() is non-null, its getToken() value is used directly and no
                // login screen is opened. Otherwise "public_profile" and "email" are requested,
                // and the outcome comes back through onActivityResult.
                if (com.facebook.AccessToken.getCurrentAccessToken() != null) {
                    loginWithFacebookToken(com.facebook.AccessToken.getCurrentAccessToken().getToken());
                } else {
                    facebookLoginManager.logInWithReadPermissions(LoginActivity.this, Arrays.asList("public_profile", "email"));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops pending backend chains from calling back into a destroyed
        // activity, for example to show toasts or call finish.
        subscriptions.unsubscribe();
        // Logs out of Facebook whenever a token is still cached, so the next visit asks for a
        // fresh login instead of reusing the old token.
        if (facebookLoginManager != null && com.facebook.AccessToken.getCurrentAccessToken() != null) {
            facebookLoginManager.logOut();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the Facebook callback's onSuccess, onCancel and onError would
        // never be called.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Chooses one of three outcomes. Empty fields give a toast. A login name already stored in the
     * local Realm store gives the "already in dashboard" toast and no backend call. Only otherwise
     * is a password login started, and it shows the progress dialog itself.
     */
    private void attemptLogin() {
        if (credentials.userId.equals("") || credentials.password.equals("")) {
            Toast.makeText(getApplicationContext(), R.string.LOGIN_TEXTFIELD_EMPTY_MESSAGE, Toast.LENGTH_LONG).show();

        } else if (RealmDataStore.INSTANCE.getUserByLoginName(credentials.userId) != null) {
            Toast.makeText(getApplicationContext(), R.string.LOGIN_ALREADY_IN_DASHBOARD, Toast.LENGTH_LONG).show();
        } else {
            subscriptions.add(loginWithPassword());
        }
    }

    private void loginWithFacebookToken(String accessToken) {
        // Sign-in goes through the backend's social connector, which takes the Facebook token,
        // rather than through the Facebook SDK.
        SocialLogin signInService = AppConfig.socialConnect(SocialLogin.SocialProvider.SOCIALNETWORK_CONNECTOR);

        Bundle extra = new Bundle();
        // The keys "provider" and "accessToken" are the extras passed to signInService.login for a
        // Facebook sign-in.
        extra.putParcelable("provider", com.brivelor.cloud.social.SocialLogin.SocialProvider.FACEBOOK);
        extra.putString("accessToken", accessToken);

        // Both success and failure reach this onError override. A non-null exception means
        // failure. A null exception with a user that has a "birthday" field is taken as an
        // existing account. Anything else is treated as an account that does not exist.
        signInService.login(null, extra, new com.brivelor.cloud.core.callback.CallbackAdapter() {
            @Override
            public void onError(SocialLogin.SocialProvider provider, User user, Exception e) {
                super.onError(provider, user, e);
                if (e != null) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), R.string.LOGIN_ERROR, Toast.LENGTH_LONG).show();
                    facebookLoginManager.logOut();
                } else if (user != null && user.has("birthday")) {
                    // Checks the local Realm store as attemptLogin does, so the same account is
                    // not stored twice.
                    if (RealmDataStore.INSTANCE.getUserByLoginName(user.getUsername()) != null) {
                        facebookLoginManager.logOut();
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), R.string.LOGIN_ALREADY_IN_DASHBOARD, Toast.LENGTH_LONG).show();
                    } else {
                        // The login continues without dismissing the progress dialog, which
                        // loginWithKiiUser and its follow-ups hide later.
                        subscriptions.add(loginWithKiiUser(user));
                        facebookLoginManager.logOut();
                    }
                } else {
                    // Deletes the backend user that this sign-in returned, then shows the "account
                    // does not exist" toast once the delete completes. If the delete fails, only
                    // the stack trace is printed and the dialog is hidden.
                    KiiRepository.INSTANCE
                            .deleteUser(user)
                            .subscribeOn(Schedulers.io())
                            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<Void>() {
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
                    // facebookLoginManager.logOut() is called on every branch of this callback. Here
                    // it runs right away, without waiting for the delete to finish.
                    facebookLoginManager.logOut();
                }
            }
        });
    }

    /**
     * Pairs the signed-in user with its backend login status. zip calls the merge function only
     * after fetchLoginStatus emits, so the flag is set before handleLoggedInUser reads it on the
     * main thread.
     */
    private Subscription loginWithKiiUser(User user) {
        isLoggedInElsewhere = false;
        return rx.Observable.zip(
                rx.Observable.just(user),
                KiiRepository.INSTANCE.fetchLoginStatus(user), new rx.functions.Func2<User, Boolean, User>() {
                    @Override
                    public User call(User user, Boolean isLoggedIn) {
                        return mergeUser(user, isLoggedIn);
                    }

                    public User mergeUser(User user, Boolean isLoggedIn) {
                        isLoggedInElsewhere = isLoggedIn;
                        return user;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {
                    }

                    // Reads the account's stored readerUserId, and a missing field leaves it as
                    // "". The confirm dialog appears only when that id is non-empty, differs from
                    // this device's reader id and the account is logged in. For example, stored
                    // "r1", local "r2" and logged in true gives the dialog. Stored "r2", or any
                    // stored id while logged out, goes straight to completeLogin.
                    public void handleLoggedInUser(User user) {
                        String readerUserId = "";
                        try {
                            readerUserId = user.getString("readerUserId");
                        } catch (KiiJsonException e) {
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
                    public void onNext(User user) {
                        handleLoggedInUser(user);
                    }

                    // Any failure in the status fetch shows the exception message, hides the
                    // dialog and leaves the user on this screen.
                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                        Log.e("LOGIN RX Subscriber:", e.getMessage());
                    }
                });
    }

    /**
     * Same flow as loginWithKiiUser, but it first logs in with the typed credentials. The progress
     * dialog is shown here because attemptLogin does not show it.
     */
    private Subscription loginWithPassword() {
        isLoggedInElsewhere = false;
        progressDialog.show();
        // valueObservable is deferred, so the credentials are read when the chain subscribes on
        // the io thread, not when this method builds it.
        return credentials.valueObservable()
                .flatMap(new rx.functions.Func1<LoginCredentials, rx.Observable<User>>() {
                    @Override
                    public rx.Observable<User> call(final LoginCredentials loginCredentials) {
                        return loginWithCredentials(loginCredentials);
                    }

                    public rx.Observable<User> loginWithCredentials(final LoginCredentials loginCredentials) {
                        return KiiRepository.INSTANCE.login(loginCredentials.userId, loginCredentials.password);
                    }
                })
                .flatMap(new rx.functions.Func1<User, rx.Observable<User>>() {
                    @Override
                    public rx.Observable<User> call(final User user) {
                        return fetchLoginStatusAndMerge(user);
                    }

                    public rx.Observable<User> fetchLoginStatusAndMerge(final User user) {
                        return rx.Observable.zip(
                                rx.Observable.just(user),
                                KiiRepository.INSTANCE.fetchLoginStatus(user), new rx.functions.Func2<User, Boolean, User>() {
                                    @Override
                                    public User call(User user, Boolean isLoggedIn) {
                                        return mergeUser(user, isLoggedIn);
                                    }

                                    // Same side effect as in loginWithKiiUser: the login status
                                    // goes into the shared field, and the user passes through
                                    // unchanged.
                                    public User mergeUser(User user, Boolean isLoggedIn) {
                                        isLoggedInElsewhere = isLoggedIn;
                                        return user;
                                    }
                                });
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<User>() {
                    public void onCompleted() {
                    }

                    // Same decision as in loginWithKiiUser: the dialog only for a non-empty stored
                    // reader id that differs from this device's and a logged-in account, otherwise
                    // completeLogin.
                    public void handleLoggedInUser(User user) {
                        String readerUserId = "";
                        try {
                            readerUserId = user.getString("readerUserId");
                        } catch (KiiJsonException e) {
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
                    public void onNext(User user) {
                        handleLoggedInUser(user);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                        // String.valueOf is used because the exception message can be null, and it
                        // turns null into "null" for the log call.
                        Log.e("LOGIN RX Subscriber:", String.valueOf(e.getMessage()));
                    }
                });
    }

    /**
     * Runs after the login checks pass, and the already-logged-in dialog can start it again for
     * the same user. The order is: load backend data and write this device's reader id, then swap
     * the previous reader for the current one in the user's group, then save the user locally,
     * then subscribe to the contact topic in onCompleted.
     */
    private Subscription completeLogin(final User user) {
        // The reader the account was on before this login; the update below writes over it.
        final String previousReaderId = user.getString("readerUserId", "");
        // Records this device's reader id on the account, which the readerUserId check in later
        // logins compares against.
        UserFields userFields = new UserFields();
        userFields.set("readerUserId", userSession.getReaderUserId());
        return loadLoginData(user)
                .zipWith(KiiRepository.INSTANCE.updateUser(user, userFields), new rx.functions.Func2<LoginResult, User, LoginResult>() {
                    @Override
                    public LoginResult call(LoginResult loginResult, User user1) {
                        return keepLoginResult(loginResult, user1);
                    }

                    public LoginResult keepLoginResult(LoginResult loginResult, User user1) {
                        return loginResult;
                    }
                })
                .flatMap(new rx.functions.Func1<LoginResult, rx.Observable<LoginResult>>() {
                    @Override
                    public rx.Observable<LoginResult> call(final LoginResult loginResult) {
                        return saveKiiGroup(loginResult);
                    }

                    public rx.Observable<LoginResult> saveKiiGroup(final LoginResult loginResult) {
                        // Fetches the group's current members so the previous reader can be found
                        // by id before the group is saved again.
                        return KiiRepository.INSTANCE.fetchGroupMembers(loginResult.getKiiGroup())
                                .flatMap(new rx.functions.Func1<List<User>, rx.Observable<KiiGroup>>() {
                                    @Override
                                    public rx.Observable<KiiGroup> call(final List<User> groupMembers) {
                                        return attachReaderToGroup(groupMembers);
                                    }

                                    public rx.Observable<KiiGroup> attachReaderToGroup(final List<User> groupMembers) {
                                        KiiGroup group = loginResult.getKiiGroup();
                                        for (User member : groupMembers) {
                                            // Removes only a member whose id equals the reader id
                                            // saved before this login. For example, previous "r1"
                                            // and current "r2" removes r1 and adds r2, which moves
                                            // the group from the other device to this one.
                                            if (member.getID() != null && member.getID().equals(previousReaderId)) {
                                                group.removeMember(member);
                                            }
                                        }

                                        // Adding the current reader again is the same step
                                        // loadGroup already did; the save that follows stores the
                                        // group with the previous reader removed.
                                        group.addMember(User.withId(userSession.getReaderUserId()));
                                        return KiiRepository.INSTANCE.saveGroup(group);
                                    }
                                }).map(new rx.functions.Func1<KiiGroup, LoginResult>() {
                                    @Override
                                    public LoginResult call(KiiGroup kiiGroup) {
                                        return returnLoginResult(kiiGroup);
                                    }

                                    public LoginResult returnLoginResult(KiiGroup kiiGroup) {
                                        return loginResult;
                                    }
                                });
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LoginResult>() {
                    public void handleLoginResult(LoginResult loginResult) {
                        // A LoginResult without a user ends the handler early, so nothing is saved
                        // and the result is not set.
                        if (loginResult.getUser() == null) {
                            return;
                        }
                        Gson gson = new Gson();
                        // The user's JSON is mapped field by field onto the Realm model. The
                        // access token and group id are then set by hand, since they come from the
                        // user object and the group rather than that JSON.
                        RealmKiiUser realmKiiUser = gson.fromJson(loginResult.getUser().toString(), RealmKiiUser.class);
                        realmKiiUser.setAccessToken(loginResult.getUser().getAccessToken());
                        realmKiiUser.setGroupId(loginResult.getKiiGroup().getID());

                        // A birthday that is present but does not parse as yyyy-MM-dd is replaced
                        // with today's date in that format. For example, "1990/05/01" fails the
                        // parse and is stored as the current date. An empty or null birthday is
                        // left as it is.
                        if (realmKiiUser.getBirthday() != null && !realmKiiUser.getBirthday().equals("")) {
                            try {
                                DateFormatCache.INSTANCE.getFormatter("yyyy-MM-dd").parseDateTime(realmKiiUser.getBirthday());
                            } catch (Exception e) {
                                realmKiiUser.setBirthday(DateFormatCache.INSTANCE.formatDate("yyyy-MM-dd", new Date()));
                            }
                        }

                        RealmDataStore.INSTANCE.saveUser(realmKiiUser);
                        // RESULT_OK is set here, but the activity closes only after addContact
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

    /**
     * Fetches two users at once: this device's reader, by its stored token, and the logged-in
     * account, by name. It then subscribes the reader to that account's topic named "contact_"
     * plus the user name, for example "contact_alice". loadContact creates the topic under the
     * same name.
     */
    private Subscription addContact(String targetUserName) {
        return rx.Observable.zip(KiiRepository.INSTANCE.fetchUser(userSession.getReaderUserToken()),
                KiiRepository.INSTANCE.fetchUserByName(targetUserName),
                new rx.functions.Func2<User, User, Pair<User, User>>() {
                    @Override
                    public Pair<User, User> call(User user, User user2) {
                        return pairUsers(user, user2);
                    }

                    public Pair<User, User> pairUsers(User user, User user2) {
                        return Pair.create(user, user2);
                    }
                })
                .flatMap(new rx.functions.Func1<Pair<User, User>, rx.Observable<Topic>>() {
                    @Override
                    public rx.Observable<Topic> call(Pair<User, User> pairUsers) {
                        return subscribeContact(pairUsers);
                    }

                    public rx.Observable<Topic> subscribeContact(Pair<User, User> pairUsers) {
                        Topic topic = pairUsers.second.topic("contact_" + pairUsers.second.getUsername());
                        return KiiRepository.INSTANCE.subscribeToTopic(pairUsers.first, topic);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Topic>() {
                    @Override
                    public void onCompleted() {
                        // This is the only place a successful login closes the screen. On error
                        // the dialog is hidden but the activity stays open.
                        progressDialog.dismiss();
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("LOGINCompleteError:", e.getMessage());
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onNext(Topic topic) {
                        onContactSubscribed(topic);
                    }

                    public void onContactSubscribed(Topic topic) {
                    }
                });
    }

    /**
     * Runs six backend preparations in parallel. Only the LoginResult from loadGroup is passed on,
     * and the other five are run for their side effects. zip needs each source to emit once, so a
     * source that completes without emitting would end the chain with no result.
     */
    private rx.Observable<LoginResult> loadLoginData(final User user) {
        return rx.Observable.zip(
                loadStatus(user, "loginStatus"),
                loadNotification(user, "myNotification"),
                loadFriend(user, "myFriend"),
                loadFriendGroup(user, "myFriendGroup"),
                loadGroup(user),
                loadContact(user),
                new rx.functions.Func6<KiiModel, User, User, User, LoginResult, Topic, LoginResult>() {

                    @Override
                    public LoginResult call(KiiModel kiiModel, User user, User user2, User user3, LoginResult loginResult, Topic topic) {
                        return loginResult;
                    }
                });
    }

    /**
     * Grants access to the "loginStatus" bucket, then saves a status object into it with "status"
     * set to "true".
     */
    private rx.Observable<KiiModel> loadStatus(final User sender, final String bucketName) {
        return KiiRepository.INSTANCE.grantBucketAccess(sender, bucketName)
                .flatMap(new rx.functions.Func1<User, rx.Observable<KiiModel>>() {
                    @Override
                    public rx.Observable<KiiModel> call(final User user) {
                        return saveStatusObject(user);
                    }

                    public rx.Observable<KiiModel> saveStatusObject(final User user) {
                        return KiiRepository.INSTANCE.saveObject(user, bucketName, true, new String[]{"status", "true"});
                    }
                });
    }

    /**
     * Grants access to the "myNotification" bucket, then deletes every object whose
     * notificationType is "monitor", one delete per object.
     */
    private rx.Observable<User> loadNotification(final User sender, final String bucketName) {
        return KiiRepository.INSTANCE.grantBucketAccess(sender, bucketName)
                .flatMap(new rx.functions.Func1<User, rx.Observable<KiiModel>>() {
                    @Override
                    public rx.Observable<KiiModel> call(final User user) {
                        return queryNotifications(user);
                    }

                    public rx.Observable<KiiModel> queryNotifications(final User user) {
                        com.brivelor.cloud.query.Query2 query = new com.brivelor.cloud.query.Query2(
                                com.brivelor.cloud.query.Clause.equalTo("notificationType", "monitor"));
                        return KiiRepository.INSTANCE.queryUserObjects(user, bucketName, query);
                    }
                })
                .flatMap(new rx.functions.Func1<KiiModel, rx.Observable<KiiObject>>() {
                    @Override
                    public rx.Observable<KiiObject> call(final KiiModel kiiModel) {
                        return toTasks(kiiModel);
                    }

                    public rx.Observable<KiiObject> toTasks(final KiiModel kiiModel) {
                        return rx.Observable.from(kiiModel.getObjects());
                    }
                }).flatMap(new rx.functions.Func1<KiiObject, rx.Observable<?>>() {
                    @Override
                    public rx.Observable<?> call(final KiiObject task) {
                        return deleteNotification(task);
                    }

                    public rx.Observable<?> deleteNotification(final KiiObject task) {
                        return KiiRepository.INSTANCE.deleteObject(sender, task);
                    }
                }).toList()
                .map(new rx.functions.Func1<List<Object>, User>() {
                    @Override
                    public User call(List<Object> notificationTasks) {
                        return returnUser(notificationTasks);
                    }

                    public User returnUser(final List<Object> notificationTasks) {
                        return sender;
                    }
                });
    }

    /**
     * Only the bucket grant matters here. The mapped value is null and is ignored by
     * loadLoginData's zip function.
     */
    private rx.Observable<User> loadFriend(final User user, final String bucketName) {
        return KiiRepository.INSTANCE.grantBucketAccess(user, bucketName)
                .map(new rx.functions.Func1<User, User>() {
                    @Override
                    public User call(User user) {
                        return toNullUser(user);
                    }

                    public User toNullUser(User user) {
                        return null;
                    }
                });
    }

    /**
     * Same as loadFriend, applied to the bucket passed in as "myFriendGroup".
     */
    private rx.Observable<User> loadFriendGroup(final User user, final String bucketName) {
        return KiiRepository.INSTANCE.grantBucketAccess(user, bucketName)
                .map(new rx.functions.Func1<User, User>() {
                    @Override
                    public User call(User user) {
                        return toNullUser(user);
                    }

                    public User toNullUser(User user) {
                        return null;
                    }
                });
    }

    /**
     * Builds the user's group name from the user name, for example "alice_TempPalGroup", and gets
     * or creates that group. It then grants the group access to the "myTemperature" bucket, adds
     * this device's reader and saves the group.
     */
    private rx.Observable<LoginResult> loadGroup(final User user) {
        String groupName = user.getUsername() + "_TempPalGroup";
        return KiiRepository.INSTANCE.getOrCreateGroup(user, groupName)
                .flatMap(new rx.functions.Func1<KiiGroup, rx.Observable<KiiGroup>>() {
                    @Override
                    public rx.Observable<KiiGroup> call(final KiiGroup kiiGroup) {
                        return grantTemperatureAccess(kiiGroup);
                    }

                    public rx.Observable<KiiGroup> grantTemperatureAccess(final KiiGroup kiiGroup) {
                        return KiiRepository.INSTANCE.grantGroupBucketAccess(kiiGroup, "myTemperature");
                    }
                })
                .flatMap(new rx.functions.Func1<KiiGroup, rx.Observable<KiiGroup>>() {
                    @Override
                    public rx.Observable<KiiGroup> call(final KiiGroup kiiGroup) {
                        return addReaderMember(kiiGroup);
                    }

                    public rx.Observable<KiiGroup> addReaderMember(final KiiGroup kiiGroup) {
                        kiiGroup.addMember(User.withId(userSession.getReaderUserId()));
                        return KiiRepository.INSTANCE.saveGroup(kiiGroup);
                    }
                })
                .map(new rx.functions.Func1<KiiGroup, LoginResult>() {
                    @Override
                    public LoginResult call(final KiiGroup kiiGroup) {
                        return toLoginResult(kiiGroup);
                    }

                    public LoginResult toLoginResult(final KiiGroup kiiGroup) {
                        // This LoginResult, holding the user and the saved group, is the only
                        // value loadLoginData passes on.
                        LoginResult loginResult = new LoginResult(user);
                        loginResult.setKiiGroup(kiiGroup);
                        return loginResult;
                    }
                });
    }

    private rx.Observable<Topic> loadContact(final User user) {
        // Creates the topic that addContact later subscribes the reader to, using the same
        // "contact_" plus user name.
        return KiiRepository.INSTANCE.createTopic(user, "contact_" + user.getUsername());
    }

    /**
     * Pairs the logged-in user with that user's group as the value carried through completeLogin.
     * kiiGroup stays null until setKiiGroup is called, which loadGroup does before emitting it.
     */
    private class LoginResult {
        private User user;
        private KiiGroup kiiGroup;

        public LoginResult(User user) {
            this.user = user;
        }

        public void setKiiGroup(KiiGroup kiiGroup) {
            this.kiiGroup = kiiGroup;
        }

        public User getUser() {
            return user;
        }

        public KiiGroup getKiiGroup() {
            return kiiGroup;
        }
    }

    // Inner Classes
    private class LoginCredentials {
        String userId;
        String password;

        rx.Observable<LoginCredentials> valueObservable() {
            // Emits this same object rather than a copy, so the chain sees whatever the fields
            // hold when it reads them.
            return rx.Observable.defer(new rx.functions.Func0<rx.Observable<LoginCredentials>>() {
                @Override
                public rx.Observable<LoginCredentials> call() {
                    return rx.Observable.just(LoginCredentials.this);
                }
            });
        }
    }

    /**
     * Hides the progress dialog before showing this one. Yes shows the progress dialog again and
     * runs completeLogin, which takes the account over for this device's reader. No only shows a
     * cancel toast, and the user stays logged out locally.
     */
    private void showAlreadyLoginDialog(final User user) {
        final AlertDialog.Builder alertRPSGreeting = new AlertDialog.Builder(LoginActivity.this);
        alertRPSGreeting.setTitle(R.string.LOGIN_ALREADY_LOGIN_TITLE);
        // The message is the user name, a space, then the localized text.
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
        emailEditText.setPadding((int) convertDpToPixel(70), 0, (int) convertDpToPixel(70), 0);
        emailEditText.setBackgroundColor(getResources().getColor(R.color.transparent));
        builder.setView(emailEditText);

        builder.setPositiveButton(R.string.LOGIN_FORGET_PASSWORD_SUBMIT, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the typed e-mail when Submit is tapped and sends it to the backend as
                // entered, with no check for an empty value.
                rx.Observable.just(emailEditText.getText().toString())
                        .flatMap(new rx.functions.Func1<String, rx.Observable<?>>() {
                            @Override
                            public rx.Observable<?> call(String email) {
                                return sendVerificationFor(email);
                            }

                            public rx.Observable<?> sendVerificationFor(String email) {
                                return KiiRepository.INSTANCE.sendVerification(email);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Object>() {
                            // Any completion shows the "check your mail" toast, and any error
                            // shows the "wrong" toast.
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

    /**
     * Uses 160 dpi as the baseline, so px = dp × densityDpi / 160. For example, 70 dp on a 480 dpi
     * screen gives 70 × 3 = 210 px, and on a 160 dpi screen it stays 70 px.
     */
    private float convertDpToPixel(float dp) {
        Resources resources = this.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        float px = dp * (dm.densityDpi / 160f);
        return px;
    }
}
