/*
 * Edits which columns of a mobile grid are frozen: isfreeze marks a block of leading columns and
 * isfreezer a block of trailing columns. On new data, the form metadata in the context is
 * deserialized and the grid whose id equals itemId is found. Its sequence, invisible, hidden and
 * flat-panel columns are removed, one row is created per remaining column, and the flags are
 * filled from the saved value list. propertyChanged keeps each flag a contiguous block, and
 * beforeFieldPostBack stops a single row from carrying both flags. On OK, the rows go back to the
 * parent as a list of maps.
 */
package kd.bos.designer.property;

import dm.jdbc.util.StringUtil;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.GridFlatPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.mcontrol.mobtable.MobTableAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.list.ListGridViewAp;
import kd.bos.metadata.report.ReportListAp;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.util.CollectionUtils;

/**
 * 移动端表格列冻结
 */
public class MobileGridFieldsControlPlugin extends AbstractFormPlugin {

  private static final String CONTEXT = "context";
  private static final String ENTRY_ENTITY = "entryentity";
  private static final String VALUE = "value";
  private static final String LIST_NAME = "listname";
  /**
   * isfreeze applies to a leading run of columns and isfreezer to a trailing run; the cascade in
   * propertyChanged keeps each run contiguous.
   */
  private static final String IS_FREEZE = "isfreeze";
  private static final String IS_FREEZER = "isfreezer";
  private static final String FREEZE_LIST_KEY = "freezelistkey";

  /**
   * 事件注册
   */
  @Override
  public void registerListener(EventObject e) {
    this.addClickListeners(new String[] {"btnok"});
    super.registerListener(e);
  }

