/*
 * Sets up the parameter dialog for an entry-delete operation. The OperateParam combo is filled
 * with the entry entities from the first MetaContext list, and the saved EntryId is preselected,
 * falling back to the first entry. AfterDelRowFocus is restored from the saved parameter and
 * defaults to "previous".
 */
package kd.bos.designer.property.parameter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.CultureInfoUtils;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DelEntryParaEditPlugin extends AbstractFormPlugin {

    /**
     * The same key is used for the saved parameter and for the model field.
     */
    private static final String AFTER_DEL_ROW_FOCUS = "AfterDelRowFocus";
    private static final String PREVIOUS = "previous";


    @Override
    public void afterCreateNewData(EventObject e) {
        // MetaContext must be present, because get(0) is called on it without a null check.
        List<List<Map<String, Object>>> formContext = (List<List<Map<String, Object>>>) this.getView().getFormShowParameter().getCustomParams().get("MetaContext");
        Map<String, Object> parameter = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParams().get("Parameter");

        // 更新下拉列表值
        this.updateComboItems(formContext.get(0), parameter);

        // Example: a saved {AfterDelRowFocus: "next"} is written back unchanged, and an absent key
        // gives "previous".
        if (parameter != null && parameter.containsKey(AFTER_DEL_ROW_FOCUS)) {
            this.getModel().setValue(AFTER_DEL_ROW_FOCUS, parameter.get(AFTER_DEL_ROW_FOCUS));
        } else {
            this.getModel().setValue(AFTER_DEL_ROW_FOCUS, PREVIOUS);
        }
    }

    /**
     * A saved EntryId is applied without checking that it is among the listed entries. When no
     * entry entity is found, OperateParam keeps its current value.
     */
    private void updateComboItems(List<Map<String, Object>> formContext, Map<String, Object> parameter) {
        List<ComboItem> operateParamItems = new ArrayList<>();// 操作参数

        if(formContext != null) {
            // 添加键值
            for (Map<String, Object> field : formContext) {
                String fieldType = field.get("_Type_").toString();
                // Six entry types are accepted, compared ignoring case, and any other field type
                // is ignored.
                if (fieldType.equalsIgnoreCase("EntryEntity") || fieldType.equalsIgnoreCase("SubEntryEntity") || fieldType.equalsIgnoreCase("TreeEntryEntity") || fieldType.equalsIgnoreCase("JsonSubEntryEntity") || fieldType.equalsIgnoreCase("TreeSubEntryEntity") || fieldType.equalsIgnoreCase("EmbedSubEntryEntity"))
                    operateParamItems.add(new ComboItem(new LocaleString(CultureInfoUtils.getDefaultLCId(), field.get("Name").toString()), field.get("Id").toString()));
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
