/*
 * Reads the organization name, application name and active profile from the Spring environment on
 * each call; each is null when unset. The profile maps to EnvType only when it is exactly dev or
 * prod, so a value such as dev,local yields null.
 */
package com.af.v4.system.common.liuli.utils;

import com.af.v4.system.common.core.enums.EnvType;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 当前应用的组织、名称与运行环境
 */
@Component
public class ApplicationUtils {

    private final Environment environment;

    public ApplicationUtils(Environment environment) {
        this.environment = environment;
    }

    public String getOrgName() {
        return environment.getProperty("liuli.org-name");
    }

    public String getApplicationName() {
        return environment.getProperty("spring.application.name");
    }

    public EnvType getEnvType() {
        return EnvType.toType(environment.getProperty("spring.profiles.active"));
    }
}
