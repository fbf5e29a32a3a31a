/*
 * Edit-form plugin for a business-extension record that manages its plugin entry grid and adds
 * script (TS) plugins alongside Java ones. afterBindData sets toolbar visibility, and
 * afterLoadData backfills blank plugin types with "0". Successful addts, selectts and editts
 * operations open modal forms, and the close callbacks, keyed by those same action ids, pass the
 * returned maps to afterAddNewTs, afterSelectTs or afterModifyTs. These write the script's class
 * name and description into the grid, and script rows are marked with plugin type "2". Creating or
 * selecting scripts requires a business app ("bizapp") on the model, while editing applies only to
 * the focused row of type "2".
 */
package kd.bos.designer.bizextplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.kingscript.TSShowFormUtil;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 注册TS插件 基础插件
 */
public class RegisterTSPluginEdit extends AbstractBillPlugIn {

	/** 多语言资源所属项目 */
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	/** 添加java插件按钮 */
	private static final String BARITEM_ADD_JAVA = "btnaddjava";
	/** 添加Ts插件按钮 */
	private static final String BARITEM_TS = "btnts";
	/** 添加ts插件 */
	private static final String OPTYPE_ADD_TS = "addts";
	/** 选择ts插件 */
	private static final String OPTYPE_SELECT_TS = "selectts";
	/** 编辑ts插件 */
	private static final String OPTYPE_EDIT_TS = "editts";

	/** 插件字段信息 */
	private static final String ENTRY_KEY = "EntryEntity";
	/** 插件实现 */
	private static final String PLUGIN_CLASS = "pluginclass";
	/** 插件描述 */
	private static final String PLUGIN_REMARK = "pluginremark";
	/** pluginType */
	private static final String PLUGIN_TYPE = "plugintype";
	
	/** 建模类型 */
	private static final String MODELTYPE_BIZEXTPLUGIN = "BizExtPlugin";
	
