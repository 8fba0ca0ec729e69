/*
 * Shows the end-of-game win dialog: the finished game's time, score and moves beside the best
 * values stored for the same Vegas/one-card mode, with a star on each one that matches or beats
 * its record. The constructor inflates the layout, fills it through init and sends analytics
 * events for appearance and option changes noticed since the last report. Buttons lead to restart,
 * new game, menu or a share; restart and new game run callbacks that the caller installs through
 * the two setters. A cross-promotion slot stays hidden until the application hands back a promo
 * list, and its icon is then downloaded on a background task.
 */
package com.garsavex.solitaire98.popups;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsavex.solitaire98.MainActivity;
import com.garsavex.solitaire98.R;
import com.garsavex.solitaire98.SolitaireApplication;
import com.garsavex.solitaire98.analytics.FlurryManager;
import com.garsavex.solitaire98.appearance.AppearanceProfile;
import com.garsavex.solitaire98.crosspromo.AppData;
import com.garsavex.solitaire98.crosspromo.CrossPromoManager;
import com.garsavex.solitaire98.options.Options;
import com.garsavex.solitaire98.stats.StatsManager;
import com.garsavex.solitaire98.utils.CustomFontsLoader;
import com.garsavex.solitaire98.utils.FlexibleBitmap;
import com.garsavex.solitaire98.utils.Tools;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WonGamePopup extends Popup {

    /**
     * Callbacks run by the restart and new game buttons just before the dialog closes; left null,
     * those buttons only log and dismiss.
     */
    private Runnable restartBehaviour;
    private Runnable newGameBehaviour;

    /**
     * Activity that the menu button finishes; the constructor casts the context, so callers must
     * pass a MainActivity or the cast throws.
     */
    private Activity activityRef;

    /**
     * The popup cannot be cancelled, so it closes only through its own buttons.
     */
    public WonGamePopup(Context context, boolean isVegas, boolean isOneCard, long howLong, int score, int moves, int multiplierIndex) {
        super(context, true);
        setContentView(R.layout.popup_won_game);

        activityRef = (MainActivity)context;

        // Indices below 4 are shifted up by one and larger ones are kept: 0 becomes 1, 3 becomes
        // 4, 4 stays 4 and 5 stays 5.
        init(isVegas, isOneCard,howLong, score, moves, multiplierIndex<4 ? multiplierIndex+1 : multiplierIndex);

        // Flurry logging
        FlurryManager.logEvent("popup_win_display", false);

        // Flurry logging : appearance
        if(!((SolitaireApplication) getContext().getApplicationContext()).getNothingChangedAppearance()) {
            ((SolitaireApplication) getContext().getApplicationContext()).setNothingChangedAppearance(true);
            // Runs only when the application reports an appearance change. Setting the flag back
            // to true stops the same event from being sent on the next win until the flag is
            // cleared again.
            AppearanceProfile appearance = ((SolitaireApplication) getContext().getApplicationContext()).getAppearanceProfile();

            Map<String, String> data = new HashMap<String, String>();
            data.put("card_back", appearance.getCurrentBack());

            FlurryManager.logEvent("appearance_changed", data, false);
        }

        // Flurry logging : options
        if(!((SolitaireApplication) getContext().getApplicationContext()).getNothingChangedOptions() || (((SolitaireApplication)getContext().getApplicationContext()).getPreviousOrientation() != getContext().getResources().getConfiguration().orientation)) {
            // The event is sent when options changed or the screen orientation differs from the
            // one last recorded. Each condition's own state is then reset independently, so the
            // next win reports only new changes.
            if(!((SolitaireApplication) getContext().getApplicationContext()).getNothingChangedOptions())
                ((SolitaireApplication)getContext().getApplicationContext()).setNothingChangedOptions(true);

            // Storing the current orientation means a later win in the same orientation does not
            // trigger the event by itself.
            if((((SolitaireApplication)getContext().getApplicationContext()).getPreviousOrientation() != getContext().getResources().getConfiguration().orientation)) {
                ((SolitaireApplication)getContext().getApplicationContext()).setPreviousOrientation(context.getResources().getConfiguration().orientation);
            }

            Map<String, String> data = new HashMap<String, String>();
            data.put("lefthand_mode",  ""+(!Options.isRightHandedEnabled()));
            // Configuration.orientation value 2 is Android's landscape constant; any other value,
            // including undefined, is reported as portrait.
            data.put("orientation_mode",  context.getResources().getConfiguration().orientation == 2 ? "landscape" : "portrait");

            FlurryManager.logEvent("player_preference_changes", data, false);
        }

        // Together with the empty cancel listener, the back key does nothing here, so the player
        // must choose an action.
        setCancelable(false);
    }

    /**
     * Makes the given view bob: it slides from 0 to 6dp down and back forever, because REVERSE
     * with INFINITE repeat plays each cycle backwards after the forward pass.
     */
    private void animateMultiplier(RelativeLayout multiplier) {

        float distance = Tools.convertDpToPixel(6, getContext());

        PropertyValuesHolder multiplierDown = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, distance);
        ObjectAnimator animMultiplierDown = ObjectAnimator.ofPropertyValuesHolder(multiplier, multiplierDown);
        animMultiplierDown.setInterpolator(new AccelerateDecelerateInterpolator());
        animMultiplierDown.setRepeatCount(ObjectAnimator.INFINITE);
        animMultiplierDown.setRepeatMode(ObjectAnimator.REVERSE);

        // The AnimatorSet duration overrides the child animator's, so each one-way leg lasts 800
        // ms, or 600 ms when Tools.isTabletTen() is true.
        int speed = 800;
        if(Tools.isTabletTen()) {
            speed = 600;
        }

        AnimatorSet setDown = new AnimatorSet();
        setDown.setStartDelay(0);
        setDown.setDuration(speed);
        setDown.play(animMultiplierDown);
        setDown.start();

    }

    /**
     * Binds every view of the layout. Best values come from the per-mode preferences of
     * StatsManager, current values come from the arguments, and all click handlers are wired to
     * the handleClick methods below.
     */
    private void init(boolean isVegas, boolean isOneCard, long howLong, int score, int moves, int power) {
        Typeface font = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.WIN95);
        Typeface bold = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.WIN95);

        StatsManager manager = ((SolitaireApplication) getContext().getApplicationContext()).getStatsManager();

        SharedPreferences prefs = manager.getModeFile(getContext(), isVegas, isOneCard);
        // A mode never won before has no stored keys, so all three bests read as 0.
        long best_time = prefs.getLong(StatsManager.BEST_GAME_TIME_KEY, 0);
        int best_score = prefs.getInt(StatsManager.BEST_SCORE_KEY, 0);
        int best_moves = prefs.getInt(StatsManager.BEST_GAME_MOVES_KEY, 0);

        ((TextView) findViewById(R.id.popup_won_game_time_best)).setText(Tools.formatTime(best_time));
        ((TextView) findViewById(R.id.popup_won_game_score_best)).setText(String.valueOf(best_score));
        ((TextView) findViewById(R.id.popup_won_game_moves_best)).setText(String.valueOf(best_moves));

        ((TextView) findViewById(R.id.popup_generic_title)).setTypeface(bold);

        Log.d("probleme_etoile", "gameTime = " + howLong + ", bestTime = " + best_time);
        Log.d("probleme_etoile", "gameScore = " + score + ", bestScore = " + best_score);
        Log.d("probleme_etoile", "moves = " + moves + ", bestMoves = " + best_moves);

        // Colored star for each value matching or beating the best one
        int starColored = R.drawable.icn_bestscore;

        // Time and moves win a star when lower or equal and score when higher or equal. Example:
        // 95 moves against a best of 100 gets a star, 105 does not. With bests still at 0, only a
        // score of 0 or more qualifies, while time and moves qualify only at 0.
        if(howLong <= best_time)
            ((ImageView) findViewById(R.id.popup_won_game_time_star)).setImageResource(starColored);
        if(score >= best_score)
            ((ImageView) findViewById(R.id.popup_won_game_score_star)).setImageResource(starColored);
        if(moves <= best_moves)
            ((ImageView) findViewById(R.id.popup_won_game_moves_star)).setImageResource(starColored);

        // Set custom fonts
        ((TextView) findViewById(R.id.popup_won_game_time_best)).setTypeface(font);
        ((TextView) findViewById(R.id.popup_won_game_score_best)).setTypeface(font);
        ((TextView) findViewById(R.id.popup_won_game_moves_best)).setTypeface(font);
        ((TextView) findViewById(R.id.popup_won_game_label_challenge)).setTypeface(bold);

        // Set restart button
        ((TextView) findViewById(R.id.popup_won_game_btn_restart_label)).setTypeface(font);
        // Wrapping each button in a listener that calls a private method keeps the logging and
        // callback order in one place per action.
        findViewById(R.id.popup_won_game_btn_restart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClickRestart();
            }
        });

        // Replace values
        ((TextView) findViewById(R.id.popup_won_game_time_value)).setText(Tools.formatTime(howLong));
        ((TextView) findViewById(R.id.popup_won_game_score_value)).setText(String.valueOf(score));
        ((TextView) findViewById(R.id.popup_won_game_moves_value)).setText(String.valueOf(moves));

        ((TextView) findViewById(R.id.popup_won_game_time_title)).setTypeface(font);
        ((TextView) findViewById(R.id.popup_won_game_time_value)).setTypeface(font);
        ((TextView) findViewById(R.id.popup_won_game_score_title)).setTypeface(font);
        ((TextView) findViewById(R.id.popup_won_game_score_value)).setTypeface(font);
        ((TextView) findViewById(R.id.popup_won_game_moves_title)).setTypeface(font);
        ((TextView) findViewById(R.id.popup_won_game_moves_value)).setTypeface(font);

        ((TextView) findViewById(R.id.popup_won_game_label_discover)).setTypeface(bold);
        ((TextView) findViewById(R.id.popup_won_game_label_discover)).setTextColor(ContextCompat.getColor(context, R.color.darkGrayLabel));
        ((TextView) findViewById(R.id.popup_won_game_label_crosspromo)).setTypeface(bold);

        ((Button) findViewById(R.id.popup_won_game_btn_menu)).setTypeface(font);
        ((TextView) findViewById(R.id.popup_won_game_btn_newgame_label)).setTypeface(font);

        ((Button) findViewById(R.id.popup_won_game_btn_crosspromo)).setTypeface(font);
        // Finnish and Russian labels get a smaller 10sp text size on the cross-promotion button,
        // setTextSize taking scaled pixels by default.
        if(Tools.getLanguage(getContext()).equals("fi") || Tools.getLanguage(getContext()).equals("ru")) {
            ((Button) findViewById(R.id.popup_won_game_btn_crosspromo)).setTextSize(10);
        }

        // Initialize crosspromo
        ((SolitaireApplication) getContext().getApplicationContext()).setCrossPromoListener(new CrossPromoManager.CrossPromoLoadedListener() {
            @Override
            public void handlePromos(List<AppData> promos) {
                // Registered on the application, so the promo row appears only if and when the
                // application calls this with its loaded list.
                showRandomPromo(promos);
            }
        });

        // Button click listeners
        // Menu / back
        findViewById(R.id.popup_won_game_btn_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClickMenu();
            }
        });

        // Facebook
        findViewById(R.id.popup_won_game_btn_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClickFacebook();
            }
        });

        // New game
        findViewById(R.id.popup_won_game_btn_newgame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClickNewGame();
            }
        });

        // Cancel
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        // measure the "menu" button once it is laid out
        Button menuBtn = (Button) findViewById(R.id.popup_won_game_btn_menu);
        ViewTreeObserver vto = menuBtn.getViewTreeObserver();
        // Measured sizes are zero until the first layout pass, so they are read from a one-shot
        // global layout listener instead of directly here.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Button menuBtn = (Button) findViewById(R.id.popup_won_game_btn_menu);

                if (menuBtn != null) {
                    // The listener removes itself on its first call so it runs once. Devices below
                    // API 16 only have the older removeGlobalOnLayoutListener name, because
                    // removeOnGlobalLayoutListener arrived with Jelly Bean.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        menuBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    else
                        menuBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // At this point the button has been laid out, so these are its real pixel
                    // dimensions.
                    int width = menuBtn.getMeasuredWidth();
                    int height = menuBtn.getMeasuredHeight();
                }
            }
        });

        // measure the restart button once it is laid out (tablets only)

        if(Tools.isTablet()) {
            // Only tablets register this second one-shot listener, which reads the restart
            // button's measured size after layout in the same way.
            LinearLayout restartButton = (LinearLayout) findViewById(R.id.popup_won_game_btn_restart);
            ViewTreeObserver vto2 = restartButton.getViewTreeObserver();
            vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    LinearLayout restartButton = (LinearLayout) findViewById(R.id.popup_won_game_btn_restart);

                    if (restartButton != null) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                            restartButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        else
                            restartButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        int width = restartButton.getMeasuredWidth();
                        int height = restartButton.getMeasuredHeight();
                    }
                }
            });
        }

        MainActivity.isFirstPlay = true;
    }

    /**
     * Fetches a bitmap from a URL off the UI thread and puts it into the given ImageView once
     * done.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Runs on a worker thread and reads only the first URL. Any failure while opening or
         * decoding is logged and yields null, as does a stream that BitmapFactory cannot decode.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mIcon11;
        }

        /**
         * Back on the UI thread, the image is scaled to a fixed 40dp square; a null bitmap or view
         * leaves the placeholder untouched.
         */
        protected void onPostExecute(Bitmap result) {
            int forcedSize = (int) Tools.convertDpToPixel(40, getContext());

            if (bmImage != null && result != null)
                bmImage.setImageBitmap(Tools.getResizedBitmap(result, forcedSize, forcedSize));
        }
    }

    private void showRandomPromo(List<AppData> promos) {
        // Math.random() is in [0, 1), so flooring its product with the size gives an index from 0
        // to size-1; with 3 promos, 0.7 gives 2.1, which floors to 2. The list must hold at least
        // one entry.
        final AppData promo = promos.get( (int) Math.floor( Math.random() * promos.size() ) );

        // Toggle display
        findViewById(R.id.popup_won_game_icon_crosspromo).setVisibility(View.VISIBLE);
        findViewById(R.id.popup_won_game_label_crosspromo).setVisibility(View.VISIBLE);
        findViewById(R.id.popup_won_game_btn_crosspromo).setVisibility(View.VISIBLE);

        // Add app data
        ((TextView) findViewById(R.id.popup_won_game_label_crosspromo)).setText(promo.getName());
        // The icon view is shown before its image arrives, so it keeps whatever the layout holds
        // until the download completes.
        new DownloadImageTask((ImageView) findViewById(R.id.popup_won_game_icon_crosspromo)).execute(promo.getIconURL());

        // Redirect to the appropriate application
        findViewById(R.id.popup_won_game_btn_crosspromo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promo.onClick(getContext());
            }
        });
    }

    /**
     * Builds a pressed/focused/default background for a button sized width by height from the
     * share button images, each wrapped in a FlexibleBitmap with a 4dp to 28dp rectangle.
     */
    private void setRepeatBtnBackground(View target, int width, int height) {
        // A zero dimension means the target has not been laid out yet, so no bitmap is built.
        if (width == 0 || height == 0)
            return;

        Bitmap squareBtn;
        FlexibleBitmap squareBtnFlex;
        Bitmap trueBack;

        squareBtn = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.btn_share);
        // The rectangle is given in dp converted to pixels, so it scales with screen density like
        // the source resource.
        squareBtnFlex = new FlexibleBitmap(squareBtn, new Rect((int) Tools.convertDpToPixel(4, getContext()), (int) Tools.convertDpToPixel(4, getContext()), (int) Tools.convertDpToPixel(28, getContext()), (int) Tools.convertDpToPixel(28, getContext())), false);
        trueBack = squareBtnFlex.get(width, height);

        Bitmap squareBtnHover;
        FlexibleBitmap squareBtnHoverFlex;
        Bitmap trueBackHover;

        squareBtnHover = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.btn_share_hover);
        squareBtnHoverFlex = new FlexibleBitmap(squareBtnHover, new Rect((int) Tools.convertDpToPixel(4, getContext()), (int) Tools.convertDpToPixel(4, getContext()), (int) Tools.convertDpToPixel(28, getContext()), (int) Tools.convertDpToPixel(28, getContext())), false);
        trueBackHover = squareBtnHoverFlex.get(width, height);

        StateListDrawable res = new StateListDrawable();
        // StateListDrawable uses the first state set that matches. Pressed and focused both take
        // the hover image, and the empty set added last serves as the default for every other
        // state.
        res.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(trueBackHover));
        res.addState(new int[]{android.R.attr.state_focused}, new BitmapDrawable(trueBackHover));
        res.addState(new int[]{}, new BitmapDrawable(trueBack));

        target.setBackgroundDrawable(res);
    }

    /**
     * Waits for the popup's first layout pass, then sets the root layout's background from
     * bg_popup_2 through a FlexibleBitmap. The bitmap uses the root's width and the inner linear
     * layout's height.
     */
    private void setRepeatedBackground() {

        // First of all, let's get the popup's dimensions
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.popup_won_game_layout);
        ViewTreeObserver vto = layout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                RelativeLayout layout = (RelativeLayout) findViewById(R.id.popup_won_game_layout);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                else
                    layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                Bitmap popupBg = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.bg_popup_2);
                FlexibleBitmap flex = new FlexibleBitmap(popupBg, new Rect((int) Tools.convertDpToPixel(18, getContext()), (int) Tools.convertDpToPixel(22, getContext()), (int) Tools.convertDpToPixel(270, getContext()), (int) Tools.convertDpToPixel(128, getContext())), false);

                LinearLayout linear = (LinearLayout)findViewById(R.id.popup_won_game_linear);

                // setBackground exists from API 16; older devices go through
                // setBackgroundDrawable. Both paths skip the update while the root still has a
                // zero size.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (layout.getWidth() > 0 && layout.getHeight() > 0)
                        layout.setBackground(new BitmapDrawable(getContext().getResources(), flex.get(layout.getWidth(), linear.getHeight())));
                }
                else {
                    if(layout.getWidth() > 0 && layout.getHeight() > 0)
                        layout.setBackgroundDrawable(new BitmapDrawable(getContext().getResources(), flex.get(layout.getWidth(), linear.getHeight())));
                }
            }
        });
    }

    /**
     * Logs the action, closes the dialog and then finishes the hosting activity. A failure to
     * finish is logged rather than thrown, so the dialog is already gone either way.
     */
    private void handleClickMenu() {
        // Flurry logging
        Map<String, String> data = new HashMap<String, String>();
        data.put("action", "menu");
        FlurryManager.logEvent("popup_win_click", data, false);

        // Dismissing first takes the dialog off the window before its activity is finished.
        dismiss();

        try {
            activityRef.finish();
        } catch(Exception e) {
            Log.e("important", "Could not quit game's activity from popup's menu button", e);
        }
    }

    /**
     * Must be set before the player taps restart; the runnable executes on the UI thread inside
     * the click handler.
     */
    public void setRestartBehaviour(Runnable behaviour) {
        this.restartBehaviour = behaviour;
    }

    public void setNewGameBehaviour(Runnable behaviour) {
        this.newGameBehaviour = behaviour;
    }

    /**
     * Delegates sharing to the activity and leaves the popup open.
     */
    private void handleClickFacebook() {
        ((MainActivity)context).shareFacebook();
    }

    private void handleClickRestart() {
        // Flurry logging
        Map<String, String> data = new HashMap<String, String>();
        data.put("action", "restart");
        FlurryManager.logEvent("popup_win_click", data, false);

        // The callback runs before dismiss, so it still sees the popup showing.
        if(restartBehaviour != null)
            restartBehaviour.run();

        dismiss();
    }

    private void handleClickNewGame() {
        // Flurry logging
        Map<String, String> data = new HashMap<String, String>();
        data.put("action", "new_game");
        FlurryManager.logEvent("popup_win_click", data, false);

        // Same order as restart: log, run the optional callback, then close.
        if(newGameBehaviour != null)
            newGameBehaviour.run();

        dismiss();
    }
}
