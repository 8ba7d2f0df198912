/*
 * Sorts the current connection into not reachable, mobile or Wifi, using the active network.
 */
package com.altero.pugpig.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altero.pugpig.app.Application;

public class NetworkReachability {

    public enum State { NotReachable, Wifi, Mobile }

    public static State networkReachabilityState() {
        ConnectivityManager manager = (ConnectivityManager) Application.delegate().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as not reachable.
        if (info == null || !info.isConnected())
            return State.NotReachable;
        // Any connected type other than mobile, such as Ethernet, counts as Wifi.
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? State.Mobile : State.Wifi;
    }
}
