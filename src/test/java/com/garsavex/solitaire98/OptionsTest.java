/*
 * Tests the options screen and the features reached from it. These are the sound and hand settings
 * kept by Options, the vegas reset, choosing a card back, the rating popups and their flags, Play
 * Games sign-in and leaderboards, and the reminder alarms. options() opens the options after a
 * lobby has started and stopped, so the lobby's own start-up has already run; PremiumTest reuses
 * this helper. Results are checked where they are kept: in the Options statics, StatsManager and
 * FileManager files, shared preferences, dialogs caught by ShadowDialog, and intents caught by the
 * activity shadow.
 */
package com.garsavex.solitaire98;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.garsavex.solitaire98.game.Action;
import com.garsavex.solitaire98.game.CardView;
import com.garsavex.solitaire98.game.GameScreen;
import com.garsavex.solitaire98.options.Options;
import com.garsavex.solitaire98.popups.NewRatePopup;
import com.garsavex.solitaire98.popups.PopupRetroCustom;
import com.garsavex.solitaire98.popups.ThanksForRatePopup;
import com.garsavex.solitaire98.saves.FileManager;
import com.garsavex.solitaire98.saves.GameSave;
import com.garsavex.solitaire98.stats.StatsManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesActivityResultCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    private final SolitaireApplication app = (SolitaireApplication) RuntimeEnvironment.getApplication();

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The options, opened from the lobby. */
    static ActivityController<OptionsActivity> options() {
        // The lobby is paused and stopped so that the options activity is the one in front, as
        // when it is opened from the lobby.
        Robolectric.buildActivity(LobbyActivity.class).setup().pause().stop();
        return Robolectric.buildActivity(OptionsActivity.class).setup();
    }

    @Test
    public void soundAndHandAreSavedAndReadBackAtTheNextStart() {
        ActivityController<OptionsActivity> options = options();
        // Both settings start enabled. One click on each checkbox turns it off, and pausing the
        // options is what must store them.
        assertTrue(Options.isSoundEnabled() && Options.isRightHandedEnabled());
        options.get().findViewById(R.id.opt_line_sound).findViewById(R.id.option_line_checkbox).performClick();
        options.get().findViewById(R.id.opt_line_hand).findViewById(R.id.option_line_checkbox).performClick();
        options.pause();
        // Forcing both statics back on before load means the false values can only have come from
        // storage.
        Options.enableSound(true);
        Options.enableRightHanded(true);
        Options.load(app);
        assertFalse(Options.isSoundEnabled());
        assertFalse(Options.isRightHandedEnabled());
    }

    @Test
    public void resettingVegasZeroesTheRunningScoreAndErasesBothVegasSaves() {
        StatsManager stats = app.getStatsManager();
        // Seeds a running vegas score of -104, and the loop writes a vegas save for both the
        // one-card and the three-card game, so the reset has two saves to erase.
        stats.getModeFile(app, true, true).edit().putInt(StatsManager.CURRENT_VEGAS_SCORE_KEY, -104).commit();
        for (boolean oneCard : new boolean[] {true, false}) {
            FileManager.writeSave(app, new GameSave("13s:u||||||", "", "", "0;0;0;0", 7, -52, 0, 1, 0, true,
                    oneCard, 0, 0, 0, 2, new ArrayList<Action>()));
        }
        OptionsActivity options = options().get();
        options.findViewById(R.id.opt_reinit_vegas).performClick();
        // Confirming with the right button must set the score to 0, where the getter's default of
        // 1 would reveal a missing key, and must leave neither vegas save.
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_custom_right_button).performClick();
        assertEquals(0, stats.getModeFile(app, true, true).getInt(StatsManager.CURRENT_VEGAS_SCORE_KEY, 1));
        assertFalse(FileManager.hasSave(app, true, true) || FileManager.hasSave(app, true, false));
    }

    @Test
    public void aChosenBackIsSavedAndShownOnTheNextGamesCardsButTheLockedOneWaitsForARating() {
        LobbyActivity lobby = Robolectric.buildActivity(LobbyActivity.class).setup().get();
        lobby.findViewById(R.id.lobby_appearance_button).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        // Choosing zone 1 and confirming must make beach the current back and open a separate
        // PopupRetroCustom over the chooser.
        chooser.findViewById(R.id.back_card_zone1).performClick();
        chooser.findViewById(R.id.popup_custom_one_button).performClick();
        assertEquals("beach", app.getAppearanceProfile().getCurrentBack());
        assertTrue(ShadowDialog.getLatestDialog() != chooser && ShadowDialog.getLatestDialog() instanceof PopupRetroCustom);

        // Zone 3 then sets robot, and once the looper idles the chooser must be closed.
        chooser.findViewById(R.id.back_card_zone3).performClick();
        chooser.findViewById(R.id.popup_custom_one_button).performClick();
        idle();
        assertEquals("robot", app.getAppearanceProfile().getCurrentBack());
        assertFalse(chooser.isShowing());

        // A new game built from GameScreen.intent must draw its face-down cards with the saved
        // back. Child 1 of the card view is the back image, which must be visible and created from
        // R.drawable.robot.
        GameScreen game = new GameScreen(GameScreen.intent(false, true));
        CardView faceDown = game.game.getHeap().getHeapDeck().get(0).getView();
        ImageView back = (ImageView) faceDown.getChildAt(1);
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(R.drawable.robot, shadowOf(back.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theRateFlowWritesRatedThenThankedAndRefused() {
        ActivityController<OptionsActivity> controller = options();
        OptionsActivity options = controller.get();
        // Two yes presses walk the two stages of the new rate popup. hasRate and isKind must
        // already be set when the store is opened for a result.
        options.findViewById(R.id.opt_line_rate).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_rate_new_btn_yes).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_rate_new_btn_yes).performClick();
        assertTrue(app.getRateAlgorithm().hasRate(app));
        assertTrue(app.isKind());
        Intent store = shadowOf(options).getNextStartedActivityForResult().intent;
        assertEquals("market://details?id=com.garsavex.solitaire98", store.getDataString());
        // Even a cancelled result from the store must lead to ThanksForRatePopup and the thanked
        // flag. After a pause and resume, the rate row must be gone.
        shadowOf(options).receiveResult(store, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ThanksForRatePopup);
        assertTrue(app.hasBeenThanked());
        controller.pause().resume();
        assertEquals(View.GONE, options.findViewById(R.id.opt_line_rate).getVisibility());

        // A second popup, opened directly and answered no twice, must store refused_rate in
        // OptionsPreferencesFile.
        new NewRatePopup(options, NewRatePopup.RateOrigin.OPTIONS, false, 0).show();
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_rate_new_btn_no).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_rate_new_btn_no).performClick();
        assertTrue(app.getSharedPreferences("OptionsPreferencesFile", Context.MODE_PRIVATE).getBoolean("refused_rate", false));
    }

    @Test
    public void theAppearanceTurnedThenClosedWithBackStaysClosed() {
        ActivityController<OptionsActivity> controller = options();
        // The appearance row's behaviour runs directly, then the activity is recreated. The
        // chooser must wrap the new options activity and, after back and a pause-resume, must stay
        // closed.
        controller.get().getRowBehaviour(OptionsActivity.OPTION.APPEARANCE).run();
        OptionsActivity options = controller.recreate().get();
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertSame(options, ((ContextWrapper) chooser.getContext()).getBaseContext());
        chooser.onBackPressed();
        idle();
        controller.pause().resume();
        assertFalse(chooser.isShowing());
    }

    @Test
    public void withoutAStoreAppTheRateButtonsCloseTheirPopups() {
        // checkActivities(true) makes Robolectric refuse to start activities that nothing
        // resolves, so the store intent fails as on a device without a store app.
        shadowOf(app).checkActivities(true);
        OptionsActivity options = options().get();
        options.findViewById(R.id.opt_line_rate).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_rate_new_btn_yes).performClick();
        Dialog stage = ShadowDialog.getLatestDialog();
        // The second stage's yes must still close its popup when the store cannot be opened.
        stage.findViewById(R.id.popup_rate_new_btn_yes).performClick();
        assertFalse(stage.isShowing());

        // A PopupRetroCustom with rate view 2 is built by hand to reach rate_retro_rate_btn under
        // the same no-store condition.
        PopupRetroCustom locked = new PopupRetroCustom(options, "", null, 0);
        locked.setRateView(2);
        locked.show();
        locked.findViewById(R.id.rate_retro_rate_btn).performClick();
        assertFalse(locked.isShowing());
    }

    @Test
    public void playGamesSignsInAtStartTakesTheScoresAndSigningOutStopsIt() {
        // Starting a lobby and idling must connect the client. A vegas three-card game counted
        // with score 120 must then reach that mode's high-score leaderboard.
        Robolectric.buildActivity(LobbyActivity.class).setup();
        idle();
        GoogleApiClient client = app.getGoogleApiClient();
        assertTrue(client.isConnected());
        app.getStatsManager().countGame(app, true, false, true, 120, 95000, 140, 3);
        assertEquals(Long.valueOf(120), client.submittedScores.get(app.getString(R.string.leaderboard_high_score_vegas_3_cards)));

        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        options.findViewById(R.id.opt_line_playstore).performClick();
        Intent leaderboards = shadowOf(options).getNextStartedActivityForResult().intent;
        // RESULT_RECONNECT_REQUIRED from the leaderboards screen must disconnect the client and
        // clear shouldGoogleSignIn, so a later lobby start stays signed out.
        shadowOf(options).receiveResult(leaderboards, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        assertFalse(client.isConnected());
        assertFalse(app.shouldGoogleSignIn());
        Robolectric.buildActivity(LobbyActivity.class).setup();
        idle();
        assertFalse(client.isConnected());
    }

    @Test
    public void eachStartArmsTheRemindersAndAFiredOneOpensTheSplash() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // No activity is started in this test, so these alarms come from the application's own
        // start-up.
        assertFalse(alarms.getScheduledAlarms().isEmpty());
        Intent reminder = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            // Keeps the intent of the alarm carrying NOTIF_ID 4268, the reminder this test then
            // fires by hand.
            if (fired.getIntExtra("NOTIF_ID", 0) == 4268) reminder = fired;
        }
        // Delivering the intent straight to AlarmReceiver must post a notification whose tap
        // intent opens the splash and keeps the same NOTIF_ID.
        new AlarmReceiver().onReceive(app, reminder);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        Intent opened = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashscreenActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(4268, opened.getIntExtra("NOTIF_ID", 0));
    }
}
