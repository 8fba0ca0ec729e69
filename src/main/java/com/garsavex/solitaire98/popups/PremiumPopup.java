/*
 * Shows the premium purchase offer as a popup and reports each close or buy tap as a
 * "premium_click" event tagged with the view "appearance". Once the layout is set, init wires the
 * buttons, applies the Ruda fonts and asks the in-app manager for prices, putting the first price
 * on the buy button. Buying starts purchase 0 through the held activity and dismisses the popup.
 * Cancelling only logs. The activity reference is dropped when the popup leaves the window.
 */
package com.garsavex.solitaire98.popups;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.garsavex.solitaire98.R;
import com.garsavex.solitaire98.SolitaireApplication;
import com.garsavex.solitaire98.analytics.FlurryManager;
import com.garsavex.solitaire98.utils.CustomFontsLoader;

import java.util.HashMap;
import java.util.Map;

public class PremiumPopup extends Popup {
	
	/**
	 * Kept because launchInapp takes an Activity rather than the popup's context. It is nulled in
	 * onDetachedFromWindow.
	 */
	private Activity activity;

	public PremiumPopup(Activity activity) {
		super(activity);
		
		this.activity = activity;
		
		setContentView(R.layout.popup_premium_option);
		
		// init must run after setContentView, since every findViewById call in it needs the
		// inflated layout and would otherwise return null.
		init();
	}
	
	private void init() {
		
		// listeners
		
		setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Reached by the back key and by the close button's cancel() call. Nothing is
				// bought on this path.
				actionClose();
			}
		});
		
		findViewById(R.id.popup_premium_btn_close).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Map<String, String> params = new HashMap<String, String>();
				
				params.put("action", "close");
				params.put("from_view", "appearance");

				FlurryManager.logEvent("premium_click", params, false);

				// cancel() is used rather than dismiss() so the OnCancelListener above fires and
				// actionClose runs.
				cancel();
			}
		});
		
		findViewById(R.id.popup_premium_buy_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Map<String, String> params = new HashMap<String, String>();
				
				params.put("action", "buy");
				params.put("from_view", "appearance");

				FlurryManager.logEvent("premium_click", params, false);
				
				actionBuy();
			}
		});
		
		Typeface tfBold = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BOLD);
		Typeface tfBlack = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BLACK);
		
		((TextView) findViewById(R.id.popup_premium_title)).setTypeface(tfBlack);
		
		((TextView) findViewById(R.id.popup_premium_buy_button_label)).setTypeface(tfBlack);
		((TextView) findViewById(R.id.popup_premium_buy_button_price)).setTypeface(tfBold);
		
		((TextView) findViewById(R.id.popup_premium_line_1)).setTypeface(tfBold);
		((TextView) findViewById(R.id.popup_premium_line_2)).setTypeface(tfBold);
		((TextView) findViewById(R.id.popup_premium_line_3)).setTypeface(tfBold);
		
		((SolitaireApplication) getContext().getApplicationContext()).getInappManager().setConnectionListener(new Runnable() {
			
			@Override
			public void run() {
				((SolitaireApplication) getContext().getApplicationContext()).getInappManager().loadPrices(new Runnable() {
					
					@Override
					public void run() {
						// Index 0 of the loaded prices pairs with product 0 passed to launchInapp
						// in actionBuy. This runs only after the manager reports a connection and
						// then finishes loading prices.
						showPrice(((SolitaireApplication) getContext().getApplicationContext()).getInappManager().getPrices()[0]);
					}
				});
			}
		});
	}
	
	public void showPrice(String price) {
		((TextView) findViewById(R.id.popup_premium_buy_button_price)).setText(price);
		// The price text is set before its view is made visible, so the view never shows stale
		// text.
		findViewById(R.id.popup_premium_buy_button_price).setVisibility(View.VISIBLE);
	}
	
	// Actions
	
	private void actionClose() {
		Log.d("popup_premium", "close");
	}
	
	private void actionBuy() {
		Log.d("popup_premium", "buy");
		
		((SolitaireApplication) getContext().getApplicationContext()).getInappManager().launchInapp(activity, 0);
		
		// dismiss() does not fire the OnCancelListener, so a purchase is never also logged as a
		// close.
		dismiss();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// Clearing the field keeps the finished popup from holding on to the activity.
		this.activity = null;
	}
}
