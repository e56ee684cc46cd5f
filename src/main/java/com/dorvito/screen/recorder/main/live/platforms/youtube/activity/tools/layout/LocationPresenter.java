/*
 * Mediates between a LocationView and a LocationStore for positioning overlay components. The
 * nested Builder gathers flags and view ids, builds the store and picks a landscape or portrait
 * subclass. updateMode derives the mode from the store, and applyNews writes the flag back and
 * pushes switch states and locations to the view. updateLocation records drags and saveLocation
 * persists them, while the report methods tag events with an orientation taken from the news flag.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.layout;

import com.dorvito.screen.recorder.main.live.common.analytics.LiveReport;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;

public class LocationPresenter {

    protected LocationStore store;
    protected LocationView view;

    public LocationPresenter(LocationStore store, LocationView view) {
        this.store = store;
        this.view = view;
    }

    /**
     * Fields stay at their defaults (false, null ids) unless set; build turns them into a new
     * LocationStore.
     */
    public static class Builder {
        private ArrayList<Integer> viewIds;
        private boolean news;
        private boolean donation;
        private boolean subscription;
        private boolean goal;
        private boolean landscape;

        public Builder setViewIds(ArrayList<Integer> viewIds) {
            this.viewIds = viewIds;
            return this;
        }

        public Builder setNews(boolean news) {
            this.news = news;
            return this;
        }

        public Builder setDonation(boolean donation) {
            this.donation = donation;
            return this;
        }

        public Builder setSubscription(boolean subscription) {
            this.subscription = subscription;
            return this;
        }

        public Builder setGoal(boolean goal) {
            this.goal = goal;
            return this;
        }

        public Builder setLandscape(boolean landscape) {
            this.landscape = landscape;
            return this;
        }

        public LocationPresenter build(LocationView view) {
            LocationStore store = new LocationStore().setNews(donation).setDonation(subscription)
                    .setGoal(goal).setViewIds(viewIds).setSubscription(news).setBroadcaster(landscape);
            // The landscape flag decides both the subclass and the store's broadcaster flag.
            if (landscape) {
                return new LandscapePresenter(store, view);
            } else {
                return new PortraitPresenter(store, view);
            }
        }
    }

    public void updateMode() {
        // mode 0 when goal or news is set, 1 otherwise
        int newsMode = 1;
        if (store.isGoal() || store.isNews()) {
            newsMode = 0;
        }
        view.setMode(newsMode);
        // With goal set and news clear, the mode is 0 and applyNews(true) turns news on in the
        // store.
        applyNews(newsMode == 0);
    }

    public boolean isNews() {
        return store.isNews();
    }

    public void applyNews(boolean checked) {
        // The flag is stored before the view reads it; for a broadcaster store getLocations
        // chooses its map by this flag, so a change here can switch which cached map the view
        // receives.
        store.setNews(checked);
        view.setSwitches(store.isDonation(), isNews());
        view.setLocations(store.getLocations());
    }

    public void updateLocation(int viewId, float x, float y) {
        Logger.log("LiveComponentLayoutPresenter", "update location:" + x + "," + y);
        // Only the in-memory map changes; nothing is persisted until saveLocation.
        store.putLocation(viewId, x, y);
    }

    public void saveLocation() {
        store.saveLocation(store.isNews());
    }

    public void openSettings() {
        view.showSettings();
    }

    public void setViewVisible(int viewId, boolean checked) {
        view.setViewVisible(viewId, checked);
    }

    public void trackDrag() {
        LiveReport.reportLiveEvent("viewer_position_drag", isNews() ? "horizontal" : "vertical");
    }

    public void trackDone() {
        LiveReport.reportLiveEvent("viewer_position_ok", isNews() ? "horizontal" : "vertical");
    }

    public void onResume() {
    }
}
