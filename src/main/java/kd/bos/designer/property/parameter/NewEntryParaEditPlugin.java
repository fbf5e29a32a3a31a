/*
 * Sets up the parameter dialog for an add-entry-row operation. The OperateParam combo is filled
 * with the entry entities from the first MetaContext list, and the saved EntryId is preselected,
 * falling back to the first listed entry. OpType is merged into the parameter map so that tree
 * entry types can be left out for a switchentryview operation.
 */
package kd.bos.designer.property.parameter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.CultureInfoUtils;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

public class NewEntryParaEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // MetaContext must be present, because get(0) is called on it without a null check.
        List<List<Map<String, Object>>> formContext = (List<List<Map<String, Object>>>) this.getView().getFormShowParameter().getCustomParams().get("MetaContext");
        Map<String, Object> parameter = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParams().get("Parameter");
        // An empty map replaces a missing parameter, so the OpType put and the lookups that follow
        // work.
        if (parameter == null)  parameter = new HashMap<>(16);

        // When a saved parameter exists, this writes OpType into that same map object from the
        // custom params.
        parameter.put("OpType",this.getView().getFormShowParameter().getCustomParams().get("OpType"));

        // 更新下拉列表值
        this.updateComboItems(formContext.get(0), parameter);
    }


    /**
     * A saved EntryId is applied as is, even when it is not among the listed entries. When no
     * entry is listed, OperateParam is left unchanged.
     */
    private void updateComboItems(List<Map<String, Object>> formContext, Map<String, Object> parameter) {
        List<ComboItem> operateParamItems = new ArrayList<>();// 操作参数

        if(formContext != null) {
            // 添加键值
            for (Map<String, Object> field : formContext) {
                String fieldType = field.get("_Type_").toString();
                if (fieldType.equalsIgnoreCase("EntryEntity") || fieldType.equalsIgnoreCase("TreeEntryEntity") || fieldType.equalsIgnoreCase("SubEntryEntity") || fieldType.equalsIgnoreCase("JsonSubEntryEntity") || fieldType.equalsIgnoreCase("TreeSubEntryEntity") || fieldType.equalsIgnoreCase("EmbedSubEntryEntity")) {
                    // Both tree entry types are dropped for switchentryview. Example: with
                    // EntryEntity, TreeEntryEntity and TreeSubEntryEntity present, only the
                    // EntryEntity is listed.
                    if ((fieldType.equalsIgnoreCase("TreeEntryEntity") || fieldType.equalsIgnoreCase("TreeSubEntryEntity")) && "switchentryview".equals(parameter.get("OpType"))) {
                        continue;
                    }
                    operateParamItems.add(new ComboItem(new LocaleString(CultureInfoUtils.getDefaultLCId(), field.get("Name").toString()), field.get("Id").toString()));
                }
            }

            // 设置执行参数下拉列表值
            ComboEdit combo = (ComboEdit) this.getView().getControl("OperateParam");
            // The combo items are replaced only when a context list was passed.
            combo.setComboItems(operateParamItems);
        }

        // 设置默认值
        if(operateParamItems.size() > 0)
            this.getModel().setValue("OperateParam", (parameter != null && parameter.containsKey("EntryId")) ? parameter.get("EntryId") : operateParamItems.get(0).getValue());
    }
}
