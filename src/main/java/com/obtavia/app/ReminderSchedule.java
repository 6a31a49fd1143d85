/*
 * Computes reminder notifications from a plan of dated tasks and events plus a daily journal
 * prompt, without touching any platform API. Entry points pass items through planner or journal to
 * build a Candidate with a trigger instant, an expiry instant and a SHA-256 token derived from
 * kind, id, date and time, so the same item always yields the same token and dismissal sets can
 * name it. next and nextBatch look forward for the earliest future trigger, while due, dueBatch,
 * dueSince and dueAfterSync look at what is inside its window at now. Each entry point returns
 * nothing when settings are null, disabled or lack permission, and treats a null dismissed set as
 * empty.
 */
package com.obtavia.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/** Pure Android-free scheduler for notification semantics. */
public final class ReminderSchedule {
    /**
     * Journal tokens are always built with this time rather than the configured one, so a journal
     * reminder keeps the same token for a date even if the configured journal time changes; it is
     * also the fallback when Settings gets a null time.
     */
    private static final LocalTime DEFAULT_JOURNAL_TIME = LocalTime.of(20, 30);
    /**
     * Planner reminders trigger this long before the item starts and expire at the start, so a
     * 09:00 task is due from 08:45 until just before 09:00.
     */
    private static final Duration PLANNER_LEAD = Duration.ofMinutes(15);
    /**
     * Journal reminders stay due this long after the journal time, but are clipped at the
     * following local midnight.
     */
    private static final Duration JOURNAL_WINDOW = Duration.ofMinutes(90);

    private ReminderSchedule() {}

    /**
     * Returns the earliest candidate whose trigger lies strictly after now and whose token is not
     * dismissed, or null; ties on time go to the smaller token through earlier. Settings are
     * checked before the null checks, so a disabled setup returns null even with null arguments.
     */
    public static Candidate next(Settings settings, Plan plan, ZoneId zone, Instant now, Set<String> dismissed) {
        if (!allowed(settings)) return null;
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(zone, "zone");
        Objects.requireNonNull(now, "now");
        Set<String> blocked = dismissed == null ? Collections.emptySet() : dismissed;
        Candidate best = null;
        if (settings.plannerEnabled) {
            // best is threaded through both calls so tasks and events compete for one result.
            best = nextItems("task", plan.tasks, zone, now, blocked, best);
            best = nextItems("event", plan.events, zone, now, blocked, best);
        }
        if (!settings.journalEnabled) return best;
        // Journal days are scanned forward from today's local date, skipping dates already
        // journaled, dismissed tokens, days where journal yields no window, and today once its
        // time has passed.
        LocalDate date = now.atZone(zone).toLocalDate();
        // Caps the scan so it always ends: with 3 journal dates and 1 dismissal at most 6 days are
        // tried; the sum is done in long so two large set sizes cannot overflow int.
        long maximum = (long) plan.journalDates.size() + blocked.size() + 2;
        for (long day = 0; day < maximum; ++day) {
            Candidate candidate = journal(date, settings.journalTime, zone);
            if (candidate != null && !plan.journalDates.contains(date)
                    && !blocked.contains(candidate.token) && candidate.triggerAt.isAfter(now)) {
                // The first acceptable journal day is the earliest possible one, so scanning stops
                // and it only has to compete with the planner best.
                return earlier(best, candidate);
            }
            try {
                date = date.plusDays(1L);
            } catch (DateTimeException exception) {
                break;
            }
        }
        return best;
    }

