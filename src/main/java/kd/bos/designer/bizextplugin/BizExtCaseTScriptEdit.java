/*
 * Maintains the interface an extension case implements, with interfacetype choosing the mode: "J"
 * (default when blank) for a Java interface typed into interface, "S" for an interface defined by
 * a script and picked through interface_ts, and "E" for the default StdExtPlugin interface. The
 * field interface holds the saved value and interface_ts is the clickable display field; picking a
 * script writes its class name to both. Clicking interface_ts in "S" mode looks the script up by
 * class name in ide_pluginscript and opens either the selection form, which returns through
 * closedCallBack under the action id selectts, or a read-only view form. Changing the type clears
 * both fields first, and client edits to interface_ts are refused unless status is "A".
 */
package kd.bos.designer.bizextplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.kingscript.TSShowFormUtil;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 业务扩展用例、扩展用例绑定插件：扩展用例界面插件
 */
public class BizExtCaseTScriptEdit extends AbstractBillPlugIn {

	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    /**
     * Action id that links the CloseCallBack set in openSelectTSForm to the branch in
     * closedCallBack.
     */
    private static final String OPTYPE_SELECT_TS = "selectts";
	/**
	 * Passed to the script selection form as its modelType parameter.
	 */
	private static final String MODELTYPE_BIZEXTPLUGIN = "BizExtPlugin";
	/**
	 * Map key shared by packagePlugins and the rows returned from the selection form.
	 */
	private static final String RETURN_PLUGIN_CLASS_NAME = "ClassName";
	private static final String RETURN_PLUGIN_DESCRIPTION_NAME = "Description";	
    private static final String KEY_INTERFACE = "interface";	
	private static final String KEY_INTERFACE_TS = "interface_ts";
	private static final String KEY_INTERFACE_TYPE = "interfacetype";
	/**默认的扩展插件接口**/
	private static final String DEF_EXTPLUGIN_INTERFACE = "kd.bos.extplugin.StdExtPlugin";
    @Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	    // Registering the click listener is what makes click() fire when the user clicks the
	    // interface_ts field.
	    TextEdit interfaceEdit = this.getView().getControl(KEY_INTERFACE_TS);
	    interfaceEdit.addClickListener(this);
	}
	
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
        
        String interfaceType = (String)this.getModel().getValue(KEY_INTERFACE_TYPE);
        if (StringUtils.isBlank(interfaceType)) {
                    // Records with no type are treated as Java-interface cases.
                    this.getModel().setValue(KEY_INTERFACE_TYPE, "J");
                } else if (StringUtils.equals(interfaceType, "S")) {
                    // In script mode the display field is empty after load, so it is filled from
                    // the saved interface and made required.
                    this.getModel().setValue(KEY_INTERFACE_TS, this.getModel().getValue(KEY_INTERFACE));
                    TextEdit textEdit = this.getView().getControl(KEY_INTERFACE_TS);
                    textEdit.setMustInput(true);
                }        
        // The defaults set above are not user edits, so the form is marked unchanged to avoid an
        // unsaved-changes prompt.
        getModel().setDataChanged(false);
        
	}
	
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //根据是否允许注册脚本插件，动态显示扩展接口类型
        if (Plugin.enableRegisterKingScript()) {
            this.getView().setVisible(Boolean.TRUE,KEY_INTERFACE_TYPE);
        } else {
            this.getView().setVisible(Boolean.FALSE,KEY_INTERFACE_TYPE);
        }
    }
	
	@Override
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
	    super.beforeFieldPostBack(e);
	    // Only interface_ts is guarded; other fields post back normally.
	    if(StringUtils.equals(e.getKey(), KEY_INTERFACE_TS)) {
	    	String status = (String)getModel().getValue("status");
	    	// Any status other than "A" cancels the client edit, and updateView redraws the field
	    	// with the server value so the screen does not show the rejected text.
	    	if (!StringUtils.equals("A", status)) {
	    		e.setCancel(true);
	    		this.getView().updateView(e.getKey());
	    	}
	    }
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		//插件实现方式字段变动，设置接口为必填
        if (StringUtils.equals(e.getProperty().getName(), KEY_INTERFACE_TYPE)) {
        	//修改接口类型后，先清空存储的接口数据
            this.getModel().setValue(KEY_INTERFACE, "");
            // Both fields are cleared so a value chosen under the old type never survives a type
            // change.
            this.getModel().setValue(KEY_INTERFACE_TS, "");
            // The new type is taken from the first change in the change set.
            String interfaceType = (String) e.getChangeSet()[0].getNewValue();
            TextEdit textEdit = this.getView().getControl(KEY_INTERFACE_TS);
            // Required is reset to false first; only the script branch turns it back on, so "J"
            // and "E" leave it optional.
            textEdit.setMustInput(false);
            if (StringUtils.equalsIgnoreCase("S", interfaceType)) {
            	textEdit.setMustInput(StringUtils.equals("S", (String)e.getChangeSet()[0].getNewValue()));             
            } else if(StringUtils.equalsIgnoreCase("E", interfaceType)) {
            	// "E" fills interface with the default interface; "J" leaves both fields empty for
            	// the user to type.
            	setExtPluginClassName();
            }
        }
	}
	
	@Override
    public void click(EventObject event) {
        super.click(event);
        final Control source = (Control)event.getSource();
        if(StringUtils.equals(source.getKey(), KEY_INTERFACE_TS)) {
        	doClickInterface();
        }
    }
	
    @Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		// Only the script selection form's callback is handled; other closed forms pass through to
		// the base class.
		if(event.getActionId().equals(OPTYPE_SELECT_TS)) {
			
            // Return data is expected as a list of maps keyed like those built in packagePlugins.
            List<Map<String, Object>> plugins = (List<Map<String, Object>>)event.getReturnData();
            afterSelectTs(plugins);		
		}
	}
	
	//点击接口名称，选择或者打开ts脚本
    private void doClickInterface() {
        String interfaceType = (String)this.getModel().getValue(KEY_INTERFACE_TYPE);
        // Outside script mode the click only shows a tip that names the "S" option's display text
        // taken from the combo property.
        if (!StringUtils.equals(interfaceType, "S")){
                    ComboProp prop = (ComboProp)this.getModel().getProperty(KEY_INTERFACE_TYPE);
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("请先选择扩展接口类型为【%s】，然后再选择接口定义脚本。", "BizExtCaseTScriptEdit_0", BOS_DESIGNER_PLUGIN), prop.getItemByName("S")));
                    return;
                } 
   

        String className = (String) this.getModel().getValue(KEY_INTERFACE_TS);
        // No class chosen yet, so the selection form opens with an empty script id.
        if(StringUtils.isBlank(className)) {
            //打开选择脚本界面
            openSelectTSForm("");
            return;
        }
        
        //根据class_name读取ide_pluginscript数据
        QFilter filter = new QFilter("classname", "=", className);
        // Only the id is loaded; when several scripts share the class name, the first one is used
        // below.
        DynamicObject[] objs = BusinessDataServiceHelper.load("ide_pluginscript", "id", new QFilter[] { filter });
        
        // A class name with no matching script record is treated like an empty field and reopens
        // selection.
        if(objs == null || objs.length == 0) {
            //打开选择脚本界面
            openSelectTSForm("");
            return;
        }
        //显示ts
        String status = (String) this.getModel().getValue("status");
        // Status "A" lets the user reselect with the current script preselected; any other status
        // opens the view form, which cannot change the value.
        if(StringUtils.equals("A", status)) {
            openSelectTSForm((String) objs[0].getPkValue());
            return;
        }
        openViewTSForm((String) objs[0].getPkValue());
        
    }
	
    /**
     * Opens the script in a modal form with no title or close button; no close callback is set, so
     * nothing comes back to this form.
     */
    private void openViewTSForm(String scriptId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_register_ts_plugin");
        parameter.setShowTitle(false);
        parameter.setShowClose(false);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("bizscriptid", scriptId);
        //如果单据有业务应用，传递appId
        final DynamicObject bizApp = (DynamicObject)this.getModel().getValue("bizapp");
        final String bizAppId = (bizApp == null ? "" : (String) bizApp.getPkValue());
        if (StringUtils.isNotBlank(bizAppId)) {
            // The script editor's service app id is derived from the business app and passed only
            // when the record has one.
            final String serviceAppid = TSShowFormUtil.getTSEditerServiceAppid(bizAppId, null);
            parameter.setCustomParam("ServiceAppId", serviceAppid);
        }
        this.getView().showForm(parameter);
    }
    
    private void openSelectTSForm(String scriptId) {
        FormShowParameter parameter = new FormShowParameter();
        // Selection form for script plugins; its result returns to closedCallBack under
        // OPTYPE_SELECT_TS.
        parameter.setCaption(ResManager.getLocaleString("选择脚本","PluginsPlugin_10",BOS_DESIGNER_PLUGIN).getLocaleValue());
        parameter.setFormId("ide_select_ts_plugin");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, OPTYPE_SELECT_TS));
        parameter.setCustomParam("engineType", "1");
        // The current selection is passed as JSON, for example [{"rowKey":0,"FPK":"<script
        // id>","ClassName":"...","Description":"","DisplayName":""}].
        parameter.setCustomParam("value", SerializationUtils.toJsonString((Object)packagePlugins(scriptId)));
        parameter.setCustomParam("modelType", MODELTYPE_BIZEXTPLUGIN);
        final DynamicObject bizApp = (DynamicObject)getModel().getValue("bizapp");
        final String bizAppId = (bizApp == null ? "" : (String) bizApp.getPkValue());
        // Without a business app the form is not shown at all and the user gets a tip instead.
        if (StringUtils.isNotBlank(bizAppId)) {
            parameter.setCustomParam("bizappid", bizAppId);
            this.getView().showForm(parameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("本业务场景未挂在业务应用下，不能添加脚本插件","RegisterTSPluginEdit_1",BOS_DESIGNER_PLUGIN));
        }
    }
    
    /**
     * Takes the first returned row with a non-blank class name and writes it to both fields; a
     * null or empty list leaves them unchanged.
     */
    private void afterSelectTs(List<Map<String, Object>> plugins) {
            if (plugins != null && !plugins.isEmpty()) {
                for (Map<String, Object> plugin : plugins) {
                    String className = (String)plugin.get(RETURN_PLUGIN_CLASS_NAME);
                    if (StringUtils.isNotBlank(className)) {
                        this.getModel().setValue(KEY_INTERFACE_TS, className);
                        this.getModel().setValue(KEY_INTERFACE, className);
                        break;
                    }
                }
            }
        }
    
    /**
     * Builds a one-row list in the format the selection form accepts, with rowKey 0, the script pk
     * as FPK and the current interface_ts value as the class name.
     */
    private List<Map<String, Object>> packagePlugins(final String scriptId) {
        final List<Map<String, Object>> newPlugins = new ArrayList<Map<String, Object>>();
        final Map<String, Object> mapPlugin = new HashMap<String, Object>(16);
        mapPlugin.put("rowKey",0);
        mapPlugin.put("FPK",scriptId);
        mapPlugin.put(RETURN_PLUGIN_CLASS_NAME, this.getModel().getValue(KEY_INTERFACE_TS));
        mapPlugin.put(RETURN_PLUGIN_DESCRIPTION_NAME, "");
        mapPlugin.put("DisplayName","");
        newPlugins.add(mapPlugin);
        return newPlugins;
    }
    
    /**
     * Called after propertyChanged cleared both fields; interface gets the default and
     * interface_ts stays empty, because a click outside script mode only shows a tip.
     */
    private void setExtPluginClassName() {
    	
    	this.getModel().setValue(KEY_INTERFACE, DEF_EXTPLUGIN_INTERFACE);
    	this.getModel().setValue(KEY_INTERFACE_TS, "");
    }
}
