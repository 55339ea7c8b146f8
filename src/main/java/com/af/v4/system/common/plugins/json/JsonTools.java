/*
 * Parses text into an org.json JSONArray; malformed text throws JSONException.
 */
package com.af.v4.system.common.plugins.json;

import org.json.JSONArray;

/**
 * JSON工具
 */
public class JsonTools {

    public static JSONArray parseArray(String value) {
        return new JSONArray(value);
    }
}
