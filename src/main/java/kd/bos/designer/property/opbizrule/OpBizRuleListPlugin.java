/*
 * Lists the operation business rules of one operation in the "EntryEntity" grid; each row keeps
 * the rule's full JSON in fservice beside its type, key, name, enabled flag and, when the entry
 * defines it, an inherited flag. Rows are loaded from the "OpBizRules" JSON custom parameter. Add
 * and edit open the "ide_opbizruleedit" form, and closedCallBack writes the returned
 * OpBizRuleElement into a new row or the focused row. The extension lock type from ExtensibleDao
 * decides which toolbar buttons and cells are enabled, both at load time and again for each
 * clicked row, and OK returns every row's rule map with its Enable value.
 */
package kd.bos.designer.property.opbizrule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.operation.OpBizRuleElement;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;

public class OpBizRuleListPlugin extends AbstractFormPlugin implements RowClickEventListener {

  private static final String ENTRY_KEY = "EntryEntity";
  private static final String TOOL_BAR_KEY = "advcontoolbarap";
  
  private static final String BTN_OK = "btnok";
  private static final String BTN_ADD = "btnadd";
  private static final String BTN_EDIT = "btnedit";
  private static final String BTN_DELETE = "btndel";
  
  private static final String RULE_TYPE = "ruletypeid";
  private static final String RULE_KEY = "fkey";
  private static final String RULE_NAME = "fname";
  private static final String RULE = "fservice";
  private static final String RULE_ENABLE = "fenabled";
  private static final String META_TYPE = "metaType";
  private static final String META_CONTEXT = "MetaContext";

  private static final String ENTRY_IS_INHERIT = "isinherit";
  
  public void registerListener(EventObject e) {
    // The buttons are registered both as controls and as toolbar items; itemClick handles add,
    // edit and delete, while click handles only OK.
    addClickListeners(new String[] { BTN_OK, BTN_ADD, BTN_EDIT, BTN_DELETE });
  
    addItemClickListeners(new String[] { TOOL_BAR_KEY });
  
    AbstractGrid grid = (AbstractGrid)getControl(ENTRY_KEY);
    grid.addRowClickListener(this);
  }

  public void afterCreateNewData(EventObject e) {
    // "lock" disables add, edit and delete; "speciallock" leaves add enabled; any other value,
    // including "" for a blank entityId, leaves all enabled.
    String lockType = getWebServiceRulesExtensible();
    if ("lock".equals(lockType)) {
      getView().setEnable(Boolean.valueOf(false), new String[] { BTN_ADD, BTN_EDIT, BTN_DELETE });
    } else if ("speciallock".equals(lockType)) {
      getView().setEnable(Boolean.valueOf(false), new String[] { BTN_EDIT, BTN_DELETE });
    }
    Object rulesObj = getView().getFormShowParameter().getCustomParam("OpBizRules");
    if (StringUtils.isNotBlank(rulesObj)) {
      List<String> isvList = Arrays.asList(new String[]{"kingdee", "kdxk", "test", "kdtest"});
      List<Map<String, Object>> rules = SerializationUtils.fromJsonStringToList(rulesObj.toString(), Map.class);
      if ((rules != null) && (rules.size() > 0)) {
        IDataModel model = getModel();
        int i = 0;
        // Rows are created in one batch, and i walks rowKeys in the same order as rules, so rule n
        // fills rowKeys[n].
        int[] rowKeys = model.batchCreateNewEntryRow(ENTRY_KEY, rules.size());
        for (Map<String, Object> rule : rules) {
          model.setValue(RULE_ENABLE, rule.get("Enable"), rowKeys[i]);
          model.setValue(RULE_TYPE, rule.get("RuleType"), rowKeys[i]);
          model.setValue(RULE_KEY, rule.get("Key"), rowKeys[i]);
          model.setValue(RULE_NAME, rule.get("Name"), rowKeys[i]);
          model.setValue(RULE, SerializationUtils.toJsonString(rule), rowKeys[i]);

          DynamicObjectCollection entryRows = getModel().getEntryEntity(ENTRY_KEY);
          // The inherited column is optional in the entry type, so it is written only when the
          // property exists.
          boolean hasIsInheritProp = entryRows.getDynamicObjectType().getProperties().containsKey(ENTRY_IS_INHERIT);

          if (hasIsInheritProp) {
            Object isvFlag = rule.get("IsvFlag");
            if (isvFlag == null) {
              model.setValue(ENTRY_IS_INHERIT, Boolean.valueOf(false), rowKeys[i]);
            } else {
              // a rule from another listed ISV than the bill's own is inherited
              String ruleIsv = String.valueOf(isvFlag);
              String billIsv = (String)getView().getFormShowParameter().getCustomParam("billIsv");
              // A rule is inherited only when its flag is in isvList and differs from billIsv; a
              // listed flag that differs from billIsv gives true, while a flag equal to billIsv,
              // or one not in the list, gives false.
              boolean inherit = (isvList.contains(ruleIsv)) && (!StringUtils.equals(ruleIsv, billIsv));

              model.setValue(ENTRY_IS_INHERIT, Boolean.valueOf(inherit), rowKeys[i]);
              // Under either lock, an inherited row also has its enabled cell locked, so it cannot
              // be switched off.
              if ((inherit) && (("lock".equals(lockType)) || ("speciallock".equals(lockType)))) {
                getView().setEnable(Boolean.valueOf(false), rowKeys[i], new String[] { RULE_ENABLE });
              }
            }
          }
          i++;
        }
      }
    }
  }

