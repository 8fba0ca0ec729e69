/*
 * Records finished-game statistics in Android SharedPreferences, with one file for each
 * combination of Vegas scoring and one- or three-card draw, plus a global file for smart-move
 * totals. countGame is the entry point after a game: it drops games that don't qualify, logs an
 * analytics event, updates the counters and records in the matching mode file, then submits the
 * score to a Google Play Games leaderboard when a connected client exists. Both the constructor
 * and countGame can trigger migration of an older single-file store, which copies its values into
 * the four mode files and then clears that store.
 */
package com.garsavex.solitaire98.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.garsavex.solitaire98.R;
import com.garsavex.solitaire98.SolitaireApplication;
import com.garsavex.solitaire98.analytics.FlurryManager;

import java.util.HashMap;
import java.util.Map;

public class StatsManager {

    /**
     * Stored only in the two Vegas mode files; countGame overwrites it and resetVegasScore sets it
     * to 0.
     */
    public static String CURRENT_VEGAS_SCORE_KEY = "currentScore";

    /**
     * These keys are written inside each mode file, so the same key name holds a separate value
     * for each of the four modes.
     */
    public static String TOTAL_GAMES_KEY = "allGames";
    public static String TOTAL_WON_GAMES_KEY = "allWonGames";
    public static String BEST_SCORE_KEY = "bestScore";
    public static String PLAYED_TIME_KEY = "gameTime";
    public static String BEST_GAME_TIME_KEY = "bestTime";
    public static String TOTAL_PLAYED_MOVES_KEY = "totalMoves";
    public static String BEST_GAME_MOVES_KEY = "bestMoves";
    public static String WORST_GAME_MOVES_KEY = "worstMoves";

    /**
     * Kept in the global file as one total across all modes.
     */
    public static String ALL_TIME_SMART_MOVES = "allTimeSmartMoves";

    /**
     * The loop maps i to Vegas when odd and to one-card when 2 or more, so i = 0..3 covers N_3,
     * V_3, N_1 and V_1. It returns as soon as any mode has a played game, so old data is only
     * looked for while every mode file is still empty.
     */
    public StatsManager(Context ctx){
        for(int i = 0; i < 4; i++){
            int played = getModeFile(ctx, (i%2) == 1, i >= 2).getInt(TOTAL_GAMES_KEY, 0);
            if(played > 0){
                return;
            }
        }

        checkForOldDatas(ctx);
    }

    /**
     * Builds the file name from the two flags: for example, Vegas with three-card draw gives
     * stats_V_3, and the four combinations give four separate files.
     */
    public SharedPreferences getModeFile(Context context, boolean vegasMode, boolean oneCardMode){
        return context.getSharedPreferences("stats_" + (vegasMode ? "V" : "N")
                + "_" + (oneCardMode ? "1" : "3"), Context.MODE_PRIVATE);
    }

    public SharedPreferences getGlobalFile(Context context){
        return context.getSharedPreferences("stats_global", Context.MODE_PRIVATE);
    }

