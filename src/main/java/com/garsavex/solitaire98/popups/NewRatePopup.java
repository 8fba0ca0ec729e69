/*
 * Shows a rating prompt in up to two steps, using the value of type to pick the text and the
 * button handlers. A FIRST popup asks the player a question: Yes opens a follow-up YES popup and
 * No opens a follow-up NO popup. A YES popup offers to open the app's store page and records a
 * completed rating. A NO popup offers to open an email chooser, which records a refusal, or a No
 * button, which records a refusal and closes. The constructors log a display event, prepare()
 * builds the views, and closeBehaviour runs when the popup chain ends by rating, email or closing;
 * the popups that open the next step pass it on without running it.
 */
package com.garsavex.solitaire98.popups;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsavex.solitaire98.R;
import com.garsavex.solitaire98.SolitaireApplication;
import com.garsavex.solitaire98.analytics.FlurryManager;
import com.garsavex.solitaire98.utils.CustomFontsLoader;
import com.garsavex.solitaire98.utils.FlexibleBitmap;
import com.garsavex.solitaire98.utils.Tools;

import java.util.HashMap;
import java.util.Map;

public class NewRatePopup extends Popup {

    /**
     * Kept as well as the inherited context field because actionRate casts it to Activity to start
     * the store screen for a result.
     */
    private Context ctx;

    private TextView title, description, titleTop;
    private Button yesButton, noButton;
    private boolean already_rated;
    /**
     * Optional callback run after the popup chain finishes; it may be null, and each run site
     * checks for that first.
     */
    private Runnable closeBehaviour;

    /**
     * Only read by getOriginString, which turns it into the "from_view" analytics parameter.
     */
    public enum RateOrigin { OPTIONS, APPEARANCE, AUTOMATIC_FIRST, AUTOMATIC };
    private RateOrigin origin;

    /**
     * Values for type: FIRST asks the opening question, YES asks for a store rating, NO offers
     * feedback by email.
     */
    public static final int FIRST = 0;
    public static final int YES = 1;
    public static final int NO = 2;

    /**
     * Request code passed to startActivityForResult when the store page is opened, so the hosting
     * activity can recognise the result.
     */
    public static final int rCode = 1234;

    /**
     * Holds one of FIRST, YES or NO; the title, description and both button handlers branch on it.
     */
    private int type;

    /**
     * Fields are assigned before logging because getOriginString reads origin, and prepare() runs
     * last because it reads type.
     */
    public NewRatePopup(Context context, RateOrigin origin, boolean already_rated, int type) {
        super(context);
        this.ctx = context;
        this.origin = origin;
        this.already_rated = already_rated;
        this.type = type;
        // Logs "popup_rate_ask_display" for FIRST and "popup_rate_like_display" for YES; NO popups
        // log no display event.
        if(this.type != NewRatePopup.NO)
        {
            Map<String, String> mParams = new HashMap<>();
            mParams.put("from_view", getOriginString());
            FlurryManager.logEvent(this.type == NewRatePopup.YES ? "popup_rate_like_display" : "popup_rate_ask_display", mParams, false);
        }
        this.prepare();
    }

    /**
     * Same as the first constructor but also stores closeBehaviour, which actionGoToYes and
     * actionGoToNo use to pass the callback on to the next popup.
     */
    public NewRatePopup(Context context, RateOrigin origin, boolean already_rated, int type,
                        Runnable closeBehaviour) {
        super(context);
        this.ctx = context;
        this.origin = origin;
        this.already_rated = already_rated;
        this.type = type;
        this.closeBehaviour = closeBehaviour;
        if(this.type != NewRatePopup.NO)
        {
            Map<String, String> mParams = new HashMap<>();
            mParams.put("from_view", getOriginString());
            FlurryManager.logEvent(this.type == NewRatePopup.YES ? "popup_rate_like_display" : "popup_rate_ask_display", mParams, false);
        }
        this.prepare();
    }

