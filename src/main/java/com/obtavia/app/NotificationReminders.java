/*
 * Keeps journal and planner reminder notifications in step with saved settings and a saved plan:
 * it posts what is due and arms one alarm for the next reminder. refresh, setPreferences,
 * syncPlan, sendTest and receive each hand their work to submit, which runs it on one background
 * thread, so these operations never overlap. reconcile is the core step. It drops scheduling when
 * permission or a valid plan is missing, posts anything due since the stored pending time, asks
 * ReminderSchedule for the next candidate, stores it in the pending_* keys with the pruned
 * delivered-token map, and sets the alarm. status reads a snapshot on the caller's thread.
 */
package com.obtavia.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NotificationReminders {
    /**
     * Action set on the broadcast built by alarmIntent. Unlike the other constants it is
     * package-visible.
     */
    static final String ALARM_ACTION = "com.obtavia.app.REMINDER_ALARM";
    /**
     * The single preferences file that holds all state: the settings keys, permission_requested,
     * plan, plan_valid, delivered and the four pending_* keys.
     */
    private static final String PREFS = "obtavia.notifications.v1";
    private static final String JOURNAL_CHANNEL = "ontel_day_journal";
    private static final String PLANNER_CHANNEL = "ontel_day_planner";
    /**
     * Caps on retained delivery tokens and on combined plan records. MAX_PLAN_CHARS is 4 × 1024 ×
     * 1024 = 4,194,304 characters, measured with String.length().
     */
    private static final int MAX_TOKENS = 10_000;
    private static final int MAX_PLAN_ITEMS = 20_000;
    private static final int MAX_PLAN_CHARS = 4 * 1024 * 1024;
    /**
     * 90 days is 7,776,000,000 ms, which exceeds the int range, so each factor is written as a
     * long literal to avoid overflow.
     */
    private static final long TOKEN_RETENTION_MS = 90L * 24L * 60L * 60L * 1_000L;
    /**
     * Each kind of notice uses one fixed id, so a new post replaces the previous one of that kind
     * instead of stacking. ALARM_ID is the request code of the single alarm PendingIntent.
     */
    private static final int JOURNAL_ID = 7101;
    private static final int PLANNER_ID = 7102;
    private static final int TEST_ID = 7103;
    private static final int ALARM_ID = 6100;
    /**
     * A single thread runs every submitted operation in order, so preference writes from different
     * entry points cannot interleave.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable ->
        new Thread(runnable, "ontel-day-reminders"));
    /**
     * Written on the worker thread and read by status on other threads, hence volatile. submit
     * clears it at the start of each operation, so it reflects only the latest one.
     */
    private static volatile String lastError;

    /**
     * Lets the operation lambdas throw checked exceptions; submit catches them.
     */
    private interface Operation {
        void run(Context applicationContext) throws Exception;
    }

    private NotificationReminders() {}

    static void reportError(String message) {
        lastError = message;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static NotificationManager manager(Context context) {
        return context.getSystemService(NotificationManager.class);
    }

    /**
     * Captures the application context so the worker holds no reference to the caller's context.
     * The callback runs in finally on the worker thread, after both success and failure.
     */
    private static void submit(Context context, Operation operation, Runnable callback) {
        Context appContext = context.getApplicationContext();
        WORKER.execute(() -> {
            lastError = null;
            try {
                operation.run(appContext);
            } catch (Exception e) {
                // Any exception not handled inside the operation ends here with a generic message.
                // Cancelling the alarm leaves nothing armed until a later call reconciles again.
                lastError = "Reminders could not be updated. Open Ontel Day and try again.";
                cancelAlarm(appContext);
            } finally {
                if (callback != null) callback.run();
            }
        });
    }

    /**
     * Runs synchronously, not on the worker. enabled is reported only when the stored flag is set
     * and permission is "granted". Defaults match the rest of the file: journal on at 20:30,
     * planner on.
     */
    static JSONObject status(Context context, boolean requesting) {
        SharedPreferences prefs = prefs(context);
        String permission = permission(context);
        JSONObject value = new JSONObject();
        try {
            value.put("supported", true);
            value.put("permission", permission);
            value.put("enabled", prefs.getBoolean("enabled", false)
                && "granted".equals(permission));
            value.put("journalEnabled", prefs.getBoolean("journal_enabled", true));
            value.put("journalTime", prefs.getString("journal_time", "20:30"));
            value.put("plannerEnabled", prefs.getBoolean("planner_enabled", true));
            value.put("permissionRequesting", requesting);
            // Blocked when the runtime permission is granted yet permission() still says "denied",
            // meaning app notifications are switched off. It is also blocked when an enabled
            // kind's channel is set to IMPORTANCE_NONE.
            value.put("channelBlocked", ("denied".equals(permission) && runtimePermissionGranted(context))
                || (prefs.getBoolean("journal_enabled", true)
                    && !channelAllowed(context, JOURNAL_CHANNEL))
                || (prefs.getBoolean("planner_enabled", true)
                    && !channelAllowed(context, PLANNER_CHANNEL)));
            if (lastError != null) value.put("error", lastError);
            return value;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Records that a request was made, so permission() can tell "denied" apart from
     * "not_requested". It is written with apply, asynchronously.
     */
    static void notePermissionRequest(Context context) {
        prefs(context).edit().putBoolean("permission_requested", true).apply();
    }

    /**
     * Before API 33 there is no runtime notification permission, so this is always true there.
     */
    static boolean runtimePermissionGranted(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || context.checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Gives three states. With no runtime grant, the result depends on whether a request was
     * recorded. With the grant, the result is "granted" only if app notifications are also
     * enabled.
     */
    private static String permission(Context context) {
        if (!runtimePermissionGranted(context)) {
            return prefs(context).getBoolean("permission_requested", false)
                ? "denied"
                : "not_requested";
        }
        return manager(context).areNotificationsEnabled() ? "granted" : "denied";
    }

    static void refresh(Context context, Runnable callback) {
        // Reconciles without replanning, so a still-matching pending alarm is reused rather than
        // recomputed.
        submit(context, appContext -> reconcile(appContext, false), callback);
    }

    static void setPreferences(Context context, String settingsJson, Runnable callback) {
        submit(context, appContext -> {
            try {
                // Rejects a null or oversized payload before parsing; the thrown JSONException is
                // caught at the end of this operation.
                if (settingsJson == null || settingsJson.length() > 4096) {
                    throw new JSONException("Invalid preferences");
                }
                JSONObject value = new JSONObject(settingsJson);
                // Values must be real JSON booleans; the string "true" is rejected by
                // booleanValue.
                boolean enabled = booleanValue(value, "enabled");
                boolean journalEnabled = booleanValue(value, "journalEnabled");
                boolean plannerEnabled = booleanValue(value, "plannerEnabled");
                String journalTime = value.getString("journalTime");
                // Called only to validate; an invalid time throws and is reported as invalid
                // settings.
                parseTime(journalTime);
                // The stored flag is the effective value. Asking for enabled without granted
                // permission saves false.
                boolean permissionReady = enabled && "granted".equals(permission(appContext));
                SharedPreferences prefs = prefs(appContext);
                // Compares old and new values so that saving identical settings does not force a
                // replan.
                boolean changed = prefs.getBoolean("enabled", false) != permissionReady
                    || prefs.getBoolean("journal_enabled", true) != journalEnabled
                    || prefs.getBoolean("planner_enabled", true) != plannerEnabled
                    || !journalTime.equals(prefs.getString("journal_time", "20:30"));
                // commit, not apply, so reconcile below reads the new values synchronously.
                if (!prefs.edit()
                    .putBoolean("enabled", permissionReady)
                    .putBoolean("journal_enabled", journalEnabled)
                    .putBoolean("planner_enabled", plannerEnabled)
                    .putString("journal_time", journalTime)
                    .commit()) {
                    throw new IllegalStateException("Preferences could not be saved");
                }
                // Removes already-posted notices for turned-off kinds right away. reconcile itself
                // cancels posted notices only when permission is missing.
                if (!permissionReady) {
                    cancelPosted(appContext);
                } else {
                    if (!journalEnabled) {
                        manager(appContext).cancel(JOURNAL_ID);
                    }
                    if (!plannerEnabled) {
                        manager(appContext).cancel(PLANNER_ID);
                    }
                }
                reconcile(appContext, changed);
            } catch (JSONException | IllegalArgumentException | DateTimeException e) {
                lastError = "Reminder settings were not valid. Please choose a time and try again.";
            }
        }, callback);
    }

    static void syncPlan(Context context, String planJson, Runnable callback) {
        submit(context, appContext -> {
            try {
                // Validates and canonicalizes the plan, so an unchanged plan serializes to the
                // same string.
                JSONObject canonical = sanitizePlan(planJson);
                SharedPreferences prefs = prefs(appContext);
                String saved = canonical.toString();
                // An identical stored plan needs no new catch-up; reconcile runs without
                // replanning.
                if (prefs.getBoolean("plan_valid", false)
                    && saved.equals(prefs.getString("plan", ""))) {
                    reconcile(appContext, false);
                    return;
                }
                Instant now = Instant.now();
                Map<String, Long> delivered = deliveryTokens(prefs, now);
                List<ReminderSchedule.Candidate> catchUp =
                    Collections.emptyList();
                ReminderSchedule.Settings current = settings(appContext);
                ZoneId zone = ZoneId.systemDefault();
                // Catch-up is computed only when the old plan was valid and the pending entry
                // still matches the current settings and zone. dueAfterSync gets both plans, the
                // pending time and the delivered tokens.
                if (prefs.getBoolean("plan_valid", false)
                    && pendingMatches(prefs, current, zone)) {
                    catchUp = ReminderSchedule.dueAfterSync(
                        current,
                        readPlan(prefs.getString("plan", "")),
                        readPlan(saved),
                        zone,
                        now,
                        Instant.ofEpochMilli(prefs.getLong("pending_at", -1L)),
                        delivered.keySet());
                }
                // The new plan is saved before anything is posted, so a failed save throws before
                // notifications change.
                if (!prefs.edit().putString("plan", saved)
                    .putBoolean("plan_valid", true).commit()) {
                    throw new IllegalStateException("Plan could not be saved");
                }
                // Clears current notices, posts the catch-up candidates, then replans from the new
                // plan.
                cancelPosted(appContext);
                postDue(appContext, catchUp, delivered, now);
                reconcile(appContext, true);
            } catch (JSONException | IllegalArgumentException | DateTimeException e) {
                // Marking the plan invalid makes later reconciles cancel the alarm and clear
                // pending state until a valid sync arrives. The stored plan string is left as it
                // was.
                prefs(appContext).edit().putBoolean("plan_valid", false).commit();
                cancelAlarm(appContext);
                cancelPosted(appContext);
                lastError = "The reminder plan could not be updated. Your saved planner is unchanged.";
            }
        }, callback);
    }

    static void sendTest(Context context, Runnable callback) {
        submit(context, appContext -> {
            ensureChannels(appContext);
            SharedPreferences prefs = prefs(appContext);
            // A test needs both the stored enabled flag and granted permission.
            if (!prefs.getBoolean("enabled", false)
                || !"granted".equals(permission(appContext))) {
                lastError = "Enable reminders before sending a test.";
                return;
            }
            // Prefers the journal channel and falls back to planner. The second check catches the
            // case where both are blocked; both channels exist because ensureChannels ran first.
            String channelId = channelAllowed(appContext, JOURNAL_CHANNEL)
                ? JOURNAL_CHANNEL
                : PLANNER_CHANNEL;
            if (!channelAllowed(appContext, channelId)) {
                lastError = "Reminder channels are blocked in Android settings.";
                return;
            }
            post(appContext, TEST_ID, notification(
                appContext,
                channelId,
                "Ontel Day reminder",
                "Reminders are ready on this phone."));
        }, callback);
    }

    static void receive(Context context, boolean fromAlarm, Runnable callback) {
        // A call that is not from the alarm forces a replan. A firing alarm keeps the pending
        // entry, so its due items are posted.
        submit(context, appContext -> reconcile(appContext, !fromAlarm), callback);
    }

    /**
     * Called at the start of reconcile and sendTest. Recreating an existing channel does not reset
     * settings the user changed.
     */
    private static void ensureChannels(Context context) {
        NotificationChannel journal = new NotificationChannel(JOURNAL_CHANNEL,
            "Journal reminders", NotificationManager.IMPORTANCE_DEFAULT);
        journal.setDescription("An optional daily reminder to record your day.");
        journal.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationChannel planner = new NotificationChannel(PLANNER_CHANNEL,
            "Planner reminders", NotificationManager.IMPORTANCE_DEFAULT);
        planner.setDescription("Optional reminders before timed tasks and events.");
        planner.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager(context).createNotificationChannel(journal);
        manager(context).createNotificationChannel(planner);
    }

    private static boolean channelAllowed(Context context, String id) {
        NotificationChannel channel = manager(context).getNotificationChannel(id);
        // A missing channel counts as allowed; only IMPORTANCE_NONE counts as blocked.
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * A kind is scheduled only if its preference is on and its channel is not blocked. A corrupt
     * stored time throws from parseTime.
     */
    private static ReminderSchedule.Settings settings(Context context) {
        SharedPreferences prefs = prefs(context);
        boolean journal = prefs.getBoolean("journal_enabled", true)
            && channelAllowed(context, JOURNAL_CHANNEL);
        boolean planner = prefs.getBoolean("planner_enabled", true)
            && channelAllowed(context, PLANNER_CHANNEL);
        return new ReminderSchedule.Settings(
            prefs.getBoolean("enabled", false),
            "granted".equals(permission(context)),
            journal,
            parseTime(prefs.getString("journal_time", "20:30")),
            planner);
    }

    /**
     * For example, enabled, granted, journal on at 20:30 and planner off gives
     * "true:true:true:20:30:false". pendingMatches compares this text to detect settings changes.
     */
    private static String settingsSignature(ReminderSchedule.Settings settings) {
        return settings.enabled + ":" + settings.permissionGranted + ":"
            + settings.journalEnabled + ":" + settings.journalTime + ":"
            + settings.plannerEnabled;
    }

    private static boolean pendingMatches(SharedPreferences prefs,
        ReminderSchedule.Settings settings, ZoneId zone) {
        // A pending entry is reusable only if it exists, has a token, and was computed in the same
        // zone with the same settings signature. A zone change or a toggle makes it stale.
        return prefs.getLong("pending_at", -1L) >= 0
            && !prefs.getString("pending_token", "").isEmpty()
            && zone.getId().equals(prefs.getString("pending_zone", ""))
            && settingsSignature(settings).equals(
                prefs.getString("pending_settings", ""));
    }

    private static void reconcile(Context context, boolean replan) throws Exception {
        ensureChannels(context);
        SharedPreferences prefs = prefs(context);
        // Losing permission clears the stored enabled flag and removes notices, so the user must
        // enable reminders again.
        if (!"granted".equals(permission(context))) {
            prefs.edit().putBoolean("enabled", false).commit();
            cancelPosted(context);
        }
        ReminderSchedule.Settings settings = settings(context);
        // Without the enabled flag, permission or a valid plan there is nothing to schedule, so
        // the alarm and pending entry are dropped.
        if (!settings.enabled || !settings.permissionGranted
            || !prefs.getBoolean("plan_valid", false)) {
            cancelAlarm(context);
            clearPending(prefs);
            return;
        }
        Instant now = Instant.now();
        ZoneId zone = ZoneId.systemDefault();
        Map<String, Long> delivered = deliveryTokens(prefs, now);
        ReminderSchedule.Plan plan = readPlan(prefs.getString("plan", ""));
        if (!replan && pendingMatches(prefs, settings, zone)) {
            long pendingAt = prefs.getLong("pending_at", -1L);
            // A future pending time is just re-armed, and the equal PendingIntent replaces any
            // earlier alarm. A past time means the alarm fired or was missed, so everything due
            // since then is posted and a new next reminder is computed.
            if (pendingAt > now.toEpochMilli()) {
                setAlarm(context, pendingAt);
                return;
            }
            postDue(context, ReminderSchedule.dueSince(settings, plan, zone,
                now, Instant.ofEpochMilli(pendingAt), delivered.keySet()),
                delivered, now);
        }
        // The old alarm is cancelled before computing the next one, so a null result leaves no
        // alarm armed.
        cancelAlarm(context);
        ReminderSchedule.Candidate next = ReminderSchedule.next(settings, plan, zone,
            now, delivered.keySet());
        if (next == null) {
            clearPending(prefs);
            return;
        }
        // Pending state and the pruned delivered map are saved before the alarm is armed. This
        // write also persists the pruning done by deliveryTokens.
        if (!prefs.edit()
            .putString("pending_token", next.token)
            .putLong("pending_at", next.triggerAt.toEpochMilli())
            .putString("pending_zone", zone.getId())
            .putString("pending_settings", settingsSignature(settings))
            .putString("delivered", tokenJson(delivered).toString())
            .commit()) {
            throw new IllegalStateException("Alarm state could not be saved");
        }
        setAlarm(context, next.triggerAt.toEpochMilli());
    }

    /**
     * Many due candidates collapse to at most one journal notice and one planner notice. Any kind
     * other than "journal" counts as planner.
     */
    private static void postDue(Context context,
        List<ReminderSchedule.Candidate> due, Map<String, Long> delivered,
        Instant now) throws JSONException {
        if (due.isEmpty()) return;
        boolean journal = false;
        boolean planner = false;
        for (ReminderSchedule.Candidate candidate : due) {
            // Every token is stamped with now and saved before posting. If posting then fails, the
            // items stay marked and are not offered again.
            delivered.put(candidate.token, now.toEpochMilli());
            if ("journal".equals(candidate.kind)) {
                journal = true;
            } else {
                planner = true;
            }
        }
        if (!prefs(context).edit()
            .putString("delivered", tokenJson(delivered).toString())
            .commit()) {
            throw new IllegalStateException("Delivery state could not be saved");
        }
        if (journal) {
            post(context, JOURNAL_ID, notification(context, JOURNAL_CHANNEL,
                "A moment for your day",
                "Open Ontel Day to record a little moment."));
        }
        if (planner) {
            post(context, PLANNER_ID, notification(context, PLANNER_CHANNEL,
                "A plan is coming up",
                "Open Ontel Day to review your timed plans."));
        }
    }

    /**
     * setAndAllowWhileIdle may fire during idle but not at an exact moment. A late firing is
     * handled by reconcile asking for everything due since pending_at.
     */
    private static void setAlarm(Context context, long triggerAt) {
        context.getSystemService(AlarmManager.class)
            .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt,
                alarmIntent(context));
    }

    /**
     * The same request code, component and action always yield an equal PendingIntent, so setAlarm
     * replaces and cancelAlarm matches the single alarm.
     */
    private static PendingIntent alarmIntent(Context context) {
        return PendingIntent.getBroadcast(context, ALARM_ID,
            new Intent(context, ReminderReceiver.class).setAction(ALARM_ACTION),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void cancelAlarm(Context context) {
        context.getSystemService(AlarmManager.class).cancel(alarmIntent(context));
    }

    private static void clearPending(SharedPreferences prefs) {
        prefs.edit().remove("pending_token").remove("pending_at").remove("pending_zone")
            .remove("pending_settings").commit();
    }

    /**
     * Also clears the test notice, so disabling reminders removes every notice this code posts.
     */
    private static void cancelPosted(Context context) {
        manager(context).cancel(JOURNAL_ID);
        manager(context).cancel(PLANNER_ID);
        manager(context).cancel(TEST_ID);
    }

    private static void post(Context context, int id, Notification notification) {
        // Permission is checked again at post time; without it the notice is skipped silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && context.checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        manager(context).notify(id, notification);
    }

    private static Notification notification(Context context, String channelId,
        String title, String body) {
        // Every notice opens the main activity through one shared PendingIntent (request code 0,
        // updated in place).
        Intent intent = new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Generic text shown on the lock screen instead of the private content
        Notification publicNotification =
            new Notification.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Ontel Day")
                .setContentText("Open the app to view your reminder.")
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .build();
        // The private content is hidden on a secure lock screen, which shows the generic public
        // version above instead.
        return new Notification.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(Color.rgb(0xc6, 0x4a, 0x05))
            .setContentTitle(title)
            .setContentText(body)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(publicNotification)
            .setCategory(Notification.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build();
    }

    /**
     * value.get throws for a missing key; anything that is not a Boolean is rejected too.
     */
    private static boolean booleanValue(JSONObject value, String key) throws JSONException {
        Object raw = value.get(key);
        if (!(raw instanceof Boolean)) throw new JSONException("Expected a boolean");
        return (boolean) raw;
    }

    private static LocalTime parseTime(String value) {
        // Accepts only 24-hour HH:mm, so "23:59" passes while "9:30" and "24:00" are rejected
        // before LocalTime.parse.
        if (value == null || !value.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]")) {
            throw new IllegalArgumentException("Invalid local time");
        }
        return LocalTime.parse(value);
    }

    private static LocalDate parseDate(String value) {
        // The regex checks only the shape. LocalDate.parse then rejects an impossible month or day
        // with a DateTimeException, and the year check rejects year 0000, which the pattern
        // allows.
        if (value == null || !value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
            throw new IllegalArgumentException("Invalid local date");
        }
        LocalDate parsed = LocalDate.parse(value);
        if (parsed.getYear() < 1) throw new IllegalArgumentException("Invalid local year");
        return parsed;
    }

    /**
     * Rebuilds the plan with only the known fields, so unknown top-level keys are dropped from the
     * stored copy.
     */
    private static JSONObject sanitizePlan(String planJson) throws JSONException {
        if (planJson == null || planJson.length() > MAX_PLAN_CHARS) {
            throw new JSONException("Plan too large");
        }
        JSONObject root = new JSONObject(planJson);
        // version must be numeric and equal 1; the string "1" is rejected.
        if (!(root.get("version") instanceof Number)
            || root.getInt("version") != 1) {
            throw new JSONException("Unsupported plan version");
        }
        JSONArray tasks = sanitizeItems(root.getJSONArray("tasks"));
        JSONArray events = sanitizeItems(root.getJSONArray("events"));
        JSONArray journalDates = root.getJSONArray("journalDates");
        // Summing as long avoids int overflow before the combined limit is checked.
        if ((long) tasks.length() + events.length() + journalDates.length()
            > MAX_PLAN_ITEMS) {
            throw new JSONException("Too many reminder records");
        }
        // TreeSet sorts journal dates and removes duplicates, so the canonical form does not
        // depend on input order.
        Set<String> dates = new TreeSet<>();
        for (int index = 0; index < journalDates.length(); index++) {
            String date = journalDates.getString(index);
            parseDate(date);
            dates.add(date);
        }
        JSONArray sanitizedDates = new JSONArray();
        for (String date : dates) sanitizedDates.put(date);
        return new JSONObject()
            .put("version", 1)
            .put("tasks", tasks)
            .put("events", events)
            .put("journalDates", sanitizedDates);
    }

    /**
     * Keeps only id, date and time. Items are sorted by their serialized text and adjacent equal
     * strings are dropped, so exact duplicates vanish while two entries with the same id but
     * different times both stay.
     */
    private static JSONArray sanitizeItems(JSONArray array) throws JSONException {
        if (array.length() > MAX_PLAN_ITEMS) throw new JSONException("Too many reminders");
        List<JSONObject> sanitized = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.getJSONObject(index);
            String id = item.getString("id");
            // An id must be non-blank and at most 200 characters long.
            if (id.trim().isEmpty() || id.length() > 200) {
                throw new JSONException("Invalid identifier");
            }
            String date = item.getString("date");
            String time = item.getString("time");
            parseDate(date);
            parseTime(time);
            sanitized.add(new JSONObject().put("id", id)
                .put("date", date).put("time", time));
        }
        Collections.sort(sanitized,
            (left, right) -> left.toString().compareTo(right.toString()));
        JSONArray deduplicated = new JSONArray();
        String previous = null;
        for (JSONObject item : sanitized) {
            String serialized = item.toString();
            if (!serialized.equals(previous)) deduplicated.put(item);
            previous = serialized;
        }
        return deduplicated;
    }

    /**
     * Parses the stored canonical form into ReminderSchedule types, reusing the date and time
     * checks.
     */
    private static ReminderSchedule.Plan readPlan(String planJson)
        throws JSONException {
        JSONObject root = new JSONObject(planJson);
        List<ReminderSchedule.Item> tasks =
            readItems(root.getJSONArray("tasks"));
        List<ReminderSchedule.Item> events =
            readItems(root.getJSONArray("events"));
        Set<LocalDate> journalDates = new HashSet<>();
        JSONArray array = root.getJSONArray("journalDates");
        for (int index = 0; index < array.length(); index++) {
            journalDates.add(parseDate(array.getString(index)));
        }
        return new ReminderSchedule.Plan(tasks, events, journalDates);
    }

    private static List<ReminderSchedule.Item> readItems(JSONArray array)
        throws JSONException {
        List<ReminderSchedule.Item> values = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.getJSONObject(index);
            values.add(new ReminderSchedule.Item(item.getString("id"),
                parseDate(item.getString("date")),
                parseTime(item.getString("time"))));
        }
        return values;
    }

    /**
     * Loads the delivered map and sorts tokens by timestamp, oldest first. It drops tokens that
     * are not 64 lowercase hex characters or are older than 90 days. When more than 10,000 remain,
     * the oldest inserted are evicted. A non-numeric timestamp reads as 0 and is dropped as
     * expired.
     */
    private static Map<String, Long> deliveryTokens(SharedPreferences prefs, Instant now)
        throws JSONException {
        JSONObject source = new JSONObject(prefs.getString("delivered", "{}"));
        List<String> tokens = new ArrayList<>();
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) tokens.add(keys.next());
        Collections.sort(tokens,
            (left, right) -> Long.compare(source.optLong(left), source.optLong(right)));
        Map<String, Long> values = new LinkedHashMap<>();
        long oldest = now.toEpochMilli() - TOKEN_RETENTION_MS;
        for (String token : tokens) {
            long delivered = source.optLong(token);
            if (!token.matches("[0-9a-f]{64}") || delivered < oldest) continue;
            values.put(token, delivered);
            while (values.size() > MAX_TOKENS) {
                values.remove(values.keySet().iterator().next());
            }
        }
        return values;
    }

    /**
     * Writes the map back in its LinkedHashMap order, timestamps as numbers.
     */
    private static JSONObject tokenJson(Map<String, Long> values) throws JSONException {
        JSONObject value = new JSONObject();
        for (Map.Entry<String, Long> entry : values.entrySet()) {
            value.put(entry.getKey(), entry.getValue());
        }
        return value;
    }
}
