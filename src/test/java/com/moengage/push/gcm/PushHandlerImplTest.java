/*
 * Runs the push handler under Robolectric and checks each of its paths: token registration,
 * exponential retry alarms, the fallback alarm, token refresh and deletion, message display
 * through MoEGCMListenerService and MoEPushWorker, legacy broadcasts, custom listeners and click
 * tracking. Alarms, started services, notifications, wake locks and logs are read back through
 * Robolectric shadows. Helpers take the next scheduled alarm or started service and check its
 * action, and runWorker then feeds that intent to the worker, so each step of a chain is checked
 * in order.
 */
package com.moengage.push.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.moe.pushlibrary.MoEHelper;
import com.moengage.config.ConfigurationProvider;
import com.moengage.core.MoEUtils;
import com.moengage.push.PushManager;
import com.moengage.pushbase.push.MoEPushWorker;
import com.moengage.pushbase.push.PushMessageListener;
import com.moengage.receiver.MoEInstanceIDListener;
import com.moengage.worker.MoEGCMListenerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushHandlerImplTest {

    private Application context;
    private ConfigurationProvider config;
    private PushHandlerImpl pushHandler;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        config = ConfigurationProvider.getInstance(context);
        pushHandler = PushHandlerImpl.getInstance();
        // The worker also calls PushHandlerImpl.getInstance and must see the listener set here, so
        // the default listener is put back before each test and a custom one does not leak into
        // later tests.
        pushHandler.setMessageListener(new PushMessageListener());
    }

    private Intent nextAlarm(String action, int delaySeconds) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // getNextScheduledAlarm takes the alarm off the shadow's list, so two calls in one test
        // see two different alarms.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        // Allows 500 ms either way for the time spent between scheduling and this check; for
        // example, a delay of 1 s accepts a trigger 500 to 1500 ms ahead.
        assertEquals(delaySeconds * 1000L, alarm.getTriggerAtMs() - System.currentTimeMillis(), 500);
        // Reads back the intent that the alarm's PendingIntent would deliver, so runWorker can run
        // it directly.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(action, intent.getAction());
        return intent;
    }

    private void assertNoAlarm() {
        assertNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    private Intent nextWorkerIntent(String action) {
        // getNextStartedService also consumes the intent and returns null once none is left, which
        // later tests use to assert that nothing was started.
        Intent intent = shadowOf(context).getNextStartedService();
        assertEquals(MoEPushWorker.class.getName(), intent.getComponent().getClassName());
        // The action may be null, as for a legacy registration intent.
        assertEquals(action, intent.getAction());
        return intent;
    }

    private void runWorker(Intent intent) {
        // handleIntent calls onHandleIntent on this thread, so the worker's branch has finished
        // before the next assertion runs.
        Robolectric.buildIntentService(MoEPushWorker.class, intent).create().handleIntent();
    }

    private static Bundle message(String text) {
        Bundle payload = new Bundle();
        payload.putString("message", text);
        return payload;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Registration succeeds only because a sender id is set; the returned token must match the
     * stored one.
     */
    @Test
    public void registrationStoresTokenAndMarksDeviceRegistered() {
        config.setSenderId("1234");
        String token = pushHandler.registerForPushToken(context);
        assertNotNull(token);
        assertEquals(token, config.getGCMToken());
        assertTrue(config.isDeviceRegistered());
    }

    /**
     * No sender id is set, so registration returns null. The first retry is then due in 1 s, the
     * counter moves from 1 to 2, and a failure reason is stored under EVENT_PUSH_FAILURE.
     */
    @Test
    public void failedRegistrationSchedulesRetryAndRecordsFailure() {
        assertNull(pushHandler.registerForPushToken(context));
        nextAlarm("MOE_REG_REQ", 1);
        assertEquals(2, MoEUtils.getCurrentExponentialCounter(context));
        assertNotNull(MoEUtils.getSharedPreferences(context).getString(MoEHelper.EVENT_PUSH_FAILURE, null));
    }

    /**
     * Running the first retry through the worker takes the MOE_REG_REQ branch, which clears the
     * scheduled flag so that a second retry can be set, with a delay of 2 s and the counter at 4.
     */
    @Test
    public void retryAlarmRegistersAgainWithDoubledDelay() {
        pushHandler.registerForPushToken(context);
        runWorker(nextAlarm("MOE_REG_REQ", 1));
        nextAlarm("MOE_REG_REQ", 2);
        assertEquals(4, MoEUtils.getCurrentExponentialCounter(context));
    }

    /**
     * A retry already flagged as scheduled blocks a second alarm. With the counter at 512, no
     * alarm is set and both the counter and the flag return to their starting values.
     */
    @Test
    public void retryIsNotStackedAndStopsAt512() {
        MoEUtils.setRegistrationScheduled(context, true);
        pushHandler.registerForPushToken(context);
        assertNoAlarm();

        MoEUtils.setRegistrationScheduled(context, false);
        MoEUtils.saveCurrentExponentialCounter(context, 512);
        pushHandler.registerForPushToken(context);
        assertNoAlarm();
        assertEquals(1, MoEUtils.getCurrentExponentialCounter(context));
        assertFalse(MoEUtils.isRegistrationScheduled(context));
    }

    /**
     * The fallback alarm fires after 2 s. Once its run has stored a token, calling
     * setPushRegistrationFallback again schedules nothing.
     */
    @Test
    public void fallbackRegistersOnlyWhileNoTokenIsStored() {
        config.setSenderId("1234");
        pushHandler.setPushRegistrationFallback(context);
        runWorker(nextAlarm("PUSH_REG_FALLBACK", 2));
        assertNotNull(config.getGCMToken());

        pushHandler.setPushRegistrationFallback(context);
        assertNoAlarm();
    }

    /**
     * The stored "stale" token must be replaced: onTokenRefresh starts the worker with
     * MOE_REG_REFRESH, and that run registers and stores a new token.
     */
    @Test
    public void tokenRefreshRegistersAgainThroughTheWorker() {
        config.setSenderId("1234");
        PushManager.getInstance().refreshTokenInternal(context, "stale", "test");
        Robolectric.buildService(MoEInstanceIDListener.class).create().get().onTokenRefresh();
        runWorker(nextWorkerIntent("MOE_REG_REFRESH"));
        assertNotNull(config.getGCMToken());
        assertNotEquals("stale", config.getGCMToken());
    }

    /**
     * With a null sender, deletion must use the stored sender id. The test requires a cleared
     * token and no error-level log line.
     */
    @Test
    public void deleteTokenWithoutSenderUsesConfiguredOne() {
        config.setSenderId("1234");
        pushHandler.registerForPushToken(context);
        pushHandler.deleteToken(context, null);
        assertNull(config.getGCMToken());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // item.msg is the assertion message, so a failure shows the logged text.
            assertNotEquals(item.msg, Log.ERROR, item.type);
        }
    }

    @Test
    public void offLoadToWorkerStartsWorkerWithAction() {
        pushHandler.offLoadToWorker(context, "MOE_REG_REFRESH");
        nextWorkerIntent("MOE_REG_REFRESH");
    }

    /**
     * Called off the main thread, the listener service posts directly. Two identical messages give
     * two notifications because each gets a new id, and the title, the app label, is expected to
     * equal the package name.
     */
    @Test
    public void listenerOnWorkerThreadShowsEachMessageInPlace() throws InterruptedException {
        MoEGCMListenerService service = Robolectric.setupService(MoEGCMListenerService.class);
        Thread host = new Thread(() -> {
            service.onMessageReceived("1234", message("Hello"));
            service.onMessageReceived("1234", message("Hello"));
        });
        host.start();
        // join ensures both notifications are posted before the assertions.
        host.join();
        assertEquals(2, notifications().size());
        assertEquals("Hello", shadowOf(notifications().get(0)).getContentText());
        assertEquals(context.getPackageName(), shadowOf(notifications().get(0)).getContentTitle());
    }

    /**
     * On the main thread the message is passed to the worker under a wake lock, which the worker's
     * completeWakefulIntent releases after posting.
     */
    @Test
    public void listenerOnMainThreadShowsThroughWorkerUnderWakeLock() {
        Robolectric.setupService(MoEGCMListenerService.class).onMessageReceived("1234", message("Hello"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        runWorker(nextWorkerIntent("SHOW_NOTIFICATION"));
        assertEquals(1, notifications().size());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void gcmBroadcastReachesReceiverAndWorkerShowsIt() {
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Hello"));
        // The broadcast reaches its receiver only when the main looper runs, and the receiver then
        // starts the worker.
        shadowOf(Looper.getMainLooper()).idle();
        runWorker(nextWorkerIntent("SHOW_NOTIFICATION"));
        assertEquals("Hello", shadowOf(notifications().get(0)).getContentText());
    }

    /**
     * A deleted_messages type starts no worker. A normal message does, while a SHOW_NOTIFICATION
     * run whose payload has no "message" posts nothing, so the count stays at one.
     */
    @Test
    public void onlyGcmMessagesWithTextAreShown() {
        pushHandler.handlePushPayload(context, new Intent().putExtra("message", "Hi").putExtra("message_type", "deleted_messages"));
        assertNull(shadowOf(context).getNextStartedService());

        pushHandler.handlePushPayload(context, new Intent().putExtra("message", "Hi"));
        runWorker(nextWorkerIntent("SHOW_NOTIFICATION"));
        runWorker(new Intent("SHOW_NOTIFICATION").putExtra("title", "no message"));
        assertEquals(1, notifications().size());
    }

    /**
     * The legacy registration intent reaches the worker with no action and is recognised by its
     * registration_id extra. A registration_id inside a message payload is stored at once, starts
     * no worker and shows nothing.
     */
    @Test
    public void tokensFromRegistrationIntentAndPayloadAreStoredNotShown() {
        pushHandler.handlePushPayload(context, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "legacy"));
        runWorker(nextWorkerIntent(null));
        assertEquals("legacy", config.getGCMToken());

        Bundle payload = message("Hello");
        payload.putString("registration_id", "from payload");
        Robolectric.setupService(MoEGCMListenerService.class).onMessageReceived("1234", payload);
        assertEquals("from payload", config.getGCMToken());
        assertNull(shadowOf(context).getNextStartedService());
        assertTrue(notifications().isEmpty());
    }

    /**
     * Passing a non-listener object to setMessageListener keeps the custom listener, so the
     * message reaches the list and no notification is posted.
     */
    @Test
    public void customListenerGetsMessagesAndOtherObjectsAreIgnored() {
        List<String> received = new ArrayList<>();
        pushHandler.setMessageListener(new PushMessageListener() {
            @Override
            public void onMessagereceived(Context context, Bundle payload) {
                received.add(payload.getString("message"));
            }
        });
        pushHandler.setMessageListener("not a listener");
        pushHandler.handlePushPayload(context, new Intent().putExtra("message", "Hi"));
        runWorker(nextWorkerIntent("SHOW_NOTIFICATION"));
        assertEquals(Collections.singletonList("Hi"), received);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void clickOnNotificationIsRecorded() {
        pushHandler.getMessageListener().onMessagereceived(context, message("Hello"));
        // The content intent carries the payload, so logging the click stores its message under
        // EVENT_NOTIFICATION_CLICKED.
        Intent opened = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        pushHandler.logNotificationClicked(context, opened);
        assertEquals("Hello", MoEUtils.getSharedPreferences(context).getString(MoEHelper.EVENT_NOTIFICATION_CLICKED, null));
    }
}
