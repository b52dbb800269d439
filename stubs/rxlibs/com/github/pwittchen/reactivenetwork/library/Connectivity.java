/*
 * Stand-in for ReactiveNetwork's Connectivity: the state of the active network
 * (DISCONNECTED when there is none).
 */
package com.github.pwittchen.reactivenetwork.library;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connectivity {

    private final NetworkInfo.State state;

    private Connectivity(NetworkInfo.State state) {
        this.state = state;
    }

    static Connectivity create(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return new Connectivity(info == null ? NetworkInfo.State.DISCONNECTED : info.getState());
    }

    public NetworkInfo.State getState() {
        return state;
    }
}
