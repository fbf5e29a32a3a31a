/*
 * Exports selected records of the business-extension case or plugin list to a file URL and imports
 * uploaded files back into that list. afterDoOperation acts only on successful operations and
 * dispatches by operation key: exportxml runs doExport, importxml opens an upload form, and
 * disable/enable write an operation log. The upload form's close callback, tagged btnimport,
 * returns the chosen file URLs to doImport through closedCallBack. Export and import both get
 * their deploy helper from createFileUtil, which picks metadata types and a file suffix from the
 * list's bill form id. A successful import also clears the case entity cache, refreshes the list
 * and uploads the business cases.
 */
package kd.bos.designer.bizextplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.deploy.CustomMetaDeploy;

public class BizExtPluginListFilePlugin extends AbstractListPlugin {

	private static final String BILL_FORMID_CASE = "bos_bizextcase";
	private static final String BILL_FORMID_PLUGIN = "bos_bizextplugin";
	private static final String BTNIMPORT = "btnimport";
	private static final String OP_EXPORT_XML = "exportxml";
	private static final String OP_IMPORT_XML = "importxml";
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	
	/**
	 * Turns each selected row's primary key into a string with String.valueOf, keeping selection
	 * order; for example, rows with keys 101 and 102 give {"101", "102"}. When nothing is selected
	 * it returns an empty array, not null, so doExport can test the length.
	 */
	private String[] getSelectedIds() {
		// 获取选中行的ID
		ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
		if ((rows != null) && (!rows.isEmpty())) {
			// 选择了行记录
			String id;
			String[] ids = new String[rows.size()];
			for (int index = 0; index < rows.size(); ++index) {
				id = String.valueOf(rows.get(index).getPrimaryKeyValue());
				ids[index] = id;
			}
			return ids;
		}
		return new String[0];
	}
	
