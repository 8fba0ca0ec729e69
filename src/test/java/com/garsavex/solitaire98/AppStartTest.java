package com.garsavex.solitaire98;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensTheLobbyThroughTheApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SolitaireApplication);
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LobbyActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        LobbyActivity lobby = Robolectric.buildActivity(LobbyActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(lobby.findViewById(R.id.lobby_play_button).isShown());
    }
}
