package com.dorvito.screen.recorder.main.scene.promotion;

import com.a.a.a.l;
import com.a.a.p;
import com.a.a.u;
import com.dorvito.capturefree.recorder.base.volley.RequestQueues;
import com.dorvito.capturefree.recorder.base.volley.UrlBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fetches one promotion page as a JSON object.
 */
public class PromotionApi {

    /**
     * country is sent as the "lang" parameter. With a null callback the result of either outcome
     * is dropped.
     */
    public void requestPromotion(String country, String promotionName, final LoadCallback callback) {
        String url = UrlBuilder.buildUrl("/v2/", "portal/activityPages.do", buildParams(country, promotionName));

        l request = new l(url, null, new p.b_2<JSONObject>() {
            @Override
            public void a(JSONObject jsonObject) {
                if (callback != null) {
                    callback.onLoaded(jsonObject);
                }
            }
        }, new p.a_2() {
            @Override
            public void a(u volleyError) {
                if (callback != null) {
                    callback.onError();
                }
            }
        });

        request.a(false);
        RequestQueues.add(request);
    }

    /**
     * For example, country "en" and name "spring" give {lang=en, name=spring}.
     */
    private static Map<String, String> buildParams(String country, String promotionName) {
        Map<String, String> params = new HashMap<>();
        params.put("lang", country);
        params.put("name", promotionName);
        return params;
    }

    /**
     * onLoaded receives the raw response object. onError carries no detail.
     */
    interface LoadCallback {
        void onLoaded(JSONObject promotion);

        void onError();
    }
}
