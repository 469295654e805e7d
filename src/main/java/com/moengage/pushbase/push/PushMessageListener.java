package com.moengage.pushbase.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.moe.pushlibrary.MoEHelper;
import com.moengage.core.Logger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shows pushes as notifications; apps may subclass it and set it with setMessageListener.
 */
public class PushMessageListener {

    // Each notification gets its own id, so a new message does not replace the last one.
    private static final AtomicInteger notificationId = new AtomicInteger((int) System.currentTimeMillis());

    /**
     * Posts the payload's "message" under the app's label, opening the app with the payload.
     */
    public void onMessagereceived(Context context, Bundle payload) {
        // The payload must not be null; a missing or empty "message" posts nothing.
        String message = payload.getString("message");
        if (TextUtils.isEmpty(message)) {
            Logger.v("PushMessageListener:onMessagereceived: no message, nothing to show");
            return;
        }
        // The id is also the PendingIntent request code, so each notification keeps its own
        // extras; with one shared code FLAG_UPDATE_CURRENT would give every notification the last
        // payload.
        int id = notificationId.incrementAndGet();
        // Resolves to the app's launcher activity and carries the whole payload, so a click
        // handler can read "message".
        Intent launchIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName()).putExtras(payload);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }

    public void logNotificationClicked(Context context, Intent intent) {
        // Replaces any earlier click record; a missing "message" extra is stored as "null".
        MoEHelper.getInstance(context).getDelegate().trackEvent(context, MoEHelper.EVENT_NOTIFICATION_CLICKED,
                intent.getStringExtra("message"));
    }
}
