/*
 * A column pile that also knows where it is drawn. setOrigin stores the origin point and the two
 * vertical gaps, and getPositionForI works out each card's point from them, so setOrigin must run
 * first.
 */
package com.garsavex.solitaire98.game;

import android.graphics.Point;

/**
 * One tableau column: index 0 is the bottom card, the last one is the exposed card.
 */
public class BoardColumn extends CardPile {

    private Point origin;
    private int hiddenSeparation;
    private int visibleSeparation;

    void setOrigin(Point origin, int hiddenSeparation, int visibleSeparation) {
        this.origin = origin;
        this.hiddenSeparation = hiddenSeparation;
        this.visibleSeparation = visibleSeparation;
    }

    /**
     * @return a new point where the card at index i lies; i may be size(), the slot one past the
     * last card
     */
    public Point getPositionForI(int i) {
        int y = origin.y;
        // Each card below i adds the face-up or face-down gap. The j < size() bound lets i reach
        // size() without reading past the list. Example: origin y 100, two face-down cards and
        // gaps 10/30 put slot 2 at y 120.
        for (int j = 0; j < i && j < size(); j++) {
            y += get(j).isRevealed() ? visibleSeparation : hiddenSeparation;
        }
        return new Point(origin.x, y);
    }
}
