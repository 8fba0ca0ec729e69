// Stand-in for Google Play Games' leaderboards: scores are kept in the client, per leaderboard id.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class Leaderboards {

    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        return new Intent(ACTION_SHOW_LEADERBOARDS);
    }

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        if (client.isConnected()) {
            Long best = client.submittedScores.get(leaderboardId);
            // Higher always wins here; Play Games follows each leaderboard's own order.
            if (best == null || score > best) {
                client.submittedScores.put(leaderboardId, score);
            }
        }
    }
}
