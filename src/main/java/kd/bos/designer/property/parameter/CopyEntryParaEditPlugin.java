/*
 * Sets up the parameter dialog for an entry-copy operation. The OperateParam combo is filled with
 * the entry entities found in the first MetaContext list, and the saved EntryId is selected,
 * falling back to the first entry. IsCopyRelateEntity and copyentrypos are restored from the saved
 * parameter, with defaults of false and "last".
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

public class CopyEntryParaEditPlugin extends AbstractFormPlugin {

    /**
     * Serves both as the saved parameter key and as the model field key.
     */
    private static final String IS_COPY_RELATE_ENTITY = "IsCopyRelateEntity";

    /**
     * This is the model field key; the saved value is read from the differently cased key
     * "CopyEntryPos".
     */
    private static final String COPY_ENTRY_POS = "copyentrypos";

    @Override
    public void afterCreateNewData(EventObject e) {
        // MetaContext must be present here, because get(0) is called on it without a null check.
        List<List<Map<String, Object>>> formContext = (List<List<Map<String, Object>>>) this.getView().getFormShowParameter().getCustomParams().get("MetaContext");
        Map<String, Object> parameter = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParams().get("Parameter");

        // 更新下拉列表值
        this.updateComboItems(formContext.get(0), parameter);

        // Without a saved value, copying of related entities starts unchecked.
        this.getModel().setValue(IS_COPY_RELATE_ENTITY, (parameter != null && parameter.containsKey(IS_COPY_RELATE_ENTITY)) ? parameter.get(IS_COPY_RELATE_ENTITY) :  false);

        // Example: a saved {CopyEntryPos: "first"} sets copyentrypos to "first", and no saved
        // value sets it to "last".
        if (parameter != null && parameter.containsKey("CopyEntryPos"))
            this.getModel().setValue(COPY_ENTRY_POS, parameter.get("CopyEntryPos"));
        else
            this.getModel().setValue(COPY_ENTRY_POS, "last");
    }

    /**
     * Collects the entry entities into the combo. A saved EntryId is then set as is, whether or
     * not it appears among the listed entries. If no entry type is found, OperateParam is left
     * unchanged.
     */
    private void updateComboItems(List<Map<String, Object>> formContext, Map<String, Object> parameter) {
        List<ComboItem> operateParamItems = new ArrayList<>();// 操作参数

        if(formContext != null) {
            // 添加键值
            for (Map<String, Object> field : formContext) {
                String fieldType = field.get("_Type_").toString();
                // Six entry types are accepted, compared ignoring case. Fields of every other type
                // are skipped.
                if (fieldType.equalsIgnoreCase("EntryEntity") || fieldType.equalsIgnoreCase("SubEntryEntity")
                        || fieldType.equalsIgnoreCase("JsonSubEntryEntity") || fieldType.equalsIgnoreCase("TreeEntryEntity") || fieldType.equalsIgnoreCase("TreeSubEntryEntity") || fieldType.equalsIgnoreCase("EmbedSubEntryEntity"))
                    operateParamItems.add(new ComboItem(new LocaleString(CultureInfoUtils.getDefaultLCId(), field.get("Name").toString()), field.get("Id").toString()));
            }

            // 设置执行参数下拉列表值
            ComboEdit combo = (ComboEdit) this.getView().getControl("OperateParam");
            // The combo is replaced only when a context list exists. A null context leaves the
            // combo items as they were.
            combo.setComboItems(operateParamItems);
        }

        // 设置默认值
        if(operateParamItems.size() > 0)
            this.getModel().setValue("OperateParam", (parameter != null && parameter.containsKey("EntryId")) ? parameter.get("EntryId") : operateParamItems.get(0).getValue());
    }
}
