/*
 * WorkManager worker that, on each run, sends a "user_category" event holding {"ac_alive": 1}
 * through the EventReporter singleton, then calls HalfDayReporter.report. It returns success in
 * every case, so WorkManager has no failure from it to retry.
 */
package com.dorvito.screen.recorder.report.auto;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.HalfDayReporter;
import com.dorvito.screen.recorder.report.pasta.EventReporter;
import com.dorvito.screen.recorder.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PastaReportWorker extends Worker {
    public PastaReportWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // The context comes from the application class, not from the worker's own context.
        Context ctx = DuRecorderApplication.getAppContext().getApplicationContext();
        JSONObject data = new JSONObject();
        try {
            data.put("ac_alive", 1);
        } catch (JSONException e) {
        }
        Logger.log("reportWork", "PastaReportWorker do Work");
        EventReporter.getInstance(ctx).reportEvent("user_category", data);
        HalfDayReporter.report();
        return ListenableWorker.Result.success();
    }
}
