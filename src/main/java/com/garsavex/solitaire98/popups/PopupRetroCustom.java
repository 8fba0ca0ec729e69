/*
 * Builds a retro-styled dialog whose body is either a view supplied by the caller or one of two
 * built-in contents: a card-back chooser or a rate prompt. It can show zero, one or two buttons.
 * The constructor sets up an immersive window with no title bar and inflates the shell layout.
 * init then sets the title, wires the close icon and places the content view. Button actions live
 * in runnable fields that the click listeners read only when clicked, so the action setters can be
 * called at any point after construction. The size setters replace layout params on shell views
 * after construction.
 */
package com.garsavex.solitaire98.popups;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsavex.solitaire98.LobbyActivity;
import com.garsavex.solitaire98.OptionsActivity;
import com.garsavex.solitaire98.R;
import com.garsavex.solitaire98.SolitaireApplication;
import com.garsavex.solitaire98.analytics.FlurryManager;
import com.garsavex.solitaire98.appearance.BackCard_Thumbnail;
import com.garsavex.solitaire98.utils.CustomFontsLoader;
import com.garsavex.solitaire98.utils.Tools;

import java.util.HashMap;
import java.util.Map;

public class PopupRetroCustom extends Dialog {

	/**
	 * Several methods cast this to Activity, and the close icon checks it against LobbyActivity
	 * and OptionsActivity, so the dialog should be built with an Activity context.
	 */
	Context context;
	/**
	 * Holds the same view that the constructor passes to init, which adds it to the content zone.
	 */
	View container;
	/**
	 * The left and right actions run just before the dialog dismisses itself; the single-button
	 * action below runs without any dismiss.
	 */
	Runnable runnableLeftButton;
	Runnable runnableRightButton;
	Runnable runnableOneButton;

	public PopupRetroCustom(Context context, String title, final View inside,
			int numberButton) {

		super(context, R.style.ImmediateDialog);

		this.context = context;

		// This must come before setContentView, because Android rejects window feature requests
		// once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The flags are re-applied on every system UI visibility change, so the dialog goes back
		// to immersive mode when the bars are revealed, for example by a swipe.
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(

		new View.OnSystemUiVisibilityChangeListener() {

			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				setSystemUiVisibilityMode();
			}

		});

		getWindow().setBackgroundDrawableResource(R.color.empty);
		setSystemUiVisibilityMode();

		// The shell has to be inflated before init, since init finds all its views by id in this
		// layout.
		setContentView(R.layout.popup_custom_retro);

