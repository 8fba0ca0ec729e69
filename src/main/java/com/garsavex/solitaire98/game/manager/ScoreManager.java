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
            this.score = runningVegasScore().getInt(StatsManager.CURRENT_VEGAS_SCORE_KEY, 0) + VEGAS_DEAL;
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
     * Keeps the Vegas running score.
     */
    public void save() {
        if (vegas) {
            runningVegasScore().edit().putInt(StatsManager.CURRENT_VEGAS_SCORE_KEY, score).apply();
        }
    }

    public void moveHeapToStack() {
        scoreMove(vegas ? VEGAS_TO_FOUNDATION : TO_FOUNDATION);
    }

    public void moveBoardToStack() {
        scoreMove(vegas ? VEGAS_TO_FOUNDATION : TO_FOUNDATION);
    }

    public void moveHeapToBoard() {
        scoreMove(vegas ? 0 : WASTE_TO_COLUMN);
    }

    public void moveStackToBoard() {
        scoreMove(vegas ? -VEGAS_TO_FOUNDATION : FOUNDATION_TO_COLUMN);
    }

    public void moveBoardToBoard(boolean revealed) {
        scoreMove(vegas || !revealed ? 0 : REVEAL);
    }

    /**
     * A hint asked with the hint button costs points in standard scoring.
     */
    public void hint() {
        if (!vegas) {
            score += HINT;
            refresh(HINT);
        }
    }

    /**
     * Takes back the points of the undone move; draws, recycles and moves between foundations
     * scored nothing.
     */
    public void undo(Action action) {
        int from = action.getFromWhich();
        int to = action.getToWhich();
        boolean toFoundation = to >= 3 && to <= 6;
        boolean toColumn = to >= 7 && to <= 13;
        boolean scored = (from == 1 && (toFoundation || toColumn)) || (from >= 3 && from <= 6 && toColumn)
                || (from >= 7 && (toFoundation || toColumn));
        if (!scored) {
            return;
        }
        int delta;
        if (!moveDeltas.isEmpty()) {
            delta = moveDeltas.remove(moveDeltas.size() - 1);
        } else if (toFoundation) {
            delta = vegas ? VEGAS_TO_FOUNDATION : TO_FOUNDATION;
        } else if (from >= 3 && from <= 6) {
            delta = vegas ? -VEGAS_TO_FOUNDATION : FOUNDATION_TO_COLUMN;
        } else if (from == 1) {
            delta = vegas ? 0 : WASTE_TO_COLUMN;
        } else {
            delta = vegas || !action.isRevealed() ? 0 : REVEAL;
        }
        score -= delta;
        refresh(-delta);
    }

    /**
     * @return the time multiplicator for this play time: it starts higher for a win streak, drops
     * by one every 30 s and stays at 1
     */
    public int getMultiplicator(long playTimeMs) {
        return Math.max(1, multiplier + 4 - (int) (playTimeMs / MULTIPLICATOR_STEP_MS));
    }

    public int getMultiplicator() {
        return getMultiplicator(context instanceof MainActivity && ((MainActivity) context).timer != null
                ? ((MainActivity) context).getTimerMs() : 0);
    }

    /**
     * Standard gains are multiplied by the time multiplicator.
     */
    private void scoreMove(int points) {
        int delta = !vegas && points > 0 ? points * getMultiplicator() : points;
        moveDeltas.add(delta);
        score += delta;
        refresh(delta);
    }

    private void refresh(int delta) {
        if (scoreView != null) {
            scoreView.setText(String.valueOf(score));
        }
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
