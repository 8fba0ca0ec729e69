/*
 * Shows the statistics screen as a ViewPager of pages, with a title, left and right arrows and
 * four page dots kept in step with the current page. Page changes from swipes or arrow taps reach
 * onPageSelected, which calls refreshNavigation. That method clamps the index to 0–3, highlights
 * the matching dot, dims an arrow at either end and sets the title from the adapter. An arrow's
 * alpha also serves as its enabled state: taps on a dimmed arrow are ignored. Immersive
 * full-screen mode is applied on create and on resume, and again whenever the system bars change
 * visibility.
 */
package com.garsavex.solitaire98;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.solitaire98.analytics.FlurryManager;
import com.garsavex.solitaire98.stats.StatsPagerAdapter;
import com.garsavex.solitaire98.utils.CustomFontsLoader;
import com.garsavex.solitaire98.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class StatsActivity extends AppCompatActivity {

    private ViewPager mViewPager;
    private StatsPagerAdapter mPagerAdapter;

    private TextView pageTitle;
    private ImageView leftArrow;
    private ImageView rightArrow;

    /**
     * The four page-indicator dots in page order. refreshNavigation indexes them 0–3 and does
     * nothing until all four are present.
     */
    private List<ImageView> dots;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Reapplies the immersive flags each time the system bars change visibility, for example
        // after the user swipes them in, so they hide again.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int i) {
                setSystemUiVisibilityMode();
            }
        });




        setContentView(R.layout.activity_stats);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // The adapter must exist before initViews runs, because initViews reads page 0's title
        // from it.
        mPagerAdapter =
                new StatsPagerAdapter(
                        getSupportFragmentManager(), this);

        mViewPager = (ViewPager) findViewById(R.id.stats_container);
        mViewPager.setAdapter(mPagerAdapter);

        initToolbar(toolbar);
        initViews();


        setSystemUiVisibilityMode();

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d("stats", "Page " + position + " selected");
                // Arrow taps call setCurrentItem, which also ends up here, so swipes and taps
                // share this one navigation update.
                refreshNavigation(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Clears the toolbar's built-in title so only the custom toolbar_title TextView shows, then
     * gives that view the bold font and converted text size. onResume calls it again.
     */
    private void initToolbar(Toolbar toolbar)
    {

        Typeface bold = CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.RUDA_BOLD);

        toolbar.setTitle("");
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setTypeface(bold);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setTextSize(Tools.convertSpToSp(20, this));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restores the toolbar styling and hidden system bars each time the activity comes back to
        // the foreground.
        initToolbar((Toolbar) findViewById(R.id.toolbar));
        setSystemUiVisibilityMode();
        FlurryManager.logPage("statistics");

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    private void initViews()
    {

        pageTitle = findViewById(R.id.stats_page_title);
        leftArrow = findViewById(R.id.stats_arrow_left);
        rightArrow = findViewById(R.id.stats_arrow_right);

        Typeface bold = CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.RUDA_BLACK);
        pageTitle.setTypeface(bold);


        // Only the title is set here. Dot and arrow alpha stay as the layout defines them until
        // the first onPageSelected call.
        pageTitle.setText(mPagerAdapter.getPageTitle(0));



        dots = new ArrayList<>();
        dots.add((ImageView)findViewById(R.id.stats_dot_1));
        dots.add((ImageView)findViewById(R.id.stats_dot_2));
        dots.add((ImageView)findViewById(R.id.stats_dot_3));
        dots.add((ImageView)findViewById(R.id.stats_dot_4));


        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An alpha below 1 means refreshNavigation dimmed this arrow at an end page. For
                // example, on page 0 the left arrow is 0.3, so a tap does nothing.
                if (view.getAlpha() < 1)
                {
                    return;
                }

                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
            }
        });

        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getAlpha() < 1)
                {
                    return;
                }

                // No upper bound is checked here. The right arrow is dimmed on page 3, so this tap
                // is already ignored.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            }
        });
    }

    /**
     * Brings the dots, arrows and title in line with the given page. It assumes exactly four
     * pages, numbered 0 to 3.
     */
    private void refreshNavigation(int currentPageID)
    {
        if (dots == null || dots.size() < 4)
            return;

        // Clamping keeps the dot index in range. For example, a position of 5 becomes 3, which
        // lights the last dot and dims the right arrow.
        if (currentPageID < 0)
            currentPageID = 0;
        else if (currentPageID > 3)
            currentPageID = 3;



        for (int i = 0; i < 4; i++)
        {
            // The selected dot is fully opaque and the rest are at half opacity.
            dots.get(i).setAlpha(currentPageID == i ? 1.0f : 0.5f);
        }

        if (currentPageID <= 0)
        {
            leftArrow.setAlpha(0.3f);
        }
        else
        {
            leftArrow.setAlpha(1.0f);
        }

        if (currentPageID >= 3)
        {
            rightArrow.setAlpha(0.3f);
        }
        else
        {
            rightArrow.setAlpha(1.0f);
        }

        // The title is read for the clamped index, so it always matches the highlighted dot.
        pageTitle.setText(mPagerAdapter.getPageTitle(currentPageID));
    }


    /**
     * Turns on sticky immersive mode, hiding both the navigation and status bars. The layout flags
     * lay content out as if the bars were absent, so it does not resize when they briefly appear.
     * The returned decor view is ignored by the callers here.
     */
    private View setSystemUiVisibilityMode() {
        // Set the IMMERSIVE flag.
        // This snippet hides the system bars.
        View decorView = getWindow().getDecorView();
        int uiOptions =  View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        decorView.setSystemUiVisibility(uiOptions);

        return decorView;
    }
}
