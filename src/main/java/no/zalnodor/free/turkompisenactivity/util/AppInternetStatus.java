package no.zalnodor.free.turkompisenactivity.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Internet check used by MapDownloader before a download starts. One instance serves the whole
 * app; isOnline asks the ConnectivityManager of the context it is given.
 */
public class AppInternetStatus {

    private static AppInternetStatus instance = null;

    protected AppInternetStatus() {
    }

    public static AppInternetStatus getInstance(Context context) {
        if (instance == null) {
            instance = new AppInternetStatus();
        }
        return instance;
    }

    /**
     * True when the active network is connected. A network that is still connecting counts as
     * offline, since a download needs the connection now.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
