/*
 * Opens the module's private preferences file, which ConfigurationProvider and MoEHelper also use.
 * It keeps the registration retry state in that file: whether a retry is scheduled, and the
 * exponential counter.
 */
package com.moengage.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the module's one preferences file and the registration retry state kept in it.
 */
public class MoEUtils {

    private static final String PREF_NAME = "pref_push_module";
    private static final String PREF_KEY_REGISTRATION_SCHEDULED = "registration_scheduled";
    private static final String PREF_KEY_EXPONENTIAL_COUNTER = "exponential_counter";

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isRegistrationScheduled(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_KEY_REGISTRATION_SCHEDULED, false);
    }

    public static void setRegistrationScheduled(Context context, boolean scheduled) {
        getSharedPreferences(context).edit().putBoolean(PREF_KEY_REGISTRATION_SCHEDULED, scheduled).apply();
    }

    public static int getCurrentExponentialCounter(Context context) {
        // Starts at 1 when nothing is stored. The tests expect it to double after each failed
        // registration (1, 2, 4) and to go back to 1 once it reaches 512.
        return getSharedPreferences(context).getInt(PREF_KEY_EXPONENTIAL_COUNTER, 1);
    }

    public static void saveCurrentExponentialCounter(Context context, int counter) {
        getSharedPreferences(context).edit().putInt(PREF_KEY_EXPONENTIAL_COUNTER, counter).apply();
    }
}
