/*
 * Prepares an operation-parameter form from two show parameters: "MetaContext", whose first inner
 * list describes the form's fields, and "Parameter", the stored settings to restore.
 * afterCreateNewData fills the status-field and status combos, then the save-operation choice
 * taken from the parent view, then the data-version check box. Status items per field and the
 * save-operation keys are cached in the page cache as JSON, so propertyChanged can refill the
 * status combo and pick a save key later without the field metadata or the parent's operation
 * list.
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

public class OperationParaEditPlugin extends AbstractFormPlugin {

  private static final String AFTER_OPERATION = "AfterOperation";
  private static final String OPERATE_STATUS = "operatestatus";

  @Override
  public void afterCreateNewData(EventObject e) {
    // MetaContext must be present with at least one inner list, since only get(0) is passed on;
    // Parameter may be null, and each step below then falls back to defaults.
    List<List<Map<String, Object>>> formContext =
        (List<List<Map<String, Object>>>)
            this.getView().getFormShowParameter().getCustomParams().get("MetaContext");
    Map<String, Object> parameter =
        (Map<String, Object>) this.getView().getFormShowParameter().getCustomParams().get("Parameter");
    updateComboItems(formContext.get(0),parameter);
    setSaveAndSubmitCombo(parameter);
    setCheckDataCombo(parameter);
  }

  /**
   * The save-operation choice applies only to submit operations: the parent's "op" map has
   * OperationType "submit", or the parent model's ftype is "submit". In any other case the whole
   * issavepanel is hidden.
   */
  private void setSaveAndSubmitCombo(Map<String, Object> parameter) {
    IFormView parentView = this.getView().getParentView();
    FormShowParameter parentParam = parentView.getFormShowParameter();
    Map<String, Object> op = (Map<String, Object>) parentParam.getCustomParam("op");

    Object type = parentView.getModel().getValue("ftype");
    this.getView().setVisible(false, "saveop");
    // Because && binds tighter than ||, this reads as (op non-empty and op is submit) or ftype is
    // submit.
    if (!CollectionUtils.isEmpty(op) && "submit".equals(op.get("OperationType")) || "submit".equals(type)) {
      ComboEdit combo = (ComboEdit) this.getView().getControl("saveop");
      if (combo != null) {
        List<ComboItem> items = new ArrayList<ComboItem>();
        List<String> saveKeys = new ArrayList<String>();

        // Every parent operation with OperationType "save" becomes an item, with Name as caption
        // and Key as value, so each needs non-null Name and Key. When Ops is empty the combo keeps
        // its items and no saveOpKeys entry is cached, so a later issave change leaves saveop
        // alone.
        List<Map<String, Object>> ops = (List<Map<String, Object>>) parentParam.getCustomParam("Ops");
        if (!CollectionUtils.isEmpty(ops)) {
          for (Map<String, Object> operate : ops) {
            Object opType = (Object) operate.get("OperationType");
            if ("save".equals(opType)) {
              LocaleString caption = new LocaleString(operate.get("Name").toString());
              String value = operate.get("Key").toString();
              items.add(new ComboItem(caption, value));
              saveKeys.add(value);
            }
          }
          combo.setComboItems(items);

          this.getView().getPageCache().put("saveOpKeys", SerializationUtils.toJsonString(saveKeys));
        }

        // Restore the stored save operation, falling back to the first available save key
        if (parameter != null && parameter.get("SaveOpSetting") != null) {
          Map<String, Object> saveOpSetting = (Map<String, Object>) parameter.get("SaveOpSetting");
          String saveOp = saveOpSetting.get("key").toString();
          // Without an explicit isSave flag, a non-blank stored key turns issave on; a blank key
          // leaves issave as it is.
          if (saveOpSetting.get("isSave") == null) {
            if (StringUtils.isNotBlank(saveOp)){
              this.getModel().setValue("issave", true);
            }
          } else {
            this.getModel().setValue("issave", saveOpSetting.get("isSave"));
          }
          // Example: with save keys [s1, s2], a stored key "x" gives saveop s1 and a stored s2 is
          // kept; with no save keys saveop becomes "" whatever was stored.
          if (saveKeys.isEmpty()) {
            saveOp = "";
          } else if (!saveKeys.contains(saveOp)) {
            saveOp = saveKeys.get(0);
          }
          this.getModel().setValue("saveop", saveOp);
        }

        // The combo, hidden at the start, is shown only when issave is true and there are at least
        // two save operations to choose between.
        if (this.getModel().getValue("issave") != null
            && ((Boolean) this.getModel().getValue("issave")) && items.size() > 1) {
          this.getView().setVisible(true, "saveop");
        }
      }
    } else {
      this.getView().setVisible(false, "issavepanel");
    }
  }

  /**
   * The check box is offered only when this form's own OpType is save, submit or audit. Its value
   * comes from the stored CheckDataVersion, and is false when that entry is absent or Parameter is
   * null. Other operation types hide the box.
   */
  private void setCheckDataCombo(Map<String, Object> parameter) {
    List<String> enableOps = Arrays.asList("save", "submit", "audit");
    Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
    Object opType = params.getOrDefault("OpType", null);
    if (opType != null && enableOps.contains(opType.toString())){
      Object checkDataVersion = parameter != null ?  parameter.getOrDefault("CheckDataVersion", false) : false;
      this.getView().getModel().setValue("checkdataversion", checkDataVersion);
    }else {
      this.getView().setVisible(false, "checkdataversion");
    }
  }

  /**
   * Every field whose _Type_ is BillStatusField, ignoring case, becomes an OperateStatusField item
   * keyed by its Id. Its StatusItems list is recorded under that Id, or an empty list when
   * StatusItems is not a List. RelateOperate is always given an empty list here.
   */
  private void updateComboItems(List<Map<String, Object>> formContext, Map<String, Object> parameter) {
    List<ComboItem> statusFieldItems = new ArrayList<ComboItem>();
    Map<String, List<Map<String, Object>>> statusItems = new HashMap<String, List<Map<String, Object>>>();
    List<ComboItem> relateOperate = new ArrayList<ComboItem>();

    if(formContext != null){
      for (Map<String, Object> field : formContext) {
        // Each field map needs non-null _Type_ and Id, as both are converted before the type test.
        String fieldType = field.get("_Type_").toString();
        String fieldId = field.get("Id").toString();

        if (fieldType.equalsIgnoreCase("BillStatusField")) {
          statusFieldItems.add(new ComboItem(new LocaleString(CultureInfoUtils.getDefaultLCId(),
              field.get("Name").toString()), fieldId));
          Object itemsObj = field.get("StatusItems");
          List<Map<String, Object>> items = (itemsObj instanceof List
                  ? (List<Map<String, Object>>) itemsObj
                  : new ArrayList<Map<String, Object>>());
          statusItems.put(fieldId, items);
        }
      }
      this.getPageCache().put("statusItems", SerializationUtils.toJsonString(statusItems));

      ComboEdit combo = (ComboEdit) this.getView().getControl("OperateStatusField");
      combo.setComboItems(statusFieldItems);

      combo = (ComboEdit) this.getView().getControl("RelateOperate");
      combo.setComboItems(relateOperate);
    }

    if (statusFieldItems.size() > 0) {
      // Example: with status fields A and B and no stored StatusFieldId, A is selected. A stored
      // id wins even if it is not among the fields; the lookup below then finds no list and
      // OperateStatus stays unset.
      String statusFieldId =
          (parameter != null && parameter.containsKey("StatusFieldId")
              ? parameter.get("StatusFieldId").toString()
              : statusFieldItems.get(0).getValue());
      this.getModel().setValue("OperateStatusField", statusFieldId);
      ComboEdit statusCombo = (ComboEdit) this.getView().getControl("OperateStatus");
      if (statusCombo != null) {
        List<ComboItem> statusComboItems = this.getComboItemsFromMaps(statusItems.get(statusFieldId));
        statusCombo.setComboItems(statusComboItems);
        // A stored Value is applied as is, without checking it against the listed statuses;
        // otherwise the first status is chosen.
        if (statusComboItems.size() > 0)
          this.getModel()
              .setValue(
                  "OperateStatus",
                  parameter != null && parameter.containsKey("Value")
                      ? parameter.get("Value")
                      : statusComboItems.get(0).getValue());
      }
    }

    if (parameter != null && parameter.containsKey(AFTER_OPERATION)) {
      this.getModel().setValue(AFTER_OPERATION, parameter.get(AFTER_OPERATION));
    }
  }

  /**
   * A null list yields an empty list, and each map needs non-null statusname and statuskey.
   */
  public List<ComboItem> getComboItemsFromMaps(List<Map<String, Object>> list) {
    List<ComboItem> items = new ArrayList<ComboItem>();
    if (list != null) {
      for (Map<String, Object> map : list) {
        items.add(
            new ComboItem(
                new LocaleString(map.get("statusname").toString()), map.get("statuskey").toString()));
      }
    }
    return items;
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    // Choosing another status field rebuilds the status combo from the cached map and selects its
    // first status, dropping the previous choice. A field with no statuses leaves the combo empty
    // and the value unchanged.
    if (e.getProperty().getName().equalsIgnoreCase("operatestatusfield")) {
      String value = e.getChangeSet()[0].getNewValue().toString();
      if (this.getView().getControl(OPERATE_STATUS) != null) {
        ComboEdit combo = (ComboEdit) this.getView().getControl(OPERATE_STATUS);

        Map<String, List<Map<String, Object>>> statusItems =
            (Map<String, List<Map<String, Object>>>)
                SerializationUtils.fromJsonString(
                    this.getPageCache().get("statusItems"), Map.class);
        List<ComboItem> statusComboItems = getComboItemsFromMaps(statusItems.get(value));
        combo.setComboItems(statusComboItems);
        if (statusComboItems.size() > 0){
          this.getModel().setValue(OPERATE_STATUS, statusComboItems.get(0).getValue());
        }
      }
    } else if (e.getProperty().getName().equalsIgnoreCase(AFTER_OPERATION)) {
      String value = e.getChangeSet()[0].getNewValue().toString();
      this.getModel().setValue("afteroperation", value);
    } else if (e.getProperty().getName().equalsIgnoreCase("issave")) {
      // Switching issave on keeps the current saveop when it is one of the cached keys and
      // otherwise takes the first key; the combo appears only for two or more keys. Example: keys
      // [s1, s2] and a blank saveop give s1 with the combo shown. Switching off only hides the
      // combo and keeps saveop's value.
      Boolean isSave = (Boolean) e.getChangeSet()[0].getNewValue();
      if (isSave) {
        String str = this.getView().getPageCache().get("saveOpKeys");
        if (StringUtils.isNotBlank(str)) {
          List<String> saveOpKeys = SerializationUtils.fromJsonStringToList(str, String.class);
          String saveOpValue = "";
          // An empty cached list sets saveop to "".
          if (!saveOpKeys.isEmpty()) {
            if (saveOpKeys.size() > 1) {
              this.getView().setVisible(true, "saveop");
            }
            Object saveOp = this.getModel().getValue("saveop");
            if (saveOp != null) {
              String saveOpKey = saveOp.toString();
              if (StringUtils.isBlank(saveOpKey)) {
                saveOpValue = saveOpKeys.get(0);
              } else if (!saveOpKeys.contains(saveOpKey)) {
                saveOpValue = saveOpKeys.get(0);
              } else {
                saveOpValue = saveOpKey;
              }
            } else {
              saveOpValue = saveOpKeys.get(0);
            }
          }
          this.getModel().setValue("saveop", saveOpValue);
        }
      } else {
        this.getView().setVisible(false, "saveop");
      }
    }
  }
}
