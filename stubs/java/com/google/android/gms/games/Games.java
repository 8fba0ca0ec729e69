// Stand-in for Google Play Games' entry points, backed by the local sign-in stand-in.
package com.google.android.gms.games;

import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.stats.Stats;

public class Games {
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Stats Stats = new Stats();
}
