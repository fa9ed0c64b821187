package no.zalnodor.free.turkompisenactivity.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Checks on the kind of network the device uses, for the Wi-Fi-only download preference.
 */
public class Connectivity {

    /**
     * True only when the active network is Wi-Fi and connected. Mobile data gives false.
     */
    public static boolean isConnectedWifi(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