    public void countGame(Context context, boolean vegasMode, boolean oneCardMode, boolean won, int score,
                         long duration, int moves, int smartMoves){
        Log.d("ProblemeAffichage", "countGame debut");
        // For example, a lost normal game of 20000 ms is skipped, while a lost Vegas game of any
        // length and any won game pass this check.
        if(won || duration >= 30 * 1000 || vegasMode){ // The game must last at least 30sec or end successfully if we're in normal mode.

            // Vegas games with zero moves are dropped here even if won; normal games pass whatever
            // their move count.
            if(!vegasMode || moves != 0){

                Log.d("ProblemeAffichage", "We pass all the return");
                // The analytics event is sent before anything is written, once per counted game.
                Map<String, String> params = new HashMap<>();
                params.put("mode", vegasMode ? "vegas" : "normal");
                params.put("cards", oneCardMode ? "1card" : "3cards");
                FlurryManager.logEvent("game_played", params, false);

                SharedPreferences saveFile = getModeFile(context, vegasMode, oneCardMode);
                SharedPreferences.Editor ed = saveFile.edit();
                SharedPreferences globalSaveFile = getGlobalFile(context);
                SharedPreferences.Editor globalEd = globalSaveFile.edit();

                int totalGames = saveFile.getInt(TOTAL_GAMES_KEY, 0);
                int totalWonGames = saveFile.getInt(TOTAL_WON_GAMES_KEY, 0);
                // Stored values are read before any edit, and each update below writes the old
                // value plus the new amount.
                int allTimeSmartMoves = globalSaveFile.getInt(ALL_TIME_SMART_MOVES, 0);

                // A mode with no recorded games runs the old-data check here too, not only in the
                // constructor.
                if(totalGames == 0) checkForOldDatas(context);

                if(vegasMode){
                    // The given score replaces the stored Vegas score rather than being added to
                    // it.
                    ed.putInt(CURRENT_VEGAS_SCORE_KEY, score);
                }
                // Smart moves are added for every counted game, won or lost, in any mode.
                globalEd.putInt(ALL_TIME_SMART_MOVES, allTimeSmartMoves + smartMoves);


                ed.putInt(TOTAL_GAMES_KEY, totalGames + 1);

                long totalTime = saveFile.getLong(PLAYED_TIME_KEY, 0);
                // Duration is added to the running total; the 30 * 1000 threshold above shows it
                // is measured in milliseconds.
                ed.putLong(PLAYED_TIME_KEY , totalTime + duration);

                if(won){
                    ed.putInt(TOTAL_WON_GAMES_KEY, totalWonGames + 1);

                    // A missing best score reads as 0, so a winning score of 0 or less is never
                    // stored as the best.
                    int bestScore = saveFile.getInt(BEST_SCORE_KEY, 0);
                    if(score > bestScore)
                        ed.putInt(BEST_SCORE_KEY, score);

                    // A missing best time reads as Long.MAX_VALUE, and a restored 0 (no best in the
                    // old file) counts as none, so the first win always records its duration. Best
                    // moves uses Integer.MAX_VALUE and 0 the same way, and worst moves uses 0.
                    long bestTime = saveFile.getLong(BEST_GAME_TIME_KEY, Long.MAX_VALUE);
                    if(duration < bestTime || bestTime == 0)
                        ed.putLong(BEST_GAME_TIME_KEY, duration);

                    // The move total and the best and worst moves only change on wins, so this
                    // total is moves summed over won games.
                    int totalMoves = saveFile.getInt(TOTAL_PLAYED_MOVES_KEY, 0);
                    int bestMoves = saveFile.getInt(BEST_GAME_MOVES_KEY, Integer.MAX_VALUE);
                    int worstMoves = saveFile.getInt(WORST_GAME_MOVES_KEY, 0);

                    ed.putInt(TOTAL_PLAYED_MOVES_KEY, totalMoves + moves);
                    if(moves < bestMoves || bestMoves == 0)
                        ed.putInt(BEST_GAME_MOVES_KEY, moves);
                    if(moves > worstMoves)
                        ed.putInt(WORST_GAME_MOVES_KEY, moves);
                }

                // apply updates the in-memory values at once and writes to disk in the background,
                // which is why the log below already sees the new total.
                ed.apply();
                globalEd.apply();

                Log.d("ProblemeAffichage", "countGame() -> Total game = " + saveFile.getInt(TOTAL_GAMES_KEY, 0));

                GoogleApiClient client = ((SolitaireApplication) context.getApplicationContext()).getGoogleApiClient();
                // The score is submitted for every counted game, won or lost, but only when the
                // application holds a connected Games client; otherwise nothing is sent.
                if(client != null && client.isConnected()){
                    // chooseLeaderboardID picks one of four leaderboards from the same two mode
                    // flags.
                    Games.Leaderboards.submitScore(client, chooseLeaderboardID(context, vegasMode, oneCardMode), score);
                }
            }
        }
    }

