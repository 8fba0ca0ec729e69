// Stand-in for Google Play Games' player statistics.
package com.google.android.gms.games.stats;

/**
 * In Play Games this is an interface, not a class.
 */
public class PlayerStats {
    private final float churnProbability;
    private final float sessionPercentile;

    public PlayerStats(float churnProbability, float sessionPercentile) {
        this.churnProbability = churnProbability;
        this.sessionPercentile = sessionPercentile;
    }

    public float getChurnProbability() {
        return churnProbability;
    }

    public float getSessionPercentile() {
        return sessionPercentile;
    }
}
