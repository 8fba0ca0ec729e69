/*
 * Plays MainActivity screens from GameScreen through drags, taps and the bottom buttons, and
 * checks what the player sees besides the cards: illegal drops going back, the clock starting with
 * the first move, hints and their cost, the automatic finish and the won popup, the lost popup,
 * the score factor counted from play time, the save the lobby offers, and the left-handed layout.
 * Time is moved with ShadowSystemClock, and the static hand option is set back after each test so
 * the tests may run in any order.
 */
package com.garsavex.solitaire98.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.widget.LinearLayout;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.garsavex.solitaire98.LobbyActivity;
import com.garsavex.solitaire98.MainActivity;
import com.garsavex.solitaire98.R;
import com.garsavex.solitaire98.SolitaireApplication;
import com.garsavex.solitaire98.options.Options;
import com.garsavex.solitaire98.popups.LostGamePopup;
import com.garsavex.solitaire98.popups.PopupRetroCustom;
import com.garsavex.solitaire98.popups.WonGamePopup;
import com.garsavex.solitaire98.saves.FileManager;
import com.garsavex.solitaire98.stats.StatsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * A game played on MainActivity's board, started as the lobby starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    /** The hand is a static setting: it is set back for the other tests. */
    @After
    public void rightHanded() {
        Options.enableRightHanded(true);
    }

    @Test
    public void dragsMoveARunKeepItWholeOffFoundationsAndSendIllegalDropsBack() {
        // Column 0 is 2c down under 8h and 7s, column 2 is 2h under 1s, and the first foundation
        // holds 1h.
        GameScreen screen = GameScreen.resume("2c:d,8h:u,7s:u|9c:u|2h:u,1s:u|5d:u|5s:u||", "4h", "", "1h;0;0;0",
                false, true, -1);
        Board board = screen.game.getBoard();
        assertFalse(screen.activity.timer.isRunning());

        // Dragging the 2h carries the 1s lying on it; a run may not go onto a foundation, so both
        // stay and the foundation is unchanged.
        screen.dragTo(board.columns[2].get(0).getView(), R.id.column_stack_1);
        assertEquals("2h:u,1s:u", board.getState().split("\\|")[2]);
        assertEquals("1h;0;0;0", screen.game.getStack().getState());

        CardView fiveOfDiamonds = board.columns[3].get(0).getView();
        // The 5d on the 5s is no descending step, so the card goes back to the point it was
        // dragged from.
        screen.dragTo(fiveOfDiamonds, R.id.column_board_5);
        assertEquals("5d:u", board.getState().split("\\|")[3]);
        assertEquals(fiveOfDiamonds.getFrom().x, (int) fiveOfDiamonds.getX());
        assertEquals(fiveOfDiamonds.getFrom().y, (int) fiveOfDiamonds.getY());

        // The 8h,7s run moves onto the 9c whole and the 2c left alone turns up; the 7s must land
        // where the column places its third card.
        screen.dragTo(board.columns[0].get(1).getView(), R.id.column_board_2);
        assertTrue(board.getState().startsWith("2c:u|9c:u,8h:u,7s:u|"));
        CardView sevenOfSpades = board.columns[1].get(2).getView();
        assertEquals(board.columns[1].getPositionForI(2).y, (int) sevenOfSpades.getY());
        // A static flag, cleared by the first move.
        assertFalse(MainActivity.isFirstPlay);
        assertTrue("the first move starts the clock", screen.activity.timer.isRunning());
        assertFalse(screen.activity.isInterfaceLocked());
    }

    @Test
    public void aHintCostsPointsAndFindsTheThirdCardOfAThreeCardDraw() {
        GameScreen screen = GameScreen.resume("5h:d,9s:u|5d:d,9c:u|||||", "2c;3c;4c;1h;5c;6c", "", "0;0;0;0",
                false, false, -1);
        String board = screen.game.getBoard().getState();
        screen.activity.findViewById(R.id.ingame_button_hint).performClick();
        // Checked before settle, while the hint is still being shown.
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.ingame_bottom_buttons).getVisibility());
        screen.settle();
        // The hint costs 10 and moves nothing. Drawing three from the top, the last entries of the
        // stock string, turns 6c, 5c and 1h, so the 1h is a move and no lost popup appears.
        assertEquals(-10, screen.game.getScoreManager().getScore());
        assertEquals(board, screen.game.getBoard().getState());
        assertFalse(screen.activity.isInterfaceLocked());
        assertFalse(ShadowDialog.getLatestDialog() instanceof LostGamePopup);
    }

    @Test
    public void theLastMovesFinishByThemselvesAndTheWinIsShownAndCounted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The foundations are complete up to kings in three suits and the jack of diamonds;
        // tapping the 12d starts the finish that also sends the 13d.
        GameScreen screen = GameScreen.resume("12d:u|13d:u|||||", "", "", "13h;13s;13c;11d", false, true, -1);
        screen.tap(screen.game.getBoard().columns[0].get(0).getView());
        assertTrue(screen.game.isWon());
        screen.activity.findViewById(R.id.won_game_button_skip).performClick();
        // Waits in real time as well as looper time, up to 60 rounds of about 50 ms, until the won
        // popup is the latest dialog.
        for (int i = 0; i < 60 && !(ShadowDialog.getLatestDialog() instanceof WonGamePopup); i++) {
            Thread.sleep(50);
            screen.settle();
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof WonGamePopup);
        StatsManager stats = ((SolitaireApplication) app).getStatsManager();
        assertEquals(1, stats.getModeFile(app, false, true).getInt(StatsManager.TOTAL_WON_GAMES_KEY, 0));
        // The win counts once in the normal one-card stats and leaves no save to continue.
        assertFalse(FileManager.hasSave(app, false, true));
    }

    @Test
    public void aBlockedGameShowsTheLossBannerThenTheLostPopupAndKeepsItsPlayTime() {
        // The system clock is an hour on before the game opens, so a play time under a minute
        // shows the timer counts from the game, not from the clock's start.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        GameScreen screen = GameScreen.resume("1h:d,5c:u|5s:u|6h:u||||", "", "", "0;0;0;0", false, true, -1);
        // Moving the 5s onto the 6h leaves the 1h hidden under the 5c with an empty stock, so no
        // move remains.
        screen.tap(screen.game.getBoard().columns[1].get(0).getView());
        assertEquals("6h:u,5s:u", screen.game.getBoard().getState().split("\\|")[2]);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof LostGamePopup && popup.isShowing());
        assertTrue("the clock stopped by the popup keeps the play time", screen.activity.getTimerMs() < 60000);
    }

    @Test
    public void theMultiplierCountsPlayTimeFromTheFirstMoveAndNotThePause() {
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        GameScreen screen = GameScreen.resume("5c:d,9h:u|1s:u|1h:u||||", "4h;6c", "", "0;0;0;0", false, true, -1);
        // The 1s going home scores 50 at the factor x5.
        screen.tap(screen.game.getBoard().columns[1].get(0).getView());
        assertEquals(50, screen.game.getScoreManager().getScore());
        assertTrue(screen.activity.scoreFactor.getText().toString().endsWith(" x5"));
        // Five seconds of play, then 150 seconds paused; only play time counts, about 7 s, so the
        // factor stays x5 and the second ace adds another 50.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        screen.controller.pause();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(150));
        screen.controller.resume();
        screen.tap(screen.game.getBoard().columns[2].get(0).getView());
        assertEquals("7 s of play score x5", 100, screen.game.getScoreManager().getScore());
        assertTrue(screen.activity.scoreFactor.getText().toString().endsWith(" x5"));
    }

    @Test
    public void pausingSavesTheGameThatTheLobbyOffersToContinue() {
        GameScreen screen = new GameScreen(GameScreen.intent(false, true));
        screen.tap(screen.game.getHeap().getHeapDeck().get(23).getView());
        // Only pause and stop run, and that is enough for the lobby to find the save.
        screen.controller.pause().stop();
        LobbyActivity lobby = Robolectric.buildActivity(LobbyActivity.class).setup().get();
        // No dialog before the click, so the one after it is the offer to continue.
        assertNull(ShadowDialog.getLatestDialog());
        lobby.findViewById(R.id.lobby_play_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PopupRetroCustom);
    }

    @Test
    public void theBottomButtonsAskBeforeARestartOrANewGameInTheLeftHandedLayoutToo() {
        // A static setting; rightHanded sets it back after the test.
        Options.enableRightHanded(false);
        GameScreen screen = new GameScreen(GameScreen.intent(false, true));
        LinearLayout buttons = screen.activity.findViewById(R.id.ingame_bottom_buttons);
        // Left-handed, new game comes first and hint fourth in the bottom row, and board column 6
        // lies left of column 0.
        assertEquals(R.id.ingame_button_hint, buttons.getChildAt(3).getId());
        assertEquals(R.id.ingame_button_new_game, buttons.getChildAt(0).getId());
        Point leftColumn = screen.game.getIgpo().getBoardPoints()[6];
        assertTrue("board index 0 is the rightmost column", leftColumn.x < screen.game.getIgpo().getBoardPoints()[0].x);

        Intent restart = screen.confirm(R.id.ingame_button_restart);
        // A confirmed restart sends the same gameID, so the same deal is played again, and
        // finishes this screen.
        assertEquals(screen.game.getGameId(), restart.getIntExtra("gameID", -1));
        assertTrue(screen.activity.isFinishing());
        screen.controller.pause().stop().destroy();

        GameScreen next = new GameScreen(GameScreen.intent(false, true));
        // A new game sends gameID -1; the default of 0 shows the extra is present.
        assertEquals(-1, next.confirm(R.id.ingame_button_new_game).getIntExtra("gameID", 0));
    }
}
