/*
 * Robolectric tests that call NotificationReminders directly with a null callback, then inspect
 * its status, its preferences file and the posted notifications. They cover plan validation, the
 * type check on settings flags, when a plan sync clears posted reminders, and whether reminders
 * stay off after the permission is lost.
 */
package com.obtavia.app;

import static com.obtavia.app.ReminderTests.awaitWorker;
import static com.obtavia.app.ReminderTests.grantNotifications;
import static com.obtavia.app.ReminderTests.inMinutes;
import static com.obtavia.app.ReminderTests.plan;
import static com.obtavia.app.ReminderTests.prefs;
import static com.obtavia.app.ReminderTests.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;

import java.time.LocalDateTime;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationRemindersTest {
    private static final String PLAN_ERROR =
        "The reminder plan could not be updated. Your saved planner is unchanged.";

    private static JSONObject status(Application app) {
        // Passes requesting false, since no dialog is involved in these tests.
        return NotificationReminders.status(app, false);
    }

    @Test
    public void invalidPlansAreRejected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each plan breaks one rule: version as a string, version 2, a blank id, year 0000, and a
        // time without a two-digit hour.
        String[] plans = {
            "{\"version\":\"1\",\"tasks\":[],\"events\":[],\"journalDates\":[]}",
            "{\"version\":2,\"tasks\":[],\"events\":[],\"journalDates\":[]}",
            "{\"version\":1,\"tasks\":[{\"id\":\" \",\"date\":\"2026-03-10\",\"time\":\"09:00\"}],"
                + "\"events\":[],\"journalDates\":[]}",
            plan(LocalDateTime.of(2026, 3, 10, 9, 0)).replace("2026-03-10", "0000-03-10"),
            plan(LocalDateTime.of(2026, 3, 10, 9, 0)).replace("09:00", "9:00"),
        };
        for (String bad : plans) {
            // A valid plan goes first each round, so plan_valid is true beforehand; finding it
            // false afterwards shows the bad plan itself cleared it.
            NotificationReminders.syncPlan(app, plan(inMinutes(60)), null);
            NotificationReminders.syncPlan(app, bad, null);
            awaitWorker();
            // The bad plan is the assertion message, so a failure names the case.
            assertEquals(bad, PLAN_ERROR, status(app).optString("error"));
            assertFalse(bad, prefs(app).getBoolean("plan_valid", true));
        }
    }

    @Test
    public void settingsFlagsMustBeJsonBooleans() throws Exception {
        Application app = grantNotifications();
        NotificationReminders.setPreferences(app,
            settings(true, true, "20:30").replace("\"enabled\":true", "\"enabled\":\"true\""),
            null);
        awaitWorker();
        assertEquals("Reminder settings were not valid. Please choose a time and try again.",
            status(app).optString("error"));
        // The refused update leaves reminders off as they started.
        assertFalse(status(app).getBoolean("enabled"));
    }

    @Test
    public void onlyAChangedPlanClearsPostedReminders() throws Exception {
        Application app = grantNotifications();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        LocalDateTime first = inMinutes(120);
        LocalDateTime second = inMinutes(240);
        NotificationReminders.setPreferences(app, settings(true, true, "20:30"), null);
        NotificationReminders.syncPlan(app, plan(first, second), null);
        // The test notification stands in for a posted reminder, so the count shows whether a sync
        // cleared posted notifications.
        NotificationReminders.sendTest(app, null);
        awaitWorker();
        assertEquals(1, manager.getActiveNotifications().length);

        // Re-sending an identical plan keeps the notification.
        NotificationReminders.syncPlan(app, plan(first, second), null);
        awaitWorker();
        assertEquals(1, manager.getActiveNotifications().length);

        // Dropping the second task changes the plan, and every posted notification goes, including
        // the test one.
        NotificationReminders.syncPlan(app, plan(first), null);
        awaitWorker();
        assertEquals(0, manager.getActiveNotifications().length);
    }

    @Test
    public void losingThePermissionTurnsRemindersOff() throws Exception {
        Application app = grantNotifications();
        NotificationReminders.setPreferences(app, settings(true, true, "20:30"), null);
        awaitWorker();
        assertTrue(status(app).getBoolean("enabled"));

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // This refresh runs while the permission is denied and turns reminders off.
        NotificationReminders.refresh(app, null);
        awaitWorker();
        grantNotifications();
        NotificationReminders.refresh(app, null);
        awaitWorker();
        assertEquals("granted", status(app).getString("permission"));
        // The permission is granted again, yet reminders stay off; the regrant does not restore
        // the earlier enabled setting.
        assertFalse(status(app).getBoolean("enabled"));
    }
}
