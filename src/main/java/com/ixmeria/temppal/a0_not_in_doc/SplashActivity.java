package com.ixmeria.temppal.a0_not_in_doc;

import android.content.Intent;
import android.os.Bundle;

import com.ixmeria.temppal.MyApp;
import com.ixmeria.temppal.a1_reader_account_dashboard.ReaderAccountDashboardActivity;
import com.ixmeria.temppal.activity.BaseActivity;
import com.ixmeria.temppal.gcm.RegistrationIntentService;
import com.ixmeria.temppal.model.SignUpUserInfo;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.service.KiiRepository;

import java.util.UUID;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * The launcher. This reader (the phone) has its own cloud account, which the monitored users'
 * groups and topics are shared with: the first start registers it and stores its id and token,
 * later starts log in with the stored token. Then the push token is registered, and the quick
 * start guide opens unless it was skipped, else the dashboard.
 */
public class SplashActivity extends BaseActivity {
    @Inject
    AppPreferences prefs;
    private Subscription subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApp.getAppComponent().inject(this);

        subscription = readerAccount()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object user) {
                        startService(new Intent(SplashActivity.this, RegistrationIntentService.class));
                        next();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Without the cloud the local screens still work.
                        next();
                    }
                });
    }

    private Observable<?> readerAccount() {
        if (!prefs.getReaderUserId().isEmpty()) {
            return KiiRepository.INSTANCE.fetchUser(prefs.getReaderUserToken());
        }
        final SignUpUserInfo reader = new SignUpUserInfo();
        reader.setUserId("reader" + UUID.randomUUID().toString().replace("-", ""));
        reader.setPassword(UUID.randomUUID().toString());
        return KiiRepository.INSTANCE.registerUser(reader)
                .flatMap(new Func1<SignUpUserInfo, Observable<?>>() {
                    @Override
                    public Observable<?> call(SignUpUserInfo info) {
                        return KiiRepository.INSTANCE.login(info.getUserId(), info.getPassword())
                                .map(new Func1<com.brivelor.cloud.core.User, Object>() {
                                    @Override
                                    public Object call(com.brivelor.cloud.core.User user) {
                                        prefs.setReaderUserId(user.getID());
                                        prefs.setReaderUserToken(user.getAccessToken());
                                        return user;
                                    }
                                });
                    }
                });
    }

    private void next() {
        startActivity(new Intent(this, prefs.getSkipQuickStart() ? ReaderAccountDashboardActivity.class : QuickStartActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        subscription.unsubscribe();
        super.onDestroy();
    }
}
