// Stand-in for the platform's entity metadata cache: an entity's fields are those of its stored rows, and
// its operations are listed on its form's row in bos_formmeta ("operations": [{key, type, name}]).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = new MainEntityType(number);
        for (IDataEntityProperty p : MemoryStore.get().typeOf(number).getProperties()) {
            type.addProperty((DynamicProperty) p);
        }
        return type;
    }

    public static List<Map<String, Object>> getDataEntityOperate(String number) {
        List<Map<String, Object>> ops = new ArrayList<>();
        for (DynamicObject form : MemoryStore.get().query("bos_formmeta", new QFilter[] { new QFilter("number", "=", number) })) {
            Iterable<?> rows = form.containsProperty("operations") ? (Iterable<?>) form.get("operations") : new ArrayList<>();
            for (Object row : rows) {
                Map<String, Object> op = new LinkedHashMap<>();
                DynamicObject r = (DynamicObject) row;
                for (IDataEntityProperty p : r.getDynamicObjectType().getProperties()) {
                    Object v = r.get(p);
                    op.put(p.getName(), v instanceof DynamicObject ? toMap((DynamicObject) v) : v);
                }
                ops.add(op);
            }
        }
        return ops;
    }

    private static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            m.put(p.getName(), row.get(p));
        }
        return m;
    }
}
