/*
 * Describes which fields of a field-set panel are shown, as a semicolon-separated list of their
 * captions. The context holds two lists: the first rebuilds the form metadata, and the first entry
 * of the second names the panel. The FieldAp controls directly under that panel give an
 * id-to-caption map, and the captions of the ids listed in the value are joined.
 */
package kd.bos.designer.property.alias;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

/**
 * 用来展示 是在界面上展示的字段 而不是列表的字段。
 */
public class CollapFieldsConverter extends AbstractPropertyConverter {

    @SuppressWarnings("unchecked")
    public Object convert(Object value) {
        // Non-list input, null included, gives null.
        if (!(value instanceof List)) {
            return null;
        }
        Map<String, LocaleString> cansetFields = canSetFields((List<Map<String, Object>>) context);
        // Only counts are compared: when the value has as many entries as the panel has fields, a
        // single space is returned instead of captions; a null context with an empty value is 0
        // against 0 and also returns the space.
        if (((List<Map<String, Object>>) value).size() == cansetFields.size()) {
            return " ";
        }
        Set<String> aliasSet = new HashSet();
        List<String> showFields = new ArrayList(((List<Map<String, Object>>) value).size());

        for (Map<String, Object> field : (List<Map<String, Object>>) value) {
            // Shown fields are matched by "Id" against each field's id, so the two must use the
            // same value.
            showFields.add(field.get("Id").toString());
        }
        for (Map.Entry<String, LocaleString> entry : cansetFields.entrySet()) {
            if (showFields.contains(entry.getKey())) {
                aliasSet.add(entry.getValue().toString());
            }
        }
        // Captions are deduplicated by the HashSet and come out in no fixed order; with no
        // matching id the result is an empty string.
        return String.join(";", aliasSet);
    }


    /**
     * Maps the id of each FieldAp directly under the panel to its caption; any other control type
     * is skipped.
     */
    private Map<String, LocaleString> canSetFields(List<Map<String, Object>> context) {
        List<ControlAp<?>> fieldAps = this.getFieldAps(context);
        Map<String, LocaleString> canSetField = new HashMap<>();
        for (ControlAp<?> ap : fieldAps) {
            if (ap instanceof FieldAp) {
                FieldAp fieldAp = (FieldAp) ap;
                canSetField.put(fieldAp.getId(), fieldAp.getName());
            }
        }
        return canSetField;
    }

    /**
     * @param context 用于获取表单元数据及字段集面板的信息
     * @return 字段集面板下的字段。
     */
    private List<ControlAp<?>> getFieldAps(List<Map<String, Object>> context) {
        List<ControlAp<?>> fieldAps = new ArrayList<>();
        // The context must hold at least two entries, the second a non-empty list whose first map
        // has an Id, or the lookups below throw.
        if (context != null) {

            //根据上下文第一个节点获取它的FormMetadata
            FormMetadata formMetadata = FormTreeBuilder.deserialzeFormMetadata((List<Map<String, Object>>) context.get(0));
            formMetadata.createIndex();
            // 取第二个节点中第一个控件的Id
            Object id = ((Map) ((List) context.get(1)).get(0)).get("Id");
            // The panel must exist in the metadata under that id.
            String fieldsetpanelapId = formMetadata.getItem(id.toString()).getId();
            for (ControlAp<?> item : formMetadata.getItems()) {
                if (fieldsetpanelapId.equals(item.getParentId())) {
                    fieldAps.add(item);
                }
            }
        }
        return fieldAps;
    }

}
