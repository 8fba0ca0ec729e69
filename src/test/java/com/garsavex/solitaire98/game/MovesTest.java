/*
 * Plays one fixed position in normal and in Vegas scoring, records the full position before each
 * move, then undoes every move in reverse and checks that each undo restores exactly the recorded
 * position, score included. Moves are made as a player makes them, by taps and drags through
 * GameScreen, so the checks cover the touch handling as well as GameManager. Further tests follow
 * the Vegas running score across a restart and a new game, and an undo made after the game is
 * continued.
 */
package com.garsavex.solitaire98.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsavex.solitaire98.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Every kind of move, played on the board as a player plays it, scores its points in both modes,
 * and undo brings back the position and the score before it.
 */
@RunWith(RobolectricTestRunner.class)
public class MovesTest {

    /**
     * Replaced whenever a test opens another screen, so top, position and score always read the
     * current one.
     */
    private GameScreen screen;

    private CardView top(int column) {
        BoardColumn c = screen.game.getBoard().columns[column];
        return c.get(c.size() - 1).getView();
    }

    private String position() {
        GameManager g = screen.game;
        // Board, stock, waste, foundations and score in one string, so each undo check compares
        // all of them at once.
        return g.getBoard().getState() + " / " + g.getHeap().getDeckState() + " / " + g.getHeap().getVisibleState()
                + " / " + g.getStack().getState() + " / " + g.getScoreManager().getScore();
    }

    private void allMovesScoreAndUndo(boolean vegas) {
        // The waste shows 1c on top of 4c, the first foundation has 2h on top, and column 3 has 1d
        // up on a hidden 12h.
        screen = GameScreen.resume("5d:d,2s:u|3d:u|13c:u|12h:d,1d:u|3s:u|7c:d,9d:u,8s:u|10c:u",
                "6h;12d", "4c;1c", "2h;0;0;0", vegas, true, -1);
        assertEquals(vegas ? -52 : 0, screen.game.getScoreManager().getScore());
        // Normal points are scaled by the score manager's multiplicator and Vegas points never
        // are, so m is 1 in Vegas.
        int m = vegas ? 1 : screen.game.getScoreManager().getMultiplicator();
        ArrayList<String> before = new ArrayList<>();
        Heap heap = screen.game.getHeap();

        // waste to foundation, column to foundation turning a card up, column to column turning a
        // card up, a run to another column turning a card up, waste to column, a draw, waste to column
        int[][] expected = {{10 * m, 5}, {15 * m, 5}, {5 * m, 0}, {5 * m, 0}, {5 * m, 0}, {0, 0}, {5 * m, 0}};
        // expected[i][0] is the normal gain and [1] the Vegas one. The 1c goes home; the 1d goes
        // home and turns the 12h; the 2s goes onto the 3d and turns the 5d; the 9d,8s run goes
        // onto the 10c and turns the 7c; the 4c goes onto the 5d; the 12d is drawn and goes onto
        // the 13c.
        Runnable[] moves = {
                () -> screen.tap(heap.getUsableVisibleCard().getView()),
                () -> screen.tap(top(3)),
                () -> screen.dragTo(top(0), R.id.column_board_2),
                () -> screen.tap(screen.game.getBoard().columns[5].get(1).getView()),
                () -> screen.tap(heap.getUsableVisibleCard().getView()),
                () -> screen.tap(heap.getHeapDeck().get(heap.getHeapDeckCount() - 1).getView()),
                () -> screen.tap(heap.getUsableVisibleCard().getView()),
        };
        for (int i = 0; i < moves.length; i++) {
            before.add(position());
            int score = screen.game.getScoreManager().getScore();
            moves[i].run();
            assertEquals("move " + i, expected[i][vegas ? 1 : 0], screen.game.getScoreManager().getScore() - score);
        }
        assertEquals("13c:u,12d:u", join(screen.game.getBoard().columns[2]));
        assertEquals("10c:u,9d:u,8s:u", join(screen.game.getBoard().columns[6]));
        assertEquals("7c:u", join(screen.game.getBoard().columns[5]));

        // foundation to column, foundation to foundation, then the last stock card and a recycle
        before.add(position());
        int score = screen.game.getScoreManager().getScore();
        // The 2h leaves the first foundation for column 4's 3s; the loss is asserted without m.
        screen.dragTo(screen.game.getStack().getSpots()[0].get(1).getView(), R.id.column_board_5);
        assertEquals(vegas ? -5 : -15, screen.game.getScoreManager().getScore() - score);
        before.add(position());
        // The ace in the second foundation, the 1c, moves to the fourth, leaving 1h;0;1d;1c.
        screen.dragTo(screen.game.getStack().getSpots()[1].get(0).getView(), R.id.column_stack_4);
        assertEquals("1h;0;1d;1c", screen.game.getStack().getState());
        before.add(position());
        // After the 12d was drawn the 6h is the only stock card, at index 0; the recycle then
        // returns it.
        screen.tap(heap.getHeapDeck().get(0).getView());
        before.add(position());
        screen.activity.findViewById(R.id.heap_deck).performClick();
        screen.settle();
        assertEquals("6h", heap.getDeckState());

        // The moves counter is read once: undo must change the position but never this count.
        TextView movesView = screen.activity.findViewById(R.id.moves_amount);
        String movesPlayed = movesView.getText().toString();
        // Undo takes the newest move first, so before is walked backwards; at the end the history
        // is empty and the interface unlocked.
        for (int i = before.size() - 1; i >= 0; i--) {
            screen.activity.findViewById(R.id.ingame_button_undo).performClick();
            screen.settle();
            assertEquals("undo of move " + i, before.get(i), position());
            assertEquals("an undo is no move", movesPlayed, movesView.getText().toString());
        }
        assertTrue(screen.game.getHistory().isEmpty());
        assertFalse(screen.activity.isInterfaceLocked());
    }

