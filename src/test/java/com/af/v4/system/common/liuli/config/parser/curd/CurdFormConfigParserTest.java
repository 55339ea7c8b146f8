/*
 * Checks that the CRUD_FORM parser compiles a form config into a queryParamsMap that SQLParserUtil
 * turns into query and count SQL. It also checks that the JSON type hands its input back
 * unchanged, and that an unknown form type is refused with code 400.
 */
package com.af.v4.system.common.liuli.config.parser.curd;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.utils.SQLParserUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CurdFormConfigParserTest {

    /**
     * Builds a config on alias u joined to ui with three columns; the argument sets only the
     * second column's formType, so each test can vary it.
     */
    private static JSONObject content(String formType) {
        return new JSONObject("{\"tableName\": \"t_user u\", \"condition\": \"u.f_state = 1\", \"orderBy\": \"u.id DESC\","
                + "\"joinArray\": {\"ui\": {\"type\": \"join\", \"value\": \"t_user_info ui on ui.f_user_id = u.id\"}},"
                + "\"column\": [{\"key\": \"u.f_name\", \"formType\": \"input\", \"queryType\": \"like\"},"
                + "{\"key\": \"ui.f_phone\", \"formType\": \"" + formType + "\", \"queryType\": \"=\"}, {\"key\": \"u.f_age\"}]}");
    }

    @Test
    void crudFormCompilesToQuerySql() {
        JSONObject config = ConfigParser.build(LiuLiConfigTypeEnum.toType("CRUD_FORM")).parse(content("select"));
        JSONObject queryParamsMap = config.getJSONObject("queryParamsMap");
        // Two of the three columns become filter fields; u.f_age, which has neither formType nor
        // queryType, still shows up in the SELECT list below.
        assertEquals(2, queryParamsMap.getJSONObject("selectColumn").length());

        // Works on a copy, leaving queryParamsMap as parsed for the second call; only u is
        // filtered, so the count SQL carries neither the join nor ORDER BY.
        JSONObject sql = SQLParserUtil.getQuerySQL(new JSONObject(queryParamsMap.toString()),
                new JSONObject().put("u_f_name", "张"), null, null);
        assertEquals("SELECT u.f_name AS u_f_name, ui.f_phone AS ui_f_phone, u.f_age AS u_f_age FROM t_user u"
                + "\n\tLEFT OUTER JOIN t_user_info ui on ui.f_user_id = u.id"
                + "\nWHERE u.f_state = 1\n\tAND u.f_name LIKE '%张%'\nORDER BY u.id DESC", sql.getString("querySql"));
        assertEquals("SELECT COUNT(0) FROM t_user u\nWHERE u.f_state = 1\n\tAND u.f_name LIKE '%张%'", sql.getString("countSql"));

        // Filtering on ui_f_phone needs alias ui, so the join is expected in the count SQL as
        // well.
        sql = SQLParserUtil.getQuerySQL(queryParamsMap, new JSONObject().put("ui_f_phone", "138"), null, null);
        assertTrue(sql.getString("countSql").contains("LEFT OUTER JOIN t_user_info ui"));

        JSONObject plain = new JSONObject().put("a", 1);
        // A JSON config is expected back as the very same object, not a copy.
        assertSame(plain, ConfigParser.build(LiuLiConfigTypeEnum.toType("JSON")).parse(plain));
    }

    @Test
    void unknownFormTypeIsRejected() {
        // slider is not an accepted formType, so parsing is expected to fail with code 400.
        ServiceException e = assertThrows(ServiceException.class,
                () -> ConfigParser.build(LiuLiConfigTypeEnum.CRUD_FORM).parse(content("slider")));
        assertEquals(400, e.getCode());
    }
}
