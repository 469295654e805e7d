/*
 * Obtains a GCM push token, passes incoming GCM payloads on, and deletes tokens. Registration uses
 * the InstanceID API or the legacy GoogleCloudMessaging.register call, chosen by Play services
 * client version, and hands any token to PushManager.refreshTokenInternal. When registration
 * throws, an AlarmManager retry is set, with a delay that doubles through a counter kept by
 * MoEUtils. Payloads that arrive on the main thread go to MoEPushWorker as a wakeful service
 * start, and on other threads they go straight to the shared PushMessageListener.
 */
package com.moengage.push.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.moe.pushlibrary.MoEHelper;
import com.moengage.config.ConfigurationProvider;
import com.moengage.core.Logger;
import com.moengage.core.MoEUtils;
import com.moengage.push.PushManager;
import com.moengage.pushbase.push.MoEPushWorker;
import com.moengage.pushbase.push.PushMessageListener;

public class PushHandlerImpl implements PushManager.PushHandler {

    /**
     * Each constructor call overwrites this, so getInstance returns the handler built most
     * recently.
     */
    private static PushHandlerImpl _INSTANCE;

    private static final long GOOGLE_PLAY_SERVICES_75 = 7500000;
    /**
     * Null until it is first read or set; getMessageListener then fills in a default.
     */
    private PushMessageListener pushMessageListener;


    public PushHandlerImpl() {
        _INSTANCE = this;
    }

    public static PushHandlerImpl getInstance() {
        if (_INSTANCE == null) {
            new PushHandlerImpl();
        }
        return _INSTANCE;
    }

    /**
     * Returns the new token, or null when none came back or the request threw. The registered flag
     * is cleared first so that, on failure, scheduleDeviceRegistrationCall gets past its
     * isDeviceRegistered check and actually sets a retry.
     */
    @SuppressWarnings("unused")
    public String registerForPushToken(final Context context) {
        String senderId;
        ConfigurationProvider configurationProvider = ConfigurationProvider.getInstance(context);

      /*
        Reset the stale registration state before requesting a token
       */
        configurationProvider.setDeviceRegistered(false);

            if (canUseInstanceID()) {
                Logger.i("PushHandlerImpl : registerForGCM will use instance ID");
                String token = null;
                InstanceID instanceID = InstanceID.getInstance(context);
                try {
                    token = instanceID.getToken(configurationProvider.getSenderIdIfAny(), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                    // An empty token returns null without scheduling a retry; only exceptions
                    // schedule one.
                    if (TextUtils.isEmpty(token))
                        return null;

                    PushManager.getInstance().refreshTokenInternal(context, token, "MoE");
                    return token;
                } catch (Exception e) {
                    // Both paths handle an exception the same way: they set a backed-off retry,
                    // log the error and report its message as a push failure event.
                    scheduleDeviceRegistrationCall(context);
                    Logger.e("PushHandlerImpl(GCM):registerForGCM ", e);
                    MoEHelper.getInstance(context).getDelegate().logPushFailureEvent(context, e.getMessage());
                    return null;
                }
            } else {
                Logger.i("PushHandlerImpl(GCM):registerForGCM is not using instance ID");
                try {
                    senderId = configurationProvider.getSenderIdIfAny();

                    // Unlike the InstanceID path, this path checks for a missing sender ID, and
                    // one ends registration with null and no retry.
                    if (TextUtils.isEmpty(senderId)) {
                        return null;
                    }

                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    String token = gcm.register(senderId);
                    PushManager.getInstance().refreshTokenInternal(context, token, "MoE");
                    return token;
                } catch (Exception e) {
                    scheduleDeviceRegistrationCall(context);
                    Logger.e("PushHandlerImpl(GCM):registerForGCM ", e);
                    MoEHelper.getInstance(context).getDelegate().logPushFailureEvent(context, e.getMessage());
                    return null;
                }
            }
    }

    public void handlePushPayload(Context context, Bundle payload) {
        if (null == payload) {
            return;
        }
        // On the main thread the work moves to MoEPushWorker, started with SHOW_NOTIFICATION under
        // a wake lock; a caller already on another thread gets the listener called synchronously.
        if (Looper.myLooper() == Looper.getMainLooper()) {

            Intent intent = new Intent(context, MoEPushWorker.class);
            intent.setAction("SHOW_NOTIFICATION");
            intent.putExtras(payload);
            ComponentName comp = new ComponentName(context.getPackageName(), MoEPushWorker.class.getName());
            WakefulBroadcastReceiver.startWakefulService(context, intent.setComponent(comp));
        } else {
            getMessageListener().onMessagereceived(context, payload);
        }
    }

    /**
     * Registration results become a token update. Only GCM-type messages with non-empty extras
     * reach the Bundle overload, and any other message type is dropped.
     */
    public void handlePushPayload(Context context, Intent intent) {
        if (null == intent) {
            return;
        }
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {

            String registrationId = intent.getStringExtra("registration_id");
            // As with payloads, the main thread hands the token to MoEPushWorker; this intent
            // carries only the registration_id extra and no action.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Intent serviceIntent = new Intent(context, MoEPushWorker.class);
                serviceIntent.putExtra("registration_id", registrationId);
                context.startService(serviceIntent);

            } else {
                PushManager.getInstance().refreshTokenInternal(context, registrationId, "MoE");

            }
        } else {
            Bundle dataBundle = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            String messageType = gcm.getMessageType(intent);
            if (dataBundle != null && !dataBundle.isEmpty()) {
                if (GoogleCloudMessaging.MESSAGE_TYPE_GCM.equals(messageType)) {
                    handlePushPayload(context, dataBundle);
                }
            }
        }

    }

