/*
 * Adds a clean-log command to the metadata operation log list. Clicking it shows a Yes/No confirm,
 * and a Yes answer calls MetadataLogService.cleanLog, refreshes the list and records an operation
 * log entry.
 */
package kd.bos.designer.meta.log;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;

/**
 * 元数据操作记录列表plugin
 */

public class MetaDataLogListPlugin extends AbstractListPlugin {
    private static final String CLEAN_LOG = "cleanlog";
    private static final String META_LOG = "meta_log";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The item key doubles as the confirm callback id, which confirmCallBack compares
        // case-insensitively.
        if (CLEAN_LOG.equals(key)) {
            ConfirmCallBackListener listener = new ConfirmCallBackListener(CLEAN_LOG, this);
            // The prompt says the last half year of records is kept. The retention itself is
            // applied inside cleanLog.
            this.getView().showConfirm(ResManager.loadKDString("将保留最近半年的记录，确认清理？", "MetaDataLogListPlugin_0", "bos-designer-plugin", new Object[0]), MessageBoxOptions.YesNo, listener);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The base callback runs first; the cleanup happens only for this callback id and a Yes
        // answer.
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equalsIgnoreCase(CLEAN_LOG, messageBoxClosedEvent.getCallBackId()) &&
                messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            MetadataLogService logService =
                    (MetadataLogService) ServiceFactory.getService(MetadataLogService.class);
            logService.cleanLog();
            BillList billList = (BillList) this.getView().getControl("billlistap");
            // The list is refreshed after cleaning so removed rows disappear. The operation is
            // then recorded.
            billList.refresh();
            writeLog();
        }
    }

    private void writeLog() {
        MultiLangEnumBridge opName = new MultiLangEnumBridge("清理日志", "MetaDataLogListPlugin_1", "bos-designer-plugin");
        MultiLangEnumBridge opDescription = new MultiLangEnumBridge("清理元数据操作日志", "MetaDataLogListPlugin_2", "bos-designer-plugin");
        // The entry is recorded under form "meta_log" and operation "cleanlog" with multilingual
        // name and description; the null and "1" arguments are passed as given.
        AppUtils.addOpLog(META_LOG, CLEAN_LOG, null, "1", opName, opDescription, new String[0]);
    }
}
