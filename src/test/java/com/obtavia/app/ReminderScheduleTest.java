/*
 * Plain JUnit tests of ReminderSchedule's pure functions, pinned to UTC on a fixed day so every
 * instant is exact. Small builders make settings, items, plans and instants. Each test checks
 * Candidate fields and tokens, plus the results of next, nextBatch, due, dueBatch, dueSince and
 * dueAfterSync. The final argument of each call is a set of tokens, which afterDismissal fills
 * with a dismissed candidate's token.
 */
package com.obtavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class ReminderScheduleTest {
    /**
     * UTC has no daylight-saving shifts, so a day is always 86,400 seconds and at() maps clock
     * times one to one.
     */
    private static final ZoneId ZONE = ZoneId.of("UTC");
    private static final LocalDate DAY = LocalDate.of(2026, 3, 10);
    private static final Set<String> NONE = Collections.emptySet();

    /**
     * Planner-only settings: the journal flag is off, the time null and the last flag on.
     */
    private static ReminderSchedule.Settings planner() {
        return new ReminderSchedule.Settings(true, true, false, null, true);
    }

    private static ReminderSchedule.Settings journal(String time) {
        // Journal-only settings: journal on with the given time and the last flag off.
        return new ReminderSchedule.Settings(true, true, true, LocalTime.parse(time), false);
    }

    private static ReminderSchedule.Item item(String id, String time) {
        return new ReminderSchedule.Item(id, DAY, LocalTime.parse(time));
    }

    private static ReminderSchedule.Plan tasks(ReminderSchedule.Item... items) {
        // Events and journal dates are null; the schedule treats them as absent, as the other
        // plans here show.
        return new ReminderSchedule.Plan(Arrays.asList(items), null, null);
    }

    private static Instant at(String time) {
        // For example at("08:45") is 2026-03-10T08:45:00Z.
        return DAY.atTime(LocalTime.parse(time)).atZone(ZONE).toInstant();
    }

    private static Set<String> tokens(ReminderSchedule.Candidate... candidates) {
        Set<String> values = new HashSet<>();
        for (ReminderSchedule.Candidate candidate : candidates) values.add(candidate.token);
        return values;
    }

    @Test
    public void plannerItemIsDueFromFifteenMinutesBeforeItsStartUntilTheStart() {
        ReminderSchedule.Plan plan = tasks(item("a", "09:00"));
        ReminderSchedule.Candidate next =
            ReminderSchedule.next(planner(), plan, ZONE, at("08:00"), NONE);
        // The item starts at 09:00, so it triggers fifteen minutes earlier at 08:45 and expires at
        // its start.
        assertEquals(at("08:45"), next.triggerAt);
        assertEquals(at("09:00"), next.expiresAt);
        assertEquals("task", next.kind);
        // The due window is half-open: 08:44:59 is too early, 08:45 is inside, and 09:00 is
        // already expired.
        assertNull(ReminderSchedule.due(planner(), plan, ZONE, at("08:44:59"), next.token, NONE));
        assertNotNull(ReminderSchedule.due(planner(), plan, ZONE, at("08:45"), next.token, NONE));
        assertNull(ReminderSchedule.due(planner(), plan, ZONE, at("09:00"), next.token, NONE));
        // At 08:45 the only trigger is not strictly later than now, so next finds nothing.
        assertNull(ReminderSchedule.next(planner(), plan, ZONE, at("08:45"), NONE));
    }

    @Test
    public void journalComesAtItsTimeExceptOnRecordedAndDismissedDays() {
        ReminderSchedule.Plan recorded = new ReminderSchedule.Plan(null, null, Collections.singleton(DAY));
        ReminderSchedule.Candidate first =
            ReminderSchedule.next(journal("07:00"), recorded, ZONE, at("06:00"), NONE);
        assertEquals("journal", first.kind);
        // DAY is recorded in journalDates, so the first journal reminder moves to the next day.
        assertEquals(DAY.plusDays(1), first.date);
        assertEquals(at("07:00").plusSeconds(86_400), first.triggerAt);
        // The window runs 90 minutes past the 07:00 journal time, to 08:30.
        assertEquals(at("08:30").plusSeconds(86_400), first.expiresAt);

        ReminderSchedule.Candidate afterDismissal =
            ReminderSchedule.next(journal("07:00"), recorded, ZONE, at("06:00"), tokens(first));
        // Dismissing the day-after token skips that day as well, to DAY plus two.
        assertEquals(DAY.plusDays(2), afterDismissal.date);
        // The token names the day alone, so a dismissal outlasts a change of journal time.
        ReminderSchedule.Candidate moved =
            ReminderSchedule.next(journal("08:00"), recorded, ZONE, at("06:00"), NONE);
        assertEquals(first.token, moved.token);
        assertNotEquals(first.triggerAt, moved.triggerAt);
    }

    @Test
    public void lateJournalWindowEndsAtMidnight() {
        ReminderSchedule.Plan empty = new ReminderSchedule.Plan(null, null, null);
        ReminderSchedule.Candidate late =
            ReminderSchedule.next(journal("23:00"), empty, ZONE, at("22:00"), NONE);
        // A 23:00 start would run to 00:30, but the window is cut at the following midnight.
        assertEquals(DAY.plusDays(1).atStartOfDay(ZONE).toInstant(), late.expiresAt);
        // 23:59 still lies inside the shortened window.
        assertNotNull(ReminderSchedule.due(journal("23:00"), empty, ZONE, at("23:59"), late.token, NONE));
    }

    @Test
    public void sameInstantIsBrokenByTokenAndBatchedTogether() {
        ReminderSchedule.Item b = item("b", "09:00");
        ReminderSchedule.Item a = item("a", "09:00");
        ReminderSchedule.Plan plan = tasks(b, a, item("c", "10:00"));
        List<ReminderSchedule.Candidate> batch =
            ReminderSchedule.nextBatch(planner(), plan, ZONE, at("08:00"), NONE);
        assertEquals(2, batch.size());
        // Tied candidates are ordered by ascending token.
        assertTrue(batch.get(0).token.compareTo(batch.get(1).token) < 0);
        assertEquals(batch.get(0).token,
            ReminderSchedule.next(planner(), plan, ZONE, at("08:00"), NONE).token);
        assertEquals(batch.get(0).token,
            ReminderSchedule.next(planner(), tasks(a, b), ZONE, at("08:00"), NONE).token);
    }

    @Test
    public void disabledOrUnpermittedSettingsGiveNothing() {
        ReminderSchedule.Plan plan = tasks(item("a", "09:00"));
        for (ReminderSchedule.Settings off : Arrays.asList(
                new ReminderSchedule.Settings(false, true, true, null, true),
                new ReminderSchedule.Settings(true, false, true, null, true))) {
            assertNull(ReminderSchedule.next(off, plan, ZONE, at("08:00"), NONE));
            assertTrue(ReminderSchedule.nextBatch(off, plan, ZONE, at("08:00"), NONE).isEmpty());
            assertTrue(ReminderSchedule.dueSince(off, plan, ZONE, at("08:50"), at("08:00"), NONE)
                .isEmpty());
        }
    }

    @Test
    public void dueBatchAndDueSinceKeepOnlyWhatTheyAreAskedFor() {
        ReminderSchedule.Plan plan = tasks(item("a", "09:00"), item("b", "09:05"));
        List<ReminderSchedule.Candidate> due =
            ReminderSchedule.dueSince(planner(), plan, ZONE, at("08:55"), at("08:45"), NONE);
        assertEquals(2, due.size());
        // dueSince keeps the reminder that triggers exactly at the cursor, and none before it.
        assertEquals(1, ReminderSchedule.dueSince(planner(), plan, ZONE, at("08:55"),
            at("08:45:01"), NONE).size());

        String pending = due.get(0).token;
        List<ReminderSchedule.Candidate> batch = ReminderSchedule.dueBatch(planner(), plan, ZONE,
            at("08:55"), Collections.singleton(pending), NONE);
        assertEquals(1, batch.size());
        assertEquals(pending, batch.get(0).token);
    }

    @Test
    public void dueAfterSyncDropsAnItemWhoseTimeChanged() {
        ReminderSchedule.Item kept = item("a", "09:00");
        ReminderSchedule.Plan local = tasks(kept, item("b", "09:00"));
        ReminderSchedule.Plan synced = tasks(kept, item("b", "09:05"));
        List<ReminderSchedule.Candidate> due = ReminderSchedule.dueAfterSync(planner(), local,
            synced, ZONE, at("08:55"), at("08:45"), NONE);
        assertEquals(1, due.size());
        assertEquals(ReminderSchedule.next(planner(), tasks(kept), ZONE, at("08:00"), NONE).token,
            due.get(0).token);
    }
}
