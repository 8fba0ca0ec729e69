/*
 * Builds the app's shared services once per process and hands them to screens through getters, so
 * every screen uses the same instances. onCreate loads options, sounds, stats, appearance and
 * configuration, and starts analytics only when the consent rules allow. It then registers the
 * cross-promotion placements before initialising that kit, and creates one ad placement per
 * AdsManager.PlacementId, keeping the returned handles. The premium and rating flags are cached
 * copies of preferences that only refreshFlags reads again; the orientation and "nothing changed"
 * markers live only in memory.
 */
package com.garsavex.solitaire98;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.garsavex.gpcpkit.GPCPKit;
import com.garsavex.gpcpkit.GPCPPlacement;
import com.garsavex.solitaire98.ads.AdsManager;
import com.garsavex.solitaire98.analytics.FlurryManager;
import com.garsavex.solitaire98.appearance.AppearanceProfile;
import com.garsavex.solitaire98.configuration.ConfigManager;
import com.garsavex.solitaire98.crosspromo.AppData;
import com.garsavex.solitaire98.crosspromo.CrossPromoManager;
import com.garsavex.solitaire98.inapp.InappManager;
import com.garsavex.solitaire98.notifications.NotifManager;
import com.garsavex.solitaire98.options.Options;
import com.garsavex.solitaire98.options.RateAlgorithm;
import com.garsavex.solitaire98.stats.StatsManager;
import com.garsavex.solitaire98.utils.SoundManager;
import com.garsavex.solitaire98.utils.Tools;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.stats.PlayerStats;
import com.intentsoftware.addapptr.AATKit;

import java.util.EnumMap;
import java.util.List;

import io.realm.Realm;

/**
 * Creates and starts the app's parts, and shares them with the screens.
 */
public class SolitaireApplication extends Application {

    /** The app's id at the cross-promotion server. */
    private static final int GPCPKIT_APP_ID = 98;
    /** Name of the lobby's native cross-promotion placement. */
    private static final String HOME_SCREEN_PLACEMENT = "homescreen";

    private SoundManager soundManager;
    private StatsManager statsManager;
    private AppearanceProfile appearanceProfile;
    private RateAlgorithm rateAlgorithm;
    private ConfigManager configManager;
    private CrossPromoManager crossPromoManager;
    private InappManager inappManager;
    private GoogleApiClient googleApiClient;
    private PlayerStats playerStats;
    /**
     * Ad placement handle returned by AATKit.createPlacement for each place. onCreate fills it for
     * every PlacementId, so getPlacementID can unbox it without a null check.
     */
    private final EnumMap<AdsManager.PlacementId, Integer> placementIds = new EnumMap<>(AdsManager.PlacementId.class);
    /**
     * Only the lobby's native slot and four fullscreen moments get a cross-promotion placement;
     * other places have no entry, which getGPCPPlacement reports as null.
     */
    private final EnumMap<AdsManager.PlacementId, GPCPPlacement> gpcpPlacements = new EnumMap<>(AdsManager.PlacementId.class);
    /**
     * Cached preference flags; they change only when refreshFlags reads the preference files
     * again.
     */
    private boolean premium, rated, thanked;
    /**
     * In-memory markers that screens set and read through the getters below; they are lost when
     * the process ends.
     */
    private boolean nothingChangedAppearance, nothingChangedOptions;
    private int previousOrientation;
    /**
     * Guards startAnalytics, so the trackers start at most once per process, whether from onCreate
     * or from a later call.
     */
    private boolean analyticsStarted;

    @Override
    public void onCreate() {
        super.onCreate();
        Options.load(this);
        soundManager = new SoundManager();
        soundManager.loadSounds(this);
        statsManager = new StatsManager(this);
        appearanceProfile = new AppearanceProfile();
        appearanceProfile.load(this);
        rateAlgorithm = new RateAlgorithm();
        configManager = new ConfigManager();
        // Starts the configuration download with no callback; screens reach the results later
        // through getConfigManager.
        configManager.download(this, null);
        crossPromoManager = new CrossPromoManager();
        crossPromoManager.loadData(this);
        inappManager = new InappManager(this, null);
        // Analytics start at once outside Europe. European users need the stored consent flag,
        // which defaults to false, so with no recorded answer nothing starts here.
        if (!Tools.isUserEuropean(this) || getSharedPreferences("user_consent", MODE_PRIVATE).getBoolean("hasGivenConsent", false)) {
            startAnalytics();
        }

        // Every placement is registered with GPCPKit before GPCPKit.init runs.
        gpcpPlacements.put(AdsManager.PlacementId.HOME_SCREEN,
                new GPCPPlacement(HOME_SCREEN_PLACEMENT, GPCPPlacement.GPCPPlacementType.NATIVE));
        // The four fullscreen moments take their server-side name from
        // AdsManager.getGPPlacementName.
        for (AdsManager.PlacementId id : new AdsManager.PlacementId[] {AdsManager.PlacementId.NEW_GAME,
                AdsManager.PlacementId.GAME_START, AdsManager.PlacementId.WON_GAME, AdsManager.PlacementId.APP_START}) {
            gpcpPlacements.put(id, new GPCPPlacement(AdsManager.getGPPlacementName(id), GPCPPlacement.GPCPPlacementType.FULLSCREEN));
        }
        // EnumMap iterates in enum declaration order, so placements are added in that order rather
        // than in insertion order.
        for (GPCPPlacement placement : gpcpPlacements.values()) {
            GPCPKit.addPlacement(placement);
        }
        GPCPKit.init(this, GPCPKIT_APP_ID, null);

        AATKit.init(this);
        // Creates one ad placement per enum value. The three banner places get the 320x53 banner
        // size and every other place is fullscreen. The placement name is the constant's lowercase
        // name, for example DOWN_BANNER becomes down_banner.
        for (AdsManager.PlacementId id : AdsManager.PlacementId.values()) {
            boolean banner = id == AdsManager.PlacementId.DOWN_BANNER || id == AdsManager.PlacementId.UP_BANNER
                    || id == AdsManager.PlacementId.OPTIONS_BANNER;
            placementIds.put(id, AATKit.createPlacement(id.name().toLowerCase(),
                    banner ? AATKit.PlacementSize.Banner320x53 : AATKit.PlacementSize.Fullscreen));
        }
        // Realm must be initialised before any of its databases is used; the notification check
        // and the flag read come last.
        Realm.init(this);
        new NotifManager(this).checkNotifs(this);
        refreshFlags();
    }

