package com.garsavex.solitaire98.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import com.garsavex.gpcpkit.GPCPAdFullscreenActivity;
import com.garsavex.gpcpkit.GPCPKit;
import com.garsavex.gpcpkit.GPCPPlacement;
import com.garsavex.solitaire98.Device;
import com.garsavex.solitaire98.MainActivity;
import com.garsavex.solitaire98.R;
import com.garsavex.solitaire98.game.GameScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.TimeUnit;

/**
 * With the remote config fetched, a game's start falls back from the ad network, which never
 * fills, to the kit's fullscreen cross-promotion once its media are downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class CrossPromoAdTest extends WithStandInServer {

    @Test
    public void theGameStartShowsTheFullscreenPromoWithItsCountdownAndCloseAndPostsItsImpression() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // An accelerometer is added so that the later events have a sensor and reach its
        // listeners.
        shadowOf(sensors).addSensor(accelerometer);
        // Fails early when the promotions are not ready, before the game depends on them.
        assertTrue(promotionsReady());

        MainActivity game = GameScreen.resume("13s:u||||||", "4h", "", "0;0;0;0", false, true, -1).activity;
        Intent adIntent = shadowOf(game).getNextStartedActivity();
        assertEquals(GPCPAdFullscreenActivity.class.getName(), adIntent.getComponent().getClassName());
        // Robolectric records the ad's intent without starting it, so the activity is built here
        // from that intent.
        ActivityController<GPCPAdFullscreenActivity> controller = Robolectric.buildActivity(GPCPAdFullscreenActivity.class, adIntent).setup();
        GPCPAdFullscreenActivity ad = controller.get();
        // One second of looper time, after which the countdown must show 4.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TextView countdown = ad.findViewById(R.id.gpcpkit_adview_close_countdown_text);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals("4", countdown.getText().toString());
        // Polled with Device.waitFor rather than checked once, since the impression reaches the
        // server's tracking list in its own time.
        assertTrue(Device.waitFor(() -> server.tracking.stream().anyMatch(t -> t.startsWith("impression: ") && t.contains("=34"))));

        // Five readings 110 ms apart, alternating 0 and 15 on the x axis, make the shake that
        // opens a debug dialog.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(110);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {i % 2 == 0 ? 0f : 15f, 0f, 0f}).build());
        }
        Dialog debug = ShadowDialog.getLatestDialog();
        assertTrue(debug != null && debug.isShowing());

        // Six more seconds run the countdown out; the close icon then shows and a click finishes
        // the ad.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, ad.findViewById(R.id.gpcpkit_adview_close_icon).getVisibility());
        ad.findViewById(R.id.gpcpkit_adview_close_layout).performClick();
        assertTrue(ad.isFinishing());

        GPCPPlacement uncampaigned = new GPCPPlacement("gamepause", GPCPPlacement.GPCPPlacementType.FULLSCREEN);
        GPCPKit.addPlacement(uncampaigned);
        assertFalse("a placement the server has no campaign for shows nothing", GPCPKit.show(game, uncampaigned));
    }
}
