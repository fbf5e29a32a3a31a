/*
 * Adds export and import of dynamic plugin definitions (list form bos_dynplugin) and their
 * bindings (list form bos_dynpluginbind) to a list view. After a successful exportxml operation,
 * the selected rows' keys go to a CustomMetaDeploy helper, and the URL of the file it produces is
 * opened. After a successful importxml operation, a modal upload form opens. Its close callback,
 * tagged btnimport, passes the returned file string to doImport, which imports each file,
 * refreshes the list and clears cached design metadata for the ids parsed from the imported file
 * names. Both paths get their helper from createFileUtil, which branches on the list's bill form
 * id.
 */
package kd.bos.designer.dynplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.CustomMetaDeploy;
import kd.bos.metadata.dynplugin.DynamicPluginBindDesignMeta;
import kd.bos.metadata.dynplugin.DynamicPluginBindDesignMeta_Lang;
import kd.bos.metadata.dynplugin.DynamicPluginDesignMeta;
import kd.bos.metadata.dynplugin.DynamicPluginDesignMeta_Lang;

public class DynPluginListFilePlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(DynPluginListFilePlugin.class);

    // dynplugin
    private static final String FORMID_DYNPLUGIN = "bos_dynplugin";


    // dynpluginbind
    private static final String FORMID_DYNPLUGINBIND = "bos_dynpluginbind";

    private static final String BTNIMPORT = "btnimport";

    private static final String OP_EXPORT_XML = "exportxml";

    private static final String OP_IMPORT_XML = "importxml";

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    /**
     * Returns the selected rows' primary keys as strings, in selection order. A null or empty
     * selection gives a zero-length array, which doExport treats as "nothing selected".
     */
    private String[] getSelectedIds(){
        ListSelectedRowCollection rows = ((IListView)this.getView()).getSelectedRows();
        if (rows == null || rows.isEmpty()) {
            return new String[0];
        } else {
            String[] ids = new String[rows.size()];
            for(int index = 0; index < rows.size(); ++index) {
                // String.valueOf turns a null key into the text "null" instead of throwing.
                String id = String.valueOf(rows.get(index).getPrimaryKeyValue());
                ids[index] = id;
            }
            return ids;
        }
    }


    /**
     * Pairs the design-metadata type and its _Lang type with a suffix, chosen by bill form id:
     * bos_dynplugin gives "dynplug", bos_dynpluginbind gives "dynplugbind". These are the same
     * endings doImport strips from file names. Any other form id returns null.
     */
    protected CustomMetaDeploy createFileUtil() {
        CustomMetaDeploy fileUtil = null;
        String billFormId = ((IListView)this.getView()).getBillFormId();
        if (StringUtils.equals(FORMID_DYNPLUGIN, billFormId)) {
            IDataEntityType designMetaType = OrmUtils.getDataEntityType(DynamicPluginDesignMeta.class);
            IDataEntityType designMetaTypeLang = OrmUtils.getDataEntityType(DynamicPluginDesignMeta_Lang.class);
            fileUtil = new CustomMetaDeploy(designMetaType, designMetaTypeLang, "dynplug");
        } else if (StringUtils.equals(FORMID_DYNPLUGINBIND, billFormId)) {
            IDataEntityType designMetaType = OrmUtils.getDataEntityType(DynamicPluginBindDesignMeta.class);
            IDataEntityType designMetaTypeLang = OrmUtils.getDataEntityType(DynamicPluginBindDesignMeta_Lang.class);
            fileUtil = new CustomMetaDeploy(designMetaType, designMetaTypeLang, "dynplugbind");
        }
        return fileUtil;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Both branches run only when an operation result exists and is marked successful, so a
        // failed exportxml or importxml does nothing more here.
        if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            String opKey = e.getOperateKey();
            if (StringUtils.equals(opKey, OP_EXPORT_XML)) {
                this.doExport();
            } else if (StringUtils.equals(opKey, OP_IMPORT_XML)) {
                this.showImportForm();
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The action id matches the CloseCallBack built in showImportForm. The return data is read
        // as one string, which doImport splits on ';'.
        if (e.getActionId().equalsIgnoreCase(BTNIMPORT)) {
            this.doImport((String)e.getReturnData());
        }
    }

    private void doExport(){
        String[] ids = this.getSelectedIds();
        if (ids.length == 0) {
            this.getView().showTipNotification(buildExportSelectDataTips());
        } else {
            CustomMetaDeploy fileUtil = this.createFileUtil();
            // exportUrlFile fills this map. Only its "error" and "err_msgs" entries are read
            // below.
            Map<String, Object> exportResult = new HashMap(4);
            String fileUrl = fileUtil.exportUrlFile(ids, exportResult);
            // Runs before any error or blank-URL check, so the cache entry is written for whatever
            // URL came back.
            this.setTempFilePermItem(fileUrl);
            // An error shows a tip but does not return, so a non-blank URL is still opened and
            // reported as a success.
            if (exportResult.get("error") != null) {
                List<String> errMsgs = (List)exportResult.get("err_msgs");
                if (errMsgs != null) {
                    this.getView().showTipNotification(StringUtils.join(errMsgs.toArray(), "\r\n"));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("导出失败。", "BizExtPluginListFilePlugin_3", BOS_DESIGNER_PLUGIN, new Object[0]));
                }
            }

            if (StringUtils.isNotBlank(fileUrl)) {
                this.getView().openUrl(fileUrl);
                this.getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "BizExtPluginListFilePlugin_4", BOS_DESIGNER_PLUGIN, new Object[0]), Integer.valueOf(5000));
            }

        }
    }

    /**
     * Reads the "id" query parameter from the export URL. It stores, under the key
     * "TempFileCheckId:" plus that id, a JSON map of entityNum bos_dynplugin and appId bos, with
     * 7200 as the expiry argument. The entityNum stays bos_dynplugin even on the binding list.
     */
    private void setTempFilePermItem(String url) {
        String tempFileId = UrlUtil.getParam(url, "id");
        Map<String, Object> refEntitiyMap = new HashMap(2);
        refEntitiyMap.put("entityNum", FORMID_DYNPLUGIN);
        refEntitiyMap.put("appId", "bos");
        DistributeSessionlessCache distributeCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache((String)null, new DistributeCacheHAPolicy(true, true));
        distributeCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap), 7200);
    }

    private void showImportForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_importfile");
        // Modal, so the list waits until the upload form closes and fires closedCallBack with
        // BTNIMPORT.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("导入文件", "BizExtPluginListFilePlugin_7", BOS_DESIGNER_PLUGIN, new Object[0]));
        CloseCallBack closeCallBack = new CloseCallBack(this, BTNIMPORT);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void doImport(String importFile){
        if (StringUtils.isBlank(importFile)) {
            return;
        }
        // For example, "a.dynplug;b.dynplug" yields two URLs. One importResult map is passed to
        // every call and is checked only once, after the loop.
        String[] fieldUrls = StringUtils.split(importFile, ";");
        CustomMetaDeploy fileUtil = this.createFileUtil();
        Map<String, Object> importResult = new HashMap(4);

        for (String fileUrl : fieldUrls) {
            fileUtil.importUrlFile(fileUrl, importResult);
        }

        // On error the list is neither refreshed nor any cache cleared.
        if (importResult.get("error") != null) {
            List<String> errMsgs = (List)importResult.get("err_msgs");
            if (errMsgs != null) {
                this.getView().showErrorNotification(StringUtils.join(errMsgs.toArray(), "\r\n"));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("导入失败。", "BizExtPluginListFilePlugin_5", BOS_DESIGNER_PLUGIN, new Object[0]));
            }
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "BizExtPluginListFilePlugin_6", BOS_DESIGNER_PLUGIN, new Object[0]));
            ((IListView)this.getView()).refresh();
            Object successFilesObj = importResult.get("success_files");
            // success_files is processed only when it is an ArrayList; any other type or a missing
            // entry skips cache clearing.
            if (successFilesObj instanceof ArrayList) {
                ArrayList<String> successFiles = (ArrayList)successFilesObj;
                List<Object> dynPluginIds = new ArrayList(10);

                // Turns each file name into a numeric id: strip the ending, then keep the text
                // after the last underscore. Example: "demo_123456.dynplug" becomes "demo_123456",
                // then "123456", then 123456L. Names with other endings are ignored.
                for (String successFile : successFiles) {
                    if (StringUtils.isNotBlank(successFile) && (successFile.endsWith(".dynplugbind") || successFile.endsWith(".dynplug"))) {
                        if (successFile.endsWith(".dynplugbind")) {
                            successFile = successFile.substring(0, successFile.lastIndexOf(".dynplugbind"));
                        }
                        if (successFile.endsWith(".dynplug")) {
                            successFile = successFile.substring(0, successFile.lastIndexOf(".dynplug"));
                        }

                        if (successFile.lastIndexOf("_") != -1) {
                            successFile = successFile.substring(successFile.lastIndexOf("_") + 1);
                        }

                        // A tail that is not a long is logged and skipped. Ids are stored as boxed
                        // Long values, and contains keeps each id once.
                        try {
                            long tempId = Long.parseLong(successFile);
                            if (!dynPluginIds.contains(tempId)) {
                                dynPluginIds.add(tempId);
                            }
                        } catch (Exception ex) {
                            log.error("导入文件名有误：{}", successFile);
                        }
                    }
                }

                if (dynPluginIds != null && dynPluginIds.size() > 0) {
                    String billFormId = ((IListView)this.getView()).getBillFormId();
                    // The bos_dynplugin list clears definition caches by id. Any other form is
                    // treated as the binding list.
                    if (StringUtils.equals(FORMID_DYNPLUGIN, billFormId)) {
                        DynamicPluginDesignMeta.clearCacheByIds(dynPluginIds);
                    } else {
                        DynamicPluginBindDesignMeta.clearCacheByBindIds(dynPluginIds);
                    }
                }

            }
        }
    }




    /**
     * Picks the "select rows to export" tip: plugin definitions on bos_dynplugin, plugin
     * registrations on any other form.
     */
    private String buildExportSelectDataTips() {
        String billFormId = ((IListView)this.getView()).getBillFormId();
        return StringUtils.equals(FORMID_DYNPLUGIN, billFormId) ? ResManager.loadKDString("请选择需要导出的动态插件定义。", "DynPluginListFilePlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]) : ResManager.loadKDString("请选择需要导出的动态插件注册。", "DynPluginListFilePlugin_1", BOS_DESIGNER_PLUGIN, new Object[0]);
    }


}
