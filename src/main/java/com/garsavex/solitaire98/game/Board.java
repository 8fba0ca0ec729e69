/*
 * Holds the seven tableau columns and keeps each card's model and view in step. A board is built
 * from a deal or from a save, gets its views from updateWithPoints, and every mutator then ends
 * with relink, which rebuilds the column's chain of views and their draggable flags. Moves find a
 * run by the value and suit of its first card: removeThisCard lifts that card and everything on
 * it, while moveCardToBoard adds one card at a time.
 */
package com.garsavex.solitaire98.game;

import android.content.Context;
import android.graphics.Point;

import com.garsavex.solitaire98.MainActivity;
import com.garsavex.solitaire98.SolitaireApplication;
import com.garsavex.solitaire98.utils.SoundManager;

import java.util.ArrayList;

/**
 * The seven tableau columns. Cards build down in alternating red and black, and only a King may
 * go on an empty column.
 */
public class Board {

    /**
     * There are always seven columns, indexed 0..6; every loop here runs over exactly seven.
     */
    BoardColumn[] columns;
    private Context context;

    /**
     * New deal: column c gets c+1 cards, only the last one face up.
     */
    public Board(Context context, String[] deal) {
        this.context = context;
        columns = new BoardColumn[7];
        int next = 0;
        for (int c = 0; c < 7; c++) {
            columns[c] = new BoardColumn();
            // Column c takes the next c+1 tokens, so the first 28 tokens of the deal fill the
            // board (1+2+...+7 = 28) and the other 24 are left to the caller.
            for (int j = 0; j <= c; j++) {
                columns[c].add(new Card(deal[next++], j == c));
            }
        }
    }

    /**
     * Board from a save: the columns are separated by "|" and their cards by ",".
     */
    public Board(Context context, String state) {
        this.context = context;
        columns = new BoardColumn[7];
        // The -1 limit keeps trailing empty columns: "a|b||" splits into four strings rather than
        // two, so every column keeps its index.
        String[] cols = state.split("\\|", -1);
        for (int c = 0; c < 7; c++) {
            columns[c] = new BoardColumn();
            // Empty or missing columns stay empty. Saved tokens carry their own face-up suffix, so
            // the false argument applies only to tokens without ":u" or ":d".
            if (c < cols.length && !cols[c].isEmpty()) {
                for (String token : cols[c].split(",")) {
                    columns[c].add(new Card(token, false));
                }
            }
        }
    }

    public String getState() {
        StringBuilder st = new StringBuilder();
        for (int c = 0; c < 7; c++) {
            if (c > 0) st.append('|');
            for (int j = 0; j < columns[c].size(); j++) {
                if (j > 0) st.append(',');
                // Tokens are written with their state, so the save constructor can restore which
                // cards were face up.
                st.append(columns[c].get(j).getString(true));
            }
        }
        return st.toString();
    }

    /**
     * Places each column at its point and creates the views of its cards.
     */
    public void updateWithPoints(Point[] positions, int yEndLayer) {
        MainActivity activity = (MainActivity) context;
        // Face-down cards overlap at a third of the face-up gap; a 30 px face-up gap gives 10 px
        // between face-down cards.
        int visible = (int) activity.getVisibleCardSeparation();
        for (int c = 0; c < 7; c++) {
            BoardColumn column = columns[c];
            column.setOrigin(positions[c], visible / 3, visible);
            for (int j = 0; j < column.size(); j++) {
                Card card = column.get(j);
                // Each view's point is found by adding the gaps of the cards below it, so
                // face-down cards push it down by the smaller amount.
                card.setCardView(activity.createPhysicalCard(column.getPositionForI(j), card, card.isRevealed()));
            }
            relink(c);
        }
    }

    public boolean canMoveToBoard(Card card, int which) {
        BoardColumn column = columns[which];
        if (column.size() == 0) {
            return card.getValue() == 13;
        }
        Card last = column.get(column.size() - 1);
        // A card fits only on a face-up card one value higher and of the other colour, for example
        // 6h on 7s or 7c. A face-down top card accepts nothing.
        return last.isRevealed() && last.getValue() == card.getValue() + 1 && last.isRed() != card.isRed();
    }

    public boolean secondToLastCardIsHidden(int which) {
        BoardColumn column = columns[which];
        // True only when the column has at least two cards and the one under the top is face down,
        // so moving the top card would expose a hidden card.
        return column.size() >= 2 && !column.get(column.size() - 2).isRevealed();
    }

    /**
     * @return whether the card under the run that starts with card is face down
     */
    public boolean oneBeforeMovingCardsIsHidden(int which, Card card) {
        // Uses the first card in the column with that value and suit. When k is 0 the run starts
        // at the bottom and nothing lies under it.
        int k = indexOf(which, card.getValue(), card.getColor());
        return k > 0 && !columns[which].get(k - 1).isRevealed();
    }

    /**
     * Removes the named card and every card on it, and turns up the card left on top.
     *
     * @return the removed cards, the named one first; empty when it is not in the column
     */
    public Card[] removeThisCard(int which, int value, int color) {
        BoardColumn column = columns[which];
        int k = indexOf(which, value, color);
        if (k < 0) {
            return new Card[0];
        }
        ArrayList<Card> removed = new ArrayList<>();
        // Removing at index k again and again shifts the rest down, so the list keeps
        // bottom-to-top order: column [A,B,C] with k = 1 gives [B,C].
        while (column.size() > k) {
            removed.add(column.remove(k));
        }
        // If the new top card was face down, it is turned up and the flip sound plays.
        if (column.size() > 0 && !column.get(column.size() - 1).isRevealed()) {
            column.get(column.size() - 1).setRevealed(true);
            SoundManager sounds = ((SolitaireApplication) context.getApplicationContext()).getSoundManager();
            sounds.playSound(SoundManager.GameSound.FLIP);
        }
        relink(which);
        return removed.toArray(new Card[0]);
    }

    public void moveCardToBoard(Card card, int which) {
        BoardColumn column = columns[which];
        column.add(card);
        // A card placed on a column is always face up. Its view's return point becomes the slot
        // just computed for the new top index.
        card.setRevealed(true);
        if (card.getView() != null) {
            card.getView().setFrom(column.getPositionForI(column.size() - 1));
        }
        relink(which);
    }

    public Card removeUsableVisibleCard(int which) {
        BoardColumn column = columns[which];
        // The column must not be empty. The card under the removed one is not turned up here.
        Card card = column.remove(column.size() - 1);
        relink(which);
        return card;
    }

    public void hideLastCard(int which) {
        // Turns the top card face down; relink then clears that card's draggable flag.
        BoardColumn column = columns[which];
        if (column.size() > 0) {
            column.get(column.size() - 1).setRevealed(false);
            relink(which);
        }
    }

    private int indexOf(int which, int value, int color) {
        BoardColumn column = columns[which];
        // Searches upward from the bottom. With a single deck each value and suit appears once, so
        // the first match is the only one.
        for (int k = 0; k < column.size(); k++) {
            if (column.get(k).getValue() == value && column.get(k).getColor() == color) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Chains each card's view to the card lying on it; face-up cards are the draggable ones.
     */
    private void relink(int which) {
        BoardColumn column = columns[which];
        for (int j = 0; j < column.size(); j++) {
            // Cards that have no view yet, as before updateWithPoints, are skipped.
            CardView view = column.get(j).getView();
            if (view != null) {
                view.setNextCard(j + 1 < column.size() ? column.get(j + 1).getView() : null);
                view.setIsDraggable(column.get(j).isRevealed());
            }
        }
    }
}
