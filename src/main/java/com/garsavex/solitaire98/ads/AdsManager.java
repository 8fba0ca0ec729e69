/*
 * Decides what to show at named moments of the game: an AATKit ad placement, or, when no ad
 * appears, a GPCPKit cross-promo placement. showSomething is the entry point; it checks consent,
 * tries showAd, then falls back to showCrosspromo. Both paths pass through doWeWantToShowAd, which
 * reads the config profile held by SolitaireApplication. It gates on premium status, network and
 * per-placement switches (AATKit only), games played, time since the last display, and a per-day
 * enable flag. The "ads_algo" preferences hold the shared state: the first-open time and the time
 * of the last ad or cross-promo shown.
 */
package com.garsavex.solitaire98.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.garsavex.gpcpkit.GPCPKit;
import com.garsavex.gpcpkit.GPCPPlacement;
import com.garsavex.solitaire98.SolitaireApplication;
import com.garsavex.solitaire98.analytics.FlurryManager;
import com.garsavex.solitaire98.utils.Tools;
import com.intentsoftware.addapptr.AATKit;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdsManager {

    public static final boolean DEBUG = false;
    /**
     * Key in the "ads_algo" preferences holding the epoch milliseconds of the last ad or
     * cross-promo shown; the frequency check reads it.
     */
    private static final String LAST_AD = "time_since_last_ad";
    private static Context context;

    public enum PlacementId {
        NEW_GAME,
        GAME_START,
        WON_GAME,
        HOME_SCREEN,
        DOWN_BANNER,
        UP_BANNER,
        OPTIONS_BANNER,
        APP_START,
        END_GAME
    }

    /**
     * Maps a placement to its key in the "Ads"/"default" config object and to the Flurry
     * "placement" parameter. Every constant has a case.
     */
    private static String getPlacementName(PlacementId which) {
        switch (which) {
            case NEW_GAME:
                return "game_new";
            case GAME_START:
                return "game_start";
            case WON_GAME:
                return "game_end";
            case DOWN_BANNER:
                return "game_down_banner";
            case UP_BANNER:
                return "game_up_banner";
            case OPTIONS_BANNER:
                return "options_banner";
            case HOME_SCREEN:
                return "home_screen";
            case APP_START:
                return "app_start";
            case END_GAME:
                return "end_game";


            default:
                return "";
        }
    }

    /**
     * Only four placements have a name here; every other one yields "".
     */
    public static String getGPPlacementName(PlacementId which) {
        switch (which) {
            case NEW_GAME:
                return "gamenew";
            case GAME_START:
                return "gamestart";
            case WON_GAME:
                return "gameend";
            case APP_START:
                return "appstart";

            default:
                return "";
        }
    }

    /**
     * Tries an ad first and falls back to cross-promo only if no ad was shown. A European user
     * without stored consent gets false, and neither an ad nor cross-promo.
     */
    public static boolean showSomething(Context ctx, PlacementId chosen) {
        Log.d("showSomething", chosen.name());

        // A missing "hasGivenConsent" entry counts as no consent.
        SharedPreferences pref = ctx.getSharedPreferences("user_consent", Context.MODE_PRIVATE);

        if (Tools.isUserEuropean(ctx) && pref.getBoolean("hasGivenConsent", false) == false) {
            // On n'affiche rien s'il est Européen et n'a pas donné son consentement
            return false;
        }
        boolean result = showAd(ctx, chosen);

        Log.d("AD", "showSomething, ad ? " + result);
        if (!result)
            showCrosspromo((Activity) ctx, chosen);

        return result;
    }

    /**
     * Returns true only when AATKit.showPlacement reports success. Premium status, a failed gate
     * check or any exception all yield false.
     */
    public static boolean showAd(Context ctx, PlacementId chosen) {
        // if we return false, then the app will try to show the crosspromo instead
        if (((SolitaireApplication) ctx.getApplicationContext()).isPremium())
            return false;

        boolean success = false;
        try {
            Log.d("AD", "in showAd, before doWeWantToShowAd");

            if (!doWeWantToShowAd(ctx, true, chosen)) {
                Log.d("AD", "we dont want to show ad with AATKit = true");
                return false;
            }
            // The application maps the enum to AATKit's integer placement id.
            int placement = ((SolitaireApplication) ctx.getApplicationContext()).getPlacementID(chosen);
            success = AATKit.showPlacement(placement);

            // Both outcomes log the same "ad_displayed" event, told apart by the "displayed"
            // value.
            Map<String, String> params = new HashMap<>();


            Log.d("AD", "showAd -> success = " + success);
            if (success)
            {
                Log.d("AD", "dans la condition de success");
                SharedPreferences saveFile = ctx.getSharedPreferences("ads_algo", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = saveFile.edit();
                Log.d("AD", "apres SharedPreferences");
                // Storing the current time as LAST_AD starts a new minimum-interval window for the
                // next ad or cross-promo.
                long now = (new Date()).getTime();
                ed.putLong(LAST_AD, now);

                ed.apply();

                params.put("placement", getPlacementName(chosen));
                params.put("displayed", "true");

                FlurryManager.logEvent("ad_displayed", params, false);

                AppsFlyerLib.getInstance().trackEvent(ctx, "ad_shown", null);
            }

            else
            {
                params.put("placement", getPlacementName(chosen));
                params.put("displayed", "false");

                FlurryManager.logEvent("ad_displayed", params, false);

            }

        } catch (Exception e) {
            // Any exception, such as one from AATKit or the config, becomes false, so
            // showSomething falls back to cross-promo.
            Log.e("ads", "Could not show an ad", e);
            Log.d("AD", "in showAd, issue = " + e.toString());
            success = false;
        }

        return success;
    }

    /**
     * Returns true only if every check passes. isAATKit adds the connectivity and per-placement
     * checks, which cross-promo skips. A missing JSON field throws, which the catch turns into
     * false.
     */
    private static boolean doWeWantToShowAd(Context ctx, boolean isAATKit, PlacementId chosen) {
        if (((SolitaireApplication) ctx.getApplicationContext()).isPremium())
            return false;

        Log.d("AD", "doWeWantToShowAd");

        try {
            SharedPreferences saveFile = ctx.getSharedPreferences("ads_algo", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = saveFile.edit();

            // check last ad shown
            long lastAdShown = saveFile.getLong(LAST_AD, 0);
            long now = (new Date()).getTime();

            int played_games = ((SolitaireApplication) ctx.getApplicationContext()).getStatsManager().getTotalPlayedGames(ctx);
            Log.d("ProblemeAffichage", "played games: " + played_games);


            // The first-open time is recorded lazily on the first call, so played_days starts at 0
            // from then.
            long firstOpening = saveFile.getLong("first_app_opening", -1);
            if (firstOpening < 0) {
                firstOpening = now;
                ed.putLong("first_app_opening", firstOpening);
                ed.apply();
            }
            // Integer division counts whole days. For example, a first opening 50 hours ago gives
            // 50 / 24 = 2, so day index 2.
            int played_days = (int) ((now - firstOpening) / DateUtils.DAY_IN_MILLIS);
            Log.d("ProblemeAffichage", "played days: " + played_days);

            JSONObject config = ((SolitaireApplication) ctx.getApplicationContext()).getConfigManager().getProfile();
            JSONObject adsConfig = config.getJSONObject("Ads").getJSONObject("default");
            Log.d("AdsConfig", adsConfig.toString());

            Log.d("AD", "isAATKit : " + isAATKit);

            if (isAATKit) {
                ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null &&
                        activeNetwork.isConnectedOrConnecting();

                Log.d("AD", "isConnected = " + isConnected);
                if (!isConnected) {
                    return false;
                }
                Log.d("AD", "name placement = " + getPlacementName(chosen));
                // The placement's key must be present and set to true in the config, otherwise no
                // AATKit ad is shown.
                if (!adsConfig.has(getPlacementName(chosen)) || !adsConfig.getBoolean(getPlacementName(chosen))) {
                    Log.d("AD", "AATKit but adsConfig.has(getPlacementName(chosen)) = " + adsConfig.has(getPlacementName(chosen)));
                    Log.d("AD", "AATKit but adsConfig.getBoolean(getPlacementName(chosen)) = " + adsConfig.getBoolean(getPlacementName(chosen)));

                    return false;
                }
            }

            Log.d("ProblemeAffichage", "config min played : " + adsConfig.getInt("min_played"));

            // For example, with min_played 3 and 2 games played, no ad or cross-promo is shown.
            if (played_games < adsConfig.getInt("min_played")) {
                Log.d("AD", "PAS ASSEZ DE PARTIES JOUEES: " + adsConfig.getInt("min_played"));
                return false;
            }

            JSONObject frequences = adsConfig.getJSONObject("frequences");

            if (frequences != null) {
                // "default" is compared against a millisecond difference, so a value of 60000
                // requires at least one minute since LAST_AD.
                if (now - lastAdShown < frequences.getInt("default")) {
                    Log.d("AD", "PAS ASSEZ DE TEMPS ENTRE DEUX PUBS, FREQUENCE: " + adsConfig.getJSONObject("frequences"));
                    return false;
                }

                JSONArray days = frequences.getJSONArray("days");

                // The days array is indexed by days since first opening. Past its end, no daily
                // restriction applies; for example, with 3 entries on day 5 this block is skipped.
                if (days != null && days.length() > 0 && played_days < days.length()) {
                    JSONObject dayConfig = (JSONObject) days.get(played_days);


                    if (!dayConfig.getBoolean("enabled")) {
                        Log.d("AD", "PUBS PAS ENABLED POUR CE JOUR");
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            Log.d("AD", "Exception e : " + e.toString());
            return false;
        }

        return true;
    }

    /**
     * Skips the connectivity and per-placement checks that showAd applies. If the application
     * returns no placement, nothing is shown and LAST_AD is left unchanged.
     */
    public static void showCrosspromo(Activity ctx, PlacementId chosen) {
        Log.d("AD", "SHOW CROSSPROMO");
        if (((SolitaireApplication) ctx.getApplicationContext()).isPremium()) {
            Log.d("AD", "NE PASSE PAS LE IS NOT PREMIUM");
            return;
        }
        if (!doWeWantToShowAd(ctx, false, chosen)) {
            Log.d("AD", "NE PASSE PAS LE DO WE WANT TO SHOW AD");

            return;
        }


        GPCPPlacement placement = ((SolitaireApplication) ctx.getApplicationContext()).getGPCPPlacement(chosen);
        if (placement != null) {
            SharedPreferences saveFile = ctx.getSharedPreferences("ads_algo", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = saveFile.edit();
            long now = (new Date()).getTime();
            // Storing the time before showing makes a cross-promo count toward the same minimum
            // interval as an ad.
            ed.putLong(LAST_AD, now);

            ed.apply();
            Log.d("AD", "finally we call GPCPKit.show(ctx, " + placement.name);
            GPCPKit.show(ctx, placement);
        }
    }
}
