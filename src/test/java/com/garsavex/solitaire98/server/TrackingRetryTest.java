package com.garsavex.solitaire98.server;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.garsavex.gpcpkit.GPCPAdCustomActivity;
import com.garsavex.gpcpkit.GPCPAdFullscreenActivity;
import com.garsavex.solitaire98.Device;
import com.garsavex.solitaire98.MainActivity;
import com.garsavex.solitaire98.R;
import com.garsavex.solitaire98.ads.AdsManager;
import com.garsavex.solitaire98.game.GameScreen;
import com.garsavex.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An impression that could not be posted, with the server down, goes with the next one, even
 * when a click is tracked in between.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingRetryTest extends WithStandInServer {

    @Test
    public void anImpressionPostedOfflineGoesWithTheNextOneAfterAClick() throws Exception {
        assertTrue(promotionsReady());
        // Stopped only after promotionsReady, so the kit already holds its campaigns and media
        // while offline.
        server.stop();
        // The resumed game starts the fullscreen ad at once; its intent is the next started
        // activity.
        MainActivity game = GameScreen.resume("13s:u||||||", "4h", "", "0;0;0;0", false, true, -1).activity;
        GPCPAdFullscreenActivity ad = Robolectric.buildActivity(GPCPAdFullscreenActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        // A fixed two-second wait, its result ignored, so the offline impression post has time to
        // fail.
        final long failed = System.currentTimeMillis() + 2000;
        Device.waitFor(() -> System.currentTimeMillis() > failed);

        // The static field now holds the new server, so WithStandInServer.stopServer stops this
        // one at the end. Its tracking log starts empty.
        server = new StandInServer().start();
        ad.findViewById(R.id.gpcpkit_adview_imageview).performClick();
        // The click must be tracked before the next impression is triggered.
        assertTrue(Device.waitFor(() -> server.tracking.stream().anyMatch(t -> t.startsWith("click: "))));
        AdsManager.showSomething(game, AdsManager.PlacementId.WON_GAME);
        Robolectric.buildActivity(GPCPAdCustomActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        // The new server's log holds only posts made after the restart, so this entry was sent
        // after the click.
        assertTrue(Device.waitFor(() -> server.tracking.stream().anyMatch(t -> t.startsWith("impression: ") && t.contains("=34"))));
    }
}
