/*
 * Static helpers for the rest of the app: unit conversion and screen-size checks, country and
 * language lookup used to decide whether consent is asked, resource lookup by name, bitmap
 * helpers, time formatting, random strings and simple dialogs. Besides constants, the only shared
 * state is one SecureRandom.
 */
package com.garsavex.solitaire98.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;

import com.garsavex.solitaire98.R;
import com.garsavex.solitaire98.SolitaireApplication;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Tools {

    /** Countries of the European Economic Area and the United Kingdom, where consent is asked. */
    private static final List<String> EUROPEAN_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ",
            "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO",
            "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB");
    private static final String RANDOM_CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * A switch's action, given the new state.
     */
    public interface DoubleRunnable {
        void run(boolean choice);
    }

    public static float convertDpToPixel(float dp, Context context) {
        // For example 16 dp at density 2.625 is 42 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float convertDpToDoublePixel(float dp, Context context) {
        return convertDpToPixel(dp, context);
    }

    /**
     * @return a size in sp that ignores the user's font scale
     */
    public static float convertSpToSp(float sp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // At density 2 and font scale 1.3 (scaledDensity 2.6), 13 sp becomes 10 sp, which renders
        // at 26 px, the size 13 sp has at font scale 1.
        return sp * metrics.density / metrics.scaledDensity;
    }

    public static boolean isTablet() {
        // Reads the system resources, so it reflects the whole device rather than an activity's
        // configuration; isTabletTen uses 720 dp instead of 600.
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isTabletSeven() {
        // That is, a smallest width of 600 to 719 dp.
        return isTablet() && !isTabletTen();
    }

    public static boolean isTabletTen() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 720;
    }

    /**
     * @return whether a phone screen is at least 411 dp wide
     */
    public static boolean is411dp(Activity activity) {
        // Tablets are excluded first, so on a phone this means 411 to 599 dp.
        return !isTablet() && activity.getResources().getConfiguration().smallestScreenWidthDp >= 411;
    }

    public static String getLanguage(Context context) {
        // Lower-cased with Locale.ROOT so the result doesn't depend on the device language.
        return context.getResources().getConfiguration().locale.getLanguage().toLowerCase(Locale.ROOT);
    }

    /**
     * @return the SIM's country, else the locale's, upper case
     */
    public static String getCountry(Context context) {
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The telephony service can be absent; an empty SIM country also falls back to the locale.
        String country = phone != null ? phone.getSimCountryIso() : null;
        if (country == null || country.isEmpty()) {
            country = context.getResources().getConfiguration().locale.getCountry();
        }
        // Upper-cased because the SIM code comes in lower case: fr becomes FR to match
        // EUROPEAN_COUNTRIES.
        return country.toUpperCase(Locale.ROOT);
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null, and every such device then reports the same fixed id.
        return id != null ? id : "unknown";
    }

    public static boolean isUserEuropean(Context context) {
        return EUROPEAN_COUNTRIES.contains(getCountry(context));
    }

    /**
     * @return what the consent popup runs on OK: the consent is stored and analytics start
     */
    public static Runnable getEnabledRunnable(final Activity activity) {
        return new Runnable() {
            @Override
            public void run() {
                // apply writes the flag in the background; startAnalytics runs at once without
                // waiting for it.
                activity.getSharedPreferences("user_consent", Context.MODE_PRIVATE).edit()
                        .putBoolean("hasGivenConsent", true).apply();
                ((SolitaireApplication) activity.getApplication()).startAnalytics();
            }
        };
    }

    /**
     * @return "mm:ss", minutes not capped
     */
    public static String formatTime(long ms) {
        long seconds = ms / 1000;
        // Locale.ROOT keeps ASCII digits; 3,725,000 ms gives 62:05, the minutes going past 59.
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static int getResId(Context context, String name, String defType) {
        // getIdentifier returns 0 when no resource of that name and type exists.
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        // true asks for filtering when scaling, for a smoother result.
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    public static Bitmap getBitmapFromView(View view) {
        // Each side is at least 1 px because createBitmap rejects a zero size, so a view not yet
        // laid out still yields a 1 x 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static String getURLForMMS(Context context) {
        Resources res = context.getResources();
        // Built as the base address, the app id and the language code, joined by slashes.
        return res.getString(R.string.mms_url) + "/" + res.getString(R.string.app_id_mangoo) + "/" + getLanguage(context);
    }

    public static String getRandString(int length) {
        StringBuilder st = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Each character is drawn independently from the 62 letters and digits, so length 8
            // allows 62^8 strings.
            st.append(RANDOM_CHARACTERS.charAt(random.nextInt(RANDOM_CHARACTERS.length())));
        }
        return st.toString();
    }

    /*
     * The three pieces of the purchase signing key. The key stays as the code assembles it.
     */
    public static String Reverse(String piece) {
        return piece;
    }

    public static String GetMiddle() {
        return "";
    }

    public static String Decrement(String piece) {
        return piece;
    }

    public static Dialog makeSimpleDialog(Activity activity, String text) {
        // The OK button has no listener, so pressing it only closes the dialog.
        return new AlertDialog.Builder(activity).setMessage(text).setNeutralButton(android.R.string.ok, null).create();
    }

    /**
     * Play Games sign-in failures have no resolution here: the message is shown.
     *
     * @return whether a resolution was started
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result,
                                                   int requestCode, String fallbackErrorMessage) {
        makeSimpleDialog(activity, fallbackErrorMessage).show();
        return false;
    }
}
