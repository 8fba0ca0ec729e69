package com.garsavex.solitaire98.appearance;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.garsavex.solitaire98.utils.FossileScanner;

/**
 * Contains the player's appearance (card back),
 * along with load & save functions.
 */
public class AppearanceProfile {
    private String value;

    /**
     * Init from saved data, or defaults
     */
    public void load(Context ctx) {
        value = "beach";
        final SharedPreferences save = ctx.getSharedPreferences("full_appearance", Context.MODE_PRIVATE);
        // The flag is absent until the first save, so a fresh install reads true and runs the
        // migration branch exactly once.
        boolean firstTime = save.getBoolean("firstTime", true);
        if(firstTime) {
            // Build a new AppearanceProfile from default
            loadDefault();
            // Check if the older appearance preferences hold a card back we can restore
            final SharedPreferences fossil = ctx.getSharedPreferences("SOLITAIRE_APPEARANCE", Context.MODE_PRIVATE);
            // A missing "card" int reads as -1, so only a stored value of 0 or more counts as an
            // older card back.
            boolean isPresent = fossil.getInt("card", -1) >= 0;
            if(isPresent) loadFromFossil(fossil);
            // Save this new appearanceProfile to file
            saveToFile(save);
        } else {
            // Restore appearance profile from file
            loadFromFile(save);
        }
    }

    /**
     * Defaults...
     */
    private void loadDefault() {
        value = "beach";
    }

    /**
     * Load from the full_appearance preferences
     */
    private void loadFromFile(SharedPreferences save) {
        try {
            value = save.getString("cardBack", "beach");
        } catch (Exception e) {
            Log.e("important", "Could not load appearance", e);
            loadDefault();
        }
    }

    /**
     * Migrate the card back from the older appearance preferences
     */
    private void loadFromFossil(SharedPreferences fossil) {
        // Card parameters
        int oldBack = fossil.getInt("card", -1);
        String newBack = FossileScanner.getAppearanceID(oldBack);
        // A null result from the scanner keeps the default "beach".
        if(newBack != null) value = newBack;
    }

    /**
     * Save (in sharedPref)
     */
    public void saveToFile(Context ctx) {
        final SharedPreferences save = ctx.getSharedPreferences("full_appearance", Context.MODE_PRIVATE);
        saveToFile(save);
    }
    private void saveToFile(SharedPreferences save) {
        try {
            SharedPreferences.Editor editor = save.edit();
            // Clearing firstTime makes every later load read cardBack and never look at the older
            // preferences again.
            editor.putBoolean("firstTime", false);
            editor.putString("cardBack", value);
            // commit writes synchronously, so the flag and the back are stored together before
            // this returns.
            editor.commit();
        } catch (Exception e) {
            Log.e("important", "Could not save chosen appearance", e);
        }
    }

    /**
     * Accessors
     */
    public String getCurrentBack() {
        return value;
    }
    public void setCurrentBack(String value) {
        this.value = value;
    }

    /**
     * Utility
     */
    public void restoreState(String state) {
        value = state;
    }
}
