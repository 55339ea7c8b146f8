/*
 * Reads the center's base address from liuli.cloud-url on each call; the result is null when that
 * property is unset.
 */
package com.af.v4.system.common.liuli.utils;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 琉璃中心的连接信息
 */
@Component
public class LiuLiUtil {

    private final Environment environment;

    public LiuLiUtil(Environment environment) {
        this.environment = environment;
    }

    public String getCloudUrl() {
        return environment.getProperty("liuli.cloud-url");
    }
}
