/*
 * Stand-in for ReactiveNetwork (com.github.pwittchen.reactivenetwork.library), which is not
 * served here: emits the ConnectivityManager's current state on subscription, then the state
 * after each CONNECTIVITY_ACTION broadcast, until unsubscribed.
 */
package com.github.pwittchen.reactivenetwork.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

public class ReactiveNetwork {

    public static Observable<Connectivity> observeNetworkConnectivity(final Context context) {
        return Observable.create(new Observable.OnSubscribe<Connectivity>() {
            @Override
            public void call(final Subscriber<? super Connectivity> subscriber) {
                final Context appContext = context.getApplicationContext();
                final BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context receiverContext, Intent intent) {
                        subscriber.onNext(Connectivity.create(appContext));
                    }
                };
                appContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        appContext.unregisterReceiver(receiver);
                    }
                }));
                subscriber.onNext(Connectivity.create(appContext));
            }
        });
    }
}
