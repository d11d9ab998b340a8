/*
 * Turns the stored widget answer into a WidgetState and paints every placed wide and small widget
 * from it with RemoteViews. renderAll finds the widget ids for each provider class and builds the
 * state once. It then calls build for each widget, passing a height read from that widget's
 * options. build picks the texts and visibilities from the state's mode, the layout kind and that
 * height, and wires taps to open the app or the answer's URL. Entry points catch every throwable,
 * so a failure either ends the repaint quietly or falls back to the plain state.
 */
package net.selsanor.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import net.selsanor.app.MainActivity;
import net.selsanor.app.R;

import org.json.JSONObject;

final class WidgetRender {
    private WidgetRender() {}

    /**
     * A null result or any failure yields an empty array, so callers can loop over the ids or test
     * the length without null checks.
     */
    static int[] ids(Context c, Class<?> cls) {
        try {
            int[] ids = AppWidgetManager.getInstance(c)
                    .getAppWidgetIds(new ComponentName(c, cls));
            return ids != null ? ids : new int[0];
        } catch (Throwable t) { return new int[0]; }
    }

    static boolean hasAny(Context c) {
        return ids(c, WidgetWide.class).length > 0 || ids(c, WidgetSmall.class).length > 0;
    }

    /**
     * Calendar months are zero-based, hence the +1. Locale.US keeps the digits ASCII, so
     * WidgetState.epochDay can parse the result as YYYY-MM-DD.
     */
    static String tehranToday() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran"), Locale.US);
        return String.format(Locale.US, "%04d-%02d-%02d",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Without a valid token or a stored answer, this reports signed-out only when the store
     * recorded AUTH_OUT; an unknown status shows the plain state. Any JSON or parse failure also
     * yields plain.
     */
    static WidgetState state(Context c) {
        try {
            WidgetStore st = new WidgetStore(c);
            String ans = st.answer();
            if (st.token().isEmpty() || ans.isEmpty()) {
                return st.auth() == WidgetStore.AUTH_OUT
                        ? WidgetState.signedOut() : WidgetState.plain();
            }
            JSONObject a = new JSONObject(ans);
            // A missing or null "days" stays null rather than 0, because 0 means the exam is today
            // and must not be shown by mistake.
            Integer days = a.isNull("days") ? null : a.getInt("days");
            int y = a.isNull("y") ? 0 : a.optInt("y", 0);
            boolean approx = a.optInt("approx", 0) == 1;
            JSONObject plan = a.optJSONObject("plan");
            return WidgetState.of(days, y, approx,
                    plan != null,
                    plan != null ? plan.optString("kind", "") : "",
                    plan != null ? plan.optInt("n", 0) : 0,
                    plan != null ? plan.optInt("left", 0) : 0,
                    a.optInt("q", 0) == 1, a.optString("url", ""), a.optString("day", ""),
                    tehranToday(), System.currentTimeMillis() - st.answerAt());
        } catch (Throwable t) {
            return WidgetState.plain();
        }
    }

    static void renderAll(Context c) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(c);
            int[] wide = ids(c, WidgetWide.class);
            int[] small = ids(c, WidgetSmall.class);
            // The store is not read at all when no widget is placed.
            if (wide.length == 0 && small.length == 0) return;
            WidgetState st = state(c);
            for (int id : wide) mgr.updateAppWidget(id, build(c, st, true, heightDp(c, mgr, id)));
            for (int id : small) mgr.updateAppWidget(id, build(c, st, false, heightDp(c, mgr, id)));
        } catch (Throwable ignored) {}
    }

    /**
     * In landscape the usable height is the minimum option and in portrait the maximum. For
     * example, min 110 and max 180 give 180 in portrait and 110 in landscape. If the chosen value
     * is missing, the larger one is used, then 160.
     */
    private static int heightDp(Context c, AppWidgetManager mgr, int id) {
        try {
            Bundle o = mgr.getAppWidgetOptions(id);
            int min = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
            int max = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
            boolean land = c.getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE;
            int h = land ? min : max;
            if (h <= 0) h = Math.max(min, max);
            return h > 0 ? h : 160;
        } catch (Throwable t) { return 160; }
    }

    static RemoteViews build(Context c, WidgetState st, boolean wide, int heightDp) {
        Resources r = c.getResources();
        RemoteViews rv = new RemoteViews(c.getPackageName(),
                wide ? R.layout.dt_widget_wide : R.layout.dt_widget_small);
        // A DATA state that carries only a plan still shows no count.
        boolean data = st.mode == WidgetState.DATA && st.hasDays;
        // say becomes the root's content description; it stays the generic open text unless a
        // count or the exam-today text replaces it.
        String say = r.getString(R.string.dtw_say_open);
        rv.setViewVisibility(R.id.dtw_count, data ? View.VISIBLE : View.GONE);
        if (data) {
            String y = Integer.toString(st.year);
            // A count of 0 hides the number and shows the exam-today caption instead. A positive
            // count fills {y} in the caption with st.year.
            if (st.days > 0) {
                rv.setViewVisibility(R.id.dtw_num, View.VISIBLE);
                rv.setTextViewText(R.id.dtw_num, Integer.toString(st.days));
                rv.setTextViewText(R.id.dtw_cap, r.getString(
                        wide ? R.string.dtw_cap : R.string.dtw_cap_short).replace("{y}", y));
                say = r.getString(R.string.dtw_say_days).replace("{days}",
                        Integer.toString(st.days)).replace("{y}", y);
            } else {
                rv.setViewVisibility(R.id.dtw_num, View.GONE);
                rv.setTextViewText(R.id.dtw_cap, r.getString(wide
                        ? R.string.dtw_exam_today : R.string.dtw_exam_today_short));
                say = r.getString(R.string.dtw_exam_today);
            }
        }
        if (wide) {
            // The approximate mark is shown only beside a positive count.
            rv.setViewVisibility(R.id.dtw_approx, data && st.approx && st.days > 0 ? View.VISIBLE : View.GONE);
            // Today's panel only shows when the widget is tall enough for it.
            boolean panel = st.mode == WidgetState.DATA && st.hasPlan
                    && heightDp >= 132;
            rv.setViewVisibility(R.id.dtw_today, panel ? View.VISIBLE : View.GONE);
            if (panel) {
                // Only study and review plans with a positive n have numbers to report.
                boolean hasNums = "study".equals(st.planKind) || "review".equals(st.planKind);
                hasNums = hasNums && st.planN > 0;
                String left;
                // Checks run in order: sim, exam, rest when there are no numbers, done when
                // nothing is left, else the {left}/{n} template, e.g. left 3 of n 10.
                if ("sim".equals(st.planKind)) left = r.getString(R.string.dtw_sim);
                else if ("exam".equals(st.planKind)) left = r.getString(R.string.dtw_exam);
                else if (!hasNums) left = r.getString(R.string.dtw_rest);
                else if (st.planLeft == 0) left = r.getString(R.string.dtw_done);
                else left = r.getString(R.string.dtw_left)
                        .replace("{left}", Integer.toString(st.planLeft))
                        .replace("{n}", Integer.toString(st.planN));
                rv.setTextViewText(R.id.dtw_left, left);
                // The progress bar needs some extra height on top of the panel.
                boolean bar = hasNums && heightDp >= 150;
                rv.setViewVisibility(R.id.dtw_bar, bar ? View.VISIBLE : View.GONE);
                if (bar) {
                    // Progress is the done count: n 10 and left 3 draw 7 of 10. WidgetState only
                    // keeps plans with 0 ≤ left ≤ n.
                    rv.setProgressBar(R.id.dtw_bar, st.planN,
                            st.planN - st.planLeft, false);
                }
            }
            // Without data, a status line replaces the count, with separate texts for signed-out
            // and plain.
            rv.setViewVisibility(R.id.dtw_line, data ? View.GONE : View.VISIBLE);
            if (!data) rv.setTextViewText(R.id.dtw_line, r.getString(
                    st.mode == WidgetState.SIGNED_OUT ? R.string.dtw_signin_line : R.string.dtw_plain_line));
        } else {
            rv.setViewVisibility(R.id.dtw_brand_big, data ? View.GONE : View.VISIBLE);
        }
        // The question label needs both the flag and a URL to open.
        boolean q = st.question && !st.url.isEmpty();
        rv.setTextViewText(R.id.dtw_btn, r.getString(
                q ? R.string.dtw_btn_q : st.mode == WidgetState.SIGNED_OUT
                ? R.string.dtw_btn_signin : R.string.dtw_btn_open));
        PendingIntent open = openApp(c);
        rv.setOnClickPendingIntent(R.id.dtw_root, open);
        // Without a URL, the button does the same as tapping the widget body.
        rv.setOnClickPendingIntent(R.id.dtw_btn, st.url.isEmpty() ? open : openUrl(c, st.url));
        rv.setContentDescription(R.id.dtw_root, say);
        return rv;
    }

    /**
     * Request codes 1 and 2 keep this and the URL PendingIntent distinct, so neither overwrites
     * the other.
     */
    private static PendingIntent openApp(Context c) {
        return PendingIntent.getActivity(c, 1,
                new Intent(c, MainActivity.class).setAction(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * FLAG_UPDATE_CURRENT with a fixed code lets each render replace the previous URL. CLEAR_TOP
     * reuses an existing MainActivity instead of stacking another.
     */
    private static PendingIntent openUrl(Context c, String url) {
        // The link opens inside the app rather than in an external browser.
        return PendingIntent.getActivity(c, 2,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url), c, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
