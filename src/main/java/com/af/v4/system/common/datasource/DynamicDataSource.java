/*
 * Keeps a per-thread database type that starts as mysql on each thread until setDbType changes it;
 * other threads never see the change.
 */
package com.af.v4.system.common.datasource;

import com.af.v4.system.common.datasource.enums.DbType;

/**
 * 当前线程所用数据源的数据库类型
 */
public class DynamicDataSource {

    private static final ThreadLocal<DbType> DB_TYPE = ThreadLocal.withInitial(() -> DbType.mysql);

    public static DbType getDbType() {
        return DB_TYPE.get();
    }

    public static void setDbType(DbType dbType) {
        DB_TYPE.set(dbType);
    }
}
