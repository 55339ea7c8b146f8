/*
 * Fixed set of form control types, each tied to the string code used in page configuration; toType
 * and is map such a code back to a constant by exact, case-sensitive match.
 */
package com.af.v4.system.common.liuli.config.parser.curd.enums;

import java.util.stream.Stream;

/**
 * 表单类型
 */
public enum FormTypeEnum {
    INPUT("input"),
    SELECT("select"),
    CHECKBOX("checkbox"),
    RADIO("radio"),
    CASCADER("cascader"),
    CALCULATOR("calculator"),
    TREE_SELECT("treeSelect"),
    RANGE_PICKER("rangePicker"),
    YEAR_PICKER("yearPicker"),
    MONTH_PICKER("monthPicker"),
    WEEK_PICKER("weekPicker"),
    DATE_PICKER("datePicker"),
    INTERVAL_PICKER("intervalPicker"),
    TEXTAREA("textarea"),
    FILE("file"),
    IMAGE("image"),
    ADDRESS_SEARCH("addressSearch"),
    CITY_SELECT("citySelect"),
    RATE("rate");

    private final String value;

    FormTypeEnum(String value) {
        this.value = value;
    }

    public static FormTypeEnum toType(String value) {
        // Scans all constants in declaration order; an unknown or null code yields null rather
        // than an exception, so callers must check the result, as is does.
        return Stream.of(FormTypeEnum.values())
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
