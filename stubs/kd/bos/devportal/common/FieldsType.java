// Stand-in for the platform's field types of the field map: the designer field types that are mapped, and how fields are created ("fieldCreateWay" of the context).
package kd.bos.devportal.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class FieldsType {
    public static final Map<String, String> FIELD_TYPE_MAPPER = new HashMap<>();

    static {
        for (String type : new String[] { "TextField", "IntegerField", "DecimalField", "AmountField", "DateField",
                "DateTimeField", "ComboField", "CheckBoxField", "BasedataField", "MulBasedataField" }) {
            FIELD_TYPE_MAPPER.put(type, type);
        }
    }

    public static String getFieldCreateWay() {
        Object way = RequestContext.get().getSetting("fieldCreateWay");
        return way == null ? "1" : way.toString();
    }
}
