/*
 * Fetches feed labels and pages of feed videos from the portal service with Volley, turns the JSON
 * replies into VideoFeedItem and VideoFeed objects, and hands them to caller callbacks. loadLabels
 * and loadVideoPage parse on a background thread and post the result back through
 * ThreadUtils.runOnUiThread, while loadFirstVideoPage parses on the thread that delivers the
 * response. Parse failures are not reported as errors; onSuccess receives null instead, and only
 * failures Volley reports reach onError. Each request skips Volley's response cache. getBehavior
 * reads a separate open-mode setting from the data pipe.
 */
package com.dorvito.screen.recorder.main.videos.feed;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorvito.capturefree.recorder.base.volley.RequestQueues;
import com.dorvito.capturefree.recorder.base.volley.UrlBuilder;
import com.dorvito.screen.recorder.main.datapipe.DataPipeProvider;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoFeedManager {

    /**
     * Delivers only status-1 labels, sorted; onSuccess gets null if the array is empty or any kept
     * entry is malformed.
     */
    public static void loadLabels(final LabelListCallback callback) {
        String url = UrlBuilder.buildUrl(null, "portal/listAllLabels.do", null);
        JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(final JSONArray response) {
                // Parse off the main thread, then deliver the result on the main thread
                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        final ArrayList<VideoFeedItem> list = parseLabels(response);
                        if (callback != null) {
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(list);
                                }
                            });
                        }
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // Errors are passed straight through, without the background hop used for
                // successful replies.
                if (callback != null) {
                    callback.onError(error.getMessage());
                }
            }
        });
        // Caching is off, so each call fetches fresh data from the server.
        request.setShouldCache(false);
        RequestQueues.add(request);
    }

    private static ArrayList<VideoFeedItem> parseLabels(JSONArray array) {
        final int length = array.length();
        if (length > 0) {
            final ArrayList<VideoFeedItem> list = new ArrayList<>(length);
            try {
                for (int i = 0; i < length; i++) {
                    final JSONObject object = array.getJSONObject(i);
                    // Entries whose status is missing or not 1 are skipped, since optInt reads a
                    // missing status as 0.
                    int status = object.optInt("status");
                    if (status == 1) {
                        VideoFeedItem feedItem = new VideoFeedItem();
                        // id and name are required; a missing one throws JSONException and drops
                        // the whole list, not just that entry.
                        feedItem.id = object.getInt("id");
                        feedItem.name = object.getString("name");
                        // seq defaults to 1 when absent.
                        feedItem.seq = object.optInt("seq", 1);
                        feedItem.status = status;
                        feedItem.updateDate = object.optString("updateDate");
                        feedItem.createDate = object.optString("createDate");

                        list.add(feedItem);
                    }
                }
                // The order comes from VideoFeedItem's own Comparable implementation.
                Collections.sort(list);
                return list;
            } catch (JSONException e) {
                // malformed response: no labels
            }
        }
        // Null for an empty array or a malformed entry; an array with no status-1 entries gives an
        // empty list instead.
        return null;
    }

    /**
     * pageIndex counts from 1, as the fragment uses it; each reply also carries totalRows, so
     * callers can tell when every row is loaded.
     */
    public static void loadVideoPage(final int labelId, final int pageIndex, int pageSize, final VideoListCallback callback) {
        String url = UrlBuilder.buildUrl(null, "portal/listVideos.do", buildVideoParams(labelId, pageIndex, pageSize));
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                if (callback != null) {
                    // onStart fires before parsing, so a caller timing from its request measures
                    // the network round trip without parse time.
                    callback.onStart();
                }
                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<VideoFeed> videos = null;
                        int totalCount = 0;
                        try {
                            // getBoolean throws when success is absent, which skips the totalRows
                            // read and leaves totalCount at 0; a false success keeps the reported
                            // total but returns no rows.
                            boolean success = response.getBoolean("success");
                            totalCount = response.optInt("totalRows");
                            if (success) {
                                videos = parseVideos(response);
                            }

                        } catch (JSONException e) {}
                        // onSuccess is posted even when parsing failed, with a null list, so
                        // callers must treat null items as an empty result.
                        if (callback != null) {
                            final ArrayList<VideoFeed> list = videos;
                            final int data = totalCount;
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(list, data);
                                }
                            });
                        }
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onError(error.getMessage());
                }
            }
        });
        jsonRequest.setShouldCache(false);
        RequestQueues.add(jsonRequest);
    }

    private static ArrayList<VideoFeed> parseVideos(JSONObject response) {
        try {
            // A missing rows array throws and makes the whole page null.
            final JSONArray array = response.getJSONArray("rows");
            final int length = array.length();
            if (length > 0) {
                final ArrayList<VideoFeed> list = new ArrayList<>(length);
                for (int i = 0; i < length; i++) {
                    final JSONObject object = array.getJSONObject(i);
                    int status = object.optInt("status");
                    // Only status-1 rows are kept; others are skipped without notice.
                    if (status == 1) {
                        VideoFeed video = new VideoFeed();
                        // id, author, name, videoUrl and imgUrl are required, and a missing one
                        // drops the whole page; the optional fields fall back to 0 or an empty
                        // string.
                        video.id = object.getInt("id");
                        video.labelId = object.optInt("labelId");
                        video.author = object.getString("author");
                        video.name = object.getString("name");
                        video.videoUrl = object.getString("videoUrl");
                        video.imageUrl = object.getString("imgUrl");
                        video.sourceCreateDate = object.optString("sourceCreateDate");
                        video.updateDate = object.optString("updateDate");
                        video.createDate = object.optString("createDate");
                        video.status = status;
                        video.labelName = object.optString("labelName");
                        video.description = object.optString("description");
                        video.skipSecond = object.optInt("skipSecond");

                        list.add(video);
                    }
                }
                return list;
            }
        } catch (JSONException e) {
            // malformed response: no videos
        }
        // Null for an empty rows array or any malformed row; a page whose rows all have another
        // status gives an empty list.
        return null;
    }

    private static Map<String, String> buildVideoParams(int labelId, int pageIndex, int pageSize) {
        Map<String, String> params = new HashMap<>();
        // All three values travel as strings in the map passed to UrlBuilder.
        params.put("labelId", String.valueOf(labelId));
        params.put("pageNumber", String.valueOf(pageIndex));
        params.put("pageSize", String.valueOf(pageSize));
        return params;
    }

    public static int getBehavior(Context appContext) {
        // Reads one data-pipe entry; an empty value, invalid JSON or an object without a behavior
        // field all leave the result at 0.
        String data = DataPipeProvider.getInstance(appContext).getPipeId(13);
        Logger.log("VideoFeedManager", "data pipe:" + data);
        int behavior = 0;
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject dataObject = new JSONObject(data);
                behavior = dataObject.optInt("behavior", 0);
            } catch (JSONException e) {
                // invalid config: keep the default behavior
            }

        }
        return behavior;
    }

    public static void loadFirstVideoPage(final VideoListCallback callback) {
        // Label 0, page 1 and 20 rows, the same page size the fragment requests.
        String url = UrlBuilder.buildUrl(null, "portal/listVideos.do", buildVideoParams(0, 1, 20));
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                if (callback != null) {
                    callback.onStart();
                }
                // Unlike loadVideoPage, parsing runs here on the response delivery thread and
                // onSuccess is called directly, with no background or UI-thread hop.
                ArrayList<VideoFeed> videos = null;
                int totalCount = 0;
                try {
                    boolean success = response.getBoolean("success");
                    totalCount = response.optInt("totalRows");
                    if (success) {
                        videos = parseVideos(response);
                    }
                } catch (JSONException e) {}
                if (callback != null) {
                    callback.onSuccess(videos, totalCount);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onError(error.getMessage());
                }
            }
        });
        jsonRequest.setShouldCache(false);
        RequestQueues.add(jsonRequest);
    }

    /**
     * onSuccess may receive null; see parseLabels.
     */
    public interface LabelListCallback {
        void onSuccess(ArrayList<VideoFeedItem> items);
        void onError(String errMsg);
    }

    /**
     * A successful reply calls onStart and then onSuccess, and a failure calls only onError; items
     * in onSuccess may be null.
     */
    public interface VideoListCallback {
        void onStart();
        void onSuccess(ArrayList<VideoFeed> items, int totalCount);
        void onError(String errMsg);
    }
}
