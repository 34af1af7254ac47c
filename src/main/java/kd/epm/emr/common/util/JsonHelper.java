/*
 * Thin wrappers over fastjson's JSON: one reads a nested object out of JSON text by key, and the
 * other serialises any object.
 */
package kd.epm.emr.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * JSON helpers on fastjson.
 */
public class JsonHelper {

    private JsonHelper() {
    }

    /**
     * The object under key in the JSON object text; null when the text is empty or the key is
     * absent or not an object.
     */
    public static JSONObject getJsonObject(String json, String key) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        // The text must be a JSON object for parseObject; a value that is an array or a scalar
        // gives null.
        Object value = JSON.parseObject(json).get(key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    public static String toJSONString(Object obj) {
        return JSON.toJSONString(obj);
    }
}