    /**
     * Sums played games over the four mode files; here i < 2 selects Vegas and an even i selects
     * one-card, so the loop visits V_1, V_3, N_1 and N_3.
     */
    public int getTotalPlayedGames(Context context) {
        int total = 0;

        for(int i = 0; i < 4; i++){
            SharedPreferences saveFile = getModeFile(context, i < 2, i%2 == 0);
            total += saveFile.getInt(TOTAL_GAMES_KEY, 0);
        }

        return total;
    }

    /**
     * Reads the cross-mode smart-move total written by countGame, or 0 if none has been written.
     */
    public int getAllTimeSmartMovesUsed(Context context){
        SharedPreferences globalSaveFile = getGlobalFile(context);
        return globalSaveFile.getInt(ALL_TIME_SMART_MOVES, 0);
    }

    /**
     * The outer choice on vegas picks the Vegas or normal pair, then oneCard picks 1-card or
     * 3-card, giving four leaderboard IDs from string resources.
     */
    private String chooseLeaderboardID(Context ctx, boolean vegas, boolean oneCard){
        return vegas
                ? oneCard
                    ? ctx.getString(R.string.leaderboard_high_score_vegas_1_card)
                    : ctx.getString(R.string.leaderboard_high_score_vegas_3_cards)
                : oneCard
                    ? ctx.getString(R.string.leaderboard_high_score_normal_1_card)
                    : ctx.getString(R.string.leaderboard_high_score_normal_3_cards);
    }

    /**
     * Sets the current score to 0 in both Vegas files; the other stats and both normal files are
     * left alone.
     */
    public void resetVegasScore(Context context) {
        SharedPreferences vegasOneFile = getModeFile(context, true, true);
        SharedPreferences vegasThreeFile = getModeFile(context, true, false);
        SharedPreferences.Editor edOne = vegasOneFile.edit();
        SharedPreferences.Editor edThree = vegasThreeFile.edit();

        edOne.putInt(CURRENT_VEGAS_SCORE_KEY, 0);
        edThree.putInt(CURRENT_VEGAS_SCORE_KEY, 0);

        edOne.apply();
        edThree.apply();
    }

    /********************************************************************************************************
     *************************** Files and method below are for stats restoration ***************************
     ********************************************************************************************************/

    private void checkForOldDatas(Context ctx){
        // The old store is a single file whose keys carry the mode in their names.
        SharedPreferences oldSaveFile = ctx.getSharedPreferences("ScoreManagerSave", Context.MODE_PRIVATE);

        // Each missing count reads as -1, so with no old file the sum is exactly -4. Any present
        // key raises it: only TotalGamesNormalOneCard = 3 gives 3 - 1 - 1 - 1 = 0, and even a
        // single stored 0 gives -3.
        int oldGames = oldSaveFile.getInt("TotalGamesNormalOneCard", -1);
        oldGames += oldSaveFile.getInt("TotalGamesNormalThreeCards", -1);
        oldGames += oldSaveFile.getInt("TotalGamesVegasOneCard", -1);
        oldGames += oldSaveFile.getInt("TotalGamesVegasThreeCards", -1);

        if(oldGames > -4){ // If oldGames' value is different, it means that an old data exists
            Log.d("MARTY", "WE'RE BACK IN 2013!");

            restoreShittyOldData(ctx, oldSaveFile);
        }
    }

