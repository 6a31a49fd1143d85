/*
 * Robolectric tests that drive MainActivity through its Reminders bridge as the page would, then
 * read what reached the page from the last script the WebView evaluated. Each test opens the app
 * from the launcher intent, calls bridge methods, and checks the page status, scheduled alarms or
 * posted notifications. Bridge calls queue work on the reminders' worker, and the page call is
 * posted to the main looper. So every assertion on pageStatus, alarms or notifications follows an
 * awaitWorker, which drains both.
 */
package com.obtavia.app;

import static com.obtavia.app.ReminderTests.awaitWorker;
import static com.obtavia.app.ReminderTests.epochMillis;
import static com.obtavia.app.ReminderTests.grantNotifications;
import static com.obtavia.app.ReminderTests.inMinutes;
import static com.obtavia.app.ReminderTests.plan;
import static com.obtavia.app.ReminderTests.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private MainActivity.Bridge bridge;

    /** Starts the app as the launcher does and waits for the first status on the page. */
    private void open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms the manifest's launcher entry resolves to MainActivity, so the tests start the
        // app through the same wiring a user does.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start and resume, so onResume has already queued a refresh by the
        // time awaitWorker returns.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The shadow returns the Bridge instance registered under Reminders, the same object the
        // page's script would call.
        bridge = (MainActivity.Bridge) shadowOf(webView()).getJavascriptInterface("Reminders");
        awaitWorker();
    }

    private WebView webView() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The WebView is the only view given to setContentView, so it is the content frame's first
        // child.
        return (WebView) content.getChildAt(0);
    }

    private JSONObject pageStatus() throws Exception {
        // Only the most recent script is visible, so each check reads whatever status was
        // published last.
        String script = shadowOf(webView()).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("onReminderStatus(") && script.endsWith(")"));
        // Strips the wrapper: the prefix "onReminderStatus(" is 17 characters, so the JSON runs
        // from index 17 up to the final ")".
        return new JSONObject(script.substring("onReminderStatus(".length(), script.length() - 1));
    }

    private AlarmManager alarms() {
        return activity.getSystemService(AlarmManager.class);
    }

    @Test
    public void openingTheAppLoadsThePageAndAnswersStatus() throws Exception {
        open();
        assertEquals("file:///android_asset/index.html", shadowOf(webView()).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("index.html")) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            // The asset must define the function the activity calls and must call the bridge's
            // status method.
            assertTrue(html.contains("function onReminderStatus("));
            assertTrue(html.contains("Reminders.status()"));
        }
        JSONObject status = new JSONObject(bridge.status());
        assertTrue(status.getBoolean("supported"));
        assertEquals("not_requested", status.getString("permission"));
        // Before any request, the bridge answer and the status pushed by onResume agree on
        // not_requested.
        assertEquals("not_requested", pageStatus().getString("permission"));
    }

    @Test
    public void allowingNotificationsShowsTheAnswer() throws Exception {
        open();
        bridge.requestPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // The dialog is still open here, so requesting is true in the status published by
        // requestPermission.
        assertTrue(pageStatus().getBoolean("permissionRequesting"));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED});
        awaitWorker();
        // PERMISSION_DENIED was not granted in the shadow app, so the refresh reports denied.
        assertEquals("denied", pageStatus().getString("permission"));

        // Empty results: the request was cancelled.
        bridge.requestPermission();
        // The code from the first request is reused; it works because onRequestPermissionsResult
        // never reads requestCode.
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        awaitWorker();
        // The error survives because cancellation publishes without a refresh.
        assertEquals("The notification request was cancelled. Please try again.",
            pageStatus().getString("error"));

        bridge.requestPermission();
        // Granted in the shadow app before the result arrives, because the refresh reads the real
        // permission state rather than grantResults.
        grantNotifications();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED});
        awaitWorker();
        JSONObject status = pageStatus();
        assertEquals("granted", status.getString("permission"));
        assertFalse(status.getBoolean("permissionRequesting"));
        // A refresh after the grant drops the earlier cancellation error.
        assertFalse(status.has("error"));
    }

    @Test
    public void savingSettingsStoresThemAndReplansTheAlarm() throws Exception {
        grantNotifications();
        open();
        LocalDateTime start = inMinutes(120);
        bridge.syncPlan(plan(start));
        awaitWorker();
        // A plan alone arms nothing while reminders have not been enabled by settings.
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());

        bridge.setPreferences(settings(true, false, "07:30"));
        awaitWorker();
        JSONObject status = pageStatus();
        assertTrue(status.getBoolean("enabled"));
        assertFalse(status.getBoolean("journalEnabled"));
        assertEquals("07:30", status.getString("journalTime"));
        // Start is now+120 minutes, so the alarm is armed for now+105, fifteen minutes before the
        // task.
        assertEquals(epochMillis(start.minusMinutes(15)),
            shadowOf(alarms()).peekNextScheduledAlarm().triggerAtTime);

        // "7:30" lacks the two-digit hour, so the whole update is rejected.
        bridge.setPreferences(settings(true, true, "7:30"));
        awaitWorker();
        status = pageStatus();
        assertEquals("Reminder settings were not valid. Please choose a time and try again.",
            status.getString("error"));
        assertEquals("07:30", status.getString("journalTime"));
        // The rejected update would have turned the journal on; the stored values from the
        // previous save stay in force.
        assertFalse(status.getBoolean("journalEnabled"));
    }

    @Test
    public void syncingAPlanArmsTheAlarmAndABadPlanCancelsIt() throws Exception {
        grantNotifications();
        open();
        // Settings and plan are queued together; one awaitWorker covers both.
        bridge.setPreferences(settings(true, false, "20:30"));
        LocalDateTime later = inMinutes(300);
        LocalDateTime sooner = inMinutes(90);
        bridge.syncPlan(plan(later, sooner));
        awaitWorker();
        assertFalse(pageStatus().has("error"));
        // Tasks are listed later first, yet the alarm follows the sooner one: now+90 gives a
        // trigger at now+75.
        assertEquals(epochMillis(sooner.minusMinutes(15)),
            shadowOf(alarms()).peekNextScheduledAlarm().triggerAtTime);

        // 2023-02-30 is not a real date, so the plan is refused and the armed alarm is cancelled.
        bridge.syncPlan("{\"version\":1,\"tasks\":[{\"id\":\"t0\",\"date\":\"2023-02-30\","
            + "\"time\":\"09:00\"}],\"events\":[],\"journalDates\":[]}");
        awaitWorker();
        assertEquals("The reminder plan could not be updated. Your saved planner is unchanged.",
            pageStatus().getString("error"));
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
    }

    @Test
    public void sendTestPostsOnlyWhenRemindersAreOn() throws Exception {
        open();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        bridge.sendTest();
        awaitWorker();
        // Nothing is enabled yet, so the test notification is refused with an error and nothing is
        // posted.
        assertEquals("Enable reminders before sending a test.", pageStatus().getString("error"));
        assertEquals(0, manager.getActiveNotifications().length);

        grantNotifications();
        // setPreferences and sendTest are queued back to back; the test relies on the worker
        // running them in that order, so sendTest sees reminders on.
        bridge.setPreferences(settings(true, true, "20:30"));
        bridge.sendTest();
        awaitWorker();
        assertFalse(pageStatus().has("error"));
        StatusBarNotification[] posted = manager.getActiveNotifications();
        assertEquals(1, posted.length);
        assertEquals("Reminders are ready on this phone.",
            posted[0].getNotification().extras.getString(Notification.EXTRA_TEXT));
    }
}
