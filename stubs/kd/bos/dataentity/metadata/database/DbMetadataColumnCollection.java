// Stand-in for the platform's column list of a table: columns in order, found by name (any case).
package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;

import kd.bos.dataentity.RefObject;

public class DbMetadataColumnCollection extends ArrayList<DbMetadataColumn> {
    private static final long serialVersionUID = 1L;

    public boolean TryGetValue(String name, RefObject<DbMetadataColumn> column) {
        for (DbMetadataColumn c : this) {
            if (c.getName().equalsIgnoreCase(name)) {
                column.setValue(c);
                return true;
            }
        }
        return false;
    }
}