    /**
     * Resolves one token to the candidate that is due right now (trigger at or before now, now
     * before expiry), checking tasks, then events, then today's journal; returns null if the token
     * is null, dismissed, unknown or outside its window.
     */
    public static Candidate due(Settings settings, Plan plan, ZoneId zone, Instant now, String token,
            Set<String> dismissed) {
        if (!allowed(settings) || token == null) return null;
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(zone, "zone");
        Objects.requireNonNull(now, "now");
        Set<String> blocked = dismissed == null ? Collections.emptySet() : dismissed;
        if (blocked.contains(token)) return null;
        if (settings.plannerEnabled) {
            Candidate task = dueItem("task", plan.tasks, zone, now, token);
            if (task != null) return task;
            Candidate event = dueItem("event", plan.events, zone, now, token);
            if (event != null) return event;
        }
        if (settings.journalEnabled) {
            LocalDate date = now.atZone(zone).toLocalDate();
            if (!plan.journalDates.contains(date)) {
                Candidate journal = journal(date, settings.journalTime, zone);
                if (matchesDue(journal, token, now)) return journal;
            }
        }
        return null;
    }

    /**
     * Returns the coincident group of candidates for the next notification
     * instant.
     */
    public static List<Candidate> nextBatch(
            Settings settings,
            Plan plan,
            ZoneId zone,
            Instant now,
            Set<String> dismissed) {
        // The batch is anchored on next's result, so it shares its filtering and tie rules; an
        // empty list means nothing is scheduled.
        Candidate first = next(settings, plan, zone, now, dismissed);
        if (first == null) return Collections.emptyList();
        Set<String> blocked = dismissed == null ? Collections.emptySet() : dismissed;
        // Keyed by token, the map collapses items that produce the same token and yields the batch
        // sorted by token, keeping the order stable across calls.
        TreeMap<String, Candidate> merged = new TreeMap<>();
        if (settings.plannerEnabled) {
            addFutureBatch(merged, "task", plan.tasks, zone, first.triggerAt, blocked);
            addFutureBatch(merged, "event", plan.events, zone, first.triggerAt, blocked);
        }
        if (settings.journalEnabled) {
            // Only the journal for the anchor instant's local date can trigger at that exact
            // instant, so no other day is checked.
            LocalDate date = first.triggerAt.atZone(zone).toLocalDate();
            Candidate journal = journal(date, settings.journalTime, zone);
            if (journal != null && journal.triggerAt.equals(first.triggerAt)
                    && !plan.journalDates.contains(date) && !blocked.contains(journal.token)) {
                merged.put(journal.token, journal);
            }
        }
        return Collections.unmodifiableList(new ArrayList<>(merged.values()));
    }

    /** Returns every pending, non-dismissed candidate that is currently due. */
    public static List<Candidate> dueBatch(
            Settings settings,
            Plan plan,
            ZoneId zone,
            Instant now,
            Set<String> pending,
            Set<String> dismissed) {
        // Only tokens listed in pending are considered, so a null or empty pending set yields an
        // empty list before any other check.
        if (!allowed(settings) || pending == null || pending.isEmpty()) {
            return Collections.emptyList();
        }
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(zone, "zone");
        Objects.requireNonNull(now, "now");
        Set<String> blocked = dismissed == null ? Collections.emptySet() : dismissed;
        TreeMap<String, Candidate> merged = new TreeMap<>();
        if (settings.plannerEnabled) {
            addDueBatch(merged, "task", plan.tasks, zone, now, pending, blocked);
            addDueBatch(merged, "event", plan.events, zone, now, pending, blocked);
        }
        if (settings.journalEnabled) {
            LocalDate date = now.atZone(zone).toLocalDate();
            if (!plan.journalDates.contains(date)) {
                addPendingDue(
                        merged,
                        journal(date, settings.journalTime, zone),
                        now,
                        pending,
                        blocked);
            }
        }
        return Collections.unmodifiableList(new ArrayList<>(merged.values()));
    }

