package com.garsavex.solitaire98.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    @Test
    public void tapOnTheStockDrawsACard() {
        GameScreen screen = new GameScreen(GameScreen.intent(false, true));
        Heap heap = screen.game.getHeap();
        assertEquals(24, heap.getHeapDeckCount());
        Card top = heap.getHeapDeck().get(23);
        screen.tap(top.getView());
        assertEquals(23, heap.getHeapDeckCount());
        assertEquals(top, heap.getUsableVisibleCard());
        assertEquals(heap.getUsableVisibleCard().getView().getFrom().x, (int) top.getView().getX());
    }
}
