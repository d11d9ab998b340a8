/*
 * Runs the widget sync or the token drop on a worker thread as JobScheduler jobs with one fixed id
 * each, so a new kick replaces the pending job instead of queuing another. The force extra carries
 * allowIssue from schedule to onStartJob. A job starts at least 200 ms after scheduling, and the
 * 10 s deadline makes it run by then even if the system would otherwise wait.
 */
package net.selsanor.app.widget;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

/**
 * Runs the widget sync and the token drop as JobScheduler jobs.
 */
public class WidgetSyncService extends JobService {
    private static final int JOB_SYNC = 71901;
    private static final int JOB_DROP = 71902;

    /** allowIssue lets the sync issue a token without waiting out the backoff. */
    public static void kick(Context c, boolean allowIssue) {
        schedule(c, JOB_SYNC, allowIssue);
    }

    static void kickDrop(Context c) { schedule(c, JOB_DROP, false); }

    private static void schedule(Context c, int jobId, boolean allowIssue) {
        try {
            JobScheduler js = (JobScheduler) c.getSystemService(JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            // Never downgrade a pending forced job to a non-forced one.
            JobInfo pending = js.getPendingJob(jobId);
            // A forced kick followed by a plain kick before it runs still runs forced.
            if (pending != null && pending.getExtras().getInt("force", 0) == 1) {
                allowIssue = true;
            }
            PersistableBundle e = new PersistableBundle();
            e.putInt("force", allowIssue ? 1 : 0);
            js.schedule(new JobInfo.Builder(jobId,
                    new ComponentName(c, WidgetSyncService.class))
                    .setMinimumLatency(200)
                    .setOverrideDeadline(10_000)
                    .setExtras(e).build());
        } catch (Throwable ignored) {}
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        final Context app = getApplicationContext();
        // Sync does network calls, so they run off the main thread. Returning true keeps the job
        // open until jobFinished.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (params.getJobId() == JOB_DROP) {
                        WidgetSync.runDrop(app);
                    } else {
                        WidgetSync.run(app, params.getExtras().getInt("force", 0) == 1);
                    }
                } finally {
                    // It is called even if the work throws; false asks for no reschedule.
                    jobFinished(params, false);
                }
            }
        }, "dt-widget-sync").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) { return false; }
}
