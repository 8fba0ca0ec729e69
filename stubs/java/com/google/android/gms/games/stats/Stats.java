// Stand-in for Google Play Games' player statistics: a signed-in player gets a fresh PlayerStats.
package com.google.android.gms.games.stats;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class Stats {

    public interface LoadPlayerStatsResult {
        Status getStatus();

        PlayerStats getPlayerStats();
    }

    public PendingResult<LoadPlayerStatsResult> loadPlayerStats(final GoogleApiClient client, boolean forceReload) {
        final boolean signedIn = client != null && client.isConnected();
        return new PendingResult<LoadPlayerStatsResult>(new LoadPlayerStatsResult() {
            @Override
            public Status getStatus() {
                return new Status(signedIn, signedIn ? "OK" : "Not signed in");
            }

            @Override
            public PlayerStats getPlayerStats() {
                // Zero for both values, whatever Play Games would report.
                return signedIn ? new PlayerStats(0f, 0f) : null;
            }
        });
    }
}
