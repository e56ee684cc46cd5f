/*
 * Callbacks that a screen implements to follow an ad video job. It gets loading indicator calls,
 * then download progress, then edit progress, and the job ends in success or failure.
 */
package com.dorvito.screen.recorder.main.advertisement.view;

/**
 * The screen that AdVideoEditPresenter reports to while it loads the ad materials and edits them
 * into a video.
 */
public interface AdView {
    void showLoading();

    void hideLoading();

    /** The ad materials start downloading. */
    void onLoadStart();

    void onDownloadProgress(int percent);

    /** The video edit with the ad materials starts. */
    void onEditStart();

    void onEditProgress(int percent);

    void onEditSuccess();

    void onEditFail();
}
