package com.dorvito.screen.recorder.main.live.platforms.facebook;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.base.api.BaseUrls;

import com.dorvito.screen.recorder.main.live.common.analytics.poll.ChatMessage;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbErrorHandler;
import com.dorvito.screen.recorder.main.live.platforms.facebook.model.FacebookPage;
import com.dorvito.screen.recorder.main.live.platforms.facebook.model.FacebookProfile;
import com.dorvito.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.dorvito.screen.recorder.main.live.platforms.facebook.request.PendingRequest;
import com.facebook.AccessToken;

import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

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

    /**
     * Asks the Graph API for the live video's permalink and hands back the full watch url.
     */
    public static PendingRequest wrapUrlCallback(String graphPath, final UrlCallback callback) {
        return graph("GET", graphPath, null, "permalink_url", new GraphCallback() {
            @Override
            public void onResult(JSONObject result) {
                String permalink = result.optString("permalink_url");
                if (TextUtils.isEmpty(permalink)) {
                    callback.onDone();
                } else {
                    callback.onUrl(BaseUrls.FACEBOOK + permalink);
                }
            }

            @Override
            public void onError(int code, String message) {
                callback.onFinish();
            }
        });
    }

    /**
     * Creates an unpublished live video on the target (/me, a page or a group) and hands back its
     * id, the RTMP server and the stream key. A rejected token reaches errors as onDone, missing
     * live permission as error code 2, a network failure as onCancel.
     */
    public static PendingRequest createLiveVideo(String graphPath, String title, String privacy,
                                                 final TripleResultCallback callback, final FbErrorHandler.FbCallback errors) {
        FormBody.Builder form = new FormBody.Builder().add("status", "UNPUBLISHED");
        if (!TextUtils.isEmpty(title)) {
            form.add("title", title);
        }
        if (!TextUtils.isEmpty(privacy)) {
            form.add("privacy", "{\"value\":\"" + privacy + "\"}");
        }
        return graph("POST", graphPath + "/live_videos", form, null, new GraphCallback() {
            @Override
            public void onResult(JSONObject result) {
                String streamUrl = result.optString("stream_url");
                int keyStart = streamUrl.lastIndexOf('/') + 1;
                if (keyStart <= 0) {
                    errors.onException(new Exception("no stream url"));
                    return;
                }
                callback.onTripleResult(result.optString("id"), streamUrl.substring(0, keyStart), streamUrl.substring(keyStart));
            }

            @Override
            public void onError(int code, String message) {
                reportGraphError(code, message, errors);
            }
        });
    }

    /**
     * Publishes a created live video (status LIVE_NOW), so viewers see it once the stream arrives.
     */
    public static PendingRequest startLiveVideo(String liveId, final ActionCallback callback, final FbErrorHandler.FbCallback errors) {
        return graph("POST", liveId, new FormBody.Builder().add("status", "LIVE_NOW"), null, new GraphCallback() {
            @Override
            public void onResult(JSONObject result) {
                callback.onAction();
            }

            @Override
            public void onError(int code, String message) {
                reportGraphError(code, message, errors);
            }
        });
    }

    /** Graph error 190 is a token that is no longer valid; 10 and the 200 range are permissions. */
    private static void reportGraphError(int code, String message, FbErrorHandler.FbCallback errors) {
        if (code == 190) {
            errors.onDone();
        } else if (code == 10 || (code >= 200 && code < 300)) {
            errors.onErrorCode(2);
        } else if (code < 0) {
            errors.onCancel();
        } else {
            errors.onException(new Exception(message));
        }
    }

    private interface GraphCallback {
        void onResult(JSONObject result);

        /** code is the Graph error code, or -1 when the request did not complete. */
        void onError(int code, String message);
    }

    private static final OkHttpClient GRAPH_CLIENT = new OkHttpClient();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * One Graph API call with the signed-in user's token; the answer is delivered on the main thread.
     * The returned handle cancels it.
     */
    private static PendingRequest graph(String method, String path, FormBody.Builder form, String fields,
                                        final GraphCallback callback) {
        HttpUrl.Builder url = HttpUrl.get(BaseUrls.FACEBOOK_GRAPH).newBuilder()
                .addPathSegments(path.startsWith("/") ? path.substring(1) : path);
        url.addQueryParameter("access_token", getAccessToken());
        if (fields != null) {
            url.addQueryParameter("fields", fields);
        }
        Request.Builder request = new Request.Builder().url(url.build());
        if ("POST".equals(method)) {
            request.post(form.build());
        }
        final Call call = GRAPH_CLIENT.newCall(request.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                MAIN.post(() -> callback.onError(-1, e.getMessage()));
            }

            @Override
            public void onResponse(Call c, Response response) throws IOException {
                String body = response.body() == null ? "" : response.body().string();
                MAIN.post(() -> {
                    try {
                        JSONObject json = new JSONObject(body);
                        JSONObject error = json.optJSONObject("error");
                        if (error != null) {
                            callback.onError(error.optInt("code"), error.optString("message"));
                        } else {
                            callback.onResult(json);
                        }
                    } catch (Exception e) {
                        callback.onError(0, "bad response: " + body);
                    }
                });
            }
        });
        return new PendingRequest() {
            @Override
            public void cancel() {
                call.cancel();
            }
        };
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
