/*
 * Starts the app under Robolectric and follows what happens right after launch. The splash hands
 * over to the lobby, and a launch from a reminder notification passes an analytics value on to the
 * lobby. In the fr-rFR locale, the lobby asks for consent before ads or analytics run. Each test
 * idles the main looper so that work the activities post actually runs before the assertions read
 * started intents, dialogs, logs or preferences.
 */
package com.garsavex.solitaire98;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.garsavex.solitaire98.ads.AdsManager;
import com.garsavex.solitaire98.analytics.FlurryManager;
import com.garsavex.solitaire98.notifications.NotifManager;
import com.garsavex.solitaire98.popups.GDPRPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensTheLobbyThroughTheApplication() {
        // Robolectric creates the application class the manifest names, so this confirms that
        // SolitaireApplication is the one whose start-up runs before any activity.
        assertTrue(RuntimeEnvironment.getApplication() instanceof SolitaireApplication);
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        // Three seconds of main-looper time give the splash's pending work room to run before its
        // started intent is read.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LobbyActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The lobby is built from the very intent the splash sent, so any extras it carried reach
        // the lobby as in a real launch.
        LobbyActivity lobby = Robolectric.buildActivity(LobbyActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(lobby.findViewById(R.id.lobby_play_button).isShown());
    }

    @Test
    public void aReminderTellsTheLobbyAfterHowManyDaysItOpened() {
        // NOTIF_ID carries NotifManager.secondNotifID, as a fired reminder's intent would, and the
        // splash is expected to forward it as the analytics extra "30".
        Intent fromNotification = new Intent(RuntimeEnvironment.getApplication(), SplashscreenActivity.class)
                .putExtra("NOTIF_ID", NotifManager.secondNotifID);
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class, fromNotification).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("30", shadowOf(splash).getNextStartedActivity().getStringExtra("analytics"));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void aEuropeanPlayerIsAskedForConsentAndOkStoresItAndStartsAnalytics() {
        FlurryManager.isInit = false; // static: an earlier test's start may have set it
        // Under the fr-rFR qualifiers, the lobby's start must put up a showing GDPRPopup.
        LobbyActivity lobby = Robolectric.buildActivity(LobbyActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent instanceof GDPRPopup && consent.isShowing());
        // An ad request made while the popup is open must leave no "in showAd" log under the tag
        // AD.
        AdsManager.showSomething(lobby, AdsManager.PlacementId.APP_START);
        assertTrue("no ad is even tried before consent",
                ShadowLog.getLogsForTag("AD").stream().noneMatch(log -> log.msg.startsWith("in showAd")));
        // Pressing OK must both store hasGivenConsent in the user_consent preferences and set
        // FlurryManager.isInit.
        consent.findViewById(R.id.gdpr_popup_button_ok).performClick();
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("user_consent", Context.MODE_PRIVATE)
                .getBoolean("hasGivenConsent", false));
        assertTrue(FlurryManager.isInit);
    }
}
