/*
 * Clears cached dynamic plugin definitions after records are saved or deleted. After the
 * operation's transaction, the selected rows are split by their interfacetype field. The primary
 * keys of each group then go to one of two caches: the entity-level cache or the form-level cache.
 */
package kd.bos.designer.dynplugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.dynplugin.EntityDynamicPluginCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.form.dynplugin.FormDynamicPluginCache;

public class DynPluginClearCacheOpPlugin extends AbstractOperationServicePlugIn {
    /**
     * Only the "save" and "delete" operation keys clear anything; any other key leaves both caches
     * untouched.
     */
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String key = e.getOperationKey();
        if (this.isSupportClearCache(key)) {
            this.clearCacheByDynPluginBindIds(e.getSelectedRows());
        }
    }

    private void clearCacheByDynPluginBindIds(List<ExtendedDataEntity> selectedRows) {
        if (selectedRows != null) {
            List<Object> opDynPluginIds = new ArrayList(10);
            List<Object> formDynPluginIds = new ArrayList(10);
            Iterator iterator = selectedRows.iterator();

            while(iterator.hasNext()) {
                ExtendedDataEntity dataEntity = (ExtendedDataEntity)iterator.next();
                // A missing interfacetype becomes "" and so lands in the form group; the match on
                // "4" ignores case.
                String interfacetype = dataEntity.getValue("interfacetype") == null ? "" : (String)dataEntity.getValue("interfacetype");
                if (StringUtils.equalsIgnoreCase("4", interfacetype)) {
                    opDynPluginIds.add(dataEntity.getBillPkId());
                } else {
                    formDynPluginIds.add(dataEntity.getBillPkId());
                }
            }

            // Each cache is called only when its group is non-empty; for example, saving two form
            // plugins never touches the entity cache.
            if (!opDynPluginIds.isEmpty()) {
                EntityDynamicPluginCache.clearCacheByDynPluginIds(opDynPluginIds);
            }

            if (!formDynPluginIds.isEmpty()) {
                FormDynamicPluginCache.clearCacheByDynPluginIds(formDynPluginIds);
            }

        }
    }

    private boolean isSupportClearCache(String key) {
        if (!StringUtils.equals("delete", key) && !StringUtils.equals("save", key)) {
            return false;
        } else {
            return true;
        }
    }
}