    /**
     * Returns every non-dismissed candidate that triggered at or after the
     * cursor and is currently due.
     */
    public static List<Candidate> dueSince(
            Settings settings,
            Plan plan,
            ZoneId zone,
            Instant now,
            Instant cursor,
            Set<String> dismissed) {
        // A null cursor, or a cursor after now, cannot have anything due since it, so the list is
        // empty.
        if (!allowed(settings) || cursor == null || cursor.isAfter(now)) {
            return Collections.emptyList();
        }
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(zone, "zone");
        Objects.requireNonNull(now, "now");
        Set<String> blocked = dismissed == null ? Collections.emptySet() : dismissed;
        TreeMap<String, Candidate> merged = new TreeMap<>();
        if (settings.plannerEnabled) {
            addSinceBatch(merged, "task", plan.tasks, zone, now, cursor, blocked);
            addSinceBatch(merged, "event", plan.events, zone, now, cursor, blocked);
        }
        if (settings.journalEnabled) {
            // Only today's journal is checked: a journal window never extends past the following
            // midnight, so an earlier day's journal cannot be due now.
            LocalDate date = now.atZone(zone).toLocalDate();
            if (!plan.journalDates.contains(date)) {
                addSinceDue(
                        merged,
                        journal(date, settings.journalTime, zone),
                        now,
                        cursor,
                        blocked);
            }
        }
        return Collections.unmodifiableList(new ArrayList<>(merged.values()));
    }

    /**
     * Returns the candidates due since the cursor under the synced plan whose
     * tokens are also due under the local plan.
     */
    public static List<Candidate> dueAfterSync(
            Settings settings,
            Plan localPlan,
            Plan syncedPlan,
            ZoneId zone,
            Instant now,
            Instant cursor,
            Set<String> dismissed) {
        // The local plan is evaluated first; if nothing is due under it there is nothing to
        // confirm, and the synced plan is never evaluated.
        List<Candidate> local = dueSince(
                settings,
                localPlan,
                zone,
                now,
                cursor,
                dismissed);
        if (local.isEmpty()) return Collections.emptyList();

        Set<String> localTokens = new HashSet<>();
        for (Candidate candidate : local) localTokens.add(candidate.token);

        List<Candidate> unchanged = new ArrayList<>();
        // Synced candidates are kept only if the local plan produced the same token; because
        // tokens cover kind, id, date and time, an item whose date or time changed in sync gets a
        // new token and drops out, and the returned objects come from the synced plan.
        for (Candidate candidate : dueSince(
                settings,
                syncedPlan,
                zone,
                now,
                cursor,
                dismissed)) {
            if (localTokens.contains(candidate.token)) unchanged.add(candidate);
        }
        return Collections.unmodifiableList(unchanged);
    }

    /**
     * Feeds every task or event through planner and addSinceDue; unusable items become null
     * candidates, which addSinceDue skips.
     */
    private static void addSinceBatch(
            TreeMap<String, Candidate> merged,
            String kind,
            List<Item> items,
            ZoneId zone,
            Instant now,
            Instant cursor,
            Set<String> dismissed) {
        for (Item item : items) {
            addSinceDue(merged, planner(kind, item, zone), now, cursor, dismissed);
        }
    }

    /**
     * The cursor bound is inclusive, so a candidate triggering exactly at the cursor still counts
     * if it is due at now and not dismissed.
     */
    private static void addSinceDue(
            TreeMap<String, Candidate> merged,
            Candidate candidate,
            Instant now,
            Instant cursor,
            Set<String> dismissed) {
        if (candidate != null
                && !candidate.triggerAt.isBefore(cursor)
                && !dismissed.contains(candidate.token)
                && matchesDue(candidate, candidate.token, now)) {
            merged.put(candidate.token, candidate);
        }
    }

    /**
     * Matches triggers to the anchor instant exactly and does not compare against now, since the
     * anchor already came from next and lies after now.
     */
    private static void addFutureBatch(
            TreeMap<String, Candidate> merged,
            String kind,
            List<Item> items,
            ZoneId zone,
            Instant triggerAt,
            Set<String> dismissed) {
        for (Item item : items) {
            Candidate candidate = planner(kind, item, zone);
            if (candidate != null
                    && candidate.triggerAt.equals(triggerAt)
                    && !dismissed.contains(candidate.token)) {
                merged.put(candidate.token, candidate);
            }
        }
    }

