/*
 * Builds one statistics screen for a single game mode from that mode's saved counters.
 * onCreateView turns the page number into a mode, reads that mode's preferences file, and fills
 * the text rows. showCircularRatio draws the won and lost pie gauges. When no game has been
 * played, an overlay is shown and the method returns before any ratio or average is computed, so
 * there is never a division by zero. The page number must be set through newInstance, because
 * onCreateView reads it from the arguments.
 */
package com.garsavex.solitaire98.stats;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.solitaire98.R;
import com.garsavex.solitaire98.SolitaireApplication;
import com.garsavex.solitaire98.utils.CustomFontsLoader;
import com.garsavex.solitaire98.utils.Tools;

/**
 * Page displaying stats for one game mode
 */
public class StatsPage extends Fragment{

    /**
     * Argument key holding the 1-based section number passed to newInstance.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Zero-based mode index from 0 to 3: values 2 and up are Vegas, even values deal one card; it
     * is set in onCreateView.
     */
    private int pageID;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static StatsPage newInstance(int sectionNumber) {
        StatsPage fragment = new StatsPage();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stats, container, false);
        Log.d("stats", "onCreateView stats' page "+pageID);
        // Converts the 1-based section number back to 0..3; for example, section 3 gives pageID 2,
        // which is Vegas with one card, matching the adapter's title for position 2.
        pageID = getArguments().getInt(ARG_SECTION_NUMBER)-1;
        Typeface thin = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_REGULAR);
        Typeface classic = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BOLD);
        Typeface bold = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BLACK);
        ((TextView)rootView.findViewById(R.id.stats_best_score_title)).setTypeface(bold);
        ((TextView)rootView.findViewById(R.id.stats_best_score_count)).setTypeface(bold);
        ((TextView)rootView.findViewById(R.id.stats_won_title)).setTypeface(thin);
        ((TextView)rootView.findViewById(R.id.stats_won_count)).setTypeface(bold);
        ((TextView)rootView.findViewById(R.id.stats_loss_title)).setTypeface(thin);
        ((TextView)rootView.findViewById(R.id.stats_loss_count)).setTypeface(bold);
        // The Vegas score row only makes sense for Vegas pages (pageID 2 and 3), so it is removed
        // from the layout for the two normal modes.
        if(pageID<2) //normal modes
            rootView.findViewById(R.id.stats_row_vegas_score).setVisibility(View.GONE);
        // Selects the mode file with two flags taken from pageID, for example 3 gives Vegas true
        // and one-card false.
        SharedPreferences saveFile = ((SolitaireApplication)getActivity().getApplication()).getStatsManager().getModeFile(
                getContext(),
                pageID>=2,    //vegas mode
                pageID%2 == 0 //one card dealt
        );
        // Kept as a float so every ratio and average below uses floating division instead of
        // truncating integer division.
        float totalGames = saveFile.getInt(StatsManager.TOTAL_GAMES_KEY, 0);
        // With no recorded games, the rows keep their layout defaults and the gauges are left
        // untouched.
        if(totalGames <= 0){ //empty file
            rootView.findViewById(R.id.stats_overlay_no_game).setVisibility(View.VISIBLE);
            ((TextView)rootView.findViewById(R.id.stats_label_no_game)).setTypeface(classic);
            return rootView;
        }
        ((TextView)rootView.findViewById(R.id.stats_best_score_count)).setText(String.valueOf(saveFile.getInt(StatsManager.BEST_SCORE_KEY, 0)));
        float totalWonGames = saveFile.getInt(StatsManager.TOTAL_WON_GAMES_KEY, 0);
        // Lost games are not stored; they are derived as total minus won, for example 10 games and
        // 3 wins give 7 losses.
        int totalLostGames = (int)(totalGames-totalWonGames);
        // Fraction of games won, between 0 and 1 when the won count does not exceed the total: 3
        // of 10 gives 0.3.
        float wonRatio = totalWonGames/totalGames;
        showCircularRatio(((ImageView)rootView.findViewById(R.id.stats_won_graph)), wonRatio, true);
        // The loss gauge gets the complementary fraction and sweeps the other way, so the two arcs
        // together close the circle.
        showCircularRatio(((ImageView)rootView.findViewById(R.id.stats_loss_graph)), 1-wonRatio, false);
        ((TextView)rootView.findViewById(R.id.stats_won_count)).setText((int) totalWonGames+" ("+Math.round(wonRatio*100)+"%)");
        ((TextView)rootView.findViewById(R.id.stats_loss_count)).setText(totalLostGames + " ("+ (100 - Math.round(wonRatio*100)) +"%)");
        // The running Vegas score is filled only on Vegas pages, where its row was left visible.
        if(pageID >= 2){ //vegas mode
            ((StatsLine)rootView.findViewById(R.id.stats_row_vegas_score)).setValue(String.valueOf(saveFile.getInt(StatsManager.CURRENT_VEGAS_SCORE_KEY, 0)));
        }
        // The average time is the total time divided by all games played, rounded to a whole value
        // before formatting.
        long totalTime = saveFile.getLong(StatsManager.PLAYED_TIME_KEY, 0);
        long bestTime = saveFile.getLong(StatsManager.BEST_GAME_TIME_KEY, 0);
        ((StatsLine)rootView.findViewById(R.id.stats_row_best_time)).setValue(Tools.formatTime(bestTime));
        ((StatsLine)rootView.findViewById(R.id.stats_row_average_time)).setValue(Tools.formatTime(Math.round(totalTime/totalGames)));
        // Total moves are averaged over won games only, not over all games played; 0 without a win.
        int totalMoves = saveFile.getInt(StatsManager.TOTAL_PLAYED_MOVES_KEY, 0);
        ((StatsLine)rootView.findViewById(R.id.stats_row_average_moves)).setValue(String.valueOf(totalWonGames > 0 ? Math.round(totalMoves/totalWonGames) : 0));
        ((StatsLine)rootView.findViewById(R.id.stats_row_min_moves)).setValue(String.valueOf(saveFile.getInt(StatsManager.BEST_GAME_MOVES_KEY, 0)));
        ((StatsLine)rootView.findViewById(R.id.stats_row_max_moves)).setValue(String.valueOf(saveFile.getInt(StatsManager.WORST_GAME_MOVES_KEY, 0)));
        return rootView;
    }

    /**
     * Hides the gauge at 0, shows the untouched drawable at 1, and otherwise masks the coloured
     * gauge image into a pie slice; for example, ratio 0.25 sweeps 90 degrees.
     */
    private void showCircularRatio(ImageView fullGauge, float ratio, boolean clockwise){//ratio between 0 and 1
        // Returning here also avoids building a bitmap for an empty arc.
        if(ratio <= 0){
            fullGauge.setVisibility(View.INVISIBLE);
            return;
        }
        // A full ratio needs no masking, so the drawable already set on the view is shown as it
        // is.
        if(ratio >= 1){
            fullGauge.setVisibility(View.VISIBLE);
            return;
        }
        //retrieve the current drawable of the gauge
        Drawable fullDrawable = fullGauge.getDrawable();
        //retrieve the green or red gauge
        Bitmap gauge = BitmapFactory.decodeResource(
            getResources(),
            clockwise ? R.drawable.graph_green : R.drawable.graph_red
        );
        // The new bitmap takes the intrinsic size of the view's current drawable, so the pie slice
        // matches the image it replaces.
        int w = fullDrawable.getIntrinsicWidth();
        int h = fullDrawable.getIntrinsicHeight();
        Log.d("gauge", "[w;h] = ["+fullDrawable.getIntrinsicWidth() + ";" + fullDrawable.getIntrinsicHeight()+"]");
        Bitmap merge = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas mask = new Canvas(merge);
        //create a mask of black according to the ratio
        Paint maskPaint = new Paint(Color.BLACK);
        // Android measures angles clockwise from three o'clock, so the start angle of 90 is the
        // bottom of the circle; the won arc sweeps positive (clockwise) and the loss arc negative,
        // both starting from the bottom.
        mask.drawArc(
                new RectF(0, 0, w, h),
                90,
                (clockwise ? 1 : -1)*(ratio * 360), //the angle increases clockwise
                true,
                maskPaint
        );
        //keep the gauge only where the mask was drawn
        Paint pMerge = new Paint();
        // SRC_IN keeps the gauge's pixels only where the arc already put opaque pixels, cutting
        // the image into the pie slice.
        pMerge.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        mask.drawBitmap(gauge, 0, 0, pMerge);
        //apply this new image as the current one
        fullGauge.setImageBitmap(merge);
        //make the gauge visible
        fullGauge.setVisibility(View.VISIBLE);
    }
}
