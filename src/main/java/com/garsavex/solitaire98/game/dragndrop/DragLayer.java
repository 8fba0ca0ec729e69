/*
 * Intercepts a touch only when it goes down on a visible card while the interface is unlocked and
 * no automatic finish runs, and the rest of that gesture then comes to onTouchEvent. Movement past
 * the touch slop on a draggable card starts a drag that ends in drop; an up without a drag is a
 * tap. Both record the history size, lock the interface and hand the card, or a layout built
 * around its run, to MainActivity to animate. afterMove then starts the clock if a move was
 * recorded, and polls until the interface unlocks to try an automatic finish.
 */
package com.garsavex.solitaire98.game.dragndrop;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.garsavex.solitaire98.MainActivity;
import com.garsavex.solitaire98.game.CardView;
import com.garsavex.solitaire98.game.GameManager;

/**
 * The board. It takes the touches that start on a card: a tap plays the card where it can go, a
 * drag carries the card, or the run of cards lying on it, to where it is dropped.
 */
public class DragLayer extends RelativeLayout {

    /**
     * Card the current gesture started on; null means the whole gesture is ignored.
     */
    private CardView touched;
    private View dragged;
    private boolean dragging;
    /**
     * Set once fastFinish has been started; from then on no card takes touches and afterMove stops
     * polling.
     */
    private boolean finishing;
    /**
     * downX and downY are where the finger went down; offsetX and offsetY keep the finger's place
     * within the dragged view, so the view doesn't jump under the finger.
     */
    private float downX, downY, offsetX, offsetY;
    /**
     * History size when the move began, compared in afterMove to tell whether the move added an
     * entry.
     */
    private int movesBefore;

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private MainActivity activity() {
        return (MainActivity) getContext();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only the down event picks the card; later events of the same gesture keep that choice,
        // and returning true routes them to onTouchEvent.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touched = finishing || activity().isInterfaceLocked() ? null : cardAt(ev.getX(), ev.getY());
            dragging = false;
            downX = ev.getX();
            downY = ev.getY();
        }
        return touched != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (touched == null) {
            return false;
        }
        float x = ev.getX(), y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // A drag needs the finger to travel more than the slop: with a slop of 24 px, a
                // move of 15 px right and 20 px down (25 px) starts it, one of 10 and 20 (22.4 px)
                // does not.
                if (!dragging && touched.isDraggable() && Math.hypot(x - downX, y - downY) > slop) {
                    startDrag();
                }
                if (dragging) {
                    dragged.setX(x - offsetX);
                    dragged.setY(y - offsetY);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    drop();
                } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    tap();
                }
                touched = null;
                break;
        }
        return true;
    }

    /**
     * @return the topmost visible card under the point
     */
    private CardView cardAt(float x, float y) {
        // Walks from the last child, which is drawn on top, so overlapping cards resolve to the
        // one seen; points on an edge count as inside.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof CardView && child.getVisibility() == VISIBLE
                    && x >= child.getX() && x <= child.getX() + child.getWidth()
                    && y >= child.getY() && y <= child.getY() + child.getHeight()) {
                return (CardView) child;
            }
        }
        return null;
    }

    private void startDrag() {
        GameManager game = activity().getGameManager();
        // Taken before lockInterface and before any move, so afterMove can compare against it.
        movesBefore = game.getHistory().getActions().size();
        activity().lockInterface();
        // A card with cards on it is carried as a layout built around the run; a lone card is
        // moved itself and raised above its neighbours.
        if (touched.getNextCard() != null) {
            dragged = activity().createRelativeLayout(touched);
        } else {
            dragged = touched;
            bringChildToFront(touched);
        }
        // The offsets use the down point rather than where the slop was passed, so the card keeps
        // the grip it had when first touched.
        offsetX = downX - dragged.getX();
        offsetY = downY - dragged.getY();
        dragging = true;
    }

    private void drop() {
        GameManager game = activity().getGameManager();
        // The target is chosen from the center of the dragged view, using the touched card's size
        // in both cases.
        float centerX = dragged.getX() + touched.getWidth() / 2f;
        float centerY = dragged.getY() + touched.getHeight() / 2f;
        if (dragged == touched) {
            Point destination = game.getDestinationPoint(centerX, centerY, touched.getCard(), touched.getFrom(),
                    false, false, false);
            // With no valid destination the card animates back to the point it came from.
            activity().goThere(touched, destination != null ? destination : touched.getFrom(), true);
        } else {
            activity().stopDraggingRelativeLayout((RelativeLayout) dragged, centerX, centerY);
        }
        afterMove(game);
    }

    private void tap() {
        MainActivity activity = activity();
        GameManager game = activity.getGameManager();
        movesBefore = game.getHistory().getActions().size();
        activity.lockInterface();
        Point from = touched.getFrom();
        // -1 when from is not a board point.
        int column = columnOf(game, from);
        // A draggable card with others on it, in a column, moves as a run; every other card moves
        // alone.
        if (column >= 0 && touched.isDraggable() && touched.getNextCard() != null) {
            // The run is gathered before the first card moves, while the cards are still chained.
            boolean flip = game.getBoard().oneBeforeMovingCardsIsHidden(column, touched.getCard());
            RelativeLayout run = activity.createRelativeLayout(touched);
            Point destination = game.reactToClick(touched.getCard(), from, true);
            if (destination != null) {
                activity.moveRelativeLayoutAfterClick(run, destination, from, flip, null);
            } else {
                // With no destination the run is dispatched back to its own column, whose pile
                // code is column + 7.
                activity.dispatchRelativeLayout(run, column + 7, 0, false);
            }
        } else {
            // Only a card that can move comes to the front: a face-down card stays under its column.
            if (touched.isDraggable() || from == game.getIgpo().getPointForInt(0)) {
                bringChildToFront(touched);
            }
            Point destination = game.reactToClick(touched.getCard(), from, false);
            activity.goThere(touched, destination != null ? destination : touched.getFrom(), true);
        }
        afterMove(game);
    }

    private static int columnOf(GameManager game, Point from) {
        Point[] columns = game.getIgpo().getBoardPoints();
        // The board check sits in the loop condition, so a point that is not a board point returns
        // -1 at once; columns are matched on x alone.
        for (int i = 0; i < columns.length && game.getIgpo().isABoardPoint(from); i++) {
            if (columns[i].x == from.x) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first move starts the clock; once every card is face up the game finishes by itself.
     */
    private void afterMove(final GameManager game) {
        // A move counts only if it added a history entry; a card dropped back adds none and leaves
        // the clock untouched.
        if (game.getHistory().getActions().size() > movesBefore) {
            MainActivity.isFirstPlay = false;
            activity().startChrono();
        }
        // Waits one animation plus 50 ms, then re-checks every ANIM_DURATION while the interface
        // stays locked; it stops once the game is won or a finish is running.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (finishing || game.isWon()) {
                    return;
                }
                if (activity().isInterfaceLocked()) {
                    postDelayed(this, MainActivity.ANIM_DURATION);
                } else if (game.checkIfFinishable()) {
                    // Set before fastFinish, so another pending check or a touch can't start a
                    // second finish.
                    finishing = true;
                    game.fastFinish();
                }
            }
        }, MainActivity.ANIM_DURATION + 50);
    }
}
