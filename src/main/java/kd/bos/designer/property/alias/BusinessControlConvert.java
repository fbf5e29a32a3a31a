/*
 * Turns a form's business-control switches into a semicolon-separated list of localized labels.
 * The value is a map or a JSON string of one. Each key of the fixed key-to-label table whose value
 * is Boolean true contributes its label.
 */
package kd.bos.designer.property.alias;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;

public class BusinessControlConvert extends AbstractPropertyConverter {
    private final static String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    @SuppressWarnings("unchecked")
    @Override
    public Object convert(Object value) {
        // Null or blank input gives null rather than an empty string.
        if (StringUtils.isBlank(value)) {
            return null;
        }
        StringBuilder alias = new StringBuilder();
        // Labels are loaded on every call through ResManager, so they follow the language current
        // at that call.
        Map<String, String> param = new HashMap<String, String>() {

            {
                put("CodeNumber", ResManager.loadKDString("显示编码规则配置", "BusinessControlConvert_0", BOS_DESIGNER_PLUGIN, new Object[0]));
                put("BillType", ResManager.loadKDString("启用单据类型", "BusinessControlConvert_1", BOS_DESIGNER_PLUGIN, new Object[0]));
                put("WorkFlow", ResManager.loadKDString("启用工作流", "BusinessControlConvert_2", BOS_DESIGNER_PLUGIN, new Object[0]));
                put("BOTP", ResManager.loadKDString("参与单据转换", "BusinessControlConvert_3", BOS_DESIGNER_PLUGIN, new Object[0]));
                put("Voucher", ResManager.loadKDString("参与凭证生成", "BusinessControlConvert_4", BOS_DESIGNER_PLUGIN, new Object[0]));
                put("IsQingAnalysis", ResManager.loadKDString("支持轻分析", "BusinessControlConvert_5", BOS_DESIGNER_PLUGIN, new Object[0]));
                put("NoSearchEnabled", ResManager.loadKDString("支持按编码检索", "BusinessControlConvert_6", BOS_DESIGNER_PLUGIN, new Object[0]));
                put("EnableImport", ResManager.loadKDString("允许导入导出", "BusinessControlConvert_7", BOS_DESIGNER_PLUGIN, new Object[0]));
                put("IsPrint", ResManager.loadKDString("支持打印", "BusinessControlConvert_8", BOS_DESIGNER_PLUGIN, new Object[0]));
            }

        };
        // A value that is neither a Map nor a String throws ClassCastException.
        Map<String, Object> map = value instanceof Map ? (Map<String, Object>) value : (Map<String, Object>) SerializationUtils.fromJsonString((String) value, Map.class);
        for (Map.Entry<String, String> entry : param.entrySet()) {
            // The identity test passes only for the Boolean.TRUE object, so a string "true" or a
            // missing key adds nothing.
            if (Boolean.TRUE == map.get(entry.getKey())) {
                // The first label is appended with no separator and later ones after ";"; their
                // order follows HashMap iteration, not the order of the puts.
                alias.append(alias.length() == 0 ? alias.toString() : ";").append(entry.getValue());
            }
        }
        return alias.toString();
    }
}
