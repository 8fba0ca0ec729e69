package com.garsavex.solitaire98.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.gpcpkit.GPCPAdCustomActivity;
import com.garsavex.solitaire98.Device;
import com.garsavex.solitaire98.MainActivity;
import com.garsavex.solitaire98.R;
import com.garsavex.solitaire98.ads.AdsManager;
import com.garsavex.solitaire98.game.GameScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The kit's other layouts: a new game gets the embedded promotion, a won game the app page.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomPromoAdTest extends WithStandInServer {

    @Test
    public void aNewGameShowsTheEmbeddedPromoWithItsOwnIconAndAWonGameTheAppPage() throws Exception {
        assertTrue(promotionsReady());
        // downloaded searches the whole files directory recursively, so the icon passes wherever
        // the kit stores it.
        assertTrue("the campaign's icon, that no lobby tile shows, comes with its media",
                Device.waitFor(() -> downloaded(RuntimeEnvironment.getApplication().getFilesDir(), "icon_hearts.png")));

        // The game does not show the ad itself; it starts another activity, which Robolectric only
        // records, so the next lines build that activity by hand from the recorded intent.
        MainActivity game = new GameScreen(GameScreen.intent(false, true)).activity;
        Intent embed = shadowOf(game).getNextStartedActivity();
        assertEquals(GPCPAdCustomActivity.class.getName(), embed.getComponent().getClassName());
        assertEquals("embed", embed.getStringExtra("type"));
        // setup() runs the activity through create, start and resume, so the countdown and the
        // impression start here.
        ActivityController<GPCPAdCustomActivity> controller = Robolectric.buildActivity(GPCPAdCustomActivity.class, embed).setup();
        // This wait is not asserted; it only lets the impression post finish before fake time
        // moves on.
        Device.waitFor(() -> server.tracking.stream().anyMatch(t -> t.contains("=35")));
        // Runs main-looper tasks due within two seconds of Robolectric's clock, so the countdown
        // ticks and the icon is set without real waiting.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        GPCPAdCustomActivity ad = controller.get();
        assertEquals("Hearts 98", ((TextView) ad.findViewById(R.id.gpcpkit_custom_adview_title)).getText().toString());
        assertNotNull(((ImageView) ad.findViewById(R.id.gpcpkit_custom_adview_icon)).getDrawable());
        // The countdown text is kept so the recreated activity can be compared against it.
        String left = ((TextView) ad.findViewById(R.id.gpcpkit_custom_adview_close_countdown_text)).getText().toString();
        ad = controller.recreate().get();
        assertEquals("a turned screen counts on from where it was", left,
                ((TextView) ad.findViewById(R.id.gpcpkit_custom_adview_close_countdown_text)).getText().toString());
        // Another eight seconds of fake time are expected to end the countdown, after which the
        // close icon is shown.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        controller.pause().resume();
        assertEquals("coming back shows the ad as it was, closable", View.VISIBLE,
                ad.findViewById(R.id.gpcpkit_custom_adview_close_icon).getVisibility());
        ad.findViewById(R.id.gpcpkit_custom_adview_close_layout).performClick();
        assertTrue(ad.isFinishing());

        // The won-game placement is asked for directly on the same game activity, without playing
        // a game to the end.
        AdsManager.showSomething(game, AdsManager.PlacementId.WON_GAME);
        Intent appPage = shadowOf(game).getNextStartedActivity();
        assertEquals("app_page", appPage.getStringExtra("type"));
        GPCPAdCustomActivity page = Robolectric.buildActivity(GPCPAdCustomActivity.class, appPage).setup().get();
        assertTrue("the app page's impression is posted", Device.waitFor(() -> server.tracking.stream().anyMatch(t -> t.contains("=36"))));
        page.findViewById(R.id.gpcpkit_custom_adview_download_button).performClick();
        assertTrue(shadowOf(page).getNextStartedActivity().getDataString().contains("com.garsavex.hearts98"));
    }
}
