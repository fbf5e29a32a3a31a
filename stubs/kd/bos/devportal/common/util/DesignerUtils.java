// Stand-in for the platform's designer helpers: the properties an extension of the form may not change, from its stored lock rows (bos_extlockprops).
package kd.bos.devportal.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DesignerUtils {
    public static List<String> getSpecialPropsExtensible(String formId) {
        List<String> props = new ArrayList<>();
        for (DynamicObject row : MemoryStore.get().query("bos_extlockprops", new QFilter[] { new QFilter("formid", "=", formId) })) {
            props.add(row.getString("prop"));
        }
        return props;
    }
}
