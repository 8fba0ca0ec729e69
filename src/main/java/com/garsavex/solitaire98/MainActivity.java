/*
 * Runs one solitaire game screen, from dealing the cards to starting a new game or restarting this
 * one. onCreate reads the launch intent extras (scoring mode, draw count, multiplier, a game id or
 * a load flag) to build a GameManager, and inflates a right- or left-handed board. Once the first
 * layout pass has finished, it hands the measured positions to the manager and marks the scene
 * ready. Moves come back here as CardViews, or as temporary RelativeLayout "carriers" that hold a
 * dragged run of cards. The goThere overloads animate them and, when the last animation ends,
 * clear the shared isInterfaceLocked flag that every button and heap tap checks. A toolbar built
 * at runtime shows moves, score, multiplier and a MyChronometer; its base is shifted on pause and
 * resume so that getTimerMs leaves out paused time. onResume and onPause start and stop ad
 * placements, banners, music and the Realm instance, and onPause writes a save unless the game is
 * won or doNotSave is set.
 */
package com.garsavex.solitaire98;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.garsavex.solitaire98.ads.AdsManager;
import com.garsavex.solitaire98.analytics.FlurryManager;
import com.garsavex.solitaire98.databank.GameChooser;
import com.garsavex.solitaire98.game.Card;
import com.garsavex.solitaire98.game.CardView;
import com.garsavex.solitaire98.game.GameManager;
import com.garsavex.solitaire98.game.InGamePositionsObject;
import com.garsavex.solitaire98.game.dragndrop.DragLayer;
import com.garsavex.solitaire98.options.Options;
import com.garsavex.solitaire98.popups.LostGamePopup;
import com.garsavex.solitaire98.popups.PopupRetroCustom;
import com.garsavex.solitaire98.saves.FileManager;
import com.garsavex.solitaire98.utils.CustomFontsLoader;
import com.garsavex.solitaire98.utils.MyChronometer;
import com.garsavex.solitaire98.utils.Tools;
import com.intentsoftware.addapptr.AATKit;

