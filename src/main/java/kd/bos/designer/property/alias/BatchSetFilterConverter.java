/*
 * Builds a semicolon-separated list of captions for the filter fields shown in a list's scheme
 * filter view. It rebuilds the form metadata from the inherited context and collects the controls
 * placed directly under the "schemefilterview" control. It then maps each filter column's field
 * name to its caption and keeps the captions of the field names that appear as "TextField" in the
 * value.
 */
package kd.bos.designer.property.alias;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.filter.SchemeFilterColumnAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

public class BatchSetFilterConverter extends AbstractPropertyConverter {

    @SuppressWarnings("unchecked")
    public Object convert(Object value) {
        // Anything other than a list, null included, gives null.
        if (!(value instanceof List)) {
            return null;
        }

        Map<String, LocaleString> cansetFields = canSetFields((List<Map<String, Object>>) context);
        Set<String> aliasSet = new HashSet();
        List<String> showFields = new ArrayList(((List<Map<String, Object>>) value).size());

        for (Map<String, Object> field : (List<Map<String, Object>>) value) {
            // Each entry must carry a non-null TextField, otherwise toString throws.
            showFields.add(field.get("TextField").toString());
        }
        for (Map.Entry<String, LocaleString> entry : cansetFields.entrySet()) {
            if (showFields.contains(entry.getKey())) {
                aliasSet.add(entry.getValue().toString());
            }
        }
        // Captions pass through a HashSet, so equal captions appear once and their order is not
        // fixed; with no match the result is an empty string. Example: value [{TextField: billno}]
        // and a column on billno captioned Bill No gives "Bill No".
        return String.join(";", aliasSet);
    }


    /**
     * Keys are field names, so two columns on the same field keep only the caption put last.
     */
    private Map<String, LocaleString> canSetFields(List<Map<String, Object>> context) {
        List<ControlAp<?>> schemeFilterColumnAps = this.getSchemeFilterColumnAp(context);
        Map<String, LocaleString> canSetField = new HashMap<>();
        for (ControlAp<?> ap : schemeFilterColumnAps) {
            if (ap instanceof SchemeFilterColumnAp) {
                SchemeFilterColumnAp schemeFilterColumnAp = (SchemeFilterColumnAp) ap;
                canSetField.put(schemeFilterColumnAp.getFieldName(), ((SchemeFilterColumnAp) ap).getName());
            }
        }
        return canSetField;
    }

    /**
     * @param context 用于获取gridviewAP的信息
     * @return 获取显示列。
     */
    private List<ControlAp<?>> getSchemeFilterColumnAp(List<Map<String, Object>> context) {
        List<ControlAp<?>> schemeFilterColumnAps = new ArrayList<>();
        // A null context yields no columns, so convert returns an empty string.
        if (context != null) {

            //根据上下文获取它的FormMetadata
            FormMetadata listMetadata = FormTreeBuilder.deserialzeFormMetadata(context);
            listMetadata.createIndex();

            // Requires a control with key schemefilterview in the rebuilt metadata.
            String gridviewId = listMetadata.getItem("schemefilterview").getId();
            for (ControlAp<?> item : listMetadata.getItems()) {
                if (gridviewId.equals(item.getParentId())) {
                    schemeFilterColumnAps.add(item);
                }
            }
        }
        return schemeFilterColumnAps;
    }
}
