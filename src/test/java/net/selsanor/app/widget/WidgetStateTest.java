/*
 * Tests the pure decision logic of WidgetState.of, which turns an answer's fields, the answer's
 * day, today's day and the answer's age into a display mode and the values to show. The helper
 * fixes the plan and link arguments, so each case varies only the day count, the year, the two
 * days and the age.
 */
package net.selsanor.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WidgetStateTest {
    private static final String Q = "https://learnhub.example/qplay.php?id=3";
    private static final long HOUR = 3600_000L;

    private static WidgetState of(Integer days, int y, String answerDay, String today, long age) {
        return WidgetState.of(days, y, true, true, "study", 10, 4, true, Q, answerDay, today, age);
    }

    @Test
    public void aFreshAnswerShowsItsDaysPlanAndLink() {
        WidgetState s = of(30, 1406, "2026-12-16", "2026-12-16", HOUR);
        assertEquals(WidgetState.DATA, s.mode);
        assertEquals(30, s.days);
        // With every fixed flag true and both days equal, the plan and question link survive
        // unchanged.
        assertTrue(s.approx && s.hasPlan && s.question);
        assertEquals(4, s.planLeft);
        assertEquals(Q, s.url);
    }

    @Test
    public void daysCountDownOverPassedDaysAndYesterdaysPlanIsDropped() {
        WidgetState s = of(30, 1406, "2026-12-14", "2026-12-16", HOUR);
        // Two days have passed since the answer, so 30 becomes 28; the plan belonged to another
        // day and is dropped, and the link falls back to the question bank.
        assertEquals(28, s.days);
        assertFalse(s.hasPlan);
        assertEquals("https://learnhub.example/qbank", s.url);
        // Counting 1 down by two days would go below zero, so hasDays is false.
        assertFalse(of(1, 1406, "2026-12-14", "2026-12-16", HOUR).hasDays);
    }

    @Test
    public void staleFutureOrOutOfRangeAnswersShowNoCount() {
        // An answer four days old is stale, and one older than MAX_AGE_MS or with a negative age
        // is also shown without a count.
        assertEquals(WidgetState.PLAIN, of(30, 1406, "2026-12-12", "2026-12-16", HOUR).mode);
        assertEquals(WidgetState.PLAIN, of(30, 1406, "2026-12-16", "2026-12-16", WidgetState.MAX_AGE_MS + 1).mode);
        assertEquals(WidgetState.PLAIN, of(30, 1406, "2026-12-16", "2026-12-16", -1).mode);
        // The year 1299 and a count of 5001 fall outside the accepted ranges.
        assertFalse(of(30, 1299, "2026-12-16", "2026-12-16", HOUR).hasDays);
        assertFalse(of(5001, 1406, "2026-12-16", "2026-12-16", HOUR).hasDays);
        // An answer day after today counts as today.
        assertEquals(30, of(30, 1406, "2026-12-18", "2026-12-16", HOUR).days);
        // With no day count and a plan of 3 with 4 left, the mode is PLAIN.
        WidgetState badPlan = WidgetState.of(null, 0, false, true, "study", 3, 4, false, Q,
                "2026-12-16", "2026-12-16", HOUR);
        assertEquals(WidgetState.PLAIN, badPlan.mode);
    }

    @Test
    public void epochDayReadsCivilDaysOnly() {
        // epochDay returns Long.MIN_VALUE for days before 2000, for month 13 and for any separator
        // other than '-'. It counts days from the Unix epoch as java.time does, and a day past the
        // month's end rolls into the next month.
        assertEquals(Long.MIN_VALUE, WidgetState.epochDay("1999-12-31"));
        assertEquals(20438, WidgetState.epochDay("2025-12-16"));
        assertEquals(WidgetState.epochDay("2024-03-02"), WidgetState.epochDay("2024-02-31"));
        assertEquals(Long.MIN_VALUE, WidgetState.epochDay("2024-13-01"));
        assertEquals(Long.MIN_VALUE, WidgetState.epochDay("2024/01/01"));
    }
}
