/*
 * Two checks on the active network, taken from the ConnectivityManager through AppContext. Both
 * return false when there is no active network.
 */
package com.unity3d.tools.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public static boolean isNetworkAvailable() {

        ConnectivityManager manager =
                (ConnectivityManager) AppContext.getContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // isAvailable reports that connectivity is possible on the network, not that a connection
        // is established.
        return networkInfo != null && networkInfo.isAvailable();
    }

    public static boolean isWifiConnected() {
        ConnectivityManager manager =
                (ConnectivityManager) AppContext.getContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
