/*
 * Database kinds; setting oracle makes BETWEEN conditions use TO_DATE.
 */
package com.af.v4.system.common.datasource.enums;

/**
 * 数据库类型
 */
public enum DbType {
    mysql,
    oracle
}
