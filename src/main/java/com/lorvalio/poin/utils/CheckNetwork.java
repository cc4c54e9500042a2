/*
 * Answers connectivity questions through the system ConnectivityManager. The Context lives in a
 * static field, so constructing any instance replaces the context that every instance queries.
 * online checks the active network, and networkType reads the mobile entry's extra info.
 */
package com.lorvalio.poin.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckNetwork {
    private static Context context;
    private static  CheckNetwork network;
    public CheckNetwork(Context context) {
        this.context = context;

    }

    public boolean online() {
         ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager
                .getActiveNetworkInfo(); // 获取网络的连接情况
        // A null result means there is no active network at all. isAvailable then adds the check
        // that the active network can be used.
        if (activeNetInfo != null && activeNetInfo.isAvailable()) { // 当前是有可以连接的网络
            return true;
        }
        return false; // 当前没有可以连接的网络
    }

    public String networkType() {
        String typeName = null;
        ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the mobile entry is queried, so this reports mobile info even when another network
        // is the active one.
        NetworkInfo mobNetInfo = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Returns the extra info of the mobile network entry; null when the device has no such entry or it has none.
        typeName = mobNetInfo != null ? mobNetInfo.getExtraInfo() : null;
        return typeName;
    }


    public boolean isWifiActive() {
        return true;
    }
}
