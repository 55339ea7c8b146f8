/*
 * Builds Feign clients on demand for a named service. Each client takes its base URL from the
 * Spring environment, and every response body is read as UTF-8 text, parsed into a JSONObject and
 * passed to R.build.
 */
package com.af.v4.system.api.factory;

import com.af.v4.system.common.core.domain.R;

import feign.Feign;
import feign.Util;

import org.json.JSONObject;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 按服务名创建Feign客户端，地址取自 spring.cloud.openfeign.client.config.[服务名].url
 */
@Component
public class DynamicFeignClientFactory<T> {

    private final Environment environment;

    public DynamicFeignClientFactory(Environment environment) {
        this.environment = environment;
    }

    public T getFeignClient(Class<T> clientClass, String serviceName) {
        // The key is built on each call, so service name foo reads
        // spring.cloud.openfeign.client.config.foo.url; getProperty gives null when that key is
        // absent.
        String url = environment.getProperty("spring.cloud.openfeign.client.config." + serviceName + ".url");
        return Feign.builder()
                .decoder((response, type) -> R.build(new JSONObject(Util.toString(response.body().asReader(Util.UTF_8)))))
                .target(clientClass, url);
    }
}
