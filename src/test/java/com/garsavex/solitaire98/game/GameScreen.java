package com.garsavex.solitaire98.game;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.garsavex.solitaire98.MainActivity;
import com.garsavex.solitaire98.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


/**
 * Test helper: a game screen started as the lobby starts it, and a finger on its board.
 */
public class GameScreen {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final GameManager game;
    public final View board;

    public GameScreen(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        settle();
        game = activity.getGameManager();
        board = activity.findViewById(R.id.activity_main);
    }

    public static Intent intent(boolean vegas, boolean oneCard) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("modeChoice", vegas ? 'V' : 'N');
        intent.putExtra("cardChoice", oneCard ? 1 : 3);
        intent.putExtra("loadGame", false);
        return intent;
    }

    /** Lets layouts and animations run to their end. */
    public void settle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    public void tap(CardView card) {
        float x = card.getX() + card.getWidth() / 2f, y = card.getY() + card.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        settle();
    }

    /** Drags the card by its centre so that its centre ends on the point. */
    public void drag(CardView card, float toX, float toY) {
        float x = card.getX() + card.getWidth() / 2f, y = card.getY() + card.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 5; step++) {
            touch(MotionEvent.ACTION_MOVE, x + (toX - x) * step / 5, y + (toY - y) * step / 5);
        }
        touch(MotionEvent.ACTION_UP, toX, toY);
        settle();
    }

    /** The centre of a pile's place. */
    public float[] centreOf(int pileId) {
        View pile = activity.findViewById(pileId);
        int[] at = new int[2];
        int[] origin = new int[2];
        pile.getLocationOnScreen(at);
        board.getLocationOnScreen(origin);
        return new float[] {at[0] - origin[0] + pile.getWidth() / 2f, at[1] - origin[1] + pile.getHeight() / 2f};
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        board.dispatchTouchEvent(event);
        event.recycle();
    }
}