		container = inside;
		init(title, numberButton, inside);

	}

	/**
	 * The container parameter may be null; then no content view is added and the content zone
	 * keeps its layout-defined size.
	 */
	private void init(String title, int buttonNumber, View container) {

		Log.d("PopupRetroCustom", "init - " + this.toString());

		setTitle(title);

		Typeface win95 = CustomFontsLoader.getTypeFace(this.context,
				CustomFontsLoader.CustomFont.WIN95);

		((TextView) findViewById(R.id.popup_generic_title)).setTypeface(win95);
		((TextView) findViewById(R.id.popup_generic_title)).setText(title);
		((Button) findViewById(R.id.popup_custom_left_button)).setTypeface(win95);
		((Button) findViewById(R.id.popup_custom_right_button))
				.setTypeface(win95);

		// The actions are cleared before selectButtonNumber installs listeners. A button with no
		// action set only dismisses (double layout) or does nothing (single layout).
		runnableLeftButton = null;
		runnableRightButton = null;
		runnableOneButton = null;

		selectButtonNumber(buttonNumber);

		( ( ImageView ) findViewById( R.id.btn_close_popup_custom ) ).setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Before closing, the close icon clears the lock and static flags on whichever
				// host activity type opened the dialog. A context of any other type skips both
				// branches.
				if (PopupRetroCustom.this.context instanceof LobbyActivity) {

					( ( LobbyActivity ) PopupRetroCustom.this.context ).monkeyLock = false;
					LobbyActivity.fuckingSamsungFix = false;

				}

				if( PopupRetroCustom.this.context instanceof OptionsActivity ) {

					OptionsActivity.fuckingSamsungFix = false;

				}

				// cancel rather than dismiss, so any cancel listener set by the caller also runs.
				PopupRetroCustom.this.cancel();
			}
		});

		// /////////////////////////////////
		// -> Different layout for tablets

		if (container != null) {

			// The width ends up as 200dp unless Tools.isTabletTen() is true, in which case it is
			// 250dp.
			final boolean isTablet = Tools.isTablet()
					&& !Tools.isTabletSeven();

			int sizeWidth = 200;

			if( isTablet ) {

				sizeWidth = 200;

			}

			if (Tools.isTabletTen()) {

				sizeWidth = 250;

			}

			( ( FrameLayout ) findViewById( R.id.popup_custom_content_zone) ).addView( container);

			// The new params keep the content zone's current height but take only the computed
			// width. They carry none of the zone's earlier rules or margins, which is why the
			// centering and placement rules are added again here.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(

					( int ) Tools.convertDpToPixel(sizeWidth, this.context),
					( ( FrameLayout ) findViewById( R.id.popup_custom_content_zone)).getLayoutParams()
							.height);

			params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.BELOW, R.id.popup_title_zone);

			// Only the top margin is set, to 6dp. The other margins come from the fresh params,
			// which start at zero.
			params.setMargins(params.leftMargin,
					(int) Tools.convertDpToPixel(6, this.context),
					params.rightMargin, params.bottomMargin);

			( ( FrameLayout ) findViewById( R.id.popup_custom_content_zone)).setLayoutParams(params);

		}

	}

	// Hide the nav/status bar (immersive mode) :

	protected View setSystemUiVisibilityMode() {

		View v = getWindow().getDecorView();
		// The LAYOUT_* flags keep the content laid out as if the bars were absent, so hiding and
		// showing them does not resize the dialog. IMMERSIVE_STICKY lets a swipe reveal the bars
		// only briefly.
		int options = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
				| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

		v.setSystemUiVisibility(options);

		return v;

	}

	@Override
	public void show() {

		Log.d("PopupRetroCustom", "show");

		// The window is added while not focusable so that showing it does not take window focus
		// and bring the system bars back. Focus is allowed again once the window exists.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

		setSystemUiVisibilityMode();

		super.show();

		// Without this clear, the dialog would stay unable to take key input for as long as it is
		// shown.
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

	}

	public void selectButtonNumber(int number) {

		// 0 hides the whole button area and 1 shows the single button. Any other value, including
		// 2 or a negative number, shows the left/right pair.
		switch (number) {
		case 0:
			findViewById(R.id.popup_custom_buttons_zone).setVisibility(View.GONE);
			break;
		case 1:
			findViewById(R.id.popup_custom_double_button).setVisibility(
					View.GONE);
			findViewById(R.id.popup_custom_one_button).setVisibility(View.VISIBLE);

			((LinearLayout) findViewById(R.id.popup_custom_one_button))
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// This single-button listener never dismisses. Its runnable must call
							// dismiss itself, as the OK popup opened from zone 12 does.
							if (runnableOneButton != null) {
								runnableOneButton.run();
							}
						}
					});
			break;
		default:
			findViewById(R.id.popup_custom_double_button).setVisibility(
					View.VISIBLE);
			findViewById(R.id.popup_custom_one_button).setVisibility(View.GONE);
			((Button) findViewById(R.id.popup_custom_left_button))
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (runnableLeftButton != null) {
								runnableLeftButton.run();
							}
							// dismiss runs even when no action was set, so either button always
							// closes the dialog.
							dismiss();
						}
					});
			((Button) findViewById(R.id.popup_custom_right_button))
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (runnableRightButton != null) {
								runnableRightButton.run();
							}
							dismiss();
						}
					});
			break;
		}

	}

	/**
	 * This only sets labels. It has a visible effect only when selectButtonNumber chose the
	 * two-button layout.
	 */
	public void setDoubleButtonText(String left, String right) {
		((Button) findViewById(R.id.popup_custom_left_button)).setText(left);
		((Button) findViewById(R.id.popup_custom_right_button))
				.setText(right);
	}

	/**
	 * Either argument may be null. The matching button then just dismisses.
	 */
	public void setDoubleButtonAction(Runnable left, Runnable right) {

		this.runnableLeftButton = left;
		this.runnableRightButton = right;

	}

	/**
	 * The action is read when the button is clicked, so it can be set after construction but must
	 * be set before the user taps.
	 */
	public void setRunnableOneButtonAction(Runnable one) {
		this.runnableOneButton = one;
	}

	/**
	 * Hiding the close icon leaves the buttons, or back navigation, as the only way out.
	 */
	public void hideCloseButton() {
		( (ImageView) findViewById(R.id.btn_close_popup_custom)).setVisibility(View.GONE);
	}

	/**
	 * size is in dp and is scaled by 1.15 on devices where Tools.is411dp is true. For example, 170
	 * becomes 195.5dp before the conversion to pixels. The width of the top bar is kept as it was.
	 */
	public void setHeightManually(float size) {

		ViewGroup.LayoutParams params = ((ImageView) findViewById(R.id.popup_custom_topbar))
				.getLayoutParams();

		float ratio = 1;

		// The context is cast to Activity here, so a non-Activity context throws
		// ClassCastException.
		if (Tools.is411dp((Activity) context)) {

			Log.d("is411dp", "setHightManually -> 411dp");

			ratio = 1.15f;

		}

		( ( ImageView )findViewById( R.id.popup_custom_topbar) )
				.setLayoutParams(new RelativeLayout.LayoutParams(
						params.width, (int) Tools.convertDpToPixel(size
								* ratio, getContext())));

	}

	/**
	 * The mirror of setHeightManually: the width is scaled by 1.15 on 411dp devices, and the top
	 * bar's current height is kept.
	 */
	public void setWidthManually(float size) {

		ViewGroup.LayoutParams params = ((ImageView) findViewById(R.id.popup_custom_topbar))
				.getLayoutParams();

		float ratio = 1;

		if (Tools.is411dp((Activity) context)) {

			Log.d("is411dp", "setWidthManually -> 411dp");

			ratio = 1.15f;

		}

		( (ImageView)findViewById(R.id.popup_custom_topbar) )
				.setLayoutParams(new RelativeLayout.LayoutParams((int) Tools
						.convertDpToPixel(size * ratio, getContext()),
						params.height));

	}

	/**
	 * Unlike the two top-bar setters, the ratio here stays 1, so no 411dp scaling is applied. The
	 * new params drop any rules the title zone had.
	 */
	public void setTitleZoneHeight(float size) {

		ViewGroup.LayoutParams params = ((RelativeLayout) findViewById(R.id.popup_title_zone))
				.getLayoutParams();

		float ratio = 1;

		( ( RelativeLayout )findViewById(R.id.popup_title_zone) )
				.setLayoutParams(new RelativeLayout.LayoutParams(
						params.width, (int) Tools.convertDpToPixel(size
								* ratio, getContext())));

	}

	/**
	 * Passing false changes nothing; it does not remove a centering rule that was added earlier.
	 */
	public void setCenterPopupTitle(boolean b) {

		if (b) {
			RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) ((TextView) findViewById(R.id.popup_generic_title))
					.getLayoutParams());

			params.addRule(
					RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

			( ( TextView ) findViewById( R.id.popup_generic_title) )
					.setLayoutParams(params);
		}

	}

	/**
	 * The view is appended, so calling this twice leaves two children inside the single button.
	 */
	public void setOneButtonText(View v) {

		( ( LinearLayout ) findViewById( R.id.popup_custom_one_button) ).addView(v);

	}

	/**
	 * The width is set to size dp and the height is kept. The new params replace any rules the
	 * button had.
	 */
	public void setOneButtonSize(int size) {

		if( true ) {

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					( int ) Tools.convertDpToPixel( size, context ),
					( ( LinearLayout ) findViewById( R.id.popup_custom_one_button ) ).getLayoutParams().height
			);

			( ( LinearLayout ) findViewById( R.id.popup_custom_one_button ) ).setLayoutParams( params );

		}

	}

	// Apparence View :

	public void setApparenceView() {

		// If the content zone already has children, the current back card is remembered before
		// they are removed. It is set again after the new chooser has been added.
		String oldBackCard = null;

		FrameLayout parent = (FrameLayout)findViewById(R.id.popup_custom_content_zone);

		if( parent.getChildCount() > 0 ) {

			oldBackCard = BackCard_Thumbnail.getCurrentBackCard();

			( ( FrameLayout ) findViewById( R.id.popup_custom_content_zone ) ).removeAllViews();

		}

		// This branch only logs the orientation; it does not change it.
		if( context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) {
			Log.d("locked_screen", "lock in portrait");

		} else {

			Log.d("locked_screen", "lock in reverse landscape");

		}

		// The inflate call passes the zone as parent so the view gets matching layout params, but
		// it does not attach it. The view is added below, after its size has been fixed.
		final View v = LayoutInflater.from(context).inflate(

				R.layout.content_apparence,
				(FrameLayout) findViewById(R.id.popup_custom_content_zone),
				false);

		int popupWidth;

		boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		// Base size in dp: 439 wide in landscape, 286 wide in portrait, and 190 high.
		if( isLandscape ) {
			popupWidth = 439;

		} else {

			popupWidth = 286;

		}

		int popupHeight = 190;

		if( Tools.is411dp( ( Activity ) context ) ) {
			// A compound assignment from int by float truncates the result. In landscape, 439
			// becomes 504 and 190 becomes 218; in portrait, 286 becomes 328.
			popupWidth *= 1.15f;
			popupHeight *= 1.15f;
		}

		boolean isTabletSeven = Tools.isTabletSeven();
		// The tablet checks come after the 411dp scaling and overwrite it. In portrait on a
		// seven-inch tablet the width becomes 288, but a scaled height is kept.
		if( isTabletSeven ) {

			if( isLandscape ) {
				popupHeight = 170;
				popupWidth = 442;

			} else {
				popupWidth = 288;

			}

		}

		// The ten-inch check runs last, so its values win if both tablet checks are true.
		if( Tools.isTabletTen() ) {

			if( isLandscape ) {
				popupWidth = 442;
				popupHeight = 200;

			} else {

				popupWidth = 385;

			}

		}

		// The height only matters in landscape. In portrait the view fills its parent's height,
		// whatever popupHeight is.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(

				 ( int ) Tools.convertDpToPixel( popupWidth, getContext()),
				( isLandscape ? ( int ) Tools.convertDpToPixel( popupHeight, getContext() ) : LinearLayout.LayoutParams.MATCH_PARENT ));

		v.setLayoutParams(params);

		parent.addView(v);

		if( oldBackCard != null ) {

			BackCard_Thumbnail.setCurrentBackCard( oldBackCard );

		}

		// Listeners are attached to the newly inflated view, so each call to setApparenceView
		// wires a fresh set of twelve thumbnails.
		setListenerOnApparence(v);

	}

	private void setListenerOnApparence(final View v) {
		// Zones 1 to 11 behave the same way. Tapping the thumbnail that is already current does
		// nothing. Tapping any other thumbnail clears all twelve and then selects the tapped one.
		// Each zone view must be a BackCard_Thumbnail, or the cast throws.
		v.findViewById(R.id.back_card_zone1).setOnClickListener(

				new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						if (!((BackCard_Thumbnail) view).getName().equals(
								BackCard_Thumbnail.getCurrentBackCard())) {

							unselectAll(v);

							((BackCard_Thumbnail) view).select();
						}
					}

				}

		);

		v.findViewById(R.id.back_card_zone2).setOnClickListener(

				new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						if (!((BackCard_Thumbnail) view).getName().equals(
								BackCard_Thumbnail.getCurrentBackCard())) {

							unselectAll(v);

							((BackCard_Thumbnail) view).select();
						}
					}

				}

		);

		v.findViewById(R.id.back_card_zone3).setOnClickListener(

				new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						if (!((BackCard_Thumbnail) view).getName().equals(
								BackCard_Thumbnail.getCurrentBackCard())) {

							unselectAll(v);

							((BackCard_Thumbnail) view).select();
						}
					}

				}

		);

		v.findViewById(R.id.back_card_zone4).setOnClickListener(

				new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						if (!((BackCard_Thumbnail) view).getName().equals(
								BackCard_Thumbnail.getCurrentBackCard())) {

							unselectAll(v);

							((BackCard_Thumbnail) view).select();
						}
					}

				}

		);

		v.findViewById(R.id.back_card_zone5).setOnClickListener(

				new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						if (!((BackCard_Thumbnail) view).getName().equals(
								BackCard_Thumbnail.getCurrentBackCard())) {

							unselectAll(v);

							((BackCard_Thumbnail) view).select();
						}
					}

				}

		);

		v.findViewById(R.id.back_card_zone6).setOnClickListener(

				new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						if (!((BackCard_Thumbnail) view).getName().equals(
								BackCard_Thumbnail.getCurrentBackCard())) {

							unselectAll(v);

							((BackCard_Thumbnail) view).select();
						}
					}

				}

		);

		v.findViewById(R.id.back_card_zone7).setOnClickListener(

				new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						if (!((BackCard_Thumbnail) view).getName().equals(
								BackCard_Thumbnail.getCurrentBackCard())) {

							unselectAll(v);

							((BackCard_Thumbnail) view).select();
						}
					}

				}

		);

		v.findViewById(R.id.back_card_zone8).setOnClickListener(

				new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						if (!((BackCard_Thumbnail) view).getName().equals(
								BackCard_Thumbnail.getCurrentBackCard())) {

							unselectAll(v);

							((BackCard_Thumbnail) view).select();
						}
					}

				}

		);

		v.findViewById(R.id.back_card_zone9).setOnClickListener(

				new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						if (!((BackCard_Thumbnail) view).getName().equals(
								BackCard_Thumbnail.getCurrentBackCard())) {

							unselectAll(v);

							((BackCard_Thumbnail) view).select();
						}
					}

				}

		);

		v.findViewById(R.id.back_card_zone10).setOnClickListener(

				new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						if (!((BackCard_Thumbnail) view).getName().equals(
								BackCard_Thumbnail.getCurrentBackCard())) {

							unselectAll(v);

							((BackCard_Thumbnail) view).select();
						}
					}

				}

		);

		v.findViewById(R.id.back_card_zone11).setOnClickListener(

				new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						if (!((BackCard_Thumbnail) view).getName().equals(
								BackCard_Thumbnail.getCurrentBackCard())) {

							unselectAll(v);

							((BackCard_Thumbnail) view).select();
						}

						// Zone 11 also logs which dialog instance received the click.
						Log.d("PopupRetroCustom", "click11 - " + PopupRetroCustom.this.toString() );

					}

				}

		);

		// Zone 12 never changes the selection. It opens a nested one-button alert with an OK
		// label.
		v.findViewById(R.id.back_card_zone12).setOnClickListener(

				new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						TextView moreContent = new TextView(context);
						moreContent
								.setText( context
										.getString(R.string.AppearancePopUpNewCards));

						Typeface win95 = CustomFontsLoader
								.getTypeFace( context,
										CustomFontsLoader.CustomFont.WIN95);

						// The text size is 14 after conversion, raised to 18 on ten-inch tablets.
						// The text is opaque black.
						moreContent.setTextSize(Tools.convertSpToSp(14,
								PopupRetroCustom.this.context));
						if( Tools.isTabletTen() ) {

							moreContent.setTextSize(Tools.convertSpToSp(18,
									PopupRetroCustom.this.context));

						}
						moreContent.setTextColor(0xff000000);
						moreContent.setTypeface(win95);
						moreContent.setGravity(Gravity.CENTER);

						// This reuses the same class with button mode 1. The variable is final so
						// the OK runnable below can capture it and dismiss its own popup.
						final PopupRetroCustom morePopup = new PopupRetroCustom(
								context,
								context.getString(R.string.Alert),
								moreContent, 1);

						// The top bar is 170dp high (195.5dp on 411dp devices), or 220dp on
						// ten-inch tablets, where the second call overrides the first.
						morePopup.setHeightManually( 170 );

						if( Tools.isTabletTen() ) {

							morePopup.setHeightManually( 220 );

						}

						TextView textView = new TextView(context);

						textView.setTypeface(CustomFontsLoader.getTypeFace(
								context, CustomFontsLoader.CustomFont.WIN95));
						textView.setTextSize(Tools.convertSpToSp(18, context));
						textView.setTextColor(0xff000000);
						textView.setText(context.getResources().getString(
								R.string.Ok));

						morePopup.setOneButtonText(textView);

						morePopup.setOneButtonSize(130);

						// This is needed because the single-button listener never dismisses by
						// itself.
						morePopup
								.setRunnableOneButtonAction(new Runnable() {
									public void run() {
										morePopup.dismiss();
									}
								});

						morePopup.show();

					}

				}

		);

	}

	/**
	 * This clears all twelve thumbnails, including zone 12. The parameter is the chooser view, not
	 * the dialog.
	 */
	private void unselectAll(View v) {

		( (BackCard_Thumbnail) v.findViewById(R.id.back_card_zone1))
				.unselect();

		( (BackCard_Thumbnail) v.findViewById(R.id.back_card_zone2))
				.unselect();

		( (BackCard_Thumbnail) v.findViewById(R.id.back_card_zone3))
				.unselect();

		( (BackCard_Thumbnail) v.findViewById(R.id.back_card_zone4))
				.unselect();

		( (BackCard_Thumbnail) v.findViewById(R.id.back_card_zone5))
				.unselect();

		( (BackCard_Thumbnail) v.findViewById(R.id.back_card_zone6))
				.unselect();

		( (BackCard_Thumbnail) v.findViewById(R.id.back_card_zone7))
				.unselect();

		( (BackCard_Thumbnail) v.findViewById(R.id.back_card_zone8))
				.unselect();

		( (BackCard_Thumbnail) v.findViewById(R.id.back_card_zone9))
				.unselect();

		( (BackCard_Thumbnail) v.findViewById(R.id.back_card_zone10))
				.unselect();

		( (BackCard_Thumbnail) v.findViewById(R.id.back_card_zone11))
				.unselect();

		( (BackCard_Thumbnail) v.findViewById(R.id.back_card_zone12))
				.unselect();

	}

	/**
	 * origins chooses the texts and whether the refuse button shows; see setListenerOnRate. The
	 * content is added without clearing the zone first.
	 */
	public void setRateView(int origins) {

		final View v = LayoutInflater.from(context).inflate(

				R.layout.popup_rate_retro,
				(FrameLayout) findViewById(R.id.popup_custom_content_zone),
				false);

		// The width is 250dp, or 287dp on 411dp devices, after int truncation of 287.5. The height
		// wraps its content.
		int popupWidth = 250;

		if( Tools.is411dp( ( Activity ) context ) ) {
			popupWidth *= 1.15f;
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(

				( int ) Tools.convertDpToPixel( popupWidth ,
						getContext()),
						LinearLayout.LayoutParams.WRAP_CONTENT);

		v.setLayoutParams(params);

		( ( FrameLayout ) findViewById( R.id.popup_custom_content_zone) ).addView(v);

		setListenerOnRate( v, origins );

	}

	private void setListenerOnRate( View view, int origins ) {

		Typeface win95 = CustomFontsLoader.getTypeFace(
				this.getContext(), CustomFontsLoader.CustomFont.WIN95);

		( ( TextView )view.findViewById( R.id.retro_rate_title) )
				.setTypeface(win95);

		( ( TextView )view.findViewById( R.id.retro_rate_description) )
		.setTypeface(win95);

		( ( TextView )view.findViewById( R.id.rate_retro_key_rate_textview) )
		.setTypeface(win95);

		( ( Button )view.findViewById( R.id.rate_retro_no_rate_btn) )
		.setTypeface(win95);

		// With 0, both texts are set and the refuse button is hidden. With 1, the refuse button is
		// relabelled as a later option. Any other value keeps the texts from the layout. The
		// listeners below are attached in every case.
		switch( origins ) {

			case 0:

				( ( TextView )view.findViewById( R.id.retro_rate_title) )
				.setText( context.getString( R.string.OptionRateMessage ) );

				( ( TextView )view.findViewById( R.id.retro_rate_description) )
				.setText( context.getString( R.string.OptionRatePPMessage ) );

				( ( Button )view.findViewById( R.id.rate_retro_no_rate_btn) )
				.setVisibility( View.GONE );

			break;

			case 1:

			( ( TextView )view.findViewById( R.id.retro_rate_title) )
				.setText( context.getString( R.string.OptionRateMessage ) );

			( ( TextView )view.findViewById( R.id.retro_rate_description) )
				.setText( context.getString( R.string.OptionRatePPMessage ) );

			( ( Button ) view.findViewById( R.id.rate_retro_no_rate_btn ) )
				.setText( context.getString( R.string.RateLater ) );

			break;

		}

		( (LinearLayout) view.findViewById(R.id.rate_retro_rate_btn))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						actionRate( context );
					}
				});

		( (Button) view.findViewById(R.id.rate_retro_no_rate_btn))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						actionRefuse();
					}
				});

	}

	/**
	 * The refusal goes to the application's rate algorithm, then an analytics event is logged with
	 * action "no" before the dialog closes. The application context must be a SolitaireApplication
	 * for the cast to work.
	 */
	private void actionRefuse() {

		( (SolitaireApplication) getContext().getApplicationContext())
				.getRateAlgorithm().handleRefusedRate(getContext() );

		Map< String, String > params = new HashMap<String, String>();

		params.put( "action", "no" );
		params.put( "from_view", "appearance" );

		FlurryManager.logEvent( "popup_rate_like_click", params, false );

		dismiss();

	}

	/**
	 * The context parameter is the one captured from the dialog's field. It is cast to Activity,
	 * so a non-Activity context throws ClassCastException.
	 */
	private void actionRate( Context context ) {

		( (SolitaireApplication) getContext().getApplicationContext())
				.getRateAlgorithm().handleDoneRate(getContext() );

		Map< String, String > params = new HashMap<String, String>();

		params.put( "action", "yes" );
		params.put( "from_view", "appearance" );

		FlurryManager.logEvent( "popup_rate_like_click", params, false );

		// Open the store page of this app
		String packageName = getContext().getPackageName();

		// A market: details URI built from this app's own package name.
		Intent intent = new Intent(Intent.ACTION_VIEW,

		Uri.parse("market://details?id=" + packageName));

		// NO_HISTORY keeps the store screen off the back stack once the user leaves it.
		// NEW_DOCUMENT opens it as its own task entry.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY

				| Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

		// The result code comes from NewRatePopup.rCode, so the activity's onActivityResult has to
		// handle that code. On ActivityNotFoundException the trace is printed and the dialog still
		// closes.
		try {
			( (Activity) context).startActivityForResult(intent, NewRatePopup.rCode);
		} catch (ActivityNotFoundException e) {
			// No store app on the device.
			e.printStackTrace();
		}

		// The done-rate call and the "yes" event have already run by this point, even if no store
		// app could be opened.
		dismiss();

	}

}
