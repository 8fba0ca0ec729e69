/*
 * Builds a message dialog from the popup_classic layout, styling and hiding views depending on
 * whether a description and a second button are given. Each button click and the cancel event go
 * through actionMain or actionMinor, which run the Runnable stored by the matching setter at the
 * moment of the click and then dismiss the dialog. Because the setters only store Runnables,
 * behaviours can be attached after construction. setCancelBehaviour and invertCancelBehaviour each
 * replace the cancel listener installed during construction, so whichever is called last decides
 * what cancelling does.
 */
package com.garsavex.solitaire98.popups;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavex.solitaire98.R;
import com.garsavex.solitaire98.utils.CustomFontsLoader;
import com.garsavex.solitaire98.utils.Tools;

/***
 * Message dialog with a title, an optional description
 * and one or two buttons.
 */
public class ClassicPopup extends Popup {

	/**
	 * Read only when a button or cancel fires; either may stay null, in which case the action just
	 * dismisses the dialog.
	 */
	private Runnable mainBehaviour, minorBehaviour;

	/**
	 * Initialize popup with a main and an option button
	 *
	 * @param title
	 * @param description
	 * @param mainBtn
	 * @param optionButton
	 */
	public ClassicPopup(Context ctx, String title, String description, String mainBtn, String optionButton) {
		super(ctx);
		// The layout must be set before init, since init looks up every view by id.
		setContentView(R.layout.popup_classic);
		// init styles the option button and wires its clicks but does not set its label, so the
		// text is applied right after it returns.
		init(title, description, mainBtn, true);
		((TextView) findViewById(R.id.popup_classic_option_button)).setText(optionButton);
	}

	/**
	 * Initialize popup with a single main button
	 */
	public ClassicPopup(Context ctx, String title, String description, String mainBtn) {
		super(ctx);
		setContentView(R.layout.popup_classic);
		init(title, description, mainBtn, false);
	}

	private void init(String title, String description, String mainBtn, boolean twoButtons) {
		Typeface lightFont = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BOLD);
		Typeface blackFont = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BLACK);

		((Button) findViewById(R.id.popup_classic_main_button)).setTypeface(blackFont);
		((Button) findViewById(R.id.popup_classic_main_button)).setText(mainBtn);
		((Button) findViewById(R.id.popup_classic_main_button)).setAllCaps(false);
		findViewById(R.id.popup_classic_main_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionMain();
			}
		});
		// With two buttons, cancelling counts as the minor choice; with one button, cancelling
		// counts as the main choice.
		if (twoButtons) {
			((Button) findViewById(R.id.popup_classic_option_button)).setTypeface(blackFont);
			((Button) findViewById(R.id.popup_classic_option_button)).setAllCaps(false);
			findViewById(R.id.popup_classic_option_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					actionMinor();
				}
			});
			setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					actionMinor();
				}
			});
		} else {
			// In the one-button case the option button and its spacer are hidden, and the parent
			// row's weight sum drops to 2 to match the views that remain.
			findViewById(R.id.popup_classic_option_space).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.popup_classic_option_button).getParent()).setWeightSum(2);
			findViewById(R.id.popup_classic_option_button).setVisibility(View.GONE);
			setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					actionMain();
				}
			});
		}

		((TextView) findViewById(R.id.popup_classic_title)).setTypeface(lightFont);
		((TextView) findViewById(R.id.popup_classic_title)).setText(title);
		// The title starts in the RUDA_BOLD typeface set just above; only when a description
		// exists does it switch to RUDA_BLACK, and the description takes RUDA_BOLD.
		if (description != null) {
			((TextView) findViewById(R.id.popup_classic_title)).setTypeface(blackFont);
			((TextView) findViewById(R.id.popup_classic_description)).setTypeface(lightFont);
			((TextView) findViewById(R.id.popup_classic_description)).setText(description);
		} else {
			// Without a description, its spacer and view are hidden and the parent weight sum
			// drops to 3. The title is then centered on its own at 15sp, passed through
			// Tools.convertSpToSp.
			findViewById(R.id.popup_classic_description_space).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.popup_classic_description).getParent()).setWeightSum(3);
			findViewById(R.id.popup_classic_description).setVisibility(View.GONE);
			TextView titleTv = (TextView) findViewById(R.id.popup_classic_title);
			titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Tools.convertSpToSp(15, getContext()));
			titleTv.setGravity(Gravity.CENTER);
		}
	}

	/**
	 * Sets behaviour for principal button
	 *
	 * @param behaviour
	 */
	public void setMainBehaviour(Runnable behaviour) {
		// Replaces any earlier main behaviour; null is allowed.
		mainBehaviour = behaviour;
	}

	/**
	 * Sets behaviour for minor button
	 *
	 * @param behaviour
	 */
	public void setMinorBehaviour(Runnable behaviour) {
		// Replaces any earlier minor behaviour; null is allowed.
		minorBehaviour = behaviour;
	}

	/**
	 * Sets behaviour for cancel/hide window
	 *
	 * @param behaviour
	 */
	public void setCancelBehaviour(final Runnable behaviour) {
		// Replaces the cancel listener set in init, so cancelling no longer runs the main or minor
		// behaviour. It runs only this Runnable, if it is not null, and then dismisses.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				if (behaviour != null) behaviour.run();
				ClassicPopup.this.dismiss();
			}
		});
	}

	/**
	 * Command when main is pressed
	 */
	private void actionMain() {
		// The behaviour runs first; the dialog is dismissed afterwards whatever the behaviour did.
		if (mainBehaviour != null) mainBehaviour.run();
		dismiss();
	}

	/**
	 * Command when minor is pressed
	 */
	private void actionMinor() {
		if (minorBehaviour != null) minorBehaviour.run();
		dismiss();
	}

	/**
	 * Sets the title to the regular bold font at a smaller size
	 */
	public void unboldTitle() {
		// The size goes through setTextSize(float), which the platform reads as sp, after
		// Tools.convertSpToSp(14).
		Typeface classic = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BOLD);
		((TextView) findViewById(R.id.popup_classic_title)).setTypeface(classic);
		((TextView) findViewById(R.id.popup_classic_title)).setTextSize(Tools.convertSpToSp(14, getContext()));
	}

	/**
	 * Makes cancelling the popup trigger the main action
	 */
	public void invertCancelBehaviour() {
		// Like setCancelBehaviour, this replaces the current cancel listener; here cancelling runs
		// the main behaviour and dismisses, as in the one-button setup.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				actionMain();
			}
		});
	}
}