  /**
   * 初始化结束后需要填充一个表格中的key，和listname
   */
  @Override
  public void afterCreateNewData(EventObject e) {
    PropertyEditHelper propertyEditHelper = new PropertyEditHelper();
    String modelType = propertyEditHelper.getModelType(getView());
    // Outside the form designer, and for report models, only leading freezing is offered: the
    // isfreeze header is relabeled and the isfreezer column is hidden.
    if (!propertyEditHelper.isFormDesigner(this.getView()) || StringUtils.equalsIgnoreCase("ReportFormModel", modelType)) {
      EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
      String caption = ResManager.loadKDString("列冻结", "MobileGridFieldsControlPlugin_0","bos-designer-plugin", new Object[0]);
      entryGrid.setColumnProperty(IS_FREEZE,"header", caption);
      this.getView().setVisible(Boolean.FALSE, new String[]{IS_FREEZER});
    }
    String itemId = propertyEditHelper.getItemId(getView());
    // 前端传入的context数据
    Map<String, List<ControlAp<?>>> gridColumn = getGridColumn(propertyEditHelper);
    List<Map<String, Object>> columValues = new ArrayList<>(10);
    Object paramValue = propertyEditHelper.getParamValue(this.getView(), VALUE);
    // This is the configuration saved by an earlier OK. Its flags are strings, because
    // returnDataToParent stores them with getString.
    if (paramValue instanceof List) {
      columValues = (List<Map<String, Object>>) propertyEditHelper.getParamValue(this.getView(), VALUE);
    }
    List<ControlAp<?>> controlAps = gridColumn.get(itemId);
    if (CollectionUtils.isNotEmpty(controlAps)) {
      this.getModel().clearNoDataRow();
      // Exactly one row is created per column, at the same index as in controlAps; setFreeze and
      // setFreezer rely on that alignment.
      this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, controlAps.size());
      DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
      this.setFreeze(controlAps, entryEntity, columValues);
      // setFreezer never writes the key or name columns, so it must run after setFreeze, which
      // fills them for every row.
      this.setFreezer(controlAps, entryEntity, columValues);
    }
  }

  /**
   * Returns a map holding at most the single grid whose id equals itemId, or an empty map when the
   * context is missing or empty or no grid matches. In that case afterCreateNewData creates no
   * rows.
   */
  private Map<String, List<ControlAp<?>>> getGridColumn(PropertyEditHelper propertyEditHelper) {
    List<Map<String, Object>> context = new ArrayList<>(10);
    Object paramValue = propertyEditHelper.getParamValue(this.getView(), CONTEXT);
    if (paramValue instanceof List) {
      context = (List<Map<String, Object>>) paramValue;
    }
    Map<String, List<ControlAp<?>>> map = new HashMap<>(16);
    if (CollectionUtils.isNotEmpty(context)) {
      FormMetadata formMetadata = FormTreeBuilder.deserialzeFormMetadata(context);
      formMetadata.createIndex();
      List<ControlAp<?>> items = formMetadata.getItems();
      for (ControlAp<?> item : items) {
        // Only these four grid kinds count; they are cast to ContainerAp to reach their columns.
        if (item instanceof MobTableAp || (item instanceof ListGridViewAp) || (item instanceof EntryAp) || item instanceof ReportListAp) {
          List<ControlAp<?>> gridItems = ((ContainerAp) item).getItems();
          String itemId = propertyEditHelper.getItemId(this.getView());
          if (StringUtil.equals(itemId, item.getId())) {
            // The column list is pruned in place before it is stored, so the row count reflects
            // visible columns only.
            removeInvisibleItem(gridItems);
            map.put(itemId, gridItems);
          }
        }
      }
    }
    return map;
  }

  /**
   * Scans from the last column leftward for the first one saved with isfreeze true; that column
   * and every one before it are then set to TRUE. Example: four columns with column 2 saved true:
   * i=3 does not match, i=2 matches, so index=2 and rows 0–2 become TRUE. Rows scanned by the
   * first loop also get their key and name, and the second loop covers the rest.
   */
  private void setFreeze(List<ControlAp<?>> controlAps, DynamicObjectCollection entryEntity, List<Map<String, Object>> columValues) {
    int index = 0;
    boolean isFreeeze = false;
    for (int i = controlAps.size() - 1; i >= 0; i--) {
      String key = controlAps.get(i).getKey();
      if (controlAps.get(i) instanceof ListColumnAp) {
        key = ((ListColumnAp)controlAps.get(i)).getListFieldId();
      }
      ((DynamicObject) entryEntity.get(i)).set(FREEZE_LIST_KEY, key);
      ((DynamicObject) entryEntity.get(i)).set(LIST_NAME, controlAps.get(i).getName());
      if (CollectionUtils.isNotEmpty(columValues)) {
        for (Map<String, Object> columValue : columValues) {
          if (StringUtil.equals(key, String.valueOf(columValue.get(FREEZE_LIST_KEY)))) {
            // A saved false still copies its value into the row and lets the scan continue
            // leftward.
            isFreeeze = Boolean.parseBoolean((String) columValue.get(IS_FREEZE));
            ((DynamicObject) entryEntity.get(i)).set(IS_FREEZE, columValue.get(IS_FREEZE));
            if (isFreeeze) {
              index = i;
              break;
            }
          }
        }
      }
      if (isFreeeze) {
        break;
      }
    }
    for (int i = 0; i <= index; i++) {
      String key = controlAps.get(i).getKey();
      if (controlAps.get(i) instanceof ListColumnAp) {
        key = ((ListColumnAp)controlAps.get(i)).getListFieldId();
      }
      ((DynamicObject) entryEntity.get(i)).set(FREEZE_LIST_KEY, key);
      ((DynamicObject) entryEntity.get(i)).set(LIST_NAME, controlAps.get(i).getName());
      // index 0 means that either no saved true was found or only the first column was saved true;
      // in both cases row 0 simply copies its own saved value.
      if (index == 0) {
        for (Map<String, Object> columValue : columValues) {
          if (StringUtil.equals(key, String.valueOf(columValue.get(FREEZE_LIST_KEY)))) {
            ((DynamicObject) entryEntity.get(i)).set(IS_FREEZE, columValue.get(IS_FREEZE));
            break;
          }
        }
      } else {
        ((DynamicObject) entryEntity.get(i)).set(IS_FREEZE, Boolean.TRUE);
      }
    }
  }

  /**
   * The mirror of setFreeze. It scans from the first column rightward for the first one saved with
   * isfreezer true, then sets that column and every later one to TRUE. Example: four columns with
   * column 1 saved true gives index=1, so rows 3, 2 and 1 become TRUE.
   */
  private void setFreezer(List<ControlAp<?>> controlAps, DynamicObjectCollection entryEntity, List<Map<String, Object>> columValues) {
    int index = controlAps.size() - 1;
    boolean isFreezer = false;
    // The last column is left out of the scan. If nothing is found, index stays on the last
    // column, and only that row copies its saved value below.
    for (int i = 0; i < controlAps.size() - 1; i++) {
      String key = controlAps.get(i).getKey();
      if (controlAps.get(i) instanceof ListColumnAp) {
        key = ((ListColumnAp)controlAps.get(i)).getListFieldId();
      }
      if (CollectionUtils.isNotEmpty(columValues)) {
        for (Map<String, Object> columValue : columValues) {
          if (StringUtil.equals(key, String.valueOf(columValue.get(FREEZE_LIST_KEY)))) {
            isFreezer = Boolean.parseBoolean((String) columValue.get(IS_FREEZER));
            ((DynamicObject) entryEntity.get(i)).set(IS_FREEZER, columValue.get(IS_FREEZER));
            if (isFreezer) {
              index = i;
              break;
            }
          }
        }
      }
      if (isFreezer) {
        break;
      }
    }
    for (int i = controlAps.size() - 1; i >= index; i--) {
      String key = controlAps.get(i).getKey();
      if (controlAps.get(i) instanceof ListColumnAp) {
        key = ((ListColumnAp)controlAps.get(i)).getListFieldId();
      }
      if (index == controlAps.size() - 1) {
        for (Map<String, Object> columValue : columValues) {
          if (StringUtil.equals(key, String.valueOf(columValue.get(FREEZE_LIST_KEY)))) {
            ((DynamicObject) entryEntity.get(i)).set(IS_FREEZER, columValue.get(IS_FREEZER));
            break;
          }
        }
      } else {
        ((DynamicObject) entryEntity.get(i)).set(IS_FREEZER, Boolean.TRUE);
      }
    }
  }

  /**
   * 实时返回属性列表
   */
  @Override
  public void click(EventObject evt) {
    String key = ((Control) evt.getSource()).getKey();
    if ("btnok".equalsIgnoreCase(key)) {
      this.returnDataToParent();
    }
  }

  private void returnDataToParent() {
    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
    // 移动端表格列配置
    List<Map<String, Object>> value = new ArrayList<>(10);
    Map<String, Object> para = new HashMap<>(16);
    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
    // When there are no rows, the dialog closes without returning anything to the parent.
    if (CollectionUtils.isEmpty(entryEntity)) {
      this.getView().close();
      return;
    }
    if (CollectionUtils.isNotEmpty(entryEntity)) {
      for (DynamicObject dynamicObject : entryEntity) {
        Map<String, Object> map = new HashMap<>(3);
        map.put(FREEZE_LIST_KEY, dynamicObject.getString(FREEZE_LIST_KEY));
        map.put(LIST_NAME, dynamicObject.getString(LIST_NAME));
        // The flags are written as strings; setFreeze and setFreezer parse them back when the
        // dialog reopens.
        map.put(IS_FREEZE, dynamicObject.getString(IS_FREEZE));
        map.put(IS_FREEZER, dynamicObject.getString(IS_FREEZER));
        value.add(map);
      }
    }
    para.put(VALUE, value);
    para.put("itemId", customParams.get("itemId"));
    para.put("metaType", customParams.get("metaType"));
    para.put("propertyName", customParams.get("propertyName"));
    this.getView().returnDataToParent(para);
    this.getView().close();
  }

  /**
   * 行数据变更事件监听
   */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    // A change to one row is spread to its neighbours. Example with five rows: ticking isfreeze on
    // row 2 sets rows 1 and 0 true, and clearing it sets rows 3 and 4 false. isfreezer works the
    // other way round, so ticking row 2 sets rows 3 and 4. The writes happen between beginInit and
    // endInit, and the grid is then refreshed with updateView.
    if ("isfreeze".equalsIgnoreCase(e.getProperty().getName())) {
      ChangeData changeData = e.getChangeSet()[0];
      Boolean newValue = (Boolean) changeData.getNewValue();
      this.getModel().beginInit();
      int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
      if (newValue) {
        for (int i = entryCurrentRowIndex - 1; i >= 0; i--) {
          this.getModel().setValue("isfreeze", newValue, i);
        }
      } else {
        for (int i = entryCurrentRowIndex + 1; i < this.getModel().getEntryRowCount(ENTRY_ENTITY); i++) {
          this.getModel().setValue("isfreeze", newValue, i);
        }
      }
      this.getModel().endInit();
      this.getView().updateView(ENTRY_ENTITY);
    } else if ("isfreezer".equalsIgnoreCase(e.getProperty().getName())) {
      ChangeData changeData = e.getChangeSet()[0];
      Boolean newValue = (Boolean) changeData.getNewValue();
      this.getModel().beginInit();
      int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
      if (newValue) {
        for (int i = entryCurrentRowIndex + 1; i < this.getModel().getEntryRowCount(ENTRY_ENTITY); i++) {
          this.getModel().setValue("isfreezer", newValue, i);
        }
      } else {
        for (int i = entryCurrentRowIndex - 1; i >= 0; i--) {
          this.getModel().setValue("isfreezer", newValue, i);
        }
      }
      this.getModel().endInit();
      this.getView().updateView(ENTRY_ENTITY);
    }
  }

  /**
   * 前端组件触发回传之前触发
   */
  @Override
  public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
    if (e.getSource() instanceof FieldEdit) {
      FieldEdit fieldEdit = (FieldEdit) e.getSource();
      int rowIndex = e.getRowIndex();
      // Ticking isfreeze on a row that already has isfreezer, or the reverse, is cancelled. The
      // cell is refreshed so that the client shows the unchanged value.
      if (StringUtils.equalsIgnoreCase(fieldEdit.getKey(), IS_FREEZE) && (Boolean) e.getValue() && (Boolean) this.getModel().getValue(IS_FREEZER, rowIndex)) {
        e.setCancel(true);
        this.getView().updateView(IS_FREEZE, rowIndex);
      }
      if (StringUtils.equalsIgnoreCase(fieldEdit.getKey(), IS_FREEZER) && (Boolean) e.getValue() && (Boolean) this.getModel().getValue(IS_FREEZE, rowIndex)) {
        e.setCancel(true);
        this.getView().updateView(IS_FREEZER, rowIndex);
      }
    }
  }

  /**
   * 移除掉序号列、不可见和隐藏的列
   */
  private void removeInvisibleItem(List<ControlAp<?>> gridItems) {
    // A list column is matched by its list field id rather than its key, so a sequence column
    // named "fseq" is caught either way. Removal goes through the iterator, so entries can be
    // dropped during the traversal.
    if(CollectionUtils.isNotEmpty(gridItems)) {
      for (Iterator<ControlAp<?>> iterator = gridItems.iterator(); iterator.hasNext(); ) {
        ControlAp<?> controlAp = iterator.next();
        String key = controlAp.getKey();
        if (controlAp instanceof ListColumnAp) {
          key = ((ListColumnAp)controlAp).getListFieldId();
        }
        if ("fseq".equals(key) || controlAp.isInvisible() || controlAp.isHidden() || controlAp instanceof GridFlatPanelAp) {
          iterator.remove();
        }
      }
    }
  }
}
