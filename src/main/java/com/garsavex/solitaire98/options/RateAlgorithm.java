package com.garsavex.solitaire98.options;

import android.content.Context;
import android.content.SharedPreferences;

import com.garsavex.solitaire98.SolitaireApplication;

public class RateAlgorithm {
    /**
     * Same preferences file NotifManager uses for the notification time.
     */
    private static final String fileName = "OptionsPreferencesFile";

    /**
     * Sets rate_app flag on user acceptance of rating
     * @param ctx context to get application
     */
    public void handleDoneRate(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putBoolean("rate_app", true);
        ed.commit();
        ((SolitaireApplication) ctx.getApplicationContext()).refreshFlags();
    }

    /**
     * Sets thanks_rate flag on user acceptance of rating
     * @param ctx context to get application
     */
    public void handleThankedRate(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putBoolean("thanks_rate", true);
        ed.commit();
        ((SolitaireApplication) ctx.getApplicationContext()).refreshFlags();
    }

    /**
     * Sets refused_rate flag on user rejection of rating
     * @param ctx context to get application
     */
    public void handleRefusedRate(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putBoolean("refused_rate", true);
        ed.commit();
    }

    /**
     * Gets flags from file to show rating when is possible to do so
     * @param ctx context to get application
     * @return boolean Bool to know whether rating should be displayed
     */
    public boolean handleWonGame(Context ctx) {
        boolean showRate = false;
        SharedPreferences preferences = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        boolean hasRated = preferences.getBoolean("rate_app", false);
        boolean hasRefusedRate = preferences.getBoolean("refused_rate", false);
        int victoryCount = preferences.getInt("victory_count", 0);
        long lastTimeShown = preferences.getLong("rate_last_show", 0);
        // Seconds, the unit rate_last_show is stored in.
        long currentTime = System.currentTimeMillis() / 1000;

        SharedPreferences.Editor ed = preferences.edit();
        // Counted and saved on every win, before the decision and even after the user rated or
        // refused.
        ed.putInt("victory_count", ++victoryCount);
        ed.apply();

        if (!hasRated && !hasRefusedRate) {
            // These wins prompt regardless of elapsed time and do not count toward the automatic
            // limit.
            if(victoryCount == 1 ||
               victoryCount == 5 ||
               victoryCount == 8) {        // show each time in following intervals
                showRate = true;
                saveLastPopupShownTime(preferences, false);
            } else if (victoryCount > 8) {
                if (currentTime - lastTimeShown < 24*60*60) {
                    showRate = false;
                } else if (lastTimeShown < 0 ) {
                    showRate = false;
                } else {
                    saveLastPopupShownTime(preferences, true);
                    showRate = true;
                }
            }
        }
        return showRate;
    }

    /**
     * Gets the count of won games
     * @return int game count
     */
    public int getVictoryCount(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		// Includes the current win once handleWonGame has run.
		return preferences.getInt("victory_count", 0);
    }

    /**
     * Saves time the last popup was shown. When more than 2 automatic pop-ups have been shown,
     * set the time of the last apparition to -1
     * @param prefs reference to the preferences
     */
    private void saveLastPopupShownTime(SharedPreferences prefs, boolean auto) {
        SharedPreferences.Editor ed = prefs.edit();
        if(!auto) {
            ed.putLong("rate_last_show", System.currentTimeMillis()/1000);
        } else {
            int countAuto = prefs.getInt("automatic_shown", 0);
            // automatic_shown stops at 2; later automatic calls only write -1.
            if(countAuto < 2) {
                ed.putInt("automatic_shown", ++countAuto);
                ed.putLong("rate_last_show", System.currentTimeMillis()/1000);
            } else {
                ed.putLong("rate_last_show", -1);
            }
        }
        ed.apply();
    }

    /**
     * Flag for device rated
     * @param ctx context to get application
     * @return boolean Bool to know whether device has rated
     */
    public boolean hasRate(Context ctx) {
        return ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE).getBoolean("rate_app", false);
    }


    /**
     * Flag for device with thankful toast for rating
     *
     * @param ctx context to get application
     * @return boolean Bool to know whether device has been thanked for rating
     */
    public boolean hasBeenThanked(Context ctx) {
        return ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE).getBoolean("thanks_rate", false);
    }
}
