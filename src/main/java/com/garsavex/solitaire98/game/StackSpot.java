/*
 * A card pile that also stores the screen point where it is drawn; the point stays null until
 * setPosition is called.
 */
package com.garsavex.solitaire98.game;

import android.graphics.Point;

/**
 * One foundation pile: index 0 is its Ace.
 */
public class StackSpot extends CardPile {

    private Point position;

    public Point getPosition() {
        return position;
    }

    public void setPosition(Point position) {
        this.position = position;
    }
}
