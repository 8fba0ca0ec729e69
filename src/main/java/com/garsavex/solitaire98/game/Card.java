/*
 * Parses and prints the text tokens used by deals and saves, and ties the face-up flag to the
 * card's view, so turning the card also changes what is shown. Value and suit never change after
 * construction; only the face-up flag and the view do.
 */
package com.garsavex.solitaire98.game;

/**
 * One playing card: a value from 1 (Ace) to 13 (King), a suit and a face-up flag. Its token is the
 * value followed by the suit letter, for example "12h" for the Queen of hearts; saves may add
 * ":u" (face up) or ":d" (face down).
 */
public class Card {

    /** Suit letters, indexed by suit: spades, hearts, clubs, diamonds. */
    static final String SUITS = "shcd";

    private final int value;
    private final int color;
    private boolean revealed;
    private CardView view;

    public Card(String token, boolean revealed) {
        // A token without ':' takes the revealed argument. A suffix overrides it, and any suffix
        // other than "u" means face down.
        String[] parts = token.split(":");
        // Every character except the last forms the value, so "10d" gives 10 and 'd'. A
        // non-numeric value throws NumberFormatException.
        value = Integer.parseInt(parts[0].substring(0, parts[0].length() - 1));
        color = SUITS.indexOf(parts[0].charAt(parts[0].length() - 1));
        if (value < 1 || value > 13 || color < 0) {
            throw new IllegalArgumentException("Not a card: " + token);
        }
        this.revealed = parts.length > 1 ? parts[1].equals("u") : revealed;
    }

    public Card(int value, int color, boolean revealed) {
        this.value = value;
        this.color = color;
        this.revealed = revealed;
    }

    public int getValue() {
        return value;
    }

    /**
     * @return the suit (0 spades, 1 hearts, 2 clubs, 3 diamonds)
     */
    public int getColor() {
        return color;
    }

    /** Hearts and diamonds are red. */
    public boolean isRed() {
        // Suit indices alternate black and red, so the odd indices 1 (hearts) and 3 (diamonds) are
        // red.
        return color % 2 == 1;
    }

    public boolean isRevealed() {
        return revealed;
    }

    /** Turns the card face up or down, and its view with it. */
    public void setRevealed(boolean revealed) {
        this.revealed = revealed;
        if (view != null) {
            view.showFace(revealed);
        }
    }

    public CardView getView() {
        return view;
    }

    public void setCardView(CardView view) {
        this.view = view;
    }

    /**
     * @param withState whether the face-up flag is appended
     */
    public String getString(boolean withState) {
        // With state, the face-up 12h prints "12h:u"; without it, just "12h", which is the form
        // Heap writes in its saves.
        return value + "" + SUITS.charAt(color) + (withState ? (revealed ? ":u" : ":d") : "");
    }
}
