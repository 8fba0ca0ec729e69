package com.garsavex.solitaire98.game;

import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garsavex.solitaire98.game.dragndrop.DragLayer;
import com.garsavex.solitaire98.options.Options;
import com.garsavex.solitaire98.utils.Tools;

/**
 * Holds the drop-target origins of every pile. x comes from the on-screen location, while y is the
 * offset from the nearest DragLayer or root ancestor (see getRelativeTop).
 */
public class InGamePositionsObject {

    private Point[] stackPoints;
    private Point[] heapPoints;
    private Point[] boardPoints;
    /**
     * Bottom edge of the game layout in its parent's coordinates. It is the lower bound of every
     * board column's drop area.
     */
    private int yEndLayer;


    /**
     * Constructor
     * Calculates directly all the destination points
     *
     * @param gameLayout
     */
    public InGamePositionsObject(ViewGroup gameLayout) {


        // With a null layout, all three arrays stay null and yEndLayer stays 0, so any later
        // getter or hit test on them throws.
        if (gameLayout != null) {

            int[] location;

            /*
             * Calculate stacks points
             */

            stackPoints = new Point[4];

            // Ids are looked up by name, column_stack_1 to column_stack_4. A view that is not
            // found leaves a null entry in its slot.
            for (int dest = 0; dest < 4; dest++) {

                String name = "column_stack_" + (dest + 1);
                RelativeLayout stack = (RelativeLayout) gameLayout.findViewById(Tools.getResId(gameLayout.getContext(), name, "id"));

                if (stack != null) {

                    location = new int[2];
                    stack.getLocationOnScreen(location);

                    stackPoints[dest] = new Point(location[0], getRelativeTop(stack));
                }

            }

            /**
             * Calculate heap points
             */
            heapPoints = new Point[2];

            for (int dest = 0; dest < 2; dest++) {

                String name;

                // heapPoints[0] is the visible heap and heapPoints[1] is the deck. The destination
                // codes in getPointForInt rely on this order.
                if (dest == 0) {
                    name = "heap_visible";
                } else {
                    name = "heap_deck";
                }

                RelativeLayout destView = (RelativeLayout) gameLayout.findViewById(Tools.getResId(gameLayout.getContext(), name, "id"));

                if (destView != null) {

                    location = new int[2];
                    destView.getLocationOnScreen(location);

                    heapPoints[dest] = new Point(location[0], getRelativeTop(destView));
                }

            }

            /**
             * Calculate board points
             */
            boardPoints = new Point[7];

            for (int dest = 0; dest < 7; dest++) {

                String name = "column_board_" + (dest + 1);
                RelativeLayout board = (RelativeLayout) gameLayout.findViewById(Tools.getResId(gameLayout.getContext(), name, "id"));

                if (board != null) {

                    location = new int[2];
                    board.getLocationOnScreen(location);

                    // Right-handed: index i is column_board_(i+1). Otherwise the order is
                    // mirrored, so column_board_1 goes to index 6 and column_board_7 goes to index
                    // 0.
                    if (Options.isRightHandedEnabled()) {
                        boardPoints[dest] = new Point(location[0], getRelativeTop(board));
                    } else {
                        boardPoints[6 - dest] = new Point(location[0], getRelativeTop(board));
                    }

                }

            }

            /** calculates y-end layer */
            yEndLayer = (int) gameLayout.getY() + gameLayout.getHeight();

        }


    }

    /*
     * Getters
     */

    public Point[] getStackPoints() {

        //debug
        Log.d("stackPoints",stackPoints[0].x + "/" + stackPoints[0].y + "," + stackPoints[1].x + "/" + stackPoints[1].y+ "," +
                stackPoints[2].x + "/" + stackPoints[2].y + "," + stackPoints[3].x + "/" + stackPoints[3].y);

        return stackPoints;
    }

    public void setStackPoints(Point[] stackPoints) {
        this.stackPoints = stackPoints;
    }

    public Point[] getHeapPoints() {

        //debug
        Log.d("heapPoints",heapPoints[0].x + "/" + heapPoints[0].y + "," + heapPoints[1].x + "/" + heapPoints[1].y);

        return heapPoints;
    }

    public void setHeapPoints(Point[] heapPoints) {
        this.heapPoints = heapPoints;
    }

    public Point[] getBoardPoints() {
        return boardPoints;
    }

    public void setBoardPoints(Point[] boardPoints) {
        this.boardPoints = boardPoints;
    }

