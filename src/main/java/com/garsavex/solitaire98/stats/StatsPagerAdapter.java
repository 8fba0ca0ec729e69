/*
 * Feeds the stats pager with exactly four StatsPage fragments, one per combination of scoring mode
 * and cards dealt. Position p is passed to StatsPage as section p+1, and the page subtracts one
 * again, so pages and titles share the mapping 0 Normal one card, 1 Normal three cards, 2 Vegas
 * one card, 3 Vegas three cards.
 */
package com.garsavex.solitaire98.stats;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.garsavex.solitaire98.R;

public class StatsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Kept only to resolve the localized strings used in page titles.
     */
    private Context ctx;
    public StatsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        ctx = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Shifted to 1-based because StatsPage subtracts one from the section number.
        return StatsPage.newInstance(position + 1);
    }

    @Override
    public int getCount() {
        //number of modes X number of cards dealt
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Resources rsc = ctx.getResources();
        // Positions outside 0..3 leave this null; getCount keeps the pager within that range.
        String s = null;
        switch (position){
            case 0:
                s = rsc.getString(R.string.Normal)+" - "+rsc.getString(R.string.OneCard);
                break;
            case 1:
                s = rsc.getString(R.string.Normal)+" - "+rsc.getString(R.string.ThreeCards);
                break;
            case 2:
                s = rsc.getString(R.string.Vegas)+" - "+rsc.getString(R.string.OneCard);
                break;
            case 3:
                s = rsc.getString(R.string.Vegas)+" - "+rsc.getString(R.string.ThreeCards);
                break;
        }
        return s;
    }
}
