/*
 * Records one move so that it can be undone: the source and target pile codes, where the moved run
 * started or how many cards were drawn, whether a card was turned up, and the moved card's value
 * and suit. Every field except points is fixed at construction; points is set afterwards through
 * setPoints.
 */
package com.garsavex.solitaire98.game;

/**
 * One move of the history, by pile codes: 0 stock, 1 waste, 3..6 foundations, 7..13 columns.
 */
public class Action {

    private final int fromWhich;
    private final int toWhich;
    private final int fromIndex;
    /**
     * Recorded so an undo knows whether to turn the source column's top card face down again.
     */
    private final boolean revealed;
    private final int value;
    private final int color;
    /** Points the move gave, kept for an undo after the game is saved and continued. */
    private int points;

    /**
     * @param fromIndex for a draw, the number of cards drawn
     * @param revealed  whether the move turned up a card of its source column
     * @param value     value of the moved card (the top of a run)
     * @param color     suit of the moved card
     */
    public Action(int fromWhich, int toWhich, int fromIndex, boolean revealed, int value, int color) {
        this.fromWhich = fromWhich;
        this.toWhich = toWhich;
        this.fromIndex = fromIndex;
        this.revealed = revealed;
        this.value = value;
        this.color = color;
    }

    public int getFromWhich() {
        return fromWhich;
    }

    public int getToWhich() {
        return toWhich;
    }

    public int getFromIndex() {
        return fromIndex;
    }

    public boolean isRevealed() {
        return revealed;
    }

    public int getValue() {
        return value;
    }

    public int getColor() {
        return color;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }
}
