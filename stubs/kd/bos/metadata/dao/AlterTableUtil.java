// Stand-in for the platform's table tool: the columns of a table as the H2 database holds them.
package kd.bos.metadata.dao;

import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AlterTableUtil {
    /** The table with its columns, or null when the database has no such table. */
    public static DbMetadataTable getTableSchema(String routeKey, String table, boolean cached) {
        if (table == null || !DB.exitsTable(DBRoute.of(routeKey), table)) {
            return null;
        }
        DbMetadataTable t = new DbMetadataTable(table);
        DB.query(DBRoute.of(routeKey), "select column_name from information_schema.columns where upper(table_name) = upper(?) order by ordinal_position",
                new Object[] { table }, rs -> {
                    while (rs.next()) {
                        t.getColumns().add(new DbMetadataColumn(rs.getString(1).toLowerCase()));
                    }
                    return null;
                });
        return t;
    }
}
