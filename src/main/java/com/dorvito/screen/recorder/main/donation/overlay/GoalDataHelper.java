/*
 * Tracks two on-screen goals, a donation total and a subscriber count, and pushes both to
 * registered listeners. Every state change is posted to one HandlerThread, so the two GoalData
 * objects are only written on that thread. startUpdates creates the goals and subscribes to goal
 * events and the status checker. Goal events (type 0 donations, type 1 new subscribers) and
 * reported subscriber counts then recompute label, target text and percent. stopUpdates nulls both
 * goals and notifies listeners.
 */
package com.dorvito.screen.recorder.main.donation.overlay;

import android.os.Handler;
import android.os.HandlerThread;

import com.dorvito.capturefree.recorder.api.model.donate.DonateEnabledResponse;
import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.UserApi;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.donation.goal.GoalInfo;
import com.dorvito.screen.recorder.main.donation.goal.GoalInfoListener;
import com.dorvito.screen.recorder.main.donation.goal.GoalInfoSource;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.utils.FormatUtils;
import com.dorvito.screen.recorder.utils.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class GoalDataHelper implements GoalInfoListener, DonationStatusChecker.DonationStatusListener {
    /**
     * Created eagerly, so the update thread starts when the class is first used.
     */
    private static GoalDataHelper instance = new GoalDataHelper();

    private GoalData targetGoal; // subscriber goal
    private GoalData currentGoal; // donation goal
    private Set<GoalDataListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<GoalDataListener, Boolean>());
    private AtomicBoolean running = new AtomicBoolean(false);
    private final HandlerThread updateThread;
    private final Handler handler;

    private GoalDataHelper() {
        updateThread = new HandlerThread("goal_data_helper_update_thread");
        updateThread.start();
        handler = new Handler(updateThread.getLooper());
    }

    public static GoalDataHelper getInstance() {
        return instance;
    }

    public void startUpdates() {
        // The flag flip stops a second start from posting a second setup; the setup itself runs
        // later on the update thread.
        if (running.compareAndSet(false, true)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // GoalFetcher starts its subscriber-count request from its constructor, here
                    // on the update thread.
                    targetGoal = new GoalFetcher();
                    DonationStatusChecker.getInstance().addListener(GoalDataHelper.this);
                    currentGoal = new ZeroGoalData();
                    GoalInfoSource.getInstance().addListener(GoalDataHelper.this);

                    notifyListeners();
                }
            });
        }
    }

    public void stopUpdates() {
        if (running.compareAndSet(true, false)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Listeners then receive two nulls, which GoalOverlay treats as nothing to
                    // update.
                    currentGoal = null;
                    targetGoal = null;
                    GoalInfoSource.getInstance().removeListener(GoalDataHelper.this);
                    DonationStatusChecker.getInstance().removeListener(GoalDataHelper.this);

                    notifyListeners();
                }
            });
        }
    }

    @Override
    public void onFailed() {
        // ignore
    }

    @Override
    public void onGoalInfoChanged(final GoalInfo info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                applyGoalInfo(info);
            }
        });
    }

    @Override
    public void onAmountChanged(final int amount) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                applyTarget(amount);
            }
        });
    }

    private void applyGoalInfo(GoalInfo info) {
        // Tasks queued before stopUpdates are dropped here once the flag is false.
        if (!running.get()) {
            return;
        }

        // Type 3 events do not affect either goal.
        if (info.getType() == 3) {
            return;
        } else if (info.getType() == 1) {
            // A new subscriber is ignored until the starting count is known; otherwise the count
            // in the label is raised by one and applied through a later posted task.
            if (targetGoal == null || targetGoal.progress == -1f) {
                return;
            }
            onAmountChanged(Integer.valueOf(Integer.valueOf(targetGoal.label).intValue() + 1));
        } else if (info.getType() == 0) {
            if (currentGoal == null) {
                return;
            }

            // The target is the start value plus the donation goal setting. The label is parsed
            // back after dropping its leading dollar sign, so it must stay "$" followed by a
            // number Float.valueOf accepts.
            float maxProgress = currentGoal.progress + LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).getDonationGoalAmount();
            float thisAmount = Float.valueOf(currentGoal.label.substring(1)) + info.getAmount();

            currentGoal.label = "$" + FormatUtils.formatMoney(thisAmount);
            currentGoal.targetText = "$" + FormatUtils.formatMoney(maxProgress);
            // Example: start 0, goal setting 50, label "$10" and a donation of 5 give label $15,
            // target $50 and percent (15 - 0) * 100 / 50 = 30, clamped to 0..100.
            currentGoal.percent = (int) Math.max(0, Math.min(100, (thisAmount - currentGoal.progress) * 100f / (maxProgress - currentGoal.progress)));
        } else {
            Logger.d("bad info " + info.toString());
        }

        notifyListeners();
    }

    private void applyTarget(int amount) {
        if (!running.get()) {
            return;
        }

        // When the network fetch has not set a start value yet, the first reported count becomes
        // the start, so that first update shows 0%.
        if (targetGoal.progress == -1f) {
            targetGoal.progress = amount;
        }

        int maxProgress = (int) (targetGoal.progress + LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).getSubGoalAmount());

        targetGoal.label = String.valueOf(amount);
        targetGoal.targetText = String.valueOf(maxProgress);
        // Example: start 100, subscriber goal 20 and amount 105 give target 120 and percent 5 *
        // 100 / 20 = 25.
        targetGoal.percent = (int) Math.max(0, Math.min(100, (amount - targetGoal.progress) * 100f / (maxProgress - targetGoal.progress)));

        notifyListeners();
    }

    public boolean isRunning() {
        return running.get();
    }

    public void addListener(GoalDataListener listener) {
        listeners.add(listener);
    }

    public void removeListener(GoalDataListener listener) {
        listeners.remove(listener);
    }

    /**
     * Called only from update-thread tasks, and passes the same GoalData objects this class keeps
     * changing.
     */
    private void notifyListeners() {
        for (GoalDataListener listener : listeners) {
            listener.onGoalDataChanged(currentGoal, targetGoal);
        }
    }

    public interface GoalDataListener {
        public void onGoalDataChanged(GoalData current, GoalData target);
    }

    /**
     * Display values for one goal. Listeners read the public fields, while progress stays
     * package-private as the base for percent.
     */
    public static class GoalData {
        public int type;
        public String label;     // current value text
        public String targetText;   // goal value text
        public int percent;      // [0...100]

        float progress; // start value, -1 until known
    }

    /**
     * Donation goal starting at $0, with the configured donation goal amount as its target.
     */
    private class ZeroGoalData extends GoalData {
        ZeroGoalData() {
            super();
            progress = 0;
            type = 0;
            label = "$0";
            targetText = "$" + FormatUtils.formatMoney(LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).getDonationGoalAmount());
            percent = 0;
        }
    }

    /**
     * Subscriber goal whose start value stays -1 until the channel's subscribe count arrives or a
     * count is reported.
     */
    private class GoalFetcher extends GoalData {
        GoalFetcher() {
            super();
            progress = -1;
            type = 1;
            label = "0";
            targetText = null;
            percent = 0;

            fetchGoal();
        }

        private void fetchGoal() {
            UserApi api = ApiClient.create(UserApi.class);
            api.getSubscribeCount(LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).getChannelId())
                    .enqueue(new Callback<DonateEnabledResponse>() {
                        @Override
                        public void onResponse(Call<DonateEnabledResponse> request, Response<DonateEnabledResponse> response) {
                            final DonateEnabledResponse body = response.body();
                            // A null targetText means applyTarget has not run yet. If it has run,
                            // this response is dropped so it cannot reset a goal already in
                            // progress.
                            if (targetText == null
                                    && body != null
                                    && body.hasDonateInfo()
                                    && running.get()) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The fetched amount becomes both the start and the
                                        // current value, so percent is 0 and the target is the
                                        // start plus the subscriber goal setting.
                                        progress = body.info.amount;
                                        label = String.valueOf((int) progress);
                                        targetText = String.valueOf((int) progress + LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).getSubGoalAmount());
                                        percent = 0;
                                        notifyListeners();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(Call<DonateEnabledResponse> request, Throwable t) {
                            // ignore
                        }
                    });
        }
    }
}
