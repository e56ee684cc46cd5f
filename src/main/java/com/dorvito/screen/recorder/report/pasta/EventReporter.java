/*
 * Sends app analytics through a single b_2 service, which is taken from the application context
 * and held by a lazily created instance shared across the process. Most report methods hand the
 * service call and its debug log to ThreadUtils.execute, while reportInstallReferrer calls the
 * service directly on the caller's thread. The drec methods build a small JSON object with an "ac"
 * key plus an optional label or value, and send its string form under "drec_json_v1".
 */
package com.dorvito.screen.recorder.report.pasta;

import android.content.Context;
import android.text.TextUtils;

import com.dianxinos.dxservice.core.b_2;
import com.dorvito.screen.recorder.config.DebugConfig;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EventReporter {
    private static final String TAG = "a";

    private static EventReporter instance;
    /**
     * Set once in the constructor; every report method goes through it.
     */
    private b_2 service;

    private EventReporter(Context context) {
        // The application context is used, so the instance does not keep whatever context the
        // first caller passed in.
        this.service = b_2.a(context.getApplicationContext());
        this.service.a(0);
    }

    public static EventReporter getInstance(Context context) {
        // The null check and creation share one lock on the class, so concurrent first calls build
        // only one instance; every call still takes the lock, and the context passed on later
        // calls is ignored.
        synchronized (EventReporter.class) {
            if (instance == null) {
                instance = new EventReporter(context);
            }
        }
        return instance;
    }

    public void reportAlive() {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                service.b();

                Logger.debug(TAG, "report RecordMaster alive()");
            }
        });
    }

    public void reportStart() {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                service.a();

                Logger.debug(TAG, "report RecordMaster start()");
            }
        });
    }

    public void reportSign(final String sign) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // The sign string is sent under the fixed key "sign" together with the number 1.
                service.a("sign", sign, 1);

                Logger.debug(TAG, "report sign" + sign);
            }
        });
    }

    public void reportEvent(final String key, final JSONObject json) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                service.a(key, 0, json);

                Logger.debug(TAG, "report event, key: " + key + ", data: " + String.valueOf(json));
            }
        });
    }

    @Deprecated
    public void reportEventText(final String key, final String json) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                service.a(key, 0, json);

                Logger.debug(TAG, "report event, key: " + key + ", json: " + json);
            }
        });
    }

    // 上传归因数据
    public void reportInstallReferrer(Context context, String referrer) {
        // The payload carries the raw referrer under "r" and the current wall-clock milliseconds
        // under "r_t"; a JSONException skips the service call entirely, because the call sits
        // inside the same try block.
        JSONObject json = new JSONObject();
        try {
            json.put("r", referrer);
            json.put("r_t", System.currentTimeMillis());
            service.a("install_referrer", 0, 0, 4, json);
        } catch (JSONException e) {
            if (DebugConfig.DEBUG)
                e.printStackTrace();
        }
    }

    @Deprecated
    public void reportDrecEvent(final String key, final String label) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                // A null or empty label sends the key alone under "drec_v1"; otherwise the key and
                // label go as JSON under "drec_json_v1".
                if (TextUtils.isEmpty(label)) {
                    service.a("drec_v1", key, 1);
                } else {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("ac", toAction(key));
                        json.put("label", label);

                        Logger.debug(TAG, "report event, key: drec_json_v1, json: " + json.toString());
                    } catch (JSONException e) {
                    }
                    // A JSONException above is ignored, so the object is still sent with whatever
                    // fields were added before the failure.
                    service.a("drec_json_v1", 0, json.toString());
                }
            }
        });
    }

    /**
     * @param key   action
     * @param label 需要统计的数据内容
     */
    public void reportDrecJsonEvent(final String key, final String label) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("ac", toAction(key));
                    json.put("label", label);

                    Logger.debug(TAG, "report event, key: drec_json_v1, json: " + json.toString());
                } catch (JSONException e) {
                }
                service.a("drec_json_v1", 0, json.toString());
            }
        });
    }

    /**
     * 上传有数值的事件
     *
     * @param key   action
     * @param label 需要统计的数据内容
     * @param value 数值
     */
    public void reportDrecValueEvent(final String key, final String label, final long value) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("ac", toAction(key));
                    json.put("value", value);
                    // The label is added only when non-empty, so a call like ("share", null, 3)
                    // sends {"ac":"share","value":3}.
                    if (!TextUtils.isEmpty(label)) {
                        json.put("label", label);
                    }

                    Logger.debug(TAG, "report event, key: drec_json_v1, json: " + json.toString());
                } catch (JSONException e) {
                }
                service.a("drec_json_v1", 0, json.toString());
            }
        });
    }

    private String toAction(String key) {
        // Returns the key unchanged, so the "ac" field always equals the caller's key.
        return key;
    }

}
