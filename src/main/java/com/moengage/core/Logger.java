/*
 * Sends verbose, info and error messages to Android's log under the single tag "PushModule",
 * optionally with a throwable for errors.
 */
package com.moengage.core;

import android.util.Log;

/**
 * Logging for the module, under one tag.
 */
public class Logger {

    private static final String TAG = "PushModule";

    public static void v(String message) {
        Log.v(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
