/*
 * Shows a full-screen interstitial ad: an image or video, the app icon, title, star rating and
 * review count, plus a close button that stays locked while a countdown runs. onCreate reads the
 * intent extras, inflates the layout, creates a shake detector when an accelerometer exists, and
 * takes GPCPKit.shared as the listener. onResume picks which element to show, then either slides
 * the layout up and starts a 5030 ms countdown or reports the show at once and starts a 7030 ms
 * countdown. Across recreation the element passes through a static field, while the video position
 * and remaining close delay go through the Bundle.
 */
package com.garsavex.gpcpkit;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.HashMap;

public class GPCPAdCustomActivity extends AppCompatActivity implements ShakeDetector.OnShakeListener {
    /**
     * Holds the element from onSaveInstanceState until onRestoreInstanceState, because the element
     * is never put in the Bundle; being static it is shared by every instance.
     */
    private static PlacementElementInterstitial savedElement;
    /**
     * The last path given to showVideo; static, so shared by every instance.
     */
    private static String videoPath;
    /**
     * True only when the extras carry a "type" other than "app_page"; stays false when there are
     * no extras or no "type" key, and restore forces it false.
     */
    private boolean animateEntry;
    // Set once the entry runs: later resumes, and a restored activity, keep the shown element and
    // its countdown.
    private boolean entryShown;
    /**
     * Chooses the app-page layout, makes both root layouts fill the parent, and turns off the
     * entry animation in onResume.
     */
    private boolean appPage;
    private TextView closeCountdownText;
    /**
     * -1 until the first countdown tick, then the milliseconds left at the most recent visible
     * tick; this is what is saved under "close".
     */
    private long closeDelay = -1;
    private CountDownTimer closeCountdown;
    /**
     * Starts true, so the close button works until the first countdown locks it.
     */
    private boolean closeEnabled = true;
    private ImageView closeIcon;
    private RelativeLayout closeLayout;
    private Button downloadButton;
    private RelativeLayout globalLayout;
    private LinearLayout subGlobalLayout;
    private ShakeDetector shakeDetector;
    /**
     * -1 means play the video from the start; after a restore it holds the saved position in ms.
     */
    private int seekPosition = -1;
    private VideoView videoView;
    private ImageView adImage;
    private PlacementElementInterstitial element;
    private PlacementListener elementListener;
    private ImageView iconImage;
    private TextView titleView;
    private TextView reviewsView;
    private ImageView firstStar, secondStar, thirdStar, fourthStar, fifthStar;

