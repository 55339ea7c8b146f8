package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

/**
 * af-system服务的业务逻辑调用
 */
public interface RemoteLogicService {

    /**
     * 执行业务逻辑
     *
     * @param logicName 业务逻辑名
     * @param params    JSON请求体
     * @param source    请求来源
     */
    @RequestLine("POST /logic/{logicName}")
    @Headers({"from-source: {source}", "Content-Type: application/json"})
    R<Object> run(@Param("logicName") String logicName, String params, @Param("source") String source);
}
