/*
 * Guards deletion from the dynamic plugin list. Before a Delete operation runs, the selected
 * records are loaded from cache. The operation is cancelled with a tip when nothing is selected,
 * when the load returns null, or when any loaded record has an isv other than the current
 * developer's id. Other operations pass through unchanged.
 */
package kd.bos.designer.dynplugin;

import java.util.Iterator;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.Delete;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.isv.ISVService;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

public class DynPluginList extends AbstractListPlugin {
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String KEY_ISV = "isv";
    private static final String FORMID = "bos_dynplugin";

    public DynPluginList() {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Delete) {
            // A null or empty selection is handled in the else branch below with the same "data
            // does not exist" tip as a null load result.
            Object[] pkIds = ((IListView)this.getView()).getSelectedRows().getPrimaryKeyValues();
            if (pkIds != null && pkIds.length != 0) {
                Map<Object, DynamicObject> objs = BusinessDataReader.loadFromCache(pkIds, EntityMetadataCache.getDataEntityType("bos_dynplugin"));
                if (objs == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据不存在，请刷新后重试。", "DynPluginList_0", "bos-designer-plugin", new Object[0]));
                    args.setCancel(true);
                } else {
                    String currentIsv = ISVService.getISVInfo().getId();
                    Iterator iterator = objs.entrySet().iterator();

                    String isv;
                    // The loop returns, letting the delete go ahead, once every loaded record has
                    // matched; the first mismatch exits the loop and cancels. A missing isv counts
                    // as "", and a null current id lets every record pass.
                    do {
                        if (!iterator.hasNext()) {
                            return;
                        }

                        Map.Entry<Object, DynamicObject> objMap = (Map.Entry)iterator.next();
                        DynamicObject object = (DynamicObject)objMap.getValue();
                        isv = object.get("isv") == null ? "" : (String)object.get("isv");
                    } while(currentIsv == null || currentIsv.equals(isv));

                    this.getView().showTipNotification(ResManager.loadKDString("包含非当前开发商插件，不能删除。", "DynPluginList_1", "bos-designer-plugin", new Object[0]));
                    args.setCancel(true);
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("数据不存在，请刷新后重试。", "DynPluginList_0", "bos-designer-plugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }
}