    private void restoreShittyOldData(Context ctx, SharedPreferences oldSaveFile){
        // Total games played
        int normal_onecard_total_games = oldSaveFile.getInt("TotalGamesNormalOneCard", 0);
        int normal_threecards_total_games = oldSaveFile.getInt("TotalGamesNormalThreeCards", 0);
        int vegas_onecard_total_games = oldSaveFile.getInt("TotalGamesVegasOneCard", 0);
        int vegas_threecards_total_games = oldSaveFile.getInt("TotalGamesVegasThreeCards", 0);

        // Total games won
        int normal_onecard_won_games = oldSaveFile.getInt("TotalWinsNormalOneCard", 0);
        int normal_threecards_won_games = oldSaveFile.getInt("TotalWinsNormalThreeCards", 0);
        int vegas_onecard_won_games = oldSaveFile.getInt("TotalWinsVegasOneCard", 0);
        int vegas_threecards_won_games = oldSaveFile.getInt("TotalWinsVegasThreeCards", 0);

        // Vegas score
        int vegas_onecard_score = oldSaveFile.getInt("VegasScoreOneCard", 0);
        int vegas_threecards_score = oldSaveFile.getInt("VegasScoreThreeCards", 0);

        // Best score
        int normal_onecard_best_score = oldSaveFile.getInt("BestScoreOneCard", 0);
        int normal_threecards_best_score = oldSaveFile.getInt("BestScoreThreeCards", 0);
        int vegas_onecard_best_score = oldSaveFile.getInt("BestScoreVegasOneCard", 0);
        int vegas_threecards_best_score = oldSaveFile.getInt("BestScoreVegasThreeCards", 0);

        // Fastest game
        long normal_onecard_best_time = oldSaveFile.getLong("BestTimeOneCard", 0);
        long normal_threecards_best_time = oldSaveFile.getLong("BestTimeThreeCards", 0);
        long vegas_onecard_best_time = oldSaveFile.getLong("BestTimeVegasOneCard", 0);
        long vegas_threecards_best_time = oldSaveFile.getLong("BestTimeVegasThreeCards", 0);

        // Total played time
        long normal_onecard_total_time = oldSaveFile.getLong("TotalTimeOneCard", 0);
        long normal_threecards_total_time = oldSaveFile.getLong("TotalTimeThreeCards", 0);
        long vegas_onecard_total_time = oldSaveFile.getLong("TotalTimeVegasOneCard", 0);
        long vegas_threecards_total_time = oldSaveFile.getLong("TotalTimeVegasThreeCards", 0);

        // Best Game
        int normal_onecard_best_moves = oldSaveFile.getInt("BestMoveNormalOneCard", 0);
        int normal_threecards_best_moves = oldSaveFile.getInt("BestScoreNormalThreeCards", 0);
        int vegas_onecard_best_moves = oldSaveFile.getInt("BestMoveVegasOneCard", 0);
        int vegas_threecards_best_moves = oldSaveFile.getInt("BestMoveVegasThreeCards", 0);

        // Worst Game
        int normal_onecard_worst_moves = oldSaveFile.getInt("WorstMoveNormalOneCard", 0);
        int normal_threecards_worst_moves = oldSaveFile.getInt("WorstScoreNormalThreeCards", 0);
        int vegas_onecard_worst_moves = oldSaveFile.getInt("WorstMoveVegasOneCard", 0);
        int vegas_threecards_worst_moves = oldSaveFile.getInt("WorstMoveVegasThreeCards", 0);

        // Total moves counted
        int normal_onecard_total_moves = oldSaveFile.getInt("TotalMoveOneCard", 0);
        int normal_threecards_total_moves = oldSaveFile.getInt("TotalMoveThreeCards", 0);
        int vegas_onecard_total_moves = oldSaveFile.getInt("TotalMoveVegasOneCard", 0);
        int vegas_threecards_total_moves = oldSaveFile.getInt("TotalMoveVegasThreeCards", 0);

        // Destination files, one per mode, matching the per-mode keys read above.
        SharedPreferences normalOneFile = getModeFile(ctx, false, true);
        SharedPreferences normalThreeFile = getModeFile(ctx, false, false);
        SharedPreferences vegasOneFile = getModeFile(ctx, true, true);
        SharedPreferences vegasThreeFile = getModeFile(ctx, true, false);

        SharedPreferences.Editor edNormOne = normalOneFile.edit();
        SharedPreferences.Editor edNormThree = normalThreeFile.edit();
        SharedPreferences.Editor edVegasOne = vegasOneFile.edit();
        SharedPreferences.Editor edVegasThree = vegasThreeFile.edit();

        // Each restored value overwrites what the mode file held, and normal files get no current
        // Vegas score.
        edNormOne.putInt(TOTAL_GAMES_KEY, normal_onecard_total_games);
        edNormOne.putInt(TOTAL_WON_GAMES_KEY, normal_onecard_won_games);
        edNormOne.putInt(BEST_SCORE_KEY, normal_onecard_best_score);
        edNormOne.putLong(PLAYED_TIME_KEY, normal_onecard_total_time);
        edNormOne.putLong(BEST_GAME_TIME_KEY, normal_onecard_best_time);
        edNormOne.putInt(TOTAL_PLAYED_MOVES_KEY, normal_onecard_total_moves);
        edNormOne.putInt(BEST_GAME_MOVES_KEY, normal_onecard_best_moves);
        edNormOne.putInt(WORST_GAME_MOVES_KEY, normal_onecard_worst_moves);

        edNormThree.putInt(TOTAL_GAMES_KEY, normal_threecards_total_games);
        edNormThree.putInt(TOTAL_WON_GAMES_KEY, normal_threecards_won_games);
        edNormThree.putInt(BEST_SCORE_KEY, normal_threecards_best_score);
        edNormThree.putLong(PLAYED_TIME_KEY, normal_threecards_total_time);
        edNormThree.putLong(BEST_GAME_TIME_KEY, normal_threecards_best_time);
        edNormThree.putInt(TOTAL_PLAYED_MOVES_KEY, normal_threecards_total_moves);
        edNormThree.putInt(BEST_GAME_MOVES_KEY, normal_threecards_best_moves);
        edNormThree.putInt(WORST_GAME_MOVES_KEY, normal_threecards_worst_moves);

        // Only the Vegas files receive the restored current score.
        edVegasOne.putInt(CURRENT_VEGAS_SCORE_KEY, vegas_onecard_score);
        edVegasOne.putInt(TOTAL_GAMES_KEY, vegas_onecard_total_games);
        edVegasOne.putInt(TOTAL_WON_GAMES_KEY, vegas_onecard_won_games);
        edVegasOne.putInt(BEST_SCORE_KEY, vegas_onecard_best_score);
        edVegasOne.putLong(PLAYED_TIME_KEY, vegas_onecard_total_time);
        edVegasOne.putLong(BEST_GAME_TIME_KEY, vegas_onecard_best_time);
        edVegasOne.putInt(TOTAL_PLAYED_MOVES_KEY, vegas_onecard_total_moves);
        edVegasOne.putInt(BEST_GAME_MOVES_KEY, vegas_onecard_best_moves);
        edVegasOne.putInt(WORST_GAME_MOVES_KEY, vegas_onecard_worst_moves);

        edVegasThree.putInt(CURRENT_VEGAS_SCORE_KEY, vegas_threecards_score);
        edVegasThree.putInt(TOTAL_GAMES_KEY, vegas_threecards_total_games);
        edVegasThree.putInt(TOTAL_WON_GAMES_KEY, vegas_threecards_won_games);
        edVegasThree.putInt(BEST_SCORE_KEY, vegas_threecards_best_score);
        edVegasThree.putLong(PLAYED_TIME_KEY, vegas_threecards_total_time);
        edVegasThree.putLong(BEST_GAME_TIME_KEY, vegas_threecards_best_time);
        edVegasThree.putInt(TOTAL_PLAYED_MOVES_KEY, vegas_threecards_total_moves);
        edVegasThree.putInt(BEST_GAME_MOVES_KEY, vegas_threecards_best_moves);
        edVegasThree.putInt(WORST_GAME_MOVES_KEY, vegas_threecards_worst_moves);

        // Each file has its own editor, so each apply is independent of the others.
        edNormOne.apply();
        edNormThree.apply();
        edVegasOne.apply();
        edVegasThree.apply();

        // Clearing the old file afterwards makes the next checkForOldDatas read four missing
        // counts, sum to -4 and skip restoration, so the copy runs once.
        SharedPreferences.Editor oldEd = oldSaveFile.edit();
        oldEd.clear();
        // commit writes synchronously, unlike the apply calls above, so the old file is emptied on
        // disk before the method returns.
        oldEd.commit();
    }
}
