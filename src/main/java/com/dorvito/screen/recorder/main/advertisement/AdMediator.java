/*
 * Runs one ad placement through a fallback chain of providers. The constructor builds the provider
 * list from the placement's slot sequence, reusing matching providers where it can, and selects
 * the first one. The caller then supplies a container and callback through init and calls showAd.
 * Provider events come back through AdProviderListener: a failure destroys the current provider
 * and moves to the next, and a fill hands the ad view to the callback. AdTrigger drives the
 * trigger listener with network and activity lifecycle events, and the mediator is released when
 * the placement's own activity exits.
 */
package com.dorvito.screen.recorder.main.advertisement;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dorvito.screen.recorder.main.advertisement.slot.AdPlacement;
import com.dorvito.screen.recorder.main.advertisement.slot.AdSlot;
import com.dorvito.screen.recorder.main.advertisement.slot.AdSlotManager;
import com.dorvito.screen.recorder.main.advertisement.provider.AdProvider;
import com.dorvito.screen.recorder.main.advertisement.provider.AdProviderFactory;
import com.dorvito.screen.recorder.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AdMediator {

    private final Context context;
    private final AdPlacement placement;
    /**
     * A single listener instance is attached to whichever provider is current, so provider events
     * are routed back into this mediator's state.
     */
    private AdProviderListener providerListener = new AdProviderListener();
    private AdTrigger.AdTriggerListener triggerListener = new AdTrigger.AdTriggerListener() {
        private static final String AD_ACTIVITY_START = "com.google.android.gms.ads.AdActivity";

        @Override
        public void onNetworkStateChanged(boolean networkAvailable, boolean fromBroadcast) {
            Logger.debug("AdMediator", "AdTriggerListener.onNetworkStateChanged: " + networkAvailable);
            // This writes the static field, so the value is shared by all mediators; showAd reads
            // it to skip refreshable providers while offline.
            AdMediator.networkAvailable = networkAvailable;
        }

        @Override
        public void onNewActivityResumed(Activity activity) {
            Logger.debug("AdMediator", "AdTriggerListener.onNewActivityResumed: " + activity.getLocalClassName());
            // Keeps the ad activity so closeAdActivity can finish it later; the match uses the
            // local class name and ignores case.
            if (activity.getLocalClassName().equalsIgnoreCase(AD_ACTIVITY_START)) {
                adActivity = activity;
            }
            // Records the hash of the placement's own activity instance; onActivityExit compares
            // against it so that only the last resumed instance triggers release.
            if (activity.getClass().getName().equals(getPlacement().getActivityName())) {
                resumedActivityHash = activity.hashCode();
            }
        }

        // Same handling as onNewActivityResumed; whether the activity was just created makes no
        // difference here.
        @Override
        public void onActivityResumed(Activity activity) {
            Logger.debug("AdMediator", "AdTriggerListener.onActivityResumed: " + activity.getLocalClassName());
            if (activity.getLocalClassName().equalsIgnoreCase(AD_ACTIVITY_START)) {
                adActivity = activity;
            }
            if (activity.getClass().getName().equals(getPlacement().getActivityName())) {
                resumedActivityHash = activity.hashCode();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Logger.debug("AdMediator", "AdTriggerListener.onActivityPaused: " + activity.getLocalClassName());
        }

        @Override
        public void onActivityExit(Activity activity) {
            Logger.debug("AdMediator", "AdTriggerListener.onActivityExit: " +activity.getLocalClassName());
            // Both the class name and the recorded hash must match. Resetting the hash to 0 means
            // a repeated exit for the same instance no longer matches unless that activity is
            // resumed again.
            if (activity.getClass().getName().equals(getPlacement().getActivityName()) && resumedActivityHash == activity.hashCode()) {
                release();
                resumedActivityHash = 0;
            }
        }
    };
    /**
     * 回调给当前的模块
     */
    private AdMediatorCallback callback;
    /**
     * Candidate providers in slot order, with at most one per AdType (see addProvider);
     * currentIndex points into this list and is -1 when none is selected.
     */
    private ArrayList<AdProvider> providers = new ArrayList<>();
    /**
     * The provider listener sets Requesting, Filled and Failed, and reset and release set Idle
     * again; showAd reads this only to skip a preparing call while a request is in flight.
     */
    private AdState state = AdState.Idle;
    private AdSlot adSequence;
    /**
     * This is static, so one value serves every mediator; it starts true until AdTrigger pushes
     * the real state on registration.
     */
    private static boolean networkAvailable = true;
    private int currentIndex = -1;
    private AdProvider currentProvider = null;
    private WeakReference<ViewGroup> containerRef;
    private ViewGroup.LayoutParams layoutParams;
    /**
     * The provider whose ad was last filled. After a fallback it can differ from currentProvider,
     * so it is destroyed separately on release or when a different provider fills.
     */
    private AdProvider filledProvider = null;
    /**
     * Starts empty, so providers added before setActivity receive a null activity.
     */
    private WeakReference<android.app.Activity> activityRef = new WeakReference<android.app.Activity>(null);
    /**
     * Hash of the last resumed instance of the placement's activity, or 0 when none has been seen
     * since the last exit.
     */
    private int resumedActivityHash;
    private Activity adActivity = null;

    /**
     * 构造AdMediator，不要直接使用，见 {@link AdMediatorRegistry#getAdMediator(Context, AdPlacement)}
     *
     * @param context
     * @param placement
     */
    protected AdMediator(Context context, AdPlacement placement) {
        this.context = context;
        this.placement = placement;

        // Providers are built here and nowhere else in this class, so the chain is fixed for the
        // life of the mediator; init must still supply a callback before showAd does anything.
        loadProviders();
    }

    /**
     * 初始化广告, 保存回调、广告容器和布局参数
     * @param container 告诉sdk广告的容器
     * @param layoutParams 广告布局参数
     * @param callback 一系列广告回调
     */
    public final void init(ViewGroup container, ViewGroup.LayoutParams layoutParams, AdMediatorCallback callback) {
        Logger.debug("AdMediator", "init - " + placement.getKey());
        this.callback = callback;
        // The container is held weakly, so the mediator, which stays in the static registry, does
        // not keep the view hierarchy alive.
        containerRef = new WeakReference<ViewGroup>(container);
        this.layoutParams = layoutParams;
    }

    /**
     * 开始加载
     */
    private void loadProviders() {
        //尝试复用已存在的Provider, 暂时把所有Provider移动到一个临时列表中.
        ArrayList<AdProvider> reusables = new ArrayList<>(providers.size());
        // When called from the constructor the list is still empty, so nothing is reused and every
        // provider comes from the factory.
        for (AdProvider p : providers) {
            reusables.add(p);
        }

        //清空原来列表
        providers.clear();

        // 1 根据不同的placement广告位置, 得到该广告序列
        adSequence = AdSlotManager.getInstance().getSlot(placement);
        // With no slot for the placement, the list stays empty and currentProvider stays null, so
        // showAd reports onAdFailed(0).
        if (adSequence == null) {
            return;
        }

        // 2 遍历序列, 拿到每一个广告位的type
        do {
            // The body runs before advance, so the slot's current type is always handled at least
            // once. For a slot of types A then B, A is added, advance moves to B, B is added, and
            // the loop ends when advance returns false.
            AdType type = adSequence.getCurrentType();
            Logger.debug("AdMediator", "type = " + type);
            // 3 尝试从已经存在的可复用列表中查找
            AdProvider found = findExistingProvider(reusables, context, placement, type); // 从可复用列表中寻找
            // A null from the factory is passed on to addProvider, which ignores it, so that type
            // simply drops out of the chain.
            if (null == found) {
                // 4 创建指定广告类型的Provider
                found = AdProviderFactory.createProvider(context, placement, type);
            }

            // 5 选择该Provider, 如果在可复用列表中找到的, 则复用. 否则创建新的
            addProvider(found);
        } while (adSequence.advance());

        // 6 选择第一个Provider, 准备好某一时刻来加载广告
        selectFirstProvider();
    }

    /**
     * 选择第一个Provider
     */
    private void selectFirstProvider() {
        // Only the chosen provider gets the listener; the others get it when moveToNextProvider
        // reaches them. On an empty list, currentIndex and currentProvider are left as they were.
        if (providers.size() > 0) {
            currentIndex = 0;
            currentProvider = providers.get(0);
            currentProvider.setListener(providerListener);
        }
    }

    /**
     * 获得广告触发事件
     * @return
     */
    public AdTrigger.AdTriggerListener getTriggerListener() {
        return triggerListener;
    }

    /**
     * Finishes the ad activity recorded by the trigger listener and forgets it, so a second call
     * does nothing.
     */
    public void closeAdActivity() {
        if (adActivity != null) {
            adActivity.finish();
            adActivity = null;
        }
    }

    /**
     * 尝试显示广告
     */
    public final void showAd(boolean fromPreparing) {
        Logger.debug("AdMediator", "showAd - " + placement.getKey());
        // Without a callback from init nothing is shown, so init must come before showAd; release
        // clears the callback again.
        if (callback == null) {
            return;
        }
        // 预准备 且 Provider正在请求, 则不需要尝试显示广告
        if (fromPreparing && null != currentProvider && state == AdState.Requesting) {
            return;
        }

        //1 如果选择的Provider都是空的, 回调onAdFailed()
        if (null == currentProvider) {
            if (callback != null)
                callback.onAdFailed(0);
            return;
        }

        //2 如果没有网络且当前Provider可刷新, 则切换到下一个Provider
        if (!networkAvailable && currentProvider.isRefreshable()) {
            moveToNextProvider();
            showAd(false);
        }
        //3 有网络 或者 当前Provider不可刷新
        else {
            //3.1 设置广告父容器
            if (containerRef.get() != null) {
                currentProvider.setContainer(containerRef.get(), layoutParams);
            }
            // 3.2 "不是预准备" 且 "当前Provider广告不可用或广告View为空"
            if (!fromPreparing && (!currentProvider.isAvailable() || currentProvider.getAdView() == null)) {
                currentProvider.showAd();
            } else {
                // 3.3
                currentProvider.refreshAd();
            }
        }
    }

    public AdPlacement getPlacement() {
        return placement;
    }

    /**
     * 候选Provider集合加入
     * @param provider
     */
    private void addProvider(AdProvider provider) {
        // Null providers and duplicate types are dropped, so the first provider of each AdType
        // wins and the chain never tries the same type twice.
        if (null == provider) {
            return;
        }
        for (AdProvider p : providers) {
            if (provider.getAdType() == p.getAdType()) {
                return;
            }
        }
        // New providers get the current activity, which is null before setActivity.
        provider.setActivity(activityRef.get());
        providers.add(provider);
    }

    /**
     * 预加载第一个Provider的广告
     */
    public void preFetch() {
        Logger.debug("AdMediator", "preFetch - " + placement.getKey());
        // Only the first provider is touched, and only if it is pausable, by calling its resume
        // hook; any preloading depends on what that hook does.
        if (providers.isEmpty()) {
            return;
        }
        AdProvider provider = providers.get(0);
        if (provider.isPausable()) {
            provider.onActivityResume();
        }
    }

    /**
     * 尝试复用Provider
     * @param reusables
     * @param context
     * @param placement
     * @param type
     * @return
     */
    private AdProvider findExistingProvider(List<AdProvider> reusables, Context context, AdPlacement placement, AdType type) {
        // Returns the first reusable provider that matches the context, placement and type, or
        // null if none matches.
        for (AdProvider provider : reusables) {
            if (provider.matchesSlot(context, placement, type)) {
                Logger.debug("AdMediator", "use existing provider - " + type + " - " + placement);
                return provider;
            }
        }
        return null;
    }

    /**
     * 切换到下一个Provider, 没有下一个时清空当前Provider
     */
    private void moveToNextProvider() {
        Logger.debug("AdMediator", "moveToNextProvider");
        // size is decremented in place, so the check tests the last index. With 3 providers
        // lastIndex is 2: index 2 clears the selection, while 0 or 1 advances. With a single
        // provider (lastIndex 0) the selection is always cleared.
        int size = providers.size();
        int lastIndex = --size;
        if (size <= 0 || currentIndex >= lastIndex) {
            currentIndex = -1;
            currentProvider = null;
            return;
        }
        currentIndex++;
        currentProvider = providers.get(currentIndex);
        currentProvider.setListener(providerListener);
    }

    /**
     * The activity is stored weakly and pushed to every existing provider; providers added later
     * read it in addProvider.
     */
    public void setActivity(android.app.Activity activity) {
        activityRef = new WeakReference<Activity>(activity);

        for (AdProvider provider : providers) {
            provider.setActivity(activity);
        }
    }

    /**
     * 重置
     */
    public final void reset() {
        Logger.debug("AdMediator", "reset - " + placement.getKey());
        // Goes back to the first provider without destroying anything, keeping the callback and
        // container, unlike release.
        selectFirstProvider();
        state = AdState.Idle;
    }

    /**
     * 卸载Provider, 以及回调对象请空
     */
    public final void release() {
        Logger.debug("AdMediator", "release - " + placement.getKey());
        // Both the filled provider and the current one are destroyed, then the first provider is
        // selected again so the mediator can be reused after a fresh init.
        destroyProvider(filledProvider);
        filledProvider = null;
        destroyProvider(currentProvider);
        selectFirstProvider();
        // Clearing the callback makes showAd do nothing until init is called again.
        callback = null;
        containerRef = null;
        layoutParams = null;
        state = AdState.Idle;
        activityRef = new WeakReference<Activity>(null);
    }

    /**
     * 卸载该Provider
     * @param provider
     */
    private void destroyProvider(AdProvider provider) {
        if (null == provider) {
            return;
        }
        // The listener is detached first so that no later event from the released provider reaches
        // this mediator.
        provider.setListener(null);
        provider.release();
        provider.setContainer(null, null);
    }

    /**
     * 对当前的provider做个代理
     */
    private class AdProviderListener implements AdProvider.AdListener {

        @Override
        public void onAdRequesting() {
            Logger.debug("AdMediator", "onRequested - " + placement.getKey() + " " + (currentProvider != null ? currentProvider.getAdType() : ""));
            state = AdState.Requesting;
        }

        /**
         * 当前广告加载失败, 选择下个广告类型继续尝试
         * @param errorCode
         */
        @Override
        public void onAdFailed(int errorCode) {
            Logger.error("AdMediator", "onError - " + placement.getKey() + " " + (currentProvider != null ? currentProvider.getAdType() : "") + " " + errorCode);
            state = AdState.Failed;

            //1 当前Provider为空则不处理
            if (null == currentProvider) {
                // Once the chain has run out, a failure only updates the state.
                return;
            }
            //2 询问回调是否切换到下一个Provider, 没有回调时默认切换
            boolean next = callback != null ? callback.onProviderFailed(currentProvider.getAdType(), errorCode) : true;
            // The failed provider is destroyed before moving on, whatever the decision.
            destroyProvider(currentProvider);

            //3 尝试选择下一个Provider
            if (next) {
                moveToNextProvider();
            } else {
                // Declining the fallback ends the chain at once; the null check below then reports
                // the failure.
                currentIndex = -1;
                currentProvider = null;
            }
            //4 如果没有可用的Provider了, 那么加载失败(无法降级).
            if (null == currentProvider) {
                if (callback != null)
                    callback.onAdFailed(errorCode);
                return;
            }

            //5 尝试显示下一个广告
            showAd(false);
        }

        /**
         * 只是找到广告，还没有播放
         */
        @Override
        public void onAdFilled() {
            Logger.debug("AdMediator", "onFilled - " + placement.getKey() + " " + (currentProvider != null ? currentProvider.getAdType() : ""));
            state = AdState.Filled;
            // State becomes Filled even when the result cannot be delivered.
            if (currentProvider == null || callback == null) {
                return;
            }

            //1 处理当前已经填充广告Provider
            if (null != filledProvider && filledProvider != currentProvider) {
                destroyProvider(filledProvider);
            }
            filledProvider = currentProvider;

            //2 回调父层
            AdResult result = new AdResult();
            result.type = currentProvider.getAdType();
            result.view = currentProvider.getAdView();
            callback.onAdFilled(result);
        }

        /**
         * 广告播放状态变化
         * @param flags
         */
        @Override
        public void onAdStatusChanged(AdFlags flags) {
            Logger.debug("AdMediator", "onAdPlayed - " + placement.getKey() + " " + (currentProvider != null ? currentProvider.getAdType() : ""));
            if (callback != null) {
                callback.onAdPlayed(flags);
            }
        }

        /**
         * 开始广告
         */
        @Override
        public void onAdClicked() {
            // A click is reported to the callback as onAdStarted.
            Logger.debug("AdMediator", "onAdStarted - " + placement.getKey() + " " + (currentProvider != null ? currentProvider.getAdType() : ""));
            if (callback != null) {
                callback.onAdStarted();
            }
        }
    }

    /**
     * 提供哪类的广告成功的信息, 以及对应的广告View
     */
    public class AdResult {
        /**
         * 广告类型
         */
        public AdType type;
        /**
         * The provider's ad view at fill time.
         */
        public View view;
    }

    /**
     * 广告播放状态标记
     */
    public static class AdFlags {
        private boolean shown;
        private boolean loaded;

        public boolean getLoaded() {
            return loaded;
        }

        public void setLoaded(boolean loaded) {
            this.loaded = loaded;
        }

        public boolean getShown() {
            return shown;
        }

        public void setShown(boolean shown) {
            this.shown = shown;
        }
    }

    /**
     * 回调给上层的接口
     */
    public interface AdMediatorCallback {
        /**
         * 广告信息已经填充
         * @param result 广告回调结果
         */
        void onAdFilled(AdResult result);
        /**
         * 广告开始
         */
        void onAdStarted();

        /**
         * 广告失败
         */
        void onAdFailed(int errorCode);

        /**
         * 广告播放情况
         * @param flags
         */
        void onAdPlayed(AdFlags flags);

        /**
         * 当前广告Provider加载失败
         * @param type
         * @param errorCode
         * @return 是否切换到下一个Provider
         */
        boolean onProviderFailed(AdType type, int errorCode);
    }
}
