// Stand-in for the platform's save service: stores rows under their type's entity number; the rows of
// entities that the project's SQL reads from platform tables (TABLES) are written to those tables too.
package kd.bos.servicehelper.operation;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class SaveServiceHelper {
    /** Entity number: table, then its columns and the properties they hold. */
    public static final Map<String, String[]> TABLES = new HashMap<>();

    static {
        TABLES.put("bos_devportal_unitrelform", new String[] { "t_meta_bizunitrelform", "fformid", "form", "fbizappid", "bizapp", "fbizunitid", "bizunit" });
    }

    public static Object[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            MemoryStore.get().save(row.getDynamicObjectType().getName(), row);
            tableRow(row.getDynamicObjectType().getName(), row, false);
        }
        return rows;
    }

    /** Inserts (or deletes) the table row of a stored row whose entity has a table. */
    static void tableRow(String entity, DynamicObject row, boolean delete) {
        String[] t = TABLES.get(entity);
        if (t == null) {
            return;
        }
        StringBuilder cols = new StringBuilder();
        Object[] values = new Object[(t.length - 1) / 2];
        for (int i = 1; i < t.length; i += 2) {
            cols.append(i == 1 ? "" : delete ? " and " : ", ").append(t[i]).append(delete ? " = ?" : "");
            values[i / 2] = QFilter.valueOf(row, t[i + 1]);
        }
        String marks = String.join(", ", java.util.Collections.nCopies(values.length, "?"));
        DB.execute(DBRoute.meta, delete ? "delete from " + t[0] + " where " + cols
                : "insert into " + t[0] + " (" + cols + ") values (" + marks + ")", values);
    }
}
