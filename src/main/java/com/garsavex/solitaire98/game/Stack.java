package com.garsavex.solitaire98.game;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.View;

import com.garsavex.solitaire98.MainActivity;

/**
 * Four foundation piles. Each pile builds one suit upward from value 1, and its suit is fixed by
 * its bottom card.
 */
public class Stack {

    /**
     * can receive only one type of card
     */
    private StackSpot[] spots;
    private Context context;


    public Stack(Context context, String card) {
        spots = new StackSpot[4];
        this.context = context;

        //New Stack from an old game
        String[] stateStacks = card.split(";");
        // The saved state is four ";"-separated tokens, one per pile, each the top card or "0" for
        // an empty pile.
        Log.d("STACKLOAAADING", card + " count: " + card.split(";").length);

        // Any other token count leaves every spot null.
        if (stateStacks.length == 4) {

            for (int i = 0; i < 4; i++) {

                spots[i] = new StackSpot();

                // A "0" token means an empty pile.
                if (!stateStacks[i].equals("0")) {

                    Card c = new Card(stateStacks[i], true);

                    //we add all the possible cards in the column
                    for (int j = 1; j < c.getValue(); j++) {
                        // Only the top card is saved, so the cards below it are rebuilt as values
                        // 1 to value-1 of the same color. A top card of value 5 yields five cards.
                        spots[i].add(new Card(j, c.getColor(), true));
                    }

                    //finally we add the final card too
                    spots[i].add(c);
                }
            }
        }
    }

    /**
     * New Stack empty (new game)
     *
     * @param context
     */
    public Stack(Context context) {
        this.context = context;
        spots = new StackSpot[4];
        for (int i = 0; i < 4; i++) {
            spots[i] = new StackSpot();
        }
    }

    /**
     * checks if is legit to put a card in one of the stack
     *
     * @param card  to be checked
     * @param which stack to work on (0->3)
     * @return true if it is legit
     */
    public boolean canMoveToStack(Card card, int which) {

        boolean possible = true;

        Log.d("Stack","WHICH: " + which);

        if (spots[which].size() > 0) {

            // The card must be exactly one higher than the current top and match the pile's bottom
            // card in color.
            if (spots[which].get(spots[which].size() - 1).getValue() == card.getValue() - 1
                && spots[which].get(0).getColor() == card.getColor()) {
                Log.d("Stack", "can go in stack " + which);
                possible = true;
            }
            else {
                Log.d("Stack", "CANNOT go in stack " + which);
                possible = false;
            }

        } else if (card.getValue() == 1) {
            // An empty pile accepts only a card of value 1.
            Log.d("Stack", "can go in stack " + which);
            possible = true;
        } else {
            Log.d("Stack", "CANNOT go in stack " + which);
            possible = false;
        }

        return possible;
    }

    /**
     * Adds the card to a stack and updates the stack's drag state and visibility.
     *
     * @param card
     * @param destination 0->3 Stack
     */
    public void moveCardToStack(Card card, int destination) {
        spots[destination].add(card);

        // The card's view is told its new origin pile so that a later drag or return starts there.
        if (card.getView() != null)
            card.getView().setFrom(spots[destination].getPosition());

        // Recomputes which cards of this pile can be dragged or seen once the new top is in place.
        updateStackDragAndVisibility(destination);
    }

    /**
     * Removes a usable card from a stack and returns it, or null if the stack is empty
     *
     * @param from from which stack we remove the card to be used
     */
    public Card removeUsableVisibleCard(int from) {

        Card mCard;

        if (spots[from] != null && spots[from].size() > 0) {
            // The pile's top card is removed, and the card under it becomes the draggable top.
            mCard = spots[from].remove(spots[from].size() - 1);
            updateStackDragAndVisibility(from);
        } else {
            mCard = null;
        }

        return mCard;
    }

    public int getStack1Count() {
        return spots[0].size();
    }