    private static void addDueBatch(
            TreeMap<String, Candidate> merged,
            String kind,
            List<Item> items,
            ZoneId zone,
            Instant now,
            Set<String> pending,
            Set<String> dismissed) {
        for (Item item : items) {
            addPendingDue(merged, planner(kind, item, zone), now, pending, dismissed);
        }
    }

    /**
     * A candidate is added only when it is pending, not dismissed and due now; a later candidate
     * with the same token replaces an earlier one in the map.
     */
    private static void addPendingDue(
            TreeMap<String, Candidate> merged,
            Candidate candidate,
            Instant now,
            Set<String> pending,
            Set<String> dismissed) {
        if (candidate != null
                && pending.contains(candidate.token)
                && !dismissed.contains(candidate.token)
                && matchesDue(candidate, candidate.token, now)) {
            merged.put(candidate.token, candidate);
        }
    }

    /**
     * Gate shared by every public entry point: settings present, enabled and permission granted.
     */
    private static boolean allowed(Settings settings) {
        return settings != null && settings.enabled && settings.permissionGranted;
    }

    /**
     * Folds over the items, replacing the running best whenever a future, non-dismissed candidate
     * wins under earlier.
     */
    private static Candidate nextItems(
            String kind,
            List<Item> items,
            ZoneId zone,
            Instant now,
            Set<String> dismissed,
            Candidate currentBest) {
        Candidate best = currentBest;
        for (Item item : items) {
            Candidate candidate = planner(kind, item, zone);
            if (candidate != null && candidate.triggerAt.isAfter(now)
                    && !dismissed.contains(candidate.token)) {
                best = earlier(best, candidate);
            }
        }
        return best;
    }

    private static Candidate dueItem(
            String kind,
            List<Item> items,
            ZoneId zone,
            Instant now,
            String token) {
        for (Item item : items) {
            Candidate candidate = planner(kind, item, zone);
            if (matchesDue(candidate, token, now)) return candidate;
        }
        return null;
    }

    /**
     * The due window is half-open: inclusive at triggerAt, exclusive at expiresAt, so at exactly a
     * planner item's start it is no longer due.
     */
    private static boolean matchesDue(Candidate candidate, String token, Instant now) {
        return candidate != null && candidate.token.equals(token)
                && !now.isBefore(candidate.triggerAt) && now.isBefore(candidate.expiresAt);
    }

    private static Candidate earlier(Candidate first, Candidate second) {
        if (first == null) return second;
        int byTime = first.triggerAt.compareTo(second.triggerAt);
        // Equal triggers are broken by token order, so two items at 09:00 resolve the same way
        // regardless of list order.
        if (byTime > 0 || byTime == 0 && first.token.compareTo(second.token) > 0) {
            return second;
        }
        return first;
    }

    private static Candidate planner(String kind, Item item, ZoneId zone) {
        // Items lacking an id (or with one that is blank after trimming), a date or a time produce
        // no candidate rather than an error.
        if (item == null || item.id == null || item.id.trim().isEmpty()
                || item.date == null || item.time == null) return null;
        try {
            // atZone resolves local times in a daylight-saving gap or overlap by the zone rules
            // rather than throwing; the catch covers instants outside the supported range.
            Instant start = item.date.atTime(item.time).atZone(zone).toInstant();
            return new Candidate(token(kind, item.id, item.date, item.time),
                    kind, start.minus(PLANNER_LEAD), start, item.date);
        } catch (DateTimeException exception) {
            return null;
        }
    }

