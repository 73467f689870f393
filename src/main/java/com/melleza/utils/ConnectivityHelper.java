/*
 * Keeps a static connectivity flag. watch seeds the flag from the active network, then registers a
 * default-network callback that updates it and notifies the single static listener on the main
 * thread.
 */
package com.melleza.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

/** Tracks whether the device has a network and tells the screen that listens when that changes. */
public final class ConnectivityHelper {
    /**
     * Written from the network callbacks and read elsewhere; volatile makes each new value visible
     * to other threads.
     */
    public static volatile boolean isConnected = true;
    public static ConnectivityListener listener;

    public interface ConnectivityListener {
        void warnIfOffline(boolean isConnected);
    }

    private ConnectivityHelper() {
    }

    /** Starts watching the default network (from the Application). */
    public static void watch(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        isConnected = cm.getActiveNetwork() != null;
        cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                changed(true);
            }

            @Override
            public void onLost(Network network) {
                changed(false);
            }
        });
    }

    private static void changed(boolean connected) {
        isConnected = connected;
        // Copying the listener into a local means a listener cleared at the same moment cannot
        // turn the posted call into a call on null.
        ConnectivityListener l = listener;
        if (l != null) {
            // Posting to the main looper lets the listener touch views, whichever thread the
            // network callback ran on.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> l.warnIfOffline(connected));
        }
    }
}
