/*
 * Holds the stock and the waste and moves cards between them for draws, recycles and their undos,
 * keeping face-up flags, view return points and drag flags consistent. Only the waste's top card
 * is draggable: mutators clear the flag on the old top before changing the pile and set it on the
 * new top afterwards. updateWithPoints must run before any draw or undo that reads the points. The
 * undo paths call MainActivity.unlockInterface when the last animation ends, or at once when no
 * view moves.
 */
package com.garsavex.solitaire98.game;

import android.content.Context;
import android.graphics.Point;

import com.garsavex.solitaire98.MainActivity;

import java.util.ArrayList;

/**
 * The stock (deck) and the waste (visible heap). In both the last index is the top card, so the
 * last deck card is the next one drawn.
 */
public class Heap {

    private Context context;
    private CardPile deck = new CardPile();
    private CardPile visible = new CardPile();
    private int nbCardsType;
    /**
     * Null until updateWithPoints runs; the moveAll callers then pass a null point.
     */
    private Point[] points;
    /**
     * Cards moved by the latest draw, in draw order; getHeapVisiblePositionAndMoveTheRest animates
     * all of them except the first.
     */
    private ArrayList<Card> lastDrawn = new ArrayList<>();

    public Heap(Context context, String[] deckCards, String[] visibleCards, int nbCardsType) {
        this(context, deckCards, nbCardsType);
        for (String token : visibleCards) {
            // Saved waste cards come back face up. Empty tokens, such as the one from splitting an
            // empty string, are skipped.
            if (!token.isEmpty()) visible.add(new Card(token, true));
        }
    }

    public Heap(Context context, String[] deckCards, int nbCardsType) {
        this.context = context;
        this.nbCardsType = nbCardsType;
        for (String token : deckCards) {
            // Saved stock cards come back face down, and the last token becomes the top card, the
            // next one drawn.
            if (!token.isEmpty()) deck.add(new Card(token, false));
        }
    }

    public String getString() {
        return "deck: " + getDeckState() + " / visible: " + getVisibleState();
    }

    public int getHeapDeckCount() {
        return deck.size();
    }

    /**
     * @return the number of cards in the waste
     */
    public int getHeapVisibleCard() {
        return visible.size();
    }

    /**
     * @param heapPoints [0] the waste, [1] the stock
     */
    public void updateWithPoints(Point[] heapPoints) {
        points = heapPoints;
        MainActivity activity = (MainActivity) context;
        // The third argument is false for every stock card and true only for the waste's top card.
        for (Card card : deck.list) {
            card.setCardView(activity.createPhysicalCard(points[1], card, false));
        }
        for (int i = 0; i < visible.size(); i++) {
            Card card = visible.get(i);
            card.setCardView(activity.createPhysicalCard(points[0], card, i == visible.size() - 1));
        }
    }

    public boolean canDrawCard() {
        return deck.size() > 0;
    }

    /**
     * Moves up to count cards from the top of the stock to the waste; the first one drawn is the
     * tapped card, which the caller animates.
     *
     * @return the number of cards moved
     */
    public int drawCardFromHeap(int count, Card tapped) {
        lastDrawn.clear();
        // The old top loses its drag flag before cards land on it, and the new top gains it after
        // the loop.
        setTopDraggable(false);
        // Stops early when the stock runs out: drawing 3 with 2 left moves 2 and returns 2. Each
        // card leaves the stock's top and lands on the waste's top, so the last card drawn ends up
        // on top.
        while (lastDrawn.size() < count && deck.size() > 0) {
            Card card = deck.remove(deck.size() - 1);
            card.setRevealed(true);
            visible.add(card);
            // Only the view's return point changes here; the caller animates the first card and
            // getHeapVisiblePositionAndMoveTheRest animates the others.
            if (card.getView() != null) card.getView().setFrom(points[0]);
            lastDrawn.add(card);
        }
        setTopDraggable(true);
        return lastDrawn.size();
    }

    /**
     * Animates the cards drawn with the tapped one onto the waste.
     *
     * @return where the tapped card goes
     */
    public Point getHeapVisiblePositionAndMoveTheRest() {
        // Starts at index 1 because the caller animates the tapped card at index 0. Bringing each
        // view to the front in draw order leaves the last card drawn on top.
        for (int i = 1; i < lastDrawn.size(); i++) {
            CardView view = lastDrawn.get(i).getView();
            if (view != null) {
                view.getParent().bringChildToFront(view);
                ((MainActivity) context).goThere(view, points[0]);
            }
        }
        return points[0];
    }

