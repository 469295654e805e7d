/*
 * Receives downstream GCM messages on the listener service's background thread. A message that
 * carries registration_id updates the token through PushManager, and any other non-null bundle
 * goes to the shared PushHandlerImpl.
 */
package com.moengage.worker;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.moe.pushlibrary.utils.MoEHelperUtils;
import com.moengage.core.Logger;
import com.moengage.push.PushManager;
import com.moengage.push.gcm.PushHandlerImpl;

/**
 * Handles the messages send by GCM and processes the code.
 */
public class MoEGCMListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        if (null == data) {
            return;
        }
        String message = data.getString("message");
        Logger.v("MoEGCMListenerService:From: " + from);
        Logger.v("MoEGCMListenerService:Message: " + message);
        MoEHelperUtils.dumpIntentExtras(data);
        // Registration messages stop here and are never treated as notifications.
        if (data.containsKey("registration_id")) {
            String registrationID = data.getString("registration_id");
            PushManager.getInstance().refreshTokenInternal(getApplicationContext(), registrationID, "MoE");
            return;
        }
        // This call runs off the main thread, so handlePushPayload calls the message listener
        // directly instead of starting MoEPushWorker.
        PushHandlerImpl.getInstance().handlePushPayload(getApplicationContext(), data);
    }

}
