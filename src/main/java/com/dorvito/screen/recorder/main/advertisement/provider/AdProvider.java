/*
 * Base class for one ad in one placement. Subclasses build, load and release the ad view, and this
 * class puts the view into a host container and forwards results to a single AdListener. showAd
 * releases any earlier ad that is not idle, then runs createView, addViewToContainer and startLoad
 * in that order. refreshAd runs the same steps but keeps the old view until the new ad fills. The
 * failed, filled, status and click notices raised on another thread are posted to a Handler on the
 * thread that ran the constructor. The state field moves between Idle, Requesting, Failed and
 * Filled.
 */
package com.dorvito.screen.recorder.main.advertisement.provider;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.dorvito.screen.recorder.main.advertisement.AdMediator.AdFlags;
import com.dorvito.screen.recorder.main.advertisement.AdState;
import com.dorvito.screen.recorder.main.advertisement.AdType;
import com.dorvito.screen.recorder.main.advertisement.slot.AdPlacement;
import com.dorvito.screen.recorder.utils.Logger;

import java.lang.ref.WeakReference;

public abstract class AdProvider {

    protected final Context context;
    /**
     * Together with threadId, this lets the notify methods detect a call from another thread and
     * move it back to the creating thread.
     */
    private final Handler handler; //use for notify failed, filled, click ad
    private final long threadId; //use for notify failed, filled, click ad
    /**
     * A weak reference, so the provider does not keep the Activity alive. It is replaced by
     * setActivity and set to null by release.
     */
    private WeakReference<Activity> activityRef;
    private AdState state = AdState.Idle;

    protected final AdPlacement placement;
    protected final AdType adType;
    private AdListener listener;

    /**
     * Holds the view that refreshAd is replacing until handleFilled removes it.
     */
    private View lastAdView;

    public void setActivity(final Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }

    /**
     * Must be set before showAd or refreshAd for the view to be placed. Without a container,
     * addViewToContainer does nothing.
     */
    public void setContainer(final ViewGroup container, final ViewGroup.LayoutParams params) {
        this.container = container;
        containerParams = params;
    }

    /**
     * The current view is kept in lastAdView before createView can replace it. Once the new ad
     * fills, handleFilled takes that old view out of the container. Unlike showAd, this neither
     * checks the listener nor releases first.
     */
    public void refreshAd() {
        Logger.log("AdProvider", "refreshAd: AdType=" + adType.name() + " Placement=" + placement.getKey());
        lastAdView = getAdView();
        // Native subclasses reuse one wrapper, so getAdView returns the same object here as
        // before, and handleFilled will then remove nothing.
        createView();
        addViewToContainer(getAdView());
        startLoad();
    }

    public AdType getAdType() {
        return adType;
    }

    protected ViewGroup container;
    protected ViewGroup.LayoutParams containerParams;

    protected AdProvider(final Context context, final AdType adType, final AdPlacement placement) {
        Logger.log("AdProvider", "AdProvider ctr: AdType=" + adType.name() + " Placement=" + placement.getKey());

        this.context = context;
        this.adType = adType;
        this.placement = placement;
        // A Handler built with no arguments binds to the calling thread's Looper, so the
        // constructor must run on a thread that has one.
        this.handler = new Handler();
        this.threadId = Thread.currentThread().getId();
    }

    /**
     * Compares by identity, so an equal but distinct Context or placement does not match.
     */
    public final boolean matchesSlot(Context _context, AdPlacement _placement, AdType _type) {
        return (this.context == _context && this.placement == _placement && this.adType == _type);
    }

    public boolean isAvailable() {
        return true;
    }

    protected void onActivityPause() { }

    public void onActivityResume() { }
    // Subclass realization
    protected abstract void createView();
    protected abstract void bindView(View adView);

    protected abstract void startLoad();
    protected abstract void releaseAd();
    public abstract View getAdView();

    public boolean isPausable() {
        return false;
    }

    public boolean isRefreshable() {
        return true;
    }

    /**
     * This method is final, so resetting the state and dropping the Activity reference always
     * follow the subclass cleanup. The listener, the container and lastAdView are kept.
     */
    public final void release() {
        Logger.log("AdProvider", "release: AdType=" + adType.name() + " Placement=" + placement.getKey());
        releaseAd();
        state = AdState.Idle;
        activityRef = null;
    }

