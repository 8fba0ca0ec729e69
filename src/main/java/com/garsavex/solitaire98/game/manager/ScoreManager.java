/*
 * Keeps the score and turns each kind of move into points. Standard scoring multiplies gains by a
 * time multiplicator; Vegas starts each dealt game at the carried-over score minus 52 and stores
 * the running score after every change. Each scored move's points are pushed on moveDeltas, and
 * undo pops them newest first, while withPoints writes them into the history entries so a restored
 * game can still undo moves made before the save. refresh persists the score, updates the score
 * text and flashes the change.
 */
package com.garsavex.solitaire98.game.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.garsavex.solitaire98.MainActivity;
import com.garsavex.solitaire98.SolitaireApplication;
import com.garsavex.solitaire98.game.Action;
import com.garsavex.solitaire98.stats.StatsManager;
import com.garsavex.solitaire98.utils.MyChronometer;

import java.util.ArrayList;

/**
 * Standard Klondike scoring, or Vegas scoring, whose running score carries over from game to game.
 */
public class ScoreManager {

    static final int WASTE_TO_COLUMN = 5;
    static final int TO_FOUNDATION = 10;
    static final int REVEAL = 5;
    static final int FOUNDATION_TO_COLUMN = -15;
    static final int HINT = -10;
    static final int VEGAS_DEAL = -52;
    static final int VEGAS_TO_FOUNDATION = 5;
    /** Play time after which the time multiplicator drops by one. */
    static final long MULTIPLICATOR_STEP_MS = 30000;

    private Context context;
    private int multiplier;
    private int score;
    private boolean vegas;
    private boolean oneCard;
    private TextView scoreView;
    private TextView animScoreView;
    /** Points each scored move of this session gave, in order, so undo takes back exactly those. */
    private ArrayList<Integer> moveDeltas = new ArrayList<>();

    public ScoreManager(Context context, int multiplier, int score, boolean vegas, boolean oneCard, boolean isNewGame) {
        this.context = context;
        this.multiplier = multiplier;
        this.vegas = vegas;
        this.oneCard = oneCard;
        this.score = score;
        if (vegas && isNewGame) {
            // A new Vegas deal pays 52 from the running score: a carried 30 becomes -22, saved at
            // once so the cost holds however the game is left.
            this.score = runningVegasScore().getInt(StatsManager.CURRENT_VEGAS_SCORE_KEY, 0) + VEGAS_DEAL;
            save();
        }
    }

    private SharedPreferences runningVegasScore() {
        StatsManager stats = ((SolitaireApplication) context.getApplicationContext()).getStatsManager();
        return stats.getModeFile(context, true, oneCard);
    }

    public void updateWithTextViews(TextView scoreAmount, TextView animScoreAmount, MyChronometer timer) {
        scoreView = scoreAmount;
        animScoreView = animScoreAmount;
        refresh(0);
    }

    public int getScore() {
        return score;
    }

    /**
     * Keeps the Vegas running score. It is kept at every change, so that it holds however the game
     * is left.
     */
    public void save() {
        if (vegas) {
            runningVegasScore().edit().putInt(StatsManager.CURRENT_VEGAS_SCORE_KEY, score).apply();
        }
    }

    public void moveHeapToStack() {
        scoreMove(vegas ? VEGAS_TO_FOUNDATION : TO_FOUNDATION);
    }

    public void moveBoardToStack(boolean revealed) {
        // Vegas ignores the reveal bonus; standard gives 10, or 15 when a card is turned over,
        // before multiplying.
        scoreMove(vegas ? VEGAS_TO_FOUNDATION : TO_FOUNDATION + (revealed ? REVEAL : 0));
    }

    public void moveHeapToBoard() {
        scoreMove(vegas ? 0 : WASTE_TO_COLUMN);
    }

    public void moveStackToBoard() {
        // Taking a card off a foundation costs 15 in standard scoring or 5 in Vegas; negative
        // points are never multiplied.
        scoreMove(vegas ? -VEGAS_TO_FOUNDATION : FOUNDATION_TO_COLUMN);
    }

