/*
 * Presenter variant chosen when the builder's landscape flag is set. It passes every call to
 * LocationPresenter except onResume, which first persists the current locations and then asks the
 * view to reset.
 */
package com.dorvito.screen.recorder.main.live.platforms.youtube.activity.tools.layout;

public class LandscapePresenter extends LocationPresenter {
    LandscapePresenter(LocationStore store, LocationView view) {
        super(store, view);
    }

    @Override
    public boolean isNews() {
        return super.isNews();
    }

    @Override
    public void applyNews(boolean checked) {
        super.applyNews(checked);
    }

    @Override
    public void saveLocation() {
        super.saveLocation();
    }

    @Override
    public void openSettings() {
        super.openSettings();
    }

    @Override
    public void onResume() {
        saveLocation();
        view.resetView();
    }
}
