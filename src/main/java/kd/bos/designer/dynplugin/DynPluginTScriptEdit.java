/*
 * Edits a dynamic plugin record and lets its class name be picked from script plugins when the
 * code type is CODETYPE_KINGSCRIPT. Clicking the number_ts field calls doClickCodeType, which
 * checks the code type and looks up an existing ide_pluginscript row by class name.
 * openSelectTSForm then checks interface type, client and application before opening the modal
 * ide_select_ts_plugin form. When that form closes with the "selectts" action, afterSelectTs
 * copies the first non-blank returned ClassName into both number and number_ts. Changing code
 * type, application or interface type clears the chosen class name, and the application lookup is
 * filtered before it opens.
 */
package kd.bos.designer.dynplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynPluginTScriptEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

	private static final String OPTYPE_SELECT_TS = "selectts";

	/**
	 * Key read from each map returned by the selection form. packagePlugins writes the same key
	 * into the map it sends.
	 */
	private static final String RETURN_PLUGIN_CLASS_NAME = "ClassName";

	private static final String RETURN_PLUGIN_DESCRIPTION_NAME = "Description";

	// 插件类名
	private static final String KEY_CLASSNAME = "number";

	// 插件类名ts
	private static final String KEY_CLASSNAME_TS = "number_ts";

	// 代码类型
	private static final String KEY_CODETYPE = "codetype";

	// 所属应用
	private static final String KEY_BIZAPP = "bizapp";

	// 接口类型
	private static final String KEY_INTERFACETYPE = "interfacetype";

	// 客户端
	private static final String KEY_CLIENT = "client";

	// java代码
	public static final String CODETYPE_JAVA = "0";

	// 脚本插件
	public static final String CODETYPE_KINGSCRIPT = "4";

	@Override
	public void registerListener(EventObject e) {
		// The text field is hooked for clicks so that clicking it opens the script picker, not
		// plain editing. The application F7 listener is added only when that control exists on the
		// form.
		super.registerListener(e);
		TextEdit classnameEdit = (TextEdit) getView().getControl(KEY_CLASSNAME_TS);
		classnameEdit.addClickListener(this);

		BasedataEdit objecttype = (BasedataEdit) getView().getControl(KEY_BIZAPP);
		if (objecttype != null) {
			objecttype.addBeforeF7SelectListener(this);
		}

	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);

		// 加载页面默认填充字段
		String codeType = (String) getModel().getValue(KEY_CODETYPE);
		// A blank code type defaults to CODETYPE_JAVA. For the script type, number_ts is filled
		// from the stored number so the clickable field shows the saved class name.
		if (StringUtils.isBlank(codeType)) {
			this.getModel().setValue(KEY_CODETYPE, CODETYPE_JAVA);
		} else {
			if (StringUtils.equals(codeType, CODETYPE_KINGSCRIPT)) {
				this.getModel().setValue(KEY_CLASSNAME_TS, this.getModel().getValue(KEY_CLASSNAME));
			}
		}
		// Resets the dirty flag so the values set while loading do not count as user edits.
		this.getModel().setDataChanged(false);

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	@Override
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
		super.beforeFieldPostBack(e);
		if (StringUtils.equals(e.getKey(), KEY_CLASSNAME_TS)) {
			// 状态不为A时，不允许修改插件类名
			String status = (String) getModel().getValue("status");
			if (!StringUtils.equals("A", status)) {
				e.setCancel(true);
				// updateView pushes the model value back to the client, so the rejected text
				// disappears from the field.
				this.getView().updateView(e.getKey());
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Every field read by openSelectTSForm except client clears the class name, since a chosen
		// script depends on them. A code type change also clears the application.
		if (StringUtils.equals(e.getProperty().getName(), KEY_CODETYPE)) {
			this.getModel().setValue(KEY_CLASSNAME, "");
			this.getModel().setValue(KEY_CLASSNAME_TS, "");
			this.getModel().setValue(KEY_BIZAPP, "");
		} else if (StringUtils.equals(e.getProperty().getName(), KEY_BIZAPP)) {
			this.getModel().setValue(KEY_CLASSNAME, "");
			this.getModel().setValue(KEY_CLASSNAME_TS, "");
		} else if (StringUtils.equals(e.getProperty().getName(), KEY_INTERFACETYPE)) {
			this.getModel().setValue(KEY_CLASSNAME, "");
			this.getModel().setValue(KEY_CLASSNAME_TS, "");
		}
	}

	@Override
	public void click(EventObject event) {
		super.click(event);
		Control source = (Control) event.getSource();
		if (StringUtils.equals(source.getKey(), KEY_CLASSNAME_TS)) {
			// 点击插件名
			doClickCodeType();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		if (event.getActionId().equals(OPTYPE_SELECT_TS)) {
			// Unchecked cast: the selection form is expected to return a list of maps keyed like
			// packagePlugins' output.
			List<Map<String, Object>> plugins = (List<Map<String, Object>>) event.getReturnData();
			afterSelectTs(plugins);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		IDataEntityProperty prop = e.getProperty();
		String p = prop.getName();
		// Narrows only the application lookup. It appends two exclusions to the list's filters:
		// one bizcloud value and one application id.
		if (KEY_BIZAPP.equalsIgnoreCase(p)) {
			ListShowParameter lsp = (ListShowParameter) e.getFormShowParameter();
			List<QFilter> filters = new ArrayList<>(2);
			QFilter filterShared = new QFilter("bizcloud", "!=", "2HGKCE94QELW");
			QFilter filterSystem = new QFilter("id", "!=", "2HGKTA7HH43C");
			filters.add(filterShared);
			filters.add(filterSystem);
			lsp.getListFilterParameter().getQFilters().addAll(filters);

		}
	}

	private void doClickCodeType() {
		String codeType = (String) getModel().getValue(KEY_CODETYPE);
		// The tip names the combo item for CODETYPE_KINGSCRIPT, inserted through %s, and the
		// picker is not opened.
		if (!StringUtils.equals(codeType, CODETYPE_KINGSCRIPT)) {
			ComboProp prop = (ComboProp) getModel().getProperty(KEY_CODETYPE);
			getView().showTipNotification(String.format(
					ResManager.loadKDString("请先选择代码类型为【%s】，然后再选择插件脚本。", "DynPluginTScriptEdit_0", BOS_DESIGNER_PLUGIN, new Object[0]),
							prop.getItemByName(CODETYPE_KINGSCRIPT)));
			return;
		} else {
			String className = (String) getModel().getValue(KEY_CLASSNAME_TS);
			if (StringUtils.isBlank(className)) {
				// 打开ts表单，插件类添加插件
				this.openSelectTSForm("");
			} else {
				// 打开ts表单，修改类名对应的插件
				QFilter filter = new QFilter("classname", "=", className);
				// Loads only the id of scripts whose classname equals the current value. A match
				// lets the picker open that script for editing; no match opens it empty.
				DynamicObject[] objs = BusinessDataServiceHelper.load("ide_pluginscript", "id",
						new QFilter[] { filter });
				if (objs == null || objs.length == 0) {
					// 打开ts表单，插件类添加插件
					this.openSelectTSForm("");
				} else {
					// 打开ts表单，修改插件
					this.openSelectTSForm((String) objs[0].getPkValue());
				}

			}
		}
	}

	/**
	 * Builds the parameter first, then validates. If interface type, client or application is
	 * missing, a tip is shown and the form is not opened; interface type "4" needs no client.
	 * modelType is chosen by interface type and client: for example, type "2" with client "1"
	 * gives BillFormModel, and with client "2" gives MobileBillFormModel. Type "4" sets only
	 * scripttypefilter. Non-mobile type "3" also passes this page's id and stores "ListMeta" under
	 * "designer" in the page cache.
	 */
	private void openSelectTSForm(String scriptId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter
				.setCaption(ResManager.getLocaleString("选择脚本", "DynPluginTScriptEdit_1", BOS_DESIGNER_PLUGIN).getLocaleValue());
		parameter.setFormId("ide_select_ts_plugin");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(new CloseCallBack(this, OPTYPE_SELECT_TS));
		parameter.setCustomParam("engineType", "1");
		// Sends the current selection as JSON so the picker opens with the existing script id and
		// class name.
		parameter.setCustomParam("value", SerializationUtils.toJsonString(packagePlugins(scriptId)));

		String interfacetype = getModel().getValue(KEY_INTERFACETYPE) == null ? ""
				: (String) getModel().getValue(KEY_INTERFACETYPE);
		if (StringUtils.isEmpty(interfacetype)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择接口类型。", "DynPluginTScriptEdit_2", BOS_DESIGNER_PLUGIN, new Object[0]));
			return;
		}
		String client = getModel().getValue(KEY_CLIENT) == null ? ""
				: (String) getModel().getValue(KEY_CLIENT);
		if (StringUtils.isEmpty(client)&&!"4".equals(interfacetype)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择客户端。", "DynPluginTScriptEdit_4", BOS_DESIGNER_PLUGIN, new Object[0]));
			return;
		}
		if ("1".equals(interfacetype)) {// 1是表单插件
			if ("2".equals(client)) {
				parameter.setCustomParam("modelType", "MobileFormModel");
			}else{
				parameter.setCustomParam("modelType", "DynamicFormModel");
			}
		} else if ("2".equals(interfacetype)) {// 2是单据插件
			if ("2".equals(client)) {
				parameter.setCustomParam("modelType", "MobileBillFormModel");
			}else{
				parameter.setCustomParam("modelType", "BillFormModel");
			}
		} else if ("3".equals(interfacetype)) {// 3是列表插件
			if ("2".equals(client)) {
				parameter.setCustomParam("modelType", "MobileListModel");
			}else{
				parameter.setCustomParam("modelType", "BillFormModel");
				parameter.setCustomParam("designerPageId", this.getView().getPageId());
				this.getPageCache().put("designer", "ListMeta");
			}
		} else if ("4".equals(interfacetype)) {// 4是操作插件
			parameter.setCustomParam("scripttypefilter", "operate");
		}

		DynamicObject bizApp = (DynamicObject) getModel().getValue(KEY_BIZAPP);
		// A null application gives "", which leads to the "select application first" tip below.
		String bizAppId = bizApp == null ? "" : (String)bizApp.getPkValue();
		if (StringUtils.isNotBlank(bizAppId)) {
			parameter.setCustomParam("bizappid", bizAppId);
			getView().showForm(parameter);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择所属应用。", "DynPluginTScriptEdit_3", BOS_DESIGNER_PLUGIN, new Object[0]));
		}

	}

	/**
	 * Only the first entry with a non-blank ClassName is used. It is written to both the display
	 * field and the stored number so the two stay equal. A null or empty list changes nothing.
	 */
	private void afterSelectTs(List<Map<String, Object>> plugins) {
		if (plugins == null || plugins.isEmpty()) {
			return;
		}

		for (Map<String, Object> plugin : plugins) {
			String className = (String) plugin.get(RETURN_PLUGIN_CLASS_NAME);
			if (StringUtils.isNotBlank(className)) {
				this.getModel().setValue(KEY_CLASSNAME_TS, className);
				this.getModel().setValue(KEY_CLASSNAME, className);
				break;
			}
		}
	}

	/**
	 * Builds a one-row list for the picker: rowKey 0, FPK set to scriptId (empty for a new
	 * script), ClassName from number_ts, and empty Description and DisplayName.
	 */
	private List<Map<String, Object>> packagePlugins(String scriptId) {
		List<Map<String, Object>> newPlugins = new ArrayList<>(1);

		Map<String, Object> mapPlugin = new HashMap<>(16);
		mapPlugin.put("rowKey", 0);
		mapPlugin.put("FPK", scriptId);
		mapPlugin.put("ClassName", this.getModel().getValue(KEY_CLASSNAME_TS));
		mapPlugin.put("Description", "");
		mapPlugin.put("DisplayName", "");

		newPlugins.add(mapPlugin);
		return newPlugins;
	}

}