    /**
     * Recycle: the waste goes back under the stock face down, first drawn on top.
     */
    public void putBackEverythingInHeap() {
        setTopDraggable(false);
        // Walking the waste from bottom to top and inserting each card at index 0 reverses it.
        // With an empty stock, waste [a,b,c] (c on top) becomes stock [c,b,a], so a, the first
        // card drawn, is drawn next again.
        for (int i = 0; i < visible.size(); i++) {
            Card card = visible.get(i);
            card.setRevealed(false);
            deck.list.add(0, card);
        }
        visible.list.clear();
        // The recycle passes false, so no unlock runs here; only the undo paths pass true.
        moveAll(deck, points == null ? null : points[1], false);
    }

    /**
     * Undo of a draw: the last count waste cards go back on the stock.
     */
    public void putBackInHeap(int count) {
        setTopDraggable(false);
        // Stops early if the waste empties. Cards return in reverse draw order, so the stock
        // regains its earlier order: undoing a draw of x then y pushes back y and then x, leaving
        // x on top.
        for (int i = 0; i < count && visible.size() > 0; i++) {
            Card card = visible.remove(visible.size() - 1);
            card.setRevealed(false);
            deck.add(card);
        }
        // The new waste top becomes draggable before the animation starts.
        setTopDraggable(true);
        moveAll(deck, points == null ? null : points[1], true);
    }

    /**
     * Undo of a move from the waste: the card becomes the waste top again.
     */
    public void putCardInVisibleHeapAndMove(Card card) {
        setTopDraggable(false);
        card.setRevealed(true);
        visible.add(card);
        setTopDraggable(true);
        CardView view = card.getView();
        if (view != null) {
            // The card is sent back to the waste point, and clearing its next-card link drops any
            // tie to a column card it lay under.
            view.setFrom(points[0]);
            view.setNextCard(null);
            view.getParent().bringChildToFront(view);
            ((MainActivity) context).goThere(view, points[0], unlock(), 0, false);
        } else {
            // Without a view nothing animates, so the interface is unlocked at once.
            unlock().run();
        }
    }

    /**
     * Undo of a recycle: the stock goes back to the waste in its order before the recycle.
     */
    public void putBackEverythingInVisibleHeap() {
        // Reverses the recycle by taking cards from the stock's top and adding them to the waste:
        // stock [c,b,a] becomes waste [a,b,c] again.
        while (deck.size() > 0) {
            Card card = deck.remove(deck.size() - 1);
            card.setRevealed(true);
            visible.add(card);
        }
        setTopDraggable(true);
        moveAll(visible, points == null ? null : points[0], true);
    }

    public Card removeUsableVisibleCard() {
        // Returns null when the waste is empty; otherwise the card beneath becomes the draggable
        // top.
        if (visible.size() == 0) return null;
        Card card = visible.remove(visible.size() - 1);
        setTopDraggable(true);
        return card;
    }

    public Card getUsableVisibleCard() {
        return visible.size() > 0 ? visible.get(visible.size() - 1) : null;
    }

    public CardPile getHeapDeck() {
        return deck;
    }

    public CardPile getHeapVisible() {
        return visible;
    }

    public String getDeckState() {
        // Saves write tokens without state, separated by ';' from bottom to top; the constructors
        // read them back with the stock face down and the waste face up.
        return join(deck);
    }

    public String getVisibleState() {
        return join(visible);
    }

    private static String join(CardPile pile) {
        StringBuilder st = new StringBuilder();
        for (int i = 0; i < pile.size(); i++) {
            if (i > 0) st.append(';');
            st.append(pile.get(i).getString(false));
        }
        return st.toString();
    }

    private void setTopDraggable(boolean draggable) {
        Card top = getUsableVisibleCard();
        // Does nothing when the waste is empty or its top card has no view yet.
        if (top != null && top.getView() != null) top.getView().setIsDraggable(draggable);
    }

    /**
     * Sends every card of the pile to the point, stacked in pile order, and unlocks the interface
     * afterwards when asked to.
     */
    private void moveAll(CardPile pile, Point point, boolean thenUnlock) {
        // The unlock runnable goes only with the last card's animation, so it runs once, when the
        // final card arrives. If the pile is empty or the last card has no view, it runs right
        // after the loop.
        Runnable end = thenUnlock ? unlock() : null;
        for (int i = 0; i < pile.size(); i++) {
            CardView view = pile.get(i).getView();
            if (view == null) continue;
            view.setFrom(point);
            // Stock views are never draggable; waste views keep the flag that setTopDraggable gave
            // them.
            if (pile == deck) view.setIsDraggable(false);
            // Bringing each view to the front in pile order leaves the top card drawn above the
            // others.
            view.getParent().bringChildToFront(view);
            boolean last = i == pile.size() - 1;
            ((MainActivity) context).goThere(view, point, last ? end : null, 0, false);
            if (last) end = null;
        }
        if (end != null) end.run();
    }

    private Runnable unlock() {
        return new Runnable() {
            @Override
            public void run() {
                ((MainActivity) context).unlockInterface();
            }
        };
    }
}
