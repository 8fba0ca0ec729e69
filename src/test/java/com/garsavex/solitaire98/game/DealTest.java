/*
 * Checks the game engine through real MainActivity screens built by GameScreen: a fresh deal's
 * column and stock layout and its replay from the game id, the rules for moving cards onto
 * columns, one-card and three-card draws against the Vegas recycle limits, and a game saved on
 * pause and read back when continued. Positions are compared through the engine's state strings,
 * so the tests also pin their format. Each screen is ended through its controller before the next
 * one opens.
 */
package com.garsavex.solitaire98.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garsavex.solitaire98.R;
import com.garsavex.solitaire98.databank.GameChooser;
import com.garsavex.solitaire98.saves.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The deal, the column rules, the stock and a saved game, through the game as MainActivity runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class DealTest {

    @Test
    public void aDealFillsTheColumnsAndTheStockAndItsIdReplaysIt() {
        // Normal scoring with a one-card draw, dealt fresh rather than loaded.
        GameScreen screen = new GameScreen(GameScreen.intent(false, true));
        Board board = screen.game.getBoard();
        // Column c holds c+1 cards with only its last face up: 28 cards on the board, leaving 24
        // of 52 in the stock and none turned yet.
        for (int c = 0; c < 7; c++) {
            assertEquals(c + 1, board.columns[c].size());
            for (int j = 0; j <= c; j++) {
                assertEquals(j == c, board.columns[c].get(j).isRevealed());
            }
        }
        assertEquals(24, screen.game.getHeapCount());
        assertEquals(0, screen.game.getHeapVisibleCard());

        // The deal reads back as the game id, a slash, then the cards separated by semicolons; 52
        // distinct entries prove no card repeats.
        String deal = GameChooser.getThisGame(RuntimeEnvironment.getApplication(), screen.game.getGameId());
        assertTrue(deal.startsWith(screen.game.getGameId() + "/"));
        assertEquals(52, new HashSet<>(Arrays.asList(deal.split("/")[1].split(";"))).size());

        // The first screen is ended before a second opens with the same gameID, which must lay out
        // the same board and the same stock order.
        screen.controller.pause().stop().destroy();
        Intent restart = GameScreen.intent(false, true);
        restart.putExtra("gameID", screen.game.getGameId());
        GameScreen again = new GameScreen(restart);
        assertEquals(board.getState(), again.game.getBoard().getState());
        assertEquals(screen.game.getHeap().getDeckState(), again.game.getHeap().getDeckState());
    }

    @Test
    public void columnsTakeADescendingRunOfAlternateColoursAndOnlyAKingWhenEmpty() {
        // Columns split on |, cards on commas, each with :u or :d for face up or down: column 0 is
        // 2c down under 8h and 7s, column 2 is empty, column 6 is 3d down under 5s.
        GameScreen screen = GameScreen.resume("2c:d,8h:u,7s:u|9c:u||13d:u|1h:u|12c:u|3d:d,5s:u",
                "4h;6c", "", "0;0;0;0", false, true, -1);
        Board board = screen.game.getBoard();
        Card eightOfHearts = board.columns[0].get(1), sevenOfSpades = board.columns[0].get(2);
        Card kingOfDiamonds = board.columns[3].get(0), queenOfClubs = board.columns[5].get(0);
        // The 8h goes on the 9c, one lower and red on black; the 7s is black on black, and the 8h
        // is not one below the king of diamonds.
        assertTrue(board.canMoveToBoard(eightOfHearts, 1));
        assertFalse(board.canMoveToBoard(sevenOfSpades, 1));
        assertFalse(board.canMoveToBoard(eightOfHearts, 3));
        // The empty column 2 takes a king but not a queen, while the queen of clubs fits on the
        // king of diamonds.
        assertTrue(board.canMoveToBoard(kingOfDiamonds, 2));
        assertFalse(board.canMoveToBoard(queenOfClubs, 2));
        assertTrue(board.canMoveToBoard(queenOfClubs, 3));
        assertFalse("a face-down card takes nothing", board.canMoveToBoard(new Card("2s", true), 6));
        // The 8h run lies right above the face-down 2c, so moving it would turn a card up; the 7s
        // lies above the face-up 8h.
        assertTrue(board.oneBeforeMovingCardsIsHidden(0, eightOfHearts));
        assertFalse(board.oneBeforeMovingCardsIsHidden(0, sevenOfSpades));
    }

    @Test
    public void oneCardAndThreeCardDrawsRecycleWithinVegasLimits() {
        // Vegas, one-card, no rounds left. Tapping index 1, the 6c, draws it first, so the last
        // card of the deck string is the top of the stock.
        GameScreen one = GameScreen.resume("13s:u||||||", "4h;6c", "", "0;0;0;0", true, true, 0);
        Heap heap = one.game.getHeap();
        one.tap(heap.getHeapDeck().get(1).getView());
        assertEquals("6c", heap.getVisibleState());
        one.tap(heap.getHeapDeck().get(0).getView());
        assertEquals("6c;4h", heap.getVisibleState());
        // A click on the empty stock place is the recycle; with no rounds left the stock stays
        // empty.
        one.activity.findViewById(R.id.heap_deck).performClick();
        one.settle();
        assertEquals("Vegas one-card: no recycle", "", heap.getDeckState());
        one.controller.pause().stop().destroy();

        // Three-card draw with two rounds left: a tap on the top card turns 10s, 5h and 6c, and
        // the next tap turns the lone 4h.
        GameScreen three = GameScreen.resume("13s:u||||||", "4h;6c;5h;10s", "", "0;0;0;0", true, false, 2);
        heap = three.game.getHeap();
        for (int round = 0; round < 3; round++) {
            three.tap(heap.getHeapDeck().get(heap.getHeapDeckCount() - 1).getView());
            assertEquals("10s;5h;6c", heap.getVisibleState());
            three.tap(heap.getHeapDeck().get(0).getView());
            assertEquals("10s;5h;6c;4h", heap.getVisibleState());
            three.activity.findViewById(R.id.heap_deck).performClick();
            three.settle();
            // The first two recycles put all four cards back in their starting order; the third,
            // with the rounds spent, leaves the stock empty.
            assertEquals("Vegas three-card: two recycles", round < 2 ? "4h;6c;5h;10s" : "", heap.getDeckState());
        }
    }

    @Test
    public void aPausedGameIsSavedAndGoesOnFromWhereItWas() {
        GameScreen screen = new GameScreen(GameScreen.intent(false, false));
        Heap heap = screen.game.getHeap();
        // Three-card mode: index 23 is the top of the fresh 24-card stock, so this tap draws
        // three.
        screen.tap(heap.getHeapDeck().get(23).getView());
        String board = screen.game.getBoard().getState(), deck = heap.getDeckState(), waste = heap.getVisibleState();
        screen.controller.pause().stop().destroy();
        assertTrue(FileManager.hasSave(RuntimeEnvironment.getApplication(), false, false));

        // Continued from the save of the same mode, the game must show the same board, stock and
        // waste.
        GameScreen again = new GameScreen(GameScreen.continued(false, false));
        assertEquals(board, again.game.getBoard().getState());
        assertEquals(deck, again.game.getHeap().getDeckState());
        assertEquals(waste, again.game.getHeap().getVisibleState());
        // Index 20 is the top of the 21 cards left after the first draw; this second draw leaves
        // 18.
        again.tap(again.game.getHeap().getHeapDeck().get(20).getView());
        assertEquals(18, again.game.getHeapCount());
        // Two undos reach back past the pause through the saved history, to the untouched stock of
        // 24.
        again.activity.findViewById(R.id.ingame_button_undo).performClick();
        again.settle();
        again.activity.findViewById(R.id.ingame_button_undo).performClick();
        again.settle();
        assertEquals("the saved history undoes the first draw", 24, again.game.getHeapCount());
    }
}
