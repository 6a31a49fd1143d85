/*
 * Hosts a WebView that loads the bundled index.html and exposes a Bridge instance to its script as
 * Reminders. Bridge calls are handed to NotificationReminders with publishStatus as the completion
 * callback. publishStatus rebuilds the status JSON and evaluates it into the page on the UI
 * thread. The requesting flag is the state shared by the permission flow and status reads, so a
 * pending dialog shows up in every status the page receives. Each return to the foreground runs a
 * refresh, and that refresh also ends in a publish.
 */
package com.obtavia.app;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Shows the bundled page and bridges it to the reminders. Every change hands the new status to
 * the page through its onReminderStatus function.
 */
public final class MainActivity extends Activity {
    /**
     * Request code handed to requestPermissions for the notification dialog.
     */
    private static final int PERMISSION_REQUEST = 6200;
    /**
     * Assigned in onCreate; publishStatus and the bridge dereference it, so both rely on onCreate
     * having run first.
     */
    private WebView webView;
    /**
     * Set on the UI thread while the permission dialog is open, and read by status on any thread.
     */
    private volatile boolean requesting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Added before loadUrl because WebView exposes injected objects only to pages loaded after
        // the call.
        webView.addJavascriptInterface(new Bridge(), "Reminders");
        setContentView(webView);
        webView.loadUrl("file:///android_asset/index.html");
    }

    @Override
    protected void onResume() {
        super.onResume();
        NotificationReminders.refresh(this, this::publishStatus);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
        // Cleared before any publish so the status sent next reports that no dialog is open.
        requesting = false;
        // Empty results mean the request was cancelled. A refresh would clear this error, so the
        // status is handed on as it is.
        if (grantResults.length == 0) {
            NotificationReminders.reportError(
                "The notification request was cancelled. Please try again.");
            publishStatus();
            return;
        }
        // grantResults is read only for its length; the refresh re-reads the permission itself to
        // decide between granted and denied.
        NotificationReminders.refresh(this, this::publishStatus);
    }

    /** Callbacks run on the reminders' worker thread, so the page is called on the UI thread. */
    private void publishStatus() {
        // Serialized on the calling thread so the posted lambda captures a fixed string. A JSON
        // object literal is valid JavaScript, so it is spliced in as the argument, e.g.
        // onReminderStatus({"permission":"granted",...}).
        String status = NotificationReminders.status(this, requesting).toString();
        runOnUiThread(() -> webView.evaluateJavascript(
            "onReminderStatus(" + status + ")", null));
    }

    /** The page's "Reminders" object. Its methods run on a WebView thread. */
    final class Bridge {
        @JavascriptInterface
        public String status() {
            return NotificationReminders.status(MainActivity.this, requesting).toString();
        }

        @JavascriptInterface
        public void requestPermission() {
            // The check, the flag and requestPermissions all run on the UI thread, where the
            // dialog must be started.
            runOnUiThread(() -> {
                // Already granted: no dialog, just a refresh that publishes the current state.
                if (NotificationReminders.runtimePermissionGranted(MainActivity.this)) {
                    NotificationReminders.refresh(MainActivity.this, MainActivity.this::publishStatus);
                    return;
                }
                NotificationReminders.notePermissionRequest(MainActivity.this);
                // Set before publishStatus, so the page sees permissionRequesting true while the
                // dialog is up.
                requesting = true;
                requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                    PERMISSION_REQUEST);
                publishStatus();
            });
        }

        @JavascriptInterface
        public void setPreferences(String settingsJson) {
            // These three do no work on the WebView thread; the JSON string goes to
            // NotificationReminders, and any rejection comes back to the page as an error in the
            // published status.
            NotificationReminders.setPreferences(MainActivity.this, settingsJson,
                MainActivity.this::publishStatus);
        }

        @JavascriptInterface
        public void syncPlan(String planJson) {
            NotificationReminders.syncPlan(MainActivity.this, planJson,
                MainActivity.this::publishStatus);
        }

        @JavascriptInterface
        public void sendTest() {
            NotificationReminders.sendTest(MainActivity.this, MainActivity.this::publishStatus);
        }
    }
}
