/*
 * Filter operators, each tied to the token a column's queryType carries, from SQL symbols such as
 * <= to words such as leftLike, notIn or between.
 */
package com.af.v4.system.common.liuli.config.parser.curd.enums;

import java.util.stream.Stream;

/**
 * 查询类型
 */
public enum QueryTypeEnum {
    EQUALS("="),
    NO_EQUALS("!="),
    LESS_THAN("<"),
    LESS_THAN_EQUALS("<="),
    GREATER_THAN(">"),
    GREATER_THAN_EQUALS(">="),
    INNER_LIKE("like"),
    LEFT_LIKE("leftLike"),
    RIGHT_LIKE("rightLike"),
    IN("in"),
    NOT_IN("notIn"),
    BETWEEN("between");

    private final String value;

    QueryTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Scans every constant for an exact, case-sensitive match and gives null for an unknown or
     * null token; is relies on that null.
     */
    public static QueryTypeEnum toType(String value) {
        return Stream.of(QueryTypeEnum.values())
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
