/*
 * A thin wrapper around a public ArrayList. The list is exposed so callers such as Heap can insert
 * at the bottom or clear it directly.
 */
package com.garsavex.solitaire98.game;

import java.util.ArrayList;

/**
 * An ordered pile of cards; index 0 is the bottom card.
 */
public class CardPile {

    public ArrayList<Card> list = new ArrayList<>();

    public int size() {
        return list.size();
    }

    public Card get(int i) {
        return list.get(i);
    }

    public void add(Card card) {
        list.add(card);
    }

    public Card remove(int i) {
        return list.remove(i);
    }
}
