package com.garsavex.solitaire98.utils;

/**
 * Maps old numeric appearance codes to their string IDs
 */
public class FossileScanner {

    /**
     * Get the appearance ID matching an old numeric code
     */
    public static String getAppearanceID(int oldCode){
        // These numbers are the old codes, so renumbering a case changes which appearance an old
        // value maps to.
        switch (oldCode){
            case 0:
                return "shark";
            case 1:
                return "motif_2";
            case 2:
                return "robot";
            case 3:
                return "pc_retro";
            case 4:
                return"motif_1";
            case 5:
                return "jurassik";
            case 6:
                return "fraise";
            case 7:
                return "beach";
            case 8:
                return "hand";
            case 9:
                return "fruits_party";
            case 10:
                return "euro";
        }
        // Codes outside 0-10 give null, so callers must handle that.
        return null;
    }
}
