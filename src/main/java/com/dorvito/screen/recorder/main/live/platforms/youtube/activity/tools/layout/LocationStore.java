/*
 * Holds per-view overlay rectangles for one layout session. getLocations lazily loads a
 * SparseArray keyed by view id from LiveToolsPrefs, one map per orientation, and caches it.
 * putLocation edits the cached map in place, and saveLocation writes selected entries back to the
 * preferences. The flags set through the chainable setters decide which cached map is used and
 * which preference slots are read.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.layout;

import android.graphics.RectF;
import android.util.SparseArray;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;

public class LocationStore {

    private ArrayList<Integer> viewIds;
    private boolean news;
    private boolean donation;
    private boolean subscription;
    private boolean goal;
    private boolean broadcaster;

    /**
     * Each map is built at most once per store and then reused, so later preference changes are
     * not seen by an existing store.
     */
    private SparseArray<RectF> portraitLocations;
    private SparseArray<RectF> landscapeLocations;

    public LocationStore setViewIds(ArrayList<Integer> viewIds) {
        this.viewIds = viewIds;
        return this;
    }

    public LocationStore setNews(boolean news) {
        this.news = news;
        return this;
    }

    public LocationStore setDonation(boolean donation) {
        this.donation = donation;
        return this;
    }

    public LocationStore setSubscription(boolean subscription) {
        this.subscription = subscription;
        return this;
    }

    public LocationStore setGoal(boolean goal) {
        this.goal = goal;
        return this;
    }

    public LocationStore setBroadcaster(boolean broadcaster) {
        this.broadcaster = broadcaster;
        return this;
    }


    /**
     * The flag that selects the map is goal for a viewer store (broadcaster false) and news for a
     * broadcaster store. For example, broadcaster true with news true gives the landscape map
     * built with viewer false, and broadcaster false with goal false gives the portrait map built
     * with viewer true.
     */
    public SparseArray<RectF> getLocations() {
        boolean n;
        boolean b = !broadcaster;
        if (b) {
            n = goal;
        } else {
            n = news;
        }
        // The flags are read on every call, so toggling news or goal later switches to the other
        // cache without dropping the first.
        if (n) {
            if (landscapeLocations == null) {
                landscapeLocations = buildLocations(viewIds, b, n);
            }
            return landscapeLocations;
        }

        if (portraitLocations == null) {
            portraitLocations = buildLocations(viewIds, b, n);
        }
        return portraitLocations;
    }

    public boolean isNews() {
        return news;
    }

    public boolean isDonation() {
        return donation;
    }

    public boolean isGoal() {
        return goal;
    }

    public boolean isBroadcaster() {
        return broadcaster;
    }

    public void putLocation(int viewId, float x, float y) {
        // The point goes into left and top, with right and bottom set to -1.
        RectF location = new RectF(x, y, -1, -1);
        // Writes into whichever map getLocations currently selects, building it first if needed.
        getLocations().put(viewId, location);
    }

    /**
     * The landscape argument chooses between paired preference setters; it is independent of the
     * flags that pick the map being read.
     */
    public void saveLocation(boolean landscape) {
        Logger.log("LiveComponentDataHelper", "saveLocation, isBroadcaster:" + broadcaster + ",landscape:" + landscape);
        boolean viewer = !broadcaster;
        SparseArray<RectF> locations = getLocations();
        Logger.log("LiveComponentDataHelper", "view locations:" + locations);
        // Ids 4, 2, 1 and 8 are saved; any other id in the map, such as 16, is not written, and a
        // missing or null entry is skipped.
        RectF location = locations.get(4);
        if (location != null) {
            if (landscape) {
                LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext())
                        .setGoalRectAlt(viewer, location);
            } else {
                LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext())
                        .setGoalRect(viewer, location);
            }
        }

        location = locations.get(2);
        if (location != null) {
            if (landscape) {
                LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext())
                        .setInfoRect(viewer, location);
            } else {
                LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext())
                        .setInfoRectAlt(viewer, location);
            }
        }

        location = locations.get(1);
        if (location != null) {
            if (landscape) {
                LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext())
                        .setRewardInfoRect(viewer, location);
            } else {
                LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext())
                        .setRewardInfoRectAlt(viewer, location);
            }
        }

        // This slot takes no viewer argument, so broadcaster and viewer stores share it.
        location = locations.get(8);
        if (location != null) {
            if (landscape) {
                LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext())
                        .setLanLiveInfoRect(location);
            } else {
                LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext())
                        .setPortLiveInfoRect(location);
            }
        }
    }

    /**
     * Returns an empty map when viewIds is null; otherwise every id in the list gets an entry.
     */
    private SparseArray<RectF> buildLocations(ArrayList<Integer> viewIds, boolean viewer, boolean landscape) {
        if (viewIds == null) {
            return new SparseArray<>();
        }
        SparseArray<RectF> locations = new SparseArray<>();
        RectF location = null;
        for (int i = 0; i < viewIds.size(); i++) {
            // unknown ids keep the previous location
            switch (viewIds.get(i)) {
                case 2:
                    location = landscape ? LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext())
                            .getInfoRect(viewer) : LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext())
                            .getInfoRectAlt(viewer);
                    break;
                case 1:
                    location = landscape ? LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext())
                            .getRewardInfoRect(viewer) : LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext())
                            .getRewardInfoRectAlt(viewer);
                    break;
                case 4:
                    location = landscape ? LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext())
                            .getGoalRect(viewer) : LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext())
                            .getGoalRectAlt(viewer);
                    break;
                // The chat rect takes the landscape flag directly and does not depend on viewer.
                case 16:
                    location = LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext())
                            .getChatViewRect(landscape);
                    break;
                case 8:
                    location = landscape ? LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext())
                            .getLanLiveInfoRect() : LiveToolsPrefs.getInstance(DuRecorderApplication.getAppContext())
                            .getPortLiveInfoRect();
                    break;
            }
            // The entry is stored even while location is still null, as with an unknown id first
            // in the list; a duplicate id overwrites its earlier entry.
            locations.put(viewIds.get(i), location);
        }
        return locations;
    }
}
