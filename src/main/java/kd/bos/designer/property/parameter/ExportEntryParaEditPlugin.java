/*
 * Sets up the parameter dialog for an entry export operation. It fills the OperateParam combo with
 * entry entities and keeps a list of service plugins as a JSON string in the "plugins" field.
 * Clicking that field opens the modal ide_plugins form with the decoded list. When the form
 * closes, closedCallBack receives the edited list under the action id "selectServicePlugins" and
 * writes it back as JSON. OpType is copied into the parameter map so that the combo builder can
 * drop TreeEntryEntity for a switchentryview operation.
 */
package kd.bos.designer.property.parameter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.CultureInfoUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ExportEntryParaEditPlugin extends AbstractFormPlugin {

    /**
     * The key of both the clickable control and the model field that holds the plugin list as
     * JSON.
     */
    private final static String PLUGINS = "plugins";

    @Override
    public void initialize() {
        // Without this registration, click would not be called for the plugins control.
        this.addClickListeners(new String[] { PLUGINS });
    }



    @Override
    public void afterCreateNewData(EventObject e) {
        // MetaContext must be present, because get(0) is called on it without a null check.
        List<List<Map<String, Object>>> formContext = (List<List<Map<String, Object>>>) this.getView().getFormShowParameter().getCustomParams().get("MetaContext");
        Map<String, Object> parameter = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParams().get("Parameter");
        // A missing parameter is replaced by an empty map, so the put below and the lookups in
        // updateComboItems never meet null.
        if (parameter == null)  parameter = new HashMap<>(16);

        // When a saved parameter exists, this writes OpType into that same map object from the
        // custom params, not into a copy.
        parameter.put("OpType",this.getView().getFormShowParameter().getCustomParams().get("OpType"));

        // 更新下拉列表值
        this.updateComboItems(formContext.get(0), parameter);
        IDataModel model = this.getModel();
        // An empty JSON array is the default when no plugins were saved.
        String plugins = "[]";
        if (parameter.get("Plugins") != null)  plugins = parameter.get("Plugins").toString();
        model.setValue(PLUGINS, plugins);
    }

    @Override
    public void click(EventObject evt) {
        // Only the plugins control is handled; clicks from other keys fall through.
        switch (((Control) evt.getSource()).getKey()) {
            case PLUGINS:
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId("ide_plugins");
                Object plugins = this.getModel().getValue(PLUGINS);

                // A null or blank field gives an empty list; any other value is parsed as a JSON
                // list of maps.
                parameter.setCustomParam("value", plugins == null || StringUtils.isBlank(plugins.toString()) ? new ArrayList<>() : SerializationUtils.fromJsonStringToList(plugins.toString(), Map.class));
                // Passes on the formId that this dialog itself received.
                parameter.setCustomParam("formId", this.getView().getFormShowParameter().getCustomParam("formId"));
                parameter.setCustomParam("showeventtab", Boolean.FALSE);

                // The action id set here is the one closedCallBack checks before it accepts the
                // returned data.
                parameter.setCloseCallBack(new CloseCallBack(this, "selectServicePlugins"));
                this.getView().showForm(parameter);
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {

        // When the child form returns no data, the plugin list stays as it was.
        if (evt.getReturnData() == null)
            return;

        String actionId = evt.getActionId();
        if ("selectServicePlugins".equalsIgnoreCase(actionId)) {
            Map<String, Object> ret = (Map<String, Object>) evt.getReturnData();
            // The returned map must hold the edited plugin list under "value".
            List<Map<String, Object>> plugins = (List<Map<String, Object>>) ret.get("value");

            this.getModel().setValue(PLUGINS, SerializationUtils.toJsonString(plugins));
        }
    }

    private void updateComboItems(List<Map<String, Object>> formContext, Map<String, Object> parameter) {
        List<ComboItem> operateParamItems = new ArrayList<>();// 操作参数

        if(formContext != null) {
            // 添加键值
            for (Map<String, Object> field : formContext) {
                String fieldType = field.get("_Type_").toString();
                if (fieldType.equalsIgnoreCase("EntryEntity") || fieldType.equalsIgnoreCase("TreeEntryEntity")
                        || fieldType.equalsIgnoreCase("SubEntryEntity") || fieldType.equalsIgnoreCase("JsonSubEntryEntity") || fieldType.equalsIgnoreCase("TreeSubEntryEntity") || fieldType.equalsIgnoreCase("EmbedSubEntryEntity")) {
                    // This skip applies only to TreeEntryEntity. Example: for OpType
                    // switchentryview, a TreeEntryEntity is left out, while a TreeSubEntryEntity
                    // is still listed. The parameter map is never null here, because
                    // afterCreateNewData replaced a null one.
                    if (fieldType.equalsIgnoreCase("TreeEntryEntity") && "switchentryview".equals(parameter.get("OpType"))) {
                        continue;
                    }
                    operateParamItems.add(new ComboItem(new LocaleString(CultureInfoUtils.getDefaultLCId(), field.get("Name").toString()), field.get("Id").toString()));
                }
            }

            // 设置执行参数下拉列表值
            ComboEdit combo = (ComboEdit) this.getView().getControl("OperateParam");
            // The combo items are replaced only when a context list exists.
            combo.setComboItems(operateParamItems);
        }

        // 设置默认值
        if(operateParamItems.size() > 0)
            this.getModel().setValue("OperateParam", (parameter != null && parameter.containsKey("EntryId")) ? parameter.get("EntryId") : operateParamItems.get(0).getValue());
    }

}
