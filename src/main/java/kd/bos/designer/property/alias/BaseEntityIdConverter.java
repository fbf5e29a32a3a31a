/*
 * Turns an entity id into a readable label by reading its localized name and number from the
 * metadata database for the current language, returned as "name(number)".
 */
package kd.bos.designer.property.alias;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;

/**
 * @Description 基础表配置转换器
 */
public class BaseEntityIdConverter extends AbstractPropertyConverter {
    private static final String   LOCALE_ID = "zh_CN";
    @Override
    public Object convert(Object value) {
        if (value == null) {
            return null;
        }
        SqlParameter[] params = new SqlParameter[2];
        params[0] = new SqlParameter(":FId", java.sql.Types.VARCHAR, value);
        // The locale comes from the current session language, so the same id can give a different
        // label per user language.
        params[1] = new SqlParameter(":FLOCALEID", java.sql.Types.VARCHAR, Lang.get().toString());
        String sql = "select  FNAME, FNUMBER from  T_META_ENTITYDESIGN_L Where FId = ?  AND FLOCALEID = ?";
        try {
            List<Object> formList = DB.query(DBRoute.meta, sql, params, new ResultSetHandler<List<Object>>() {
                @Override
                public List<Object> handle(ResultSet rs) throws SQLException {
                    List<Object> list = new ArrayList<>(1);
                    while (rs.next()) {
                        // A row with name Order and number sm_order gives "Order(sm_order)"; a
                        // null column is printed as "null".
                        list.add(rs.getString(1) + "(" + rs.getString(2) + ")");
                    }
                    return list;
                }
            });
            // No row for this id and language yields an empty string, not null.
            if (formList.isEmpty()) {
                return "";
            }
            return formList.get(0);
        } catch (Exception e) {
            // Any failure is rethrown as a KDException carrying the SQL error code and the SQL
            // text.
            String msg = String.format("error:%s;  sql:%s", e.getMessage(), sql);
            throw new KDException(e, BosErrorCode.sQL, msg);
        }
    }
}
