/*
 * Lists the config types with a single constant, CRUD_FORM, whose value equals its name. toType
 * returns the exact, case-sensitive match or null, and is tests for a match.
 */
package com.af.v4.system.common.liuli.config.enums;

import java.util.stream.Stream;

/**
 * 琉璃配置类型
 */
public enum LiuLiConfigTypeEnum {
    CRUD_FORM("CRUD_FORM");

    private final String value;

    LiuLiConfigTypeEnum(String value) {
        this.value = value;
    }

    public static LiuLiConfigTypeEnum toType(String value) {
        return Stream.of(LiuLiConfigTypeEnum.values())
                .filter(p -> p.value.equals(value))
                .findAny()
                .orElse(null);
    }

    public static boolean is(String value) {
        return toType(value) != null;
    }

    public String getValue() {
        return value;
    }
}
