/*
 * Turns a CRUD form config into a queryParamsMap. Each column becomes an aliased select item, its
 * join need is passed to SQLParserUtil, and queryable columns are indexed by form field name. The
 * map is stored on the same content object, which is returned.
 */
package com.af.v4.system.common.liuli.config.parser.curd;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.parser.curd.enums.FormTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.utils.SQLParserUtil;

import java.util.StringJoiner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CRUD表单配置解析器：生成 SQLParserUtil 所需的 queryParamsMap
 */
public class CurdFormConfigParser extends ConfigParser {

    @Override
    public JSONObject parse(JSONObject content) {
        String tableName = content.getString("tableName").trim();
        // The alias is the text after the last space, so "t_user u" gives u; a name with no space
        // gives the whole name, since lastIndexOf returns -1.
        String tableAliasName = tableName.substring(tableName.lastIndexOf(' ') + 1);
        // This one joinArray object goes to putJoinCondition for every column and is then stored
        // in the result.
        JSONObject joinTableNameObject = content.optJSONObject("joinArray", new JSONObject());
        JSONArray canJoinTableNameArray = new JSONArray();
        JSONObject selectColumn = new JSONObject();
        StringJoiner items = new StringJoiner(", ");

        for (Object item : content.getJSONArray("column")) {
            JSONObject column = (JSONObject) item;
            String key = column.getString("key");
            String formType = column.optString("formType", null);
            if (formType != null && !FormTypeEnum.is(formType)) {
                throw new ServiceException("表单字段[" + key + "]的表单类型不存在：" + formType, 400);
            }
            // 表单字段名：表别名后的第一个"."换成"_"，如 u.f_name -> u_f_name
            String field = key.replaceFirst("\\.", "_");
            items.add(key + " AS " + field);
            // Each key must hold a dot, because the text before its first dot is taken as the
            // column's table alias.
            SQLParserUtil.putJoinCondition(key.substring(0, key.indexOf('.')), tableAliasName,
                    joinTableNameObject, canJoinTableNameArray, false);
            if (column.has("queryType")) {
                selectColumn.put(field, new JSONObject().put("key", key).put("queryType", column.getString("queryType")));
            }
        }

        // With no condition the map gets 1 = 1, and a missing orderBy leaves that key out, because
        // JSONObject.put with null removes the key.
        return content.put("queryParamsMap", new JSONObject()
                .put("querySql", "SELECT " + items + " FROM " + tableName)
                .put("countSql", "SELECT COUNT(0) FROM " + tableName)
                .put("tableAliasName", tableAliasName)
                .put("condition", content.optString("condition", "1 = 1"))
                .put("orderBy", content.opt("orderBy"))
                .put("joinTableNameObject", joinTableNameObject)
                .put("canJoinTableNameArray", canJoinTableNameArray)
                .put("selectColumn", selectColumn));
    }
}
