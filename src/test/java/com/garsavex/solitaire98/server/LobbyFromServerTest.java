package com.garsavex.solitaire98.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavex.gpcpkit.GPCPKit;
import com.garsavex.solitaire98.Device;
import com.garsavex.solitaire98.LobbyActivity;
import com.garsavex.solitaire98.R;
import com.garsavex.solitaire98.ads.CrosspromoObject;
import com.garsavex.solitaire98.popups.ClassicPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The lobby with the servers answering: the message popup, and the promoted apps as tiles.
 */
@RunWith(RobolectricTestRunner.class)
public class LobbyFromServerTest extends WithStandInServer {

    @Test
    public void theLobbyShowsTheMessageAndThePromotedAppsAndATapIsTracked() throws Exception {
        // Waits for the kit to finish starting up before the lobby is created.
        assertTrue(Device.waitFor(() -> GPCPKit.shared.checkInit()));
        final LobbyActivity lobby = Robolectric.buildActivity(LobbyActivity.class).setup().get();
        // The popup appears asynchronously, so the test polls the latest dialog rather than
        // checking it right after setup.
        assertTrue(Device.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ClassicPopup));
        assertEquals("New card backs", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_classic_title))
                .getText().toString());

        final LinearLayout row = lobby.findViewById(R.id.crosspromo_layout);
        // The row must hold exactly three tiles.
        assertTrue(Device.waitFor(() -> row.getChildCount() == 3));
        CrosspromoObject tile = (CrosspromoObject) row.getChildAt(0);
        tile.performClick();
        Intent store = shadowOf(lobby).getNextStartedActivity();
        assertTrue(store.getDataString().startsWith("market://details?id=com.garsavex."));
        // The click is tracked asynchronously, so the store intent alone does not prove it was
        // posted.
        assertTrue(Device.waitFor(() -> server.tracking.stream().anyMatch(t -> t.startsWith("click: ") && t.contains("placementId=1"))));
    }
}
