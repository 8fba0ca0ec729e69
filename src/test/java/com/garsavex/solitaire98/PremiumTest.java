/*
 * Tests buying and restoring premium through a BillingStandIn bound with
 * Device.handBillingStandIn, inside WithStandInServer, whose configReady the ad check requires.
 * buyPremium opens the options and checks that the PremiumPopup shows a price. It then presses buy
 * and feeds the billing object's purchase result back through onActivityResult, under the request
 * code the InappManager used. adsAllowed then tells whether the ad gates let a game-start
 * placement through. Each test binds billing before anything idles, so that the app's billing
 * connection reaches the object.
 */
package com.garsavex.solitaire98;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.garsavex.solitaire98.ads.AdsManager;
import com.garsavex.solitaire98.popups.PremiumPopup;
import com.garsavex.solitaire98.server.WithStandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Premium through the billing stand-in, which answers unpaid unless the test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest extends WithStandInServer {

    private final SolitaireApplication app = (SolitaireApplication) RuntimeEnvironment.getApplication();

    /** Buys premium from the options' row, the billing screen answering as the stand-in says. */
    private ActivityController<OptionsActivity> buyPremium(BillingStandIn billing) {
        ActivityController<OptionsActivity> controller = OptionsTest.options();
        OptionsActivity options = controller.get();
        options.findViewById(R.id.opt_line_premium).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof PremiumPopup);
        TextView price = popup.findViewById(R.id.popup_premium_buy_button_price);
        assertEquals(View.VISIBLE, price.getVisibility());
        // The popup must show the exact price text, so a missing or differently formatted price
        // fails here.
        assertEquals("1,99 €", price.getText().toString());
        popup.findViewById(R.id.popup_premium_buy_button).performClick();
        // The buy button must launch an intent sender with the InappManager's request code, and
        // the test answers that same code itself.
        assertEquals(app.getInappManager().getRcode(), shadowOf(options).getLastIntentSenderRequest().requestCode);
        options.onActivityResult(app.getInappManager().getRcode(), Activity.RESULT_OK, billing.purchaseResult());
        return controller;
    }

    /** Whether a game start may show a promotion, as the ads' gates decide. */
    private boolean adsAllowed() throws Exception {
        // configReady must hold first, so a false result reflects the gates and not a
        // configuration still loading.
        assertTrue(configReady());
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        AdsManager.showSomething(game, AdsManager.PlacementId.GAME_START);
        // The time_since_last_ad key in ads_algo is taken as the sign that the gates let the
        // placement through.
        return app.getSharedPreferences("ads_algo", 0).contains("time_since_last_ad");
    }

    @Test
    public void unpaidBillingShowsThePriceAndABuyLeavesTheAppUnpaidWithAds() throws Exception {
        BillingStandIn billing = Device.handBillingStandIn();
        OptionsActivity options = buyPremium(billing).get();
        // An unpaid answer keeps the app non-premium, the premium row visible and ads allowed.
        assertFalse(app.isPremium());
        assertEquals(View.VISIBLE, options.findViewById(R.id.opt_line_premium).getVisibility());
        assertTrue(adsAllowed());
    }

    @Test
    public void aCompletedPurchaseUnlocksPremiumHidesTheRowAndStopsAds() throws Exception {
        BillingStandIn billing = Device.handBillingStandIn();
        billing.setPaid(true);
        // With setPaid(true), the purchase must unlock premium. The first options activity is
        // stopped and a fresh one built, whose premium row must be gone.
        buyPremium(billing).pause().stop();
        assertTrue(app.isPremium());
        assertEquals(View.GONE, OptionsTest.options().get().findViewById(R.id.opt_line_premium).getVisibility());
        assertFalse(adsAllowed());
    }

    @Test
    public void anOwnedPurchaseRestoresPremiumAtTheNextStart() {
        BillingStandIn billing = Device.handBillingStandIn();
        billing.setPaid(true);
        // The purchase is made directly on the billing object, outside the app, so premium stays
        // false until the looper runs the app's own connection.
        billing.getBuyIntent(3, app.getPackageName(), "premium", "inapp", "payload");
        billing.purchaseResult();
        assertFalse(app.isPremium());
        // The app's billing connection, made as it starts, finds the purchase.
        ShadowLooper.idleMainLooper();
        assertTrue(app.isPremium());
    }
}
