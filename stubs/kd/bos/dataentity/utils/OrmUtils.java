// Stand-in for the platform's ORM helper: the entity type of a Java class.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.clr.DataEntityType;

public class OrmUtils {
    public static DataEntityType getDataEntityType(Class<?> cls) {
        return DataEntityType.getDataEntityType(cls);
    }
}