  public void itemClick(ItemClickEvent evt) {
    int rowKey;
    FormShowParameter param;
    String key = evt.getItemKey();
    AbstractGrid grid = (AbstractGrid)getView().getControl(ENTRY_KEY);
    // The focus row is -1 when no row is selected; delete and edit both check this.
    rowKey = grid.getEntryState().getFocusRow();
    switch (key) {
    case BTN_ADD:
      // No "service" parameter is passed, so the edit form starts blank and assigns a new Id on
      // OK.
      param = new FormShowParameter();
      param.getOpenStyle().setShowType(ShowType.Modal);
      param.setFormId("ide_opbizruleedit");
      param.setCustomParam("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));

      param.setCustomParam("MetaContext", getView().getFormShowParameter().getCustomParams().get("MetaContext"));
      param.setCloseCallBack(new CloseCallBack(this, "newOpRule"));
      getView().showForm(param);
      break;
    case BTN_EDIT:
      editOpBizRule(rowKey, "");
      break;
    case BTN_DELETE:
      if (rowKey >= 0) {
        getModel().deleteEntryRow(ENTRY_KEY, rowKey);

        // After a delete, a simulated click on the previous row re-applies the button enabling for
        // that row; deleting row 0 skips this and leaves the buttons as they were.
        if (rowKey - 1 >= 0)
        {
          RowClickEvent rowClickEvent = new RowClickEvent(this, rowKey - 1);
          entryRowClick(rowClickEvent);
        }
      } else {
        getView().showTipNotification(ResManager.loadKDString("请先选择一种服务。", "OpBizRuleListPlugin_0", "bos-designer-plugin", new Object[0]));
      }
      break;
    }
  }

  public void click(EventObject evt) {
    Control ctl = (Control)evt.getSource();
    if (ctl.getKey().equals(BTN_OK))
      returnData();
  }

  /**
   * Each row's stored JSON is parsed again and its Enable entry is replaced by the grid cell, so
   * toggling the checkbox is not lost.
   */
  private void returnData()
  {
    List<DynamicObject> rows = getModel().getEntryEntity(ENTRY_KEY);
    List<Map<String, Object>> rules = new ArrayList();
    for (DynamicObject row : rows) {
      Map<String, Object> rule = (Map)SerializationUtils.fromJsonString((String)row.get(RULE), Map.class);
      rule.put("Enable", row.get(RULE_ENABLE));
      rules.add(rule);
    }
    getView().returnDataToParent(rules);
    getView().close();
  }

  public void closedCallBack(ClosedCallBackEvent e) {
    if (e.getReturnData() == null) {
      return;
    }

    // The returned data is cast straight to OpBizRuleElement, which is what the edit form returns.
    OpBizRuleElement rule = (OpBizRuleElement)e.getReturnData();
    IDataModel model = getModel();

    int rowKey = -1;
    // "newOpRule" appends a row; "editOpRule" overwrites the focused row; any other action id
    // writes nothing.
    if ("newOpRule".equals(e.getActionId())) {
      rowKey = model.createNewEntryRow(ENTRY_KEY);
    } else if ("editOpRule".equals(e.getActionId())) {
      AbstractGrid grid = (AbstractGrid)getView().getControl(ENTRY_KEY);
      rowKey = grid.getEntryState().getFocusRow();
    }

    if (rowKey >= 0) {
      model.setValue(RULE_TYPE, rule.getRuleType(), rowKey);
      model.setValue(RULE_KEY, rule.getKey(), rowKey);
      model.setValue(RULE_NAME, rule.getName(), rowKey);
      // The element is serialized back to JSON for fservice, and the row is marked as not
      // inherited because the rule was created or saved here.
      model.setValue(RULE, new DcJsonSerializer(new ListDcxmlBinder(false, new ArrayList<String>())).serializeToString(rule, null), rowKey);
      model.setValue(ENTRY_IS_INHERIT, Boolean.valueOf(false), rowKey);
    }
  }

  public void entryRowClick(RowClickEvent evt)
  {
    if (evt.getRow() < 0) {
      return;
    }
    // Buttons are first re-enabled, then locked again only for an inherited row, so moving off
    // such a row restores them.
    getView().setEnable(Boolean.valueOf(true), new String[] { BTN_ADD, BTN_EDIT, BTN_DELETE });

    int index = evt.getRow();
    Object value = getModel().getValue(ENTRY_IS_INHERIT, index);
    boolean isInherit = (value != null) && (((Boolean)value).booleanValue());
    if (isInherit) {
      String lockType = getWebServiceRulesExtensible();
      if ("speciallock".equals(lockType)) {
        getView().setEnable(Boolean.valueOf(false), new String[] { BTN_EDIT, BTN_DELETE });
      } else if ("lock".equals(lockType)) {
        getView().setEnable(Boolean.valueOf(false), new String[] { BTN_ADD, BTN_EDIT, BTN_DELETE });
      }
    }
  }
  private String getWebServiceRulesExtensible() {
    String entityId = (String)getView().getFormShowParameter().getCustomParam("entityId");
    String modelType = (String)getView().getFormShowParameter().getCustomParam("modelType");
    String opId = (String)getView().getFormShowParameter().getCustomParam("opId");
    if (StringUtils.isBlank(entityId)) {
      return "";
    }
    // The enum's string form is compared by callers with "lock" and "speciallock".
    ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityId, "Operation", modelType, opId, "serverservice");

    return lockType.toString();
  }

