package net.selsanor.app.widget;

import net.selsanor.app.LinkRules;

/**
 * Pure rendering rules. Three modes: signed-out explains itself, data shows,
 * everything else stays a plain brand mark.
 */
public final class WidgetState {
    /**
     * New instances start as SIGNED_OUT, so signedOut() needs no setup.
     */
    public static final int SIGNED_OUT = 0;
    public static final int PLAIN = 1;
    public static final int DATA = 2;

    /** Oldest answer that may still supply `days`: 3 days. */
    public static final long MAX_AGE_MS = 3L * 24 * 60 * 60 * 1000;

    public int mode = SIGNED_OUT;
    public boolean hasDays;
    public int days;
    public int year;
    public boolean approx;
    public boolean hasPlan;
    public String planKind = "";
    public int planN;
    public int planLeft;
    public boolean question;
    public String url = "";

    private WidgetState() {}

    public static WidgetState signedOut() { return new WidgetState(); }

    public static WidgetState plain() {
        WidgetState s = new WidgetState();
        s.mode = PLAIN;
        return s;
    }

    /**
     * Starts as PLAIN. The URL is set before the stale check, so even a stale answer keeps its
     * button link.
     */
    public static WidgetState of(Integer answerDays, int y, boolean approx,
                                 boolean hasPlan, String planKind, int n, int left,
                                 boolean question, String readUrl,
                                 String answerDay, String todayTehran, long ageMs) {
        WidgetState s = new WidgetState();
        s.mode = PLAIN;
        boolean ours = LinkRules.isOurs(readUrl);
        long ansDay = epochDay(answerDay);
        long todayDay = epochDay(todayTehran);
        // An unreadable answer day, or one after today, counts as zero days elapsed. Then only
        // ageMs can make the answer stale.
        boolean corrupt = todayDay == Long.MIN_VALUE || ansDay == Long.MIN_VALUE
                || todayDay - ansDay < 0;
        long elapsed = corrupt ? 0 : todayDay - ansDay;
        // Stale if saved more than 3 days ago, saved in the future, or stamped more than 3 Tehran
        // days back. For example, stamped 4 days ago means stale.
        boolean stale = ageMs < 0 || ageMs > MAX_AGE_MS || elapsed > 3;
        if (ours) {
            // The stamped read URL may carry the issuing day; unless the
            // answer is fresh and from today, use the timeless form.
            s.url = stale || elapsed > 0 ? LinkRules.timelessQuestion(readUrl) : readUrl;
            s.question = question;
        }
        if (stale) return s;
        // Never claim the countdown landed before the stamped day (never-negative).
        boolean clean = false;
        // For example, days 30 stamped 2 days ago gives 28. The year must lie in 1300–1500 and the
        // result in 0–5000, or no count is shown.
        if (answerDays != null && y >= 1300 && y <= 1500) {
            long c = answerDays - elapsed;
            if (c >= 0 && c <= 5000) {
                s.hasDays = true;
                s.days = (int) c;
                s.year = y;
                s.approx = approx;
                clean = true;
            }
        }
        // Today's plan is truth for today only; a missed day (elapsed > 0)
        // must never render yesterday's checklist.
        if (hasPlan && elapsed == 0 && n >= 0 && n <= 500 && left >= 0
                && left <= n && planKind != null) {
            s.hasPlan = true;
            s.planKind = planKind;
            s.planN = n;
            s.planLeft = left;
            clean = true;
        }
        // Either a valid count or a valid plan is enough for DATA.
        if (clean) s.mode = DATA;
        return s;
    }

    /** Days since epoch for a YYYY-MM-DD string, Long.MIN_VALUE if not a day. */
    public static long epochDay(String d) {
        if (d == null || d.length() != 10 || d.charAt(4) != '-' || d.charAt(7) != '-') {
            return Long.MIN_VALUE;
        }
        int y, m, day;
        try {
            y = Integer.parseInt(d.substring(0, 4));
            m = Integer.parseInt(d.substring(5, 7));
            day = Integer.parseInt(d.substring(8, 10));
        } catch (NumberFormatException e) { return Long.MIN_VALUE; }
        // Any month accepts days up to 31. For example, 2024-02-31 maps to the same day as
        // 2024-03-02.
        if (y < 2000 || y > 2200 || m < 1 || m > 12 || day < 1 || day > 31) {
            return Long.MIN_VALUE;
        }
        // Civil date to days since 1970-01-01.
        long yr = y - (m <= 2 ? 1 : 0);
        long era = (yr >= 0 ? yr : yr - 399) / 400;
        long yoe = yr - era * 400;
        int doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + day - 1;
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        return era * 146097 + doe - 719468;
    }
}
