package com.dorvito.screen.recorder.main.live.platforms.facebook;

import android.text.TextUtils;

import com.dorvito.screen.recorder.main.live.common.analytics.poll.ChatMessage;
import com.dorvito.screen.recorder.main.live.platforms.facebook.model.FacebookPage;
import com.dorvito.screen.recorder.main.live.platforms.facebook.model.FacebookProfile;
import com.dorvito.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.dorvito.screen.recorder.main.live.platforms.facebook.request.PendingRequest;
import com.facebook.AccessToken;

import java.util.List;

public class FacebookUtils {
    private static final String[] PROFILE_FIELDS = {
            "access_token",
            "name",
            "id",
            "picture"
    };
    private static final String[] ALBUM_FIELDS = {
            "name",
            "id",
            "picture",
            "privacy"
    };

    // Returns the text between "videos/" and the last character of the URL.
    public static String extractVideoId(String videoUrl) {
        // A null or empty URL gives null.
        if (TextUtils.isEmpty(videoUrl)) {
            return null;
        }
        int startPosition;
        int endPosition;
        // Only the first "videos/" counts.
        startPosition = videoUrl.indexOf("videos/");
        if (startPosition != -1) {
            startPosition += "videos/".length();
            // The last character is always dropped, slash or not. "a/videos/123/" gives "123", and
            // "a/videos/123" gives "12".
            endPosition = videoUrl.length() - 1;
            // With nothing left between the two bounds the result is null. "videos/1" has start 7
            // and end 7.
            if (startPosition < endPosition) {
                return videoUrl.substring(startPosition, endPosition);
            }
        }
        return null;
    }

    /**
     * Null or no fields gives "". Otherwise comma separated with no spaces: {"name", "id"} gives
     * "name,id".
     */
    private static String joinFields(String... fields) {
        if (fields == null || fields.length == 0) {
            return "";
        } else {
            StringBuilder builder = new StringBuilder();
            for (int ii = 0; ii < fields.length; ++ii) {
                if (ii > 0) {
                    builder.append(",");
                }
                builder.append(fields[ii]);
            }
            return builder.toString();
        }
    }


    /**
     * Only cancels the request. A null request does nothing.
     */
    public static void runCallback(final PendingRequest request) {
        if (request != null) {
            request.cancel();
        }
    }

    public static int parseErrorCode(String response) {
        return 0;
    }

    public static SearchResult parseResult(String result, String queryId) {
        return null;
    }

    public static PendingRequest wrapItemListCallback(final ItemListCallback callback) {
        return null;
    }

    public static PendingRequest wrapAuthCallback(String accessToken, final AuthCallback callback) {
        return null;
    }


    public static PendingRequest wrapVideoListCallback(final String videoId, final VideoListCallback callback) {
        return null;
    }

    public static PendingRequest wrapStringCallback(final String path, final StringCallback callback) {
        return null;
    }

    public static PendingRequest wrapUrlCallback(String graphPath, final UrlCallback callback) {
        return null;
    }

    public static PendingRequest wrapVideoCallback(final String videoId, final VideoCallback callback) {
        return null;
    }

    public static PendingRequest wrapItemCallback(final String albumId, final ItemCallback callback) {
        return null;
    }

    public static PendingRequest wrapIdCallback(final String path, final IdCallback callback) {
        return null;
    }

    public static String getAccessToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token == null ? null : token.getToken();
    }

    public static void dispatchEvent(FacebookLiveSession event) {
    }

    public static String getCurrentUserId() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token == null ? null : token.getUserId();
    }

    /**
     * Plain holder with public mutable fields. Nothing is filled in here.
     */
    public static class SearchResult {
        public int code;
        public String message;
        public List<ChatMessage> results;
    }

    // 回调接口定义
    public interface FinishCallback {
        void onFinish();
    }

    public interface DoneCallback {
        void onDone();
    }

    public interface CancelCallback {
        void onCancel();
    }

    /**
     * Result callbacks extend FinishCallback and DoneCallback, so implementers must also supply
     * onFinish and onDone.
     */
    public interface IdCallback extends FinishCallback, DoneCallback {
        void onId(String id);
    }

    public interface ItemCallback extends FinishCallback, DoneCallback {
        void onItem(FacebookPage item);
    }

    public interface ItemListCallback extends FinishCallback, DoneCallback {
        void onItemList(List<FacebookPage> items);
    }

    public interface VideoCallback extends FinishCallback, DoneCallback {
        void onVideo(FacebookProfile videoData);
    }

    public interface VideoListCallback extends FinishCallback, DoneCallback {
        void onVideoList(List<FacebookProfile> videoDataList);
    }

    /**
     * The only callback that also requires onCancel.
     */
    public interface AuthCallback extends FinishCallback, CancelCallback, DoneCallback {
        void onAuthResult(boolean success, String graphUser);
    }

    public interface StringCallback extends FinishCallback, DoneCallback {
        void onString(String result);
    }

    public interface UrlCallback extends FinishCallback, DoneCallback {
        void onUrl(String result);
    }

    /**
     * Requires onFinish but not onDone, unlike the result callbacks.
     */
    public interface ActionCallback extends FinishCallback {
        void onAction();
    }

    public interface TripleResultCallback extends FinishCallback {
        void onTripleResult(String result, String value1, String value2);
    }
}
