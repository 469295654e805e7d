/*
 * Keeps one shared helper whose delegate records tracked events in the module's preferences file,
 * keyed by event name. A later event of the same name overwrites the earlier attribute. Push
 * registration failures and notification clicks are both stored through trackEvent, under the two
 * event keys below.
 */
package com.moe.pushlibrary;

import android.content.Context;

import com.moengage.core.Logger;
import com.moengage.core.MoEUtils;

/**
 * Records the module's events in its preferences, each under its name with its last attribute.
 */
public class MoEHelper {

    public static final String EVENT_PUSH_FAILURE = "event_push_registration_failed";
    public static final String EVENT_NOTIFICATION_CLICKED = "event_notification_clicked";

    private static final MoEHelper _INSTANCE = new MoEHelper();
    private final Delegate delegate = new Delegate();

    public static MoEHelper getInstance(Context context) {
        return _INSTANCE;
    }

    public Delegate getDelegate() {
        return delegate;
    }

    public static class Delegate {

        public void logPushFailureEvent(Context context, String reason) {
            trackEvent(context, EVENT_PUSH_FAILURE, reason);
        }

        public void trackEvent(Context context, String event, String attribute) {
            Logger.v("MoEHelper:trackEvent: " + event + " : " + attribute);
            // String.valueOf turns a null attribute into the text "null", so the key is always
            // written.
            MoEUtils.getSharedPreferences(context).edit().putString(event, String.valueOf(attribute)).apply();
        }
    }
}