    @Test
    public void theLayerThatCarriesALoneCardIsAsTallAsTheCard() {
        screen = GameScreen.resume("5d:d,2s:u|3d:u|13c:u|12h:d,1d:u|3s:u|7c:d,9d:u,8s:u|10c:u",
                "6h;12d", "4c;1c", "2h;0;0;0", false, true, -1);
        // Column 1 holds the 3d alone, so the layer has no cards beneath it to take its height
        // from.
        RelativeLayout layer = screen.activity.createRelativeLayout(top(1));
        assertEquals(top(1).getHeight(), layer.getLayoutParams().height);
    }

    private static String join(BoardColumn column) {
        StringBuilder st = new StringBuilder();
        for (int i = 0; i < column.size(); i++) {
            // Each card as getString(true) writes it, with its face state, as in the board state
            // string.
            st.append(i > 0 ? "," : "").append(column.get(i).getString(true));
        }
        return st.toString();
    }

    @Test
    public void everyMoveScoresAndUndoesInNormalScoring() {
        allMovesScoreAndUndo(false);
    }

    @Test
    public void everyMoveScoresAndUndoesInVegasScoring() {
        allMovesScoreAndUndo(true);
    }

    private int score() {
        return screen.game.getScoreManager().getScore();
    }

    /** Confirms a bottom button's popup and opens the game that it starts. */
    private void confirm(int button) {
        Intent next = screen.confirm(button);
        // The old screen is destroyed before the started game opens, as a finished activity would
        // be.
        screen.controller.pause().stop().destroy();
        screen = new GameScreen(next);
    }

    @Test
    public void theVegasRunningScoreKeepsEachDealAndMoveThroughARestartAndANewGame() {
        // Vegas starts at -52 and the 1s going home adds 5, giving -47; each confirmed restart or
        // new game costs another 52, so -99 then -151, carried across the screens.
        screen = GameScreen.resume("5c:d,9h:u|1s:u|||||", "4h;6c", "", "0;0;0;0", true, true, -1);
        screen.tap(top(1));
        assertEquals(-47, score());
        confirm(R.id.ingame_button_restart);
        assertEquals(-99, score());
        confirm(R.id.ingame_button_new_game);
        assertEquals(-151, score());
    }

    @Test
    public void undoInAContinuedGameTakesBackWhatTheMoveGave() {
        screen = GameScreen.resume("5c:d,9h:u|1s:u|||||", "4h;6c", "", "0;0;0;0", false, true, -1);
        // The 1s going home gives 50 in normal scoring.
        screen.tap(top(1));
        assertEquals(50, score());
        screen.controller.pause().stop().destroy();
        // The continued game reads the history from the save, so its undo can take back the 50
        // earned before the pause.
        screen = new GameScreen(GameScreen.continued(false, true));
        screen.activity.findViewById(R.id.ingame_button_undo).performClick();
        screen.settle();
        assertEquals(0, score());
    }
}
