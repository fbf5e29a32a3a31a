/*
 * Clears the dynamic-plugin binding cache for the records touched by a delete, enable, disable or
 * save operation. It clears once before the transaction and again after it. Before the transaction
 * it uses the valid extended entities and afterwards the selected rows; both paths pass each row's
 * bill primary key to DynamicPluginBindDesignMeta.clearCacheByBindIds.
 */
package kd.bos.designer.dynplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.metadata.dynplugin.DynamicPluginBindDesignMeta;

public class DynPluginBindClearCacheOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String key = e.getOperationKey();
        if (isSupportClearCache(key)) {
            clearCacheByDynPluginBindIds(e.getValidExtDataEntities());
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String key = e.getOperationKey();
        if (isSupportClearCache(key)) {
            clearCacheByDynPluginBindIds(e.getSelectedRows());
        }
    }

    /**
     * A null list is skipped, but an empty one still calls clearCacheByBindIds with no ids.
     */
    private void clearCacheByDynPluginBindIds(List<ExtendedDataEntity> selectedRows) {
        if (selectedRows != null) {
            List<Object> dynPluginIds = new ArrayList<>(10);
            for (ExtendedDataEntity dataEntity : selectedRows) {
                dynPluginIds.add(dataEntity.getBillPkId());
            }

            DynamicPluginBindDesignMeta.clearCacheByBindIds(dynPluginIds);
        }
    }

    private boolean isSupportClearCache(String key) {
        // Keys are compared exactly, so any other operation key leaves the cache untouched.
        if (StringUtils.equals("delete", key)
                || StringUtils.equals("enable", key)
                || StringUtils.equals("disable", key)
                || StringUtils.equals("save", key)) {
            return true;
        }
        return false;
    }
}
