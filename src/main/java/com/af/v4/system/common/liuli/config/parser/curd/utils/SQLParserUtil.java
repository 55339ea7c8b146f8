/*
 * Builds list, count and summary SQL from a parsed page configuration and a map of filter values.
 * getQuerySQL is the main path: getConditionValue and appendConditionByType turn each filled-in
 * parameter into a WHERE fragment, and the recursive putJoinCondition registers the LEFT JOINs
 * those columns need. After that it appends ORDER BY and applies table-name suffixes. The
 * canJoinTableNameArray inside the configuration is shared state: join lookups add or flag entries
 * in it in place, and join clauses are written from it only after all conditions are built.
 * getSingleStyleQuerySQL cuts the finished statements into their SELECT, FROM and WHERE pieces.
 */
package com.af.v4.system.common.liuli.config.parser.curd.utils;

import cn.hutool.core.date.DateException;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.Tuple;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.datasource.enums.DbType;
import com.af.v4.system.common.liuli.config.parser.curd.enums.JoinTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.enums.QueryTypeEnum;
import com.af.v4.system.common.plugins.core.CommonTools;
import com.af.v4.system.common.plugins.json.JsonTools;

import java.util.Iterator;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 方便以后做适配Oracle，PG等等其他数据库
 * sql工具类
 */
