/*
 * Runs the options screen of the solitaire game. It wires the option rows to actions through
 * getRowSwitchBehaviour and getRowBehaviour, and opens popups for the Vegas reset, appearance,
 * premium and rating. The Google API client is held by the application: this activity registers
 * for its callbacks in onStart, drops them in onStop, and handles sign-in and leaderboard results
 * in onActivityResult. The appearance popup is kept through rotation by a retained fragment.
 * onPause dismisses it, and onResume resizes it, sets its listeners again and shows it, while the
 * static fuckingSamsungFix flag decides whether a dismiss forgets it. A banner ad is attached in
 * onResume and detached in onPause.
 */
package com.garsavex.solitaire98;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.garsavex.solitaire98.ads.AdsManager;
import com.garsavex.solitaire98.analytics.FlurryManager;
import com.garsavex.solitaire98.appearance.AppearanceBloc;
import com.garsavex.solitaire98.appearance.AppearancePopupRetainedFragment;
import com.garsavex.solitaire98.appearance.BackCard_Thumbnail;
import com.garsavex.solitaire98.options.OptionLine;
import com.garsavex.solitaire98.options.Options;
import com.garsavex.solitaire98.popups.NewRatePopup;
import com.garsavex.solitaire98.popups.Popup;
import com.garsavex.solitaire98.popups.PopupRetroCustom;
import com.garsavex.solitaire98.popups.PremiumPopup;
import com.garsavex.solitaire98.popups.ThanksForRatePopup;
import com.garsavex.solitaire98.saves.FileManager;
import com.garsavex.solitaire98.utils.CustomFontsLoader;
import com.garsavex.solitaire98.utils.Tools;
import com.intentsoftware.addapptr.AATKit;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * Activity that handles user preferences and retro custom popups.
 *
 *
 */
