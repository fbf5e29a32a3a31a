/*
 * Backs the list of plugin binding records. It blocks delete and status conversion unless every
 * selected record belongs to the current ISV, and it hides records that have no linked form.
 */
package kd.bos.designer.dynplugin;

import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.isv.ISVService;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 动态事件卡片页 list
 */
public class DynPluginBindList extends AbstractListPlugin {

  private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
  /** ISV 信息 Key */
  private static final String KEY_ISV = "isv";
  /** 页面 Form ID */
  private static final String FORMID = "bos_dynpluginbind";

  /**
   * 删除、状态转换操作前，判断是否包含非当前开发商的动态插件信息
   *
   * @param args
   */
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    // Only delete and status conversion are checked; other operations run unchanged.
    if ((args.getSource() instanceof Delete) || (args.getSource() instanceof StatusConvert)) {
      Object[] pkIds = ((IListView) this.getView()).getSelectedRows().getPrimaryKeyValues();
      // An empty selection cancels the operation with a refresh hint.
      if (pkIds == null || pkIds.length == 0) {
        this.getView().showTipNotification(
            ResManager.loadKDString("数据不存在，请刷新后重试。", "DynPluginList_0", BOS_DESIGNER_PLUGIN));
        args.setCancel(true);
        return;
      }

      // Selected records are read from the cache through the binding page's entity type.
      Map<Object, DynamicObject> objs = BusinessDataReader.loadFromCache(pkIds,
          EntityMetadataCache.getDataEntityType(FORMID));
      if (objs == null) {
        this.getView().showTipNotification(
            ResManager.loadKDString("数据不存在，请刷新后重试。", "DynPluginList_0", BOS_DESIGNER_PLUGIN));
        args.setCancel(true);
        return;
      }

      String currentIsv = ISVService.getISVInfo().getId();
      for (Map.Entry<Object, DynamicObject> objMap : objs.entrySet()) {
        DynamicObject object = objMap.getValue();
        // A missing isv counts as "". A null current ISV id skips the check, and the first record
        // that does not match cancels the whole operation.
        String isv = object.get(KEY_ISV) == null ? "" : (String)object.get(KEY_ISV);
        if (currentIsv != null && !(currentIsv.equals(isv))) {
          this.getView().showTipNotification(ResManager.loadKDString("包含非当前开发商插件，不能删除。",
              "DynPluginList_1", BOS_DESIGNER_PLUGIN));
          args.setCancel(true);
          return;
        }
      }
    }
  }

  /**
   * 组装过滤条件，只展示关联对象非空的数据。
   *
   * @param evt
   */
  public void setFilter(SetFilterEvent evt) {
    // Keeps only rows whose linked form number is set.
    evt.getQFilters().add(new QFilter("objecttype.number", "is not null", null));
  }
}
