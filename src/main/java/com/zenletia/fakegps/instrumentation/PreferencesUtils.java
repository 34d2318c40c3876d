/*
 * Typed getters and setters over one SharedPreferences store, plus helpers built on them.
 * Positions are saved as a pair of keys under a prefix. The route and joystick states are kept as
 * ints. Accuracy and altitude are drawn at random between two numeric settings, alongside the pro
 * flag and a counter that spaces out interstitial ads. Every write uses apply, so later reads see
 * it at once while the disk write happens in the background.
 */
package com.zenletia.fakegps.instrumentation;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import java.util.Random;

/**
 * The app's settings and state, all in the default shared preferences that the settings screen
 * writes. Numeric settings are stored as strings and read with getIntegerValue.
 */
public class PreferencesUtils {
    public static final String PREF_SHOW_TUTORIAL = "PREF_SHOW_TUTORIAL";
    public static final String PREF_INIT_MESSAGE_AFTER_PURCHASE_PRO = "PREF_INIT_MESSAGE_AFTER_PURCHASE_PRO";
    public static final String PREF_LAST_GOTO_LOCATION = "PREF_LAST_GOTO_LOCATION";
    public static final String PREF_LAST_SERVICE_STATUS = "PREF_LAST_SERVICE_STATUS";
    public static final String PREF_SERVICE_GPS_FINISH = "PREF_SERVICE_GPS_FINISH";
    public static final String PREF_VELOCITY_SELECTED = "PREF_VELOCITY_SELECTED";
    public static final String PREF_MIN_ACCURACY = "PREF_MIN_ACCURACY";
    public static final String PREF_MAX_ACCURACY = "PREF_MAX_ACCURACY";
    public static final String PREF_MIN_ALTITUDE = "PREF_MIN_ALTITUDE";
    public static final String PREF_MAX_ALTITUDE = "PREF_MAX_ALTITUDE";
    public static final String PREF_UPDATE_LOCATION_TIME = "PREF_UPDATE_LOCATION_TIME";
    public static final String PREF_MOCK_LATITUDE = "PREF_MOCK_LATITUDE";
    public static final String PREF_MOCK_LONGITUDE = "PREF_MOCK_LONGITUDE";
    private static final String PREF_LAST_MOCK = "PREF_LAST_MOCK";
    private static final String PREF_POINT_JOYSTICK = "PREF_POINT_JOYSTICK";
    private static final String PREF_LAST_STATE_JOYSTICK = "PREF_LAST_STATE_JOYSTICK";
    private static final String PREF_PRO = "PREF_PRO";
    private static final String PREF_INTERSTITIAL_COUNT = "PREF_INTERSTITIAL_COUNT";
    /**
     * Every MAX_INTERSTITIAL_COUNT-th chance to show an interstitial is taken.
     */
    private static final int MAX_INTERSTITIAL_COUNT = 3;
    /**
     * One generator shared by all random reads in the process.
     */
    private static final Random random = new Random();

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A missing flag reads false, except the tutorial flag, which reads true until it is cleared.
     */
    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, PREF_SHOW_TUTORIAL.equals(key));
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply makes the value visible at once and writes it to disk asynchronously.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String key) {
        // A missing key reads as the empty string.
        return prefs(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        // A missing key reads as 0.
        return prefs(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static double getDouble(Context context, String key) {
        // Doubles are stored as the long holding their bit pattern, so no precision is lost. A
        // missing key gives bits 0, which is 0.0.
        return Double.longBitsToDouble(prefs(context).getLong(key, 0));
    }

    /**
     * A position is kept as PREFIX_LATITUDE and PREFIX_LONGITUDE, as PREF_MOCK_LATITUDE is.
     */
    private static void putLatLng(Context context, String prefix, double latitude, double longitude) {
        // Both coordinates go in one edit, so they are applied together.
        prefs(context).edit()
                .putLong(prefix + "_LATITUDE", Double.doubleToRawLongBits(latitude))
                .putLong(prefix + "_LONGITUDE", Double.doubleToRawLongBits(longitude))
                .apply();
    }

    private static LatLng getLatLng(Context context, String prefix) {
        // An unset position reads as latitude 0, longitude 0.
        return new LatLng(getDouble(context, prefix + "_LATITUDE"), getDouble(context, prefix + "_LONGITUDE"));
    }

    /**
     * A numeric setting, stored as the string the settings screen edits; 0 when it is not a
     * number.
     */
    public static int getIntegerValue(Context context, String key) {
        try {
            // trim lets " 12 " parse as 12. An unset key gives "", which throws and so yields 0,
            // as does "1.5".
            return Integer.parseInt(getString(context, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The position that the push timer sends to the providers.
     */
    public static void setMockPosition(Context context, double latitude, double longitude) {
        // The literal prefix gives the keys PREF_MOCK_LATITUDE and PREF_MOCK_LONGITUDE, so those
        // public constants read this position through getDouble.
        putLatLng(context, "PREF_MOCK", latitude, longitude);
    }

    /**
     * The position last sent to the providers.
     */
    public static LatLng getLastMockPosition(Context context) {
        return getLatLng(context, PREF_LAST_MOCK);
    }

    public static void setLastMockPosition(Context context, double latitude, double longitude) {
        putLatLng(context, PREF_LAST_MOCK, latitude, longitude);
    }

    public static LatLng getPointJoystick(Context context) {
        return getLatLng(context, PREF_POINT_JOYSTICK);
    }

    public static void setPointJoystick(Context context, double latitude, double longitude) {
        putLatLng(context, PREF_POINT_JOYSTICK, latitude, longitude);
    }

    /**
     * The route service's last state: 22 playing, 33 paused, 44 stopped.
     */
    public static int getLastState(Context context) {
        // A missing key reads 0, which MockGpsService treats as neither playing nor paused.
        return getInt(context, PREF_LAST_SERVICE_STATUS);
    }

    public static int getLastStateJoystick(Context context) {
        // Written by setLastStateJoystick; 0 until first set.
        return getInt(context, PREF_LAST_STATE_JOYSTICK);
    }

    public static void setLastStateJoystick(Context context, int state) {
        putInt(context, PREF_LAST_STATE_JOYSTICK, state);
    }

    public static float getRandomAccuracy(Context context) {
        return getRandomBetween(context, PREF_MIN_ACCURACY, PREF_MAX_ACCURACY);
    }

    public static float getRandomAltitude(Context context) {
        return getRandomBetween(context, PREF_MIN_ALTITUDE, PREF_MAX_ALTITUDE);
    }

    private static float getRandomBetween(Context context, String minKey, String maxKey) {
        int min = getIntegerValue(context, minKey);
        // Example: min 5 and max 15 give 5 + r * 10 with r in [0, 1), so a value from 5 up to but
        // not including 15. With max below min the value falls between them the other way round,
        // and equal bounds always give min.
        return min + random.nextFloat() * (getIntegerValue(context, maxKey) - min);
    }

    public static boolean isPro(Context context) {
        return getBoolean(context, PREF_PRO);
    }

    public static void setPro(Context context, boolean pro) {
        putBoolean(context, PREF_PRO, pro);
    }

    /**
     * Counts the chances to show an interstitial; says yes when the count reaches its maximum,
     * then counts again from zero.
     */
    public static boolean isShowInterstitialAd(Context context) {
        // Worked example: stored 0 gives count 1, answers no, and stores 1. The next call gives 2,
        // no. The one after gives 3, yes, and stores 0 again, so every third call answers true.
        int count = getInt(context, PREF_INTERSTITIAL_COUNT) + 1;
        boolean show = count >= MAX_INTERSTITIAL_COUNT;
        // The count is written back on every call, so merely asking uses up a chance.
        putInt(context, PREF_INTERSTITIAL_COUNT, show ? 0 : count);
        return show;
    }
}
