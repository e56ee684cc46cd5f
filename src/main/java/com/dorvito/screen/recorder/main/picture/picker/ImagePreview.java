/*
 * Collects preview options into a Bundle through chained setters, then builds an intent for
 * MediaPreviewActivity and starts it from an activity, a fragment or a plain context. Every start
 * variant goes through buildIntent, which copies the bundle onto the one intent the builder owns,
 * so set all options before calling start. The path list is not put in the bundle: it goes into
 * PathListStore under a generated key, and only that key is sent.
 */
package com.dorvito.screen.recorder.main.picture.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dorvito.screen.recorder.main.picture.picker.adapter.PathListStore;

import java.util.ArrayList;

public class ImagePreview {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Bundle extras;
        private Intent intent;

        public Builder() {
            this.extras = new Bundle();
            this.intent = new Intent();
        }

        public void start(Activity activity, int requestCode) {
            activity.startActivityForResult(buildIntent(activity), requestCode);
        }

        public void start(Context context, Fragment fragment, int requestCode) {
            fragment.startActivityForResult(buildIntent(context), requestCode);
        }

        /**
         * Uses request code 666, the same default that start(Activity) passes on.
         */
        public void start(Context context, Fragment fragment) {
            fragment.startActivityForResult(buildIntent(context), 666);
        }

        public void start(Activity activity) {
            start(activity, 666);
        }

        public void start(Context context) {
            // Starts without expecting a result and adds a flag that no other start variant adds.
            Intent intent = buildIntent(context);
            intent.addFlags(268435456);
            context.startActivity(intent);
        }

        /**
         * Reuses the same Intent on every call, so extras from an earlier build stay on it;
         * putExtras merges the current bundle on top of them.
         */
        public Intent buildIntent(Context context) {
            this.intent.setClass(context, MediaPreviewActivity.class);
            this.intent.putExtras(this.extras);
            return this.intent;
        }

        public Builder setPathList(ArrayList<String> pathList) {
            // The list itself is kept in memory; only its lookup key travels in the intent
            String key = String.valueOf(System.currentTimeMillis());

            extras.putString("preview_path_list_key", key);
            PathListStore.putPathList(key, pathList);
            return this;
        }

        public Builder setCurrentItem(int currentItem) {
            this.extras.putInt("current_item", currentItem);
            return this;
        }

        public Builder setFrom(String from) {
            this.extras.putString("from", from);
            return this;
        }

        public Builder setMode(int mode) {
            this.extras.putInt("mode", mode);
            return this;
        }

        public Builder setSelectedPaths(ArrayList<String> paths) {
            this.extras.putStringArrayList("paths", paths);
            return this;
        }

        public Builder setMaxCount(int maxCount) {
            this.extras.putInt("maxCount", maxCount);
            return this;
        }
    }
}