    public void moveBoardToBoard(boolean revealed) {
        // Reads as (vegas || !revealed) ? 0 : REVEAL, so only a standard move that turns a card
        // over scores.
        scoreMove(vegas || !revealed ? 0 : REVEAL);
    }

    /**
     * A hint asked with the hint button costs points in standard scoring.
     */
    public void hint() {
        // Hint points are not pushed on moveDeltas, so undo never gives them back.
        if (!vegas) {
            score += HINT;
            refresh(HINT);
        }
    }

    /**
     * @return whether the move scored: draws, recycles and moves between foundations score nothing
     */
    private static boolean isScored(Action action) {
        int from = action.getFromWhich();
        int to = action.getToWhich();
        // Codes follow History: 3 to 6 are foundations, 7 to 13 columns, and 1 is where heap moves
        // start.
        boolean toFoundation = to >= 3 && to <= 6;
        boolean toColumn = to >= 7 && to <= 13;
        // For example 1 to 7 and 9 to 4 score, while the draw 0 to 1 and the foundation move 4 to
        // 5 do not.
        return (from == 1 && (toFoundation || toColumn)) || (from >= 3 && from <= 6 && toColumn)
                || (from >= 7 && (toFoundation || toColumn));
    }

    /**
     * Takes back the points that the undone move gave: those of this session's moves, else those
     * that the save kept in the move's entry.
     */
    public void undo(Action action) {
        if (!isScored(action)) {
            return;
        }
        // This session's deltas are used first, newest first; once they run out, entries restored
        // from a save supply the points withPoints wrote into them.
        int delta = moveDeltas.isEmpty() ? action.getPoints() : moveDeltas.remove(moveDeltas.size() - 1);
        score -= delta;
        refresh(-delta);
    }

    /**
     * Writes the points of this session's moves into their history entries, for the save.
     */
    public ArrayList<Action> withPoints(ArrayList<Action> actions) {
        // Pairs deltas with scored entries from the end backward, so the newest delta lands on the
        // newest scored entry: with 2 deltas and entries scored, draw, scored, scored, indexes 3
        // and 2 get them and index 0 keeps its points.
        int d = moveDeltas.size() - 1;
        for (int i = actions.size() - 1; i >= 0 && d >= 0; i--) {
            if (isScored(actions.get(i))) {
                actions.get(i).setPoints(moveDeltas.get(d--));
            }
        }
        return actions;
    }

    /**
     * @return the time multiplicator for this play time: it starts higher for a win streak, drops
     * by one every 30 s and stays at 1
     */
    public int getMultiplicator(long playTimeMs) {
        // With multiplier 1 this gives 5 for the first 30 s, then 4, 3 and 2, and 1 from 120 s on;
        // with multiplier 0 it starts at 4.
        return Math.max(1, multiplier + 4 - (int) (playTimeMs / MULTIPLICATOR_STEP_MS));
    }

    public int getMultiplicator() {
        // Play time comes from MainActivity's timer; outside MainActivity or before a timer
        // exists, time 0 gives the highest multiplicator.
        return getMultiplicator(context instanceof MainActivity && ((MainActivity) context).timer != null
                ? ((MainActivity) context).getTimerMs() : 0);
    }

    /**
     * Standard gains are multiplied by the time multiplicator.
     */
    private void scoreMove(int points) {
        // 10 points at multiplicator 3 add 30; Vegas points and losses are kept unmultiplied.
        int delta = !vegas && points > 0 ? points * getMultiplicator() : points;
        moveDeltas.add(delta);
        score += delta;
        refresh(delta);
    }

    private void refresh(int delta) {
        // Every change, including the setup call with 0, also persists the Vegas score.
        save();
        if (scoreView != null) {
            scoreView.setText(String.valueOf(score));
        }
        // A zero change shows nothing; otherwise the signed change, such as +30 or -15, shows for
        // 800 ms.
        if (animScoreView != null && delta != 0) {
            animScoreView.setText((delta > 0 ? "+" : "") + delta);
            animScoreView.setVisibility(View.VISIBLE);
            animScoreView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animScoreView.setVisibility(View.INVISIBLE);
                }
            }, 800);
        }
    }
}
