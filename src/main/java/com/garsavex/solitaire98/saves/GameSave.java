/*
 * Holds one saved game as plain data: four strings describing where the cards lie, the score, move
 * count, multiplier and elapsed time, the Vegas and one-card mode flags, the hint and smart-move
 * counts, undos, rounds left and the list of past actions. The full constructor stores each
 * argument as given, and the getters hand the values back unchanged, so nothing is validated or
 * derived here.
 */
package com.garsavex.solitaire98.saves;

import com.garsavex.solitaire98.game.Action;

import java.util.ArrayList;

public class GameSave {

    //location of the cards
    private String boardState;
    private String deckState;
    private String visibleHeapState;
    private String stackState;

    //game info
    private int gameID;
    private int score;
    private int moves;
    private int multiplier;
    private long time;
    private boolean vegas;
    private boolean oneCard;

    //SmartMoves
    private int hints;
    private int smartMoves;

    //power ups & history
    private int undos;
    private int roundsLeft;
    private ArrayList<Action> history;

    public GameSave(String gameSave) {
    }

    /**
     * Every argument is stored directly, and the history list is kept by reference, so later
     * changes the caller makes to that list show up in this save.
     */
    public GameSave(String boardState, String deckState, String visibleHeapState, String stackState, int gameID,
                    int score, int moves, int multiplier, long time, boolean vegas, boolean oneCard, int hints,
                    int smartMoves, int undos, int roundsLeft, ArrayList<Action> history){
        this.boardState = boardState;
        this.deckState = deckState;
        this.visibleHeapState = visibleHeapState;
        this.stackState = stackState;
        this.gameID = gameID;
        this.score = score;
        this.moves = moves;
        this.multiplier = multiplier;
        this.time = time;
        this.vegas = vegas;
        this.oneCard = oneCard;
        this.hints = hints;
        this.smartMoves = smartMoves;
        this.undos = undos;
        this.roundsLeft = roundsLeft;
        this.history = history;
    }

    public boolean getVegas(){
        return vegas;
    }

    public boolean getOneCard(){
        return oneCard;
    }

    public String getBoardState(){
        return boardState;
    }

    public String getStackState(){
        return stackState;
    }

    public String getDeckState(){
        return deckState;
    }

    public String getVisibleHeapState(){
        return visibleHeapState;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller that modifies it changes this save's
     * history.
     */
    public ArrayList<Action> getHistory(){
        return history;
    }

    public int getMoves(){
        return moves;
    }

    public int getMultiplier(){
        return multiplier;
    }

    public int getHints(){
        return hints;
    }

    public int getSmartMoves(){
        return smartMoves;
    }

    public int getUndos(){
        return undos;
    }

    public int getRoundsLeft(){
        return roundsLeft;
    }

    public long getTime(){
        return time;
    }

    public int getScore(){
        return score;
    }

    public int getGameID(){
        return gameID;
    }

}
