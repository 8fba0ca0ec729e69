/*
 * Loads the custom typefaces from the app's assets the first time any of them is requested and
 * caches them in a static array. Lookups index that array by the enum ordinal, so the enum order
 * and the file list order must stay aligned.
 */
package com.garsavex.solitaire98.utils;

import android.content.Context;
import android.graphics.Typeface;

public class CustomFontsLoader {
    public enum CustomFont {
        RUDA_BLACK,
        RUDA_REGULAR,
        RUDA_BOLD,
        WIN95,
        LATO_BOLD,
        LATO_REGULAR
    }
    /**
     * Asset file names in the same order as CustomFont; entry i is loaded for the constant whose
     * ordinal is i.
     */
    private static String[] addresses = {
        "Ruda-Black.ttf",
        "Ruda-Regular.ttf",
        "Ruda-Bold.ttf",
        "Win95_3.ttf",
        "Lato-Bold.ttf",
        "Lato-Regular.ttf"
    };
    private static Typeface[] fonts = new Typeface[6];
    private static boolean fontsLoaded = false;
    /**
     * Loop bound for loading; it must equal the length of both arrays and the number of enum
     * constants.
     */
    private static int TOTAL = 6; // number of custom fonts

    /**
     * load all custom font files in memory
     */
    private static void loadFonts(Context context){
        for(int i=0;i<TOTAL;i++)
            fonts[i] = Typeface.createFromAsset(context.getAssets(), addresses[i]);
        fontsLoaded = true;
    }

    public static Typeface getTypeFace(Context context, CustomFont which){
        // Only the first call loads, using its context; every later call returns the cached
        // typeface and ignores the context passed in.
        if(!fontsLoaded)
            loadFonts(context);
        return fonts[which.ordinal()];
    }
}
