/*
 * Runs as a scheduled background job that uploads the calendar when the purchase is held and an
 * upload code is set, and then schedules the next run. The purchase check and the code are read on
 * the calling thread, while the upload runs on a new thread. onStartJob returns true so the job
 * stays open until that thread calls jobFinished.
 */
package org.ralverex.connectiq.calendar;

import android.app.job.JobParameters;
import android.app.job.JobService;

import org.ralverex.connectiq.log.LogFragment;
import org.ralverex.connectiq.service.BillingService;
import org.ralverex.connectiq.service.JobReceiver;

/**
 * Uploads the calendar in the background, scheduled by {@link JobReceiver}.
 */
public class CalendarUpdateJob extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        // Created before the static getCode and upload calls below; the reference is not kept.
        new CalendarService(getApplicationContext());
        // the job may run while MainActivity is not open
        BillingService billing = new BillingService(this);
        boolean purchased = !billing.isNotPurchased("ralverex.connectiq.calendar");
        billing.done();
        String code = CalendarService.getCode();

        new Thread(() -> {
            if (purchased && !code.isEmpty() && CalendarService.upload(null, code)) {
                LogFragment.logPersistent(this, "calendar uploaded by the background job");
            }
            // Rescheduled whether or not an upload happened, so the chain of jobs goes on; passing
            // false to jobFinished asks for no retry.
            JobReceiver.scheduleJob(this, null);
            jobFinished(params, false);
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
