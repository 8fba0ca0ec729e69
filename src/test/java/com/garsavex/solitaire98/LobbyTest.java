/*
 * Exercises the lobby screen end to end under Robolectric. It covers the mode checkboxes and play
 * button, and the continue-or-new popup for a saved game. It also covers popups surviving back
 * presses, recreation and pauses, and the statistics screen, including statistics read from the
 * ScoreManagerSave preferences. Each test builds the lobby through lobby(), which idles the main
 * looper so start-up work has run. Results are read from the intents the lobby starts, from
 * FileManager saves and from StatsManager preference files. Saved state is always written before
 * the lobby is built, since the lobby reads it as it starts.
 */
package com.garsavex.solitaire98;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.TextView;

import com.garsavex.solitaire98.game.Action;
import com.garsavex.solitaire98.saves.FileManager;
import com.garsavex.solitaire98.saves.GameSave;
import com.garsavex.solitaire98.stats.StatsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest {

    /**
     * The application is the one Robolectric creates for each test, so preferences and save files
     * written here start empty in every test.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private LobbyActivity lobby() {
        // setup drives the activity through create, start and resume, and the idle then runs
        // whatever those steps posted.
        LobbyActivity lobby = Robolectric.buildActivity(LobbyActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return lobby;
    }

    private void saveVegasThreeCardGame() {
        // The tenth and eleventh arguments, true and false, mark this as a vegas three-card game,
        // the same slot that FileManager.hasSave(app, true, false) later checks.
        FileManager.writeSave(app, new GameSave("13s:u||||||", "4h", "", "0;0;0;0", 7, -47, 3, 1, 40000, true,
                false, 0, 3, 0, 2, new ArrayList<Action>()));
    }

    @Test
    public void theChosenModeIsWhatPlayDealsAndWhatTheNextStartShows() {
        LobbyActivity lobby = lobby();
        // Each click toggles its checkbox from the default, giving vegas with three cards. The
        // getters' defaults 'N' and 1 differ from the expected 'V' and 3, so a missing extra fails
        // the test.
        lobby.findViewById(R.id.checkbox_vegas).performClick();
        lobby.findViewById(R.id.checkbox_three_cards).performClick();
        lobby.findViewById(R.id.lobby_play_button).performClick();
        Intent game = shadowOf(lobby).getNextStartedActivity();
        assertEquals('V', game.getCharExtra("modeChoice", 'N'));
        assertEquals(3, game.getIntExtra("cardChoice", 1));

        // A second lobby built with no further clicks must deal the same mode, which shows that
        // the choice was stored and not just kept in the first activity.
        LobbyActivity next = lobby();
        next.findViewById(R.id.lobby_play_button).performClick();
        game = shadowOf(next).getNextStartedActivity();
        assertEquals('V', game.getCharExtra("modeChoice", 'N'));
        assertEquals(3, game.getIntExtra("cardChoice", 1));
    }

    @Test
    public void yesContinuesTheSavedGameAndNoCountsItAndDealsANewOne() {
        // With last_game set to vegas three cards and a matching save on disk, pressing play is
        // expected to raise the continue popup.
        app.getSharedPreferences("last_game", Context.MODE_PRIVATE).edit().putBoolean("vegas", true)
                .putBoolean("threeCards", true).commit();
        saveVegasThreeCardGame();
        LobbyActivity lobby = lobby();
        lobby.findViewById(R.id.lobby_play_button).performClick();
        // The right button continues the saved game, so the started intent must carry loadGame set
        // to true.
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_custom_right_button).performClick();
        assertTrue(shadowOf(lobby).getNextStartedActivity().getBooleanExtra("loadGame", false));

        lobby.findViewById(R.id.lobby_play_button).performClick();
        // The left button starts fresh. loadGame must be false, the vegas three-card save must be
        // gone, and that mode's total games must be 1, so the abandoned game is counted.
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_custom_left_button).performClick();
        assertFalse(shadowOf(lobby).getNextStartedActivity().getBooleanExtra("loadGame", false));
        assertFalse(FileManager.hasSave(app, true, false));
        StatsManager stats = ((SolitaireApplication) app).getStatsManager();
        assertEquals(1, stats.getModeFile(app, true, false).getInt(StatsManager.TOTAL_GAMES_KEY, 0));
    }

    @Test
    public void closingTheContinuePopupWithBackLeavesTheButtonsWorking() {
        app.getSharedPreferences("last_game", Context.MODE_PRIVATE).edit().putBoolean("vegas", true)
                .putBoolean("threeCards", true).commit();
        saveVegasThreeCardGame();
        LobbyActivity lobby = lobby();
        lobby.findViewById(R.id.lobby_play_button).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        // Back dismisses the popup, and idling lets the dismissal finish. The options button must
        // still start OptionsActivity afterwards, so the lobby's buttons were not left blocked.
        popup.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(popup.isShowing());
        lobby.findViewById(R.id.lobby_options_button).performClick();
        assertEquals(OptionsActivity.class.getName(), shadowOf(lobby).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theAppearanceTurnedThenClosedWithBackAfterAPauseStaysClosedAndTheButtonsWork() {
        ActivityController<LobbyActivity> controller = Robolectric.buildActivity(LobbyActivity.class).setup();
        // The appearance chooser is opened and the activity then recreated, as on rotation. The
        // latest dialog must wrap the new lobby, not the destroyed one.
        controller.get().findViewById(R.id.lobby_appearance_button).performClick();
        LobbyActivity lobby = controller.recreate().get();
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertSame("the turned lobby shows the popup in its own window", lobby,
                ((ContextWrapper) chooser.getContext()).getBaseContext());
        // A pause and resume before the back press, and another one after it, check that resuming
        // does not reopen a chooser the user closed.
        controller.pause().resume();
        chooser.onBackPressed();
        ShadowLooper.idleMainLooper();
        lobby.findViewById(R.id.lobby_options_button).performClick();
        assertEquals(OptionsActivity.class.getName(), shadowOf(lobby).getNextStartedActivity().getComponent().getClassName());
        controller.pause().resume();
        assertFalse(chooser.isShowing());
    }

    @Test
    public void theStatisticsButtonShowsTheCountedGames() {
        ((SolitaireApplication) app).getStatsManager().countGame(app, false, true, true, 650, 95000, 120, 4);
        // The game counted just above, one won game scoring 650, must appear as best score "650"
        // and as won "1 (100%)".
        LobbyActivity lobby = lobby();
        lobby.findViewById(R.id.lobby_stats_button).performClick();
        Intent intent = shadowOf(lobby).getNextStartedActivity();
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("650", ((TextView) stats.findViewById(R.id.stats_best_score_count)).getText().toString());
        assertEquals("1 (100%)", ((TextView) stats.findViewById(R.id.stats_won_count)).getText().toString());
        // On page 1, the second dot is expected at alpha 0.5 and the left arrow at 0.3. The zero
        // delta demands exact float values.
        assertEquals("page 1's dots and arrows", 0.5f, stats.findViewById(R.id.stats_dot_2).getAlpha(), 0f);
        assertEquals(0.3f, stats.findViewById(R.id.stats_arrow_left).getAlpha(), 0f);
    }

    @Test
    public void statisticsKeptByAnOldVersionAreRestoredWithTheirOwnPlayTimes() {
        // Four vegas three-card games with 400000 total time and 60000 best time go into the
        // ScoreManagerSave keys, along with three normal one-card games.
        app.getSharedPreferences("ScoreManagerSave", Context.MODE_PRIVATE).edit().putInt("TotalGamesVegasThreeCards", 4)
                .putLong("TotalTimeVegasThreeCards", 400000).putLong("BestTimeVegasThreeCards", 60000)
                .putInt("TotalGamesNormalOneCard", 3).putInt("TotalMoveOneCard", 240).commit();
        // Constructing a StatsManager reads those keys, so the 400000 stored for vegas three cards
        // must come back under PLAYED_TIME_KEY.
        StatsManager restored = new StatsManager(app);
        assertEquals(400000, restored.getModeFile(app, true, false).getLong(StatsManager.PLAYED_TIME_KEY, 0));

        // A won vegas three-card game with 130 moves is counted on top of the restored numbers.
        restored.countGame(app, true, false, true, 500, 90000, 130, 0);
        assertEquals("the first win sets the best moves that the old version never kept",
                130, restored.getModeFile(app, true, false).getInt(StatsManager.BEST_GAME_MOVES_KEY, 0));
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("no won game, no average", "0", ((TextView) stats.findViewById(R.id.stats_row_average_moves)
                .findViewById(R.id.stat_row_value)).getText().toString());
    }
}
