/*
 * Schedules the calendar update job through JobScheduler and reschedules it whenever this receiver
 * gets a broadcast, writing the reason to the stored log when one is given.
 */
package org.ralverex.connectiq.service;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.ralverex.connectiq.calendar.CalendarUpdateJob;
import org.ralverex.connectiq.log.LogFragment;

public class JobReceiver extends BroadcastReceiver {
    private final static String TAG = "JobReceiver";

    /**
     * Milliseconds, so 20 * MINUTE is 1,200,000 ms.
     */
    private static final int MINUTE = 60 * 1000;
    private static final int CALENDAR_JOB = 0;

    public static void scheduleJob(Context ctx, String info) {
        if(info != null) {
            // The log is loaded, appended to and saved around the entry; a null info skips logging
            // entirely.
            LogFragment.loadLog(ctx);
            LogFragment.log("uploads scheduled " + info );
            LogFragment.saveLog(ctx);
        }
        JobInfo.Builder builder = new JobInfo.Builder(CALENDAR_JOB, new ComponentName(ctx, CalendarUpdateJob.class));
        // The job runs no sooner than 20 minutes and no later than 60 minutes after scheduling, on
        // any network.
        builder.setMinimumLatency(20 * MINUTE);
        builder.setOverrideDeadline(60 * MINUTE);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setRequiresDeviceIdle(false);
        builder.setRequiresCharging(false);
        JobScheduler scheduler = ctx.getSystemService(JobScheduler.class);
        // Cancelling the fixed job id first leaves at most one pending calendar job.
        scheduler.cancel(CALENDAR_JOB);
        scheduler.schedule(builder.build());
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        scheduleJob(ctx, "after reboot");
    }

}
