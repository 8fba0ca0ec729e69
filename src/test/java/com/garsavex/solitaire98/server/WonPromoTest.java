package com.garsavex.solitaire98.server;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.garsavex.solitaire98.Device;
import com.garsavex.solitaire98.R;
import com.garsavex.solitaire98.game.GameScreen;
import com.garsavex.solitaire98.popups.WonGamePopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The won popup shows one of the promoted apps that the promotion server lists.
 */
@RunWith(RobolectricTestRunner.class)
public class WonPromoTest extends WithStandInServer {

    @Test
    public void theWonPopupShowsAPromotedApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        GameScreen screen = GameScreen.resume("13d:u||||||", "", "", "13h;13s;13c;12d", false, true, -1);
        // Without a connection the won popup comes without a rating question first.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Tapping the one board card is expected to finish the game and bring up the won-game
        // screen whose skip button is pressed next.
        screen.tap(screen.boardCard(0, 0));
        screen.activity.findViewById(R.id.won_game_button_skip).performClick();
        // The popup comes asynchronously after the skip, so the latest dialog is polled.
        assertTrue(Device.waitFor(() -> ShadowDialog.getLatestDialog() instanceof WonGamePopup));
        final Dialog won = ShadowDialog.getLatestDialog();
        final TextView promo = won.findViewById(R.id.popup_won_game_label_crosspromo);
        // The label may be filled after the popup shows, so both its visibility and its text are
        // polled.
        assertTrue(Device.waitFor(() -> promo.getVisibility() == View.VISIBLE && promo.getText().toString().equals("Mahjong 98")));
    }
}