import io.realm.Realm;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    /**
     * Animation length in milliseconds used by the non-hint goThere overloads; goThereAndBack also
     * uses it as the pause before a card returns.
     */
    public static final int ANIM_DURATION = 200;
    /**
     * Static, so it outlives this activity: resumeChrono sets it only when the clock was not
     * running, and pause, back, a win, a new game and a restart all clear it.
     */
    public static boolean restartFirstMove = false;
    /**
     * Press area of the last touched bottom button, grown by 8 dp on every side; set on
     * ACTION_DOWN and tested on ACTION_MOVE so the fade stays while the finger drifts slightly.
     */
    private Rect btn_rectangle;
    RelativeLayout mLayout;
    RelativeLayout heapDeck;
    ImageView heapDeckView;
    GameManager gameManager;
    String position_banner;
    CallbackManager callbackManager;
    ShareDialog shareDialog;

    /**
     * Static flag that this class only ever resets to false, when the lost popup continues or a
     * new game or restart relaunches.
     */
    public static boolean timerStopByLostPopup = false;
    /**
     * Static; set back to true when the clock resumes from a stop, on a new game and on a restart.
     */
    public static boolean isFirstPlay = true;

    public TextView scoreAmount;
    public TextView scoreFactor;
    public TextView movesAmount;
    public TextView animScoreAmount;
    public MyChronometer timer;
    /**
     * Wall-clock instant (elapsedRealtime) at which pauseChrono stopped the timer, or -1 when no
     * stop is pending; startChrono, resumeChrono and getTimerMs use it to leave the paused gap out
     * of the play time.
     */
    public long timeWhenStopped = -1;
    /**
     * Starts locked so that taps made while onCreate is still wiring views are ignored;
     * lockInterface and unlockInterface wrap card animations, and the last card's animation end
     * unlocks.
     */
    boolean isInterfaceLocked = true;
    /**
     * Once the lost popup has been shown, automatic loss checks (animation false) in tryLostPopup
     * stop running; the hint button still runs the check.
     */
    boolean hasPromptedLossPopup = false;
    /**
     * Set after the first global layout; startNewGame and restartThisGame act only while it is
     * true and clear it at once, so a double tap cannot launch two activities.
     */
    boolean scene_ready = false;
    /**
     * Each of these two flags is set by onCreate for one kind of launch and consumed by the next
     * onResume, which shows its interstitial once and clears it.
     */
    boolean mustShowRestartAd = false;
    boolean mustShowNewGameAd = false;
    /**
     * Alternates so that the resume which follows closing an ad does not show the GAME_START ad
     * again; setComesFromAd lets other code mark an ad as opened.
     */
    boolean comesFromAd = false;
    /**
     * Set just before a confirmed new game or restart, so the onPause triggered by finish does not
     * write the abandoned deal over the save.
     */
    boolean doNotSave = false;
    /**
     * Set when resumeChrono finds the clock stopped; the next startChrono then rebases from
     * timeWhenStopped, and fillToolbar shows the stored multiplier instead of recomputing it.
     */
    boolean returnFromPause = false;
    /**
     * Set by the lost popup's continue action; startChrono treats it like returnFromPause and
     * clears both flags.
     */
    boolean chooseContinue = false;

    /**
     * When true, the new-game button opens the lost popup directly and the restart button plays
     * the win animation instead of asking for confirmation.
     */
    private boolean isDebug = false;
    private boolean comesFromRestart = false;

    /**
     * Opened in onCreate when an intent is present, closed and nulled in onPause, and reopened in
     * onResume, so it is only valid between resume and pause.
     */
    public Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locks the screen to whichever orientation the activity starts in, while still allowing
        // the sensor to flip it 180 degrees; banners in onResume and onPause are only handled in
        // portrait.
        Log.d("locked_screen", "ActivityInfo.SCREEN_ORIENTATION = " + getResources().getConfiguration().orientation);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d("locked_screen", "lock in portrait");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            Log.d("locked_screen", "lock in reverse landscape");
        }

        // The system clears immersive flags when the bars are revealed (for example by a swipe),
        // so they are set again on every visibility change.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        setSystemUiVisibilityMode();
                    }
                });

        setContentView(R.layout.activity_main);

        // The handedness option decides which board layout is inflated into the DragLayer that
        // fills the main container.
        RelativeLayout container = (RelativeLayout) findViewById(R.id.main_content_package);
        int layoutContent;
        if (Options.isRightHandedEnabled()) {
            layoutContent = R.layout.content_main;
        } else {
            layoutContent = R.layout.content_main_left;
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DragLayer dragLayer = (DragLayer) inflater.inflate(layoutContent, (ViewGroup) findViewById(R.id.activity_main));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dragLayer.setLayoutParams(params);
        container.addView(dragLayer);

        mLayout = (RelativeLayout) findViewById(R.id.activity_main);
        // Card positions can only be measured after the first layout pass, so this listener
        // removes itself after one run, builds the position object from mLayout, gives it to
        // gameManager and only then sets scene_ready.
        mLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from Jelly Bean on; older releases only have
                // the older name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    mLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    mLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                Rect rectangle = new Rect();
                Window window = getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                int[] position = {0, 0};
                mLayout.getLocationOnScreen(position);

                InGamePositionsObject inGamePositions = new InGamePositionsObject(mLayout);
                gameManager.updateWithPoints(inGamePositions);
                scene_ready = true;
            }
        });

        // Get data from Activity Start Menu
        Intent intent = getIntent();
        // Without an intent nothing is built: gameManager and realm stay null and
        // isInterfaceLocked stays true.
        if (intent == null) {
            Log.e("error", "No data passed to MainActivity, can't create a game!");
        } else {
            // This instance is closed in onPause; onResume opens a new one only when this field is
            // null.
            realm = Realm.getDefaultInstance();

            Bundle chosenGame = intent.getExtras();
            boolean vegas = false;
            // Only the char 'V' selects Vegas scoring, and only a cardChoice of 1 selects
            // single-card draw; any other values give normal scoring and the other draw type.
            if (chosenGame.getChar("modeChoice") == 'V') {
                vegas = true;
            }
            boolean oneCard = false;
            if (chosenGame.getInt("cardChoice") == 1) {
                oneCard = true;
            }
            // The multiplier defaults to 1 when the extra is absent; startNewGame and
            // restartThisGame always put one.
            int multiplier = 1;
            if (chosenGame.containsKey("multiplier")) {
                multiplier = chosenGame.getInt("multiplier");
            }

            // Branch order matters: a non-negative gameID (set by restartThisGame) replays that
            // exact deal; otherwise loadGame rebuilds from the save file without a multiplier;
            // otherwise GameChooser picks a fresh deal. startNewGame sets gameID to -1 and
            // loadGame to false, so it lands in the last branch.
            if (chosenGame.containsKey("gameID") && chosenGame.getInt("gameID") >= 0) {
                String gameDeck = GameChooser.getThisGame(this, chosenGame.getInt("gameID"));
                gameManager = new GameManager(this, gameDeck, vegas, oneCard, multiplier);
                mustShowRestartAd = true;

            } else if (chosenGame.containsKey("loadGame") && chosenGame.getBoolean("loadGame")) {
                // A loaded game queues no interstitial, unlike the two other branches.
                gameManager = new GameManager(this, FileManager.readSave(this, vegas, oneCard), false);

            } else {
                String gameDeck = GameChooser.chooseGame(this, vegas, oneCard, false);
                gameManager = new GameManager(this, gameDeck, vegas, oneCard, multiplier);
                mustShowNewGameAd = true;
            }

            hasPromptedLossPopup = false;

            heapDeck = (RelativeLayout) findViewById(R.id.heap_deck);
            heapDeckView = (ImageView) findViewById(R.id.heap_deck_back);
            // Only an empty heap reacts to this tap, by putting every card back into it; a locked
            // interface ignores the tap.
            heapDeck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isInterfaceLocked) {
                        if (gameManager.getHeapCount() == 0) {
                            gameManager.putBackEverythingInHeap();
                        }
                    }
                }
            });

            // The stored value "A" is what onResume and onPause read as a top banner; any other
            // value, including the empty default, means a bottom banner.
            position_banner = getSharedPreferences("APP_PREFERENCES", MODE_PRIVATE).getString("banner_position", "");

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            // The navigation click goes back only when the interface is unlocked and the game is
            // not won, so a win animation cannot be cut short from here.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isInterfaceLocked && !gameManager.checkIfWon()) {
                        onBackPressed();
                    }
                }
            });
            // initToolbar only adds an empty row here; its content is filled once the toolbar has
            // a measured width.
            initToolbar(toolbar);

            initViews();
            setSystemUiVisibilityMode();

            // Unlocked last, after every listener and the toolbar row exist, so no early tap
            // reaches a half-built screen.
            isInterfaceLocked = false;

            // The share dialog created here is the one shareFacebook shows.
            FacebookSdk.sdkInitialize(getApplicationContext());
            callbackManager = CallbackManager.Factory.create();
            shareDialog = new ShareDialog(this);
        }
    }

    /**
     * Toolbar does not expose its navigation button, so it is found by matching the child's class
     * name; INVISIBLE, unlike GONE, keeps its space so the custom row does not shift.
     */
    public void lockToolbarBack() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        int childCount = toolbar.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (toolbar.getChildAt(i).getClass().toString().contains("AppCompatImageButton")) {
                toolbar.getChildAt(i).setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public GameManager getGameManager() {
        return gameManager;
    }

    /**
     * Applies the retro font to the bottom-button labels, reorders them for left-handed play, and
     * attaches click and press-feedback listeners to the four buttons.
     */
    protected void initViews() {
        LinearLayout hintButton = ((LinearLayout) findViewById(R.id.ingame_button_hint));
        LinearLayout undoButton = ((LinearLayout) findViewById(R.id.ingame_button_undo));
        LinearLayout againButton = ((LinearLayout) findViewById(R.id.ingame_button_restart));
        LinearLayout newButton = ((LinearLayout) findViewById(R.id.ingame_button_new_game));
        LinearLayout container = (LinearLayout) undoButton.getParent();

        CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.RUDA_BOLD);
        Typeface retro_typo = CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.WIN95);

        ((TextView) findViewById(R.id.ingame_label_new_game)).setTypeface(retro_typo);
        ((TextView) findViewById(R.id.ingame_label_restart)).setTypeface(retro_typo);
        ((TextView) findViewById(R.id.ingame_label_undo)).setTypeface(retro_typo);
        ((TextView) findViewById(R.id.ingame_label_hint)).setTypeface(retro_typo);

        ((TextView) findViewById(R.id.losing_banner_textview)).setTypeface(retro_typo);

        // Removing and re-adding restart, undo and hint, in that order, moves each to the end of
        // the row, so any other child (new game) ends up first, followed by restart, undo and
        // hint.
        if (!Options.isRightHandedEnabled()) {
            container.removeView(againButton);
            container.addView(againButton);

            container.removeView(undoButton);
            container.addView(undoButton);

            container.removeView(hintButton);
            container.addView(hintButton);
        }

        // Undo runs only with a manager, an unlocked interface and a non-empty history, so a tap
        // with nothing to undo does nothing.
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gameManager != null) {
                    if (!isInterfaceLocked) {
                        if (!gameManager.getHistory().isEmpty()) {
                            gameManager.undo();
                        }
                    }
                }
            }
        });
        setTouchListenerOnButton(undoButton);

        // A hint goes through tryLostPopup with animation and hint scoring on; a hint that finds
        // no move is also how a loss is detected, so this button can bring up the lost banner.
        hintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gameManager != null) {
                    if (!isInterfaceLocked) {
                        tryLostPopup(true, true);
                    }
                }
            }
        });
        setTouchListenerOnButton(hintButton);

        // Outside debug mode, the tap asks for confirmation; the second action matches the second
        // label, so only "Yes" sets doNotSave and relaunches.
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDebug) {
                    // Debug path: opens the lost popup immediately and pauses the clock, with the
                    // same three outcomes as lostBannerGoDown but without analytics.
                    LostGamePopup popup = new LostGamePopup(MainActivity.this, gameManager.getScoreManager().getScore(), timer, true);
                    Log.d("multiplicator", "We are MainActivity after LostPopup et timerWhenStopped vaut " + timerStopByLostPopup);
                    Log.d("multiplicator","On est avant LostGamePopup de TryLostPopup()");
                    pauseChrono();

                    popup.setContinueBehaviour(new Runnable() {
                        @Override
                        public void run() {

                            if (!chooseContinue) {
                                chooseContinue = true;
                            }
                            timerStopByLostPopup = false;
                        }
                    });

                    popup.setNewGameBehaviour(new Runnable() {

                        @Override
                        public void run() {
                            startNewGame();
                        }
                    });
                    popup.setStartAgainBehaviour(new Runnable() {

                        @Override
                        public void run() {
                            restartThisGame();
                        }
                    });

                    popup.show();
                } else {
                    // Message text is 14 sp, raised to 18 sp on ten-inch tablets, and the popup
                    // height grows from 150 to 200 to match.
                    TextView newGame = new TextView(MainActivity.this);
                    newGame.setText(getString(R.string.TitlePopupNewGame));
                    Typeface win95 = CustomFontsLoader.getTypeFace(MainActivity.this, CustomFontsLoader.CustomFont.WIN95);
                    newGame.setTextSize(Tools.convertSpToSp(14, MainActivity.this));
                    if (Tools.isTabletTen()) {
                        newGame.setTextSize(Tools.convertSpToSp(18, MainActivity.this));
                    }
                    newGame.setTextColor(Color.BLACK);
                    newGame.setTypeface(win95);
                    newGame.setGravity(Gravity.CENTER);

                    final PopupRetroCustom restartGamePopup = new PopupRetroCustom(MainActivity.this, getString(R.string.Alert), newGame, 2);
                    restartGamePopup.setDoubleButtonText(getString(R.string.Non), getString(R.string.Yes));
                    restartGamePopup.setDoubleButtonAction(new Runnable() {
                        @Override
                        public void run() {
                            restartGamePopup.dismiss();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            // doNotSave must be set before startNewGame, because finish leads to
                            // onPause, which would otherwise save the deal being abandoned.
                            doNotSave = true;
                            startNewGame();
                        }
                    });
                    restartGamePopup.setHeightManually(150.0f);
                    if (Tools.isTabletTen()) {
                        restartGamePopup.setHeightManually(200.0f);
                    }
                    restartGamePopup.show();
                }
            }
        });
        setTouchListenerOnButton(newButton);

        againButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDebug) {
                    gameManager.handleEndedWonAnim(5000);
                } else {
                    // The restart confirmation reuses the new-game title string; "Yes" sets
                    // doNotSave and relaunches the same deal through restartThisGame.
                    TextView restartGame = new TextView(MainActivity.this);
                    restartGame.setText(getString(R.string.TitlePopupNewGame));
                    Typeface win95 = CustomFontsLoader.getTypeFace(MainActivity.this, CustomFontsLoader.CustomFont.WIN95);
                    restartGame.setTextSize(Tools.convertSpToSp(14, MainActivity.this));
                    if (Tools.isTabletTen()) {
                        restartGame.setTextSize(Tools.convertSpToSp(18, MainActivity.this));
                    }
                    restartGame.setTextColor(Color.BLACK);
                    restartGame.setTypeface(win95);
                    restartGame.setGravity(Gravity.CENTER);

                    final PopupRetroCustom restartGamePopup = new PopupRetroCustom(MainActivity.this, getString(R.string.Alert), restartGame, 2);
                    restartGamePopup.setDoubleButtonText(getString(R.string.Non), getString(R.string.Yes));
                    restartGamePopup.setDoubleButtonAction(new Runnable() {
                        @Override
                        public void run() {
                            restartGamePopup.dismiss();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            doNotSave = true;
                            restartThisGame();
                        }
                    });
                    restartGamePopup.setHeightManually(150.0f);
                    if (Tools.isTabletTen()) {
                        restartGamePopup.setHeightManually(200.0f);
                    }
                    restartGamePopup.show();
                }
            }
        });
        setTouchListenerOnButton(againButton);
    }

    /**
     * Gives press feedback by fading the button to half opacity. The listener returns false, so
     * the click listener still receives the gesture.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setTouchListenerOnButton(final LinearLayout btn_layout) {
        btn_layout.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_BUTTON_PRESS:
                        btn_layout.setAlpha(0.5f);
                        // Built from getLeft, getTop and similar values, which are in parent
                        // coordinates. For example, a button at 100,500–300,600 with 8 dp equal to
                        // 16 px gives a press area of 84,484–316,616.
                        btn_rectangle = new Rect(v.getLeft() - (int) Tools.convertDpToPixel(8, MainActivity.this),
                                                    v.getTop() - (int) Tools.convertDpToPixel(8, MainActivity.this),
                                                    v.getRight() + (int) Tools.convertDpToPixel(8, MainActivity.this),
                                                    v.getBottom() + (int) Tools.convertDpToPixel(8, MainActivity.this));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_BUTTON_RELEASE:
                        btn_layout.setAlpha(1f);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Touch coordinates are local to the button, so adding getLeft and getTop
                        // puts them in the rectangle's parent space; a move to local (-20, 50) on
                        // the button above tests (80, 550), which is outside, so full opacity
                        // returns.
                        if (!btn_rectangle.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            btn_layout.setAlpha(1f);
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * The position is applied as translation, so it is the card's top-left offset from mLayout's
     * origin; the goThere overloads animate the same two properties, so later moves stay in the
     * same coordinate space.
     */
    public CardView createPhysicalCard(Point position, Card card, boolean isDraggable) {
        CardView cardView = new CardView(this, card, isDraggable, position);

        mLayout.addView(cardView);
        Log.d("CreationCard", "x: " + (position.x - cardView.getWidth() / 2) + "/y: " + (position.y - cardView.getHeight() / 2) + " CARD WID: " + cardView.getWidth());
        cardView.setTranslationX(position.x);
        cardView.setTranslationY(position.y);
        cardView.invalidate();
        return cardView;
    }

    /**
     * Ignored while the interface is locked; otherwise stops the music and clears restartFirstMove
     * before leaving.
     */
    @Override
    public void onBackPressed() {
        if (!isInterfaceLocked) {
            ((SolitaireApplication) getApplication()).getSoundManager().stopMusic();
            restartFirstMove = false;
            super.onBackPressed();
        }
    }

    /**
     * Create an invisible layer over the board which contains all the card tiled.
     *
     * @param v
     */
    public RelativeLayout createRelativeLayout(CardView v) {
        // Builds a carrier layout at the card's position, moves the card and every following card
        // into it, and sizes it so that a drag moves the whole run as one view. The carrier is
        // added to the card's parent before any card is moved, because once moved the card's
        // parent is the carrier itself.
        RelativeLayout layout = createRelativeLayout();
        layout.setX(v.getX());
        layout.setY(v.getY());
        RelativeLayout.LayoutParams lp = createLayoutParams();

        ((DragLayer) v.getParent()).addView(layout);
        addCardToRelativeLayout(layout, lp, v, 0);
        RelativeLayout.LayoutParams wrapLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Height is the lowest child's y plus its height; with cards at y 0, 40 and 80 px that are
        // each 200 px tall, the carrier becomes 280 px. The >= keeps the last child among equal y
        // values.
        int max_y = 0, max_y_height = 0;
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i).getY() >= max_y) {
                max_y = (int) layout.getChildAt(i).getY();
                max_y_height = layout.getChildAt(i).getHeight();
            }
        }
        wrapLp.height = max_y + max_y_height;
        layout.setLayoutParams(wrapLp);
        layout.requestLayout();
        return layout;
    }

    /**
     * Together with createLayoutParams, this gives every carrier and its cards wrap-content
     * sizing.
     */
    RelativeLayout createRelativeLayout() {
        RelativeLayout relativeLayout = new RelativeLayout(this);
        return relativeLayout;
    }

    RelativeLayout.LayoutParams createLayoutParams() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        return lp;
    }

    /**
     * Recursive: each call detaches one card from its parent, places it at x 0 and the given y in
     * the carrier, then recurses on getNextCard one separation lower, so the recursion depth
     * equals the run length. All cards share the one LayoutParams object passed in.
     */
    void addCardToRelativeLayout(RelativeLayout layout, RelativeLayout.LayoutParams lp, CardView cardView, int y) {
        ((ViewGroup) cardView.getParent()).removeView(cardView);
        layout.addView(cardView);
        cardView.setLayoutParams(lp);
        cardView.setX(0);
        cardView.setY(y);
        cardView.requestLayout();
        if (cardView.getNextCard() != null) {
            addCardToRelativeLayout(layout, lp, cardView.getNextCard(), (int) getVisibleCardSeparation() + y);
        }
    }

    /**
     * Stop dragging a relative layout to a new place. Check if the new emplacement is good.
     * If it's not, switch back to the last known position.
     *
     * @param mDragView
     * @param x
     * @param y
     */
    public void stopDraggingRelativeLayout(RelativeLayout mDragView, final float x, final float y) {
        Card c;
        // The carrier's first child is the card the drag started on. Its origin x is matched
        // against the board piles' x values to find the source pile index; from stays -1 if no
        // pile matches, and then no history entry is written. isGoingToFlip asks the board whether
        // the card just above the moving run is face-down.
        Card globalC = ((CardView) mDragView.getChildAt(0)).getCard();
        int from = -1;
        boolean isGoingToFlip = false;
        for (int i = 0; i < gameManager.getIgpo().getBoardPoints().length; i++) {
            if (gameManager.getIgpo().getBoardPoints()[i].x == ((CardView) mDragView.getChildAt(0)).getFrom().x) {
                isGoingToFlip = gameManager.getBoard().oneBeforeMovingCardsIsHidden(i, globalC);
                from = i;
                break;
            }
        }
        // Destination numbers from the positions object start at 7 for board piles, so subtracting
        // 7 gives a board pile index. dispatchRelativeLayout treats 7 to 13 the same way. Only a
        // shifted value from 0 to 6 counts as a move onto the board.
        final int to = gameManager.getIgpo().getIntDestinationForXY(x, y, new Point(globalC.getView().getWidth(), globalC.getView().getHeight())) - 7;
        // A non-null point for the first card from getDestinationPoint is what makes the drop
        // legal; the check is skipped when the shifted destination is not a board pile.
        boolean allowed = to >= 0 && to < 7;
        boolean goTo = false;
        if (allowed) {
            goTo = (getGameManager().getDestinationPoint(x, y, globalC, ((CardView) mDragView.getChildAt(0)).getFrom(), true, false, true) != null);
        }
        // History is written before any card moves, and only when the source pile was found.
        if (goTo) {
            if (from != -1 && to != -1) {
                gameManager.getHistory().boardToBoard(from, to, isGoingToFlip, globalC);
            }
        }

        // Each pass takes child 0, puts that card back into the carrier's parent at the same spot
        // on screen (the carrier's position plus the card's y inside it), then animates it. The
        // card moved when the carrier becomes empty is the last one, and its animation end unlocks
        // the interface.
        if (allowed && goTo) {
            while (mDragView.getChildCount() > 0) {
                c = ((CardView) mDragView.getChildAt(0)).getCard();
                final Point cardDestination = gameManager.getDestinationPoint(x, y, c, ((CardView) mDragView.getChildAt(0)).getFrom(), true, false, false);
                CardView cardView = ((CardView) mDragView.getChildAt(0));
                int yDifference = (int) cardView.getY();
                Log.d("yDiffLayout", yDifference + "");
                ((RelativeLayout) cardView.getParent()).removeView(cardView);
                ((RelativeLayout) mDragView.getParent()).addView(cardView);
                cardView.setX(mDragView.getX());
                cardView.setY(mDragView.getY() + yDifference);
                // The destination is computed per card, so one card whose destination is null
                // returns to its own origin while the others still move.
                if (cardDestination != null) {
                    if (mDragView.getChildCount() == 0) {
                        goThere(cardView, cardDestination, new Runnable() {
                            @Override
                            public void run() {
                                unlockInterface();
                            }
                        }, 0, false);
                    } else {
                        goThere(cardView, cardDestination);
                    }
                } else {
                    if (mDragView.getChildCount() == 0) {
                        goThere(cardView, cardView.getFrom(), new Runnable() {
                            @Override
                            public void run() {
                                unlockInterface();
                            }
                        }, 0, false);
                    } else {
                        goThere(cardView, cardView.getFrom());
                    }
                }
            }
        } else {
            // A rejected drop sends every card back to its origin with the same
            // detach-and-reparent step, unlocking after the last one.
            while (mDragView.getChildCount() > 0) {
                CardView cardView = ((CardView) mDragView.getChildAt(0));
                int yDifference = (int) cardView.getY();
                Log.d("yDiffLayout", yDifference + "");
                ((RelativeLayout) cardView.getParent()).removeView(cardView);
                ((RelativeLayout) mDragView.getParent()).addView(cardView);
                cardView.setX(mDragView.getX());
                cardView.setY(mDragView.getY() + yDifference);
                if (mDragView.getChildCount() == 0) {
                    goThere(cardView, cardView.getFrom(), new Runnable() {
                        @Override
                        public void run() {
                            unlockInterface();
                        }
                    }, 0, false);
                } else {
                    goThere(cardView, cardView.getFrom());
                }
            }
        }
    }

    /**
     * Empties a carrier onto the pile numbered whereTo, with a start delay and hint timing. When
     * whereTo is outside 7 to 13, or a card has no destination, each card returns to its own
     * origin instead. The roundTrip methods call it with the source pile so that hint cards travel
     * back.
     */
    public void dispatchRelativeLayout(final RelativeLayout layout, final int whereTo, int delay, boolean isHint) {
        final CardView[] cardView = new CardView[1];

        boolean isFirst = true;
        // Only pile numbers 7 to 13 can receive the run here; any other number sends every card
        // home.
        final boolean globalGoTo = (whereTo >= 7 && whereTo <= 13);
        while (layout.getChildCount() > 0) {
            Card c = ((CardView) layout.getChildAt(0)).getCard();
            Point whereToPoint = gameManager.getIgpo().getPointForInt(whereTo);
            // As in moveRelativeLayoutAfterClick, the pile is hit at the card's centre. Only the
            // first card may go back against the column rules; none counts as a new move.
            int aimingX = whereToPoint.x + c.getView().getWidth() / 2;
            int aimingY = whereToPoint.y + c.getView().getHeight() / 2;
            final Point goTo = gameManager.getDestinationPoint(aimingX, aimingY, c, ((CardView) layout.getChildAt(0)).getFrom(), true, isFirst, false);
            cardView[0] = (CardView) layout.getChildAt(0);
            int yDifference = (int) cardView[0].getY();
            Log.d("yDiffLayout", yDifference + "");
            ((RelativeLayout) cardView[0].getParent()).removeView(cardView[0]);
            ((RelativeLayout) layout.getParent()).addView(cardView[0]);
            cardView[0].setX(layout.getX());
            cardView[0].setY(layout.getY() + yDifference);
            if (globalGoTo && goTo != null) {
                if (layout.getChildCount() == 0) {
                    goThere(cardView[0], goTo, new Runnable() {
                        @Override
                        public void run() {
                            unlockInterface();
                        }
                    }, delay, isHint);
                } else {
                    goThere(cardView[0], goTo, null, delay, isHint);
                }
            } else {
                if (layout.getChildCount() == 0) {
                    goThere(cardView[0], cardView[0].getFrom(), new Runnable() {
                        @Override
                        public void run() {
                            unlockInterface();
                        }
                    }, delay, isHint);
                } else {
                    goThere(cardView[0], cardView[0].getFrom(), null, delay, isHint);
                }
            }
            // Only the first card is passed isFirst as true, which lets it return against the
            // column rules.
            if (isFirst) {
                isFirst = false;
            }
        }
    }


    /**
     * Move a layout on a card which won't go in the end on a new pile,
     * then go back.
     *
     * @param layout
     * @param whereTo
     * @param from
     */
    public void roundTripAndDispatchLayout(final RelativeLayout layout, final Point whereTo, final int from) {

        // Moves the whole carrier to whereTo over 250 ms on both axes; only the Y animator has a
        // listener, and because both share the same length, its end means the carrier has arrived.
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(layout, "translationX", whereTo.x);
        objectAnimatorX.setDuration(250);
        objectAnimatorX.start();

        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(layout,
                "translationY", whereTo.y);
        objectAnimatorY.setDuration(250);
        objectAnimatorY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The carrier then waits 250 ms and is dispatched back to pile "from" with hint
                // timing, so a hint shows a move without making it.
                dispatchRelativeLayout(layout, from, 250, true);
            }
        });
        objectAnimatorY.start();
    }

    public void doubleRoundTripAndDispatch(final RelativeLayout layout, final Point whereTo, final int from, final CardView cardViewToStack, final Point whereToStack) {

        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(layout, "translationX", whereTo.x);
        objectAnimatorX.setDuration(250);
        objectAnimatorX.start();

        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(layout,
                "translationY", whereTo.y);
        objectAnimatorY.setDuration(250);
        objectAnimatorY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Unlike roundTripAndDispatchLayout, this one also flies cardViewToStack to
                // whereToStack and back before the carrier is dispatched home.
                goThereAndBack(cardViewToStack, whereToStack, new Runnable() {
                    @Override
                    public void run() {
                        dispatchRelativeLayout(layout, from, 250, true);
                    }
                });
            }
        });
        objectAnimatorY.start();
    }

    /**
     * Move a layout after a click (or double click) on a card.
     *
     * @param mDragView
     */
    public void moveRelativeLayoutAfterClick(RelativeLayout mDragView, Point point, Point fromPoint, boolean isGoingToFlip, final Runnable runnable) {
        // Carries out a tap-triggered move of a run. It locks the interface, finds the source pile
        // from fromPoint's x, and aims at the centre of the target point, for example (300, 400)
        // with a 120×170 card gives (360, 485). It then records history and animates each card.
        // The last card, found when the carrier is empty, is animated with checkLost true and the
        // caller's runnable.
        Card c;
        Card globalC = ((CardView) mDragView.getChildAt(0)).getCard();
        lockInterface();
        int from = -1;
        for (int i = 0; i < gameManager.getIgpo().getBoardPoints().length; i++) {
            if (gameManager.getIgpo().getBoardPoints()[i].x == fromPoint.x) {
                from = i;
                break;
            }
        }
        final int aimingX = point.x + globalC.getView().getWidth() / 2;
        final int aimingY = point.y + globalC.getView().getHeight() / 2;
        int to = gameManager.getIgpo().
                getIntDestinationForXY(aimingX, aimingY,
                        new Point(globalC.getView().getWidth(),
                                globalC.getView().getHeight())) - 7;

        // The destination number is shifted by 7 as in stopDraggingRelativeLayout; history is
        // written only when the source pile was found and the shifted value is not -1.
        if (from != -1 && to != -1) {
            gameManager.getHistory().boardToBoard(from, to, isGoingToFlip, globalC);
        }

        while (mDragView.getChildCount() > 0) {
            c = ((CardView) mDragView.getChildAt(0)).getCard();
            final Point cardDestination = gameManager.getDestinationPoint(aimingX, aimingY, c, ((CardView) mDragView.getChildAt(0)).getFrom(), true, false, false);
            final CardView cardView = ((CardView) mDragView.getChildAt(0));
            final int yDifference = (int) cardView.getY();
            ((RelativeLayout) cardView.getParent()).removeView(cardView);
            ((RelativeLayout) mDragView.getParent()).addView(cardView);
            cardView.setX(mDragView.getX());
            cardView.setY(mDragView.getY() + yDifference);
            // Passing getChildCount() == 0 as checkLost makes only the last card check for a loss
            // once its animation ends.
            if (cardDestination != null) {
                if (mDragView.getChildCount() == 0) {
                    goThere(cardView, cardDestination, mDragView.getChildCount() == 0, runnable);
                } else {
                    goThere(cardView, cardDestination, mDragView.getChildCount() == 0);
                }
            } else {
                if (mDragView.getChildCount() == 0) {
                    goThere(cardView, cardView.getFrom(), mDragView.getChildCount() == 0, runnable);
                } else {
                    goThere(cardView, cardView.getFrom(), mDragView.getChildCount() == 0);
                }
            }

        }
    }

    /**
     * Simplest overload: default interpolator, no delay and no end callback; used for every card
     * except the last in a drop.
     */
    public void goThere(final CardView cardView, Point pos) {
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(cardView, "translationX", pos.x);
        objectAnimatorX.setDuration(ANIM_DURATION);
        objectAnimatorX.start();
        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(cardView, "translationY", pos.y);
        objectAnimatorY.setDuration(ANIM_DURATION);
        objectAnimatorY.start();
    }

    //Pour être sûr de remettre les cartes à la bonne position
    public void goThere(final View view, final Point destination, final Runnable endRunnable, int delay, boolean isHint) {
        // Hint moves last 250 ms instead of ANIM_DURATION. The delay applies to both axes, and
        // endRunnable runs when the Y animator ends.
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(view, "translationX", destination.x);
        objectAnimatorX.setDuration(isHint ? 250 : ANIM_DURATION);
        objectAnimatorX.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimatorX.setStartDelay(delay);
        objectAnimatorX.start();

        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(view, "translationY", destination.y);
        objectAnimatorY.setDuration(isHint ? 250 : ANIM_DURATION);
        objectAnimatorY.setStartDelay(delay);
        objectAnimatorY.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimatorY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (endRunnable != null) {
                    endRunnable.run();
                }
            }
        });
        objectAnimatorY.start();
    }

    //Pour être sûr de remettre les cartes à la bonne position
    public void goThere(final View view, final Point destination, final Runnable endRunnable, int delay, int duration) {
        // Same as the hint overload, but with an explicit duration in milliseconds.
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(view, "translationX", destination.x);
        objectAnimatorX.setDuration(duration);
        objectAnimatorX.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimatorX.setStartDelay(delay);
        objectAnimatorX.start();

        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(view, "translationY", destination.y);
        objectAnimatorY.setDuration(duration);
        objectAnimatorY.setStartDelay(delay);
        objectAnimatorY.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimatorY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (endRunnable != null) {
                    endRunnable.run();
                }
            }
        });
        objectAnimatorY.start();
    }

    //Pour être sûr de remettre les cartes à la bonne position
    public void goThere(final View view, final Point destination, final boolean checkLost) {
        // When the animation ends, an empty heap triggers an automatic loss check with no hint
        // animation or hint score. The interface is unlocked at the end whatever checkLost is.
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(view, "translationX", destination.x);
        objectAnimatorX.setDuration(ANIM_DURATION);
        objectAnimatorX.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimatorX.start();

        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(view, "translationY", destination.y);
        objectAnimatorY.setDuration(ANIM_DURATION);
        objectAnimatorY.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimatorY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (checkLost && gameManager.getHeapCount() == 0) {
                    tryLostPopup(false, false);
                }
                unlockInterface();
            }
        });
        objectAnimatorY.start();
    }

    //Pour être sûr de remettre les cartes à la bonne position
    public void goThere(final View view, final Point destination, final boolean checkLost, final Runnable runnable) {
        // Same as the overload above, but the caller's runnable runs after the loss check and the
        // unlock.
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(view, "translationX", destination.x);
        objectAnimatorX.setDuration(ANIM_DURATION);
        objectAnimatorX.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimatorX.start();

        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(view, "translationY", destination.y);
        objectAnimatorY.setDuration(ANIM_DURATION);
        objectAnimatorY.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimatorY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (checkLost && gameManager.getHeapCount() == 0) {
                    tryLostPopup(false, false);
                }
                unlockInterface();
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
        objectAnimatorY.start();
    }

    /**
     * Brings the card to the front so it draws over other cards. It flies to pos with hint timing,
     * waits ANIM_DURATION, and returns to its origin before running endRunnable, about 250 + 200 +
     * 250 = 700 ms in all.
     */
    public void goThereAndBack(final CardView cardView, final Point pos, final Runnable endRunnable) {
        cardView.getParent().bringChildToFront(cardView);
        cardView.getParent().requestLayout();
        goThere(cardView, pos, new Runnable() {
            @Override
            public void run() {
                goThere(cardView, cardView.getFrom(), endRunnable, ANIM_DURATION, true);
            }
        }, 0, true);
    }

    /**
     * Hides the default title, found by class name, and adds an empty custom row. The row is
     * filled only after layout, because fillToolbar divides the toolbar's measured width, which is
     * 0 before measurement.
     */
    void initToolbar(Toolbar toolbar) {
        // Hide the default title
        int childCount = toolbar.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (toolbar.getChildAt(i).getClass().toString().contains("AppCompatTextView")) {
                toolbar.getChildAt(i).setVisibility(View.GONE);
            }
        }

        // A 15 dp right margin keeps the row off the toolbar's end edge.
        final LinearLayout customToolbar = new LinearLayout(toolbar.getContext());
        LinearLayout.LayoutParams lp  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(0, 0, (int) Tools.convertDpToPixel(15, this), 0);

        customToolbar.setLayoutParams(lp);
        customToolbar.setId(R.id.custom_toolbar);
        // The two weighted children, animScoreLayout and space2 (weight 1 each), share whatever
        // width is left after the three fixed-width blocks, which matches this sum of 2.
        customToolbar.setWeightSum(2);
        customToolbar.setGravity(Gravity.CENTER);

        // Runs once: the listener removes itself, then fills the row only if both views can still
        // be found by id.
        customToolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LinearLayout customToolbar = (LinearLayout) findViewById(R.id.custom_toolbar);
                if (customToolbar != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        customToolbar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    else
                        customToolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                    if (toolbar != null) {
                        fillToolbar(toolbar, customToolbar);
                    }
                }
            }
        });
        toolbar.addView(customToolbar);
    }

    /**
     * Builds the moves, score and time blocks and hands their text views to the manager. Each
     * fixed block is one fifth of the toolbar width; on a 1080 px toolbar the three blocks take
     * 216 px each (648 px), and the two weighted spacers split what is left of the row.
     */
    void fillToolbar(Toolbar toolbar, LinearLayout customToolbar) {
        CustomFontsLoader.getTypeFace(toolbar.getContext(), CustomFontsLoader.CustomFont.RUDA_BOLD);
        CustomFontsLoader.getTypeFace(toolbar.getContext(), CustomFontsLoader.CustomFont.RUDA_BLACK);

        int wholeToolbarWidth = toolbar.getMeasuredWidth();
        customToolbar.getLeft();
        customToolbar.getRight();

        int blocWidth = wholeToolbarWidth / 5;

        Typeface retro_typo = CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.WIN95);

        LinearLayout.LayoutParams textLP  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        Log.d("toolbar_weight", "fillToolbar -> weight = " + customToolbar.getWeightSum());

        /* Create Moves text & anim text */
        LinearLayout movesLayout = new LinearLayout(toolbar.getContext());
        LinearLayout.LayoutParams middleLP  = new LinearLayout.LayoutParams(blocWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        movesLayout.setGravity(Gravity.CENTER);
        movesLayout.setLayoutParams(middleLP);
        movesLayout.setOrientation(LinearLayout.VERTICAL);

        TextView movesTitle = new TextView(this);
        movesTitle.setLayoutParams(textLP);
        movesTitle.setTextColor(Color.WHITE);
        movesTitle.setTextSize(Tools.convertSpToSp(10, this));
        if (Tools.getLanguage(this).equals("nl") && !Tools.isTablet()) {
            movesTitle.setTextSize(Tools.convertSpToSp(8, this));
        }
        movesTitle.setTypeface(retro_typo);
        movesTitle.setText(getString(R.string.MOVE_POP_UP_STATS));
        movesLayout.addView(movesTitle);

        movesAmount = new TextView(this);
        movesAmount.setLayoutParams(textLP);
        movesAmount.setTextColor(Color.WHITE);
        movesAmount.setId(R.id.moves_amount);
        movesAmount.setTextSize(Tools.convertSpToSp(15, this));
        movesAmount.setTypeface(retro_typo);
        movesAmount.setText("0");
        movesLayout.addView(movesAmount);

        LinearLayout space1 = new LinearLayout(toolbar.getContext());
        LinearLayout.LayoutParams spaceLP  = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        space1.setLayoutParams(spaceLP);

        /* End of THE MOVE PART */

        /* Create score text & anim text */
        LinearLayout scoreLayout = new LinearLayout(toolbar.getContext());
        LinearLayout.LayoutParams centerLp  = new LinearLayout.LayoutParams(blocWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        scoreLayout.setGravity(Gravity.CENTER);
        scoreLayout.setLayoutParams(centerLp);
        scoreLayout.setOrientation(LinearLayout.VERTICAL);

        scoreFactor = new TextView(this);
        scoreFactor.setLayoutParams(textLP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            scoreFactor.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        }
        scoreFactor.setTextColor(Color.WHITE);
        scoreFactor.setId(R.id.score_factor);
        if (Tools.getLanguage(this).equals("it")) {
            if (!Tools.isTablet()) {
                scoreFactor.setTextSize(Tools.convertSpToSp(9, this));
            } else {
                scoreFactor.setTextSize(Tools.convertSpToSp(9, this));
            }
        } else if (Tools.getLanguage(this).equals("es")) {
            if (!Tools.isTablet()) {
                scoreFactor.setTextSize(Tools.convertSpToSp(7.5f, this));
            } else {
                scoreFactor.setTextSize(Tools.convertSpToSp(9, this));
            }
        } else {
            scoreFactor.setTextSize(Tools.convertSpToSp(10, this));
        }
        scoreFactor.setTypeface(retro_typo);
        // Vegas mode shows no multiplier. On a fresh start the multiplier is computed from the
        // game's saved begin time; after a pause the stored value is shown instead.
        if (!gameManager.getVegas()) {
            if (!returnFromPause) {
                scoreFactor.setText(getString(R.string.SCORE_POP_UP_STATS) + " x" + gameManager.getScoreManager().getMultiplicator(gameManager.getBeginTime()));
            } else{
                scoreFactor.setText(getString(R.string.SCORE_POP_UP_STATS) + " x" + gameManager.getScoreManager().getMultiplicator());
            }
        } else {
            scoreFactor.setText(getString(R.string.SCORE_POP_UP_STATS));
        }
        scoreLayout.addView(scoreFactor);

        scoreAmount = new TextView(this);
        scoreAmount.setLayoutParams(textLP);
        scoreAmount.setTextColor(Color.WHITE);
        scoreAmount.setId(R.id.score_amount);
        scoreAmount.setTextSize(Tools.convertSpToSp(15, this));
        scoreAmount.setTypeface(retro_typo);
        scoreAmount.setText("0");
        scoreLayout.addView(scoreAmount);

        LinearLayout animScoreLayout = new LinearLayout(toolbar.getContext());
        LinearLayout.LayoutParams farLeftLP  = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        animScoreLayout.setGravity(Gravity.CENTER);
        animScoreLayout.setLayoutParams(farLeftLP);
        animScoreLayout.setOrientation(LinearLayout.VERTICAL);

        TextView animScoreTitle = new TextView(this);
        animScoreTitle.setLayoutParams(textLP);
        animScoreTitle.setTextSize(Tools.convertSpToSp(10, this));
        animScoreTitle.setTypeface(retro_typo);
        animScoreTitle.setText("l");
        animScoreTitle.setVisibility(View.INVISIBLE);

        animScoreAmount = new TextView(this);
        animScoreAmount.setLayoutParams(textLP);
        animScoreAmount.setTextColor(Color.WHITE);
        animScoreAmount.setId(R.id.anim_score_amount);
        animScoreAmount.setTextSize(Tools.convertSpToSp(18, this));
        animScoreAmount.setTypeface(retro_typo);
        animScoreAmount.setText("0");
        animScoreAmount.setVisibility(View.INVISIBLE);
        animScoreLayout.addView(animScoreAmount);

        LinearLayout space2 = new LinearLayout(toolbar.getContext());
        LinearLayout.LayoutParams space2LP  = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        space2.setLayoutParams(space2LP);

        /* END OF SCORE PART */

        /* FINALLY THE TIMER */

        LinearLayout timeLayout = new LinearLayout(toolbar.getContext());
        LinearLayout.LayoutParams rightLP  = new LinearLayout.LayoutParams(blocWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        timeLayout.setGravity(Gravity.CENTER);
        timeLayout.setLayoutParams(rightLP);
        timeLayout.setOrientation(LinearLayout.VERTICAL);

        TextView timerTitle = new TextView(this);
        timerTitle.setLayoutParams(textLP);
        timerTitle.setTextColor(Color.WHITE);
        timerTitle.setTextSize(Tools.convertSpToSp(10, this));
        timerTitle.setTypeface(retro_typo);
        timerTitle.setText(getString(R.string.TIME_POP_UP_STATS));
        timeLayout.addView(timerTitle);

        // With its base at now, the timer reads 00:00 until startChrono rebases it.
        timer = new MyChronometer(this);
        timer.setBase(SystemClock.elapsedRealtime());
        timer.setLayoutParams(textLP);
        timer.setTextColor(Color.WHITE);
        timer.setId(R.id.time_amount);
        timer.setTextSize(Tools.convertSpToSp(15, this));
        timer.setTypeface(retro_typo);
        // A Chronometer ticks about once a second. Once the label already ends in "x1" it is left
        // alone; otherwise it is refreshed only during the first second of every 5-second window.
        timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                if (gameManager != null) {
                    if (gameManager.getScoreManager() != null) {
                        if (!(scoreFactor.getText() + "").substring(scoreFactor.getText().length() - 2).equals("x1")) {
                            // Example: at 15,400 ms, 15400 % 5000 is 400, which is at most 1000,
                            // so the label refreshes; at 17,000 ms the remainder is 2000 and it
                            // does not.
                            if ((getTimerMs() % 5000) <= 1000) {
                                if (!gameManager.getVegas())
                                    scoreFactor.setText(getString(R.string.ScoreKey) + " x" + gameManager.getScoreManager().getMultiplicator());
                            }
                        }
                    }
                }
            }
        });
        timeLayout.
                addView(timer);

        // The cup icon is 21×19 dp, scaled by 1.3 on seven-inch tablets and by 1.4 on ten-inch
        // tablets.
        LinearLayout.LayoutParams imageVegasLP;
        if(Tools.isTabletSeven()) {
            Log.d("vegas_icon", "tabletSeven");
            imageVegasLP  = new LinearLayout.LayoutParams(
                    (int) (Tools.convertDpToPixel(21, this) * 1.3f), (int) (Tools.convertDpToPixel(19, this) * 1.3f));
        } else if(Tools.isTabletTen()) {
            Log.d("vegas_icon", "tabletTen");
            imageVegasLP  = new LinearLayout.LayoutParams((int)(Tools.convertDpToPixel(21, this) * 1.4), (int)(Tools.convertDpToPixel(19, this)*1.4));
        } else {
            Log.d("vegas_icon", "smartphones");
            imageVegasLP  = new LinearLayout.LayoutParams((int)Tools.convertDpToPixel(21, this), (int)Tools.convertDpToPixel(19, this));
        }
        ImageView cupImage = new ImageView(this);
        cupImage.setLayoutParams(imageVegasLP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cupImage.setImageDrawable(getResources().getDrawable(R.drawable.icn_vegas, getTheme()));
        } else {
            cupImage.setImageDrawable(getResources().getDrawable(R.drawable.icn_vegas));
        }
        timeLayout.addView(cupImage);

        // Vegas mode shows the cup in place of the timer title and clock; the timer still exists
        // and keeps time.
        if (gameManager != null && gameManager.getVegas()) {
            timerTitle.setVisibility(View.GONE);
            timer.setVisibility(View.GONE);
        } else {
            cupImage.setVisibility(View.GONE);
        }

        // Row order is moves, the weighted score-animation slot, score, the weighted spacer, then
        // time.
        customToolbar.addView(movesLayout);
        customToolbar.addView(animScoreLayout);
        customToolbar.addView(scoreLayout);
        customToolbar.addView(space2);
        customToolbar.addView(timeLayout);
        // From here on, the manager updates score, moves and time through these views.
        gameManager.updateWithTextViews(scoreAmount, animScoreAmount, timer, movesAmount);
    }

    /**
     * Turns seconds into mm:ss with two-digit padding: 125 gives "02:05", 59 gives "00:59", and
     * minutes are not capped, so 6000 gives "100:00".
     */
    public String formatTime(int time) {
        int seconds = time % 60;

        String sec = String.valueOf(seconds);

        if (sec.length() == 1) {
            sec = "0" + sec;
        }

        int minutes = time / 60;

        String min = String.valueOf(minutes);

        if (min.length() == 1) {
            min = "0" + min;
        }

        return min + ":" + sec;
    }

    /**
     * A Chronometer shows elapsedRealtime minus its base, so rebasing to "now minus time already
     * played" resumes the display; it does nothing while the clock is running.
     */
    public void startChrono() {
        if (timer != null && !timer.isRunning()) {
            long baseTime;
            if (returnFromPause || chooseContinue) {
                Log.d("multiplicator_startCh","We are in startChrono. timeWhenStopped = " + Long.toString(timeWhenStopped));
                // Example: base 1000 and stopped at 61000 (60 s shown); starting at 91000 gives
                // base 31000, so the display resumes at 60 s and leaves out the 30 s pause.
                if (timeWhenStopped > 0) {
                    baseTime = timer.getBase() + SystemClock.elapsedRealtime() - timeWhenStopped;
                    Log.d("multiplicator_startCh","Condition 1");
                } else {
                    baseTime = SystemClock.elapsedRealtime() - gameManager.getBeginTime();
                    Log.d("multiplicator_startCh","Condition 3");
                }

                returnFromPause = false;
                chooseContinue = false;
            } else {
                // Without a pause or continue, the game's begin time is treated as milliseconds
                // already played, the same unit getTimerMs returns.
                baseTime = SystemClock.elapsedRealtime() - gameManager.getBeginTime();
                Log.d("multiplicator_startCh","Condition 4");
            }

            Log.d("multiplicator_startCh","getTimerMs() = " + Long.toString(getTimerMs()));
            Log.d("multiplicator_startCh","basetime = " + Long.toString(baseTime));
            Log.d("multiplicator_startCh","getTimerMs()%5000 = " + Long.toString(getTimerMs() % 5000));
            Log.d("multiplicator_startCh","On est dans startChrono() avant setBase(baseTime)");
            timer.setBase(baseTime);

            timer.start();
        }
    }

    /**
     * Records the stop instant only when the clock was running, so a second pause cannot overwrite
     * the first stop time; restartFirstMove is cleared in every case.
     */
    public void pauseChrono() {
        restartFirstMove = false;
        if (timer == null) {
            Log.d("timer_issue", "We are in pauseChrono and timer == null");
        } else if (!timer.isRunning()) {
            Log.d("timer_issue", "We are in pauseChrono and timer not running");
        } else {
            timeWhenStopped = SystemClock.elapsedRealtime();
            Log.d("timer_issue", "We are in pauseChrono");
            timer.stop();
        }
    }

    public void resumeChrono() {
        // timeWhenStopped permet de synchroniser le temps entre ceux qui passent puis le moment où on a appuyé sur pause
        if (timer == null) {
            Log.d("multiplicator_resumeCh", "We are in resumeChrono and timer == null");
        } else if (!timer.isRunning()) {

            // A stopped clock is not restarted here: these flags make the next startChrono rebase
            // from the stop time.
            returnFromPause = true;
            isFirstPlay = true;
            restartFirstMove = true;
            Log.d("multiplicator_resumeCh", "We are in resumeChrono and timer not running. returnFromPause = " + returnFromPause);
        } else {
            // A running clock is shifted forward by the time since the recorded stop, and the stop
            // is then cleared to -1.
            if (timeWhenStopped >= 0) {
                timer.setBase(timer.getBase() + SystemClock.elapsedRealtime() - timeWhenStopped);
                Log.d("multiplicator_resumeCh", "We are in resumeChrono and TimeWhenStopped >= 0");
            }
            timer.start();
            Log.d("multiplicator_resumeCh", "We are in resumeChrono and timer start again");
            timeWhenStopped = -1;
        }
    }

    /**
     * Restores everything onPause stopped, then decides which interstitial, if any, to show.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.d("timer_issue", "onResume");
        if (timer != null) {
            resumeChrono();
        }
        if (gameManager != null) {
            gameManager.onResume();
        }

        // This reopens the instance closed in onPause. onCreate also opens one when an intent is
        // present, and that one is kept.
        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }

        ((SolitaireApplication) getApplication()).getSoundManager().resumeMusic();

        setSystemUiVisibilityMode();

        // Ad lifecycle calls bracket the activity: this one pairs with onActivityPause in onPause,
        // and each started auto-reload is stopped there.
        AATKit.onActivityResume(this);

        AATKit.startPlacementAutoReload(((SolitaireApplication) getApplication()).getPlacementID(AdsManager.PlacementId.NEW_GAME));
        AATKit.startPlacementAutoReload(((SolitaireApplication) getApplication()).getPlacementID(AdsManager.PlacementId.GAME_START));
        AATKit.startPlacementAutoReload(((SolitaireApplication) getApplication()).getPlacementID(AdsManager.PlacementId.WON_GAME));

        // Banners exist only in portrait; "A" selects the top placement, anything else the bottom
        // one, and the same test in onPause removes the same banner.
        final boolean position = (getSharedPreferences("APP_PREFERENCES", MODE_PRIVATE).getString("banner_position", "").equals("A"));
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            addBanner(position);
            if (!position) {
                AATKit.startPlacementAutoReload(((SolitaireApplication) getApplication()).getPlacementID(AdsManager.PlacementId.DOWN_BANNER));
            } else {
                AATKit.startPlacementAutoReload(((SolitaireApplication) getApplication()).getPlacementID(AdsManager.PlacementId.UP_BANNER));
            }
        }

        // Page analytics label the game by scoring mode and draw count.
        Map<String, String> params = new HashMap<String, String>();
        params.put("mode", (gameManager.getVegas() ? "vegas" : "normal"));
        params.put("cards", (gameManager.getNbCardsType() == 1 ? "1card" : "3cards"));
        FlurryManager.logPage("game", params);

        // The restart and new-game flags each show the NEW_GAME ad once. Otherwise comesFromAd
        // alternates: a first plain resume shows GAME_START and sets it; the resume after the ad
        // closes finds it set and clears it; a later return from background shows the ad again.
        if (mustShowRestartAd) {
            comesFromAd = true;
            Log.d("AD", "MainActivity mustShowRestartAd");
            AdsManager.showSomething(this, AdsManager.PlacementId.NEW_GAME);
            mustShowRestartAd = false;
        } else if (mustShowNewGameAd) {
            comesFromAd = true;
            Log.d("AD", "MainActivity mustShowNewGameAd");
            AdsManager.showSomething(this, AdsManager.PlacementId.NEW_GAME);
            mustShowNewGameAd = false;
        } else if (!comesFromAd && !comesFromRestart) {
            Log.d("onResumeChelou", "adsGAMESTART");
            comesFromAd = true;
            AdsManager.showSomething(this, AdsManager.PlacementId.GAME_START);
        } else {
            Log.d("onResumeChelou", "rien");
            comesFromAd = false;
        }
    }
    @Override
    protected void onPause() {
        if (gameManager != null) {
            gameManager.onPause();

            // A won game, or one abandoned through a confirmed new game or restart, is not saved.
            if (!gameManager.isWon() && !doNotSave) {
                FileManager.writeSave(this, gameManager.generateGameSave());
            }

        }

        // Stops the auto-reloads started in onResume, for the same placements.
        AATKit.stopPlacementAutoReload(((SolitaireApplication) getApplication()).getPlacementID(AdsManager.PlacementId.NEW_GAME));
        AATKit.stopPlacementAutoReload(((SolitaireApplication) getApplication()).getPlacementID(AdsManager.PlacementId.GAME_START));
        AATKit.stopPlacementAutoReload(((SolitaireApplication) getApplication()).getPlacementID(AdsManager.PlacementId.WON_GAME));

        final boolean position = (getSharedPreferences("APP_PREFERENCES", MODE_PRIVATE).getString("banner_position", "").equals("A"));
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (!position) {
                AATKit.stopPlacementAutoReload(((SolitaireApplication) getApplication()).getPlacementID(AdsManager.PlacementId.DOWN_BANNER));
            } else {
                AATKit.stopPlacementAutoReload(((SolitaireApplication) getApplication()).getPlacementID(AdsManager.PlacementId.UP_BANNER));
            }
            // The banner view must be detached here because onResume adds it again, and a view
            // that still has a parent cannot be added to another.
            removeBanner(position);
        }

        AATKit.onActivityPause(this);

        // Recording the stop time here is what lets startChrono leave out the time spent away.
        if (timer != null) {
            pauseChrono();
        }
        Log.d("timer_issue", "onPause, time: " + timeWhenStopped);
        // Closed and nulled so that onResume knows to open a fresh instance.
        realm.close();
        realm = null;

        ((SolitaireApplication) getApplication()).getSoundManager().pauseMusic();

        super.onPause();
    }

    /**
     * Hides both system bars with sticky immersive mode, so a swipe shows them only briefly; also
     * called from the visibility listener each time the system clears the flags.
     */
    View setSystemUiVisibilityMode() {
        // Get the content view
        View decorView = getWindow().getDecorView();
        // Immersive sticky full screen, navigation and status bars hidden
        int options = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        decorView.setSystemUiVisibility(options);
        return decorView;
    }

    /**
     * Grows the score label, swaps in the new multiplier at the peak, then shrinks it back. The
     * peak is 1.2 by default, 1.02 for Italian or Spanish phones and Spanish tablets, and 1.1 for
     * Dutch phones. The shrink starts from that same peak, so the label does not jump.
     */
    void animateFactorText(final int multiplicator) {
        final ObjectAnimator scaleOutXAnimatorEspIt = ObjectAnimator.ofFloat(scoreFactor, "scaleX", 1.02f, 1.0f);
        scaleOutXAnimatorEspIt.setDuration(400);

        final ObjectAnimator scaleOutYAnimatorEspIt = ObjectAnimator.ofFloat(scoreFactor, "scaleY", 1.02f, 1.0f);
        scaleOutYAnimatorEspIt.setDuration(400);

        final ObjectAnimator scaleOutXAnimatorNl = ObjectAnimator.ofFloat(scoreFactor, "scaleX", 1.1f, 1.0f);
        scaleOutXAnimatorNl.setDuration(400);

        final ObjectAnimator scaleOutYAnimatorNl = ObjectAnimator.ofFloat(scoreFactor, "scaleY", 1.1f, 1.0f);
        scaleOutYAnimatorNl.setDuration(400);

        final ObjectAnimator scaleOutXAnimator = ObjectAnimator.ofFloat(scoreFactor, "scaleX", 1.2f, 1.0f);
        scaleOutXAnimator.setDuration(400);

        final ObjectAnimator scaleOutYAnimator = ObjectAnimator.ofFloat(scoreFactor, "scaleY", 1.2f, 1.0f);
        scaleOutYAnimator.setDuration(400);

        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(scoreFactor, "scaleX", 1f, 1.2f);
        scaleXAnimator.setDuration(400);

        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(scoreFactor, "scaleY", 1f, 1.2f);
        scaleYAnimator.setDuration(400);

        if ((Tools.getLanguage(this).equals("it") || Tools.getLanguage(this).equals("es")) && !Tools.isTablet()) {
            scaleXAnimator = ObjectAnimator.ofFloat(scoreFactor, "scaleX", 1f, 1.02f);
            scaleXAnimator.setDuration(400);

            scaleYAnimator = ObjectAnimator.ofFloat(scoreFactor, "scaleY", 1f, 1.02f);
            scaleYAnimator.setDuration(400);
        } else if (Tools.getLanguage(this).equals("nl") && !Tools.isTablet()) {
            scaleXAnimator = ObjectAnimator.ofFloat(scoreFactor, "scaleX", 1f, 1.1f);
            scaleXAnimator.setDuration(400);

            scaleYAnimator = ObjectAnimator.ofFloat(scoreFactor, "scaleY", 1f, 1.1f);
            scaleYAnimator.setDuration(400);
        }

        if (Tools.getLanguage(this).equals("es") && Tools.isTablet()) {
            scaleXAnimator = ObjectAnimator.ofFloat(scoreFactor, "scaleX", 1f, 1.02f);
            scaleXAnimator.setDuration(400);

            scaleYAnimator = ObjectAnimator.ofFloat(scoreFactor, "scaleY", 1f, 1.02f);
            scaleYAnimator.setDuration(400);
        }

        // Only the Y grow animator has a listener; both grow animators last 400 ms, so its end
        // marks the peak for both axes.
        scaleYAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scoreFactor.setText(getString(R.string.ScoreKey) + " x" + multiplicator);

                if ((Tools.getLanguage(MainActivity.this).equals("it") || Tools.getLanguage(MainActivity.this).equals("es")) && !Tools.isTablet()) {
                    scaleOutXAnimatorEspIt.start();
                    scaleOutYAnimatorEspIt.start();
                } else if (Tools.getLanguage(MainActivity.this).equals("es") && Tools.isTablet()) {
                    scaleOutXAnimatorEspIt.start();
                    scaleOutYAnimatorEspIt.start();
                } else if (Tools.getLanguage(MainActivity.this).equals("nl") && !Tools.isTablet()) {
                    scaleOutXAnimatorNl.start();
                    scaleOutYAnimatorNl.start();
                } else {
                    scaleOutXAnimator.start();
                    scaleOutYAnimator.start();
                }
            }
        });

        scaleXAnimator.start();
        scaleYAnimator.start();
    }

    /**
     * Returns milliseconds played. Example: with a running clock, base 31000 and now 100000 give
     * 69000.
     */
    public long getTimerMs() {
        if (timer != null && timer.isRunning()) {
            Log.d("multiplicator_getTime","timer not null or still running");
            return SystemClock.elapsedRealtime() - timer.getBase();
        } else {
            Log.d("multiplicator_getTime","Dans getTimerMs(), timer==null vaut " + (timer==null));
            if (timer!=null) {Log.d("multiplicator_getTime","timer.isRunning() vaut " + (timer.isRunning()));}
            // A clock stopped by a pause or a popup holds the play time up to the stop; one that has
            // not run on this screen yet holds the game's saved time.
            if (timer != null && timeWhenStopped > 0) {
                return timeWhenStopped - timer.getBase();
            }
            Log.d("multiplicator_getTime","gameManager.getBeginTime() vaut "+ gameManager.getBeginTime());
            return gameManager.getBeginTime();
        }
    }

    public boolean isInterfaceLocked() {
        return isInterfaceLocked;
    }

    /**
     * Set by moveRelativeLayoutAfterClick before its animations; the goThere overloads clear it
     * when a card's animation ends.
     */
    public void lockInterface() {
        isInterfaceLocked = true;
    }

    public void unlockInterface() {
        isInterfaceLocked = false;
    }

    /**
     * Only disables the four buttons, without changing their clickable state as disableGameButtons
     * does.
     */
    public void killInterface() {
        findViewById(R.id.ingame_button_hint).setEnabled(false);
        findViewById(R.id.ingame_button_undo).setEnabled(false);
        findViewById(R.id.ingame_button_new_game).setEnabled(false);
        findViewById(R.id.ingame_button_restart).setEnabled(false);
    }

    /**
     * Pulses the heap twice, 1 → 1.1 → 1 → 1.1 → 1, at 150 ms a step (600 ms in all). The X and Y
     * chains run side by side, each step starting from the end of the one before.
     */
    public void heapDeckHintAnimation() {
        final ObjectAnimator objectAnimatorX4 = ObjectAnimator.ofFloat(heapDeck, "scaleX", 1);
        objectAnimatorX4.setDuration(150);

        final ObjectAnimator objectAnimatorX3 = ObjectAnimator.ofFloat(heapDeck, "scaleX", 1.1f);
        objectAnimatorX3.setDuration(150);
        objectAnimatorX3.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                objectAnimatorX4.start();
            }
        });

        final ObjectAnimator objectAnimatorX2 = ObjectAnimator.ofFloat(heapDeck, "scaleX", 1);
        objectAnimatorX2.setDuration(150);
        objectAnimatorX2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                objectAnimatorX3.start();
            }
        });

        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(heapDeck, "scaleX", 1.1f);
        objectAnimatorX.setDuration(150);
        objectAnimatorX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                objectAnimatorX2.start();
            }
        });
        objectAnimatorX.start();

        final ObjectAnimator objectAnimatorY4 = ObjectAnimator.ofFloat(heapDeck, "scaleY", 1);
        objectAnimatorY4.setDuration(150);

        final ObjectAnimator objectAnimatorY3 = ObjectAnimator.ofFloat(heapDeck, "scaleY", 1.1f);
        objectAnimatorY3.setDuration(150);
        objectAnimatorY3.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                objectAnimatorY4.start();
            }
        });

        final ObjectAnimator objectAnimatorY2 = ObjectAnimator.ofFloat(heapDeck, "scaleY", 1);
        objectAnimatorY2.setDuration(150);
        objectAnimatorY2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                objectAnimatorY3.start();
            }
        });

        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(heapDeck, "scaleY", 1.1f);
        objectAnimatorY.setDuration(150);
        objectAnimatorY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                objectAnimatorY2.start();
            }
        });

        objectAnimatorY.start();
    }

    /**
     * Runs when a hint was requested, or when no loss popup has been shown yet. The manager's hint
     * reports whether any move exists. With no move and no win, the lost banner starts and stats
     * are saved with the current play time; a win goes to the win handling.
     */
    public void tryLostPopup(boolean animation, boolean countHintScore) {
        if (animation || !hasPromptedLossPopup) {
            boolean notLost = gameManager.hint(animation, countHintScore);

            boolean won = gameManager.checkIfWon();

            if (!notLost && !won) {
                launchLostBanner(animation);
                long endTime = getTimerMs();
                gameManager.saveStatsToManager(endTime);
            } else if (won) {
                restartFirstMove = false;
                gameManager.handleWonGame();
            }

        }
    }

    /**
     * Hides the bottom buttons and slides the loss banner up by 72 dp on 411 dp screens or 61 dp
     * otherwise, over 700 ms; when the slide ends, lostBannerGoDown slides it back.
     */
    private void launchLostBanner(final boolean afterAnimation) {
        final RelativeLayout lost_banner = (RelativeLayout) findViewById(R.id.losing_banner);
        findViewById(R.id.ingame_bottom_buttons).setVisibility(View.INVISIBLE);
        Log.d("lost_banner", "lost_banner.getY() "+ lost_banner.getY());
        Log.d("lost_banner", "ingame_bouton.getY() "+ findViewById(R.id.ingame_bottom_buttons).getY());
        Log.d("lost_banner", "Tools.is411dp = "+ Tools.is411dp(this));
        float yOffset = Tools.convertDpToDoublePixel(Tools.is411dp(this) ? 72 : 61, this);

        final float finalY = yOffset;
        PropertyValuesHolder translationUp = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -finalY);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(lost_banner, translationUp);

        AnimatorSet set = new AnimatorSet();
        set.setDuration(700);
        set.play(animator);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d("lost_banner", "animation up fini");
                int[] positionBanner = new int[2];
                lost_banner.getLocationOnScreen(positionBanner);
                lostBannerGoDown(lost_banner, finalY, afterAnimation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        set.start();
    }

    private void lostBannerGoDown(RelativeLayout layout, float offSet, final boolean afterAnimation) {
        Log.d("lost_banner", "dans lostBannerGoDown");
        Log.d("lost_banner", "ingame_bouton.getY() "+ findViewById(R.id.ingame_bottom_buttons).getY());
        PropertyValuesHolder translationDown = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, +offSet);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(layout, translationDown);

        AnimatorSet set = new AnimatorSet();
        // After a 1200 ms hold the banner slides back down over 700 ms, so the popup appears about
        // 2.6 s after the loss was found.
        set.setStartDelay(1200);
        set.setDuration(700);
        set.play(animator);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                Log.d("lost_banner", "dans onAnimationStart, setY() est appelé");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d("lost_banner", "animation fini lostBannerGoDown");
                findViewById(R.id.ingame_bottom_buttons).setVisibility(View.VISIBLE);
                FlurryManager.logEvent("popup_lose_display", false);
                // Marking the popup as shown here stops later automatic checks from starting the
                // banner again.
                hasPromptedLossPopup = true;
                final LostGamePopup popup = new LostGamePopup(MainActivity.this, gameManager.getScoreManager().getScore(), timer, true);
                Log.d("multiplicator", "We are MainActivity after LostPopup et timerWhenStopped vaut " + timerStopByLostPopup);
                Log.d("multiplicator","On est avant LostGamePopup de TryLostPopup()");
                // The clock is stopped while the popup is open; continuing sets chooseContinue, so
                // the next startChrono resumes from this stop time.
                pauseChrono();
                popup.setContinueBehaviour(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("action", "continue");
                        FlurryManager.logEvent("popup_lose_click", params, false);
                        if (!chooseContinue) {
                            chooseContinue = true;
                        }
                        timerStopByLostPopup = false;
                    }
                });

                popup.setNewGameBehaviour(new Runnable() {

                    @Override
                    public void run() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("action", "new_game");
                        FlurryManager.logEvent("popup_lose_click", params, false);
                        startNewGame();
                    }
                });
                popup.setStartAgainBehaviour(new Runnable() {

                    @Override
                    public void run() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("action", "restart");
                        FlurryManager.logEvent("popup_lose_click", params, false);
                        restartThisGame();
                    }
                });

                popup.show();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        set.start();
    }

    /**
     * Relaunches this activity for a fresh deal with the same mode and draw count. gameID -1 and
     * loadGame false send onCreate to its random-deal branch. finish runs before startActivity, so
     * this screen's onPause runs before the new one starts.
     */
    public void startNewGame(int nextMultiplier) {
        if (scene_ready) {
            scene_ready = false;
            Intent intent = getIntent();
            intent.putExtra("modeChoice", gameManager.getVegas() ? 'V' : 'N');
            intent.putExtra("cardChoice", gameManager.getNbCardsType());
            intent.putExtra("loadGame", false);
            intent.putExtra("gameID", -1);
            intent.putExtra("multiplier", nextMultiplier);
            timerStopByLostPopup = false;
            isFirstPlay = true;
            restartFirstMove = false;
            finish();
            AppsFlyerLib.getInstance().trackEvent(this,"game_start",null);
            startActivity(intent);
        }
    }

    /**
     * A plain new game resets the multiplier to 1.
     */
    public void startNewGame() {
        startNewGame(1);
    }

    /**
     * Relaunches with this game's id and multiplier, so onCreate's first branch replays the same
     * deal and queues the restart interstitial.
     */
    public void restartThisGame() {
        if (scene_ready) {
            scene_ready = false;
            Intent intent = getIntent();
            intent.putExtra("gameID", gameManager.getGameId());
            intent.putExtra("modeChoice", gameManager.getVegas() ? 'V' : 'N');
            intent.putExtra("cardChoice", gameManager.getNbCardsType());
            intent.putExtra("loadGame", false);
            intent.putExtra("multiplier", gameManager.getMultiplier());
            timerStopByLostPopup = false;
            restartFirstMove = false;
            isFirstPlay = true;
            finish();
            AppsFlyerLib.getInstance().trackEvent(this,"game_start",null);
            startActivity(intent);
        }
    }

    /**
     * Vertical gap between stacked cards in a carrier: 20 dp through the double-precision
     * conversion.
     */
    public float getVisibleCardSeparation() {
        return Tools.convertDpToDoublePixel(20, this);
    }

    /**
     * Both heap appearance methods use the theme-aware getDrawable on Lollipop and later, where
     * the one-argument form is deprecated.
     */
    public void closeDeckHeapAppearance() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            heapDeckView.setImageDrawable(getResources().getDrawable(R.drawable.no_cards, getTheme()));
        } else {
            heapDeckView.setImageDrawable(getResources().getDrawable(R.drawable.no_cards));
        }
    }

    public void openDeckHeapAppearance() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            heapDeckView.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_arrows, getTheme()));
        } else {
            heapDeckView.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_arrows));
        }
    }

    /**
     * Shows the share dialog only when it can share link content; the title and description are
     * left empty.
     */
    public void shareFacebook() {
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle("")
                    .setContentDescription("")
                    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.garsavex.solitaire98"))
                    .build();

            shareDialog.show(linkContent);
        }
    }

    /**
     * Combines scoring mode and draw count into one of four names, for example Vegas with
     * three-card draw gives "Game_vegas3".
     */
    public String getAnalyticsGameName() {
        return (gameManager.getVegas() ? (gameManager.getNbCardsType() == 1 ? "Game_vegas1" : "Game_vegas3") : (gameManager.getNbCardsType() == 1 ? "Game_normal1" : "Game_normal3"));
    }

    /**
     * The placement view is null when no banner has loaded; either way an ad_displayed event
     * records the placement and whether it was shown. A loaded banner is attached bottom-centred
     * in the top or bottom frame.
     */
    private void addBanner(boolean isUp) {
        FrameLayout mainLayout;
        if (isUp) {
            mainLayout = (FrameLayout) findViewById(R.id.banner_up_area);
        } else {
            mainLayout = (FrameLayout) findViewById(R.id.banner_down_area);
        }
        int placement;
        if (isUp) {
            placement = ((SolitaireApplication) getApplicationContext()).getPlacementID(AdsManager.PlacementId.UP_BANNER);
        } else {
            placement = ((SolitaireApplication) getApplicationContext()).getPlacementID(AdsManager.PlacementId.DOWN_BANNER);
        }
        View placementView = AATKit.getPlacementView(placement);

        if (placementView != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("placement", isUp ? "game_up_banner" : "game_down_banner");
            params.put("displayed", "true");
            FlurryManager.logEvent("ad_displayed", params, false);
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("placement", isUp ? "game_up_banner" : "game_down_banner");
            params.put("displayed", "false");
            FlurryManager.logEvent("ad_displayed", params, false);
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        if (placementView != null) {
            mainLayout.addView(placementView, layoutParams);
        }
    }

    /**
     * Detaches the banner from whatever parent holds it, so the next addBanner can attach it
     * again.
     */
    private void removeBanner(boolean isUp) {
        View placementView;
        if (isUp) {
            placementView = AATKit.getPlacementView(((SolitaireApplication) getApplicationContext()).getPlacementID(AdsManager.PlacementId.UP_BANNER));
        } else {
            placementView = AATKit.getPlacementView(((SolitaireApplication) getApplicationContext()).getPlacementID(AdsManager.PlacementId.DOWN_BANNER));
        }
        if (placementView != null && placementView.getParent() != null) {
            ViewGroup parent = (ViewGroup) placementView.getParent();
            parent.removeView(placementView);
        }
    }

    /**
     * Lets other code mark that an ad was opened, so the next onResume shows no GAME_START ad.
     */
    public void setComesFromAd() {
        comesFromAd = true;
    }

    /**
     * Turns off both enabled and clickable on each bottom button; null checks let it run when a
     * button cannot be found.
     */
    public void disableGameButtons() {
        LinearLayout hintButton = ((LinearLayout) findViewById(R.id.ingame_button_hint));
        LinearLayout undoButton = ((LinearLayout) findViewById(R.id.ingame_button_undo));
        LinearLayout againButton = ((LinearLayout) findViewById(R.id.ingame_button_restart));
        LinearLayout newButton = ((LinearLayout) findViewById(R.id.ingame_button_new_game));

        if (hintButton != null) {
            hintButton.setEnabled(false);
            hintButton.setClickable(false);
        }
        if (undoButton != null) {
            undoButton.setEnabled(false);
            undoButton.setClickable(false);
        }
        if (againButton != null) {
            againButton.setEnabled(false);
            againButton.setClickable(false);
        }
        if (newButton != null) {
            newButton.setEnabled(false);
            newButton.setClickable(false);
        }
    }

    /**
     * Reverses disableGameButtons by turning both enabled and clickable back on.
     */
    public void enableGameButtons() {
        LinearLayout hintButton = ((LinearLayout) findViewById(R.id.ingame_button_hint));
        LinearLayout undoButton = ((LinearLayout) findViewById(R.id.ingame_button_undo));
        LinearLayout againButton = ((LinearLayout) findViewById(R.id.ingame_button_restart));
        LinearLayout newButton = ((LinearLayout) findViewById(R.id.ingame_button_new_game));

        if (hintButton != null) {
            hintButton.setEnabled(true);
            hintButton.setClickable(true);
        }
        if (undoButton != null) {
            undoButton.setEnabled(true);
            undoButton.setClickable(true);
        }
        if (againButton != null) {
            againButton.setEnabled(true);
            againButton.setClickable(true);
        }
        if (newButton != null) {
            newButton.setEnabled(true);
            newButton.setClickable(true);
        }
    }
}
