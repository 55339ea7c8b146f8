/*
 * Join kinds, each holding its SQL keyword text for getValue; one constant is defined.
 */
package com.af.v4.system.common.liuli.config.parser.curd.enums;

/**
 * 表连接类型
 */
public enum JoinTypeEnum {
    LEFT_OUT_JOIN("LEFT OUTER JOIN");

    private final String value;

    JoinTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
