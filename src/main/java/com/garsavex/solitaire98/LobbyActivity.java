/*
 * Runs the lobby screen. The player picks normal or Vegas scoring and one- or three-card draw,
 * those picks are restored from the last_game preferences, and MainActivity is started, first
 * offering to continue when a save exists for that pair. The screen also opens the appearance
 * popup, whose card-back choice is saved to the application's appearance profile, and lays out
 * downloaded cross-promotion ads kept in a retained fragment so a rotation does not fetch them
 * again. It drives the Google API client held by the application, registering callbacks in onStart
 * and removing them in onStop, and caches player stats once connected. Two private static flags
 * make the start ad and the consent popup appear at most once per process.
 */
package com.garsavex.solitaire98;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.games.stats.Stats;
import com.garsavex.gpcpkit.GPCPKit;
import com.garsavex.solitaire98.ads.AdsManager;
import com.garsavex.solitaire98.ads.CrosspromoObject;
import com.garsavex.solitaire98.ads.NativeRetainedFragment;
import com.garsavex.solitaire98.analytics.FlurryManager;
import com.garsavex.solitaire98.appearance.AppearanceBloc;
import com.garsavex.solitaire98.appearance.AppearancePopupRetainedFragment;
import com.garsavex.solitaire98.appearance.BackCard_Thumbnail;
import com.garsavex.solitaire98.configuration.MmsManager;
import com.garsavex.solitaire98.popups.ClassicPopup;
import com.garsavex.solitaire98.popups.GDPRFragmentPopup;
import com.garsavex.solitaire98.popups.NewRatePopup;
import com.garsavex.solitaire98.popups.PopupRetroCustom;
import com.garsavex.solitaire98.popups.ThanksForRatePopup;
import com.garsavex.solitaire98.saves.FileManager;
import com.garsavex.solitaire98.saves.GameSave;
import com.garsavex.solitaire98.utils.CustomFontsLoader;
import com.garsavex.solitaire98.utils.Tools;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements both Google API callback interfaces so the shared client can report connection
 * results straight to this activity while it is registered, between onStart and onStop.
 */
