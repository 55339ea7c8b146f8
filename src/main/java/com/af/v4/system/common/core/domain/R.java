package com.af.v4.system.common.core.domain;

import org.json.JSONObject;

/**
 * 服务响应：code、msg、data
 */
public class R<T> {

    private final int code;
    private final String msg;
    private final T data;

    private R(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    @SuppressWarnings("unchecked")
    public static <T> R<T> build(JSONObject response) {
        return new R<>(response.getInt("code"), response.optString("msg", null), (T) response.opt("data"));
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    public JSONObject parseResponseJson() {
        return new JSONObject().put("code", code).put("msg", msg).put("data", data);
    }
}
