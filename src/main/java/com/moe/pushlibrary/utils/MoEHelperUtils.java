/*
 * Logs each key and value of an intent's extras at verbose level; a null bundle logs nothing.
 */
package com.moe.pushlibrary.utils;

import android.os.Bundle;

import com.moengage.core.Logger;

public class MoEHelperUtils {

    public static void dumpIntentExtras(Bundle extras) {
        if (extras == null) {
            return;
        }
        for (String key : extras.keySet()) {
            Logger.v("MoEHelperUtils:dumpIntentExtras: " + key + " : " + extras.get(key));
        }
    }
}
