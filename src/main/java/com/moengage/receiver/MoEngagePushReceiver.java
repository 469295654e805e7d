package com.moengage.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.moengage.core.Logger;
import com.moengage.pushbase.push.MoEPushWorker;

/**
 * This receiver picks up the intent passed back by GCM. This keeps devices wakefull and offloads the workload to MoEPushWorker.
 */
public class MoEngagePushReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.v("MoEngagePushReceiver:onReceive:handling notification");
        // Overwrites the incoming action so MoEPushWorker treats every broadcast as a
        // notification. The component is set explicitly so the intent reaches this app's worker.
        intent.setAction("SHOW_NOTIFICATION");
        ComponentName comp = new ComponentName(context.getPackageName(), MoEPushWorker.class.getName());
        WakefulBroadcastReceiver.startWakefulService(context, intent.setComponent(comp));
    }
}
