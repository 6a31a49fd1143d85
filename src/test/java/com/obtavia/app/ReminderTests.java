/*
 * Static helpers shared by the Robolectric tests. They wait for the reminders' worker and grant
 * the notification permission. They also open the preferences file and build settings and plan
 * JSON in the shape the bridge takes. Times come from the system clock and default zone, so tests
 * compare alarm times through epochMillis on values made by inMinutes.
 */
package com.obtavia.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/** Steps shared by the Robolectric tests: the worker, the permission, settings and plans. */
final class ReminderTests {
    private ReminderTests() {}

    /** Waits until the reminders' worker has run what was handed to it, then runs the UI posts. */
    static void awaitWorker() throws Exception {
        // WORKER is a private static field, so reflection is the only way in.
        Field worker = NotificationReminders.class.getDeclaredField("WORKER");
        worker.setAccessible(true);
        ((ExecutorService) worker.get(null)).submit(() -> {}).get(10, TimeUnit.SECONDS);
        // Runs the runOnUiThread and broadcast work that the worker's callbacks posted to the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Application grantNotifications() {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow application records the grant, and permission checks made later through it
        // report granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return app;
    }

    static SharedPreferences prefs(Context context) {
        // The tests read plan_valid, pending_at and delivered from this file.
        return context.getSharedPreferences("obtavia.notifications.v1", Context.MODE_PRIVATE);
    }

    static String settings(boolean enabled, boolean journal, String journalTime) {
        // plannerEnabled is always true, and journalTime is copied unquoted-checked, so malformed
        // times such as "7:30" reach the code unchanged.
        return "{\"enabled\":" + enabled + ",\"journalEnabled\":" + journal
            + ",\"journalTime\":\"" + journalTime + "\",\"plannerEnabled\":true}";
    }

    /** A plan with one task starting at each given local time, ids t0, t1, ... */
    static String plan(LocalDateTime... starts) {
        StringBuilder tasks = new StringBuilder();
        for (int index = 0; index < starts.length; index++) {
            if (index > 0) tasks.append(',');
            tasks.append("{\"id\":\"t").append(index)
                .append("\",\"date\":\"").append(starts[index].toLocalDate())
                .append("\",\"time\":\"")
                .append(starts[index].format(DateTimeFormatter.ofPattern("HH:mm"))).append("\"}");
        }
        // For one start at 2026-03-10 09:00 this gives
        // {"version":1,"tasks":[{"id":"t0","date":"2026-03-10","time":"09:00"}],"events":[],"journalDates":[]}.
        return "{\"version\":1,\"tasks\":[" + tasks + "],\"events\":[],\"journalDates\":[]}";
    }

    /** Now plus the given minutes, as a local time on the minute. */
    static LocalDateTime inMinutes(long minutes) {
        // Truncated to the minute so the HH:mm text in the plan and the expected alarm times match
        // exactly.
        return LocalDateTime.now().plusMinutes(minutes).withSecond(0).withNano(0);
    }

    static long epochMillis(LocalDateTime local) {
        // Uses the default zone, the same zone inMinutes reads its local time in.
        return local.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