    private static Candidate journal(LocalDate date, LocalTime time, ZoneId zone) {
        try {
            Instant start = date.atTime(time).atZone(zone).toInstant();
            // dayEnd is the next local midnight, so a 23:00 journal time gives a 60-minute window
            // instead of 90.
            Instant dayEnd = date.plusDays(1L).atStartOfDay(zone).toInstant();
            Instant windowEnd = start.plus(JOURNAL_WINDOW);
            if (windowEnd.isAfter(dayEnd)) windowEnd = dayEnd;
            // When the zone moves the journal time onto or past midnight there is no window left,
            // and that day gets no journal candidate.
            if (!windowEnd.isAfter(start)) return null;
            return new Candidate(token("journal", "", date, DEFAULT_JOURNAL_TIME),
                    "journal", start, windowEnd, date);
        } catch (DateTimeException exception) {
            return null;
        }
    }

    private static String token(String kind, String id, LocalDate date, LocalTime time) {
        // Each part is length-prefixed so boundaries cannot shift: id "ab" followed by date text
        // "c" gives "2:ab1:c", unlike "a" then "bc", which gives "1:a2:bc".
        String canonical = part(kind) + part(id) + part(date.toString()) + part(time.toString());
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(canonical.getBytes(StandardCharsets.UTF_8));
            // Encodes the 32-byte digest as 64 lowercase hex characters, high nibble first.
            char[] hex = new char[digest.length * 2];
            char[] alphabet = "0123456789abcdef".toCharArray();
            for (int index = 0; index < digest.length; ++index) {
                int value = digest[index] & 0xff;
                hex[index * 2] = alphabet[value >>> 4];
                hex[index * 2 + 1] = alphabet[value & 0x0f];
            }
            return new String(hex);
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this branch is treated as impossible.
            throw new AssertionError("SHA-256 is required by Java", exception);
        }
    }

    private static String part(String value) {
        return value.length() + ":" + value;
    }

    /**
     * Immutable switches: enabled and permissionGranted gate everything, plannerEnabled gates
     * tasks and events, journalEnabled gates the journal prompt.
     */
    public static final class Settings {
        public final boolean enabled;
        public final boolean permissionGranted;
        public final boolean journalEnabled;
        public final LocalTime journalTime;
        public final boolean plannerEnabled;

        public Settings(boolean enabled, boolean permissionGranted, boolean journalEnabled,
                LocalTime journalTime, boolean plannerEnabled) {
            this.enabled = enabled;
            this.permissionGranted = permissionGranted;
            this.journalEnabled = journalEnabled;
            // A null journal time falls back to 20:30.
            this.journalTime = journalTime == null ? DEFAULT_JOURNAL_TIME : journalTime;
            this.plannerEnabled = plannerEnabled;
        }
    }

    public static final class Item {
        public final String id;
        public final LocalDate date;
        public final LocalTime time;

        public Item(String id, LocalDate date, LocalTime time) {
            this.id = id;
            this.date = date;
            this.time = time;
        }
    }

    /**
     * A reminder instance: it is due from triggerAt up to but excluding expiresAt, and date is the
     * local date of the item or journal day it came from.
     */
    public static final class Candidate {
        public final String token;
        public final String kind;
        public final Instant triggerAt;
        public final Instant expiresAt;
        public final LocalDate date;

        public Candidate(String token, String kind, Instant triggerAt, Instant expiresAt,
                LocalDate date) {
            this.token = token;
            this.kind = kind;
            this.triggerAt = triggerAt;
            this.expiresAt = expiresAt;
            this.date = date;
        }
    }

    public static final class Plan {
        public final List<Item> tasks;
        public final List<Item> events;
        public final Set<LocalDate> journalDates;

        /**
         * Lists and set are copied into unmodifiable collections and null becomes empty, so later
         * changes to the caller's collections do not affect scheduling; elements, including null
         * items, are kept as given.
         */
        public Plan(List<Item> tasks, List<Item> events, Set<LocalDate> journalDates) {
            this.tasks = immutableItems(tasks);
            this.events = immutableItems(events);
            this.journalDates = journalDates == null ? Collections.emptySet()
                    : Collections.unmodifiableSet(new HashSet<>(journalDates));
        }

        private static List<Item> immutableItems(List<Item> items) {
            return items == null ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(items));
        }
    }
}
