/*
 * Combines the same foreground start and stop protocol used by DaemonService with a periodic
 * JobScheduler job. Every start command first schedules job id 1 for this class, then handles the
 * action. When the job fires, onStartJob calls HalfDayReporter.report(), and onStopJob schedules
 * the job again. Foreground starts on O and later are skipped unless
 * GlobalNotificationManager.isShown() is true.
 */
package com.dorvito.screen.recorder;

import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.Pair;

import com.dorvito.screen.recorder.main.notification.GlobalNotificationManager;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.NotificationUtils;

public class DuJobService extends JobService {

    public static void start(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!GlobalNotificationManager.isShown()) {
                return;
            }
            Intent i = new Intent(context, DuJobService.class);
            i.setAction("start_foreground");
            context.startForegroundService(i);
        } else {
            Intent i = new Intent(context, DuJobService.class);
            i.setAction("start_foreground");
            context.startService(i);
        }
    }

    public static void stop(Context context) {
        Intent i = new Intent(context, DuJobService.class);
        i.setAction("stop_foreground");
        // stopService ends the service directly without passing this intent to onStartCommand, so
        // the "stop_foreground" action set here is not read there.
        context.stopService(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Scheduling with the same job id replaces any job already pending under that id. Calling
        // this on every start therefore keeps a single periodic job rather than stacking copies.
        // JobScheduler returns RESULT_SUCCESS (1) or RESULT_FAILURE (0), and that value is what
        // gets logged.
        Logger.log("DuJobService", "finish to schedule job,return value:" + scheduleJob(buildJobInfo()));
        if (intent != null) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "start_foreground")) {
                Pair<Integer, Notification> pair = GlobalNotificationManager.getInstance(getApplicationContext()).getForegroundNotification();
                if (pair != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        startForegroundSafely(pair.first, pair.second);
                    } else {
                        startForeground(pair.first, pair.second);
                    }
                }
            } else if (TextUtils.equals(action, "stop_foreground")){
                stopForeground(true);
                stopSelf();
            }
        }
        // Unlike DaemonService, the system does not restart this service after its process is
        // killed; the persisted job is what brings the app back.
        return START_NOT_STICKY;
    }

    private void startForegroundSafely(int id, Notification notification) {
        try {
            startForeground(id, notification);
        } catch (AndroidRuntimeException e) {
            NotificationUtils.handleStartForegroundError(id, notification, e);
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if (params != null) {
            Logger.log("DuJobService", "Wake up app ,jobId:" + params.getJobId());
        }
        HalfDayReporter.report();
        // Returning false tells JobScheduler the work finished synchronously, so jobFinished is
        // never needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (params != null) {
            Logger.log("DuJobService", "stop job, id:" + params.getJobId());
        }
        // The job is rescheduled here as well, so an interrupted run still leaves a periodic job
        // in place. Returning false declines the scheduler's own retry for this run.
        scheduleJob(buildJobInfo());
        return false;
    }

    private JobInfo buildJobInfo() {
        ComponentName cn = new ComponentName(this.getPackageName(), DuJobService.class.getName());
        JobInfo.Builder builder = new JobInfo.Builder(1, cn);
        // setPersisted keeps the job across reboots. The period is 1*60*60*1000 = 3,600,000 ms, so
        // the job runs about once an hour.
        builder.setPersisted(true).setPeriodic(1*60*60*1000);
        return builder.build();
    }

    private int scheduleJob(JobInfo builder) {
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        return jobScheduler.schedule(builder);
    }

}