	/**
	 * The case form pairs its design meta with a language meta type under the suffix "extc", and
	 * the plugin form uses its design meta alone under "extp". Any other bill form id leaves the
	 * result null, and doExport and doImport use the result directly, so they rely on the list
	 * being one of these two forms.
	 */
	protected CustomMetaDeploy createFileUtil() {
		CustomMetaDeploy fileUtil = null;
		String billFormId = ((IListView) this.getView()).getBillFormId();
		if (StringUtils.equals(BILL_FORMID_CASE, billFormId)) {
			IDataEntityType designMetaType = (IDataEntityType) OrmUtils.getDataEntityType(BizExtCaseDesignMeta.class);
			IDataEntityType designMetaTypeLang = (IDataEntityType) OrmUtils
					.getDataEntityType(BizExtCaseDesignMeta_Lang.class);
			fileUtil = new CustomMetaDeploy(designMetaType, designMetaTypeLang, "extc");
		} else if (StringUtils.equals(BILL_FORMID_PLUGIN, billFormId)) {
			IDataEntityType designMetaType = (IDataEntityType) OrmUtils
					.getDataEntityType(BizExtPluginDesignMeta.class);
			IDataEntityType designMetaTypeLang = null;
			fileUtil = new CustomMetaDeploy(designMetaType, designMetaTypeLang, "extp");
		}
		return fileUtil;
	}
	
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// Follow-up work runs only when the operation reports success; a failed or missing result
		// skips every branch below.
		if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
			/** 自定义行操作*/
			String opKey = e.getOperateKey();
			if (StringUtils.equals(opKey, OP_EXPORT_XML)) {
				//导出Xml
				doExport();
			}else if (StringUtils.equals(opKey, OP_IMPORT_XML)) {
				//导入Xml
				showImportForm();
			}
			/** 禁用*/
			else if (StringUtils.equals(opKey, "disable")) {
				String opName = ResManager.loadKDString("禁用", "BizExtPluginEdit_2", BOS_DESIGNER_PLUGIN);
				Map<Object,String> billNos=e.getOperationResult().getBillNos();
				// Map.values().toString() gives a bracketed list, so bill numbers A001 and A002
				// become "[A001, A002]", and the format adds a full-width comma and the localized
				// success text after it.
				String descAll=billNos.values().toString();
				String desc=String.format("%1$s，%2$s", descAll, ResManager.loadKDString("禁用成功", "BizExtPluginEdit_3", BOS_DESIGNER_PLUGIN));
				// The log entry is written against the plugin form id literal, whichever list form
				// is open.
				BizExtPluginEdit.writeLog(opName, desc,"bos_bizextplugin");
			}
			/** 启用*/
			else if (StringUtils.equals(opKey, "enable")) {
				String opName = ResManager.loadKDString("启用", "BizExtPluginEdit_0", BOS_DESIGNER_PLUGIN);
				Map<Object,String> billNos=e.getOperationResult().getBillNos();
				String descAll=billNos.values().toString();
				String desc=String.format("%1$s，%2$s", descAll, ResManager.loadKDString("启用成功", "BizExtPluginEdit_1", BOS_DESIGNER_PLUGIN));
				BizExtPluginEdit.writeLog(opName, desc,"bos_bizextplugin");			
			}
			
			
		}

	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// Only the import form's close callback is handled here; its return data is cast to a
		// String that holds semicolon-separated file URLs.
		if (e.getActionId().equalsIgnoreCase(BTNIMPORT))
        {
            doImport((String) e.getReturnData());
        }
	}
	
	/**
	 * 执行导出的逻辑
	 */
	private void doExport() {
		String[] ids = getSelectedIds();
		// An empty selection shows a form-specific tip and returns before any deploy helper is
		// created.
		if (ids.length == 0) {
			getView().showTipNotification(buildExportSelectDataTips());
			return;
		}
		CustomMetaDeploy fileUtil = createFileUtil();
		// exportUrlFile fills this map and sets "error", plus an optional "err_msgs" list, when
		// something went wrong.
		Map<String, Object> exportResult = new HashMap<>(4);
		String fileUrl = fileUtil.exportUrlFile(ids, exportResult);
		// The returned URL is registered in the cache before the error check, so a URL returned
		// together with an error is still registered.
		setTempFilePermItem(fileUrl);
		// Error and success are not exclusive: if an error is reported but a non-blank URL comes
		// back, the error tip is shown and the file still opens with a success notice.
		if (exportResult.get("error") != null) {
			// 导出时发生了错误
			List<String> errMsgs = (List<String>) exportResult.get("err_msgs");
			if (errMsgs != null) {
				getView().showTipNotification(StringUtils.join(errMsgs.toArray(), "\r\n"));
			} else {
				getView().showTipNotification(
						ResManager.loadKDString("导出失败。", "BizExtPluginListFilePlugin_3", BOS_DESIGNER_PLUGIN));
			}
		}
		if (StringUtils.isNotBlank(fileUrl)) {
			getView().openUrl(fileUrl);
			getView().showSuccessNotification(
					ResManager.loadKDString("导出成功。", "BizExtPluginListFilePlugin_4", BOS_DESIGNER_PLUGIN), 5000);
		}
	}

	/**
	 * 设置导出文件，导出用户权限可用
	 */
	private void setTempFilePermItem(String url) {
		// Takes the "id" query parameter of the export URL as the temp file id and stores, under
		// the key "TempFileCheckId:" plus that id, a JSON map naming entity bos_bizextcase and app
		// bos. The timeout argument is 60 * 60 * 2 = 7200.
		String tempFileId = UrlUtil.getParam(url, "id");
		Map<String, Object> refEntitiyMap = new HashMap<>(2);
		refEntitiyMap.put("entityNum", BILL_FORMID_CASE);
		refEntitiyMap.put("appId", "bos");
		DistributeSessionlessCache distributeCache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));
		distributeCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap),
				60 * 60 * 2);
	}

	/**
	 * 弹出导入窗口
	 */
	private void showImportForm() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("botp_importfile");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCaption(
				ResManager.loadKDString("导入文件", "BizExtPluginListFilePlugin_7", BOS_DESIGNER_PLUGIN));
		// The BTNIMPORT action id is what routes the upload form's close back to doImport through
		// closedCallBack.
		CloseCallBack closeCallBack = new CloseCallBack(this, BTNIMPORT);
		showParameter.setCloseCallBack(closeCallBack);
		getView().showForm(showParameter);
	}

	/**
     * 执行导入的逻辑
     */
	private void doImport(String importFile) {
		// Blank return data, such as the form closed without a file, ends the import early.
		if (StringUtils.isBlank(importFile)) {
			return;
		}
		// For example, "u1;u2" gives two URLs that are imported in order into one shared result
		// map. The loop does not stop on an error, so an error from any file marks the whole run
		// failed.
		String[] fieldUrls = StringUtils.split(importFile, ";");
		CustomMetaDeploy fileUtil = createFileUtil();
		Map<String, Object> importResult = new HashMap<>(4);
		for (String fileUrl : fieldUrls) {
			fileUtil.importUrlFile(fileUrl, importResult);
		}
		if (importResult.get("error") != null) {
			// 导入时发生了错误
			List<String> errMsgs = (List<String>) importResult.get("err_msgs");
			if (errMsgs != null) {
				getView().showErrorNotification(StringUtils.join(errMsgs.toArray(), "\r\n"));
			} else {
				getView().showErrorNotification(
						ResManager.loadKDString("导入失败。", "BizExtPluginListFilePlugin_5", BOS_DESIGNER_PLUGIN));
			}
		} else {
			getView().showSuccessNotification(
					ResManager.loadKDString("导入成功。", "BizExtPluginListFilePlugin_6", BOS_DESIGNER_PLUGIN));
			((IListView) this.getView()).refresh();
			MainEntityType bizCaseType = (MainEntityType) EntityMetadataCache
					.getDataEntityType(BILL_FORMID_CASE);
			BusinessDataWriter.clearDataEntityCache(bizCaseType);
			// 导入后 上传业务场景
			UploadBizCaseToDataLake uploader = new UploadBizCaseToDataLake(this.getView().getFormShowParameter().getRootPageId());
			// The uploader is built from the root page id and called with a null argument.
			uploader.upload(null);
		}
	}

	/**
	 * 构建导出时选择数据的提示
	 */
	private String buildExportSelectDataTips() {
		// Only the plugin form gets the plugin message; any other bill form id falls through to
		// the case message.
		String billFormId = ((IListView) this.getView()).getBillFormId();
		if (StringUtils.equals(BILL_FORMID_PLUGIN, billFormId)) {
			return ResManager.loadKDString("请选择需要导出的业务扩展插件。", "BizExtPluginListFilePlugin_2",
					BOS_DESIGNER_PLUGIN);
		}
		return ResManager.loadKDString("请选择需要导出的业务扩展场景。", "BizExtPluginListFilePlugin_1",
				BOS_DESIGNER_PLUGIN);
	}
}
