/*
 * Turns the pipe's JSON array string into ExtraInfoData objects. Each array element is read on its
 * own, and the kept elements stay in array order. An element is dropped when it is malformed or
 * when its jump action cannot be parsed or resolved. The method returns null for an empty string,
 * unparsable JSON or an empty array, but it may return an empty list when every element is
 * dropped.
 */
package com.dorvito.screen.recorder.main.scene.result.extrainfo.model;

import android.text.TextUtils;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.misc.ActionIntentFactory;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtraInfoParser {

    /**
     * Callers must treat both null and an empty list as no data.
     */
    public static List<ExtraInfoData> parse(String dataString) {
        if (TextUtils.isEmpty(dataString)) {
            Logger.log("ExtraInfoDataParser", "数据通道获取数据为空");
            return null;
        }

        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(dataString);
        } catch (JSONException e) {
            return null;
        }
        int length = jsonArray.length();
        if (length > 0) {
            List<ExtraInfoData> dataList = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    ExtraInfoData data = new ExtraInfoData();
                    // getString and getInt throw JSONException when the key is missing or has the
                    // wrong type, and the catch below then skips this element.
                    data.type = jsonObject.getString("type");
                    data.name = jsonObject.getString("name");
                    data.priority = jsonObject.getInt("priority");
                    data.maxShow = jsonObject.getInt("maxShow");
                    // optString gives an empty string for a missing key, so these fields are never
                    // null after parsing. Note that the JSON keys imgsrc and forceshow are
                    // lowercase, unlike the field names.
                    data.icon =  jsonObject.optString("icon");
                    data.imgSrc = jsonObject.optString("imgsrc");
                    data.forceShow = jsonObject.optBoolean("forceshow", false);
                    data.title = jsonObject.optString("title");
                    data.shortDesc = jsonObject.optString("shortDesc");
                    data.description = jsonObject.optString("description");
                    data.showAdMark = jsonObject.optBoolean("showAdMark", false);
                    data.pkgName = jsonObject.optString("pkgName");
                    JSONObject actionObj = jsonObject.optJSONObject("action");
                    if (actionObj != null) {
                        ExtraInfoData.ExtraInfoAction action = new ExtraInfoData.ExtraInfoAction();
                        JSONObject jumpObj = actionObj.optJSONObject("jump");
                        if (jumpObj != null) {
                            action.jump = ActionIntentFactory.parseAction(jumpObj);
                            if (action.jump != null) {
                                // canResolve is checked against the application context. A jump
                                // that resolves nowhere drops the whole element, not just its
                                // action.
                                boolean canJump = action.jump.canResolve(DuRecorderApplication.getAppContext());
                                if (!canJump) {
                                    continue;
                                }
                            } else {
                                // A jump object that ActionIntentFactory cannot parse also drops
                                // the element.
                                continue;
                            }
                        }
                        // Reached only when there is no jump object or the jump resolved; in the
                        // first case action.jump stays null.
                        data.action = action;
                    }

                    dataList.add(data);
                } catch (JSONException e) {
                    continue;
                }
            }
            return dataList ;
        }
        return null;
    }
}