    /**
     * Must run after appPage is set, since that flag picks the layout; every view field used by
     * showElement, setFile and the countdown is bound here.
     */
    private void initViews() {
        if (appPage)
            setContentView(R.layout.adcustomview_apppage);
        else
            setContentView(R.layout.adcustomview);
        globalLayout = (RelativeLayout) findViewById(R.id.gpcpkit_custom_adview_global_layout);
        subGlobalLayout = (LinearLayout) findViewById(R.id.gpcpkit_custom_adview_subglobal_layout);
        adImage = (ImageView) findViewById(R.id.gpcpkit_custom_adview_image);
        videoView = (VideoView) findViewById(R.id.gpcpkit_custom_adview_video);
        closeLayout = (RelativeLayout) findViewById(R.id.gpcpkit_custom_adview_close_layout);
        closeCountdownText = (TextView) findViewById(R.id.gpcpkit_custom_adview_close_countdown_text);
        closeIcon = (ImageView) findViewById(R.id.gpcpkit_custom_adview_close_icon);
        iconImage = (ImageView) findViewById(R.id.gpcpkit_custom_adview_icon);
        downloadButton = (Button) findViewById(R.id.gpcpkit_custom_adview_download_button);
        AppCompatTextView newGameBy = (AppCompatTextView) findViewById(R.id.gpcpkit_custom_adview_new_game_by);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "monsterrat_bold.ttf");
        newGameBy.setTypeface(typeface);
        titleView = (TextView) findViewById(R.id.gpcpkit_custom_adview_title);
        reviewsView = (TextView) findViewById(R.id.gpcpkit_custom_adview_reviews);
        firstStar = (ImageView) findViewById(R.id.gpcpkit_custom_adview_star1);
        secondStar = (ImageView) findViewById(R.id.gpcpkit_custom_adview_star2);
        thirdStar = (ImageView) findViewById(R.id.gpcpkit_custom_adview_star3);
        fourthStar = (ImageView) findViewById(R.id.gpcpkit_custom_adview_star4);
        fifthStar = (ImageView) findViewById(R.id.gpcpkit_custom_adview_star5);

        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while the countdown runs; the listener hears of the close
                // before the activity finishes.
                if (closeEnabled) {
                    elementListener.didCloseElement(element);
                    finish();
                }
            }
        });
        if (appPage) {
            // The app-page layout is forced to fill the whole screen regardless of its XML sizes.
            globalLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            subGlobalLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Each call starts a new timer and disables closing until it ends; destroy cancels the last
     * one. The label shows whole seconds minus one: 7030 ms shows 6, 5, 4, 3, 2, 1, and at about
     * 1030 ms left 1 - 1 = 0 ends the countdown about a second early. The extra 30 ms lets the
     * first tick land just above a whole second.
     */
    private void startCountdown(long millisInFuture) {
        hideCloseIcon();
        closeCountdown = new CountDownTimer(millisInFuture, 1000) {
            public void onTick(long millisUntilFinished) {
                // Only ticks whose shown value stays above zero update closeDelay, so a saved
                // delay is never below about 2000 ms once a tick has run.
                if (millisUntilFinished / 1000 - 1 > 0) {
                    closeDelay = millisUntilFinished;
                    closeCountdownText.setText(Long.toString(millisUntilFinished / 1000 - 1));
                } else
                    onFinish();
            }

            public void onFinish() {
                closeCountdownText.setText("0");
                showCloseIcon();
            }
        }.start();
    }

    private void showImage(Bitmap bm) {
        adImage.setImageBitmap(bm);
        adImage.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.GONE);
    }

    private void showVideo(String path) {
        MediaController mediaController = new MediaController(GPCPAdCustomActivity.this);
        // The controller is hidden, so the user gets no playback controls.
        mediaController.setVisibility(View.GONE);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        adImage.setVisibility(View.GONE);
        videoView.setVideoPath(path);
        videoPath = path;
        final MediaPlayer.OnSeekCompleteListener seekListener = new MediaPlayer.OnSeekCompleteListener() {

            @Override
            public void onSeekComplete(MediaPlayer mp) {
                SystemClock.sleep(50);
                videoView.start();
            }
        };
        // Playback waits for preparation. With a restored position it seeks first and starts from
        // the seek-complete callback, after a 50 ms sleep on that callback's thread; otherwise it
        // starts at once.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                if (seekPosition != -1) {
                    mp.seekTo(seekPosition);
                    mp.setOnSeekCompleteListener(seekListener);
                } else
                    videoView.start();
            }
        });
    }

    /**
     * Returns false when there is no element or the media map is null; onResume ignores the
     * result.
     */
    private boolean showElement(int orientation) {
        return element != null && bindElement(orientation, FileManager.buildInterstitialMediaMap(element, orientation));
    }

    private boolean bindElement(int orientation, HashMap<String, Object> files) {
        if (files == null)
            return false;
        // An image wins over a video when both keys are present, and a key mapped to null leaves
        // the current media in place.
        if (files.containsKey("image")) {
            Bitmap bm = (Bitmap) files.get("image");
            if (bm != null) {
                showImage(bm);
            }
        } else if (files.containsKey("video")) {
            String path = (String) files.get("video");
            if (path != null) {
                showVideo(path);
            }
        }

        if (files.containsKey("icon")) {
            Bitmap bm = (Bitmap) files.get("icon");
            if (bm != null) {
                showIcon(bm);
            }
        }
        if (files.containsKey("object")) {
            // The title, stars and reviews are filled only when "object" holds an Ad; any other
            // value is skipped.
            if (files.get("object") instanceof Ad) {
                Ad ad = (Ad) files.get("object");
                titleView.setText(ad.getTitle());
                setStars(ad.getRating());
                reviewsView.setText(ad.getRatingCount() + "");
            }
        }
        // True as soon as the map exists, even if nothing in it could be bound.
        return true;
    }

    private void startEntryAnimation() {
        GPCPLogs.log("Should have an animation");
        // The height is zero until layout, so the animation is set up on the first global layout
        // pass, and the listener removes itself so it runs only once.
        globalLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    globalLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this); // API 16 method
                } else
                    globalLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this); // API 15 method
                int height = globalLayout.getHeight();
                // Places the layout one full height below its place, then animates it back to 0
                // over 650 ms. For example, a 1920 px layout starts at translationY 1920.
                globalLayout.setTranslationY(height);
                GPCPLogs.log("preparing translation from " + height + " to 0");
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(globalLayout, "translationY", height, 0.0F);
                objectAnimator.setDuration(650L);
                objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                objectAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        globalLayout.setTranslationY(0);
                        GPCPLogs.log("ends animation");
                        elementListener.didShowElement(element);
                        startCountdown(5030);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        GPCPLogs.log("starts animation");
                    }
                });
                objectAnimator.start();
            }
        });
    }

    private void showIcon(Bitmap bm) {
        iconImage.setImageBitmap(bm);
    }

    /**
     * Locks closing and shows the countdown text in place of the close icon; showCloseIcon
     * reverses all three changes.
     */
    private void hideCloseIcon() {
        closeIcon.setVisibility(View.GONE);
        closeCountdownText.setVisibility(View.VISIBLE);
        closeEnabled = false;
    }

    private void showCloseIcon() {
        closeIcon.setVisibility(View.VISIBLE);
        closeCountdownText.setVisibility(View.GONE);
        closeEnabled = true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("type")) {
                // Any other "type" value, including null, means an animated entry.
                if (bundle.getString("type") != null && bundle.getString("type").equals("app_page")) {
                    appPage = true;
                    animateEntry = false;
                } else
                    animateEntry = true;
            }
            if (bundle.containsKey("options")) {
                // The "options" value is applied as the decor view's system UI flags before the
                // layout is inflated.
                setSystemUiVisibilityMode(bundle.getInt("options"));
            }
        }
        initViews();
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer no detector exists, and onPause and onResume skip it.
        if (accelerometer != null)
            shakeDetector = new ShakeDetector(this);
        elementListener = GPCPKit.shared;
    }

    @Override
    protected void onDestroy() {
        if (closeCountdown != null) {
            // Stopping the timer keeps its callbacks from touching the views of a destroyed
            // activity.
            closeCountdown.cancel();
        }
        if (videoView != null) {
            // Playback is stopped and the view dropped so no media keeps running after destroy.
            videoView.pause();
            videoView.suspend();
            videoView.stopPlayback();
            videoView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (shakeDetector != null)
            shakeDetector.unregister();
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The element is kept in a static field between onSaveInstanceState and here, and
        // cleared after use so a later launch does not pick it up. This runs before onResume, so
        // onResume then takes the showElement branch.
        element = savedElement;
        savedElement = null;
        // The playback position in ms, used by showVideo's prepared callback to seek before
        // starting.
        seekPosition = savedInstanceState.getInt("video");
        closeDelay = savedInstanceState.getLong("close");
        animateEntry = false;
        entryShown = true;
        // Resumes the lock with the saved remaining time: a delay of 4030 shows 3, 2, 1 and then
        // unlocks. A saved -1 (no tick yet) gives a non-positive duration, which CountDownTimer
        // finishes at once, unlocking straight away.
        startCountdown(closeDelay);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Source order: a restored element first, then the pending element (consumed and
        // cleared), otherwise the first entry of GPCPKit.getPlacements().
        if (element != null) {
            showElement(getResources().getConfiguration().orientation);
        } else if (GPCPKit.shared.pendingElement != null) {
            setFile(GPCPKit.shared.pendingElement);
            GPCPKit.shared.pendingElement = null;
        } else {
            // Expects the placement list to hold at least one entry.
            setFile(GPCPKit.getPlacements().get(0));
        }
        // Set again on each resume; the click reports whatever element is current at click time,
        // which can be null on the fallback background.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                elementListener.didClickElement(GPCPAdCustomActivity.this, element);
            }
        });
        if (appPage)
            animateEntry = false;
        // The entry runs only on the first resume. The animated path shows a fixed "5" during the
        // slide and reports the show when it ends; the plain path reports it now and locks closing
        // for 7030 ms.
        if (animateEntry && !entryShown) {
            hideCloseIcon();
            closeCountdownText.setText("5");
            startEntryAnimation();
        } else if (!entryShown) {
            elementListener.didShowElement(element);
            startCountdown(7030);
        }
        entryShown = true;
        if (shakeDetector != null)
            shakeDetector.register();
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Kept statically, because the element is not stored in the Bundle.
        savedElement = element;
        // Current playback position in ms, read back in onRestoreInstanceState.
        savedInstanceState.putInt("video", videoView.getCurrentPosition());
        savedInstanceState.putLong("close", closeDelay);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onShake() {
        // Without an element (the fallback background) there is nothing to show.
        if (element == null)
            return;
        // Only the last path segment of the icon URL goes into the dialog, to keep it short.
        final String[] iconUrlParts = element.ad.getIconUrl().toString().split("/");
        String message = "<b>Placement #" + element.id + "</b><br/>" + "<b>Type:</b> " + element.type + "<br/>" + "<b>App: </b>" + element.ad.getStoreId() + "<br/><b>Icon URL:</b> " + iconUrlParts[iconUrlParts.length - 1];
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("GPCPKit DebugShake©");
        // Html.fromHtml turns the bold tags and line breaks into styled text.
        builder.setMessage(Html.fromHtml(message));
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void setFile(GPCPPlacement placement) {
        // Only the first cached element of the placement is shown, and it is assumed to be an
        // interstitial.
        ArrayList<PlacementElement> elements = ElementCache.instance.getElements(placement);
        if (elements != null) {
            this.element = (PlacementElementInterstitial) elements.get(0);
            // Any result that is not a Bitmap is treated as a video path.
            Object file = FileManager.loadInterstitialMedia(this.element, getResources().getConfiguration().orientation);
            if (file instanceof Bitmap) {
                showImage((Bitmap) file);
            } else {
                showVideo((String) file);
            }
            // The icon is loaded from the cached file that FileManager names from the ad's icon
            // URL.
            String iconPath = FileManager.mediaFileName(this.element.ad.iconUrl, FileManager.FileType.ICON);
            iconImage.setImageBitmap(FileManager.loadMediaBitmap(iconPath));
            titleView.setText(this.element.ad.getTitle());
            setStars(this.element.ad.getRating());
            reviewsView.setText(this.element.ad.getRatingCount() + "");
        } else {
            // With no cached elements, element stays null and a static portrait background fills
            // the ad area instead.
            adImage.setImageResource(R.drawable.bg_portrait);
            adImage.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
        }
    }

    public void setFile(PlacementElement pl) {
        // Any element that is not an interstitial is ignored, leaving the current element and
        // views unchanged.
        if (pl instanceof PlacementElementInterstitial) {
            this.element = (PlacementElementInterstitial) pl;
            Object file = FileManager.loadInterstitialMedia(this.element, getResources().getConfiguration().orientation);
            if (file instanceof Bitmap) {
                showImage((Bitmap) file);
            } else {
                showVideo((String) file);
            }
            String iconPath = FileManager.mediaFileName(this.element.ad.iconUrl, FileManager.FileType.ICON);
            iconImage.setImageBitmap(FileManager.loadMediaBitmap(iconPath));
            titleView.setText(this.element.ad.getTitle());
            setStars(this.element.ad.getRating());
            reviewsView.setText(this.element.ad.getRatingCount() + "");
        }
    }

    public void setStars(double rating) {
        // Fills whole stars and at most one half star from the rating; stars it doesn't reach keep
        // their current drawable. For example, 3.7 gives three full stars and a half fourth, and
        // 4.7 gives four full stars and a half fifth.
        if (rating >= 1) {
            firstStar.setImageResource(R.drawable.star_full);
            if (rating >= 2) {
                secondStar.setImageResource(R.drawable.star_full);
                if (rating >= 3) {
                    thirdStar.setImageResource(R.drawable.star_full);
                    if (rating >= 4) {
                        fourthStar.setImageResource(R.drawable.star_full);
                        // The fifth star is full only at exactly 5, so 4.99 shows a half star. A
                        // rating below 0.5 changes nothing.
                        if (rating == 5) {
                            fifthStar.setImageResource(R.drawable.star_full);
                        } else if (rating >= 4.5) {
                            fifthStar.setImageResource(R.drawable.star_half);
                        }
                    } else if (rating >= 3.5) {
                        fourthStar.setImageResource(R.drawable.star_half);
                    }
                } else if (rating >= 2.5) {
                    thirdStar.setImageResource(R.drawable.star_half);
                }
            } else if (rating >= 1.5) {
                secondStar.setImageResource(R.drawable.star_half);
            }
        } else if (rating >= 0.5) {
            firstStar.setImageResource(R.drawable.star_half);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected View setSystemUiVisibilityMode(int modeVisibility) {
        View decorView = getWindow().getDecorView();

        decorView.setSystemUiVisibility(modeVisibility);

        return decorView;
    }
}
