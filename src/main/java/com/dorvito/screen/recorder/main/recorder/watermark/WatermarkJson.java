/*
 * Converts lists of watermark items to and from a JSON array string. Each element carries a "type"
 * tag that selects a codec from a static map. The base codec handles the fields all items share,
 * and each subclass adds its own keys. Encode and decode use the same key names, so a saved list
 * reads back with the same values.
 */
package com.dorvito.screen.recorder.main.recorder.watermark;

import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.ImageItemInfo;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.TextItemInfo;
import com.dorvito.screen.recorder.main.settings.watermarkpersonalize.style.WatermarkItem;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json编解码
 */
class WatermarkJson {
    /**
     * Keyed by the type name each item reports; both directions look up the codec by that string,
     * so a new item type needs an entry here.
     */
    private static final HashMap<String, ItemCodec> CODECS;

    static {
        CODECS = new HashMap<>();
        CODECS.put("TextItemInfo", new TextItemCodec());
        CODECS.put("ImageItemInfo", new ImageItemCodec());
    }

    public static List<WatermarkItem> parse(String content) {
        List<WatermarkItem> list;
        try {
            JSONArray arr = new JSONArray(content);
            list = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                String type = obj.getString("type");
                // The codec comes from the element's "type" field, and its decode builds a new
                // item of that class.
                WatermarkItem item = CODECS.get(type).decode(obj);
                list.add(item);
            }
        } catch (JSONException e) {
            Logger.logException("json error", e);
            list = new ArrayList<>();
        }
        return list;
    }

    public static String serialize(List<WatermarkItem> items) {
        JSONArray arr = new JSONArray();
        try {
            for (WatermarkItem item : items) {
                String type = item.getType();
                JSONObject obj = CODECS.get(type).encode(item);
                arr.put(obj);
            }
        } catch (final JSONException e) {
            Logger.logException("json error", e);
        }
        return arr.toString();
    }

    static class ImageItemCodec extends ItemCodec<ImageItemInfo> {

        @Override
        public ImageItemInfo decode(JSONObject obj) throws JSONException {
            ImageItemInfo info = new ImageItemInfo();
            decodeCommon(info, obj);
            // Image items add only the path to the common fields.
            info.path = obj.getString("path");
            return info;
        }

        @Override
        JSONObject encode(ImageItemInfo info) throws JSONException {
            JSONObject obj = super.encode(info);
            obj.put("path", info.path);
            return obj;
        }
    }

    static class TextItemCodec extends ItemCodec<TextItemInfo> {

        @Override
        public TextItemInfo decode(JSONObject obj) throws JSONException {
            TextItemInfo info = new TextItemInfo();
            decodeCommon(info, obj);
            info.text = obj.getString("content");
            // The size is stored as a JSON number and narrowed back to float here.
            info.size = (float) obj.getDouble("textSize");
            info.color = obj.getInt("textColor");
            return info;
        }

        @Override
        JSONObject encode(TextItemInfo item) throws JSONException {
            JSONObject obj = super.encode(item);
            obj.put("content", item.text);
            obj.put("textSize", item.size);
            obj.put("textColor", item.color);
            return obj;
        }
    }

    static abstract class ItemCodec<T extends WatermarkItem> {

        /**
         * Reads the fields every item shares; the h-prefixed centres fill the landscape position
         * and the v-prefixed ones the portrait position, the same mapping encode uses.
         */
        void decodeCommon(WatermarkItem item, JSONObject obj) throws JSONException {
            item.id = obj.getInt("id");
            item.widthRatio = (float) obj.getDouble("width");
            item.heightRatio = (float) obj.getDouble("height");
            item.landscapeX = (float) obj.getDouble("hCenterX");
            item.landscapeY = (float) obj.getDouble("hCenterY");
            item.portraitX = (float) obj.getDouble("vCenterX");
            item.portraitY = (float) obj.getDouble("vCenterY");
        }

        /**
         * Writes the shared fields plus the type tag that parse needs; subclasses call this first
         * and then add their own keys.
         */
        JSONObject encode(T item) throws JSONException {
            JSONObject obj = new JSONObject();
            obj.put("id", item.id);
            obj.put("type", item.getType());
            obj.put("width", item.widthRatio);
            obj.put("height", item.heightRatio);
            obj.put("hCenterX", item.landscapeX);
            obj.put("hCenterY", item.landscapeY);
            obj.put("vCenterX", item.portraitX);
            obj.put("vCenterY", item.portraitY);
            return obj;
        }

        abstract T decode(JSONObject obj) throws JSONException;
    }
}
