/*
 * Supplies donation ranking data to every registered RankListener from two paths. start()
 * subscribes to single goal updates and also fetches a full rate list over the network, and both
 * paths deliver lists of GoalInfo. A loading flag skips a new list request while one is still
 * loading, and stop() only drops the goal subscription.
 */
package com.dorvito.screen.recorder.main.donation.overlay;

import com.dorvito.capturefree.recorder.api.model.donate.PaymentMethodsResponse;
import com.dorvito.capturefree.recorder.request.core.BaseRequest;
import com.dorvito.capturefree.recorder.setting.LevelSettingRequest;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.donation.goal.GoalInfo;
import com.dorvito.screen.recorder.main.donation.goal.GoalInfoListener;
import com.dorvito.screen.recorder.main.donation.goal.GoalInfoSource;
import com.dorvito.screen.recorder.main.live.platforms.youtube.analytics.YouTubeLiveSettings;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DonationRankManager {
    private static DonationRankManager instance;
    private boolean loading = false;
    /**
     * Backed by a concurrent map so listeners can be added or removed while a notification loop
     * iterates over them.
     */
    private Set<RankListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<RankListener, Boolean>());

    public static DonationRankManager getInstance() {
        synchronized (DonationRankManager.class) {
            if (instance == null) {
                instance = new DonationRankManager();
            }
        }
        return instance;
    }

    public void start() {
        GoalInfoSource.getInstance().addListener(dataListener);
        // The default record bitrate setting is passed as the request argument, so a value of 1
        // means no request is made.
        requestRank(YouTubeLiveSettings.getInstance(DuRecorderApplication.getAppContext()).getDefaultRecordBitrate());
    }

    public void stop() {
        GoalInfoSource.getInstance().removeListener(dataListener);
    }

    public void addListener(RankListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RankListener listener) {
        listeners.remove(listener);
    }

    public void requestRank(final int recordBit) {
        if (recordBit == 1) {
            return;
        }
        // Cleared in both callbacks, including the null-list path that routes through onFailure.
        if (loading) {
            return;
        }
        loading = true;
        new LevelSettingRequest(new BaseRequest.Callback<PaymentMethodsResponse>() {
            @Override
            public void onSuccess(PaymentMethodsResponse response) {
                List<PaymentMethodsResponse.PaymentMethod> list = response.methods;
                if (list == null) {
                    onFailure("result is null:");
                    return;
                }
                Logger.d("DonationRank", Thread.currentThread() + " donation rank list:" + list);
                List<GoalInfo> infos = new ArrayList<>();
                for (PaymentMethodsResponse.PaymentMethod method : list) {
                    GoalInfo info = new GoalInfo();
                    info.setType(0);
                    // Each payment method becomes a type 0 entry whose amount is its rate parsed
                    // as a float, for example rate "2.5" gives 2.5.
                    info.setAmount(Float.valueOf(method.rate));
                    info.setName(method.name);
                    infos.add(info);
                }
                for (RankListener listener : listeners) {
                    // Listeners receive the whole mapped list at once.
                    listener.onRankUpdated(infos);
                }
                loading = false;
            }

            @Override
            public void onFailure(String message) {
                Logger.d("DonationRank", Thread.currentThread() + " fail:" + message);
                loading = false;
            }
        }, recordBit).execute();
    }

    /**
     * Forwards each single goal change as a one-element list, so listeners see both full lists and
     * single updates through the same callback.
     */
    private GoalInfoListener dataListener = new GoalInfoListener() {
        @Override
        public void onGoalInfoChanged(GoalInfo info) {
            for (RankListener listener : listeners) {
                listener.onRankUpdated(Collections.singletonList(info));
            }
        }
    };

    public interface RankListener {
        void onRankUpdated(List<GoalInfo> infos);
    }
}
