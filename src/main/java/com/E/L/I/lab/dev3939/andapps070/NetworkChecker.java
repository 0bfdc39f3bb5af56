/*
 * Answers whether a connected network is active and whether it is Wi-Fi or mobile, reading the
 * active network afresh on every call through the app-wide context.
 */
package com.E.L.I.lab.dev3939.andapps070;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the active network from the application context; false for all when there is none.
 */
public class NetworkChecker {

    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetwork();
        return (info != null) && info.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo info = getActiveNetwork();
        // A network that is present but not yet connected counts as neither Wi-Fi nor mobile.
        return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobile() {
        NetworkInfo info = getActiveNetwork();
        return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    private static NetworkInfo getActiveNetwork() {
        Context context = AndromoApplication.getContext();
        // A null context or a missing ConnectivityManager yields null here, which every public
        // check turns into false.
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (manager != null ? manager.getActiveNetworkInfo() : null);
    }
}
