/*
 * WorkManager worker that, on each run, calls ReportEvents.reportAlive, logs a line, and returns
 * success, so WorkManager has no failure from it to retry.
 */
package com.dorvito.screen.recorder.report.auto;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dorvito.screen.recorder.main.report.ReportEvents;
import com.dorvito.screen.recorder.utils.Logger;

public class FBReportWorker extends Worker {
    public FBReportWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        ReportEvents.reportAlive();
        Logger.log("reportWork", "FBReportWorker do Work");
        return ListenableWorker.Result.success();
    }
}
