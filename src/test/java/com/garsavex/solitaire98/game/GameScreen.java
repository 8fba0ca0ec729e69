/*
 * Builds MainActivity through Robolectric from the same intent extras the lobby sends, then runs
 * its main looper so the game is in place before a test reads the GameManager. resume writes a
 * save with FileManager and opens it as a continued game, so a test can start from any position
 * given as state strings. Taps and drags are dispatched as MotionEvents to the activity_main root
 * in its own coordinates, and each ends with settle so that animations are over before the next
 * assertion.
 */
package com.garsavex.solitaire98.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.garsavex.solitaire98.MainActivity;
import com.garsavex.solitaire98.R;
import com.garsavex.solitaire98.saves.FileManager;
import com.garsavex.solitaire98.saves.GameSave;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;


/**
 * Test helper: a game screen started as the lobby starts it, and a finger on its board.
 */
public class GameScreen {

    /**
     * Kept so a test can pause, stop and destroy the activity, which is how one screen ends before
     * the next opens.
     */
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final GameManager game;
    public final View board;

    public GameScreen(Intent intent) {
        // setup runs create, start, postCreate, resume and makes the activity visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Settled first, so that whatever the activity posted to the main looper has run before
        // the game and the board are read.
        settle();
        game = activity.getGameManager();
        board = activity.findViewById(R.id.activity_main);
    }

    public static Intent intent(boolean vegas, boolean oneCard) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // modeChoice is a char, 'V' for Vegas scoring and 'N' otherwise; cardChoice is the number
        // of cards a draw turns; loadGame false deals a new game.
        intent.putExtra("modeChoice", vegas ? 'V' : 'N');
        intent.putExtra("cardChoice", oneCard ? 1 : 3);
        intent.putExtra("loadGame", false);
        return intent;
    }

    /** The saved game of that mode, continued as the lobby continues it. */
    public static Intent continued(boolean vegas, boolean oneCard) {
        Intent intent = intent(vegas, oneCard);
        intent.putExtra("loadGame", true);
        return intent;
    }

    /**
     * A game saved in that position, resumed as the lobby resumes it.
     */
    public static GameScreen resume(String board, String deck, String waste, String stacks, boolean vegas,
                                    boolean oneCard, int roundsLeft) {
        // Vegas saves start at -52 and normal ones at 0, the opening scores MovesTest expects; the
        // empty action list means undo has nothing before this position.
        FileManager.writeSave(RuntimeEnvironment.getApplication(), new GameSave(board, deck, waste, stacks, 7,
                vegas ? -52 : 0, 0, 1, 0, vegas, oneCard, 0, 0, 0, roundsLeft, new ArrayList<Action>()));
        return new GameScreen(continued(vegas, oneCard));
    }

    /** Presses a bottom button, confirms its popup, and returns the game that it starts. */
    public Intent confirm(int button) {
        activity.findViewById(button).performClick();
        // The latest dialog is the popup the click just opened, and its right button confirms; the
        // activity has then started the next game, whose intent is returned and removed from the
        // started queue.
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_custom_right_button).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    public CardView boardCard(int column, int index) {
        return game.getBoard().columns[column].get(index).getView();
    }

    /** Lets layouts and animations run to their end. */
    public void settle() {
        // Twenty steps of 100 ms move the paused looper on two seconds, running every task and
        // animation frame due by then; anything set for later is still pending.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** Touches the card's top edge, the part still seen under the cards lying on it. */
    public void tap(CardView card) {
        // x is the card's centre and y six pixels below its top, inside the strip that stays
        // visible when cards overlap.
        float x = card.getX() + card.getWidth() / 2f, y = card.getY() + 6;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        settle();
    }

    /** Drags the card by its centre so that its centre ends on the point. */
    public void drag(CardView card, float toX, float toY) {
        float x = card.getX() + card.getWidth() / 2f, y = card.getY() + 6;
        // The vertical offset is taken from the card's centre, not from the grip point; with the
        // grip at y 106, the centre at 150 and a target of 400, dy is 250, ending the grip at 356
        // and the centre on 400.
        float dx = toX - x, dy = toY - (card.getY() + card.getHeight() / 2f);
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Five intermediate moves give the drag a path rather than a single jump.
        for (int step = 1; step <= 5; step++) {
            touch(MotionEvent.ACTION_MOVE, x + dx * step / 5, y + dy * step / 5);
        }
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
        settle();
    }

    /** Drags the card onto the place of a pile. */
    public void dragTo(CardView card, int pileId) {
        float[] centre = centreOf(pileId);
        drag(card, centre[0], centre[1]);
    }

    /** The centre of a pile's place. */
    public float[] centreOf(int pileId) {
        View pile = activity.findViewById(pileId);
        int[] at = new int[2];
        int[] origin = new int[2];
        // Both locations are on screen, so their difference is the pile's place in board
        // coordinates, the ones touch dispatches in.
        pile.getLocationOnScreen(at);
        board.getLocationOnScreen(origin);
        return new float[] {at[0] - origin[0] + pile.getWidth() / 2f, at[1] - origin[1] + pile.getHeight() / 2f};
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same and the meta state 0; the event is recycled once
        // dispatched since nothing here keeps it.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        board.dispatchTouchEvent(event);
        event.recycle();
    }
}
