/*
 * Sends a JSON POST through Hutool's HttpRequest, serializing params with toString, and waits for
 * the response body text.
 */
package com.af.v4.system.common.plugins.http;

import cn.hutool.http.HttpRequest;

import org.json.JSONObject;

/**
 * HTTP请求工具
 */
public class RestTools {

    /**
     * 以JSON请求体发送POST请求，返回响应体文本
     */
    public static String post(String url, JSONObject params) {
        return HttpRequest.post(url).body(params.toString(), "application/json").execute().body();
    }
}