    /**
     * The view lookups must come after setContentView, and the helper calls must come after the
     * lookups, because the helpers write into title, description and both buttons.
     */
    public void prepare(){

        setContentView(R.layout.popup_rate_new);
        Log.d("popup_rate","popup_rate");
        title = (TextView) findViewById(R.id.popup_rate_new_title);
        description = (TextView) findViewById(R.id.popup_rate_new_description);
        yesButton = (Button) findViewById(R.id.popup_rate_new_btn_yes);
        noButton = (Button) findViewById(R.id.popup_rate_new_btn_no);
        titleTop = (TextView) findViewById(R.id.popup_rate_new_title_top);

        // Runs for the back key and for the close button, which calls cancel(); dismiss() from the
        // button handlers does not trigger it.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                // Logs a "close" action for FIRST and YES only, so a NO popup closes without an
                // analytics event.
                if(type != NewRatePopup.NO)
                {
                    Map<String, String> mParams = new HashMap<>();
                    mParams.put("action", "close");
                    mParams.put("from_view", getOriginString());
                    FlurryManager.logEvent(type == NewRatePopup.YES ? "popup_rate_like_click" : "popup_rate_ask_click", mParams, false);
                }
                // Passes false, so closing the popup this way never records a refused rating.
                actionClose(false);

            }
        });

        chooseDescription();
        handleNoButton();
        chooseTitle();
        handleYesButton();

        // Goes through cancel() rather than dismiss(), so the close button takes the same logging
        // and callback path as the back key.
        findViewById(R.id.popup_rate_new_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });

        // Fetches the same views again into local variables and applies the custom typeface to
        // every text element.
        Typeface typeFace = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.WIN95);

        TextView title = (TextView) findViewById(R.id.popup_rate_new_title);
        title.setTypeface(typeFace);
        titleTop.setTypeface(typeFace);
        TextView description = (TextView) findViewById(R.id.popup_rate_new_description);
        description.setTypeface(typeFace);
        Button yesButton = (Button) findViewById(R.id.popup_rate_new_btn_yes);
        yesButton.setTypeface(typeFace);
        Button noButton = (Button) findViewById(R.id.popup_rate_new_btn_no);
        noButton.setTypeface(typeFace);

    }

    private void setRepeatedBackground(final int src){
        RelativeLayout r = (RelativeLayout) findViewById(R.id.popup_rate_new_layout);
        r.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {

                RelativeLayout r = (RelativeLayout) findViewById(R.id.popup_rate_new_layout);
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                {
                    r.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                else
                {
                    r.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                Bitmap bg = BitmapFactory.decodeResource(getContext().getResources(), src);
                FlexibleBitmap fb = new FlexibleBitmap(bg, new Rect((int) Tools.convertDpToPixel(18.0f, getContext()),
                        (int)Tools.convertDpToPixel(22.0f, getContext()), (int)Tools.convertDpToPixel(270.0f, getContext()), (int)Tools.convertDpToPixel(128.0f, getContext())), false);
                LinearLayout ll = (LinearLayout)findViewById(R.id.popup_rate_new_linear);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    r.setBackground(new BitmapDrawable(getContext().getResources(), fb.get(r.getWidth(), ll.getHeight())));
                }
                else
                {
                    r.setBackgroundDrawable(new BitmapDrawable(getContext().getResources(), fb.get(r.getWidth(), ll.getHeight())));
                }

            }
        });
    }

    /**
     * The handleRefuse argument is true only from the NO popup's No button, the one close path
     * that reports a refusal to the rate algorithm.
     */
    private void actionClose(boolean handleRefuse){
        Log.d("popup_rate","close and handleRefuse = " + handleRefuse);
        if(handleRefuse)((SolitaireApplication)getContext().getApplicationContext()).getRateAlgorithm().handleRefusedRate(getContext());

        // Runs the caller's callback last, after any refusal has been recorded.
        if (this.closeBehaviour != null) {
            this.closeBehaviour.run();
        }
    }

    /**
     * Maps each RateOrigin to its lowercase analytics label, for example AUTOMATIC_FIRST becomes
     * "automatic_first".
     */
    private String getOriginString(){
        String s;
        switch (origin){
            case OPTIONS : s = "options";
                break;
            case AUTOMATIC : s = "automatic";
                break;
            case APPEARANCE : s = "appearance";
                break;
            case AUTOMATIC_FIRST: s = "automatic_first";
                break;
            default : s = "";
                break;
        }
        return s;
    }

    private String getTypeString(){
        String s = null;
        switch (type) {
            case NewRatePopup.NO :
                s = "rate_no";
                break;
            case NewRatePopup.YES :
                s = "rate_yes";
                break;
            case NewRatePopup.FIRST :
                s = "rate_first";
        }
        return s;
    }

    /**
     * FIRST and YES each get their own title, and every other value of type, including NO, falls
     * back to the PopupRateTitleNoNew string.
     */
    private void chooseTitle(){

        if (type == NewRatePopup.FIRST) {
            title.setText(getContext().getString(R.string.PopupRateTitleFirst));
        }
        else if(type == NewRatePopup.YES){
            title.setText(R.string.PopupRateTitleYes);
        }
        else {
            title.setText(getContext().getString(R.string.PopupRateTitleNoNew));
        }
    }

    /**
     * Only YES popups show a description; the others set it to GONE so it takes no space in the
     * layout.
     */
    private void chooseDescription(){
        if (type == NewRatePopup.YES) {
            description.setText(getContext().getString(R.string.PopupRateDescYes));
        } else {
            description.setVisibility(View.GONE);
        }
    }

    /**
     * The button text keeps its resource casing because all-caps is turned off; the label and
     * action depend on type.
     */
    private void handleYesButton(){
        yesButton.setAllCaps(false);
        // In a NO popup the positive button reads "OkSure" and opens the feedback email instead of
        // a Yes answer.
        if (type == NewRatePopup.NO) {
            yesButton.setText(getContext().getString(R.string.OkSure));
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionComment();
                }
            });

        } else {
            yesButton.setText(getContext().getString(R.string.Yes));
            // In a FIRST popup, Yes logs an "ask" click and moves to the YES popup; in a YES popup
            // it logs a "like" click and opens the store.
            if (type == NewRatePopup.FIRST) {
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Map<String, String> mParams = new HashMap<>();
                        mParams.put("action", "yes");
                        mParams.put("from_view", getOriginString());
                        FlurryManager.logEvent("popup_rate_ask_click", mParams, false);
                        actionGoToYes();
                    }
                });
            } else {
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Map<String, String> mParams = new HashMap<>();
                        mParams.put("action", "yes");
                        mParams.put("from_view", getOriginString());
                        FlurryManager.logEvent("popup_rate_like_click", mParams, false);
                        actionRate();
                    }
                });
            }
        }
    }

    /**
     * The negative button always shows the "Non" string; only its handler changes with type.
     */
    private void handleNoButton(){
        noButton.setAllCaps(false);
        noButton.setText(getContext().getString(R.string.Non));
        // In a FIRST popup, No logs an "ask" click and opens the NO follow-up popup instead of
        // closing the chain.
        if (type == NewRatePopup.FIRST) {
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Map<String, String> mParams = new HashMap<>();
                    mParams.put("action", "no");
                    mParams.put("from_view", getOriginString());
                    FlurryManager.logEvent("popup_rate_ask_click", mParams, false);
                    actionGoToNo();
                }
            });
        } else if(type == NewRatePopup.NO) {
            // The NO popup's No dismisses without logging and records a refusal through
            // actionClose(true).
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    actionClose(true);
                }
            });
        } else {
            // Reached for YES: logs a "like" click with action "no", then closes without recording
            // a refusal.
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Map<String, String> mParams = new HashMap<>();
                    mParams.put("action", "no");
                    mParams.put("from_view", getOriginString());
                    FlurryManager.logEvent("popup_rate_like_click", mParams, false);
                    dismiss();
                    actionClose(false);
                }
            });
        }
    }

    private void actionComment(){
        // The refusal is recorded before the email chooser opens, so choosing to send feedback
        // still counts as declining to rate.
        Log.d("popup_rate","comment");
        ((SolitaireApplication)getContext().getApplicationContext()).getRateAlgorithm().handleRefusedRate(getContext());
        // ACTION_SENDTO with a bare mail URI limits the handlers to email apps, and the recipient
        // and subject come from the extras.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Support - Solitaire 98 Android");
        // The chooser lets the player pick an email app each time instead of using a saved
        // default.
        getContext().startActivity(Intent.createChooser(emailIntent, "Email via..."));
        // Dismisses and runs the callback right away; nothing waits for the email to be sent.
        dismiss();
        if (this.closeBehaviour != null) {
            this.closeBehaviour.run();
        }
    }

    private void actionRate(){

        // Records the rating as done before opening the store, so it is counted even if the store
        // page fails to open.
        Log.d("popup_rate","rate");
        ((SolitaireApplication)getContext().getApplicationContext()).getRateAlgorithm().handleDoneRate(getContext());
        // The store details page is addressed by this app's own package name, so it opens the
        // listing for whichever build is installed.
        final String appPackageName = getContext().getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + appPackageName));
        // NO_HISTORY keeps the store screen out of the back stack once the player leaves it, and
        // NEW_DOCUMENT starts it as its own document task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // ctx must be an Activity here, otherwise the cast throws ClassCastException; a device
        // with no handler for the store URI only prints the stack trace.
        try {
            ((Activity) ctx).startActivityForResult(intent, rCode);
        } catch (ActivityNotFoundException e) {
            // No store app on the device.
            e.printStackTrace();
        }
        // Runs whether or not the store opened, so the callback fires on both outcomes.
        dismiss();
        if (this.closeBehaviour != null) {
            this.closeBehaviour.run();
        }
    }

    /**
     * Dismisses this popup before showing its replacement, so only one rating popup is on screen.
     */
    private void actionGoToYes(){
        dismiss();
        // Uses the inherited context field and always passes false for already_rated; the same
        // origin and callback go on to the YES step.
        new NewRatePopup(context, origin, false, NewRatePopup.YES, closeBehaviour).show();
    }

    /**
     * Mirror of actionGoToYes, but the next step is the NO popup with its feedback email and
     * refusal options.
     */
    private void actionGoToNo(){
        dismiss();
        new NewRatePopup(context, origin, false, NewRatePopup.NO, closeBehaviour).show();
    }

    /**
     * Replaces any callback given to the constructor; it only affects close paths that run after
     * this call.
     */
    public void setCloseBehaviour(Runnable closeBehaviour) {
        this.closeBehaviour = closeBehaviour;
    }

}