	/* -------------------ts脚本名称、描述--------------------*/
	public static final String RETURN_PLUGIN_CLASS_NAME = "ClassName";
	/**
	 * These keys are read from the maps that the script forms return and are also used to build
	 * maps in getAllPlugins.
	 */
	public static final String RETURN_PLUGIN_DESCRIPTION_NAME = "Description";
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 设置脚本注册按钮的显示与隐藏
		if (Plugin.enableRegisterKingScript()) {
			this.getView().setVisible(Boolean.TRUE, BARITEM_TS);
		} else {
			this.getView().setVisible(Boolean.FALSE, BARITEM_TS);
		}
		String interfaceType = (String) this.getModel().getValue("interfacetype");
		// An interface type of "S" hides the Java button; any other value, including null, shows
		// it.
		if ("S".equals(interfaceType)) {
			this.getView().setVisible(Boolean.FALSE, BARITEM_ADD_JAVA);
		} else {
			this.getView().setVisible(Boolean.TRUE, BARITEM_ADD_JAVA);
		}
	}

	/**
	 * 升级后的一些处理
	 */
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// 兼容旧数据：插件类型为空时默认为0
		DynamicObjectCollection entryRows = getModel().getEntryEntity(ENTRY_KEY);
		boolean chagned = false;
		for (DynamicObject entryRow : entryRows) {
			String type = entryRow.getString(PLUGIN_TYPE);
			if (StringUtils.isBlank(type)) {
				entryRow.set(PLUGIN_TYPE, "0");
				chagned = true;
			}
		}
		// The backfill changes the model, so clearing the changed flag keeps the defaulted types
		// from counting as user edits. The flag is reset only when at least one row was filled.
		if (chagned) {
			getModel().setDataChanged(false);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if(args.getOperationResult() !=  null && args.getOperationResult().isSuccess()) {
			// The operation key is read from the event source, which is cast to FormOperate.
			FormOperate op = (FormOperate) args.getSource();
			if (StringUtils.equals(OPTYPE_ADD_TS, op.getOperateKey())) {
				//打开脚本插件新增界面
		        openCreateTSForm();
			}else if (StringUtils.equals(OPTYPE_SELECT_TS, op.getOperateKey())) {
				//打开脚本插件选择界面
				openSelectTSForm();
			}else if (StringUtils.equals(OPTYPE_EDIT_TS, op.getOperateKey())) {
				//更新脚本信息
				openModifyTSForm();
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {

		// A form closed without data returns null and is ignored before any cast.
		if (e.getReturnData() == null) {
			return;
		}
		
		// The add action id is compared ignoring case, while select and edit are compared exactly.
		if (OPTYPE_ADD_TS.equalsIgnoreCase(e.getActionId())) {
			Map<String, Object> plugin = (Map<String, Object>) e.getReturnData();
			afterAddNewTs(plugin);
		}else if (e.getActionId().equals(OPTYPE_SELECT_TS)) {
			List<Map<String, Object>> plugins = (List<Map<String, Object>>) e.getReturnData();
			afterSelectTs(plugins);
		}else if ("editts".equals(e.getActionId())) {
            Map<String, Object> plugin = (Map<String, Object>)e.getReturnData();
            afterModifyTs(plugin);
        }
	}
	/**
	 * 调用ts脚本编辑器 添加脚本插件
	 */
	private void openCreateTSForm() {
		//调用ts脚本编辑器
        FormShowParameter parameter = new FormShowParameter();
        parameter.setShowTitle(false);
        parameter.setShowClose(false);
        parameter.setFormId("ide_register_ts_plugin");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, OPTYPE_ADD_TS));
        parameter.setCustomParam("modelType", MODELTYPE_BIZEXTPLUGIN);
        // 获取业务模型下挂的业务应用id
        DynamicObject bizApp = (DynamicObject) getModel().getValue("bizapp");
        // A missing business app gives an empty id, which blocks the form and shows a tip instead.
        String bizAppId = bizApp == null ? "" : (String) bizApp.getPkValue();
        if (StringUtils.isNotBlank(bizAppId)) {
        	parameter.setCustomParam("bizappid", bizAppId);
        	// The editor's service app id is resolved from the business app id and passed with it
        	// as custom parameters.
        	String serviceAppid = TSShowFormUtil.getTSEditerServiceAppid(bizAppId, null);
        	parameter.setCustomParam("ServiceAppId", serviceAppid);
        	this.getView().showForm(parameter);
        } else {
        	this.getView().showTipNotification(ResManager.loadKDString("本业务场景未挂在业务应用下，不能添加脚本插件", "RegisterTSPluginEdit_1", BOS_DESIGNER_PLUGIN));
        }
	}
	
	private void afterAddNewTs(Map<String, Object> plugin) {
		
		// The "_Type_" entry is put into the returned map itself before its values are copied to
		// the grid.
		plugin.put("_Type_", "Plugin");
        // A new row is appended and its class name and description are set. Type "2" marks it as a
        // script plugin, which openModifyTSForm requires before it allows editing.
        int rowIndex = getModel().createNewEntryRow(ENTRY_KEY);
        getModel().setValue(PLUGIN_CLASS, plugin.get(RETURN_PLUGIN_CLASS_NAME), rowIndex);
        getModel().setValue(PLUGIN_REMARK, plugin.get(RETURN_PLUGIN_DESCRIPTION_NAME), rowIndex);
        getModel().setValue(PLUGIN_TYPE,"2",rowIndex);
	}

	/**
	 * 打开脚本插件选择界面
	 */
	private void openSelectTSForm() {
		
		FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(ResManager.getLocaleString("选择脚本", "PluginsPlugin_10", BOS_DESIGNER_PLUGIN).getLocaleValue());
        parameter.setFormId("ide_select_ts_plugin");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, OPTYPE_SELECT_TS));
        parameter.setCustomParam("engineType", "1");
        parameter.setCustomParam("value", "[]");
        parameter.setCustomParam("modelType", MODELTYPE_BIZEXTPLUGIN);
        // 获取业务模型下挂的业务应用id
        DynamicObject bizApp = (DynamicObject) getModel().getValue("bizapp");
        String bizAppId = bizApp == null ? "" : (String) bizApp.getPkValue();
        // As with creating a script, selection needs a non-blank business app id, and only this id
        // is passed to the picker.
        if (StringUtils.isNotBlank(bizAppId)) {
	        parameter.setCustomParam("bizappid", bizAppId);
	        this.getView().showForm(parameter);
        } else {
        	this.getView().showTipNotification(ResManager.loadKDString("本业务场景未挂在业务应用下，不能添加脚本插件", "RegisterTSPluginEdit_1", BOS_DESIGNER_PLUGIN));
        }
	}
	
	@SuppressWarnings("unchecked")
	private void afterSelectTs(List<Map<String, Object>> plugins) {
		// A null or empty selection adds nothing.
		if(plugins == null || plugins.isEmpty()) {
			return;
		}
		//去重
		DynamicObjectCollection entryRows = getModel().getEntryEntity(ENTRY_KEY);
		// Collects the non-blank class names already in the grid so a selected script is not added
		// twice; for example, with A in the grid, a selection of A and B appends only B.
		Set<String> currentTs = new HashSet<String>(entryRows.size());
		for (DynamicObject row : entryRows) {
			String className = row.getString(PLUGIN_CLASS);
			if (StringUtils.isNotBlank(className)) {
				currentTs.add(className);
			}
		}
		for (Map<String, Object> plugin : plugins) {
			String className = (String)plugin.get(RETURN_PLUGIN_CLASS_NAME);
			// Selected entries with a blank class name are skipped.
			if (StringUtils.isNotBlank(className) && !currentTs.contains(className)) {
				afterAddNewTs(plugin);
			}
		}
	}
	
	/**
	 * 打开编辑界面 修改脚本
	 */
	private void openModifyTSForm() {
		AbstractGrid grid = this.getView().getControl(ENTRY_KEY);
		// A focus row outside 0 to rowCount - 1, such as -1 when no row is focused, leads to the
		// "select a plugin" tip.
		int rowIndex = grid.getEntryState().getFocusRow();
		int rowCount = getModel().getEntryRowCount(ENTRY_KEY);
		if (rowIndex >= 0 && rowIndex < rowCount) {
			String type  = (String)getModel().getValue("plugintype", rowIndex);
			// Only rows of type "2" can be edited here; Java rows and rows backfilled to "0" get a
			// tip instead.
			if (!StringUtils.equals(type, "2")) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择TS脚本插件", "RegisterTSPluginEdit_2", BOS_DESIGNER_PLUGIN));
				return;
            }else {
            	String className = (String)getModel().getValue(PLUGIN_CLASS, rowIndex);
            	// Looks up the script definition in ide_pluginscript by the row's class name and
            	// loads only its id. With no match a tip is shown, and with several matches the
            	// first one's id is passed to the editor.
            	QFilter filter = new QFilter("classname", "=", className);
            	DynamicObject[] objs = BusinessDataServiceHelper
                    .load("ide_pluginscript","id", new QFilter[] { filter });
                if (objs == null || objs.length == 0) {
                    // 非TS源码插件
                    this.getView().showTipNotification(ResManager.loadKDString("根据脚本插件路径未能找到插件定义，可能已经被删除了。", "RegisterTSPluginEdit_0", BOS_DESIGNER_PLUGIN));
                    return;
                }
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("ide_register_ts_plugin");
                parameter.setShowTitle(false);
                parameter.setShowClose(false);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCloseCallBack(new CloseCallBack(this, "editts"));
                parameter.setCustomParam("bizscriptid", objs[0].getPkValue());
                DynamicObject bizApp = (DynamicObject) getModel().getValue("bizapp");
                String bizAppId = bizApp == null ? "" : (String) bizApp.getPkValue();
                // Unlike creating a script, a blank business app does not block editing; the form
                // opens without bizappid and ServiceAppId.
                if (StringUtils.isNotBlank(bizAppId)) {
                	parameter.setCustomParam("bizappid", bizAppId);
                	String serviceAppid = TSShowFormUtil.getTSEditerServiceAppid(bizAppId, null);
                	parameter.setCustomParam("ServiceAppId", serviceAppid);
                }
                this.getView().showForm(parameter);
            }
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择插件。", "RegisterTSPluginEdit_3", BOS_DESIGNER_PLUGIN));	
		}
	}
	
	/**
	 * 修改后重置表单界面数据
	 */
	private void afterModifyTs(Map<String, Object> plugin) {
		AbstractGrid grid = this.getView().getControl(ENTRY_KEY);
		// The row is taken from the grid's focus at close time, and only class name and
		// description are overwritten, so the row keeps type "2".
		int rowIndex = grid.getEntryState().getFocusRow();
		getModel().setValue(PLUGIN_CLASS, plugin.get(RETURN_PLUGIN_CLASS_NAME), rowIndex);
        getModel().setValue(PLUGIN_REMARK, plugin.get(RETURN_PLUGIN_DESCRIPTION_NAME), rowIndex);
	}
	
	@SuppressWarnings("unused")
	private List<Map<String, Object>> getAllPlugins() {
		// Builds one map per entry row, with a zero-based rowKey, ClassName, Description and
		// DisplayName. DisplayName repeats the remark, so row 0 with remark "R" gives {rowKey=0,
		// Description=R, DisplayName=R, ClassName=...}.
		List<Map<String, Object>> newPlugins = new ArrayList<>();
		DynamicObjectCollection doc = getModel().getEntryEntity(ENTRY_KEY);
		int rowIndex = 0;
		for (DynamicObject obj : doc) {
			Map<String, Object> mapPlugin = new HashMap<>(16);
			mapPlugin.put("rowKey", rowIndex++);
			mapPlugin.put(RETURN_PLUGIN_CLASS_NAME, obj.getString(PLUGIN_CLASS));
			mapPlugin.put(RETURN_PLUGIN_DESCRIPTION_NAME, obj.getString(PLUGIN_REMARK));
			mapPlugin.put("DisplayName", obj.getString(PLUGIN_REMARK));
			newPlugins.add(mapPlugin);
		}
		return newPlugins;
	}
	
}
