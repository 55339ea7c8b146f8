/*
 * Chooses a parser by config type. build returns a CurdFormConfigParser only for CRUD_FORM; for
 * every other type, null included, the base parse hands the content back unchanged.
 */
package com.af.v4.system.common.liuli.config;

import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.CurdFormConfigParser;

import org.json.JSONObject;

/**
 * 配置预编译：按配置类型选择解析器，其他类型的配置原样返回
 */
public class ConfigParser {

    public static ConfigParser build(LiuLiConfigTypeEnum type) {
        return type == LiuLiConfigTypeEnum.CRUD_FORM ? new CurdFormConfigParser() : new ConfigParser();
    }

    public JSONObject parse(JSONObject content) {
        return content;
    }
}
