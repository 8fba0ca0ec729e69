/*
 * Shows the end-of-game dialog with the final score and three choices: new game, restart or
 * continue. Each button first updates static flags on MainActivity, then runs the Runnable stored
 * by its setter, if there is one, and dismisses the popup. The continue button also logs an
 * analytics event. The constructor records in MainActivity whether the timer was stopped. The
 * popup cannot be cancelled, so the player must press one of the buttons to leave it.
 */
package com.garsavex.solitaire98.popups;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsavex.solitaire98.MainActivity;
import com.garsavex.solitaire98.R;
import com.garsavex.solitaire98.analytics.FlurryManager;
import com.garsavex.solitaire98.utils.CustomFontsLoader;
import com.garsavex.solitaire98.utils.FlexibleBitmap;
import com.garsavex.solitaire98.utils.MyChronometer;
import com.garsavex.solitaire98.utils.Tools;

import java.util.HashMap;
import java.util.Map;

/***
 * Popup shown when the game is lost
 */
public class LostGamePopup extends Popup {


	/**
	 * Looked up only when a button is clicked, so they may be set after construction; a null
	 * behaviour just dismisses.
	 */
	private Runnable newGameBehaviour, startAgainBehaviour, continueBehaviour;
	private MainActivity activityRef;


	public LostGamePopup(Context ctx, int gameScore, MyChronometer timer, boolean stopped) {
		super(ctx);

		// The context must be a MainActivity; any other context makes this cast throw
		// ClassCastException.
		activityRef = (MainActivity) ctx;

		setContentView(R.layout.popup_lost_game);
		init(gameScore);
		// Static flag on MainActivity, copied from the caller's stopped argument.
		MainActivity.timerStopByLostPopup = stopped;

		// Back presses and cancellation cannot close this popup; only its buttons can.
		setCancelable(false);
	}

	/**
	 * The score label replaces the literal token %i in the LostGameScore string. For example, a
	 * score of 120 puts 120 where %i stood, and any other tokens are left as they are.
	 */
	private void init(int score) {

		((TextView) findViewById(R.id.popup_lost_game_score))
				.setText(getContext().getString(R.string.LostGameScore).replace("%i", String.valueOf(score)));

		// Both typefaces load the same WIN95 font, so every label and button ends up with it.
		Typeface titleTTF = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.WIN95);
		Typeface textTTF = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.WIN95);

		((TextView) findViewById(R.id.popup_generic_title)).setTypeface(titleTTF);
		((TextView) findViewById(R.id.popup_lost_game_description)).setTypeface(textTTF);
		((TextView) findViewById(R.id.popup_lost_game_score)).setTypeface(titleTTF);
		((Button) findViewById(R.id.popup_lost_game_btn_newgame)).setTypeface(titleTTF);
		((Button) findViewById(R.id.popup_lost_game_btn_restart)).setTypeface(titleTTF);
		((Button) findViewById(R.id.popup_lost_game_btn_continue)).setTypeface(titleTTF);

		findViewById(R.id.popup_lost_game_btn_newgame).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// New game and restart both set isFirstPlay before their behaviour runs, so the
				// behaviour already sees the flag set.
				MainActivity.isFirstPlay = true;
				newGame();
			}
		});

		findViewById(R.id.popup_lost_game_btn_restart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.isFirstPlay = true;
				startAgain();
			}
		});

		findViewById(R.id.popup_lost_game_btn_continue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logs a popup_lose_click event whose action parameter is continue, then sets
				// restartFirstMove before the continue behaviour runs.
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("action", "continue");
				FlurryManager.logEvent("popup_lose_click", flurryParams, false);
				MainActivity.restartFirstMove = true;
				close();
			}
		});
	}

	private void setRepeatedBackground() {
	}

	private void setRepeatBtnBackground(View v, int w, int h) {
		if (w == 0 || h == 0) return;
		Bitmap squareBtn = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.btn_share);
		FlexibleBitmap flex = new FlexibleBitmap(squareBtn, new Rect(
				(int) Tools.convertDpToPixel(4, getContext()),
				(int) Tools.convertDpToPixel(4, getContext()),
				(int) Tools.convertDpToPixel(28, getContext()),
				(int) Tools.convertDpToPixel(28, getContext())), false);
		Bitmap trueBack = flex.get(w, h);
		Bitmap squareBtnHover = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.btn_share_hover);
		FlexibleBitmap flexHover = new FlexibleBitmap(squareBtnHover, new Rect(
				(int) Tools.convertDpToPixel(4, getContext()),
				(int) Tools.convertDpToPixel(4, getContext()),
				(int) Tools.convertDpToPixel(28, getContext()),
				(int) Tools.convertDpToPixel(28, getContext())), false);
		Bitmap trueBackHover = flexHover.get(w, h);
		StateListDrawable res = new StateListDrawable();
		res.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(trueBackHover));
		res.addState(new int[]{android.R.attr.state_focused}, new BitmapDrawable(trueBackHover));
		res.addState(new int[]{}, new BitmapDrawable(trueBack));
		v.setBackgroundDrawable(res);
	}

	public void setNewGameBehaviour(Runnable behaviour) {
		newGameBehaviour = behaviour;
	}

	public void setStartAgainBehaviour(Runnable behaviour) {
		startAgainBehaviour = behaviour;
	}

	public void setContinueBehaviour(Runnable behaviour) {
		continueBehaviour = behaviour;
	}

	/**
	 * Command when new game is pressed
	 */
	private void newGame() {
		// The behaviour runs before dismiss, after the click handler has already set isFirstPlay.
		if (newGameBehaviour != null) newGameBehaviour.run();
		dismiss();
	}

	/**
	 * Command when restart is pressed
	 */
	private void startAgain() {
		// Same order as newGame: the flag is set, the behaviour runs, and then the popup is
		// dismissed.
		if (startAgainBehaviour != null) startAgainBehaviour.run();
		dismiss();
	}

	private void close() {
		// Runs after restartFirstMove has been set by the continue click handler.
		if (continueBehaviour != null) continueBehaviour.run();
		dismiss();
	}

	private void handleClickMenu() {
		this.dismiss();
		/** Quitting just the game activity */
		try {
			activityRef.finish();
		} catch (Exception e) {
			Log.e("important", "Could not quit game's activity from popup's menu button", e);
		}
	}
}
