package com.garsavex.solitaire98.game;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsavex.solitaire98.MainActivity;
import com.garsavex.solitaire98.R;
import com.garsavex.solitaire98.SolitaireApplication;
import com.garsavex.solitaire98.analytics.FlurryManager;
import com.garsavex.solitaire98.utils.CustomFontsLoader;
import com.garsavex.solitaire98.utils.SoundManager;
import com.garsavex.solitaire98.utils.Tools;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * End-of-game animation. Cards leave the foundations one at a time, fall with gravity and bounce,
 * and are drawn into an off-screen bitmap that is copied to an ImageView.
 */
public class WonAnimation {

    private Context context;
    private Activity activity;
    private Handler handler;

    /** DoubleBuffering stuff */
    private Runnable refresh;
    private ImageView surface;
    private Bitmap buffer;
    private Canvas canvas;

    private Timer timer;
    /**
     * Frames between card releases. The frame timer ticks every 16 ms, so one card leaves about
     * every 0.96 s.
     */
    static final int step = 60;
    private long frames;
    /**
     * Counts the cards still on screen. The animation ends when it reaches 0, either after all 52
     * leave the screen or when the user skips.
     */
    private int toBeFinished;
    private volatile boolean endedManually = false;

    private float ratio;

    private AnimatedCard cards[];
    private Point stackPoints[];

    //speeds and impulses
    private float minXSpeed = 1;
    private float maxXSpeed = 6;
    private float minYSpeed = 1;
    private float maxYSpeed = 3;
    /**
     * On each bounce a card keeps a random 60 to 80 percent of its vertical speed.
     */
    private float minRebond = 0.6f;
    private float maxRebond = 0.8f;
    private float gravity = 0.5f; //acceleration of gravity for the fall.
    /**
     * After a bounce speedY is negative (upward). A sound plays only when it is below this, so
     * weak final bounces stay silent.
     */
    private int minSpeedForSound = -2; // bounces faster than this play a sound

    //Limits
    private int cardW;
    private int cardH;
    private int limitX;
    private int limitY;

    //sounds
    private SoundManager sounds;

    //callback at the end
    private Runnable endListener;

    public WonAnimation(Context context, Stack usableStack, boolean leftHand, Runnable callback) {

        this.context = context;
        // Slot i*13+c holds card c of pile i. This assumes a won game, with 13 cards on each of
        // the four piles. An empty slot throws in onEveryFrame.
        cards = new AnimatedCard[52]; //we need the 52 types of cards
        stackPoints = new Point[4];
        endListener = callback;

        frames = 0;
        toBeFinished = 52; // if this is 0 it ends
        activity = (Activity) context;
        // Pixels per dp. All speeds are in dp per frame and are scaled here, so the motion looks
        // alike across screen densities.
        ratio = Tools.convertDpToPixel(1, context); // device ratio

        handler = new Handler();

        //We apply the ratio to the speeds
        gravity *= ratio;
        minXSpeed *= ratio;
        maxXSpeed *= ratio;
        minYSpeed *= ratio;
        maxYSpeed *= ratio;
        minSpeedForSound = (int)(minSpeedForSound*ratio);

        StackSpot[] spots = usableStack.getSpots();

        ViewGroup activity_layout = (ViewGroup) ((Activity) context).getWindow().getDecorView();
        RelativeLayout activity_main_layout = (RelativeLayout) activity_layout.findViewById(R.id.activity_main_layout);

        final LayoutInflater inflater = LayoutInflater.from(context);

        //load the animation layout
        inflater.inflate(R.layout.animation_won_game,activity_main_layout,true);



        //get screen measurements
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        // getRealSize includes system bars, so the buffer and limits cover the full screen on API
        // 17 and above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(screenSize);
        }else{
            display.getSize(screenSize);
        }

        //card sizes
        cardW = spots[1].get(0).getView().getWidth();
        cardH = spots[1].get(0).getView().getHeight();

        //limits
        limitX = screenSize.x;
        // A card stops falling when its top reaches this y, so it bounces with its bottom edge
        // about 2 dp past the screen bottom.
        limitY = screenSize.y - cardH +  (int)Tools.convertDpToPixel(2,context); //with margin

        //left or right
        int direction = 1;
        if(leftHand) direction = -1;


        //initial stack positions
        Point stackPos[] = ((MainActivity) context).getGameManager().getIgpo().getStackPoints();