  /**
   * A double-click on an inherited row under either lock opens the editor with OK disabled; the
   * edit button always passes "".
   */
  public void entryRowDoubleClick(RowClickEvent evt) {
    int index = evt.getRow();
    Object value = getModel().getValue(ENTRY_IS_INHERIT, index);
    boolean isInherit = (value != null) && (((Boolean)value).booleanValue());
    String isLock = "false";
    if (isInherit) {
      String lockType = getWebServiceRulesExtensible();
      if (("speciallock".equals(lockType)) || ("lock".equals(lockType))) {
        isLock = "true";
      }
    }
    editOpBizRule(index, isLock);
  }

  private void editOpBizRule(int rowKey, String isLock)
  {
    FormShowParameter param = new FormShowParameter();
    param.getOpenStyle().setShowType(ShowType.Modal);
    param.setFormId("ide_opbizruleedit");
    if (rowKey >= 0) {
      IDataModel model = getModel();
      // The row's stored JSON becomes the editor's "service" parameter, which it parses to refill
      // its fields.
      param.setCustomParam("service", model.getValue(RULE, rowKey).toString());
      param.setCustomParam("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
      param.setCustomParam("MetaContext", getView().getFormShowParameter().getCustomParams().get("MetaContext"));
      param.setCustomParam("isLock", isLock);
      param.setCloseCallBack(new CloseCallBack(this, "editOpRule"));
      getView().showForm(param);
    } else {
      getView().showTipNotification(ResManager.loadKDString("请先选择一种服务。", "OpBizRuleListPlugin_0", "bos-designer-plugin", new Object[0]));
    }
  }
}
