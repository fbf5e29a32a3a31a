/*
 * Resolves a flex-type id to the name of its bos_flex record, or to an empty string when the id is
 * null or no record is found.
 */
package kd.bos.designer.property.alias;

import java.sql.Types;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FlexTypeConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        if (value == null) {
            return "";
        }
        MainEntityType flexType = EntityMetadataCache.getDataEntityType("bos_flex");
        int dbType = flexType.getPrimaryKey().getDbType();
        // The id is coerced to the primary key's Java type, so "42" becomes 42L for a BIGINT key;
        // non-numeric text throws NumberFormatException.
        if (dbType == Types.BIGINT && !(value instanceof Long)) {
            value = Long.parseLong(value.toString());
        } else if (dbType == Types.INTEGER && !(value instanceof Integer)) {
            value = Integer.parseInt(value.toString());
        }
        DynamicObject data = BusinessDataServiceHelper.loadSingleFromCache(value, "bos_flex");
        if (data == null) {
            return "";
        }
        return data.getString("name");
    }

}