        for (int i = 0; i < spots.length; i++) {

            for (int c = 0; c < spots[i].size(); c++) {

                if (c == 0) {

                    int[] npos = {0, 0};
                    spots[i].get(c).getView().getLocationOnScreen(npos);
                    // Each pile's start point takes x from the stored stack points and y from the
                    // bottom card's actual on-screen position.
                    stackPoints[i] = new Point(stackPos[i].x, npos[1]);

                }

                AnimatedCard card = new AnimatedCard(spots[i].get(c), stackPoints[i]);

                //data
                float xspeed = direction * (float) (Math.random() * (maxXSpeed - minXSpeed) + minXSpeed);
                
                // Portrait flips the base direction for about 15 percent of cards, and landscape
                // for about 85 percent.
                if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (Math.random() <= 0.15f) {
                        Log.d("animation_won","to the left");
                        xspeed *= -1;
                    }
                }else{
                    if (Math.random() <= 0.85f) {
                        Log.d("animation_won","to the left");
                        xspeed *= -1;
                    }
                }

                // A negative y speed means the card first moves upward.
                float yspeed = -1 * (float) (Math.random() * (maxYSpeed - minYSpeed) + minYSpeed);
                card.setInitialSpeed(xspeed, yspeed);

                cards[i * 13 + c] = card;

            }
        }

        timer = new Timer();

        ///// adds two listeners to the both buttons /////

        // skip
        RelativeLayout skipButton = (RelativeLayout) ((Activity) context).findViewById(R.id.won_game_button_skip);
        TextView skipText = (TextView)((Activity) context).findViewById(R.id.skip_tv);
        skipText.setTypeface(CustomFontsLoader.getTypeFace(context, CustomFontsLoader.CustomFont.WIN95));
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //log end_game event
                Map<String, String> params = new HashMap<String, String>();
                params.put("end", "skip");
                FlurryManager.logEvent("game_end_animation_end", params, false);

                // Setting toBeFinished to 0 makes the next frame call end(). endedManually stops
                // the "auto" end event from being logged as well.
                endedManually = true;
                toBeFinished = 0;

            }
        });
        // skip forever
        RelativeLayout skipForeverButton = (RelativeLayout) ((Activity) context).findViewById(R.id.won_game_button_skip_forever);
        TextView skipForeverText = (TextView)((Activity) context).findViewById(R.id.dontShowAgain_tv);
        skipForeverText.setTypeface(CustomFontsLoader.getTypeFace(context, CustomFontsLoader.CustomFont.WIN95));
        skipForeverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                stopForever();

            }
        });

        // double Buffering
        surface = (ImageView) ((Activity) context).findViewById(R.id.won_game_surface);
        surface.setBackgroundColor(Color.TRANSPARENT);
        // The buffer is never cleared, so each card leaves a trail of its earlier positions.
        buffer = Bitmap.createBitmap(screenSize.x, screenSize.y, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(buffer);
        refresh = new Runnable() {
            @Override
            public void run() {
                // Read once, as end() on the timer thread may clear them meanwhile.
                ImageView shown = surface;
                Bitmap drawn = buffer;
                if(shown != null && drawn != null){
                        shown.setImageBitmap(drawn);
                }
            }
        };

        ((MainActivity)context).disableGameButtons();

        //fire start
        activateTimer();

        //sounds
        sounds = ((SolitaireApplication)context.getApplicationContext()).getSoundManager();

        //log event
        FlurryManager.logEvent("game_end_animation_start", false);

    }

    public void pauseTimer() {
        timer.cancel();
        timer.purge();
        timer = null;
    }

    /**
     * Starts the Animation timer.
     * One runs the animation itself
     * The other posts the refresh of the buffer.
     */
    public void activateTimer() {

        // Two tasks share one Timer: physics every 16 ms, and a UI-thread copy of the buffer every
        // step/6 = 10 ms. A timer not yet paused is stopped first.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                onEveryFrame();
            }

        }, 0, 16);

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(handler != null){
                    handler.post(refresh);
                }
            }
        },0,step/6);

    }

    // releases one card every step frames and moves the falling ones
    private void onEveryFrame() {

        // Runs on the Timer thread, not the UI thread. Only the buffer drawing happens here, and
        // the view update is posted through the handler.
        // endedManually also ends it, as a skip's 0 can be lost to this thread's decrement.
        if (toBeFinished <= 0 || endedManually) {
            end();
        } else {

            // Releases a card at frames 0, 60, ..., 3060, which is 52 releases in all.
            if (frames % step == 0 && frames <= (51 * step)) { //each step frames we got one
                cards[getCardID(frames)].animating = true;
            }

            // The interface is locked on each of the first five frames.
            if (frames < 5)      //we disable the interface
                ((MainActivity) activity).lockInterface();

            frames++;

            //Card fall part

            for (int i = 0; i < cards.length; i++) { //for each card
                if (cards[i].animating) { //only if animating

                    //fall gives off false if it has fallen out of the screen
                    boolean skip = cards[i].fall();
                    // fall() returns false once the card has left the screen and its bitmap is
                    // gone, so it is not drawn.
                    if(skip){
                        canvas.drawBitmap(cards[i].view,cards[i].x,cards[i].y,null);
                    }
                }

            }

        }

    }

    /**
     * FrameID -> CardID
     * Frame 3060 maps to card 0; other frames step through the cards
     * 13 at a time, modulo 51, counted down from 51.
     *
     * @param frameID
     */
    private int getCardID(long frameID) {

        // Frame 3060 would give 51 from the formula, which was already released at frame 0. The
        // pile-0 card is returned instead.
        if (frameID == 3060)
            return 0;
        else {

            // The order is taken modulo 51 with integer division. Frame 0 gives 51, frame 60 gives
            // 38, 120 gives 25, 180 gives 12, and 240 gives 50. The top card of piles 3, 2, 1 and
            // 0 leave in turn, then the next layer.
            return (int) (51 - 13 * frameID / 60 % 51);

        }

    }

    private void end() {

        // Stops further frames. Because toBeFinished stays at or below 0, any frame that still
        // runs would only call end() again.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        cards = null;
        stackPoints = null;

        canvas = null;
        surface = null;
        buffer = null;
        sounds = null;
        refresh = null;

        if(handler == null) handler = new Handler();

        //remove the animation layout
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(handler == null) handler = new Handler();
                // View removal and the callback run on the UI thread. After this the instance
                // cannot be restarted, because activity and handler are null.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        RelativeLayout activity_main_layout = (RelativeLayout) activity.findViewById(R.id.activity_main_layout);
                        activity_main_layout.removeView(activity.findViewById(R.id.won_game_layout));

                        activity = null;
                        handler = null;

                        if(endListener != null)
                            endListener.run();

                    }
                });

            }
        });

    }


    private void stopForever() {

        //log end_game event
        Map<String, String> params = new HashMap<String, String>();
        params.put("end", "dont_show_again");
        FlurryManager.logEvent("game_end_animation_end", params, false);

        endedManually = true;
        toBeFinished = 0;

        // Stores a flag so the animation can be skipped in later games. commit() writes
        // synchronously on the UI thread.
        SharedPreferences prefs = context.getSharedPreferences("SOLITAIRE_ACTIVITY_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("skipAnimForever", true);
        editor.commit();

    }

    /**
     * An AnimatedCard holds the data needed for every card in the
     * animation, a id, location, and data speeds for that card
     */
    private class AnimatedCard {

        public Bitmap view;
        public int x;
        public int y;
        private String ID;
        private float speedX, speedY;
        private float rebond;

        public boolean animating;

        public AnimatedCard(Card toBeCloned, Point origin) {

            // Value followed by color. It is used only in toString.
            ID = "" + toBeCloned.getValue() + toBeCloned.getColor();
            // A bitmap copy of the card's front is made once, so later frames draw without the
            // original view.
            view = Tools.getBitmapFromView(toBeCloned.getView().getFrontLayout());
            x = origin.x;
            y = origin.y;
            animating = false;
            rebond = (float)(Math.random() * (maxRebond - minRebond) + minRebond);

        }

        public boolean fall() {

            // Gravity is applied before moving, so the first step already slows the upward launch.
            speedY += gravity;

            x += speedX;

            // A card is gone once it is fully past the left edge or has reached the right edge.
            // Only x can end it; y is clamped at the floor.
            if (x >= limitX || x <= -cardW) { //out of the limits
                suicide();
                return false;
            } else {
                y += speedY;
                if(y >= limitY){
                    y = limitY;
                    // Reverses direction and scales by rebond. For example, a speedY of 10 with
                    // rebond 0.7 becomes -7.
                    speedY *= -1*rebond;

                    if(speedY < minSpeedForSound){
                        sounds.playSound(SoundManager.GameSound.JUMP);
                    }

                }

                return true;
            }

        }

        public void setInitialSpeed(float x, float y) {
            speedX = x;
            speedY = y;
        }

        @Override
        public String toString() {
            return ID + " [" + x + "x" + y + "] ; [" + speedX + "x" + speedY + "] " + animating;
        }

        private void suicide(){

            animating = false;
            // Each card leaves exactly once, because animating is cleared here and fall() is
            // called only while it is true.
            toBeFinished--;

            // The bitmap is recycled and dropped, so this card must not be drawn again.
            view.recycle();
            view = null;

            if( !(toBeFinished > 0) ){

                if(!endedManually){
                    //we log the end event
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("end", "auto");
                    FlurryManager.logEvent("game_end_animation_end", params, false);
                }

            }

        }

    }


}
