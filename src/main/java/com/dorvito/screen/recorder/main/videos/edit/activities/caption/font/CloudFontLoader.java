/*
 * Fetches a JSON payload from DataPipeProvider under pipe id 7 and turns its "font" array into a
 * list of CloudFontInfo entries, each with a name, a URL and a text size. loadFonts returns null
 * when the payload is empty or its top level cannot be parsed, and otherwise returns a list that
 * may be empty.
 */
package com.dorvito.screen.recorder.main.videos.edit.activities.caption.font;

import android.content.Context;
import android.text.TextUtils;

import com.dorvito.screen.recorder.main.datapipe.DataPipeProvider;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudFontLoader {

    /**
     * Plain holder for one font entry; loadFonts fills its public fields directly.
     */
    public static class CloudFontInfo {
        public String name;
        public String url;
        public float textSize;

        @Override
        public String toString() {
            return "CloudFontInfo{ name=" + name + ", url=" + url + ", textSize=" + textSize + "}";
        }
    }

    /**
     * The outer try covers the top-level parse, so a missing or non-array "font" key throws
     * JSONException and yields null rather than an empty list.
     */
    public static ArrayList<CloudFontInfo> loadFonts(Context context) {
        String json = DataPipeProvider.getInstance(context).getPipeId(7);
        Logger.info("CloudFont", json);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            JSONArray array = object.getJSONArray("font");
            if (array == null) {
                return null;
            }
            ArrayList<CloudFontInfo> fonts = new ArrayList<>();
            for (int i=0;i<array.length();++i) {
                JSONObject n;
                try {
                    n = array.getJSONObject(i);
                } catch (JSONException e) {
                    // keep the fonts parsed so far
                    return fonts;
                }
                // An entry is kept only if all three keys are present, and the double is narrowed
                // to float, so {"name":"a","url":"u","textSize":18} gives textSize 18.0f.
                try {
                    String name = n.getString("name");
                    String url = n.getString("url");
                    float textSize = (float) n.getDouble("textSize");
                    CloudFontInfo fontInfo = new CloudFontInfo();
                    fontInfo.name = name;
                    fontInfo.url = url;
                    fontInfo.textSize = textSize;
                    fonts.add(fontInfo);
                } catch (JSONException e) {
                    // skip malformed entry
                }
            }
            return fonts;
        } catch (JSONException e) {
            return null;
        }
    }
}
