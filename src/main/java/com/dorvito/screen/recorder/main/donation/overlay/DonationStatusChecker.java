/*
 * Keeps one process-wide poller that, on a fixed Timer schedule, asks the server for the amount
 * tied to the stored channel and passes the result to every registered DonationStatusListener. The
 * instance is created eagerly, so polling starts when the class is first loaded, with no initial
 * delay. Callers only add and remove listeners. Results reach them through onAmountChanged, while
 * a null body, missing donate info or a network failure reaches them through onFailed.
 */
package com.dorvito.screen.recorder.main.donation.overlay;

import com.dorvito.capturefree.recorder.base.api.ApiClient;
import com.dorvito.capturefree.recorder.donate.api.UserApi;
import com.dorvito.capturefree.recorder.api.model.donate.DonateEnabledResponse;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Collections;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class DonationStatusChecker {
	public interface DonationStatusListener {
		void onAmountChanged(int amount);

		void onFailed();
	}
	/**
	 * Eager initialisation means the constructor, and so the timer, runs once when the class
	 * loads.
	 */
	private static DonationStatusChecker INSTANCE = new DonationStatusChecker();

	public static DonationStatusChecker getInstance() {
		return INSTANCE;
	}
	/**
	 * Backed by ConcurrentHashMap, so listeners can be added or removed from other threads while a
	 * notify loop is iterating the set.
	 */
	private Set<DonationStatusListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<DonationStatusListener, Boolean>());

	private final Timer timer = new Timer();

	private DonationStatusChecker() {
		// Polls every 8 seconds; requests are only made while listeners are registered.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (listeners.size() == 0) {
					return;
				}
				// The channel id is read again on every tick, so a change in the stored prefs
				// takes effect on the next poll.
				String channelId =LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext()).
						getChannelId();
				 ApiClient.create(UserApi.class).getSubscribeCount(channelId).enqueue(new Callback<DonateEnabledResponse>() {
					 @Override
					 public void onResponse(Call<DonateEnabledResponse> call, Response<DonateEnabledResponse> response) {
						 // Retrofit returns a null body for unsuccessful HTTP responses, so error
						 // status codes are reported as failures too.
						 DonateEnabledResponse info = response.body();
						 if (info == null || !info.hasDonateInfo()) {
							 notifyFailure();
						 } else {
							 notifyAmount(info.info.amount);
						 }
					 }

					 @Override
					 public void onFailure(Call<DonateEnabledResponse> call, Throwable t) {
						 notifyFailure();
					 }
				 });

			}
		}, 0, 8 * 1000);
	}

	private void notifyAmount(int amount) {
		for (DonationStatusListener listener : listeners) {
			listener.onAmountChanged(amount);
		}
	}

	private void notifyFailure() {
		for (DonationStatusListener listener : listeners) {
			listener.onFailed();
		}
	}

	public void addListener(DonationStatusListener listener) {
		listeners.add(listener);
	}

	public void removeListener(DonationStatusListener listener) {
		listeners.remove(listener);
	}
}
