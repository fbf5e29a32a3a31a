/*
 * Builds the parameter dialog for a status-setting operation from the form metadata passed in
 * custom params. It fills one combo with the form's BillStatusField fields, another with its
 * TextField fields, and a third with the statuses of the selected status field. Saved values from
 * "Parameter" are restored, and the first item is used where none was saved. Each status field's
 * raw items are cached in the page cache as JSON during setup, because propertyChanged reads that
 * cache to rebuild the status combo when another status field is picked. The checkdataversion
 * field is shown and filled only for the save, submit and audit operation types.
 */
package kd.bos.designer.property.parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.CultureInfoUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AuditParaEditPlugin extends AbstractFormPlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        // Only the first inner list of MetaContext is read. When MetaContext is absent, the method
        // returns before any combo is filled or the checkdataversion field is handled.
        List<List<Map<String, Object>>> formContext = (List<List<Map<String, Object>>>) this.getView().getFormShowParameter().getCustomParams().get("MetaContext");
        if (formContext == null)
            return;

        // This holds the values saved earlier and may be null. In that case the first item of each
        // combo becomes the default.
        Map<String, Object> parameter = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParams().get("Parameter");

        // 更新下拉列表值
        this.updateComboItems(formContext.get(0), parameter);

        // 初始化连续复核checkbox
        this.setCheckDataCombo(parameter);
    }

    /**
     * The loop collects combo items and builds the status cache, and the defaults are then applied
     * to the model. The default steps run only when matching fields were found, so a form with no
     * text fields leaves AuditCommentField unset.
     */
    private void updateComboItems(List<Map<String, Object>> formContext, Map<String, Object> parameter) {
        // 获取表单的状态字段ComboItem
        List<ComboItem> statusFieldItems = new ArrayList<>();
        // Keyed by status field Id. Each value is that field's raw StatusItems list, which is
        // later converted by getComboItemsFromMaps.
        Map<String, List<Map<String, Object>>> statusItems = new HashMap<>(); // key fieldId
        List<ComboItem> commentFieldItems = new ArrayList<>();

        if (formContext != null) {
            for (Map<String, Object> field : formContext) {
                // Every field map must carry _Type_, Id and Name, because toString is called on
                // each value directly.
                String fieldType = field.get("_Type_").toString();
                String fieldId = field.get("Id").toString();
                if (fieldType.equalsIgnoreCase("BillStatusField")) {
                    statusFieldItems.add(new ComboItem(new LocaleString(CultureInfoUtils.getDefaultLCId(), field.get("Name").toString()), fieldId));
                    Object itemsObj = field.get("StatusItems");
                    // A missing or non-list StatusItems value becomes an empty list. The field
                    // then still appears in the combo, but it offers no statuses.
                    List<Map<String, Object>> items = itemsObj instanceof List ? (List<Map<String, Object>>) itemsObj : new ArrayList<>();
                    statusItems.put(fieldId, items);
                }

                if (fieldType.equalsIgnoreCase("TextField")) {
                    commentFieldItems.add(new ComboItem(new LocaleString(CultureInfoUtils.getDefaultLCId(), field.get("Name").toString()), field.get("Id").toString()));
                }
            }

            // Stored as JSON so that propertyChanged can look up the statuses of a newly picked
            // field without rereading MetaContext.
            this.getPageCache().put("statusItems", SerializationUtils.toJsonString(statusItems));
            ComboEdit combo = (ComboEdit) this.getView().getControl("AuditStatusField");
            combo.setComboItems(statusFieldItems);
            combo = (ComboEdit) this.getView().getControl("AuditCommentField");
            combo.setComboItems(commentFieldItems);
        }

        if (!statusFieldItems.isEmpty()) {
            // A saved StatusFieldId takes precedence over the first field. Example: with status
            // fields A and B and saved {StatusFieldId: B}, B is selected and B's statuses fill the
            // AuditStatus combo.
            String statusFieldId = (parameter != null && parameter.containsKey("StatusFieldId")) ? parameter.get("StatusFieldId").toString() : statusFieldItems.get(0).getValue();
            this.getModel().setValue("AuditStatusField", statusFieldId);
            ComboEdit statusCombo = (ComboEdit) this.getView().getControl("AuditStatus");
            // An id that is not in the cache yields null, which getComboItemsFromMaps turns into
            // an empty list, so AuditStatus is left unset.
            List<ComboItem> statusComboItems = getComboItemsFromMaps(statusItems.get(statusFieldId));
            statusCombo.setComboItems(statusComboItems);
            if (!statusComboItems.isEmpty()) {
                // The saved status key is stored under "Value", not under a status-specific name.
                this.getModel().setValue("AuditStatus", (parameter != null && parameter.containsKey("Value")) ? parameter.get("Value") :
                        statusComboItems.get(0).getValue());
            }
        }
        if (!commentFieldItems.isEmpty()) {
            // The saved comment field is read from the key "commentFieldId", which starts with a
            // lowercase letter, unlike "StatusFieldId".
            this.getModel().setValue("AuditCommentField", (parameter != null && parameter.containsKey("commentFieldId")) ? parameter.get("commentFieldId") :
                    commentFieldItems.get(0).getValue());
        }
    }

    /**
     * Maps each status entry to a ComboItem, with statusname as the caption in the default
     * language and statuskey as the value. A null list gives an empty result.
     */
    public List<ComboItem> getComboItemsFromMaps(List<Map<String, Object>> list) {
        List<ComboItem> items = new ArrayList<>();
        if (list != null) {
            for (Map<String, Object> map : list) {
                items.add(new ComboItem(new LocaleString(CultureInfoUtils.getDefaultLCId(), map.get("statusname").toString()), map.get("statuskey").toString()));
            }
        }
        return items;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        // Field keys are compared ignoring case, so this matches the AuditStatusField key used
        // during setup.
        if (event.getProperty().getName().equalsIgnoreCase("auditstatusfield")) {
            // Only the first entry of the change set is used as the newly chosen status field Id.
            String value = event.getChangeSet()[0].getNewValue().toString();
            ComboEdit combo = (ComboEdit) this.getView().getControl("auditstatus");
            // Rebuilds the map from the JSON written in updateComboItems, so that method must have
            // run earlier on this page.
            Map<String, List<Map<String, Object>>> statusItems = SerializationUtils.fromJsonString(this.getPageCache().get("statusItems"), Map.class);
            List<ComboItem> statusComboItems = getComboItemsFromMaps(statusItems.get(value));
            combo.setComboItems(statusComboItems);
            if (!statusComboItems.isEmpty()) {
                // Switching the status field always resets the status to the first status of the
                // new field, discarding the earlier choice.
                this.getModel().setValue("auditstatus", statusComboItems.get(0).getValue());
            }
        }
    }

    private void setCheckDataCombo(Map<String, Object> parameter) {
        List<String> enableOps = Arrays.asList("save", "submit", "audit");
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Object opType = params.getOrDefault("OpType", null);
        // The OpType match is exact and case-sensitive. For any other or missing OpType, the field
        // is hidden and its value is not set.
        if (opType == null || !enableOps.contains(opType.toString())) {
            this.getView().setVisible(false, new String[] {"checkdataversion"});
            return;
        }
        // A saved CheckDataVersion value is restored. Without one, or without any parameter, the
        // value is false.
        Object checkDataVersion = parameter != null ? parameter.getOrDefault("CheckDataVersion", false) : false;
        this.getView().getModel().setValue("checkdataversion", checkDataVersion);
    }
}
