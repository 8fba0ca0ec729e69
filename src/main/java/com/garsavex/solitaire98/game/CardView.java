/*
 * Builds a card's picture in code from two stacked children: a white text face with rank and suit
 * sign, and an image of the current card back. showFace toggles which of the two is visible. The
 * view also carries the drag state the game reads: the point it returns to, whether it may be
 * dragged, and the view of the next card on it in the column, which Board keeps up to date. Two
 * helpers play feedback animations without moving the card.
 */
package com.garsavex.solitaire98.game;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsavex.solitaire98.R;
import com.garsavex.solitaire98.SolitaireApplication;
import com.garsavex.solitaire98.utils.Tools;

/**
 * The view of one card: its face (rank and suit) when face up, the chosen back when face down.
 * It is placed on the board by its translation, at the point of the pile it belongs to.
 */
public class CardView extends RelativeLayout {

    /**
     * Indexed by value minus one: value 1 gives A, 12 gives Q and 13 gives K.
     */
    private static final String[] RANKS = {"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};
    /**
     * Indexed by Card's suit number, in the same order as its suit letters.
     */
    private static final String[] SUIT_SIGNS = {"\u2660", "\u2665", "\u2663", "\u2666"};

    private Card card;
    private boolean draggable;
    /**
     * The board point this card belongs at. Columns and heaps update it whenever the card changes
     * pile.
     */
    private Point from;
    private CardView nextCard;
    private TextView front;
    private ImageView back;

    public CardView(Context context, Card card, boolean isDraggable, Point position) {
        super(context);
        this.card = card;
        this.draggable = isDraggable;
        this.from = position;

        // A card has the size of a pile's place on the board.
        View pile = ((Activity) context).findViewById(R.id.heap_deck);
        // Before layout the pile view reports a width of 0, so the size falls back to 44 by 64 dp.
        // Once the pile has been laid out, cards take its measured size.
        int width = pile != null && pile.getWidth() > 0 ? pile.getWidth() : (int) Tools.convertDpToPixel(44, context);
        int height = pile != null && pile.getHeight() > 0 ? pile.getHeight() : (int) Tools.convertDpToPixel(64, context);
        setLayoutParams(new RelativeLayout.LayoutParams(width, height));

        front = new TextView(context);
        front.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        front.setBackgroundColor(Color.WHITE);
        front.setGravity(Gravity.TOP | Gravity.LEFT);
        front.setPadding(4, 2, 4, 2);
        // Value 12 with suit 1, for example, prints RANKS[11] followed by SUIT_SIGNS[1].
        front.setText(RANKS[card.getValue() - 1] + SUIT_SIGNS[card.getColor()]);
        front.setTextColor(card.isRed() ? Color.rgb(200, 0, 0) : Color.BLACK);
        addView(front);

        back = new ImageView(context);
        back.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        back.setScaleType(ImageView.ScaleType.FIT_XY);
        // The back is chosen by the resource name the appearance profile reports when the view is
        // built; no method here changes it afterwards.
        String backName = ((SolitaireApplication) context.getApplicationContext()).getAppearanceProfile().getCurrentBack();
        back.setImageResource(Tools.getResId(context, backName, "drawable"));
        addView(back);

        // Both children must exist before showFace runs, because it sets the visibility of each.
        showFace(card.isRevealed());
    }

    /**
     * Shows the face, or the back.
     */
    public void showFace(boolean faceUp) {
        // INVISIBLE rather than GONE keeps both children laid out at full size, so flipping never
        // changes the card's size.
        front.setVisibility(faceUp ? VISIBLE : INVISIBLE);
        back.setVisibility(faceUp ? INVISIBLE : VISIBLE);
    }

    public Card getCard() {
        return card;
    }

    public Point getFrom() {
        return from;
    }

    public void setFrom(Point from) {
        this.from = from;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setIsDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    /**
     * @return the card lying on this one in its column, or null
     */
    public CardView getNextCard() {
        return nextCard;
    }

    public void setNextCard(CardView nextCard) {
        this.nextCard = nextCard;
    }

    public View getFrontLayout() {
        return front;
    }

    /**
     * A short wiggle: the tapped card has nowhere to go.
     */
    public void noMovesAnimation() {
        // Rotation keyframes in degrees over 300 ms; the last keyframe is 0, so the card ends
        // upright.
        ObjectAnimator wiggle = ObjectAnimator.ofFloat(this, "rotation", 0, -6, 6, -6, 0);
        wiggle.setDuration(300);
        wiggle.start();
    }

    /**
     * A pulse on the stock's top card: drawing is the hint.
     */
    public void hintAnimation() {
        // One animator per axis, each lasting 600 ms and ending at scale 1, so the card returns to
        // its normal size.
        ObjectAnimator.ofFloat(this, "scaleX", 1f, 1.1f, 1f, 1.1f, 1f).setDuration(600).start();
        ObjectAnimator.ofFloat(this, "scaleY", 1f, 1.1f, 1f, 1.1f, 1f).setDuration(600).start();
    }
}
