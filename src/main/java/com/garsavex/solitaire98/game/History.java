/*
 * Records each move as an Action whose source and target are integer pile codes: 0 and 1 for the
 * heap, 3 + stack for the four foundations (3 to 6) and 7 + column for the columns. Each recorder
 * appends exactly one entry, and the newest entry is read or removed from the end, so the list
 * works as a stack.
 */
package com.garsavex.solitaire98.game;

import java.util.ArrayList;

/**
 * The undo stack: one action per move, with the pile codes GameManager.undo reverses.
 */
public class History {

    private ArrayList<Action> actions;

    public History() {
        this(new ArrayList<Action>());
    }

    public History(ArrayList<Action> actions) {
        // The given list is kept, not copied, so the caller and this history share it; null starts
        // an empty one.
        this.actions = actions == null ? new ArrayList<Action>() : actions;
    }

    public void heapToHeap(int count) {
        // The third field holds the number of cards drawn; only this recorder fills it.
        actions.add(new Action(0, 1, count, false, 0, 0));
    }

    public void putBackEverythingInHeap() {
        actions.add(new Action(1, 0, 0, false, 0, 0));
    }

    public void heapToStack(Card card, int stack) {
        // The moved card's value and color go in the last two fields; the other recorders, except
        // boardToBoard, leave them 0.
        actions.add(new Action(1, 3 + stack, 0, false, card.getValue(), card.getColor()));
    }

    public void heapToBoard(Card card, int column) {
        actions.add(new Action(1, 7 + column, 0, false, card.getValue(), card.getColor()));
    }

    public void boardToStack(int column, int stack, boolean flip) {
        // flip goes in the revealed field, which ScoreManager and the save read back.
        actions.add(new Action(7 + column, 3 + stack, 0, flip, 0, 0));
    }

    public void stackToBoard(int stack, int column) {
        actions.add(new Action(3 + stack, 7 + column, 0, false, 0, 0));
    }

    public void boardToBoard(int from, int to, boolean flip, Card top) {
        actions.add(new Action(7 + from, 7 + to, 0, flip, top.getValue(), top.getColor()));
    }

    public void stackToStack(int from, int to) {
        actions.add(new Action(3 + from, 3 + to, 0, false, 0, 0));
    }

    /**
     * Entries are recorded as the moves happen, so there is nothing left to complete.
     */
    public void completeReport() {
    }

    public Action getLastAction() {
        return actions.isEmpty() ? null : actions.get(actions.size() - 1);
    }

    public Action removeLastAction() {
        // Throws IndexOutOfBoundsException on an empty history, where getLastAction returns null
        // instead.
        return actions.remove(actions.size() - 1);
    }

    public ArrayList<Action> getActions() {
        // The live list is returned; DragLayer compares its size before and after a touch.
        return actions;
    }

    public boolean isEmpty() {
        return actions.isEmpty();
    }
}