    public final void showAd() {
        // Java assertions are off by default, and then this call simply returns without loading
        // anything.
        if(listener == null) {
            assert false : "Must call setAdListener() before showAd()";
            return;
        }
        // Any state other than Idle, including Failed and Filled, is released first, so a second
        // showAd starts from scratch.
        if(state != AdState.Idle) {
            Logger.log("AdProvider", "showAd,currentstatus is : " + state);
            release();
        }
        createView();
        addViewToContainer(getAdView());
        startLoad();
    }

    /**
     * Moves the ad view into the container, unless it is already there.
     */
    private final void addViewToContainer(final View adView) {
        if (container == null | adView == null)
            return;

        // A view can have only one parent, so it is detached from any other parent before it is
        // added. The cast assumes that parent is a ViewGroup.
        ViewGroup currParent = (ViewGroup) adView.getParent();
        if (currParent != null) {
            if (currParent == container)//父容器相同,不用再add 了
                return;
            currParent.removeView(adView);
        }
        // Clears every other child, so the container ends up holding only this ad view.
        container.removeAllViews();
        Logger.log("AdProvider", "addAdViewToContainer: " + adView + " use layout params is" + containerParams);
        // With no stored params, addView uses the container's default layout params.
        if (containerParams == null) {
            container.addView(adView);
        } else {
            container.addView(adView, containerParams);
        }
    }

    private final void removeViewFromContainer(final View adView) {
        if (container == null | adView == null)
            return;
        Logger.log("AdProvider", "removeAdViewFromContainer: " + adView);
        container.removeView(adView);
    }

    /* Throw onAdFailed if error occurred.
     */
    protected final void notifyFailed(final boolean adEnabled, final String errMsg, final int errCode) {
        Logger.log("AdProvider", "sendlog:" + adEnabled + ", errMsg:" + errMsg + ", errCode:" + errCode);
        // On the posted path only the listener is called, and state keeps its previous value.
        if (Thread.currentThread().getId() != threadId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onAdFailed(errCode);
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onAdFailed(errCode);
            }
            state = AdState.Failed;
        }
    }

    /**
     * Runs on the caller's thread without a handler hop, unlike the other notify methods.
     */
    protected final void notifyRequesting() {
        if(listener != null) {
            listener.onAdRequesting();
        }
        state = AdState.Requesting;
    }

    protected final void notifyFilled() {
        if (Thread.currentThread().getId() != threadId) {
            // Posting keeps the view removal and the visibility change on the creating thread.
            handler.post(() -> handleFilled());
        } else {
            handleFilled();
        }
    }

    protected final void notifyStatus(final AdFlags flags) {
        if (Thread.currentThread().getId() != threadId) {
            // Run this piece of code on the thread that created this provider
            handler.post(() -> dispatchStatus(flags));
        } else {
            dispatchStatus(flags);
        }
    }

    protected final void notifyClicked() {
        if (Thread.currentThread().getId() != threadId) {
            // Run this piece of code on the thread that created this provider
            handler.post(() -> dispatchClicked());
        } else {
            dispatchClicked();
        }
    }

    private final void dispatchClicked() {
        if (listener != null) {
            listener.onAdClicked();
        }
    }

    private void dispatchStatus(final AdFlags flags) {
        if (listener != null) {
            listener.onAdStatusChanged(flags);
        }
    }

    /**
     * During a refresh, the previous view is removed and passed to bindView only when the new view
     * is a different object. For example, old wrapper W1 and new wrapper W2 removes W1. If both
     * are W1, nothing is removed and lastAdView stays set. Next the listener hears onAdFilled, the
     * view is made visible, and state becomes Filled.
     */
    private final void handleFilled() {
        final View adview = getAdView();
        if (lastAdView != null && adview != lastAdView) {
            removeViewFromContainer(lastAdView);
            bindView(lastAdView);
            lastAdView = null;
            Logger.log("AdProvider", "removeAdViewFromContainer(mLastAdView)");
        }
        if (listener != null) {
            listener.onAdFilled();
        }
        if(adview != null)
            adview.setVisibility(View.VISIBLE);
        state = AdState.Filled;
    }

    /**
     * Must be set before showAd. With a null listener, every callback does nothing.
     */
    public final void setListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * The notify methods deliver these on the creating thread, except onAdRequesting, which runs
     * on whichever thread called notifyRequesting.
     */
    public interface AdListener {
        void onAdRequesting();

        void onAdFailed(int errorCode);

        void onAdStatusChanged(final AdFlags flags);

        void onAdFilled();

        void onAdClicked();
    }

}
