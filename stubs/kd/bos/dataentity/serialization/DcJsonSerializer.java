// Stand-in for the platform's data contract JSON serializer: a bean of one of the given types to a map
// ("_Type_" names the type, the bean's properties follow; a metadata element's by their designer names) and back.
package kd.bos.dataentity.serialization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetadataSerializer;

public class DcJsonSerializer {
    private final List<IDataEntityType> types;

    public DcJsonSerializer(List<IDataEntityType> types) {
        this.types = types;
    }

    public DcJsonSerializer(ListDcxmlBinder binder) {
        this(binder.getDataEntityTypes());
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> serializeToMap(Object bean, Object option) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("_Type_", bean.getClass().getSimpleName());
        map.putAll(bean instanceof AbstractElement ? ((AbstractElement) bean).getProperties() : (Map<String, Object>) JSON.toJSON(bean));
        return map;
    }

    /** A metadata object is written in its map form (_Type_ and properties). */
    public String serializeToString(Object value, Object baseValue) {
        return JSON.toJSONString(value instanceof AbstractElement ? MetadataSerializer.toMap((AbstractElement) value) : value);
    }

    public Object deserializeFromMap(Map<String, Object> map, Object target) {
        return deserializeFromString(JSON.toJSONString(map), target);
    }

    /** The bean of the type "_Type_" names (the first type when it names none). */
    public Object deserializeFromString(String text, Object option) {
        JSONObject json = JSON.parseObject(text);
        for (IDataEntityType t : types) {
            Class<?> cls = ((DataEntityType) t).getJavaClass();
            if (!json.containsKey("_Type_") || cls.getSimpleName().equals(json.getString("_Type_"))) {
                json.remove("_Type_");
                if (AbstractElement.class.isAssignableFrom(cls)) {
                    AbstractElement element = (AbstractElement) json.toJavaObject(cls);
                    json.forEach(element::setProperty);
                    return element;
                }
                return json.toJavaObject(cls);
            }
        }
        return null;
    }
}
