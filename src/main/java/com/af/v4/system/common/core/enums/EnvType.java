/*
 * Maps the profile strings dev and prod to constants. toType matches exactly and case-sensitively,
 * and returns null for any other string, null included; is reports whether a match exists.
 */
package com.af.v4.system.common.core.enums;

import java.util.stream.Stream;

/**
 * 运行环境
 */
public enum EnvType {
    DEV("dev"),
    PROD("prod");

    private final String value;

    EnvType(String value) {
        this.value = value;
    }

    public static EnvType toType(String value) {
        return Stream.of(EnvType.values())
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
