package com.dorvito.screen.recorder.main.picture.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem;

import java.util.ArrayList;

/**
 * Entry point for launching MediaPickerActivity. Settings travel as intent extras, except the
 * listeners.
 */
public class MediaPicker {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private Bundle extras = new Bundle();
        private Intent intent = new Intent();

        /**
         * The request code is also stored as the REQUEST_CODE extra so the picker can read it.
         */
        public void start(Activity activity, int requestCode) {
            extras.putInt("REQUEST_CODE", requestCode);
            Intent intent = buildIntent(activity);
            activity.startActivityForResult(intent, requestCode);
        }

        public void start(Context context, Fragment fragment, int requestCode) {
            extras.putInt("REQUEST_CODE", requestCode);
            Intent intent = buildIntent(context);
            fragment.startActivityForResult(intent, requestCode);
        }

        /**
         * Uses request code 233 and, unlike the other start variants, puts no REQUEST_CODE extra.
         */
        public void start(Context context, Fragment fragment) {
            Intent intent = buildIntent(context);
            fragment.startActivityForResult(intent, 233);
        }

        public void start(Activity activity) {
            start(activity, 233);
        }

        /**
         * Returns the same Intent instance on every call and merges the current extras into it
         * each time.
         */
        public Intent buildIntent(Context context) {
            intent.setClass(context, MediaPickerActivity.class);
            intent.putExtras(extras);
            return intent;
        }

        /**
         * Set the maximum selection count.
         *
         * @param maxCount Maximum selection count.
         * @return Builder instance
         */
        public Builder setMaxCount(int maxCount) {
            extras.putInt("MAX_COUNT", maxCount);
            return this;
        }

        /**
         * Whether to display GIF images.
         *
         * @param isShow Pass true to display GIF images
         * @return Builder instance
         */
        public Builder setShowGif(boolean isShow) {
            extras.putBoolean("SHOW_GIF", isShow);
            return this;
        }

        /**
         * Sets the SHOW_CAMERA extra.
         *
         * @param isShow flag value
         * @return Builder instance
         */
        public Builder setShowCamera(boolean isShow) {
            extras.putBoolean("SHOW_CAMERA", isShow);
            return this;
        }

        /**
         * Original data set.
         *
         * @param originData Original data set.
         * @return Builder instance
         */
        public Builder setOriginalMedias(ArrayList<? extends MediaItem> originData) {
            // Items travel as a parcelable list in the intent extras.
            extras.putParcelableArrayList("ORIGINAL_MEDIAS", originData);
            return this;
        }

        /**
         * Whether to turn on preview.
         *
         * @param isPreview Pass true to turn on preview.
         * @return Builder instance
         */
        public Builder setPreviewEnabled(boolean isPreview) {
            extras.putBoolean("PREVIEW_ENABLED", isPreview);
            return this;
        }

        /**
         * Media data type.
         *
         * @param type Media data type
         * @return Builder instance
         */
        public Builder setDataType(int type) {
            extras.putInt("DATA_TYPE", type);
            return this;
        }

        /**
         * The text of the complete button.
         *
         * @param textResId text
         * @return Builder instance
         */
        public Builder setDoneText(int textResId) {
            extras.putInt("DONE_TEXT", textResId);
            return this;
        }

        /**
         * Sets the MAX_RESTRICT extra.
         *
         * @param isRestrict flag value
         * @return Builder instance
         */
        public Builder setMaxRestrict(boolean isRestrict) {
            extras.putBoolean("MAX_RESTRICT", isRestrict);
            return this;
        }

        /**
         * The text of the toolbar.
         *
         * @param toolbarTitle text
         * @return Builder instance
         */
        public Builder setToolbarTitle(String toolbarTitle) {
            extras.putString("TOOL_BAR_STRING", toolbarTitle);
            return this;
        }

        /**
         * Sets the selection listener of {@link MediaPickerActivity}.
         *
         * @param listener Item select listener.
         * @return Builder instance
         */
        public Builder setItemCallback(MediaPickerActivity.SelectionListener listener) {
            // Stored statically on MediaPickerActivity rather than in the intent. It takes effect
            // immediately and applies to any picker started afterwards, even if start() is never
            // called.
            MediaPickerActivity.setSelectionListener(listener);
            return this;
        }

        /**
         * Sets the single select listener of {@link MediaPickerActivity}.
         *
         * @param singleSelectListener single select listener
         * @return Builder instance
         */
        public Builder setPreviewCallback(MediaPickerActivity.SingleSelectListener singleSelectListener) {
            // Stored statically like the selection listener, so it also outlives this builder.
            MediaPickerActivity.setSingleSelectListener(singleSelectListener);
            return this;
        }

        /*
         * The names other screens call for the settings above.
         */

        public Builder setMediaType(int type) {
            return setDataType(type);
        }

        /**
         * Only images (type 2) when videos are turned off.
         */
        public Builder setShowVideo(boolean show) {
            return show ? this : setDataType(2);
        }

        public Builder setSelectInterceptor(MediaPickerActivity.SingleSelectListener listener) {
            return setPreviewCallback(listener);
        }

        public Builder setOnItemCheckListener(MediaPickerActivity.SingleSelectListener listener) {
            return setPreviewCallback(listener);
        }

        /**
         * The toolbar title as a string resource, used when no title string is set.
         */
        public Builder setTitleRes(int titleRes) {
            extras.putInt("TOOL_BAR_RES", titleRes);
            return this;
        }

        /**
         * A single-pick picker returns at the first tap and has no done button.
         */
        public Builder setMultiSelect(boolean multiSelect) {
            return multiSelect ? this : setMaxCount(1);
        }

        public Builder setSingleMode(boolean singleMode) {
            return setMultiSelect(!singleMode);
        }

        /**
         * The caller's fewest items, carried as MIN_COUNT; in multi-select the done button needs
         * two items whatever it is.
         */
        public Builder setMinCount(int minCount) {
            extras.putInt("MIN_COUNT", minCount);
            return this;
        }

        /**
         * Whether video cells show their duration (they do by default).
         */
        public Builder setShowDuration(boolean show) {
            extras.putBoolean("SHOW_DURATION", show);
            return this;
        }
    }
}
