/*
 * Offers three ways off the sign-up choice screen: Facebook, email or close. A Facebook tap either
 * reuses the current access token or runs the Facebook login, whose result comes back through
 * onActivityResult to the registered callback, which then starts an email lookup and the cloud
 * social login together. The cloud login's outcome is handled only in the adapter's onError
 * override, which gets the user and the exception together. An error, or an account that already
 * has a birthday, ends in a toast and a Facebook logout; any other user is deleted and the sign-up
 * form opens with the email and token.
 */
package com.ixmeria.temppal.a2_login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.activity.BaseActivity;
import com.ixmeria.temppal.service.KiiRepository;
import com.brivelor.cloud.core.User;
import com.brivelor.cloud.social.SocialLogin;
import com.brivelor.cloud.core.AppConfig;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.schedulers.Schedulers;

public class SignUpSelectionActivity extends BaseActivity {

    /**
     * Routes activity results from the Facebook login screen to the callback registered in
     * onCreate; onActivityResult needs it to be set.
     */
    private CallbackManager callbackManager;
    private LoginManager facebookLoginManager;
    /**
     * Written only by the Graph callback on a 200 response and read when the sign-up form intent
     * is built; stays null until that callback succeeds.
     */
    private String email;

    /**
     * Creates the callback manager and registers the Facebook callback before any button can start
     * a login, then binds the three buttons. Each click stream uses throttleFirst(1, SECONDS), so
     * after one tap, further taps in the next second are dropped; a double tap at 0 ms and 300 ms
     * opens one screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_up_selection);

        callbackManager = CallbackManager.Factory.create();

        facebookLoginManager = LoginManager.getInstance();

        facebookLoginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                onLoginResult(loginResult);
            }

            // Not part of FacebookCallback; a helper inside the anonymous class, called only from
            // onSuccess.
            public void onLoginResult(LoginResult loginResult) {
                // The null check uses the login result's token, but both calls below read the
                // SDK's current token. The email request is asynchronous, and loginWithFacebook
                // starts without waiting for it.
                if (loginResult.getAccessToken() != null) {
                    fetchFacebookEmail(AccessToken.getCurrentAccessToken());
                    loginWithFacebook(AccessToken.getCurrentAccessToken().getToken());
                }
            }

            @Override
            public void onCancel() {
                // Only logs, so the user stays on this screen with no toast.
                Log.d(SignUpSelectionActivity.class.getSimpleName(), ">>> Facebook onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                Log.d(SignUpSelectionActivity.class.getSimpleName(), ">>> Facebook onError:" + error.toString());
                Toast.makeText(getApplicationContext(), R.string.FACEBOOK_LOGIN_FAIL, Toast.LENGTH_LONG).show();
            }
        });

        /* Facebook Button **/
        com.jakewharton.rxbinding.view.RxView.clicks((Button) findViewById(R.id.sign_up_with_fb_button))
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe(new rx.functions.Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        // An existing token skips the Facebook dialog and goes straight to the
                        // cloud login. Otherwise the dialog asks for the public_profile and email
                        // read permissions, and its result arrives through onActivityResult. Only
                        // the dialog path fetches the email, through onLoginResult.
                        if (AccessToken.getCurrentAccessToken() != null) {
                            loginWithFacebook(AccessToken.getCurrentAccessToken().getToken());
                        } else {
                            facebookLoginManager.logInWithReadPermissions(SignUpSelectionActivity.this, Arrays.asList("public_profile", "email"));
                        }
                    }
                });

        /* Email Button **/
        com.jakewharton.rxbinding.view.RxView.clicks(findViewById(R.id.sign_up_with_email_button))
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe(new rx.functions.Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        // Plain email sign-up: the form opens with no extras, and finishing
                        // removes this screen from the back stack.
                        Intent intent = new Intent(SignUpSelectionActivity.this, SignUpActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });

        /* X Button **/
        com.jakewharton.rxbinding.view.RxView.clicks(findViewById(R.id.cross_img_button))
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe(new rx.functions.Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        // Calls BaseActivity's onBackPressed directly, bypassing any onBackPressed
                        // override in this class.
                        SignUpSelectionActivity.super.onBackPressed();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Logging out on the way out clears the SDK's current token, so on the next visit the
        // Facebook tap shows the dialog instead of reusing the old token.
        if (facebookLoginManager != null && AccessToken.getCurrentAccessToken() != null)
            facebookLoginManager.logOut();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the login result never reaches the FacebookCallback registered
        // in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the Graph "me" request for the email field only and returns at once; the callback fills
     * the email field later.
     */
    private void fetchFacebookEmail(AccessToken token) {

        GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                try {
                    // Only an HTTP 200 response is read. An IOException from the status query, or
                    // a JSONException when the profile has no email field, is printed and leaves
                    // email unchanged.
                    if (response.getConnection().getResponseCode() == 200) {
                        email = object.getString("email");
                        Log.d(SignUpSelectionActivity.class.getSimpleName(), ">>> Facebook email  : " + email);
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * accessToken is final so the deleteUser subscriber inside the anonymous classes can put it in
     * the form intent.
     */
    private void loginWithFacebook(final String accessToken) {
        SocialLogin socialLogin = AppConfig.socialConnect(SocialLogin.SocialProvider.SOCIALNETWORK_CONNECTOR);

        // This bundle is the login request itself, carrying the provider and the Facebook token to
        // socialLogin.login.
        Bundle errorCallBack = new Bundle();
        errorCallBack.putParcelable("provider", com.brivelor.cloud.social.SocialLogin.SocialProvider.FACEBOOK);
        errorCallBack.putString("accessToken", accessToken);

        // The first argument is null; every outcome, including a found user, is handled in the
        // onError override below.
        socialLogin.login(null, errorCallBack, new com.brivelor.cloud.core.callback.CallbackAdapter() {

            @Override
            public void onError(SocialLogin.SocialProvider provider, User user, Exception exception) {
                super.onError(provider, user, exception);
                // The exception is checked first, so user is read only when no exception came with
                // it.
                if (exception != null) {
                    Toast.makeText(getApplicationContext(), R.string.LOGIN_ERROR, Toast.LENGTH_LONG).show();
                    // Each failure path logs out of Facebook, which clears the current token, so
                    // the next tap shows the Facebook dialog again.
                    facebookLoginManager.logOut();

                } else if (user.has("birthday")) {
                    // A user that already has a birthday has finished sign-up before
                    Toast.makeText(getApplicationContext(), R.string.ACCOUNT_ALREADY_EXISTED, Toast.LENGTH_LONG).show();
                    facebookLoginManager.logOut();

                } else {

                    // The form opens only after deleteUser completes, with the Facebook email and
                    // token as extras. If it fails, an error is shown, the Facebook session is
                    // logged out and the user stays on this screen.
                    KiiRepository.INSTANCE.deleteUser(user)
                            .subscribeOn(Schedulers.io())
                            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<Void>() {
                                @Override
                                public void onCompleted() {

                                    // observeOn puts this callback on the main thread, where the
                                    // intent is started and the activity finished.
                                    Intent intent = new Intent(SignUpSelectionActivity.this, SignUpActivity.class);
                                    // email may still be null if the Graph callback has not run or
                                    // did not get a 200; the token-reuse path does not fetch it at
                                    // all.
                                    intent.putExtra(Intent.EXTRA_EMAIL, email);
                                    intent.putExtra("facebook_accesstoken_string", accessToken);
                                    startActivity(intent);
                                    finish();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    e.printStackTrace();
                                    Toast.makeText(getApplicationContext(), R.string.LOGIN_ERROR, Toast.LENGTH_LONG).show();
                                    facebookLoginManager.logOut();
                                }

                                // deleteUser's stream carries Void, so only completion or error
                                // matters here.
                                @Override
                                public void onNext(Void aVoid) {
                                }
                            });
                }
            }
        });
    }
}