    public int getStack2Count() {
        return spots[1].size();
    }

    public int getStack3Count() {
        return spots[2].size();
    }

    public int getStack4Count() {
        return spots[3].size();
    }

    /**
     * Returns the top card's value, or 0 for an empty pile, matching the "0" token in getState.
     */
    public int getStack1Card() {
        if (spots[0] != null && spots[0].size() > 0) {
            return spots[0].get(spots[0].size() - 1).getValue();
        } else {
            return 0;
        }
    }

    public int getStack2Card() {
        if (spots[1] != null && spots[1].size() > 0) {
            return spots[1].get(spots[1].size() - 1).getValue();
        } else {
            return 0;
        }
    }

    public int getStack3Card() {
        if (spots[2] != null && spots[2].size() > 0) {
            return spots[2].get(spots[2].size() - 1).getValue();
        } else {
            return 0;
        }
    }

    public int getStack4Card() {
        if (spots[3] != null && spots[3].size() > 0) {
            return spots[3].get(spots[3].size() - 1).getValue();
        } else {
            return 0;
        }
    }

    public StackSpot[] getSpots() {
        return spots;
    }

    public Point getPosition(int stack) {
        return spots[stack].getPosition();
    }

    /**
     * Updates the position of each Spot. Any card added on it will be placed
     * accordingly to the new origin.
     *
     * @param positions
     */
    public void updateWithPoints(Point[] positions) {
        for (int i = 0; i < spots.length; i++) {
            // positions needs at least four entries, in pile order.
            spots[i].setPosition(positions[i]);
            for (int j = 0; j < spots[i].size(); j++) {
                // Every card gets a new view at the new origin. Only the top card's view is
                // created with true.
                if (j == spots[i].size() - 1)
                    spots[i].get(j).setCardView(((MainActivity) context).createPhysicalCard(spots[i].getPosition(), spots[i].get(j), true));
                else
                    spots[i].get(j).setCardView(((MainActivity) context).createPhysicalCard(spots[i].getPosition(), spots[i].get(j), false));
            }
        }
    }

    /**
     * @return the top card of each stack, separated by ";", with "0" for an empty stack
     */
    public String getState() {

        String st = "";
        for (int i = 0; i < spots.length; i++) {

            // Only the top card is written, because the constructor rebuilds the cards below from
            // its value.
            if (spots[i].size() > 0)
                st += spots[i].get(spots[i].size() - 1).getString(false);
            else
                st += "0";

            if (i != spots.length - 1)
                st += ";";
        }

        Log.d("StackState", st);
        return st;
    }

    /**
     * Updates the draggable state of the stack, as well as the visibility of all its cards.
     * Only the top card is draggable; only the two top cards are visible.
     * ** only for ONE stack.
     *
     * @param which
     */
    private void updateStackDragAndVisibility(int which) {

        // Example with five cards: index 4 is draggable, indices 3 and 4 are visible, and 0 to 2
        // are hidden. This keeps the card beneath already shown when the top one is dragged away.
        for (int i = 0; i < spots[which].size(); i++) {

            if (i < spots[which].size() - 1) {
                //lower card - not draggable
                if (spots[which].get(i).getView().isDraggable()) {
                    spots[which].get(i).getView().setIsDraggable(false);
                }
            } else {
                //top card - draggable
                if (!spots[which].get(i).getView().isDraggable()) {
                    spots[which].get(i).getView().setIsDraggable(true);
                }
            }

            // Only the two highest cards stay visible.
            if (i < spots[which].size() - 2) {

                //not visible
                if (spots[which].get(i).getView().getVisibility() != View.INVISIBLE) {
                    spots[which].get(i).getView().setVisibility(View.INVISIBLE);
                }
            } else {
                //visible
                if (spots[which].get(i).getView().getVisibility() != View.VISIBLE) {
                    spots[which].get(i).getView().setVisibility(View.VISIBLE);
                }
            }

        }

    }
}
