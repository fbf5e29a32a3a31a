/*
 * Lists which form features are switched on, as a semicolon-separated string of localized labels.
 * The value, a map or a JSON string of one, is deserialized into a Features object. Each declared
 * primitive boolean field that is true, and whose lowercased name is a key of the label table,
 * adds its label.
 */
package kd.bos.designer.property.alias;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Features;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataSerializer;

/**
 * @Description bos_formmetadata Features转换器
 */
public class FeaturesConverter extends AbstractPropertyConverter {
    private static final Log log = LogFactory.getLog(FeaturesConverter.class);
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    @SuppressWarnings("unchecked")
    @Override
    public Object convert(Object value) {
        // Null or blank input gives null.
        if (StringUtils.isBlank(value)) {
            return null;
        }
        StringBuilder alias = new StringBuilder();
        // Keys are lowercase because field names are lowercased before lookup, so a field named
        // Copyable still matches "copyable".
        Map<String, String> param = new HashMap<String, String>(12);
        param.put("copyable", ResManager.loadKDString("允许复制", "FeaturesConverter_0", BOS_DESIGNER_PLUGIN, new Object[0]));
        param.put("exportable", ResManager.loadKDString("允许导出", "FeaturesConverter_1", BOS_DESIGNER_PLUGIN, new Object[0]));
        param.put("bulkeditable", ResManager.loadKDString("允许批量修改", "FeaturesConverter_2", BOS_DESIGNER_PLUGIN, new Object[0]));
        param.put("multifillable", ResManager.loadKDString("允许批量填充", "FeaturesConverter_3", BOS_DESIGNER_PLUGIN, new Object[0]));
        param.put("importable", ResManager.loadKDString("允许导入", "FeaturesConverter_4", BOS_DESIGNER_PLUGIN, new Object[0]));
        param.put("converttote", ResManager.loadKDString("允许单据转换携带", "FeaturesConverter_5", BOS_DESIGNER_PLUGIN, new Object[0]));
        param.put("seriesnewtote", ResManager.loadKDString("允许连续新增携带。", "FeaturesConverter_6", BOS_DESIGNER_PLUGIN, new Object[0]));
        param.put("allowvoucher", ResManager.loadKDString("允许凭证生成", "FeaturesConverter_7", BOS_DESIGNER_PLUGIN, new Object[0]));
        Map<String, Object> map = value instanceof Map ? (Map<String, Object>) value : (Map<String, Object>) SerializationUtils.fromJsonString((String) value, Map.class);
        // The map is read with a DynamicFormModel serializer, and the result must be a Features
        // object or the cast throws ClassCastException.
        Features features = (Features) new MetadataSerializer("DynamicFormModel").deserializeFromMap(map, null);
        for (Field ft : features.getClass().getDeclaredFields()) {
            // Only primitive boolean fields pass, since the Boolean wrapper's type name is
            // java.lang.Boolean.
            if (StringUtils.equalsIgnoreCase(ft.getType().getName(), "boolean")) {
                ft.setAccessible(true);
                String ftName = ft.getName().toLowerCase();
                try {
                    // A true field with no label, or a labelled field that is false, adds nothing.
                    if (ft.getBoolean(features)) {
                        if (param.containsKey(ftName)) {
                            // Output order follows getDeclaredFields, whose order the JVM does not
                            // guarantee.
                            alias.append(alias.length() == 0 ? alias.toString() : ";").append(param.get(ftName));
                        }
                    }
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    // A field that cannot be read is logged and skipped; the remaining fields
                    // still count.
                    log.info(e.getMessage());
                }
            }
        }
        return alias.toString();
    }
}
