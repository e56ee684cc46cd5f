/*
 * Decides whether this device appears in a JSON list and stores the answer as the in-meeting
 * record notify prompt preference. The list comes either as a given string or from data pipe 15,
 * and matching runs on a worker thread. Each entry gives a brand and, optionally, a version or a
 * list of models, which are compared with the device's lower-cased brand, model and SDK level. The
 * first entry that matches stores true and stops the scan. Empty data, a blank device brand,
 * malformed JSON or no match all store false.
 */
package com.dorvito.screen.recorder.main.recorder.permission;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.datapipe.DataPipeProvider;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMatcher {

    private static boolean matched = false;

    private static final String TAG_NAME = "pngd";

    /**
     * Device values filled by loadDeviceInfo, trimmed and lower-cased; when the brand is blank,
     * model stays null and sdkVersion stays 0.
     */
    private String brand;
    private int sdkVersion;
    private String model;

    /**
     * Returns early on a blank brand, before model and SDK are read, and matchRemoteConfig treats
     * that as no match. A read that throws IllegalArgumentException leaves its field as it was.
     */
    private void loadDeviceInfo() {
        try {
            brand = Build.BRAND;
        } catch (IllegalArgumentException e) {
        }

        if (brand == null || brand.trim().length() <= 0) {
            return;
        }

        brand = brand.trim().toLowerCase();

        try {
            model = Build.MODEL;
            sdkVersion = Build.VERSION.SDK_INT;
        } catch (IllegalArgumentException e) {
        }

        if (model != null) {
            model = model.trim().toLowerCase();
        }
    }

    /**
     * Matches against JSON supplied by the caller; the result is only written to the preference
     * and is never returned.
     */
    public void matchAsync(final String json) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                matchRemoteConfig(json);
            }
        });
    }

    /**
     * Same as above, but the JSON is read from data pipe 15 on the worker thread as well.
     */
    public void matchAsync(final Context context) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                String json =
                        DataPipeProvider.getInstance(context).getPipeId(15);
                matchRemoteConfig(json);
            }
        });
    }

    private void matchRemoteConfig(String data) {
        if (!TextUtils.isEmpty(data)) {
            loadDeviceInfo();
            if (brand == null || brand.trim().length() <= 0) {
                setMatched(false);
                return;
            }
            Logger.debug(TAG_NAME, "mobile info:" + brand + " " + model + " " + sdkVersion);
            try {
                // Expected shape: an array of objects with brand, an optional version_outer and an
                // optional model_list.
                JSONArray array = new JSONArray(data);
                int length = array.length();
                Logger.debug(TAG_NAME, "mobiles length:" + length);

                if (length > 0) {
                    String brand;
                    for (int i = 0; i < length; i++) {
                        JSONObject item = array.getJSONObject(i);
                        Logger.debug(TAG_NAME, "mobile[" + i + "]=" + item);
                        // getString throws when brand is missing, and the catch below then ends
                        // the whole scan with false instead of skipping that entry.
                        brand = item.getString("brand");
                        // optInt gives 0 for a missing key, so an entry without a version takes
                        // the brand-only or model-list branch.
                        int versionOuter = item.optInt("version_outer");

                        Logger.debug(TAG_NAME, "brand:" + brand + ", version:" + versionOuter);

                        if (brand == null || brand.trim().length() <= 0) {
                            Logger.debug(TAG_NAME, "brand is null !!!");
                            continue;
                        }
                        brand = brand.trim().toLowerCase();

                        // Example with a device whose brand is acme at SDK 28: {"brand":" ACME "}
                        // matches after trimming and lower-casing, while
                        // {"brand":"acme","version_outer":27} fails on the SDK and the scan goes
                        // on.
                        if (versionOuter <= 0) {
                            //1：匹配 brand
                            JSONArray modelJsonArray = item.optJSONArray("model_list");
                            Logger.debug(TAG_NAME, "modelJsonArray=" + modelJsonArray);
                            if (modelJsonArray != null && modelJsonArray.length() > 0) {
                                // matchModels has already stored true when it returns true;
                                // otherwise the loop moves on to the next entry.
                                if (matchModels(brand, modelJsonArray)) {
                                    return;
                                }
                            } else {
                                // Rule 0 ignores the version argument.
                                boolean match = matchRule(brand, null, versionOuter, 0);
                                Logger.debug(TAG_NAME, "match brand:" + match);
                                if (match) {
                                    setMatched(true);
                                    return;
                                }
                            }

                        } else {
                            //2：匹配 brand 并且 sdk 一致
                            boolean match = matchRule(brand, null, versionOuter, 1);
                            Logger.debug(TAG_NAME, "match brand_version:" + match);
                            if (match) {
                                setMatched(match);
                                return;
                            }
                        }
                    }
                } else {
                    Logger.debug(TAG_NAME, "mobile array is empty.");
                }

            } catch (JSONException e) {
            }
        }
        setMatched(false);
    }

    /**
     * Scans the model items in order and stops at the first hit, storing true. model.contains wins
     * over model.equals when both are present, and a version_inner above 0 also requires the SDK
     * to match. An item with neither key is matched on the brand alone. Returns false when nothing
     * matches and leaves the stored value to the caller.
     */
    private boolean matchModels(String brand, JSONArray modelJsonArray) {
        if (modelJsonArray == null || modelJsonArray.length() <= 0) {
            return false;
        }
        JSONObject item;
        String modelEquals = null;
        String modelContains = null;
        int versionInner = 0;
        for (int j = 0; j < modelJsonArray.length(); j++) {
            try {
                item = modelJsonArray.getJSONObject(j);
                if (item != null) {
                    // optString returns an empty string for a missing key, which isBlank treats
                    // the same as null.
                    modelEquals = item.optString("model.equals");
                    modelContains = item.optString("model.contains");
                    versionInner = item.optInt("version_inner");
                }
            } catch (JSONException e) {
            }
            Logger.debug(TAG_NAME, "brand:" + brand + ", version:" + versionInner + ",[mc:" + modelContains + ",me:" + modelEquals + "]");
            if (!isBlank(modelContains)) {
                // Example: model.contains "note" matches a device model "acme note 9" under rule 4
                // when the brands agree.
                modelContains = modelContains.trim().toLowerCase();

                if (versionInner > 0) {
                    // 5：匹配机型 model,sdk 一致
                    boolean match = matchRule(brand, modelContains, versionInner, 5);
                    Logger.debug(TAG_NAME, "match model_ser_version:" + match);
                    if (match) {
                        setMatched(match);
                        return true;
                    }
                } else {
                    //4：匹配机型 model
                    boolean match = matchRule(brand, modelContains, versionInner, 4);
                    Logger.debug(TAG_NAME, "match model_ser:" + match);
                    if (match) {
                        setMatched(match);
                        return true;
                    }
                }

            } else if (!isBlank(modelEquals)) {
                modelEquals = modelEquals.trim().toLowerCase();

                if (versionInner > 0) {
                    //3：匹配 brand,机型 model和sdk 一致
                    boolean match = matchRule(brand, modelEquals, versionInner, 3);
                    Logger.debug(TAG_NAME, "match model_version:" + match);
                    if (match) {
                        setMatched(match);
                        return true;
                    }
                } else {
                    //2：匹配机型 model
                    boolean match = matchRule(brand, modelEquals, versionInner, 2);
                    Logger.debug(TAG_NAME, "match model:" + match);
                    if (match) {
                        setMatched(match);
                        return true;
                    }
                }
            } else {
                Logger.debug(TAG_NAME, "Model equals & contains is empty!!!");
                //1 匹配
                boolean match = matchRule(brand, null, 0, 0);
                Logger.debug(TAG_NAME, "match brand:" + match);
                if (match) {
                    setMatched(match);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The result is stored in AppPreferences rather than in memory, so the last call decides the
     * stored value.
     */
    private void setMatched(boolean match) {
        Logger.debug(TAG_NAME, "set match:" + match);
        AppPreferences.getInstance(DuRecorderApplication.getAppContext()).setInMeetingRecordNotifyPrompt(match);
    }

    private boolean isBlank(String string) {
        return (string == null || string.trim().length() == 0);
    }

    /**
     * Rule 0 needs the brand; 1 the brand and SDK; 2 the brand and exact model; 3 the brand, exact
     * model and SDK; 4 the brand and a model substring; 5 the brand, a model substring and SDK.
     * The arguments come from the entry and the fields from the device. Rule 2 also stores true
     * itself, and any other rule number gives false.
     */
    private boolean matchRule(String brand, String model, int sdkVersion, int rule) {
        if (rule == 0) {
            if (brand.equals(this.brand))
                return true;
            return false;
        } else if (rule == 1) {
            return brand.equals(this.brand)
                    && sdkVersion == this.sdkVersion;
        } else if (rule == 2) {
            if (brand.equals(this.brand)
                    && model.equals(this.model)) {
                setMatched(true);
                return true;
            }

            return false;
        } else if (rule == 3) {
            return brand.equals(this.brand)
                    && model.equals(this.model)
                    && sdkVersion == this.sdkVersion;
        } else if (rule == 4) {
            return brand.equals(this.brand)
                    && this.model.contains(model);
        } else if (rule == 5) {
            return brand.equals(this.brand)
                    && this.model.contains(model)
                    && sdkVersion == this.sdkVersion;
        }

        return false;
    }

}
