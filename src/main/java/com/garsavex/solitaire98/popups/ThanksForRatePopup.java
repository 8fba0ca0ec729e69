/*
 * Thanks the player for rating in a popup whose two buttons both simply dismiss it. During
 * construction it styles the texts with the Ruda fonts and reports the thank-you to the
 * application's rate algorithm through handleThankedRate. It then waits for the first layout pass
 * and builds a background bitmap sized to the measured views.
 */
package com.garsavex.solitaire98.popups;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsavex.solitaire98.R;
import com.garsavex.solitaire98.SolitaireApplication;
import com.garsavex.solitaire98.utils.CustomFontsLoader;
import com.garsavex.solitaire98.utils.FlexibleBitmap;
import com.garsavex.solitaire98.utils.Tools;

public class ThanksForRatePopup extends Popup {

	public ThanksForRatePopup(Context context) {
		super(context);
		
		setContentView(R.layout.popup_thanks_rate);
		
		init();
	}
	
	private void init() {
		
		Typeface tfBold = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BOLD);
		Typeface tfBlack = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BLACK);
		
		((TextView) findViewById(R.id.popup_thanks_rate_title)).setTypeface(tfBlack);
		((TextView) findViewById(R.id.popup_thanks_rate_desc)).setTypeface(tfBold);
		((Button) findViewById(R.id.popup_thanks_rate_button)).setTypeface(tfBlack);
		((Button) findViewById(R.id.popup_thanks_rate_button)).setAllCaps(false);
		
		findViewById(R.id.popup_thanks_rate_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		findViewById(R.id.popup_thanks_close_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		((SolitaireApplication)getContext().getApplicationContext()).getRateAlgorithm().handleThankedRate(getContext());
		
		setRepeatedBackground(R.drawable.bg_popup_1);
	}
	
	// Stretches the background bitmap to the popup size once the layout has been measured
	private void setRepeatedBackground(final int backgroundRes) {
		
		final RelativeLayout layout = (RelativeLayout) findViewById(R.id.popup_thanks_rate_layout);
		
		// Widths and heights are zero until layout has run, so the bitmap is built from a global
		// layout callback instead of straight away.
		layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				RelativeLayout layout = ((RelativeLayout) findViewById(R.id.popup_thanks_rate_layout));
				// The listener is removed first so it runs only once. Setting a background can
				// start another layout pass, which would otherwise rebuild the bitmap every time.
				// Older APIs offer only the removeGlobalOnLayoutListener name.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) layout.getViewTreeObserver().removeGlobalOnLayoutListener (this);
				else layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				
				Bitmap popupBg = BitmapFactory.decodeResource(getContext().getResources(), backgroundRes);
				// The rectangle is given in dp and converted to pixels for the screen density. At
				// density 2, for example, dp (18, 22, 270, 128) becomes px (36, 44, 540, 256).
				FlexibleBitmap flexibleBackground = new FlexibleBitmap(popupBg, new Rect((int)Tools.convertDpToPixel(18, getContext()), (int)Tools.convertDpToPixel(22, getContext()), (int)Tools.convertDpToPixel(270, getContext()), (int)Tools.convertDpToPixel(128, getContext())), false);
				
				LinearLayout linear = ((LinearLayout) findViewById(R.id.popup_thanks_rate_linear));
				// The width comes from the outer RelativeLayout and the height from the inner
				// LinearLayout. setBackground needs API 16 or later, so older devices fall back to
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) layout.setBackground(new BitmapDrawable(getContext().getResources(), flexibleBackground.get(layout.getWidth(), linear.getHeight())));
				else layout.setBackgroundDrawable(new BitmapDrawable(getContext().getResources(), flexibleBackground.get(layout.getWidth(), linear.getHeight())));
			}
		});
	}
}
