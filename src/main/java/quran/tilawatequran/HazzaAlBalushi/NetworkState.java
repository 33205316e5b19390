package quran.tilawatequran.HazzaAlBalushi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage state, read through the application context that init keeps.
 */
public final class NetworkState {

    /**
     * Null until init runs; every method but isStorageAvailable needs it.
     */
    static Context context;

    public static void init(Context context) {
        // The application context, so the static field does not keep an activity alive.
        NetworkState.context = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        // getActiveNetworkInfo returns null when there is no default network.
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        // A Wi-Fi network that is still connecting counts as not connected.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** The app has no setting that keeps it offline, so any connected network allows it. */
    public static boolean isOnlineAllowed() {
        return isAvailable();
    }

    public static boolean isStorageAvailable() {
        // Read-only media counts as unavailable; only a writable mount passes.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