    /**
     * Starts Flurry and AppsFlyer, once.
     */
    public void startAnalytics() {
        if (!analyticsStarted) {
            analyticsStarted = true;
            // Flurry is given the debuggable flag of the installed build, which is true for debug
            // builds.
            FlurryManager.init(this, (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            AppsFlyerLib.getInstance().startTracking(this);
        }
    }

    /**
     * Reads the premium, rated and thanked flags again.
     */
    public void refreshFlags() {
        // Premium comes from a different preferences file than the two rating flags; a missing key
        // reads as false.
        premium = getSharedPreferences("APP_PREFERENCES", MODE_PRIVATE).getBoolean("PREMIUM_KEY", false);
        SharedPreferences options = getSharedPreferences("OptionsPreferencesFile", MODE_PRIVATE);
        rated = options.getBoolean("rate_app", false);
        thanked = options.getBoolean("thanks_rate", false);
    }

    public boolean isPremium() {
        return premium;
    }

    /**
     * @return whether the player has rated the app
     */
    public boolean isKind() {
        return rated;
    }

    public boolean hasBeenThanked() {
        return thanked;
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    /**
     * Builds the Play Games client, with the lobby's callbacks; the lobby connects it.
     */
    public GoogleApiClient createGoogleApi(LobbyActivity lobby) {
        // The lobby serves as both context and connection listener. The client is kept here so
        // other screens can reach it through getGoogleApiClient.
        googleApiClient = new GoogleApiClient.Builder(lobby).addConnectionCallbacks(lobby)
                .addOnConnectionFailedListener(lobby).build();
        return googleApiClient;
    }

    public boolean shouldGoogleSignIn() {
        // Play Games sign-in is on by default: the flag stays true until setGoogleSignIn stores
        // false.
        return getSharedPreferences("playGames", MODE_PRIVATE).getBoolean("signIn", true);
    }

    public void setGoogleSignIn(boolean signIn) {
        // apply writes to disk in the background, but the next shouldGoogleSignIn call already
        // sees the new value.
        getSharedPreferences("playGames", MODE_PRIVATE).edit().putBoolean("signIn", signIn).apply();
    }

    public void setPlayerStats(PlayerStats playerStats) {
        this.playerStats = playerStats;
    }

    public StatsManager getStatsManager() {
        return statsManager;
    }

    public AppearanceProfile getAppearanceProfile() {
        return appearanceProfile;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public InappManager getInappManager() {
        return inappManager;
    }

    public RateAlgorithm getRateAlgorithm() {
        return rateAlgorithm;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /**
     * @return the cross-promotion placement of that place, or null
     */
    public GPCPPlacement getGPCPPlacement(AdsManager.PlacementId id) {
        return gpcpPlacements.get(id);
    }

    /**
     * @return the ad placement of that place
     */
    public int getPlacementID(AdsManager.PlacementId id) {
        // Unboxes the stored handle. After onCreate every PlacementId has an entry, so this never
        // unboxes null.
        return placementIds.get(id);
    }

    /**
     * The listener gets the promos on the main thread, and only when there are some.
     */
    public void setCrossPromoListener(final CrossPromoManager.CrossPromoLoadedListener listener) {
        // The Handler is bound to the main looper explicitly, so the callback reaches the main
        // thread even when the manager reports from another thread. The same list object is passed
        // on.
        crossPromoManager.setListener(new CrossPromoManager.CrossPromoLoadedListener() {
            @Override
            public void handlePromos(final List<AppData> promos) {
                if (!promos.isEmpty()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.handlePromos(promos);
                        }
                    });
                }
            }
        });
    }

    public boolean getNothingChangedAppearance() {
        return nothingChangedAppearance;
    }

    public void setNothingChangedAppearance(boolean value) {
        nothingChangedAppearance = value;
    }

    public boolean getNothingChangedOptions() {
        return nothingChangedOptions;
    }

    public void setNothingChangedOptions(boolean value) {
        nothingChangedOptions = value;
    }

    public int getPreviousOrientation() {
        return previousOrientation;
    }

    public void setPreviousOrientation(int orientation) {
        previousOrientation = orientation;
    }
}
