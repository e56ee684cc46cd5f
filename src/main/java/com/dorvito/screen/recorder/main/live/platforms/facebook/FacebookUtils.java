package com.dorvito.screen.recorder.main.live.platforms.facebook;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dorvito.capturefree.recorder.base.api.BaseUrls;

import com.dorvito.screen.recorder.main.live.common.analytics.poll.ChatMessage;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbErrorHandler;
import com.dorvito.screen.recorder.main.live.platforms.facebook.api.FbGraphResponse;
import com.dorvito.screen.recorder.main.live.platforms.facebook.model.FacebookJson;
import com.dorvito.screen.recorder.main.live.platforms.facebook.model.FacebookPage;
import com.dorvito.screen.recorder.main.live.platforms.facebook.model.FacebookProfile;
import com.dorvito.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.dorvito.screen.recorder.main.live.platforms.facebook.request.PendingRequest;
import com.facebook.AccessToken;

import org.json.JSONException;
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

    /**
     * The live video's viewer count now (response is the live video's id); 0 when the lookup
     * fails. It blocks: the viewer poll calls it on its own thread.
     */
    public static int parseErrorCode(String response) {
        return graphNow(response, "fields", "live_views").getLiveViews();
    }

    /**
     * One page of the live video's comments (result is its id) after the cursor queryId, null for
     * the first page; the answer's message is the next cursor. It blocks: the chat poll calls it
     * on its own thread.
     */
    public static SearchResult parseResult(String result, String queryId) {
        return graphNow(result + "/comments", "fields", "from,message", "after", queryId).parseCommentPage();
    }

    /**
     * The pages the user manages, each with its own access token, as live targets.
     */
    public static PendingRequest wrapItemListCallback(final ItemListCallback callback) {
        return graph("me/accounts", null, new Lookup(callback) {
            @Override
            void onResult(FbGraphResponse result) {
                callback.onItemList(result.getPages());
            }
        }, "fields", joinFields(PROFILE_FIELDS));
    }

    /**
     * Whether the user may go live in a group (accessToken is the group's id): only in a group the
     * user manages. A network failure reaches onCancel.
     */
    public static PendingRequest wrapAuthCallback(String accessToken, final AuthCallback callback) {
        final String groupId = accessToken;
        return graph("me/groups", null, new Lookup(callback) {
            @Override
            void onResult(FbGraphResponse result) {
                boolean managed = false;
                for (FacebookProfile group : result.getGroups()) {
                    managed |= TextUtils.equals(groupId, group.profileId);
                }
                callback.onAuthResult(managed, groupId);
            }

            @Override
            void onError(int code, String message) {
                if (code < 0) {
                    callback.onCancel();
                } else {
                    super.onError(code, message);
                }
            }
        }, "fields", "id");
    }

    /**
     * The groups whose name holds the keyword typed in the group search (videoId).
     */
    public static PendingRequest wrapVideoListCallback(final String videoId, final VideoListCallback callback) {
        return graph("search", null, new Lookup(callback) {
            @Override
            void onResult(FbGraphResponse result) {
                callback.onVideoList(result.getGroups());
            }
        }, "type", "group", "q", videoId, "fields", joinFields(ALBUM_FIELDS));
    }

    /**
     * The thumbnail url of the video a live is recorded to (path is the video's id).
     */
    public static PendingRequest wrapStringCallback(final String path, final StringCallback callback) {
        return graph(path, null, new Lookup(callback) {
            @Override
            void onResult(FbGraphResponse result) {
                String picture = result.getPictureUrl();
                if (TextUtils.isEmpty(picture)) {
                    callback.onDone();
                } else {
                    callback.onString(picture);
                }
            }
        }, "fields", "picture");
    }

    /**
     * Asks the Graph API for the live video's permalink and hands back the full watch url.
     */
    public static PendingRequest wrapUrlCallback(String graphPath, final UrlCallback callback) {
        return graph(graphPath, null, new Lookup(callback) {
            @Override
            void onResult(FbGraphResponse result) {
                String permalink = result.getPermalinkUrl();
                if (TextUtils.isEmpty(permalink)) {
                    callback.onDone();
                } else {
                    callback.onUrl(BaseUrls.FACEBOOK + permalink);
                }
            }
        }, "fields", "permalink_url");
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
            form.add("privacy", FacebookJson.wrapValue(privacy));
        }
        return graph(graphPath + "/live_videos", form, new GraphCallback() {
            @Override
            void onResult(FbGraphResponse result) {
                if (TextUtils.isEmpty(result.getStreamKey())) {
                    errors.onException(new Exception("no stream url"));
                } else {
                    callback.onTripleResult(result.getId(), result.getStreamBaseUrl(), result.getStreamKey());
                }
            }

            @Override
            void onError(int code, String message) {
                reportGraphError(code, message, errors);
            }
        });
    }

    /**
     * Publishes a created live video (status LIVE_NOW), so viewers see it once the stream arrives.
     */
    public static PendingRequest startLiveVideo(String liveId, final ActionCallback callback, final FbErrorHandler.FbCallback errors) {
        return graph(liveId, new FormBody.Builder().add("status", "LIVE_NOW"), new GraphCallback() {
            @Override
            void onResult(FbGraphResponse result) {
                callback.onAction();
            }

            @Override
            void onError(int code, String message) {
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

    private abstract static class GraphCallback {
        abstract void onResult(FbGraphResponse result);

        /** code is the Graph error code, or -1 when the request did not complete. */
        void onError(int code, String message) {
        }
    }

    /**
     * For the result callbacks: a token that is no longer valid (Graph error 190) reaches onFinish,
     * any other failure onDone.
     */
    private abstract static class Lookup extends GraphCallback {
        private final FinishCallback finish;
        private final DoneCallback done;

        <T extends FinishCallback & DoneCallback> Lookup(T callback) {
            finish = callback;
            done = callback;
        }

        @Override
        void onError(int code, String message) {
            if (code == 190) {
                finish.onFinish();
            } else {
                done.onDone();
            }
        }
    }

    private static final OkHttpClient GRAPH_CLIENT = new OkHttpClient();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * One Graph API call with the signed-in user's token: a POST of the form when one is given,
     * else a GET. params are name, value pairs for the query; a null value is left out.
     */
    private static Call graphCall(String path, FormBody.Builder form, String... params) {
        HttpUrl.Builder url = HttpUrl.get(BaseUrls.FACEBOOK_GRAPH).newBuilder()
                .addPathSegments(path.startsWith("/") ? path.substring(1) : path)
                .addQueryParameter("access_token", getAccessToken());
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] != null) {
                url.addQueryParameter(params[i], params[i + 1]);
            }
        }
        Request.Builder request = new Request.Builder().url(url.build());
        if (form != null) {
            request.post(form.build());
        }
        return GRAPH_CLIENT.newCall(request.build());
    }

    /**
     * Sends the call and delivers its answer on the main thread, unless the returned handle has
     * cancelled it by then.
     */
    private static PendingRequest graph(String path, FormBody.Builder form, final GraphCallback callback, String... params) {
        final Call call = graphCall(path, form, params);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                MAIN.post(() -> {
                    if (!call.isCanceled()) {
                        callback.onError(-1, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call c, Response response) throws IOException {
                String body;
                try {
                    body = response.body() == null ? "" : response.body().string();
                } catch (IOException e) {
                    onFailure(c, e);
                    return;
                }
                MAIN.post(() -> {
                    if (call.isCanceled()) {
                        return;
                    }
                    JSONObject json;
                    try {
                        json = new JSONObject(body);
                    } catch (JSONException e) {
                        callback.onError(0, "bad response: " + body);
                        return;
                    }
                    JSONObject error = json.optJSONObject("error");
                    if (error != null) {
                        callback.onError(error.optInt("code"), error.optString("message"));
                    } else {
                        callback.onResult(new FbGraphResponse(json));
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

    /**
     * Sends the call and waits for its answer (for callers on a worker thread); a failed call
     * gives an empty answer.
     */
    private static FbGraphResponse graphNow(String path, String... params) {
        try (Response response = graphCall(path, null, params).execute()) {
            JSONObject json = new JSONObject(response.body().string());
            return new FbGraphResponse(json.has("error") ? null : json);
        } catch (IOException | JSONException e) {
            return new FbGraphResponse(null);
        }
    }

    /**
     * A group's picture (videoId is the group's id), for a group row that has none yet.
     */
    public static PendingRequest wrapVideoCallback(final String videoId, final VideoCallback callback) {
        return graph(videoId, null, new Lookup(callback) {
            @Override
            void onResult(FbGraphResponse result) {
                callback.onVideo(result.getGroupInfo());
            }
        }, "fields", "picture");
    }

    /**
     * A page's picture (albumId is the page's id), for a page row that has none yet.
     */
    public static PendingRequest wrapItemCallback(final String albumId, final ItemCallback callback) {
        return graph(albumId, null, new Lookup(callback) {
            @Override
            void onResult(FbGraphResponse result) {
                callback.onItem(result.getPageInfo());
            }
        }, "fields", "picture");
    }

    /**
     * The id of the video a live video is recorded to (path is the live video's id).
     */
    public static PendingRequest wrapIdCallback(final String path, final IdCallback callback) {
        return graph(path, null, new Lookup(callback) {
            @Override
            void onResult(FbGraphResponse result) {
                String id = result.getVideoId();
                if (TextUtils.isEmpty(id)) {
                    callback.onDone();
                } else {
                    callback.onId(id);
                }
            }
        }, "fields", "video");
    }

    public static String getAccessToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token == null ? null : token.getToken();
    }

    /**
     * Ends the session's live video on Facebook once its stream stops (it stays on as a video), so
     * the next start creates a new one.
     */
    public static void dispatchEvent(FacebookLiveSession event) {
        if (event != null && !TextUtils.isEmpty(event.getLiveId())) {
            graph(event.getLiveId(), new FormBody.Builder().add("end_live_video", "true"), new GraphCallback() {
                @Override
                void onResult(FbGraphResponse result) {
                }
            });
            event.setLiveId(null);
        }
    }

    public static String getCurrentUserId() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token == null ? null : token.getUserId();
    }

    /**
     * The signed-in user's name. It blocks: callers run it off the main thread.
     */
    public static String getUserName() {
        return graphNow("me", "fields", "name").getName();
    }

    /**
     * The url of the signed-in user's profile picture. It blocks like getUserName.
     */
    public static String getUserAvatarUrl() {
        return graphNow("me/picture", "redirect", "false").getDataUrl();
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
        void onTripleResult(String liveVideoId, String streamBaseUrl, String streamKey);
    }
}