public class SQLParserUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(SQLParserUtil.class);

    /**
     * 全部值
     */
    private static final String DEFAULT_ALL_VALUE = "全部";

    /**
     * 当筛选对象是空时候的默认值
     */
    private static final String DEFAULT_NULL_VALUE = "NULL";

    /**
     * 用于标志移动端的固定查询字段
     */
    private static final String MOBILE_FIXED_QUERY_KEY = "$queryValue";

    /**
     * 获取单表风格的查询sql
     *
     * @param queryParamsMap 查询sql需要到的主要参数model
     * @param params         参数对象Model
     * @return 返回sql，json的属性为单表查询需要的各个组成部分的筛选
     * items      获取查询条目的部分
     * tableName  获取查询表名的部分
     * condition  获取查询条件的部分
     * querySql   获取仅仅querySql的部分
     * countItems 获取分页的条目部分
     */
    public static JSONObject getSingleStyleQuerySQL(JSONObject queryParamsMap, JSONObject params, String sortField, String sortOrder) {
        // Each piece is cut at the first occurrence of the upper-case keyword, so the base SQL
        // must spell SELECT, FROM and WHERE in upper case with none of them appearing earlier, as
        // in a subquery column. Because ORDER BY is appended after WHERE, condition keeps the
        // ORDER BY clause, while countCondition, taken from the count SQL, has none.
        JSONObject querySqlMap = getQuerySQL(queryParamsMap, params, sortField, sortOrder);
        String querySql = querySqlMap.getString("querySql");
        String countSql = querySqlMap.getString("countSql");

        JSONObject result = new JSONObject();
        // For SELECT a, b FROM t1 WHERE x = 1, items is a, b and tableName is t1.
        result.put("items", extractSqlPart(querySql, "SELECT", "FROM"));
        result.put("tableName", extractSqlPart(querySql, "FROM", "WHERE"));
        result.put("condition", querySql.substring(querySql.indexOf("WHERE") + "WHERE".length()).trim());
        result.put("countItems", extractSqlPart(countSql, "SELECT", "FROM"));
        result.put("countTableName", extractSqlPart(countSql, "FROM", "WHERE"));
        result.put("countCondition", countSql.substring(countSql.indexOf("WHERE") + "WHERE".length()).trim());
        result.put("querySql", querySql);
        result.put("countSql", countSql);
        return result;
    }

    /**
     * 获取查询的SQL,
     * 用不到page，total等参数
     *
     * @param queryParamsMap 查询sql等一些属性的Model
     * @param params         参数
     * @return 返回JSONObject
     * querySql        querySql
     * countSql        countSql
     * tableSummarySql tableSummarySql
     */
    public static JSONObject getQuerySQL(JSONObject queryParamsMap, JSONObject params, String sortField, String sortOrder) {
        // querySql and countSql must be present in the configuration. A missing tableSummarySql
        // becomes an empty builder that still receives the joins and the WHERE text.
        StringBuilder querySql = new StringBuilder(queryParamsMap.getString("querySql"));
        StringBuilder countSql = new StringBuilder(queryParamsMap.getString("countSql"));
        StringBuilder tableSummarySql = new StringBuilder(queryParamsMap.optString("tableSummarySql"));

        // 适配拼接条件筛选
        appendWhereAndJoinCondition(querySql, countSql, tableSummarySql, queryParamsMap, params);

        //对ORDER BY子句进行适配
        appendOrderBy(querySql, queryParamsMap, sortField, sortOrder);

        // Suffixes are applied last, once joins, WHERE and ORDER BY are in place, so the table
        // name is also rewritten inside appended clauses. Only the first word of tableName is
        // used, which drops an alias, and every occurrence in all three statements is rewritten.
        queryParamsMap.optJSONArray("tabNameSuffix", new JSONArray()).forEach(item -> {
            JSONObject tabNameSuffix = (JSONObject) item;
            String tabName = tabNameSuffix.getString("tableName").split(" ")[0];
            String suffixModel = tabNameSuffix.getString("column");

            // Nothing changes unless the query text contains the table name and params supplies
            // the suffix column. For example, tableName t_order o with column part and part = _a
            // turns each t_order into t_order_a.
            if (querySql.indexOf(tabName) != -1) {
                if (params.has(suffixModel)) {
                    // 后缀是表名的一部分，只允许字母、数字与下划线
                    if (!String.valueOf(params.get(suffixModel)).matches("\\w*")) {
                        throw new ServiceException("表名后缀不合法：" + params.get(suffixModel), 400);
                    }
                    // An empty suffix passes the check and rewrites each name to itself.
                    replaceInStringBuilder(querySql, tabName, tabName + params.get(suffixModel));
                    replaceInStringBuilder(countSql, tabName, tabName + params.get(suffixModel));
                    replaceInStringBuilder(tableSummarySql, tabName, tabName + params.get(suffixModel));
                }
            }
        });

        JSONObject result = new JSONObject();
        result.put("querySql", querySql.toString());
        result.put("countSql", countSql.toString());
        result.put("tableSummarySql", tableSummarySql.toString());
        return result;
    }

    /**
     * 设置左外连接等逻辑
     *
     * @param joinTableAlias      被连接的表别名（可能为表的真实名称）
     * @param tableAliasName      主表别名
     * @param joinTableNameObject 查询sql中的查询字段及其查询类型
     * @param canJoinTableNameArray 查询sql中可以连接的表及其的连接字段和连接提交
     * @param useJoinByCount      查询总数的SQL是否也拼接这个JOIN 条件
     */
    public static void putJoinCondition(String joinTableAlias,
                                        String tableAliasName,
                                        JSONObject joinTableNameObject,
                                        JSONArray canJoinTableNameArray,
                                        Boolean useJoinByCount) {
        // 如果这个被连接的表名(主表）或者“$”，那么就代表不是一个表达式
        if (joinTableAlias.equals(tableAliasName) || joinTableAlias.equals("$")) {
            // Columns on the main table or on the $ pseudo-alias need no join. This is also where
            // the recursion through getShouldJoinTableAlias stops.
            return;
        }

        // Any other alias used by a column must have a join definition, otherwise the request
        // fails with status 400.
        if (!joinTableNameObject.has(joinTableAlias)) {
            throw new ServiceException("在组织JOIN表达式时，没有找到关于表别名[" + joinTableAlias + "]的JOIN表达式配置信息",
                    400);
        }

        // 判断是否包含有这个可以链接查询的对象属性
        boolean isContains = getCanJoinTableItem(canJoinTableNameArray, joinTableAlias) != null;
        // 这里判断如果有的话，那么在深入去找他连接的条件，如果没有的话，那么同样处理
        if (!isContains) {
            // 添加新的连接条件
            addNewJoinCondition(canJoinTableNameArray, joinTableNameObject, joinTableAlias, tableAliasName, useJoinByCount);
        } else {
            // 更新已有的连接条件
            updateJoinCondition(canJoinTableNameArray, joinTableNameObject, joinTableAlias, tableAliasName, useJoinByCount);
        }
    }

    /**
     * 添加新的连接条件
     */
    private static void addNewJoinCondition(JSONArray canJoinTableNameArray, JSONObject joinTableNameObject,
                                            String joinTableAlias, String tableAliasName, boolean useJoinByCount){
        // Each entry holds type, alias, value and useJoinByCount; appendWhereAndJoinCondition
        // later writes value verbatim, in insertion order.
        JSONObject joinObj = joinTableNameObject.getJSONObject(joinTableAlias);
        String joinType = joinObj.getString("type");
        String joinCondition = joinObj.getString("value");
        JSONObject params = new JSONObject();
        params.put("type", joinType);
        params.put("alias", joinTableAlias);
        params.put("useJoinByCount", useJoinByCount);
        // 如果是join类型的数据，那么拼接的连接表达式样式要微调
        if (joinType.equals("join")) {
            // The condition is lower-cased so getShouldJoinTableAlias can find " on " and the
            // aliases whatever the configured case. As a result, the whole clause is written in
            // lower case, table and column names included.
            joinCondition = joinCondition.toLowerCase();
            String shouldJoinTableAlias = getShouldJoinTableAlias(joinTableAlias, tableAliasName, joinCondition);
            // The table this join depends on is registered first, by recursion, so its clause
            // comes before this one in the array and in the SQL. A chain t3 to t2 to main table
            // yields t2's join before t3's.
            if (shouldJoinTableAlias != null) {
                // 递归寻找需要连接的表 然后组织设置sql连接表达式
                putJoinCondition(shouldJoinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameArray, useJoinByCount);
            }
            // For type join, the lower-cased condition is prefixed with the LEFT_OUT_JOIN keyword
            // text. Any other type keeps its configured value unchanged and is not searched for
            // dependencies.
            params.put("value", JoinTypeEnum.LEFT_OUT_JOIN.getValue() + " " + joinCondition);
        } else {
            params.put("value", joinCondition);
        }
        canJoinTableNameArray.put(params);
    }

    /**
     * 更新已有的连接条件
     */
    private static void updateJoinCondition(JSONArray canJoinTableNameArray, JSONObject joinTableNameObject,
                                            String joinTableAlias, String tableAliasName, boolean useJoinByCount){
        // Reached only after putJoinCondition found the alias already registered, so the lookup
        // finds an entry. The flag is overwritten with the caller's value.
        JSONObject params = getCanJoinTableItem(canJoinTableNameArray, joinTableAlias);
        assert params != null;
        params.put("useJoinByCount", useJoinByCount);
        // 总数查询不需要这个连接时，无需继续处理
        if (!useJoinByCount) {
            return;
        }
        // When the count needs this join, the table it depends on must be in the count SQL too.
        // The dependency's entry is flagged and the recursion repeats up the chain until an alias
        // joins to the main table.
        JSONObject joinObj = joinTableNameObject.getJSONObject(joinTableAlias);
        String joinType = joinObj.getString("type");
        // 对其进行递归处理
        if (joinType.equals("join")) {
            String joinCondition = joinObj.getString("value").toLowerCase();
            String shouldJoinTableAlias = getShouldJoinTableAlias(joinTableAlias, tableAliasName, joinCondition);
            // 这个表是不用连接的那么就return
            if (shouldJoinTableAlias == null) {
                return;
            }

            // 对这个连接的表设置
            params = getCanJoinTableItem(canJoinTableNameArray, shouldJoinTableAlias);
            // The dependency exists already, because addNewJoinCondition registered it when this
            // alias was first added.
            assert params != null;
            params.put("useJoinByCount", true);
            // 递归下去继续处理这个可连接的表
            putJoinCondition(shouldJoinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameArray, true);
        }
    }

    /**
     * 按别名获取已加入的可连接表配置
     */
    private static JSONObject getCanJoinTableItem(JSONArray canJoinTableNameArray, String alias){
        // Linear search that returns the first entry with this alias, or null. Aliases stay unique
        // because putJoinCondition adds an entry only after this lookup fails.
        for (Object itemObject : canJoinTableNameArray) {
            JSONObject item = (JSONObject) itemObject;
            if (item.getString("alias").equals(alias)) {
                return item;
            }
        }
        return null;
    }
    /**
     * 获取需要连接的表名
     */
    private static String getShouldJoinTableAlias(String joinTableAlias, String tableAliasName, String joinCondition) {
        // For left join t2 on t2.code = t1.code, onCondition is t2.code = t1.code, firstAlias is
        // t2 and secondAlias is t1. With main alias t1 the method returns null. With main alias t0
        // and t2 being joined, it returns t1. Only the first equality after " on " is read, and
        // both sides need the alias.column form.
        String onCondition = joinCondition.substring(joinCondition.indexOf(" on ") + 4);
        // 提取出on 以及后面的条件表达式，这里相当于t1.terminal_code = t2.terminal_code
        // 接下来的提取出被连接的和需要连接的表几位
        // 提取出被连接的表名（可能为表的真实名称）
        int firstAliasIndex = onCondition.indexOf(".");
        String firstAlias = onCondition.substring(0, firstAliasIndex);
        // 继续剪一下，这样onCondition相当于 = t2.terminal_code
        onCondition = onCondition.substring(firstAliasIndex + 1);
        // 提取出需要连接的表名
        String secondAlias = onCondition.substring(onCondition.indexOf("=") + 1,
                onCondition.indexOf(".")).trim();

        // 找到需要连接的字段之后，要判断连接的是什么表达式
        // 如果任一表是主表别名，那么就不需要再连接其他表
        if (firstAlias.equals(tableAliasName) || secondAlias.equals(tableAliasName)) {
            return null;
        }
        // Whichever alias is not the one being joined is the table it depends on.
        return firstAlias.equals(joinTableAlias) ? secondAlias : firstAlias;
    }

    /**
     * 根据查询条件的类型来生成查询语句的条件部分
     *
     * @param condition       查询语句的条件部分
     * @param queryParamsMap  查询参数的Map对象
     * @param key             条件字段的key
     * @param realKey         条件字段的实际值
     * @param value           条件值
     * @param dbType            数据的持久层连接类型，比如mysql、oracle、PG
     */
    private static void appendConditionByType(StringBuilder condition, JSONObject queryParamsMap,
                                              String key, String realKey, String value, DbType dbType) {
        // queryType is read with getString, so every configured column needs one. This holds even
        // on the mobile path, where the value is then replaced by INNER_LIKE.
        String queryTypeStr = queryParamsMap.getString("queryType");
        if (!QueryTypeEnum.is(queryTypeStr) && !key.equals(MOBILE_FIXED_QUERY_KEY)) {
            throw new ServiceException("表单字段[" + key + "]无法生成查询条件，因为配置的查询类型不存在：" + queryTypeStr,
                    400);
        }

        QueryTypeEnum queryType;
        if (key.equals(MOBILE_FIXED_QUERY_KEY)) {
            queryType = QueryTypeEnum.INNER_LIKE;
        } else {
            queryType = QueryTypeEnum.toType(queryTypeStr);
        }

        // Each branch appends one clause beginning with a newline, a tab and AND (OR in the mobile
        // case), so clauses chain after the existing condition text.
        switch (queryType) {
            case EQUALS:
            case NO_EQUALS:
            case LESS_THAN:
            case LESS_THAN_EQUALS:
            case GREATER_THAN:
            case GREATER_THAN_EQUALS: {
                String mark = queryType.getValue();
                // The text NULL, in any letter case, becomes IS NULL for every comparison type,
                // not-equals included. Any other value follows the enum's operator text as a
                // quoted literal with its quotes doubled.
                if (DEFAULT_NULL_VALUE.equalsIgnoreCase(value)) {
                    condition.append("\n\tAND ").append(realKey).append(" IS NULL");
                } else {
                    condition.append("\n\tAND ").append(realKey).append(" ").append(mark).append(" '").append(escapeSqlValue(value)).append("'");
                }
                break;
            }
            case INNER_LIKE: {
                // 移动端固定查询的key为 $queryValue，那么这里适配拼接OR连接
                if (condition.indexOf("AND") != -1 && key.equals(MOBILE_FIXED_QUERY_KEY)) {
                    condition.append("\n\tOR ").append(realKey).append(" LIKE '%").append(escapeSqlValue(value)).append("%'");
                } else {
                    condition.append("\n\tAND ").append(realKey).append(" LIKE '%").append(escapeSqlValue(value)).append("%'");
                }
                break;
            }
            case LEFT_LIKE: {
                condition.append("\n\tAND ").append(realKey).append(" LIKE '%").append(escapeSqlValue(value)).append("'");
                break;
            }
            case RIGHT_LIKE: {
                condition.append("\n\tAND ").append(realKey).append(" LIKE '").append(escapeSqlValue(value)).append("%'");
                break;
            }
            case IN: {
                // 处理数组为字符串拼接
                if (value.startsWith("[") && value.endsWith("]")) {
                    // A JSON array text such as ["a","b"] is parsed. Any other text is split on
                    // commas with surrounding spaces, so a , b gives the elements a and b. The
                    // elements go through CommonTools.union, and its output is placed inside the
                    // parentheses.
                    value = CommonTools.union(JsonTools.parseArray(value));
                } else {
                    value = CommonTools.union(new JSONArray(value.split("\\s*,\\s*")));
                }
                condition.append("\n\tAND ").append(realKey).append(" IN (").append(value).append(")");
                break;
            }
            case NOT_IN: {
                // 处理数组为字符串拼接
                if (value.startsWith("[") && value.endsWith("]")) {
                    value = CommonTools.union(JsonTools.parseArray(value));
                } else {
                    value = CommonTools.union(new JSONArray(value.split("\\s*,\\s*")));
                }
                condition.append("\n\tAND ").append(realKey).append(" NOT IN (").append(value).append(")");
                break;
            }
            case BETWEEN: {
                // The value must be a JSON array with at least two elements, [begin, end]. When
                // both are non-empty and parse as dates they are reformatted; otherwise they are
                // quoted with escaping. One blank side leaves the range open, so ["", "10"] gives
                // AND col <= '10', and two blanks add nothing.
                JSONArray array = new JSONArray(value);
                String beginValue = array.get(0).toString();
                String endValue = array.get(1).toString();

                if (!beginValue.isEmpty() && !endValue.isEmpty()) {
                    // 尝试用hutool工具将上面字符串转换为Date类型, 适配oracle
                    try {
                        beginValue = DateUtil.parse(beginValue).toString();
                        endValue = DateUtil.parse(endValue).toString();

                        if (DbType.oracle == dbType) {
                            // For Oracle, the parsed text is wrapped in TO_DATE with a date-only
                            // mask when it is at most ten characters and a date-time mask
                            // otherwise. Other databases get a plain quoted string.
                            if (beginValue.length() <= 10) {
                                beginValue = "TO_DATE(" + "'" + beginValue + "'" + ", 'yyyy-MM-dd')";
                                endValue = "TO_DATE(" + "'" + endValue + "'" + ", 'yyyy-MM-dd')";
                            } else {
                                beginValue = "TO_DATE(" + "'" + beginValue + "'" + ", 'yyyy-MM-dd HH24:mi:ss')";
                                endValue = "TO_DATE(" + "'" + endValue + "'" + ", 'yyyy-MM-dd HH24:mi:ss')";
                            }
                        } else {
                            beginValue = "'" + beginValue + "'";
                            endValue = "'" + endValue + "'";
                        }
                    } catch (DateException e) {
                        // 如果时间转换不了，那么就还是原来那样
                        beginValue = "'" + escapeSqlValue(beginValue) + "'";
                        endValue = "'" + escapeSqlValue(endValue) + "'";
                    }

                    condition.append("\n\tAND ").append(realKey).append(" BETWEEN ").append(beginValue)
                            .append(" AND ").append(endValue);
                } else if (!beginValue.isEmpty()) {
                    condition.append("\n\tAND ").append(realKey).append(" >= '").append(escapeSqlValue(beginValue)).append("'");
                } else if (!endValue.isEmpty()) {
                    condition.append("\n\tAND ").append(realKey).append(" <= '").append(escapeSqlValue(endValue)).append("'");
                }
                break;
            }
            default:
                // QueryTypeEnum constants not handled above end in this 400 error.
                throw new ServiceException("不支持的查询类型：" + queryType.getValue(), 400);
        }
    }

    /**
     * 转义字符串字面量中的单引号
     */
    private static String escapeSqlValue(String value) {
        // Doubling single quotes keeps the value within its literal, so it's becomes it''s. No
        // other character is changed.
        return value.replace("'", "''");
    }

    /**
     * 拼接JOIN表达式与WHERE条件
     *
     * @param querySql        查询语句
     * @param countSql        count的查询语句
     * @param tableSummarySql table概览sql
     * @param queryParamsMap 查询参数的Map对象
     * @param params         参数对象
     */
    private static void appendWhereAndJoinCondition(StringBuilder querySql, StringBuilder countSql, StringBuilder tableSummarySql,
                                                    JSONObject queryParamsMap, JSONObject params) {
        // All four entries are required, since getJSONObject, getJSONArray and getString throw
        // when a key is absent. canJoinTableNameArray is the configuration's own array, so joins
        // added while building conditions remain in queryParamsMap after the call.
        JSONObject joinTableNameObject = queryParamsMap.getJSONObject("joinTableNameObject");
        JSONArray canJoinTableNameArray = queryParamsMap.getJSONArray("canJoinTableNameArray");
        String tableAliasName = queryParamsMap.getString("tableAliasName");
        String conditionStr = queryParamsMap.getString("condition");
        // When the configuration carries queryBeforeAggSql, parameters that match no column are
        // skipped without a warning.
        boolean skipCheck = queryParamsMap.has("queryBeforeAggSql");
        // 获取对应的where条件的生成
        String whereConditionStr = getConditionValue(queryParamsMap.getJSONObject("selectColumn"),
                params, tableAliasName, joinTableNameObject, canJoinTableNameArray, conditionStr, skipCheck);

        // 开始适配join拼接，并且条件拼接数据
        canJoinTableNameArray.forEach((item) -> {
            // Conditions are built before this loop because building them registers the joins
            // their columns need. The joins are then written in array order between the base FROM
            // part and WHERE.
            JSONObject joinObject = (JSONObject) item;
            String condition = joinObject.getString("value");
            querySql.append("\n\t").append(condition);
            // 判断是否也需要更新总数sql、table概览sql
            if (joinObject.getBoolean("useJoinByCount")) {
                // Joins flagged false stay out of the count and summary SQL. Joins needed by a
                // filter were flagged true and appear in all three statements.
                countSql.append("\n\t").append(condition);
                tableSummarySql.append("\n\t").append(condition);
            }
        });

        // All three statements get the same WHERE text, so their row sets agree.
        querySql.append("\nWHERE ").append(whereConditionStr);
        countSql.append("\nWHERE ").append(whereConditionStr);
        tableSummarySql.append("\nWHERE ").append(whereConditionStr);
    }

    /**
     * 生成查询语句的排序部分
     *
     * @param querySql       查询语句
     * @param queryParamsMap 查询参数的Map对象
     */
    private static void appendOrderBy(StringBuilder querySql, JSONObject queryParamsMap, String sortField,
                                      String sortOrder) {
        String orderBy;
        // 未外部指定排序字段的情况，使用初始配置的字段
        if (null == sortField) {
            // Without sortField, the configured orderBy is written verbatim and sortOrder is
            // ignored.
            orderBy = queryParamsMap.getString("orderBy");
        } else {
            // 外部指定排序字段的情况，需要用户自行指定合法的排序字段。
            JSONObject queryParams = queryParamsMap.getJSONObject("selectColumn").getJSONObject(sortField);
            // sortField must be a key of selectColumn, otherwise getJSONObject throws. Only
            // configured columns can be sorted, and they are sorted by their resolved column
            // expression.
            Tuple tuple = getRealKeyAndTableAlias(queryParams, sortField);
            String realKey = tuple.get(0);
            // Only descend adds DESC; any other value, or null, leaves the database's ascending
            // default.
            orderBy = Optional.ofNullable(sortOrder).filter("descend"::equals)
                    .map(o -> realKey + " DESC").orElse(realKey);
        }
        querySql.append("\nORDER BY ").append(orderBy);
    }

    /**
     * 通过queryMap与params，适配conditionStr中的查询条件值拼接
     *
     * @param queryMap            筛选字段的queryMap
     * @param params              参数对象model
     * @param tableAliasName      表别名
     * @param joinTableNameObject
     * @param conditionStr        需要进行筛选规则的表达式，比如 is_deleted = 0
     */
    public static String getConditionValue(JSONObject queryMap, JSONObject params,
                                           String tableAliasName, JSONObject joinTableNameObject,
                                           JSONArray canJoinTableNameArray, String conditionStr) {
        // Delegates with skipCheck false, so parameters without a configured column are logged as
        // warnings.
        return SQLParserUtil.getConditionValue(queryMap, params, tableAliasName, joinTableNameObject, canJoinTableNameArray,
                conditionStr, false);
    }

    /**
     * 通过queryMap与params，适配conditionStr中的查询条件值拼接
     *
     * @param selectColumn       筛选字段的queryMap
     * @param params             参数对象model
     * @param tableAliasName     表别名
     * @param joinTableNameObject obj 对象，主要用于检查什么类型的可以联表查询
     * @param canJoinTableNameArray 需要连接的表数组
     * @param conditionStr       需要进行筛选规则的表达式，比如 is_deleted = 0
     */
    private static String getConditionValue(JSONObject selectColumn, JSONObject params,
                                           String tableAliasName, JSONObject joinTableNameObject,
                                           JSONArray canJoinTableNameArray, String conditionStr, boolean skipCheck) {
        // The current data source's database type is read once and passed down; only the BETWEEN
        // case uses it, to choose Oracle TO_DATE wrapping.
        DbType dbType = DynamicDataSource.getDbType();
        // The fixed condition text starts the WHERE clause. Each parameter either fills a {key}
        // placeholder in it or appends a clause.
        StringBuilder condition = new StringBuilder(conditionStr);

        Iterator<String> iterator = params.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = String.valueOf(params.get(key));
            // Placeholders are checked against the original conditionStr and are filled even for
            // empty or all values. The escaped raw value is inserted without added quotes, and
            // such a key adds no other clause.
            if (conditionStr.contains("{" + key + "}")) {
                //这里需要处理一下，因为自定义sql的占位符里面的值不能有N个引号。不能让他拼接上'xxxx'
                replaceInStringBuilder(condition, "{" + key + "}", escapeSqlValue(value));
                continue;
            } else if (value.isEmpty() || DEFAULT_ALL_VALUE.equals(value)) {
                //这里避免拼接查询条件 输入框回车，语句错误查询
                continue;
            }

            // Parameters that match a column key, or the mobile key, produce clauses. Each one
            // also registers the join for its column's table with useJoinByCount true, so filters
            // restrict the counts as well.
            if (selectColumn.has(key) || key.equals(MOBILE_FIXED_QUERY_KEY)) {
                if (key.equals(MOBILE_FIXED_QUERY_KEY)) {
                    // 各字段的模糊查询以OR相连，整体加括号后再与其他条件AND
                    StringBuilder orCondition = new StringBuilder();
                    // Only columns of type EQUALS, LEFT_LIKE, RIGHT_LIKE or INNER_LIKE join the OR
                    // group. All of them are matched with INNER_LIKE because of the key passed to
                    // appendConditionByType. Columns of other or unknown types are not searched.
                    for (String queryKey : selectColumn.keySet()) {
                        JSONObject queryParams = selectColumn.getJSONObject(queryKey);
                        QueryTypeEnum queryTypeEnum = QueryTypeEnum.toType(queryParams.get("queryType").toString());
                        if (queryTypeEnum == QueryTypeEnum.EQUALS
                                || queryTypeEnum == QueryTypeEnum.LEFT_LIKE
                                || queryTypeEnum == QueryTypeEnum.RIGHT_LIKE
                                || queryTypeEnum == QueryTypeEnum.INNER_LIKE) {
                            Tuple tuple = getRealKeyAndTableAlias(queryParams, queryKey);
                            appendConditionByType(orCondition, queryParams, key, tuple.get(0), value, dbType);
                            putJoinCondition(tuple.get(1), tableAliasName, joinTableNameObject, canJoinTableNameArray, true);
                        }
                    }
                    // Columns t1.name and t1.phone with value ab give AND (t1.name LIKE '%ab%' OR
                    // t1.phone LIKE '%ab%'), since the first clause's leading AND is cut before
                    // wrapping. With no eligible column, nothing is added.
                    if (orCondition.length() > 0) {
                        condition.append("\n\tAND (").append(orCondition.substring("\n\tAND ".length())).append(")");
                    }
                } else {
                    JSONObject queryParams = selectColumn.getJSONObject(key);
                    Tuple tuple = getRealKeyAndTableAlias(queryParams, key);
                    appendConditionByType(condition, queryParams, key, tuple.get(0), value, dbType);
                    putJoinCondition(tuple.get(1), tableAliasName, joinTableNameObject, canJoinTableNameArray, true);
                }
            } else if (skipCheck) {
                //skip
            } else {
                LOGGER.warn("表单字段[{}]无法生成查询条件，因为没有配置这个字段的相关信息", key);
            }
        }

        return condition.toString();
    }

    /**
     * 表别名去除操作
     *
     * @param queryParams 筛选的model
     * @param key         查询字段的key，实际是表单字段名称
     */
    private static Tuple getRealKeyAndTableAlias(JSONObject queryParams, String key) {
        // A field name without a dot, or one starting with $_, has its first underscore turned
        // into a dot, so $_amount becomes $.amount. The rewritten name is used only when the
        // configured key's alias is $.
        if (key.indexOf('.') == -1 || key.startsWith("$_")) {
            // 替换字符串中的第一个下划线为点
            key = key.replaceFirst("_", ".");
        }
        // The configured key must contain a dot, otherwise substring throws. The text before the
        // dot is the table alias, so key t2.name gives alias t2 and real key t2.name.
        String realKey = queryParams.getString("key");
        String tableAlias = realKey.substring(0, realKey.indexOf('.'));
        // For $, the real key is the first space-separated word of the rewritten field name minus
        // its first two characters. So $_amount yields amount, with no table prefix.
        if (tableAlias.equals("$")) {
            String[] splitKeyArray = key.split(" ");
            // 这里截取掉表别名的$_ 这个特殊处理前缀
            realKey = splitKeyArray[0].substring(2);
        }
        return new Tuple(realKey, tableAlias);
    }

    /**
     * 通过sql，取出其中的select、from本部分
     *
     * @param sql          sql语句
     * @param startKeyword 需要取出的起始的sql关键字，一般为select或者from
     * @param endKeyword   一般为select或者from,但是这里设计为一个方法来使用需要去什么
     */
    private static String extractSqlPart(String sql, String startKeyword, String endKeyword) {
        // Both keywords are matched case-sensitively at their first occurrence, the end keyword
        // only after the start one. If the end keyword is missing, indexOf returns -1 and
        // substring throws. SELECT a FROM t with SELECT and FROM gives a.
        int startIndex = sql.indexOf(startKeyword) + startKeyword.length();
        int endIndex = sql.indexOf(endKeyword, startIndex);
        return sql.substring(startIndex, endIndex).trim();
    }

    /**
     * StringBuilder对象的替换操作
     */
    private static void replaceInStringBuilder(StringBuilder sb,
                                               String oldStr,
                                               String newStr) {
        // The search resumes after the inserted text, so a replacement that contains the old text,
        // as a suffixed table name does, is not matched again and the loop ends.
        int index = sb.indexOf(oldStr);
        while (index != -1) {
            sb.replace(index, index + oldStr.length(), newStr);
            index = sb.indexOf(oldStr, index + newStr.length());
        }
    }

    /**
     * 正则获取sql 中最深的表
     */
    public static String findDeepestTableName(String sql) {
        // Returns the word after the first FROM, matched in any case, that is directly followed by
        // a name, or null if there is none. FROM ( does not match, so SELECT * FROM (SELECT * FROM
        // t) x returns t.
        Pattern fromPattern = Pattern.compile("FROM\\s+(\\w+)", Pattern.CASE_INSENSITIVE);
        Matcher fromMatcher = fromPattern.matcher(sql);

        String result = null;
        if (fromMatcher.find()) {
            result = fromMatcher.group(1);
        }
        return result;
    }
}
