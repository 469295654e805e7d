package com.moengage.pushbase.push;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.moengage.core.Logger;
import com.moengage.core.MoEUtils;
import com.moengage.push.PushManager;
import com.moengage.push.gcm.PushHandlerImpl;

/**
 * Shows notifications, stores tokens and registers for them off the main thread.
 */
public class MoEPushWorker extends IntentService {

    /**
     * The name only labels the worker thread.
     */
    public MoEPushWorker() {
        super("MoEPushWorker");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Returning here also skips completeWakefulIntent, which needs the intent to find its wake
        // lock.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        Logger.v("MoEPushWorker:onHandleIntent: " + action);
        PushHandlerImpl pushHandler = PushHandlerImpl.getInstance();
        // Legacy registration intents come without an action, so they are told apart by the extra.
        if (intent.hasExtra("registration_id")) {
            PushManager.getInstance().refreshTokenInternal(this, intent.getStringExtra("registration_id"), "MoE");
        } else if ("SHOW_NOTIFICATION".equals(action)) {
            pushHandler.getMessageListener().onMessagereceived(this, intent.getExtras());
        } else if ("MOE_REG_REQ".equals(action)) {
            // The flag is cleared before registering, so a failure in this attempt can schedule
            // the next retry.
            MoEUtils.setRegistrationScheduled(this, false);
            pushHandler.registerForPushToken(this);
        } else if ("PUSH_REG_FALLBACK".equals(action) || "MOE_REG_REFRESH".equals(action)) {
            // These register without touching the scheduled flag.
            pushHandler.registerForPushToken(this);
        }
        // Releases the wake lock of an intent started by startWakefulService; others have none.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
