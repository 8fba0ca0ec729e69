/*
 * Dialog base class that shows popups with no title bar and a transparent window background while
 * keeping the screen in sticky immersive fullscreen. Both constructors apply the system UI flags
 * and re-apply them whenever the visibility changes. show() only displays the dialog for a running
 * Activity and holds back focus while the flags are set.
 */
package com.garsavex.solitaire98.popups;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.garsavex.solitaire98.R;

public class Popup extends Dialog {
    /**
     * Package-private so that subclasses such as NewRatePopup can read it.
     */
    Context context;

    public Popup(Context context) {
        super(context);
        this.context = context;
        // Must come before any content is set, which is why it sits in the constructor ahead of
        // the subclasses' setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The system clears the fullscreen flags when the bars are revealed, so the flags are set
        // again on every change.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setSystemUiVisibilityMode();
            }
        });
        // A transparent window background lets the layout draw its own frame.
        getWindow().setBackgroundDrawableResource(R.color.empty);
        setSystemUiVisibilityMode();
    }

    /**
     * Only the ImmediateDialog style sets this apart from the first constructor.
     */
    public Popup(Context context, boolean onStart) {
        super(context, R.style.ImmediateDialog);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setSystemUiVisibilityMode();
            }
        });
        getWindow().setBackgroundDrawableResource(R.color.empty);
        setSystemUiVisibilityMode();
    }

    protected View setSystemUiVisibilityMode(){
        View v = getWindow().getDecorView();
        // These flags hide both the status and navigation bars, let content lay out behind them,
        // and bring the bars back only briefly on a swipe.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        v.setSystemUiVisibility(uiOptions);
        return v;
    }

    /**
     * Marks the window not focusable and applies the flags before the window is shown.
     */
    @Override
    public void show() {

        // Shown without focus first so the immersive flags apply before the window takes focus
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        setSystemUiVisibilityMode();
        // The dialog appears only for a non-null Activity that is not finishing, which avoids
        // adding a window to an activity that is going away; any other context shows nothing.
        if(this.context != null){
            if(this.context instanceof Activity) {
                if(!((Activity) context).isFinishing()) {
                    Log.d("fucking_crash","context not null, is activity and activity still running");
                    super.show();
                }
            }
        }
        // Runs even when the dialog was not shown, clearing the flag so a shown dialog can take
        // focus and receive the back key.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

}
