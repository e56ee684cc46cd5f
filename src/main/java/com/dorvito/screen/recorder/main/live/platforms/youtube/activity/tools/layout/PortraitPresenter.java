/*
 * Presenter of the portrait layout that uses the store's goal flag as its state. Each onResume
 * saves the locations, flips the flag, then pushes that flag's locations and switches to the view.
 * Two resumes in a row therefore return to the starting state.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.layout;

import com.dorvito.screen.recorder.utils.Logger;

public class PortraitPresenter extends LocationPresenter {

    public PortraitPresenter(LocationStore store, LocationView view) {
        super(store, view);
    }

    @Override
    public boolean isNews() {
        // The goal flag doubles as the news state.
        return store.isGoal();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: with goal false, saveLocation(false) runs, goal becomes true, and the view gets
        // the new locations with a second switch of true.
        if (!store.isGoal()) {
            Logger.log("LiveComponentLayoutPresenter", "toggle location orientation: portrait -> landscape");
            store.saveLocation(false);
            store.setGoal(true);
            view.setLocations(store.getLocations());
            view.setSwitches(store.isDonation(), true);
        } else {
            store.saveLocation(true);
            store.setGoal(false);
            view.setLocations(store.getLocations());
            view.setSwitches(store.isDonation(), false);
        }
    }

    @Override
    public void openSettings() {
        super.openSettings();

    }

    @Override
    public void saveLocation() {
        // Locations are saved under the current goal flag.
        store.saveLocation(store.isGoal());
    }
}
