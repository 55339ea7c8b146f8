/*
 * Exercises SQLParserUtil directly on a hand-built queryParamsMap for main alias u, with ui joined
 * to u and d joined through ui. The tests cover the full query, count and summary SQL, the split
 * single-style parts, the condition text and quote escaping for each queryType, Oracle dates, the
 * mobile $queryValue search, which joins each SQL receives, sort overrides, table-name suffixes,
 * rejected input and FormTypeEnum lookups.
 */
package com.af.v4.system.common.liuli.config.parser.curd.utils;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.datasource.enums.DbType;
import com.af.v4.system.common.liuli.config.parser.curd.enums.FormTypeEnum;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SQLParserUtilTest {

    /**
     * Expected join lines start with a newline and tab, and read on in lower case even though the
     * ui entry below is written with ON.
     */
    private static final String JOIN_UI = "\n\tLEFT OUTER JOIN t_user_info ui on ui.f_user_id = u.id";
    private static final String JOIN_D = "\n\tLEFT OUTER JOIN t_dept d on d.id = ui.f_dept_id";

    /**
     * Smallest selectColumn entry: the SQL column key and its queryType token.
     */
    private static JSONObject column(String key, String queryType) {
        return new JSONObject().put("key", key).put("queryType", queryType);
    }

    /**
     * 三表配置：d 经 ui 连接到主表 u
     */
    private static JSONObject queryParamsMap() {
        // Keys of selectColumn are the request parameter names, alias and column joined by an
        // underscore; condition holds a {state} placeholder filled from params;
        // canJoinTableNameArray starts empty and the calls below add aliases to it.
        return new JSONObject()
                .put("querySql", "SELECT u.f_name FROM t_user u")
                .put("countSql", "SELECT COUNT(0) FROM t_user u")
                .put("tableSummarySql", "SELECT SUM(u.f_age) FROM t_user u")
                .put("tableAliasName", "u")
                .put("condition", "u.f_state = {state}")
                .put("orderBy", "u.id DESC")
                .put("joinTableNameObject", new JSONObject()
                        .put("ui", new JSONObject().put("type", "join").put("value", "t_user_info ui ON ui.f_user_id = u.id"))
                        .put("d", new JSONObject().put("type", "join").put("value", "t_dept d on d.id = ui.f_dept_id")))
                .put("canJoinTableNameArray", new JSONArray())
                .put("selectColumn", new JSONObject()
                        .put("u_f_name", column("u.f_name", "like"))
                        .put("u_f_age", column("u.f_age", ">="))
                        .put("ui_f_phone", column("ui.f_phone", "="))
                        .put("d_f_dept", column("d.f_dept", "rightLike")));
    }

    private static JSONObject params(String key, Object value) {
        // Every case supplies state, which fills the {state} placeholder in condition.
        return new JSONObject().put("state", 1).put(key, value);
    }

    @Test
    void getQuerySQLBuildsQueryCountAndSummary() {
        // An empty value and the value 全部 are expected to add no condition, so only the d filter
        // shows; d joins through ui, so both joins appear, ui first.
        JSONObject params = params("d_f_dept", "研发").put("u_f_age", "").put("u_f_name", "全部");
        JSONObject sql = SQLParserUtil.getQuerySQL(queryParamsMap(), params, null, null);

        // Query, count and summary SQL share the same joins and WHERE; only the query gets ORDER
        // BY.
        String where = JOIN_UI + JOIN_D + "\nWHERE u.f_state = 1\n\tAND d.f_dept LIKE '研发%'";
        assertEquals("SELECT u.f_name FROM t_user u" + where + "\nORDER BY u.id DESC", sql.getString("querySql"));
        assertEquals("SELECT COUNT(0) FROM t_user u" + where, sql.getString("countSql"));
        assertEquals("SELECT SUM(u.f_age) FROM t_user u" + where, sql.getString("tableSummarySql"));
    }

    @Test
    void getSingleStyleQuerySQLSplitsTheParts() {
        // Expects the SQL split into pieces without the SELECT, FROM and WHERE keywords: items,
        // tableName with its joins, and condition with ORDER BY appended, plus count pieces whose
        // condition has no ORDER BY.
        JSONObject sql = SQLParserUtil.getSingleStyleQuerySQL(queryParamsMap(), params("ui_f_phone", "138"), null, null);

        assertEquals("u.f_name", sql.getString("items"));
        assertEquals("t_user u" + JOIN_UI, sql.getString("tableName"));
        assertEquals("u.f_state = 1\n\tAND ui.f_phone = '138'\nORDER BY u.id DESC", sql.getString("condition"));
        assertEquals("COUNT(0)", sql.getString("countItems"));
        assertEquals("t_user u" + JOIN_UI, sql.getString("countTableName"));
        assertEquals("u.f_state = 1\n\tAND ui.f_phone = '138'", sql.getString("countCondition"));
    }

    @Test
    void getConditionValueCoversEveryQueryType() {
        // Each row is queryType, raw value and expected predicate. Values are quoted even when
        // numeric; the text null with = gives IS NULL; in takes a JSON array and notIn a comma
        // list with spaces trimmed; between pads a bare date with 00:00:00, leaves non-dates as
        // they are, and an empty side turns it into a one-sided >= or <=.
        String[][] cases = {
                {"=", "a", "u.f_x = 'a'"},
                {"=", "null", "u.f_x IS NULL"},
                {"!=", "a", "u.f_x != 'a'"},
                {"<", "1", "u.f_x < '1'"},
                {"<=", "1", "u.f_x <= '1'"},
                {">", "1", "u.f_x > '1'"},
                {">=", "1", "u.f_x >= '1'"},
                {"like", "o'k", "u.f_x LIKE '%o''k%'"},
                {"leftLike", "a", "u.f_x LIKE '%a'"},
                {"rightLike", "a", "u.f_x LIKE 'a%'"},
                {"in", "[\"a\",\"o'k\"]", "u.f_x IN ('a','o''k')"},
                {"notIn", "1, o'k", "u.f_x NOT IN ('1','o''k')"},
                {"between", "[\"2024-01-01\",\"2024-01-31 08:00:00\"]",
                        "u.f_x BETWEEN '2024-01-01 00:00:00' AND '2024-01-31 08:00:00'"},
                {"between", "[\"x\",\"o'k\"]", "u.f_x BETWEEN 'x' AND 'o''k'"},
                {"between", "[\"2024-01-01\",\"\"]", "u.f_x >= '2024-01-01'"},
                {"between", "[\"\",\"o'k\"]", "u.f_x <= 'o''k'"},
        };
        for (String[] c : cases) {
            JSONObject selectColumn = new JSONObject().put("u_f_x", column("u.f_x", c[0]));
            // Each predicate is appended to the base condition 1 = 1 after a newline, a tab and
            // AND.
            String condition = SQLParserUtil.getConditionValue(selectColumn, new JSONObject().put("u_f_x", c[1]),
                    "u", new JSONObject(), new JSONArray(), "1 = 1");
            assertEquals("1 = 1\n\tAND " + c[2], condition, c[0] + " " + c[1]);
        }
        // Placeholders in the base condition are filled from params with single quotes doubled,
        // even when no column matches.
        assertEquals("u.f_x = 'o''k'", SQLParserUtil.getConditionValue(new JSONObject(), new JSONObject().put("x", "o'k"),
                "u", new JSONObject(), new JSONArray(), "u.f_x = '{x}'"));
    }

    @Test
    void oracleBetweenUsesToDate() {
        // setDbType is a static call, so the finally restores mysql for the tests that follow.
        DynamicDataSource.setDbType(DbType.oracle);
        try {
            JSONObject selectColumn = new JSONObject().put("u_f_x", column("u.f_x", "between"));
            String condition = SQLParserUtil.getConditionValue(selectColumn,
                    new JSONObject().put("u_f_x", "[\"2024-01-01\",\"2024-01-31\"]"), "u", new JSONObject(), new JSONArray(), "1 = 1");
            assertEquals("1 = 1\n\tAND u.f_x BETWEEN TO_DATE('2024-01-01 00:00:00', 'yyyy-MM-dd HH24:mi:ss')"
                    + " AND TO_DATE('2024-01-31 00:00:00', 'yyyy-MM-dd HH24:mi:ss')", condition);
        } finally {
            DynamicDataSource.setDbType(DbType.mysql);
        }
    }

    @Test
    void mobileQueryValueSearchesLikeAndEqualsFields() {
        JSONObject map = queryParamsMap();
        // $queryValue searches the like, = and rightLike columns with LIKE '%x%', joined by OR
        // inside one bracketed AND group, and skips the >= column.
        String condition = SQLParserUtil.getConditionValue(map.getJSONObject("selectColumn"), new JSONObject().put("$queryValue", "x"),
                "u", map.getJSONObject("joinTableNameObject"), map.getJSONArray("canJoinTableNameArray"), "1 = 1");

        for (String key : new String[]{"u.f_name", "ui.f_phone", "d.f_dept"}) {
            assertTrue(condition.contains(key + " LIKE '%x%'"), condition);
        }
        assertFalse(condition.contains("f_age"), condition);
        // Three searched fields mean two OR separators.
        assertEquals(2, condition.split("\n\tOR ").length - 1, condition);
        assertTrue(condition.startsWith("1 = 1\n\tAND (") && condition.endsWith("%x%')"), condition);
        // The search reaches ui and d, so both aliases are expected to be added to the array
        // passed in.
        assertEquals(2, map.getJSONArray("canJoinTableNameArray").length());
    }

    @Test
    void joinsFollowTheFilteredFields() {
        JSONObject map = queryParamsMap();
        // 查询条目需要的连接（由解析器放入），只进入查询SQL
        SQLParserUtil.putJoinCondition("ui", "u", map.getJSONObject("joinTableNameObject"), map.getJSONArray("canJoinTableNameArray"), false);
        // Each call gets a fresh copy of map, so it carries the registered ui alias but nothing a
        // previous call added.
        JSONObject sql = SQLParserUtil.getQuerySQL(new JSONObject(map.toString()), params("u_f_name", "a"), null, null);
        assertTrue(sql.getString("querySql").contains(JOIN_UI));
        // u_f_name needs only u, so the count SQL is expected to have no join at all.
        assertFalse(sql.getString("countSql").contains("JOIN"));

        // 筛选字段需要的连接，也进入总数SQL
        sql = SQLParserUtil.getQuerySQL(new JSONObject(map.toString()), params("ui_f_phone", "1"), null, null);
        assertTrue(sql.getString("countSql").contains(JOIN_UI));
        sql = SQLParserUtil.getQuerySQL(new JSONObject(map.toString()), params("d_f_dept", "1"), null, null);
        // Filtering on d pulls in ui too, ui first, because d's ON clause uses ui.
        assertTrue(sql.getString("countSql").contains(JOIN_UI + JOIN_D));
    }

    @Test
    void sortFieldOverridesConfiguredOrder() {
        // A sort field given as a parameter name replaces the configured ORDER BY; descend appends
        // DESC and ascend adds no keyword.
        assertTrue(SQLParserUtil.getQuerySQL(queryParamsMap(), params("x", ""), "u_f_age", "descend")
                .getString("querySql").endsWith("\nORDER BY u.f_age DESC"));
        assertTrue(SQLParserUtil.getQuerySQL(queryParamsMap(), params("x", ""), "u_f_age", "ascend")
                .getString("querySql").endsWith("\nORDER BY u.f_age"));
    }

    @Test
    void tableNameSuffixComesFromParams() {
        // tabNameSuffix names a table and a param whose value is glued onto that table's name:
        // year 2024 turns t_user into t_user2024 in both query and count SQL.
        JSONObject map = queryParamsMap().put("tabNameSuffix",
                new JSONArray().put(new JSONObject().put("tableName", "t_user u").put("column", "year")));
        JSONObject sql = SQLParserUtil.getQuerySQL(map, params("year", "2024"), null, null);
        assertTrue(sql.getString("querySql").startsWith("SELECT u.f_name FROM t_user2024 u\n"));
        assertTrue(sql.getString("countSql").startsWith("SELECT COUNT(0) FROM t_user2024 u\n"));
        // Not every text may be glued onto a table name: 2024-01 is expected to be refused with
        // code 400.
        assertEquals(400, assertThrows(ServiceException.class,
                () -> SQLParserUtil.getQuerySQL(map, params("year", "2024-01"), null, null)).getCode());
    }

    @Test
    void badQueryTypeOrJoinAliasIsRejected() {
        JSONObject map = queryParamsMap();
        // Adds one column with the unknown token ~ and one whose alias x has no join entry;
        // filtering on either is expected to fail with 400.
        map.getJSONObject("selectColumn").put("u_f_bad", column("u.f_bad", "~")).put("x_f_a", column("x.f_a", "="));
        for (String key : new String[]{"u_f_bad", "x_f_a"}) {
            ServiceException e = assertThrows(ServiceException.class,
                    () -> SQLParserUtil.getQuerySQL(map, params(key, "1"), null, null));
            assertEquals(400, e.getCode());
        }
    }

    @Test
    void findDeepestTableNameTakesTheFirstFromTable() {
        // Expects the table after the first FROM, without its alias and ignoring joined tables.
        assertEquals("t_user", SQLParserUtil.findDeepestTableName("select a from t_user u join t_dept d on d.id = u.d"));
    }

    @Test
    void formTypeEnumMapsValues() {
        // toType matches the camelCase value tokens, not the constant names.
        assertEquals(FormTypeEnum.TREE_SELECT, FormTypeEnum.toType("treeSelect"));
        assertTrue(FormTypeEnum.is("rangePicker"));
        assertFalse(FormTypeEnum.is("unknown"));
        assertEquals("datePicker", FormTypeEnum.DATE_PICKER.getValue());
    }
}
