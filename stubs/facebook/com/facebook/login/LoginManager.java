/*
 * Stand-in for the Facebook SDK's LoginManager. No Facebook login screen exists here: a login
 * returns to the activity's onActivityResult, on the main thread, with the account set on
 * FacebookSdk (which becomes the current token), or cancelled when none is set.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

public class LoginManager {

    private static final int LOGIN_REQUEST_CODE = 64206;
    private static LoginManager instance;

    private AccessToken pendingToken;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                AccessToken token = pendingToken;
                pendingToken = null;
                if (resultCode == Activity.RESULT_OK && token != null) {
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
    }

    /**
     * The permissions are ignored here, whereas the SDK shows its login screen to ask for them and
     * rejects publish permissions.
     */
    public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
        pendingToken = FacebookSdk.getAccountToken();
        final int resultCode = pendingToken != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The result reaches the activity with null data, and onError is never called
                    // here.
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(activity, LOGIN_REQUEST_CODE, resultCode, null);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new FacebookException(e.getCause().toString());
                } catch (ReflectiveOperationException e) {
                    throw new FacebookException(e.toString());
                }
            }
        });
    }

    /**
     * The SDK also clears the current profile, which this stub does not have.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
