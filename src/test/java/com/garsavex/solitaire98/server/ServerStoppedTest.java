package com.garsavex.solitaire98.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;

import com.garsavex.gpcpkit.GPCPKit;
import com.garsavex.solitaire98.Device;
import com.garsavex.solitaire98.LobbyActivity;
import com.garsavex.solitaire98.MainActivity;
import com.garsavex.solitaire98.R;
import com.garsavex.solitaire98.SolitaireApplication;
import com.garsavex.solitaire98.game.GameScreen;
import com.garsavex.solitaire98.popups.ClassicPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * With the stand-in server stopped, the app goes on with its offline data.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerStoppedTest {

    @Test
    public void withTheServersDownTheLobbyAndGamesWorkWithTheOfflineConfig() throws Exception {
        SolitaireApplication app = (SolitaireApplication) RuntimeEnvironment.getApplication();
        assertTrue(Device.waitFor(() -> GPCPKit.shared.checkInit()));
        LobbyActivity lobby = Robolectric.buildActivity(LobbyActivity.class).setup().get();
        // The poll below waits a fixed three seconds and its result is ignored. This gives a popup
        // or tiles time to appear if they were going to, before their absence is asserted.
        final long settled = System.currentTimeMillis() + 3000;
        Device.waitFor(() -> System.currentTimeMillis() > settled);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ClassicPopup);
        assertEquals(0, ((LinearLayout) lobby.findViewById(R.id.crosspromo_layout)).getChildCount());
        // The offline value is 2, while WithStandInServer.configReady waits for 0 from the server,
        // so this shows the remote config never arrived.
        assertEquals(2, app.getConfigManager().getProfile().getJSONObject("Ads").getJSONObject("default").getInt("min_played"));

        lobby.findViewById(R.id.lobby_play_button).performClick();
        // The lobby only records the started intent; the game itself is built separately next.
        assertEquals(MainActivity.class.getName(), shadowOf(lobby).getNextStartedActivity().getComponent().getClassName());
        MainActivity game = new GameScreen(GameScreen.intent(false, true)).activity;
        // null means the game started no activity at all.
        assertNull("no cross-promotion without its media and config", shadowOf(game).getNextStartedActivity());
    }
}
