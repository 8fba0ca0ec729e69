/*
 * Builds one promotion tile in code: a vertical layout with a fixed-size icon on top and a centred
 * white caption in the WIN95 font below. The caller fills it through setImage and setText, and the
 * zero-width weighted layout params suit a horizontal parent.
 */
package com.garsavex.solitaire98.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavex.solitaire98.utils.CustomFontsLoader;
import com.garsavex.solitaire98.utils.Tools;

/**
 * One promoted app in the lobby's row: its icon above its name.
 */
public class CrosspromoObject extends LinearLayout {

    private ImageView icon;
    private TextView name;

    public CrosspromoObject(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Tiles share the row's width equally.
        setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        // The icon is 48 dp square, converted to pixels for this screen; the cast drops any
        // fraction.
        int iconSize = (int) Tools.convertDpToPixel(48, context);
        icon = new ImageView(context);
        icon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
        addView(icon);
        name = new TextView(context);
        name.setTextColor(Color.WHITE);
        // Centring the text keeps names that wrap onto several lines under the icon.
        name.setGravity(Gravity.CENTER);
        name.setTypeface(CustomFontsLoader.getTypeFace(context, CustomFontsLoader.CustomFont.WIN95));
        addView(name);
    }

    public void setImage(Bitmap bitmap) {
        icon.setImageBitmap(bitmap);
    }

    public void setText(String text) {
        name.setText(text);
    }
}