    /**
     * On the InstanceID path a null senderId falls back to the configured one, while the legacy
     * path unregisters without it. The stored token is cleared even if deletion threw.
     */
    public void deleteToken(Context context, String senderId) {
        ConfigurationProvider configurationProvider = ConfigurationProvider.getInstance(context);
        Logger.i("PushHandlerImpl(GCM):deleting token");
        if (canUseInstanceID()) {

            InstanceID instanceID = InstanceID.getInstance(context);
            try {
                if (senderId == null) {
                    senderId = configurationProvider.getSenderIdIfAny();
                }
                instanceID.deleteToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            } catch (Exception e) {
                Logger.e("PushHandlerImpl : delete GCM Token ", e);
            }
        } else {
            //google play services older than 7.5
            Logger.v("PushHandlerImpl : delete token is not using instance ID");
            try {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                gcm.unregister();
            } catch (Exception e) {
                Logger.e("PushHandlerImpl:unregister() for GCM ", e);
            }

        }
        configurationProvider.setGCMToken(null);
    }

    /**
     * When action is null or empty, the worker is started with no action.
     */
    public void offLoadToWorker(Context context, String action) {
        if (context == null) {
            Logger.e("PushHandlerImpl(GCM):Context is null cannot call MoEPushWorker");
            return;
        }
        Intent regIntent = new Intent(context, MoEPushWorker.class);
        if (!TextUtils.isEmpty(action))
            regIntent.setAction(action);
        context.startService(regIntent);
    }

    /**
     * Reads a compile-time constant of the Play services client library, so the result depends on
     * the library the app was built against, not on the device.
     */
    public static boolean canUseInstanceID() {
        return GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE >= GOOGLE_PLAY_SERVICES_75;
    }

    @Override
    public PushMessageListener getMessageListener() {
        if (pushMessageListener == null) {
            pushMessageListener = new PushMessageListener();
        }
        return pushMessageListener;
    }

    /**
     * Anything that is not a PushMessageListener, null included, is logged and ignored, and the
     * current listener is kept.
     */
    public void setMessageListener(Object listener) {
        if (!(listener instanceof PushMessageListener)) {
            Logger.e("Custom Listener does not extend PushMessageListener");
            return;
        }
        this.pushMessageListener = (PushMessageListener) listener;
    }

    /**
     * Schedules one registration attempt two seconds ahead only when GCM registration is enabled
     * and no token is stored yet.
     */
    public void setPushRegistrationFallback(Context context) {
        ConfigurationProvider configurationProvider = ConfigurationProvider.getInstance(context);

        if (configurationProvider.isGCMRegistrationEnabled() && TextUtils.isEmpty(configurationProvider.getGCMToken())) {
            schedulePushRegistration(context, 2,
                    "PUSH_REG_FALLBACK");
        }
    }

    /**
     * The delay in seconds is the stored counter, which is then saved doubled. If the counter
     * starts at 1, failures wait 1, 2, 4 … 256 seconds. The next failure reads 512, resets the
     * counter to 1, clears the scheduled flag and stops retrying. Nothing is scheduled while the
     * device counts as registered or while a retry is pending.
     */
    private void scheduleDeviceRegistrationCall(Context context) {
        if (context == null) {
            Logger.e("PushHandlerImpl(GCM):Context is null device cannot register for push");
            return;
        }

        Logger.v("PushHandlerImpl(GCM):scheduleDeviceRegistrationCall: ");

        //if device id present do nothing
        if (ConfigurationProvider.getInstance(context).isDeviceRegistered()) {
            return;
        }

        boolean isRegistrationScheduled = MoEUtils.isRegistrationScheduled(context);

        if (isRegistrationScheduled) {
          /*
            A device registration is already scheduled
           */
            return;
        }

        int exponentialCounter = MoEUtils.getCurrentExponentialCounter(context);

        if (exponentialCounter >= 512) {
          /*
            We are not going to try anymore until it is directly called
           */
            MoEUtils.saveCurrentExponentialCounter(context, 1);
            Logger.e("GCM registration failed miserably so skipping it for now");
            MoEUtils.setRegistrationScheduled(context, false);
            return;
        }

        MoEUtils.saveCurrentExponentialCounter(context, exponentialCounter * 2);

        schedulePushRegistration(context, exponentialCounter, "MOE_REG_REQ");
        MoEUtils.setRegistrationScheduled(context, true);
    }


    private void schedulePushRegistration(Context context, int timeInSeconds, String action) {
        Intent registrationIntent = new Intent(context, MoEPushWorker.class);
        registrationIntent.setAction(action);

        // Every call uses request code 0 with FLAG_CANCEL_CURRENT, so a new alarm replaces a
        // pending one for the same action.
        PendingIntent pendingOps = PendingIntent.getService(context, 0, registrationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Multiplying by 1000L keeps the millisecond delay in long arithmetic; RTC_WAKEUP counts
        // from wall-clock time and wakes the device.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeInSeconds * 1000L, pendingOps);
    }

    /**
     * Delegates to whatever listener getMessageListener returns, creating the default one if none
     * is set.
     */
    public void logNotificationClicked(Context context, Intent intent) {
        getMessageListener().logNotificationClicked(context, intent);
    }
}