    /**
     * Return relative value Y of a view in the absolute layout (instead of the parent layout)
     *
     * @param myView
     */
    private int getRelativeTop(View myView) {
        // Walks up the parents and sums getTop() until the parent is a DragLayer or the root. For
        // example, tops of 40 and 120 give 160.
        if (myView.getParent() instanceof DragLayer || myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    /**
     * Determines the destination for a view given its X and Y position.
     * The size of the view will be added to determine if it "touches" the
     * future destination.
     *
     * @param x
     * @param y
     * @param cardMeasurements
     * @return -1 if there is no destination.
     *         Actual destination in any other case.
     */
    public int getIntDestinationForXY(float x, float y, Point cardMeasurements) {

        /**  Stack check */

        for (int dest = 0; dest < 4; dest++) {
            // The checks run in this order: stacks, board columns, heap. The first hit wins, so
            // where areas overlap the earlier group takes the drop. The bounds are strict, so a
            // point exactly on an edge is not a hit.
            if (x < stackPoints[dest].x + cardMeasurements.x &&
                    x > stackPoints[dest].x &&
                    y < stackPoints[dest].y + cardMeasurements.y &&
                    y > stackPoints[dest].y) {

                // Stacks 0 to 3 map to destination codes 3 to 6.
                return dest + 3;

            }
        }

        /** check cards in the board */
        for (int i = 0; i < 7; i++) {
            // A board column accepts any y from its top down to yEndLayer, not just one card
            // height, so a drop anywhere along a long column still hits.
            boolean inBoundaries = x < boardPoints[i].x + cardMeasurements.x && x > boardPoints[i].x &&
                    y < yEndLayer && y > boardPoints[i].y;

            if (inBoundaries) {
                // Board columns 0 to 6 map to codes 7 to 13.
                return i + 7;
            }
        }

        /**  Heap check */

        for (int dest = 0; dest < 2; dest++) {

            if (x < heapPoints[dest].x + cardMeasurements.x &&
                    x > heapPoints[dest].x &&
                    y < heapPoints[dest].y + cardMeasurements.y &&
                    y > heapPoints[dest].y) {

                // The heap codes are reversed: the visible heap (index 0) is code 1 and the deck
                // (index 1) is code 0.
                return 1 - dest;
            }
        }

        /** else */
        return -1;
    }


    /**
     * Determines the destination for a view given its X and Y position.
     * The size of the view will be added to determine if it "touches" the
     * future destination.
     *
     * @param x
     * @param y
     * @param cardMeasurements
     * @return null if there is no destination.
     *         Actual destination in any other case.
     */
    public Point getPointDestination(float x, float y, Point cardMeasurements) {

        Point screenLocation = null;

        // Returns null when nothing is hit. Otherwise it returns the shared Point from the arrays,
        // not a new one.
        int destination = getIntDestinationForXY(x, y, cardMeasurements);
        if (destination != -1) {
            screenLocation = getPointForInt(destination);
        }

        return screenLocation;
    }

    public Point getPointForInt(int from) {
        Point screenLocation = null;

        // Code 2 and anything outside 0 to 13 have no case and yield null.
        switch (from) {
            case 0:
                screenLocation = heapPoints[1];
                break;
            case 1:
                screenLocation = heapPoints[0];
                break;
            case 3:
                screenLocation = stackPoints[0];
                break;
            case 4:
                screenLocation = stackPoints[1];
                break;
            case 5:
                screenLocation = stackPoints[2];
                break;
            case 6:
                screenLocation = stackPoints[3];
                break;
            case 7:
                screenLocation = boardPoints[0];
                break;
            case 8:
                screenLocation = boardPoints[1];
                break;
            case 9:
                screenLocation = boardPoints[2];
                break;
            case 10:
                screenLocation = boardPoints[3];
                break;
            case 11:
                screenLocation = boardPoints[4];
                break;
            case 12:
                screenLocation = boardPoints[5];
                break;
            case 13:
                screenLocation = boardPoints[6];
                break;
        }

        return screenLocation;
    }

    public int getYEndLayer() {
        return yEndLayer;
    }

    /**
     *
     * @param point to be checked
     * @return whether this point is one of the 7 board points
     */
    public boolean isABoardPoint(Point point) {
        // x must equal one of the seven column x values. y is compared only with column 0's top,
        // so a point level with or below that row passes.
        if ((point.x == getBoardPoints()[0].x || point.x == getBoardPoints()[1].x ||
                point.x == getBoardPoints()[2].x || point.x == getBoardPoints()[3].x ||
                point.x == getBoardPoints()[4].x || point.x == getBoardPoints()[5].x ||
                point.x == getBoardPoints()[6].x) && point.y >= getBoardPoints()[0].y) {
            return true;
        } else {
            return false;
        }
    }

    /**
     *
     * @param point to be checked
     * @return whether this point is one of the 4 stack points
     */
    public boolean isAStackPoint(Point point) {
        // x must match one of the four stacks. y must equal the y of the first or the last stack.
        if ((point.x == getStackPoints()[0].x || point.x == getStackPoints()[1].x
                || point.x == getStackPoints()[2].x || point.x == getStackPoints()[3].x)
                && (point.y == getStackPoints()[0].y || point.y == getStackPoints()[3].y)) {
            return true;
        } else {
            return false;
        }
    }
}
