// Stand-in for Google Play services' API client: a local sign-in. connect() signs a local player
// in and reports it to the registered callbacks; disconnect() signs out. Nothing leaves the device.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final ArrayList<ConnectionCallbacks> callbacks = new ArrayList<>();
    /**
     * Kept but never called, since this stub has no failure path; Play services reports failed
     * connections to them.
     */
    private final ArrayList<OnConnectionFailedListener> failedListeners = new ArrayList<>();
    /** Scores submitted while signed in, by leaderboard id. */
    public final Map<String, Long> submittedScores = new HashMap<>();
    private boolean connected;

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                for (ConnectionCallbacks c : new ArrayList<>(callbacks)) {
                    c.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        // Always false, even between connect() and the posted onConnected, where the real client
        // reports true.
        return false;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks c) {
        if (!callbacks.contains(c)) callbacks.add(c);
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener l) {
        if (!failedListeners.contains(l)) failedListeners.add(l);
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks c) {
        callbacks.remove(c);
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener l) {
        failedListeners.remove(l);
    }

    public static class Builder {
        private final GoogleApiClient client = new GoogleApiClient();

        public Builder(Context ctx) { }

        public Builder addConnectionCallbacks(ConnectionCallbacks c) {
            client.registerConnectionCallbacks(c);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener l) {
            client.registerConnectionFailedListener(l);
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }
}
