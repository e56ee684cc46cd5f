/*
 * Fetches one promotion page as JSON with Volley. requestPromotion builds the URL from a path
 * prefix, an endpoint and the lang and name query parameters, queues an uncached request on the
 * shared queue, and hands the parsed object or the error to a LoadCallback. A null callback drops
 * the result.
 */
package com.dorvito.screen.recorder.main.scene.promotion;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorvito.capturefree.recorder.base.volley.RequestQueues;
import com.dorvito.capturefree.recorder.base.volley.UrlBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PromotionApi {

    /**
     * The country argument is sent as the "lang" parameter.
     */
    public void requestPromotion(String country, String promotionName, final LoadCallback callback) {
        String url = UrlBuilder.buildUrl("/v2/", "portal/activityPages.do", buildParams(country, promotionName));

        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (callback != null) {
                    callback.onLoaded(jsonObject);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (callback != null) {
                    callback.onError();
                }
            }
        });

        // Caching is off, so each call fetches the page from the server again.
        request.setShouldCache(false);
        RequestQueues.add(request);
    }

    private static Map<String, String> buildParams(String country, String promotionName) {
        Map<String, String> params = new HashMap<>();
        params.put("lang", country);
        params.put("name", promotionName);
        return params;
    }

    /**
     * Volley calls either the response listener or the error listener for a request, so only one
     * of these methods runs per request.
     */
    interface LoadCallback {
        void onLoaded(JSONObject promotion);

        void onError();
    }
}
