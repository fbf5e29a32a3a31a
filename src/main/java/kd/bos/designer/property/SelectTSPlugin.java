/*
 * Shows the registered script plugins in an entry grid, moves the ones named in the incoming value
 * to the top and selects them, and lets the user register a new script that is inserted as the
 * first row. afterCreateNewData reorders the rows and records the matched indexes in selectRows;
 * afterBindData later turns that list into a grid selection. Clicking the tde control opens a
 * modal registration form. Its close callback carries the same key, so closedCallBack can add the
 * returned plugin map to the grid.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.kingscript.TSShowFormUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 选择脚本插件页面插件
 */

public class SelectTSPlugin extends AbstractFormPlugin {
    /**
     * Key of the clickable control, and also the action id of the registration form's close
     * callback.
     */
    private static final String KEY_TDE = "tde";
    /**
     * Grid row indexes to select after binding; filled only when an incoming value is present,
     * otherwise it stays null.
     */
    private List<Integer> selectRows = null;

    /**
     * Keys of a plugin map, used both in the incoming JSON value and in the map returned by the
     * registration form.
     */
    public static final String PLUGIN_CLASS_NAME = "ClassName";
    public static final String PLUGIN_FPK_NAME = "FPK";
    public static final String PLUGIN_BIZAPPID_NAME = "BizAppId";
    public static final String PLUGIN_DESCRIPTION_NAME = "Description";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[]{KEY_TDE});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // value is a JSON list of plugin maps; each map's ClassName is matched against the grid's
        // scriptnumber column.
        String value = (String) this.getView().getFormShowParameter().getCustomParam("value");
        if (StringUtils.isNotBlank(value)) {
            List<Map<String, Object>> plugins = SerializationUtils.fromJsonStringToList(value, Map.class);
            DynamicObjectCollection entryRows = this.getModel().getEntryEntity("entryentity");
            selectRows = new ArrayList<>(8);
            // Walking from last to first and moving each match to the top leaves the matches in
            // list order. Example: for plugins [A, B], B moves to row 0, then A moves to row 0,
            // giving A at row 0 and B at row 1.
            for (int i = plugins.size() - 1; i >= 0; i--) {
                String className = (String) plugins.get(i).get(PLUGIN_CLASS_NAME);
                if (StringUtils.isNotBlank(className)) {
                    // Each move to the top shifts the rows above it, so the rows are indexed anew.
                    Map<String, Integer> rowIndexMap = new HashMap<>(entryRows.size());
                    for (int j = 0; j < entryRows.size(); j++) {
                        DynamicObject row = entryRows.get(j);
                        rowIndexMap.put(row.getString("scriptnumber"), j);
                    }
                    Integer rowIndex = rowIndexMap.get(className);
                    if (rowIndex != null) {
                        this.getModel().setEntryRowTop("entryentity", new int[]{rowIndex});
                        // Each match adds the next index, so selectRows ends as 0 to n-1 for n
                        // matched plugins. Blank or unmatched names add nothing.
                        selectRows.add(selectRows.size());
                    }
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // vectorap is made visible every time data is bound.
        this.getView().setVisible(Boolean.TRUE, "vectorap");
        if (selectRows != null && !selectRows.isEmpty()) {
            int[] rows = new int[selectRows.size()];
            for (int i = 0; i < selectRows.size(); i++) {
                rows[i] = selectRows.get(i);
            }
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            // The recorded indexes are exactly the rows the reordering placed at the top.
            entryGrid.selectRows(rows, 0);
        }
    }

    @Override
    public void click(EventObject e) {
        String key = ((Control) e.getSource()).getKey();
        // Only the tde key is handled; clicks on other controls do nothing.
        switch (key) {
            case KEY_TDE:
                registerTs();
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // A closed form without return data leaves the grid unchanged.
        if (e.getReturnData() == null) {
            return;
        }
        if (KEY_TDE.equalsIgnoreCase(e.getActionId())) {
            // The return data is cast to a plugin map keyed by the PLUGIN_* constants.
            Map<String, Object> plugin = (Map<String, Object>) e.getReturnData();
            addToModel(plugin);
        }
    }

    /**
     * 打开脚本插件注册页面
     */
    private void gotoTDE() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setShowTitle(false);
        parameter.setShowClose(false);
        parameter.setFormId("ide_register_ts_plugin");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        String modelType = (String)this.getView().getFormShowParameter().getCustomParam("modelType");
        if(modelType != null) {
            parameter.setCustomParam("modelType", modelType);
        }
        String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizappid");
        if(bizAppId != null) {
            parameter.setCustomParam("bizappid", bizAppId);

            //设置ServiceAppid属性
            String serviceAppid = TSShowFormUtil.getTSEditerServiceAppid(bizAppId, null);
            parameter.setCustomParam("ServiceAppId", serviceAppid);
        }
        parameter.setCloseCallBack(new CloseCallBack(this, KEY_TDE));
        this.getView().showForm(parameter);
    }

    /**
     * 打开脚本注册页面，关闭后回填注册的脚本信息
     */
    private void registerTs() {
        // Modal registration form whose close callback uses the tde action id, so closedCallBack
        // routes its result to addToModel.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setShowTitle(false);
        parameter.setShowClose(false);
        parameter.setFormId("ide_register_kingscript");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, KEY_TDE));
        String modelType = (String)this.getView().getFormShowParameter().getCustomParam("modelType");
        if(modelType != null) {
            parameter.setCustomParam("modelType", modelType);
        }
        //过滤自己需求的脚本类型
        String scripttypefilter = (String)this.getView().getFormShowParameter().getCustomParam("scripttypefilter");
        // The filter is passed on only when it is not empty.
        if(StringUtils.isNotEmpty(scripttypefilter)) {
            parameter.setCustomParam("scripttypefilter", scripttypefilter);
        }
        String bizAppId = (String)this.getView().getFormShowParameter().getCustomParam("bizappid");
        // An app id is forwarded, and the service app id derived from it is also passed as
        // ServiceAppId.
        if(bizAppId != null) {
            parameter.setCustomParam("bizappid", bizAppId);

            //设置ServiceAppid属性
            String serviceAppid = TSShowFormUtil.getTSEditerServiceAppid(bizAppId, null);
            parameter.setCustomParam("ServiceAppId", serviceAppid);
        }

        this.getView().showForm(parameter);
    }

    private void afterAddNewTs(Map<String, Object> plugin) {
        this.getModel().insertEntryRow("entryentity", 0);
        this.getModel().setValue("scriptnumber", plugin.get(PLUGIN_CLASS_NAME), 0);
        this.getModel().setValue("description", plugin.get(PLUGIN_DESCRIPTION_NAME), 0);
        this.getModel().setValue("bizappid", plugin.get(PLUGIN_BIZAPPID_NAME), 0);
        String scriptId = (String) plugin.get(PLUGIN_FPK_NAME);
        this.getModel().setValue("scriptid", scriptId, 0);
        if(StringUtils.isNotBlank(scriptId)) {
            DynamicObjectType dt = EntityMetadataCache.getSubDataEntityType("ide_pluginscript", Arrays.asList("id", "txt_scriptname", "txt_scriptnumber", "description", "cbox_script_type", "classname", "bizunitid", "bizappid"));
            DynamicObject[] scriptInfos = BusinessDataServiceHelper.load(new Object[]{scriptId}, dt);
            if (scriptInfos != null && scriptInfos.length != 0) {
                DynamicObject scriptInfo = scriptInfos[0];
                this.getModel().setValue("scripttype", RegistKSPlugin.getScriptNameByIndex(scriptInfo.getString("cbox_script_type")), 0);
                this.getModel().setValue("number", scriptInfo.get("txt_scriptnumber"), 0);
                this.getModel().setValue("scriptname", scriptInfo.getString("txt_scriptname"), 0);
            }
        }
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.selectRows(0);
    }

    private void addToModel(Map<String, Object> plugin) {
        int rowIndex = 0;
        // The new row always goes first, so the registered script appears at the top and is
        // selected below.
        this.getModel().insertEntryRow("entryentity", rowIndex);
        this.getModel().setValue("scriptnumber", plugin.get(PLUGIN_CLASS_NAME), rowIndex);
        this.getModel().setValue("description", plugin.get(PLUGIN_DESCRIPTION_NAME), rowIndex);
        this.getModel().setValue("bizappid", plugin.get(PLUGIN_BIZAPPID_NAME), rowIndex);
        Object scriptId = plugin.get(PLUGIN_FPK_NAME);
        this.getModel().setValue("scriptid", scriptId, rowIndex);
        // Script details are loaded only for a non-blank script id. The three display columns stay
        // unset when no record is found.
        if(StringUtils.isNotBlank(scriptId)) {
            DynamicObjectType dt = EntityMetadataCache.getSubDataEntityType("ide_pluginscript", Arrays.asList("id", "txt_scriptname", "txt_scriptnumber", "description", "cbox_script_type", "classname", "bizunitid", "bizappid"));
            DynamicObject[] scriptInfos = BusinessDataServiceHelper.load(new Object[]{scriptId}, dt);
            if (scriptInfos != null && scriptInfos.length != 0) {
                DynamicObject scriptInfo = scriptInfos[0];
                // This writes row 0, which is the row that rowIndex names.
                this.getModel().setValue("scripttype", RegistKSPlugin.getScriptNameByIndex(scriptInfo.getString("cbox_script_type")), 0);
                this.getModel().setValue("number", scriptInfo.get("txt_scriptnumber"), 0);
                this.getModel().setValue("scriptname", scriptInfo.getString("txt_scriptname"), 0);
            }
        }

        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.selectRows(0);
    }

}