public class OptionsActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static boolean SHITTY_FLAG_BECAUSE_SWITCH_SUCKS = false;

    /**
     * Variable signaling a Samsung problem.
     */
    public static boolean fuckingSamsungFix = false;

    /**
     * Retro popup customisable.
     */
    private PopupRetroCustom appearancePopup = null;

    /**
     * Type of rows in the main options.
     */
    public static enum OPTION {
        /**
         * SOUND and HAND get a switch action from getRowSwitchBehaviour. APPEARANCE, PLAYGAMES,
         * PREMIUM and RATE get a click action from getRowBehaviour. LEADERBOARDS has no case in
         * either method, so both return null for it.
         */
        SOUND, HAND, APPEARANCE, PLAYGAMES, LEADERBOARDS, PREMIUM, RATE
    }

    /**
     * The same tag is used to add the fragment and to look it up again after the activity is
     * recreated, so both uses must match.
     */
    private static final String TAG_POPUP_FRAGMENT = "AppearancePopupRetainedFragment";
    /**
     * Retained popup.
     */
    private AppearancePopupRetainedFragment popupRetainedFragment;

    /**
     * Life span of the activity onCreate.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Whenever the system bars change visibility, for example after a swipe shows them, the
        // immersive flags are applied again so the screen goes back to full screen.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setSystemUiVisibilityMode();
            }
        });
        // The layout must be set before initViews and initScrollView, because both look up views
        // by id.
        setContentView(R.layout.activity_options);
        initViews();
        initScrollView();
        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change this returns the fragment kept from the previous instance.
        // On a first launch it returns null.
        popupRetainedFragment = (AppearancePopupRetainedFragment) fm.findFragmentByTag(TAG_POPUP_FRAGMENT);
        if (popupRetainedFragment == null) {
            // add the fragment
            popupRetainedFragment = new AppearancePopupRetainedFragment();
            // The commit runs later, but the new fragment is already held in the field, so
            // goToAppearance can store a popup in it right away.
            fm.beginTransaction().add(popupRetainedFragment, TAG_POPUP_FRAGMENT).commit();
        } else {
            // and keep re-using it

            /**
             * A popup kept across a rotation was built on the destroyed activity, so it is built
             * again on this one. onResume then sizes it for the new orientation.
             */
            if (popupRetainedFragment.getPopupReference() != null) {
                goToAppearance();
            }
        }

        // Applied once at creation; the listener above and onResume apply it again later.
        setSystemUiVisibilityMode();
    }

    /**
     * Initialises the views.
     */
    private void initViews() {
        Typeface classic = CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.WIN95);

        ((ImageView) findViewById(R.id.btn_close_option)).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.btn_close_option)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close icon finishes the screen in the same way as the system back key.
                onBackPressed();
            }
        });

        ((TextView) findViewById(R.id.options_title)).setTypeface(classic);

        findViewById(R.id.opt_reinit_vegas).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reInitVegas();
            }
        });
        ((Button) findViewById(R.id.opt_reinit_vegas)).setTypeface(classic);

        Log.d("google_play_games", "is connected = " + ((SolitaireApplication) getApplication()).getGoogleApiClient().isConnected());
        // The leaderboard row is chosen by whether the shared client exists and is connected at
        // creation; onConnected can show it later.
        if (((SolitaireApplication) getApplication()).getGoogleApiClient() != null && ((SolitaireApplication) getApplication()).getGoogleApiClient().isConnected()) {
            showLeaderboardRow();
        } else {
            hideLeaderboardRow();
        }

    }

    /**
     * Initialises the scrollview.
     */
    private void initScrollView() {
        ScrollView scroll = (ScrollView) findViewById(R.id.scrollview_options);
        // The platform gives no public setter for a ScrollView's thumb, so the scroll cache and
        // its scroll bar drawable are reached through private fields by reflection.
        try {
            java.lang.reflect.Field mScrollCacheField = View.class.getDeclaredField("mScrollCache");
            mScrollCacheField.setAccessible(true);

            // Any step that fails, such as a missing field, a null cache or a missing method,
            // throws into the catch below, and the default scroll bar stays.
            Object mScrollCache = mScrollCacheField.get(scroll);

            java.lang.reflect.Field scrollBarField = mScrollCache.getClass().getDeclaredField("scrollBar");
            scrollBarField.setAccessible(true);

            Object scrollBar = scrollBarField.get(mScrollCache); // android.widget.ScrollBarDrawable

            java.lang.reflect.Method method = scrollBar.getClass().getDeclaredMethod("setVerticalThumbDrawable", Drawable.class);
            method.setAccessible(true);

            // The custom drawable replaces the vertical thumb of this scroll view only.
            method.invoke(scrollBar, getResources().getDrawable(R.drawable.scrollview_custom));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialises the toolbar.
     *
     * @param toolbar
     */
    private void initToolbar(Toolbar toolbar) {
        Typeface bold = CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.WIN95);
        toolbar.setTitle("");
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setTypeface(bold);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setTextSize(Tools.convertSpToSp(20, this));
    }

    /**
     * Sets the switches of the options of the options row according to the option manager's values
     */
    private void setSwitchesToOptions() {
        ((OptionLine) findViewById(R.id.opt_line_sound)).setSwitch(Options.isSoundEnabled());
        ((OptionLine) findViewById(R.id.opt_line_hand)).setSwitch(Options.isRightHandedEnabled());
    }

    /**
     * Makes a retro popup to warn that getting back to vegas will erase all the score.
     */
    private void reInitVegas() {
        // Builds the warning text for the Vegas reset popup. Its size is set to 14 sp, then to 18
        // sp on ten-inch tablets, where the later call wins.
        TextView reinitVegas = new TextView(OptionsActivity.this);
        reinitVegas.setText(getString(R.string.REINIT_VEGAS_MODE_MESSAGE));

        Typeface win95 = CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.WIN95);
        reinitVegas.setTextSize(Tools.convertSpToSp(14, this));
        if (Tools.isTabletTen()) {
            reinitVegas.setTextSize(Tools.convertSpToSp(18, this));
        }
        reinitVegas.setTextColor(Color.BLACK);
        reinitVegas.setTypeface(win95);
        reinitVegas.setGravity(Gravity.CENTER);

        final PopupRetroCustom reinitVegasPopup = new PopupRetroCustom(this, getString(R.string.Alert), reinitVegas, 2);
        reinitVegasPopup.setDoubleButtonText(getString(R.string.Non), getString(R.string.Yes));
        // The confirm action resets the Vegas score in the stats manager, then erases two saves
        // that differ only in the last argument.
        final Runnable rightRun = new Runnable() {
            public void run() {
                ((SolitaireApplication) getApplication()).getStatsManager().resetVegasScore(getApplicationContext());
                FileManager.eraseSave(OptionsActivity.this, true, true);
                FileManager.eraseSave(OptionsActivity.this, true, false);
            }
        };
        // The first action only dismisses the popup and erases nothing. rightRun is the confirm
        // action.
        reinitVegasPopup.setDoubleButtonAction(new Runnable() {
            public void run() {
                reinitVegasPopup.dismiss();
            }
        }, rightRun);
        // The height is 150 by default and 200 on ten-inch tablets.
        reinitVegasPopup.setHeightManually(150);
        if (Tools.isTabletTen()) {
            reinitVegasPopup.setHeightManually(200);
        }
        reinitVegasPopup.show();
    }

    /**
     * Activity's onStart.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The client is shared through the application. This activity only listens to it while
        // started, and onStop removes the same two listeners.
        GoogleApiClient client = ((SolitaireApplication) getApplication()).getGoogleApiClient();
        if (client != null) {
            client.registerConnectionCallbacks(this);
            client.registerConnectionFailedListener(this);
        }
    }

    /**
     * Activity's onStop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        GoogleApiClient client = ((SolitaireApplication) getApplication()).getGoogleApiClient();
        if (client != null) {
            // A failure to unregister is only logged, so stopping the activity never throws here.
            try {
                client.unregisterConnectionCallbacks(this);
                client.unregisterConnectionFailedListener(this);
            } catch (Exception e) {
                Log.e("important", "Could not unregister Options", e);
            }
        }
    }

    /**
     * Activity's onResume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setSystemUiVisibilityMode();
        FlurryManager.logPage("options");

        // AATKit is told about the resume before the banner view is fetched and auto reload
        // starts. onPause undoes these in the reverse order.
        AATKit.onActivityResume(this);
        addBanner(false);
        AATKit.startPlacementAutoReload(((SolitaireApplication) getApplication()).getPlacementID(AdsManager.PlacementId.OPTIONS_BANNER));

        // The popup is non-null here when onPause dismissed it with fuckingSamsungFix still true,
        // or when onCreate rebuilt it after a rotation. It is resized for the current orientation
        // with the same table as goToAppearance. Portrait is 300x400, with height 365 on a
        // seven-inch tablet and 400x480 on a ten-inch tablet. Landscape is 450x320, with height
        // 290 on seven-inch and 370 on ten-inch. The ten-inch check comes last, so it wins if both
        // checks pass.
        if (appearancePopup != null) {
            Log.d("PopupRetroCustom", "onResume");
            boolean isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            if (!isLandscape) {
                appearancePopup.setHeightManually(400);
                appearancePopup.setWidthManually(300);
                if (Tools.isTabletSeven()) {
                    appearancePopup.setHeightManually(365);
                }
                if (Tools.isTabletTen()) {
                    appearancePopup.setHeightManually(480);
                    appearancePopup.setWidthManually(400);
                }
            } else {
                appearancePopup.setWidthManually(450);
                appearancePopup.setHeightManually(320);
                if (Tools.isTabletSeven()) {
                    appearancePopup.setHeightManually(290);
                }
                if (Tools.isTabletTen()) {
                    appearancePopup.setHeightManually(370);
                }
            }

            // The listeners are set again so they refer to this activity instance's fields. They
            // follow the same rule as in goToAppearance: a cancel closes the popup, and dismiss
            // drops the reference only when fuckingSamsungFix is false.
            appearancePopup.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialogInterface) {

                    Log.d("PopupRetroCustom", "second cancelListener");
                    fuckingSamsungFix = false;
                    appearancePopup = null;
                    popupRetainedFragment.setPopupReference(null);
                }
            });

            appearancePopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    Log.d("PopupRetroCustom", "second dismissListener");
                    if (!fuckingSamsungFix) {
                        appearancePopup = null;
                        popupRetainedFragment.setPopupReference(null);
                    }

                }
            });

            // The retained fragment is pointed at the popup again so that a rotation while it is
            // showing rebuilds it in onCreate.
            popupRetainedFragment.setPopupReference(appearancePopup);
            appearancePopup.show();
            // Here the view is set after show, while goToAppearance sets it before show.
            appearancePopup.setApparenceView();

        }
        // Runs on every resume, so a rating made in another screen hides the rate row when the
        // user comes back.
        checkRate();

    }

    /**
     * Check if rates has already been done.
     */
    private void checkRate() {
        // Reads rate_app from OptionsPreferencesFile and treats a missing value as not rated. The
        // RATE row and the appearance OK action read the same key.
        boolean rate_app = getSharedPreferences("OptionsPreferencesFile", MODE_PRIVATE).getBoolean("rate_app", false);
        if (rate_app) {
            findViewById(R.id.opt_line_rate).setVisibility(View.GONE);
            ((OptionLine) findViewById(R.id.opt_line_playstore)).changeBackground();
        }
    }

    /**
     * Back of Options.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the click listener and the virtual click on option rows.
     *
     * @param rowID
     */
    public Tools.DoubleRunnable getRowSwitchBehaviour(OPTION rowID) {
        // Only SOUND and HAND produce a runnable; any other row gives null, so callers must check
        // before use. The boolean passed in is the new switch state. It goes to Options, which
        // onPause writes out with Options.save.
        Tools.DoubleRunnable runnable = null;
        switch (rowID) {
            case SOUND:
                runnable = new Tools.DoubleRunnable() {
                    @Override
                    public void run(boolean choice) {
                        Options.enableSound(choice);
                    }
                };
                break;
            case HAND:
                runnable = new Tools.DoubleRunnable() {
                    @Override
                    public void run(boolean choice) {
                        Options.enableRightHanded(choice);
                    }
                };
                break;
        }

        return runnable;
    }


    /**
     * Handles the action of clicking the option rows.
     *
     * @param rowID
     */
    public Runnable getRowBehaviour(OPTION rowID) {
        // SOUND, HAND and LEADERBOARDS fall through with no case, so they return null.
        Runnable runnable = null;
        switch (rowID) {

            case APPEARANCE:
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        goToAppearance();
                    }
                };
                break;
            case PLAYGAMES:
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // When the client is connected this opens the leaderboards screen.
                        // Otherwise it starts a connection, whose result arrives in onConnected or
                        // onConnectionFailed.
                        if (((SolitaireApplication) getApplication()).getGoogleApiClient().isConnected()) {
                            // Request code 3 comes back to onActivityResult, which signs out a
                            // player who signed out in the leaderboards.
                            startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(((SolitaireApplication) getApplication()).getGoogleApiClient()), 3);
                        } else {
                            signInToPlayGames();
                        }
                    }
                };
                break;
            case PREMIUM:
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        showPremiumPopup();
                    }
                };
                break;
            case RATE:
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // The flag is read again at click time, so a rating made since the last
                        // resume still blocks the popup.
                        boolean rate_app = getSharedPreferences("OptionsPreferencesFile", MODE_PRIVATE).getBoolean("rate_app", false);
                        if (!rate_app) {
                            showRatePopup();
                        }
                    }
                };
                break;
        }

        return runnable;
    }

    /**
     *  Go to Appearance.
     */
    private void goToAppearance() {
        // The flag stays true while the appearance popup is open, so the cancel and dismiss
        // listeners keep appearancePopup and the retained reference. onPause dismisses the popup,
        // and onResume can then show it again. The OK action, back and an outside tap cancel the
        // popup, and the cancel listeners clear the flag and drop the reference.
        fuckingSamsungFix = true;

        new AppearanceBloc(OptionsActivity.this);
        // The new popup replaces any older reference held in the field.
        appearancePopup = new PopupRetroCustom(this, getString(R.string.Appearance), null, 1);
        // Stored in the retained fragment at once, so a rotation while the popup is open rebuilds
        // it in the new activity's onCreate.
        popupRetainedFragment.setPopupReference(appearancePopup);

        // A custom view in the WIN95 font at 18 sp is used for the single save button instead of
        // plain text.
        TextView b1View = new TextView(OptionsActivity.this);
        Typeface win95Type = CustomFontsLoader.getTypeFace(OptionsActivity.this, CustomFontsLoader.CustomFont.WIN95);
        b1View.setTypeface(win95Type);
        b1View.setTextSize(Tools.convertSpToSp(18, OptionsActivity.this));
        b1View.setTextColor(Color.BLACK);
        b1View.setText(getResources().getString(R.string.OptionSaveButton));
        appearancePopup.setOneButtonText(b1View);
        appearancePopup.setCenterPopupTitle(true);

        // This size table is repeated in onResume, and the two copies must change together.
        boolean isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        if (!isLandscape) {

            appearancePopup.setHeightManually(400);
            appearancePopup.setWidthManually(300);
            if (Tools.isTabletSeven()) {
                appearancePopup.setHeightManually(365);
            }
            if (Tools.isTabletTen()) {
                appearancePopup.setHeightManually(480);
                appearancePopup.setWidthManually(400);
            }
        } else {
            appearancePopup.setWidthManually(450);
            appearancePopup.setHeightManually(320);
            if (Tools.isTabletSeven()) {
                appearancePopup.setHeightManually(290);
            }
            if (Tools.isTabletTen()) {
                appearancePopup.setHeightManually(370);
            }
        }

        // Choosing the "shark" back before the app has been rated opens a rate popup instead of
        // saving. The appearance popup and the flag are left as they are. Any other choice saves
        // the selected back to the appearance profile and its file, then closes the popup.
        Runnable oKAction = new Runnable() {
            @Override
            public void run() {
                if (BackCard_Thumbnail.getCurrentBackCard().equals("shark") && !getSharedPreferences("OptionsPreferencesFile", MODE_PRIVATE).getBoolean("rate_app", false)) {

                    final PopupRetroCustom ratePopup = new PopupRetroCustom(OptionsActivity.this, getString(R.string.Alert), null, 0);
                    // Heights pass through fixedRatePopupSizeForCountry. For example, 300 becomes
                    // 320 in German, and 440 becomes 460 on a ten-inch tablet. The ten-inch check
                    // is last and wins.
                    ratePopup.setHeightManually(fixedRatePopupSizeForCountry(300));
                    if (Tools.isTabletSeven()) {
                        ratePopup.setHeightManually(fixedRatePopupSizeForCountry(280));
                    }
                    if (Tools.isTabletTen()) {
                        ratePopup.setHeightManually(fixedRatePopupSizeForCountry(440));
                    }
                    ratePopup.setRateView(2);
                    ratePopup.show();
                } else {
                    ((SolitaireApplication) getApplicationContext()).getAppearanceProfile().setCurrentBack(BackCard_Thumbnail.getCurrentBackCard());
                    ((SolitaireApplication) getApplicationContext()).getAppearanceProfile().saveToFile(OptionsActivity.this);
                    if (appearancePopup != null) {
                        // The flag is cleared before cancel so the listeners forget the popup
                        // instead of keeping it for onResume.
                        fuckingSamsungFix = false;
                        appearancePopup.cancel();
                    }
                    // After saving, the system may choose the screen orientation freely again.
                    OptionsActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            }
        };
        appearancePopup.setRunnableOneButtonAction(oKAction);

        // A cancel comes from the OK action, back or an outside tap. It logs the options page
        // again because the user is back on it, and forgets the popup.
        appearancePopup.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Log.d("PopupRetroCustom", "onCancel");
                FlurryManager.logPage("options");
                Log.d("PopupRetroCustom", "first cancelListener");
                fuckingSamsungFix = false;
                appearancePopup = null;
                popupRetainedFragment.setPopupReference(null);
            }
        });

        // A dismiss while the flag is true, as in onPause, keeps the popup so onResume can show it
        // again.
        appearancePopup.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Log.d("PopupRetroCustom", "first dismissListener");
                if (!fuckingSamsungFix) {
                    appearancePopup = null;
                    popupRetainedFragment.setPopupReference(null);
                }
            }
        });

        appearancePopup.setApparenceView();
        appearancePopup.show();
        // The appearance page is logged only after the popup is shown.
        FlurryManager.logPage("appearance");

    }

    /**
     * Method to launch the sign in procedure for Play Games.
     */
    private void signInToPlayGames() {
        ((SolitaireApplication) getApplication()).getGoogleApiClient().connect();
    }

    /**
     * Method to launch the sign out procedure for Play Games.
     */
    private void signOutFromPlayGames() {
        ((SolitaireApplication) getApplication()).getGoogleApiClient().disconnect();
        ((SolitaireApplication) getApplication()).setGoogleSignIn(false);
    }

    /**
     * If logged in, show the row to see leaderboards.
     */
    public void showLeaderboardRow() {

    }

    /**
     * If logged in, hide the row to see leaderboards.
     */
    public void hideLeaderboardRow() {

    }

    /**
     * Set full screen again after onSystemChanges.
     *
     * @return View
     */
    private View setSystemUiVisibilityMode() {
        // Hides the status and navigation bars and lays content out behind them. Immersive sticky
        // lets a swipe show the bars for a short time without leaving full screen.
        View decorView = getWindow().getDecorView();
        int visibility = View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(visibility);
        return decorView;
    }


    /**
     * Displays the popup to go premium.
     */
    private void showPremiumPopup() {
        // The premium popup is shown on each PREMIUM click, with nothing kept in a field.
        Popup premium = new PremiumPopup(OptionsActivity.this);
        premium.show();
    }

    /**
     * Displays the retro popup to get votes on play store.
     */
    private void showRatePopup() {
        // The rate popup is opened with OPTIONS as its origin and the application's isKind value.
        Popup rate = new NewRatePopup(this, NewRatePopup.RateOrigin.OPTIONS, ((SolitaireApplication) getApplication()).isKind(), 0);
        rate.show();
    }

    /**
     * Activity's onPause.
     */
    @Override
    protected void onPause() {
        // Option values are written before the activity pauses, so the switch changes made on this
        // screen are saved each time it is left.
        Options.save(this);
        super.onPause();

        /**
         * Belongs to AppearanceBloc since it is launched from here.
         */
        if (appearancePopup != null) {
            // This dismiss keeps the popup reference while fuckingSamsungFix is true, so onResume
            // can show it again.
            appearancePopup.dismiss();
        }

        // Auto reload stops before the banner is detached, and AATKit is told about the pause
        // last.
        AATKit.stopPlacementAutoReload(((SolitaireApplication) getApplication()).getPlacementID(AdsManager.PlacementId.OPTIONS_BANNER));
        removeBanner(false);
        AATKit.onActivityPause(this);
    }

    /**
     * Manage Connection to Google Play Game.
     *
     * @param bundle
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // A successful connection shows the leaderboard row and marks the player as signed in on
        // the application.
        Log.d("important", "[Opt] Google Play API onConnected :)");
        showLeaderboardRow();
        ((SolitaireApplication) getApplication()).setGoogleSignIn(true);
    }

    /**
     * Manage no connection to Google Play Game.
     *
     * @param connectionResult
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d("important", "[Opt] Google Play API onConnectionFailed " + connectionResult.getErrorCode() + " : " + connectionResult.getErrorMessage());
        // Request code 9001 brings any resolution screen's result back to onActivityResult. The
        // player is marked signed out until a later connect succeeds.
        Tools.resolveConnectionFailure(this, ((SolitaireApplication) getApplication()).getGoogleApiClient(), connectionResult, 9001, getString(R.string.NoConnectionToGC));
        ((SolitaireApplication) getApplication()).setGoogleSignIn(false);
    }

    /**
     * Manage disconnect of Google Play Game.
     *
     * @param cause
     */
    @Override
    public void onConnectionSuspended(int cause) {
        // A suspended connection is started again at once on the shared client.
        Log.d("important", "[Opt] Google Play API onConnectionSuspended " + cause);
        ((SolitaireApplication) getApplication()).getGoogleApiClient().connect();
    }

    /**
     * Manages what happens when coming back to the activity from another one.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String errorText;
        Log.d("important", "Option onActivityResult " + requestCode + " : " + resultCode);
        switch (requestCode) {
            // Result of the sign-in resolution started in onConnectionFailed. If it succeeded, the
            // client connects again. If not, NoConnectionToGC is the default message, replaced
            // only for the three known Play Games failure codes, and the player is marked signed
            // out.
            case 9001:
                if (resultCode == Activity.RESULT_OK) {
                    ((SolitaireApplication) getApplication()).getGoogleApiClient().connect();
                } else {
                    errorText = getString(R.string.NoConnectionToGC);
                    switch (resultCode) {
                        case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
                            errorText = getString(R.string.sign_in_failed);
                            break;
                        case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
                            errorText = getString(R.string.license_failed);
                            break;
                        case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
                            errorText = getString(R.string.app_misconfigured);
                            break;
                    }
                    Tools.makeSimpleDialog(this, errorText).show();
                    ((SolitaireApplication) getApplication()).setGoogleSignIn(false);
                }
                break;
            // Result of the leaderboards screen opened from the PLAYGAMES row.
            // RESULT_RECONNECT_REQUIRED means the player signed out there, so the client is
            // disconnected and the sign-in flag cleared.
            case 3:
                if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                    signOutFromPlayGames();
                }
                break;
            default:

                // The in-app manager's code is tested first. If it were the rate code, the thanks popup
                // would never show.
                if (requestCode == ((SolitaireApplication) getApplication()).getInappManager().getRcode()) {
                    ((SolitaireApplication) getApplication()).getInappManager().onActivityResult(requestCode, resultCode, data);
                } else if (requestCode == NewRatePopup.rCode && !((SolitaireApplication) getApplicationContext()).hasBeenThanked()) {
                    // The thanks popup appears only once the application says the player has not
                    // been thanked yet.
                    ThanksForRatePopup popup = new ThanksForRatePopup(OptionsActivity.this);
                    popup.show();
                }
                break;
        }
    }

    /**
     * Add the banner ad.
     * @param isUp Placement Name Feedback.
     */
    private void addBanner(boolean isUp) {
        // The banner goes into a dedicated frame at the bottom of the layout.
        FrameLayout mainLayout = (FrameLayout) findViewById(R.id.banner_options_area);

        int placement = ((SolitaireApplication) getApplicationContext()).getPlacementID(AdsManager.PlacementId.OPTIONS_BANNER);
        // This view may be null when AATKit has no banner for the placement. In that case nothing
        // is logged or added.
        View placementView = AATKit.getPlacementView(placement);
        if (placementView != null) {
            Map<String, String> params = new HashMap<String, String>();
            // All shown calls pass false, so the logged placement is "options_down_banner".
            params.put("placement", isUp ? "options_up_banner" : "options_down_banner");
            params.put("displayed", "true");
            FlurryManager.logEvent("ad_displayed", params, false);
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The banner is anchored at the bottom center of the frame and keeps its own size.
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        if (placementView != null) {
            mainLayout.addView(placementView, layoutParams);
        }
    }

    /**
     * Removes the banner ad.
     */
    private void removeBanner(boolean isUp) {
        int placement = ((SolitaireApplication) getApplicationContext()).getPlacementID(AdsManager.PlacementId.OPTIONS_BANNER);
        View placementView = AATKit.getPlacementView(placement);
        // The banner view is detached from its parent so that the next onResume can add it again.
        // A view that still has a parent cannot be added to another group.
        if (placementView.getParent() != null) {
            ViewGroup parent = (ViewGroup) placementView.getParent();
            parent.removeView(placementView);
        }
    }

    /**
     * Fix the size of the popup according to the country.
     * @param size
     * @return
     */
    private int fixedRatePopupSizeForCountry(int size) {
        // Six languages, German, Russian, Spanish, Japanese, Dutch and Portuguese, get 20 extra
        // units of height. For example, 280 becomes 300 in Russian, and all other languages keep
        // the given size.
        if (Tools.getLanguage(this).equals("de")
                || Tools.getLanguage(this).equals("ru")

                || Tools.getLanguage(this).equals("es")
                || Tools.getLanguage(this).equals("ja")
                || Tools.getLanguage(this).equals("nl")
                || Tools.getLanguage(this).equals("pt")) {
            return size + 20;
        } else {
            return size;
        }
    }
}