public class LobbyActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Tag under which the ad-holding retained fragment is found again after a configuration
     * change; onCreate looks it up before creating a new one, so changing it would lose cached ads
     * across rotations.
     */
    private static final String TAG_RETAINED_FRAGMENT ="NativeRetainedFragment";
    private SwitchCompat modeSwitch;
    private SwitchCompat cardsSwitch;
    /**
     * Current mode picks. refreshCheckbox loads them from the last_game preferences and the row
     * click handlers change them, but they are only written back by memorizeSwitches when a game
     * starts.
     */
    private boolean isVegas = false;
    private boolean is3Cards = false;
    /**
     * Static, so it survives activity recreation: onResume shows the start placement ad once and
     * clears the flag, and nothing in this class sets it back to true, so later lobby instances in
     * the same process skip the ad.
     */
    private static boolean hasToShowStartAppAd = true;
    private LinearLayout crossPromoLayout;
    private ArrayList<Integer> currentCrosspromos = new ArrayList<>();
    /**
     * Upper bound on ads placed in the cross-promotion row: four by default, cut to three in
     * onCreate for landscape before the row is filled.
     */
    private int maximumCrosspromoNumber = 4;
    private NativeRetainedFragment mRetainedFragment ;
    /**
     * Built in onCreate before initCrossPromo, because the download callback runs it; it must be
     * non-null by the time ads arrive.
     */
    private Runnable initCrosspromoRunnable = null;
    private GoogleApiClient client;

    /**
     * Native ads for the row. It is null until the download finishes, or it is copied from the
     * retained fragment after a rotation, which is what makes initCrossPromo skip a new request.
     */
    private ArrayList<GPCPKit.GPCPNativeAd> ads = null;

    private MmsManager mmsManager;

    private PopupRetroCustom appearancePopup = null;

    /**
     * Set by the play, options and appearance click handlers before they act, so a second tap is
     * ignored until the action clears it. Each launch path and each popup cancel sets it back to
     * false; a new path that did not would leave those three buttons unresponsive.
     */
    public boolean monkeyLock = false;

    private static final String TAG_POPUP_FRAGMENT ="AppearancePopupRetainedFragment";
    /**
     * Public static flag read by both dismiss listeners of the appearance popup: while it is true
     * a dismiss keeps the popup references, while it is false a dismiss drops them.
     */
    public static boolean fuckingSamsungFix = false;
    private AppearancePopupRetainedFragment popupRetainedFragment;
    private Rect appearanceRect;

    /**
     * Static so a recreated lobby does not show a second consent popup; it is set when the popup
     * is shown, and this class never resets it.
     */
    private static boolean isGDPRPopupActive = false;

    /**
     * Builds the screen in a fixed order: layout, views and saved picks, then the orientation cap,
     * retained fragments, cross-promotion, analytics and preferences, the remote message, the
     * Google client and consent. refreshCheckbox needs the views from setContentView, and the
     * fragment lookups must come before goToAppearance, which writes to popupRetainedFragment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("PopupRetroCustom", "on est dans onCreate");
        // Reapplies the fullscreen flags whenever the system bars change visibility, for example
        // after a swipe reveals them.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setSystemUiVisibilityMode();
            }
        });
        setContentView(R.layout.activity_lobby);

        //ACTIVITY SETUP
        initViews();
        refreshCheckbox();

        // Set before initCrossPromo so the landscape row is capped at three ads; portrait keeps
        // four.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) maximumCrosspromoNumber = 3;

        FragmentManager fm = getSupportFragmentManager();

        mRetainedFragment = (NativeRetainedFragment) fm.findFragmentByTag(TAG_RETAINED_FRAGMENT);
        popupRetainedFragment = (AppearancePopupRetainedFragment)fm.findFragmentByTag(TAG_POPUP_FRAGMENT);

        // On first creation an empty retained fragment is added; otherwise the ads it kept from
        // the previous instance are reused, so initCrossPromo lays them out without a new
        // download.
        if(mRetainedFragment == null){
                mRetainedFragment = new NativeRetainedFragment();
                fm.beginTransaction().add(mRetainedFragment, TAG_RETAINED_FRAGMENT).commit();
        } else{
                ads = mRetainedFragment.getAds();
        }
        Log.d("PopupRetroCustom", "popupRetainedFragment null ? "+ (popupRetainedFragment == null));
        Log.d("PopupRetroCustom", "Avant attribution, popupRetainedFragment null ? "+ (popupRetainedFragment == null));
        // Same find-or-create pattern for the fragment that keeps the open appearance popup
        // reference across recreation.
        if(popupRetainedFragment == null){
            popupRetainedFragment = new AppearancePopupRetainedFragment();
            fm.beginTransaction().add(popupRetainedFragment,TAG_POPUP_FRAGMENT).commit();
        }else{
            // A popup kept across a rotation was built on the destroyed activity, so it is built
            // again on this one. onResume then sizes it for the new orientation.
            if (popupRetainedFragment.getPopupReference() != null) goToAppearance();
            Log.d("PopupRetroCustom", "Après attribution, appearancePopup null ? "+ (appearancePopup == null));
        }

        // SET UP CROSSPROMO
        initCrosspromoRunnable = new Runnable() {
            @Override
            public void run() {
                doTheGraphicNativeStuff();
            }
        };
        initCrossPromo();
        setSystemUiVisibilityMode();

        FlurryManager.logPage("lobby");
        // When the activity is opened from a notification carrying an analytics extra, its value
        // is logged as the days parameter of a notification_open event.
        Intent intent = getIntent();
        if(intent != null ){
            if( intent.hasExtra("analytics") && intent.getExtras().getString("analytics") != null) {
                Map<String, String> localMap = new HashMap<String, String>();
                localMap.put("days", intent.getExtras().getString("analytics"));
                FlurryManager.logEvent("notification_open", localMap, false);
            }
        }

        getSharedPreferences("stats_global",Context.MODE_PRIVATE);
        // store the current date if none has been saved yet
        SharedPreferences dcPastillePref = getSharedPreferences("lastDayPlayed", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = dcPastillePref.edit();
        // Zero is the getLong default, so the date is written only when none is stored, and an
        // existing value is never overwritten here.
        if(dcPastillePref.getLong("date",0l) == 0 ){
        edit.putLong("date", new Date(System.currentTimeMillis()).getTime());
        edit.commit();
        }

        // The message popup is built inside the load callback, so it appears only once loading
        // finishes, and not at all when getPopup returns null.
        mmsManager = new MmsManager();
        mmsManager.loadMMS(this, new Runnable() {
            @Override
            public void run() {
                ClassicPopup mmsPopup = mmsManager.getPopup(LobbyActivity.this);
                if (mmsPopup != null) {
                    final String actionURL = mmsManager.getActionURL();
                mmsPopup.setMainBehaviour(new Runnable() {
                    @Override
                    public void run() {
                        // Opens the message's action URL in whatever app handles ACTION_VIEW; the
                        // NEW_TASK flag starts it in its own task instead of the lobby's.
                        Intent linkIntent = new Intent(android.content.Intent.ACTION_VIEW).setData(Uri.parse(actionURL));
                        linkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        LobbyActivity.this.startActivity(linkIntent);
                    }
                });
                mmsPopup.show();
                }
            }
        });

        // The Google API client is shared through the application. onStart gives an existing one
        // this activity's callbacks, and onStop removes them again.
        client = ((SolitaireApplication) getApplication()).getGoogleApiClient();
        // Only an activity that finds no client creates it, passing itself as the context.
        if (client == null) {
            Log.d("google_connection", "client == null");
            client = ((SolitaireApplication) getApplication()).createGoogleApi(this);
        } else {
            Log.d("google_connection", "client != null");
        }


        SharedPreferences preferences = getSharedPreferences("user_consent", MODE_PRIVATE);
        Log.d("gdpr", "isGDPRPopupActive = "+isGDPRPopupActive);
        // Shown only to users in Europe who have no stored consent, and only if this process has
        // not already shown it.
        if(Tools.isUserEuropean(this) && !preferences.getBoolean("hasGivenConsent", false) && ! isGDPRPopupActive) {
            new GDPRFragmentPopup().show(getFragmentManager(), "fragment_gdpr");
            isGDPRPopupActive = true;
        }

    }

    /**
     * Registers this activity on the shared client each time it becomes visible; onStop removes
     * the registration.
     */
    @Override
    protected void onStart() {
        super.onStart();
        client.registerConnectionCallbacks(this);
        client.registerConnectionFailedListener(this);
        // Connects only when the application says sign-in is wanted and no connection is already
        // underway or open. onConnectionFailed and a refused sign-in result turn that setting off,
        // so a refused sign-in is not retried on every start.
        if(((SolitaireApplication) getApplication()).shouldGoogleSignIn() && !client.isConnecting() && !client.isConnected()) client.connect();

    }

    /**
     * Wires the play, options, appearance and stats buttons, applies the WIN95 face to the buttons
     * and labels, then attaches the option row handlers.
     */
    private void initViews(){
        CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.RUDA_BOLD);
        CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.RUDA_BLACK);
        final Typeface retro_typo = CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.WIN95);

        Button playBtn = (Button)findViewById(R.id.lobby_play_button);
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!monkeyLock) {
                    monkeyLock = true;
                    goToGame();
                }
            }
        });
        Button optBtn = (Button)findViewById(R.id.lobby_options_button);
        optBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!monkeyLock) {
                    monkeyLock = true;
                    goToOptions();
                }
            }
        });
        Button apparence = (Button)findViewById(R.id.lobby_appearance_button);
        apparence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("goToApparence", "click on Apparences");
                if(!monkeyLock) {
                    monkeyLock = true;
                    goToAppearance();
                }
            }
        });

        // Unlike the other three buttons, stats has no monkeyLock check, so each tap starts
        // StatsActivity.
        findViewById(R.id.lobby_stats_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LobbyActivity.this, StatsActivity.class));
            }
        });

        playBtn.setTypeface(retro_typo);
        ((TextView) findViewById(R.id.solitaire_title)).setText(getString(R.string.app_name));
        ((TextView) findViewById(R.id.solitaire_title)).setTypeface(retro_typo);

        ((TextView) findViewById(R.id.lobby_label_normal)).setTypeface(retro_typo);
        ((TextView) findViewById(R.id.lobby_label_vegas)).setTypeface(retro_typo);
        ((TextView) findViewById(R.id.lobby_label_one_card)).setTypeface(retro_typo);
        ((TextView) findViewById(R.id.lobby_label_three_cards)).setTypeface(retro_typo);
        apparence.setTypeface(retro_typo);
        optBtn.setTypeface(retro_typo);
        ((TextView) findViewById(R.id.lobby_label_mode)).setTypeface(retro_typo);
        ((TextView) findViewById(R.id.lobby_label_cards)).setTypeface(retro_typo);

        setCheckBoxListener();

    }

    /**
     * Makes each pair of rows behave like a radio group: a click fills its own circle, empties the
     * other and sets the matching flag. Nothing is saved here, and refreshCheckbox reloads from
     * preferences on every onCreate, so an unsaved pick is replaced by the stored one after a
     * rotation.
     */
    private void setCheckBoxListener(){

        final LinearLayout normal = (LinearLayout)findViewById(R.id.checkbox_normal);
        normal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ImageView)findViewById(R.id.checkbox_normal_circle)).setImageResource(R.drawable.checkbox_circle);
                ((ImageView)findViewById(R.id.checkbox_vegas_circle)).setImageResource(R.drawable.checkbox_circle_empty);
                isVegas = false;
            }
        });

        final LinearLayout vegas = (LinearLayout)findViewById(R.id.checkbox_vegas);
        vegas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ImageView)findViewById(R.id.checkbox_normal_circle)).setImageResource(R.drawable.checkbox_circle_empty);
                ((ImageView)findViewById(R.id.checkbox_vegas_circle)).setImageResource(R.drawable.checkbox_circle);
                isVegas = true;
            }
        });

        final LinearLayout oneCard = (LinearLayout)findViewById(R.id.checkbox_one_card);
        oneCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ImageView)findViewById(R.id.checkbox_one_card_circle)).setImageResource(R.drawable.checkbox_circle);
                ((ImageView)findViewById(R.id.checkbox_three_cards_circle)).setImageResource(R.drawable.checkbox_circle_empty);
                is3Cards = false;
            }
        });

        final LinearLayout threeCards = (LinearLayout)findViewById(R.id.checkbox_three_cards);
        threeCards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ImageView)findViewById(R.id.checkbox_one_card_circle)).setImageResource(R.drawable.checkbox_circle_empty);
                ((ImageView)findViewById(R.id.checkbox_three_cards_circle)).setImageResource(R.drawable.checkbox_circle);
                is3Cards = true;
            }
        });
    }

    /**
     * Restores the picks stored by memorizeSwitches. With no stored values both default to false,
     * which selects normal scoring and one-card draw, and the circles are redrawn to match.
     */
    private void refreshCheckbox(){

        SharedPreferences saveFile = getSharedPreferences("last_game", Context.MODE_PRIVATE);
        isVegas = saveFile.getBoolean("vegas",false);
        is3Cards = saveFile.getBoolean("threeCards",false);

        if (isVegas){
            ((ImageView)findViewById(R.id.checkbox_normal_circle)).setImageResource(R.drawable.checkbox_circle_empty);
            ((ImageView)findViewById(R.id.checkbox_vegas_circle)).setImageResource(R.drawable.checkbox_circle);
        } else {
            ((ImageView)findViewById(R.id.checkbox_normal_circle)).setImageResource(R.drawable.checkbox_circle);
            ((ImageView)findViewById(R.id.checkbox_vegas_circle)).setImageResource(R.drawable.checkbox_circle_empty);
        }

        if (is3Cards){
            ((ImageView)findViewById(R.id.checkbox_one_card_circle)).setImageResource(R.drawable.checkbox_circle_empty);
            ((ImageView)findViewById(R.id.checkbox_three_cards_circle)).setImageResource(R.drawable.checkbox_circle);
        } else {
            ((ImageView)findViewById(R.id.checkbox_one_card_circle)).setImageResource(R.drawable.checkbox_circle);
            ((ImageView)findViewById(R.id.checkbox_three_cards_circle)).setImageResource(R.drawable.checkbox_circle_empty);
        }
    }

    /**
     * Stores the current picks under the same keys refreshCheckbox reads. Every game launch path
     * calls it first, so the next lobby opens with the last mode played.
     */
    private void memorizeSwitches(){
        SharedPreferences saveFile = getSharedPreferences("last_game", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = saveFile.edit();
        ed.putBoolean("vegas",isVegas);
        ed.putBoolean("threeCards",is3Cards);
        ed.apply();
    }

    /**
     * Fills the cross-promotion row, downloading ads only when none were kept from a previous
     * instance.
     */
    private void initCrossPromo(){

        crossPromoLayout = (LinearLayout) findViewById(R.id.crosspromo_layout);
        Typeface win95 = CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.WIN95);
        ((TextView) findViewById(R.id.discover_more_text)).setTypeface(win95);

        if(ads == null ){
                Log.d("NativeAds","initCrossPromo ads était null, landscape? "+(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE));
                // Asks for four ads for the home screen placement. The callback saves them in the
                // retained fragment before laying them out, so a later rotation reuses them; a
                // null list leaves the row empty.
                GPCPKit.nativeAd(4, ((SolitaireApplication)getApplication()).getGPCPPlacement(AdsManager.PlacementId.HOME_SCREEN), new GPCPKit.GPCPNativeDelegate() {
                    @Override
                    public void onEverythingDownloaded(ArrayList<GPCPKit.GPCPNativeAd> nativeAds) {
                        Log.d("NativeAds","initialisation nativeAds good? "+ (nativeAds!= null)+" runnablegood? "+ (initCrosspromoRunnable != null));
                        if(nativeAds!= null){
                            ads = nativeAds;
                            mRetainedFragment.setAds(ads);
                            initCrosspromoRunnable.run();
                        }
                    }
                });
        }
        else {
            doTheGraphicNativeStuff();
        }
    }

    /**
     * Clears monkeyLock before launching so the lobby buttons respond again when the user comes
     * back.
     */
    private void goToOptions(){

        Intent intent = new Intent(this,OptionsActivity.class);
        monkeyLock = false;
        startActivity(intent);

    }

    /**
     * Copies the picks into final locals because the popup runnables capture them. Without a save
     * for that mode pair it starts the game at once; with one, it asks whether to continue.
     */
    private void goToGame(){

        final boolean vegas = isVegas;
        final boolean threeCards = is3Cards;

        // Every FileManager call here passes vegas and the negation of threeCards, so each
        // addresses the same save as this check.
        if(FileManager.hasSave(this,vegas,!threeCards)){

            TextView continueText = new TextView(this);

            continueText.setText(getString(R.string.MessagePopupContinueGame));
            Typeface win95 = CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.WIN95);
            continueText.setTextSize(Tools.convertSpToSp(14,this));
            if(Tools.isTabletTen()) continueText.setTextSize(Tools.convertSpToSp(18,this));
            continueText.setTextColor(Color.BLACK);
            continueText.setGravity(Gravity.CENTER);
            continueText.setTypeface(win95);

            // The left button, labelled with R.string.Non, abandons the save; the right one,
            // labelled with R.string.Yes, continues it.
            final PopupRetroCustom testPopup = new PopupRetroCustom(this, getString(R.string.Alert),continueText, 2);
            testPopup.setDoubleButtonText(getString(R.string.Non),getString(R.string.Yes));

            Runnable leftRun = new Runnable() {
                @Override
                public void run() {
                    memorizeSwitches();

                    // The abandoned game is counted in the stats before its file is erased, so
                    // starting fresh does not drop it from the totals; when readSave gives null
                    // only the erase runs.
                    GameSave gs = FileManager.readSave(LobbyActivity.this, vegas, !threeCards);
                    if(gs != null) saveStatsToManager(gs);
                    FileManager.eraseSave(LobbyActivity.this, vegas, !threeCards);

                    Intent intent = new Intent(LobbyActivity.this,MainActivity.class);
                    // modeChoice is put as a char, 'V' or 'N', and cardChoice as an int, 3 or 1,
                    // so MainActivity must read them with getters of those types. No loadGame
                    // extra is sent, since the save has just been erased.
                    intent.putExtra("modeChoice",vegas?'V':'N');
                    intent.putExtra("cardChoice",threeCards?3:1);
                    AppsFlyerLib.getInstance().trackEvent(LobbyActivity.this, "game_start", null);
                    // monkeyLock is cleared just before each launch. With the continue popup open,
                    // it stays set until one of its buttons runs or the popup is cancelled.
                    monkeyLock = false;
                    startActivity(intent);
                }
            };
            Runnable rightRun = new Runnable() {
                @Override
                public void run() {
                    memorizeSwitches();

                    Intent intent = new Intent(LobbyActivity.this,MainActivity.class);
                    intent.putExtra("modeChoice",vegas?'V':'N');
                    intent.putExtra("cardChoice",threeCards?3:1);
                    // The save was left in place on this path, so hasSave gives true and
                    // MainActivity is told to load it.
                    intent.putExtra("loadGame",FileManager.hasSave(LobbyActivity.this,vegas,!threeCards));
                    monkeyLock = false;
                    startActivity(intent);
                }
            };

            testPopup.setDoubleButtonAction(leftRun,rightRun);
            // Closing the popup with the back key starts nothing, so the buttons work again.
            testPopup.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    monkeyLock = false;
                }
            });
            // Later calls override earlier ones, so on a ten-inch tablet the height of 200
            // replaces the 150 default.
            testPopup.setHeightManually(150);
            if(Tools.isTabletTen()) testPopup.setHeightManually(200);

            testPopup.show();


        }else {
        // No save exists for this pair, so the hasSave call below gives false and loadGame is sent
        // as false.
        memorizeSwitches();

        Intent intent = new Intent(this,MainActivity.class);
        intent.putExtra("modeChoice",vegas?'V':'N');
        intent.putExtra("cardChoice",threeCards?3:1);
        intent.putExtra("loadGame",FileManager.hasSave(this,vegas,!threeCards));
        monkeyLock = false;
        startActivity(intent);

    }

    }

    /**
     * Builds and shows the appearance popup on this activity and stores it in the retained
     * fragment, so onCreate can rebuild it after a rotation. The popup is sized by orientation and
     * tablet class, and its save button writes the chosen card back to the application's
     * appearance profile.
     */
    private void goToAppearance(){
        Log.d("PopupRetroCustom", "goToAppearance");

        // While this flag is true, the dismiss and cancel listeners keep appearancePopup and the
        // retained reference. onPause can then dismiss the dialog and onResume show it again. A
        // cancel (save, back or outside tap) sets it back to false.
        fuckingSamsungFix = true;

        new AppearanceBloc(this);

        appearancePopup = new PopupRetroCustom(this,getString(R.string.Appearance),null,1);
       popupRetainedFragment.setPopupReference(appearancePopup);
        TextView btnContent = new TextView(this);
        btnContent.setTypeface(CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.WIN95));
        btnContent.setTextSize(Tools.convertSpToSp(18,this));
        btnContent.setTextColor(Color.BLACK);
        btnContent.setText(getResources().getString(R.string.OptionSaveButton));
        appearancePopup.setOneButtonText(btnContent);
        appearancePopup.setCenterPopupTitle(true);

        // Portrait is 300 by 400, with height 365 on seven-inch and 400 by 480 on ten-inch
        // tablets; landscape is 450 by 320, with height 290 or 370. onResume repeats the same
        // table, and the two must stay in step.
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if(!isLandscape){
            appearancePopup.setHeightManually(400);
            appearancePopup.setWidthManually(300);
            if(Tools.isTabletSeven()) appearancePopup.setHeightManually(365);
            if(Tools.isTabletTen()){
                appearancePopup.setHeightManually(480);
                appearancePopup.setWidthManually(400);
            }
        }else{
            appearancePopup.setWidthManually(450);
            appearancePopup.setHeightManually(320);
            if(Tools.isTabletSeven()) appearancePopup.setHeightManually(290);
            if(Tools.isTabletTen()) appearancePopup.setHeightManually(370);
        }

        appearancePopup.setRunnableOneButtonAction(new Runnable() {
            @Override
            public void run() {
                // Choosing the shark back needs a prior rating. Without the rate_app flag the rate
                // popup opens, and the appearance popup stays up unsaved with monkeyLock still set
                // until it is cancelled.
                if(BackCard_Thumbnail.getCurrentBackCard().equals("shark")) {

                    boolean hasRated = getSharedPreferences("OptionsPreferencesFile",Context.MODE_PRIVATE).getBoolean("rate_app",false);

                    if (!hasRated) {
                        PopupRetroCustom ratePopup = new PopupRetroCustom(LobbyActivity.this, getString(R.string.Alert), null, 0);
                        // Base heights 300, 280 and 420 go through fixedRatePopupSizeForCountry,
                        // so a German-language device gets 320, 300 or 440; the ten-inch check
                        // runs last and wins.
                        ratePopup.setHeightManually(fixedRatePopupSizeForCountry(300));
                        if (Tools.isTabletSeven())
                            ratePopup.setHeightManually(fixedRatePopupSizeForCountry(280));
                        if (Tools.isTabletTen()) ratePopup.setHeightManually(fixedRatePopupSizeForCountry(420));

                        ratePopup.setRateView(2);
                        ratePopup.show();
                    } else {
                        (((SolitaireApplication) getApplicationContext()).getAppearanceProfile()).setCurrentBack(BackCard_Thumbnail.getCurrentBackCard());
                        (((SolitaireApplication) getApplicationContext()).getAppearanceProfile()).saveToFile(LobbyActivity.this);
                        if(appearancePopup!=null) {
                            // The flag is cleared before cancel, so the dismiss that a cancel
                            // brings about also drops the references instead of keeping them for
                            // onResume.
                            fuckingSamsungFix = false;
                            appearancePopup.cancel();
                        }
                    }
                } else {

                    (((SolitaireApplication) getApplicationContext()).getAppearanceProfile()).setCurrentBack(BackCard_Thumbnail.getCurrentBackCard());
                    (((SolitaireApplication) getApplicationContext()).getAppearanceProfile()).saveToFile(LobbyActivity.this);
                    if(appearancePopup!=null) {
                        fuckingSamsungFix = false;
                       appearancePopup.cancel();
                    }
                }
            }
        });

        appearancePopup.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Log.d("PopupRetroCustom", "onShow");
            }
        });
        // Runs for every dismiss, including the one onPause makes; with the flag still true the
        // references survive, so onResume can show the popup again.
        appearancePopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.d("PopupRetroCustom", "first dismissListener");
                if(!fuckingSamsungFix){
                    appearancePopup = null;
                    popupRetainedFragment.setPopupReference(null);
                }
            }});
       appearancePopup.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                    // Re-arms the buttons that goToAppearance locked. A cancel always closes the
                    // popup (saved, back or outside tap), so its reference is dropped.
                    monkeyLock = false;
                    Log.d("PopupRetroCustom", "onCancel");
                    FlurryManager.logPage("lobby");
                    Log.d("PopupRetroCustom", "first cancelListener");
                    fuckingSamsungFix = false;
                    appearancePopup = null;
                    popupRetainedFragment.setPopupReference(null);

            }
        });
        appearancePopup.setApparenceView();
        appearancePopup.show();
        FlurryManager.logPage("appearance");
    }

    /**
     * Reapplies fullscreen, shows again an appearance popup that onPause dismissed, and shows the
     * start ad once per process.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("PopupRetroCustom", "on est dans onResume");
        setSystemUiVisibilityMode();
        Log.d("PopupRetroCustom", "onResume -> fuckingSamsungFix : "+fuckingSamsungFix);
        Log.d("PopupRetroCustom", "onResume -> appearancePopup ? null : "+(appearancePopup != null));
        // Non-null only when onPause dismissed the popup while the flag kept its reference, or
        // when onCreate rebuilt it after a rotation.
        if(appearancePopup != null) {
            Log.d("PopupRetroCustom", "onResume");
            boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            if(!isLandscape){
                appearancePopup.setHeightManually(400);
                appearancePopup.setWidthManually(300);
                if(Tools.isTabletSeven()) appearancePopup.setHeightManually(365);
                if(Tools.isTabletTen()){
                    appearancePopup.setHeightManually(480);
                    appearancePopup.setWidthManually(400);
                }
            }else{
                appearancePopup.setWidthManually(450);
                appearancePopup.setHeightManually(320);
                if(Tools.isTabletSeven()) appearancePopup.setHeightManually(290);
                if(Tools.isTabletTen()) appearancePopup.setHeightManually(370);
            }
            // These listeners replace the ones set in goToAppearance. A cancel closes the popup
            // and re-arms the buttons; dismiss only clears the reference when the flag is false.
            appearancePopup.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.d("PopupRetroCustom", "second cancelListener");
                    monkeyLock = false;
                    fuckingSamsungFix = false;
                    appearancePopup = null;
                    popupRetainedFragment.setPopupReference(null);
                }
            });
            appearancePopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Log.d("PopupRetroCustom", "second dismissListener");
                    if(!fuckingSamsungFix){
                        appearancePopup = null;
                        popupRetainedFragment.setPopupReference(null);
                    }
                }});
            popupRetainedFragment.setPopupReference(appearancePopup);

            appearancePopup.show();
            appearancePopup.setApparenceView();
        }
        if(hasToShowStartAppAd){
            Log.d("AD", "PROUT + "+AdsManager.getGPPlacementName(AdsManager.PlacementId.APP_START));
            AdsManager.showSomething(this, AdsManager.PlacementId.APP_START);
            hasToShowStartAppAd = false;
        }
    }

    /**
     * Dismisses a showing appearance popup. Because goToAppearance set the flag to true, the
     * dismiss listener keeps the reference and onResume brings the popup back.
     */
    @Override
    public void onPause(){
        super.onPause();
        Log.d("PopupRetroCustom", "onPause -> apparencePopup null ? "+(appearancePopup != null));
        if(appearancePopup != null) {
            Log.d("PopupRetroCustom", "onPause -> apparencePopup isShowing ? "+appearancePopup.isShowing());
            appearancePopup.dismiss();
        }
    }

    /**
     * Does not call the superclass, so back never closes the lobby directly: it asks first, the
     * left button only dismisses the popup and the right one finishes the activity through
     * closeApp.
     */
    @Override
    public void onBackPressed(){
        TextView quitGame = new TextView(this);
        quitGame.setText(getString(R.string.Quit_game));
        Typeface win95 = CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.WIN95);
        quitGame.setTextSize(Tools.convertSpToSp(14,this));
        if(Tools.isTabletTen()) quitGame.setTextSize(Tools.convertSpToSp(18,this));
        quitGame.setTextColor(Color.BLACK);
        quitGame.setTypeface(win95);
        quitGame.setGravity(Gravity.CENTER);

        final PopupRetroCustom leavePopup = new PopupRetroCustom(this, getString(R.string.Alert),quitGame,2);
        leavePopup.setDoubleButtonText(getString(R.string.Non),getString(R.string.Yes));
        leavePopup.setDoubleButtonAction(new Runnable() {
            @Override
            public void run() {
                leavePopup.dismiss();
            }
        }, new Runnable() {
            @Override
            public void run() {
                closeApp();
            }
        });
        leavePopup.setHeightManually(130);
        if(Tools.isTabletTen()) leavePopup.setHeightManually(180);

        leavePopup.show();
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode and lays content out beneath
     * them; returns the decor view the flags were set on.
     */
    private View setSystemUiVisibilityMode() {
        // Choose the sticky fullscreen mode
        int visibilityMode = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(visibilityMode);
        return decorView;
    }

    private void closeApp(){
        finish();
    }


    /**
     * Takes the client from the application again rather than from the field. An exception while
     * unregistering is logged and does not stop onStop from completing.
     */
    @Override
    protected void onStop() {
        super.onStop();
        GoogleApiClient client = ((SolitaireApplication) getApplication()).getGoogleApiClient();
        if (client != null) {
            try {
                client.unregisterConnectionCallbacks(this);
                client.unregisterConnectionFailedListener(this);
            } catch (Exception e) {
                Log.e("important", "Could not unregister Lobby", e);
            }
        }
    }

    /**
     * Records that sign-in worked, so later onStart calls connect again, then loads player stats.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d("important", "[Lobby] Google Play API onConnected :)");
        ((SolitaireApplication)getApplication()).setGoogleSignIn(true);
        createPlayerStats();
    }

    /**
     * Hands the failure to Tools.resolveConnectionFailure with request code 9001, the code
     * onActivityResult checks, then turns sign-in off so onStart stops connecting until a
     * connection succeeds.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d("important", "[Lobby] Google Play API onConnectionFailed " + connectionResult.getErrorCode() + " : " + connectionResult.getErrorMessage());
        Tools.resolveConnectionFailure(this, ((SolitaireApplication) getApplication()).getGoogleApiClient(), connectionResult, 9001, getString(R.string.NoConnectionToGC));
        ((SolitaireApplication)getApplication()).setGoogleSignIn(false);
    }

    /**
     * Reconnects at once on the application's client after a suspension.
     */
    @Override
    public void onConnectionSuspended(int i) {
        Log.d("important", "[Lobby] Google Play API onConnectionSuspended " + i);
        ((SolitaireApplication) getApplication()).getGoogleApiClient().connect();
    }

    /**
     * Handles the result of the 9001 connection resolution and of the rate flow; other request
     * codes only reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("important", "Lobby onActivityResult " + requestCode + " : " + resultCode);
        if (requestCode == 9001) {
            if (resultCode == RESULT_OK) {
                ((SolitaireApplication) getApplication()).getGoogleApiClient().connect();
            } else {
                String message = getString(R.string.NoConnectionToGC);
                // Three result codes each pick a specific message; any other code, including a
                // cancel, keeps the generic no-connection text.
                switch (resultCode) {
                    case 10002:
                        message = getString(R.string.sign_in_failed);
                        break;
                    case 10003:
                        message = getString(R.string.license_failed);
                        break;
                    case 10004:
                        message = getString(R.string.app_misconfigured);
                        break;
                    default:
                        break;
                }
                Tools.makeSimpleDialog(this, message).show();
                ((SolitaireApplication)getApplication()).setGoogleSignIn(false);
            }
        } else if(requestCode == NewRatePopup.rCode && !((SolitaireApplication)getApplicationContext()).hasBeenThanked()){
                ThanksForRatePopup thx = new ThanksForRatePopup(this);
                thx.show();
        }
    }

    /**
     * Counts a saved game in the stats manager with its mode, score, time and move counts; a null
     * save is ignored.
     */
    public void saveStatsToManager(GameSave gs){
        if(gs!=null){
            ((SolitaireApplication)getApplicationContext()).getStatsManager().countGame(this,gs.getVegas(),gs.getOneCard(),false,gs.getScore(),gs.getTime(),gs.getMoves(),gs.getSmartMoves());
        }
    }

    /**
     * Loads Play Games player stats without forcing a reload, keeps the object in the application
     * and copies two values into the playerStats preferences as whole percentages. A failed status
     * only logs, and a null stats object stores nothing.
     */
    public void createPlayerStats(){
        PendingResult<Stats.LoadPlayerStatsResult> result = Games.Stats.loadPlayerStats(((SolitaireApplication)getApplicationContext()).getGoogleApiClient(),false);

        result.setResultCallback(new ResultCallback<Stats.LoadPlayerStatsResult>() {
            @Override
            public void onResult(@NonNull Stats.LoadPlayerStatsResult loadPlayerStatsResult) {
                Status status = loadPlayerStatsResult.getStatus();
                if(status.isSuccess()){
                    PlayerStats playerStats = loadPlayerStatsResult.getPlayerStats();
                    if(playerStats != null){

                      ((SolitaireApplication)getApplicationContext()).setPlayerStats(playerStats);

                        SharedPreferences pSSP = getSharedPreferences("playerStats",Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = pSSP.edit();

                        // Scaled by 100 and truncated by the int cast, so a churn probability of
                        // 0.437 is stored as 43.
                        ed.putInt("churnProbability",(int)(playerStats.getChurnProbability()*100));
                        ed.putInt("sessionPercentile",(int)(playerStats.getSessionPercentile()*100));
                        ed.apply();
                        Log.d("PlayerStats","putting churn : "+(int)(playerStats.getChurnProbability()*100)+" and sessPerc: "+(int)(playerStats.getSessionPercentile()*100));

                    }
                }else{
                    Log.d("playerStats","Failed to fetch Stats Data status: " + status.getStatusMessage());
                }
            }
        });
    }

    /**
     * Adds 20 to a popup height for six language codes and returns other sizes unchanged; for
     * example 300 becomes 320 when the language is Spanish.
     */
    private int fixedRatePopupSizeForCountry(int size){
        if(Tools.getLanguage(this).equals("de") || Tools.getLanguage(this).equals("ru") || Tools.getLanguage(this).equals("es") || Tools.getLanguage(this).equals("ja") || Tools.getLanguage(this).equals("nl") || Tools.getLanguage(this).equals("pt") )return size +20;
        else return size;
    }

    /**
     * Adds one view per ad to the row, with an 8 dp spacer before every view but the first, and
     * ads must be non-null here. Spacers give the row 2k-1 children for k ads, so childCount minus
     * childCount/2 yields k: three ads make five children, and 5-2=3. The loop stops at the cap,
     * at the end of the list, or once the row already holds the cap.
     */
    private void doTheGraphicNativeStuff(){
        Log.d("Downloading", "PASSE DANS EVERYTHING DOWNLOADED: " + ads.size());

        Log.d("initCrosspromo", "before : "+crossPromoLayout.getChildCount()+"maxCN: "+maximumCrosspromoNumber);

        for (int i = 0;
             i < maximumCrosspromoNumber && (crossPromoLayout.getChildCount() - crossPromoLayout.getChildCount() / 2) < maximumCrosspromoNumber && i < ads.size();
             i++) {
            Log.d("initCrosspromo", (crossPromoLayout.getChildCount()-crossPromoLayout.getChildCount()/2)+" & i: "+i);

            final GPCPKit.GPCPNativeAd nativeAd = ads.get(i);

            CrosspromoObject object = new CrosspromoObject(getApplicationContext());
            object.setImage(nativeAd.icon);
            object.setText(nativeAd.title);

            object.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nativeAd.didClickElement(LobbyActivity.this);
                }
            });
            if(crossPromoLayout.getChildCount() > 0 ) {
                View boucheTrou = new View(getApplicationContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)Tools.convertDpToPixel(8,getApplicationContext()),LinearLayout.LayoutParams.MATCH_PARENT);
                boucheTrou.setLayoutParams(params);
                crossPromoLayout.addView(boucheTrou);
            }
            crossPromoLayout.addView(object);

        }
    }

}
