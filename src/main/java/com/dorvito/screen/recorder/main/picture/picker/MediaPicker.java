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

    public static MediaPickerBuilder newBuilder() {
        return new MediaPickerBuilder();
    }

    public static class MediaPickerBuilder {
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
         * @return MediaPickerBuilder instance
         */
        public MediaPickerBuilder setMaxCount(int maxCount) {
            extras.putInt("MAX_COUNT", maxCount);
            return this;
        }

        /**
         * Whether to display GIF images.
         *
         * @param isShow Pass true to display GIF images
         * @return MediaPickerBuilder instance
         */
        public MediaPickerBuilder setShowGif(boolean isShow) {
            extras.putBoolean("SHOW_GIF", isShow);
            return this;
        }

        /**
         * Sets the SHOW_CAMERA extra.
         *
         * @param isShow flag value
         * @return MediaPickerBuilder instance
         */
        public MediaPickerBuilder setShowCamera(boolean isShow) {
            extras.putBoolean("SHOW_CAMERA", isShow);
            return this;
        }

        /**
         * Original data set.
         *
         * @param originData Original data set.
         * @return MediaPickerBuilder instance
         */
        public MediaPickerBuilder setOriginalMedias(ArrayList<? extends MediaItem> originData) {
            // Items travel as a parcelable list in the intent extras.
            extras.putParcelableArrayList("ORIGINAL_MEDIAS", originData);
            return this;
        }

        /**
         * Whether to turn on preview.
         *
         * @param isPreview Pass true to turn on preview.
         * @return MediaPickerBuilder instance
         */
        public MediaPickerBuilder setPreviewEnabled(boolean isPreview) {
            extras.putBoolean("PREVIEW_ENABLED", isPreview);
            return this;
        }

        /**
         * Media data type.
         *
         * @param type Media data type
         * @return MediaPickerBuilder instance
         */
        public MediaPickerBuilder setDataType(int type) {
            extras.putInt("DATA_TYPE", type);
            return this;
        }

        /**
         * The text of the complete button.
         *
         * @param textResId text
         * @return MediaPickerBuilder instance
         */
        public MediaPickerBuilder setDoneText(int textResId) {
            extras.putInt("DONE_TEXT", textResId);
            return this;
        }

        /**
         * Sets the MAX_RESTRICT extra.
         *
         * @param isRestrict flag value
         * @return MediaPickerBuilder instance
         */
        public MediaPickerBuilder setMaxRestrict(boolean isRestrict) {
            extras.putBoolean("MAX_RESTRICT", isRestrict);
            return this;
        }

        /**
         * The text of the toolbar.
         *
         * @param toolbarTitle text
         * @return MediaPickerBuilder instance
         */
        public MediaPickerBuilder setToolbarTitle(String toolbarTitle) {
            extras.putString("TOOL_BAR_STRING", toolbarTitle);
            return this;
        }

        /**
         * Sets the selection listener of {@link MediaPickerActivity}.
         *
         * @param listener Item select listener.
         * @return MediaPickerBuilder instance
         */
        public MediaPickerBuilder setItemCallback(MediaPickerActivity.SelectionListener listener) {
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
         * @return MediaPickerBuilder instance
         */
        public MediaPickerBuilder setPreviewCallback(MediaPickerActivity.SingleSelectListener singleSelectListener) {
            // Stored statically like the selection listener, so it also outlives this builder.
            MediaPickerActivity.setSingleSelectListener(singleSelectListener);
            return this;
        }
    }
}
