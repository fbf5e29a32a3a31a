// Stand-in for the platform's typed JSON serializer: a JSON object whose "_Type_" names one of the known types
// (by simple class name) becomes an instance of that class.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.List;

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

    /** A serializer for metadata objects, which are written in their map form (_Type_ and properties). */
    public DcJsonSerializer(ListDcxmlBinder binder) {
        this.types = new ArrayList<>();
    }

    public String serializeToString(Object value, Object baseValue) {
        return JSON.toJSONString(value instanceof AbstractElement ? MetadataSerializer.toMap((AbstractElement) value) : value);
    }

    public Object deserializeFromString(String text, Object target) {
        JSONObject json = JSON.parseObject(text);
        String name = json.getString("_Type_");
        for (IDataEntityType t : types) {
            Class<?> cls = ((DataEntityType) t).getJavaClass();
            if (cls.getSimpleName().equals(name)) {
                return json.toJavaObject(cls);
            }
        }
        throw new IllegalArgumentException("unknown type " + name);
    }
}
