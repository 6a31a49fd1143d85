/*
 * Robolectric tests that deliver the reminder alarm and a boot broadcast through ReminderReceiver.
 * Each test starts with reminders on, the journal off and a plan of two tasks, one already due.
 * The alarm tests check that the due reminder is posted once, recorded in the preferences and
 * followed by an alarm for the next task. The boot test checks that a lost alarm is armed again
 * without posting anything.
 */
package com.obtavia.app;

import static com.obtavia.app.ReminderTests.awaitWorker;
import static com.obtavia.app.ReminderTests.epochMillis;
import static com.obtavia.app.ReminderTests.grantNotifications;
import static com.obtavia.app.ReminderTests.inMinutes;
import static com.obtavia.app.ReminderTests.plan;
import static com.obtavia.app.ReminderTests.prefs;
import static com.obtavia.app.ReminderTests.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.time.LocalDateTime;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderReceiverTest {
    private Application app;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;
    /** Due now: it triggered five minutes ago and starts in ten. */
    private final LocalDateTime dueStart = inMinutes(10);
    /** The next reminder after it. */
    private final LocalDateTime nextStart = inMinutes(180);

    @Before
    public void remindersOnWithAPlan() throws Exception {
        app = grantNotifications();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notifications = app.getSystemService(NotificationManager.class);
        // Both calls are queued before a single awaitWorker; the plan is synced once the settings
        // are on.
        NotificationReminders.setPreferences(app, settings(true, false, "20:30"), null);
        NotificationReminders.syncPlan(app, plan(dueStart, nextStart), null);
        awaitWorker();
    }

    /** What the passing of time does: the armed alarm's time lies behind the due reminder's. */
    private void letTheAlarmTimeCome() {
        // commit writes synchronously, so the value is stored before the alarm is sent. With
        // dueStart = now+10, pending_at is now-20, earlier than the due trigger at now-5.
        prefs(app).edit().putLong("pending_at", epochMillis(dueStart.minusMinutes(30))).commit();
    }

    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Sending the PendingIntent queues the broadcast. Idling the main looper runs onReceive,
        // and awaitWorker waits for the receive work that finishes it.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        awaitWorker();
    }

    @Test
    public void theAlarmPostsTheDueReminderOnceAndArmsTheNext() throws Exception {
        letTheAlarmTimeCome();
        fire(alarms.peekNextScheduledAlarm());
        StatusBarNotification[] posted = notifications.getActiveNotifications();
        assertEquals(1, posted.length);
        Notification reminder = posted[0].getNotification();
        assertEquals("A plan is coming up", reminder.extras.getString(Notification.EXTRA_TITLE));
        // The delivered map in the preferences holds one entry, the reminder just posted.
        assertEquals(1, new JSONObject(prefs(app).getString("delivered", "{}")).length());
        // The next alarm follows the second task: nextStart = now+180, so the trigger is now+165.
        assertEquals(epochMillis(nextStart.minusMinutes(15)),
            alarms.peekNextScheduledAlarm().triggerAtTime);

        // The shade is emptied and the same timing replayed; the recorded delivery keeps the
        // reminder from posting twice.
        notifications.cancelAll();
        letTheAlarmTimeCome();
        fire(alarms.peekNextScheduledAlarm());
        assertEquals(0, notifications.getActiveNotifications().length);

        // Tapping the reminder opens the app.
        reminder.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void bootArmsTheLostAlarmAgain() throws Exception {
        long armedAt = alarms.peekNextScheduledAlarm().triggerAtTime;
        // Cancelling through AlarmManager mimics the alarm a reboot loses.
        app.getSystemService(AlarmManager.class).cancel(alarms.peekNextScheduledAlarm().operation);
        assertNull(alarms.peekNextScheduledAlarm());

        // Boot is not ALARM_ACTION, so the receiver only replans. It arms the same trigger time
        // and posts nothing, even though dueStart is already due.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        awaitWorker();
        assertEquals(armedAt, alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(0, notifications.getActiveNotifications().length);
    }
}
