/*
 * Builds one promo row by inflating either the lobby or the line layout into this LinearLayout. It
 * then sets the WIN95 custom font on the name and button, the icon bitmap and the app name.
 * Callers reach the icon and the button through the two getters to attach click handling.
 */
package com.garsavex.solitaire98.crosspromo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavex.solitaire98.R;
import com.garsavex.solitaire98.utils.CustomFontsLoader;

public class CrossPromo extends LinearLayout {
	private LayoutInflater inflater;
	private Button dlBtn;

	public CrossPromo(Context ctx, String appName, Bitmap bitmap, boolean islob) {
		super(ctx);
		this.inflater = LayoutInflater.from(ctx);
		init(appName, bitmap, islob);
	}

	private void init(String appName, Bitmap bitmap, boolean islob) {
		Typeface win95 = CustomFontsLoader.getTypeFace(this.getContext(),
				CustomFontsLoader.CustomFont.WIN95);
		if (islob) {
			// attachToRoot true adds the layout's children directly to this view, and the
			// findViewById calls below depend on that.
			inflater.inflate(R.layout.crosspromo_lobby, CrossPromo.this, true);
		} else {
			inflater.inflate(R.layout.crosspromo_line, CrossPromo.this, true);
		}
		TextView appname = (TextView) findViewById(R.id.crosspromo_appname);
		appname.setTypeface(win95);
		Button btn = (Button) findViewById(R.id.crosspromo_btn);
		btn.setTypeface(win95);

		ImageView icon = (ImageView) this.findViewById(R.id.crosspromo_icon);
		icon.setImageBitmap(bitmap);

		((TextView) findViewById(R.id.crosspromo_appname)).setText(appName);
		if (islob) {
			Log.d("crosspromo_issue","on est inLobby");
			// Zero width with weight 1 makes lobby entries share a horizontal parent's width
			// equally.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			params.gravity = Gravity.CENTER;
			setLayoutParams(params);
			setGravity(Gravity.CENTER);
		}
	}

	/**
	 * Looked up on each call rather than cached.
	 */
	public ImageView getIconZone() {
		return (ImageView) this.findViewById(R.id.crosspromo_icon);
	}

	public Button getDlBtn() {
		return (Button) this.findViewById(R.id.crosspromo_btn);
	}
}
