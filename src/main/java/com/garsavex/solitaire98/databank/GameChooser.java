/*
 * Turns a deal id into a shuffled 52-card deck. The cards are listed in a fixed suit-by-value
 * order and then shuffled with a Random seeded by the id, so the same id repeats the same
 * permutation. chooseGame picks an id in 0..999999.
 */
package com.garsavex.solitaire98.databank;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Deals: "<id>/<52 card tokens separated by ;>". The same id always gives the same deal.
 */
public class GameChooser {

    private static final int DEAL_COUNT = 1000000;
    private static final Random random = new Random();

    public static String chooseGame(Context context, boolean vegas, boolean oneCard, boolean dailyChallenge) {
        return getThisGame(context, random.nextInt(DEAL_COUNT));
    }

    public static String getThisGame(Context context, int id) {
        ArrayList<String> cards = new ArrayList<>();
        for (String suit : new String[] {"s", "h", "c", "d"}) {
            for (int value = 1; value <= 13; value++) {
                // Tokens use Card's format, the value followed by the suit letter, from 1s up to
                // 13d.
                cards.add(value + suit);
            }
        }
        Collections.shuffle(cards, new Random(id));
        StringBuilder deal = new StringBuilder().append(id).append('/');
        for (int i = 0; i < cards.size(); i++) {
            if (i > 0) deal.append(';');
            deal.append(cards.get(i));
        }
        return deal.toString();
    }
}
