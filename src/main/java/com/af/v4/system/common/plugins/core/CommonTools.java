/*
 * Turns a JSON array into a comma-separated SQL list, quoting each element's text and doubling
 * inner single quotes, so [a, o'k] gives 'a','o''k'.
 */
package com.af.v4.system.common.plugins.core;

import org.json.JSONArray;

import java.util.StringJoiner;

/**
 * 通用工具
 */
public class CommonTools {

    /**
     * 把数组拼成SQL列表，如 'a','b'，值中的单引号转义
     */
    public static String union(JSONArray array) {
        StringJoiner joiner = new StringJoiner(",");
        array.forEach(item -> joiner.add("'" + item.toString().replace("'", "''") + "'"));
        return joiner.toString();
    }
}
