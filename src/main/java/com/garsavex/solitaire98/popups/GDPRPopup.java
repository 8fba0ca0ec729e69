/*
 * Shows a consent dialog from the popup_gdpr layout that can be closed only through its OK button,
 * because cancelling, outside touches and the back button are all switched off. Pressing OK runs
 * the enableAnalytics Runnable, if one was given, and then dismisses the dialog. Tapping the link
 * text instead opens the privacy policy in an external viewer and leaves the dialog open.
 */
package com.garsavex.solitaire98.popups;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsavex.solitaire98.R;
import com.garsavex.solitaire98.utils.CustomFontsLoader;

public class GDPRPopup extends Popup {


    /**
     * Kept for loading fonts and for starting the viewer activity in goToPrivacyPolicy.
     */
    private Context ctx;
    private Runnable closeBehaviour;

    public GDPRPopup(Context ctx, final Runnable enableAnalytics) {
        super(ctx);
        this.ctx = ctx;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        initPopup(enableAnalytics);
    }

    public void initPopup(final Runnable enableAnalytics) {
        // initPopup is public; each call sets the layout again and rebinds every font and click
        // listener.
        setContentView(R.layout.popup_gdpr);
        final Typeface normalFont = CustomFontsLoader.getTypeFace(ctx, CustomFontsLoader.CustomFont.LATO_REGULAR);
        final Typeface boldFont = CustomFontsLoader.getTypeFace(ctx, CustomFontsLoader.CustomFont.LATO_BOLD);

        ((TextView) findViewById(R.id.gdpr_popup_title)).setTypeface(boldFont);
        ((TextView) findViewById(R.id.gdpr_popup_title)).setTextColor(Color.parseColor("#525252"));

        ((TextView) findViewById(R.id.gdpr_popup_textlink)).setTypeface(boldFont);

        ((TextView) findViewById(R.id.gdpr_popup_desc)).setTypeface(normalFont);
        ((TextView) findViewById(R.id.gdpr_popup_desc)).setTextColor(Color.parseColor("#525252"));

        ((Button) findViewById(R.id.gdpr_popup_button_ok)).setTypeface(boldFont);
        ((Button) findViewById(R.id.gdpr_popup_button_ok)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A null Runnable is allowed, and OK then only dismisses.
                if (enableAnalytics != null) enableAnalytics.run();
                dismiss();
            }
        });

        ((TextView) findViewById(R.id.gdpr_popup_textlink)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goToPrivacyPolicy();
            }
        });
    }

    private void goToPrivacyPolicy() {
        Uri uri = Uri.parse("https://docs.google.com/viewer?url=http://www.studio.example/en/privacy_policy");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // An ACTION_VIEW intent with an html type lets the system choose an app that can show the
        // page.
        intent.setDataAndType(uri, "text/html");
        ctx.startActivity(intent);
    }

    /**
     * Ignores the system back button so this popup can't be dismissed with it.
     */
    @Override
    public void onBackPressed() {

    }
}
