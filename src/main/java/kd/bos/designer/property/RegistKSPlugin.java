/*
 * Drives a dialog that lists registered scripts from ide_pluginscript for the current business app
 * and the apps it inherits from, preselects those already in the plugin list passed in through the
 * "value" parameter, and returns an updated plugin list to the opener. afterCreateNewData resolves
 * the page and app from custom parameters, queries scripts by engine type, filters them in
 * getRowInfos and fills the entry grid. It stores the page id and the indexes of preselected rows
 * in the page cache. afterBindData applies that selection to the grid, and beforeClosed removes
 * both cache keys. The buttons are handled through click, and clicking a script's class name opens
 * an editor form in a new window.
 */
package kd.bos.designer.property;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.devportal.common.kingscript.TSShowFormUtil;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;

/**
 * Handles the buttons through ClickListener and the entry grid's class-name hyperlinks through
 * HyperLinkClickListener; both listeners are attached in registerListener.
 */
public class RegistKSPlugin extends AbstractListPlugin implements ClickListener, HyperLinkClickListener {

    /**
     * Key of the entry grid that holds one row per listed script; used for the hyperlink listener,
     * selection and reading selected rows.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String BIZ_APP_ID = "bizappid";
    private static final String BIZ_PAGE_ID = "bizpageid";
    private static final String CLASSNAME = "classname";
    private static final String SCRIPT_TYPE = "scripttype";
    private static final String SCRIPT_NUMBER = "scriptnumber";
    private static final String SCRIPT_NAME = "scriptname";
    private static final String TXT_SCRIPT_NUMBER = "txt_scriptnumber";
    private static final String SCRIPT_ID = "scriptid";
    private static final String DESCRIPTION = "description";
    /**
     * Page cache key for a JSON array of grid row indexes to preselect; the same spelling is
     * written as a literal in afterCreateNewData, afterBindData and beforeClosed, so all of them
     * must change together.
     */
    private static final String SELETED_INDEX = "seletedindex";
    private static final String NUMBER = "number";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String BIZ_CLOUD_ID = "bizcloudid";

    /**
     * Kept empty; listeners are attached in registerListener instead.
     */
    @Override
    public void initialize() {

    }

    @Override
    public void registerListener(EventObject e) {
        // These three keys are the only ones click acts on; any other clicked control is ignored
        // there.
        addClickListeners(new String[]{"exit", "ok", "kde"});
        EntryGrid entryGrid = getControl(ENTRY_ENTITY);
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Fills the grid once when the form data is created; every early return leaves the grid empty
     * and writes no selection to the cache.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String bizPageNumber = (String) this.getView().getFormShowParameter().getCustomParam("bizpagenumber");
        String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam("bizappid");
        String inheritPath = "";
        String bizPageId = "";

        // The page id is cached so hyperLinkClick can later read that page's metadata; when no
        // form has this number, getPageIdByPageNumber returns null and null is what gets cached.
        if (StringUtils.isNotBlank(bizPageNumber)) {
            bizPageId = getPageIdByPageNumber(bizPageNumber);
            this.getPageCache().put(BIZ_PAGE_ID, bizPageId);
        }

        // An explicit bizappid parameter takes precedence; otherwise the app is looked up from the
        // page, and with neither parameter nothing is loaded. If the page number matches no page,
        // none of the three branches runs and bizAppId keeps its blank value.
        if (StringUtils.isNotBlank(bizAppId)) {
            AppMetadata appMeta = (AppMetadata) AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            inheritPath = appMeta.getInheritPath();
        } else if (StringUtils.isBlank(bizPageNumber)) {
            return;
        } else if (StringUtils.isNotBlank(bizPageId)) {
            DynamicObject appObject = BizAppServiceHelp.getBizAppByFormID(bizPageId);
            if (appObject == null) {
                return;
            }
            bizAppId = appObject.getString("id");
            inheritPath = appObject.getString("inheritpath");
        }

        // The query covers the app and every app in its comma-separated inherit path, for example
        // inheritPath "a1,a2" with bizAppId "a3" gives ["a1","a2","a3"].
        JSONArray appIds = new JSONArray();
        if (StringUtils.isNotBlank(inheritPath)) {
            if (inheritPath.contains(",")) {
                String[] inheritPaths = inheritPath.split(",");
                for (String inherit : inheritPaths) {
                    appIds.add(inherit);
                }
            } else {
                appIds.add(inheritPath);
            }
        }
        appIds.add(bizAppId);

        String engineType = (String) this.getView().getFormShowParameter().getCustomParam("engineType");
        // A missing engine type is treated as "0", which makes the enginetype filter always have a
        // value.
        engineType = StringUtils.isBlank(engineType) ? "0" : engineType;

        QFilter engine = new QFilter("enginetype", "=", engineType);
        // Only for engine type "1" is the query narrowed by script type: the code derived from the
        // model type plus "6", the utility-script code in getScriptNameByIndex. For example
        // modelType "PrintModel" gives ["12","6"].
        if ("1".equals(engineType)) {
            String modelType = (String) this.getView().getFormShowParameter().getCustomParam("modelType");
            String scriptType = getScriptType(modelType);
            engine.and(new QFilter("cbox_script_type", "in", Arrays.asList(scriptType, "6")));
        }

        QFilter[] filters = new QFilter[]{new QFilter("bizappid", "in", appIds), engine};
        // Results are ordered by classname, and that order becomes the grid row order.
        DynamicObject[] scriptInfos = BusinessDataServiceHelper.load("ide_pluginscript", "id,txt_scriptname,txt_scriptnumber,description,cbox_script_type,classname,bizunitid,bizappid", filters, "classname");

        if (scriptInfos.length == 0) {
            return;
        }
        JSONArray rowInfos = this.getRowInfos(scriptInfos);
        String value = (String) this.getView().getFormShowParameter().getCustomParam("value");
        // The opener's current plugin list, used only to decide which rows start selected.
        List<Map<String, Object>> plugins = SerializationUtils.fromJsonStringToList(value, Map.class);
        if (rowInfos.size() > 0) {
            // All rows are created first so each setValue below can address row i; row i always
            // corresponds to rowInfos entry i.
            this.getModel().batchCreateNewEntryRow("entryentity", rowInfos.size());
            JSONArray selectedIndexs = new JSONArray();
            for (int i = 0; i < rowInfos.size(); i++) {
                JSONObject scriptInfo = rowInfos.getJSONObject(i);
                String scriptType = scriptInfo.getString("scripttype");
                // The scriptnumber field receives the class name, while the number field receives
                // the script number; hyperLinkClick listens on scriptnumber.
                this.getModel().setValue("scriptnumber", scriptInfo.get("classname"), i);
                this.getModel().setValue("number", scriptInfo.get("number"), i);
                this.getModel().setValue("scriptname", scriptInfo.getString("scriptname"), i);
                this.getModel().setValue("scripttype", scriptType, i);
                this.getModel().setValue("scriptid", scriptInfo.getString("scriptid"), i);
                this.getModel().setValue("bizappid", scriptInfo.getString("bizappid"), i);
                this.getModel().setValue("description", scriptInfo.getString("description"), i);
                // Matching is by script id against the FPK of stored entries, with the Type check
                // described in getIsSelectedRow.
                boolean isSelected = getIsSelectedRow(plugins, scriptInfo.getString("scriptid"));
                if (isSelected) {
                    selectedIndexs.add(i);
                }
            }
            // The indexes are kept as a JSON string because the grid selection can only be applied
            // after binding, in afterBindData.
            if (selectedIndexs.size() > 0) {
                this.getPageCache().put("seletedindex", selectedIndexs.toJSONString());
            }
        }
    }

    /**
     * Maps the scripttypefilter parameter and model type to one script type code. The order of
     * checks matters: "operate" wins over everything, a blank model type returns "6" before
     * "importData" is tested, so "importData" with no model type gives "6", not "13".
     */
    private String getScriptType(String modelType) {
        //脚本类型过滤
        String scriptTypeFilter = (String) this.getView().getFormShowParameter().getCustomParams().get("scripttypefilter");
        if ("operate".equals(scriptTypeFilter)) {
            return "4";
        }
        if (StringUtils.isBlank(modelType)) {
            return "6";
        }
        if ("importData".equals(scriptTypeFilter)) {
            return "13";
        }
        // Lets the lowercase parameter name reach the "WriteBackRuleModel" case, giving "11".
        if ("writebackplugin".equalsIgnoreCase(modelType)) {
            modelType = "WriteBackRuleModel";
        }

        // Any model type not listed below falls back to "6".
        String type = "6";
        switch (modelType) {
            case "BillFormModel":
            case "BaseFormModel":
                type = getBillScriptType();
                break;
            case "DynamicFormModel":
            case "MobileFormModel":
                type = "1";
                break;
            case "MobileBillFormModel":
                type = "2";
                break;
            case "MobileListModel":
                type = "3";
                break;
            case "ConvertRuleModel":
                type = "10";
                break;
            case "WriteBackRuleModel":
                type = "11";
                break;
            case "PrintModel":
                type = "12";
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * Bill and base forms default to "2"; the list designers switch it to "3". MobMeta and unknown
     * or blank designer names keep "2".
     */
    private String getBillScriptType() {
        String designerName = getSubDesignerName();
        String type = "2";
        if (StringUtils.isNotBlank(designerName)) {
            switch (designerName) {
                case "ListMeta":
                case "MobListMeta":
                    type = "3";
                    break;
                case "MobMeta":
                    type = "2";
                    break;
                default:
                    break;
            }
        }
        return type;
    }

    private String getSubDesignerName() {
        PropertyEditHelper propertyEditHelper = new PropertyEditHelper();
        // A new helper is created on each call and asked for the sub-designer name of this view.
        return propertyEditHelper.getSubDesignerName(this.getView());
    }

    /**
     * Applies the selection cached by afterBindData's counterpart and, for engine type "1", hides
     * the "kde" and "vectorap" controls.
     */
    @Override
    public void afterBindData(EventObject e) {
        AbstractGrid grid = (AbstractGrid) this.getControl(ENTRY_ENTITY);
        String rowIndexStr = this.getPageCache().get("seletedindex");
        if (StringUtils.isNotBlank(rowIndexStr)) {
            JSONArray selectedIndexs = (JSONArray) JSONArray.parse(rowIndexStr);
            int[] rowIndex = new int[selectedIndexs.size()];
            for (int i = 0; i < selectedIndexs.size(); i++) {
                rowIndex[i] = selectedIndexs.getIntValue(i);
            }
            // The cache entry is written only when at least one index exists, so rowIndex[0] is
            // always present here; the first index is passed as the second argument.
            grid.selectRows(rowIndex, rowIndex[0]);
        }
        String engineType = (String) this.getView().getFormShowParameter().getCustomParam("engineType");
        if ("1".equals(engineType)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"kde", "vectorap"});
        }
    }


    /**
     * Turns loaded scripts into row objects in query order. A script is skipped when its class
     * name is blank and cannot be derived, or when its type does not pass the scripttypefilter.
     */
    private JSONArray getRowInfos(DynamicObject[] scriptInfos) {
        String scriptTypeFilter = (String) this.getView().getFormShowParameter().getCustomParam("scripttypefilter");
        JSONArray rowInfos = new JSONArray();
        if (scriptInfos.length > 0) {
            for (int i = 0; i < scriptInfos.length; i++) {
                DynamicObject scriptInfo = scriptInfos[i];
                String className = scriptInfo.getString("classname");
                if (className == null || className.trim().length() == 0) {
                    //如果脚本的classname为空，则根据类所在功能单元，脚本编码，申请生成类名
                    className = this.getClassNameByBizUnitId(scriptInfo.getString("bizappid"), scriptInfo.getString("bizunitid"), scriptInfo.getString("txt_scriptnumber"));
                }
                // Null only when getClassNameByBizUnitId could not find the function unit.
                if (className == null) {
                    continue;
                }
                String scriptType = scriptInfo.getString("cbox_script_type");
                // Utility scripts of type "6" are always kept whatever the filter. A filter value
                // not handled below, such as "importData", therefore shows only type "6" rows.
                if ("6".equals(scriptType)) {
                    JSONObject rowInfo = addRowInfo(scriptType, className, scriptInfo);
                    rowInfos.add(rowInfo);
                } else if ("page".equals(scriptTypeFilter)) {//脚本类型过滤值为page，则只显示表单插件，单据插件，列表插件
                    if ("1".equals(scriptType) || "2".equals(scriptType) || "3".equals(scriptType)) {
                        JSONObject rowInfo = addRowInfo(scriptType, className, scriptInfo);
                        rowInfos.add(rowInfo);
                    }
                } else if ("printpage".equals(scriptTypeFilter)) {
                    if ("12".equals(scriptType)) {
                        JSONObject rowInfo = addRowInfo(scriptType, className, scriptInfo);
                        rowInfos.add(rowInfo);
                    }
                } else if ("mobpage".equals(scriptTypeFilter)) {//脚本类型过滤值为mobpage，则只显示移动端单据插件、表单插件、单据插件、列表插件
                    if ("9".equals(scriptType) || "1".equals(scriptType) || "2".equals(scriptType) || "3".equals(scriptType)) {
                        JSONObject rowInfo = addRowInfo(scriptType, className, scriptInfo);
                        rowInfos.add(rowInfo);
                    }
                } else if ("operate".equals(scriptTypeFilter)) {//脚本类型过滤值为operate，则只显示操作插件
                    if ("4".equals(scriptType)) {
                        JSONObject rowInfo = addRowInfo(scriptType, className, scriptInfo);
                        rowInfos.add(rowInfo);
                    }
                } else if ("unittest".equals(scriptTypeFilter)) {//脚本类型过滤值为unittest，则只显示单元测试脚本
                    if ("5".equals(scriptType)) {
                        JSONObject rowInfo = addRowInfo(scriptType, className, scriptInfo);
                        rowInfos.add(rowInfo);
                    }
                } else if ("webapi".equals(scriptTypeFilter)) {//脚本类型过滤值为webapi，则只显示web单据API插件
                    if ("8".equals(scriptType)) {
                        JSONObject rowInfo = addRowInfo(scriptType, className, scriptInfo);
                        rowInfos.add(rowInfo);
                    }
                } else if ("convertplugin".equals(scriptTypeFilter)) {
                    if ("10".equals(scriptType)) {
                        JSONObject rowInfo = addRowInfo(scriptType, className, scriptInfo);
                        rowInfos.add(rowInfo);
                    }
                } else if ("writebackplugin".equals(scriptTypeFilter)) {
                    if ("11".equals(scriptType)) {
                        JSONObject rowInfo = addRowInfo(scriptType, className, scriptInfo);
                        rowInfos.add(rowInfo);
                    }
                } else if (StringUtils.isBlank(scriptTypeFilter)) {
                    JSONObject rowInfo = addRowInfo(scriptType, className, scriptInfo);
                    rowInfos.add(rowInfo);
                }
            }
        }
        return rowInfos;
    }

    /**
     * The scripttype entry holds the display label from getScriptNameByIndex, not the numeric
     * code, so the grid shows the label.
     */
    private JSONObject addRowInfo(String scriptType, String className, DynamicObject scriptInfo) {
        JSONObject rowInfo = new JSONObject();
        String scriptTypeName = getScriptNameByIndex(scriptType);
        rowInfo.put(CLASSNAME, className);
        rowInfo.put(SCRIPT_NAME, scriptInfo.getString("txt_scriptname"));
        rowInfo.put(SCRIPT_TYPE, scriptTypeName);
        rowInfo.put(SCRIPT_ID, scriptInfo.getString("id"));
        rowInfo.put(BIZ_APP_ID, scriptInfo.getString("bizappid"));
        rowInfo.put(DESCRIPTION, scriptInfo.getString("description"));
        rowInfo.put(NUMBER, scriptInfo.getString("txt_scriptnumber"));
        return rowInfo;
    }

    /**
     * Builds a lowercase class name as cloud.app.unit.script, or cloud.app.parent.unit.script when
     * the unit has a parent. For example cloud "C1", app "A1", unit "U1", script "Script1" with no
     * parent gives "c1.a1.u1.script1".
     */
    private String getClassNameByBizUnitId(String bizAppId, String bizUnitId, String scriptNumber) {
        AppFunctionPacketElement bizUnitInfo = AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false);
        if (bizUnitInfo == null) {
            return null;
        }
        //根据业务功能单元ID获取编码
        String bizUnitNumber = bizUnitInfo.getNumber();

        //获取上一级业务功能单元
        String parentUnitNumber = null;
        // Only the direct parent's number is inserted; higher ancestors are not walked.
        if (bizUnitInfo != null && bizUnitInfo.getParentId().trim().length() != 0) {
            String parentBizUnitId = bizUnitInfo.getParentId();
            AppFunctionPacketElement parentBizUnitInfo = AppMetaServiceHelper.getFunctionPacketById(parentBizUnitId, bizAppId, false);
            parentUnitNumber = parentBizUnitInfo.getNumber();
        }

        //根据业务应用ID获取编码
        AppMetadata appInfo = (AppMetadata) AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        String bizAppNumber = appInfo.getNumber();

        //根据业务云ID获取编码
        String BizCloudId = appInfo.getBizCloudID();
        DynamicObject bizCloudInfo = BusinessDataServiceHelper.loadSingleFromCache(BizCloudId, "bos_devportal_bizcloud", "number");
        String bizCloudNumber = (String) bizCloudInfo.get("number");

        //生成完整类名
        String className = null;
        if (parentUnitNumber == null) {
            className = bizCloudNumber + "." + bizAppNumber + "." + bizUnitNumber + "." + scriptNumber;
        } else {
            className = bizCloudNumber + "." + bizAppNumber + "." + parentUnitNumber + "." + bizUnitNumber + "." + scriptNumber;
        }
        // Lowercasing applies to the whole name, including the script number.
        return className.toLowerCase();
    }

    private boolean getIsSelectedRow(List<Map<String, Object>> plugins, String scriptId) {
        boolean isSelected = false;
        String engineType = (String) this.getView().getFormShowParameter().getCustomParam("engineType");
        // Engine type "1" expects Type 4 and any other engine type expects Type 1.
        int type = "1".equals(engineType) ? 4 : 1;
        for (Map<String, Object> plugin : plugins) {
            // A stored plugin counts as this script only when its Type is the one confirm writes for
            // the engine type and its FPK equals the script id; entries with other Type values or
            // no FPK never mark a row as selected.
            // The loop does not stop at the first match, so duplicates still yield true.
            if (plugin.get("Type") != null && type == ((Integer) plugin.get("Type")).intValue() && plugin.get("FPK") != null && plugin.get("FPK").toString().equals(scriptId)) {
                isSelected = true;
            }
        }
        return isSelected;
    }

    /**
     * 根据表单编码获取表单id
     *
     * @param bizPageNumber 表单编码
     * @return 页面ID
     */
    private String getPageIdByPageNumber(String bizPageNumber) {
        // Returns null when no bos_formmeta record has this number; with several matches the id
        // comes from the first value in the map's iteration order.
        String pageId = null;
        QFilter q = new QFilter("number", "=", bizPageNumber);
        QFilter[] filters = new QFilter[]{q};
        Map<Object, DynamicObject> pageObjects = BusinessDataServiceHelper.loadFromCache("bos_formmeta", "id,number", filters);
        if (pageObjects.size() > 0) {
            pageId = ((DynamicObject) pageObjects.values().toArray()[0]).getString("id");
        }
        return pageId;
    }

    /**
     * 根据index获取脚本类型
     *
     * @param index 索引
     * @return 脚本类型名称
     */
    public static String getScriptNameByIndex(String index) {
        // Codes outside "1" to "12", such as "13" from getScriptType, return an empty string. A
        // null index throws NullPointerException, since switching on a null String does.
        switch (index) {
            case "1":
                // Each label is loaded by its resource key from the bos-designer-plugin project;
                // the Chinese text is the default when the key has no translation.
                return ResManager.loadKDString("表单插件", "RegistKSPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]);
            case "2":

                return ResManager.loadKDString("单据插件", "RegistKSPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0]);
            case "3":
                return ResManager.loadKDString("列表插件", "RegistKSPlugin_2", BOS_DESIGNER_PLUGIN, new Object[0]);
            case "4":
                return ResManager.loadKDString("操作插件", "RegistKSPlugin_3", BOS_DESIGNER_PLUGIN, new Object[0]);
            case "5":
                return ResManager.loadKDString("单元测试插件", "RegistKSPlugin_4", BOS_DESIGNER_PLUGIN, new Object[0]);
            case "6":
                return ResManager.loadKDString("工具类脚本", "RegistKSPlugin_5", BOS_DESIGNER_PLUGIN, new Object[0]);
            case "7":
                return ResManager.loadKDString("流程插件", "RegistKSPlugin_6", BOS_DESIGNER_PLUGIN, new Object[0]);
            case "8":
                return ResManager.loadKDString("web单据API插件", "RegistKSPlugin_7", BOS_DESIGNER_PLUGIN, new Object[0]);
            case "9":
                return ResManager.loadKDString("移动端单据插件", "RegistKSPlugin_8", BOS_DESIGNER_PLUGIN, new Object[0]);
            case "10":
                return ResManager.loadKDString("单据转换插件", "RegistKSPlugin_9", BOS_DESIGNER_PLUGIN, new Object[0]);
            case "11":
                return ResManager.loadKDString("单据反写插件", "RegistKSPlugin_10", BOS_DESIGNER_PLUGIN, new Object[0]);
            case "12":
                return ResManager.loadKDString("打印插件", "RegistKSPlugin_11", BOS_DESIGNER_PLUGIN, new Object[0]);
        }
        return "";
    }

    @Override
    public void click(EventObject e) {
        // The clicked control's key selects the action; only "exit", "ok" and "kde" do anything.
        String key = ((Control) e.getSource()).getKey();
        switch (key) {
            case "exit":
                exit();
                break;
            case "ok":
                confirm(e);
                break;
            case "kde":
                gotoKDE();
                break;
            default:
                break;
        }
    }

    /**
     * 打开KDE页面
     */
    private void gotoKDE() {
        // Opens the KDE form for the page's app and cloud. Each lookup that finds nothing returns
        // without any message, so the click does nothing.
        String bizPageNumber = (String) this.getView().getFormShowParameter().getCustomParam("bizpagenumber");
        if (StringUtils.isBlank(bizPageNumber)) {
            return;
        }
        String bizPageId = getPageIdByPageNumber(bizPageNumber);
        if (StringUtils.isBlank(bizPageId)) {
            return;
        }
        DynamicObject appObject = BizAppServiceHelp.getBizAppByFormID(bizPageId);
        if (appObject == null) {
            return;
        }
        String bizAppId = appObject.getString("id");

        DynamicObject cloudObject = BizCloudServiceHelp.getBizCloudByAppID(bizAppId);
        if (cloudObject == null) {
            return;
        }
        String bizCloudId = cloudObject.getString("id");

        FormShowParameter parameter = new FormShowParameter();
        // The KDE form opens in a new window and receives the app id, cloud id and the opener's
        // fromProFormDesigner parameter unchanged.
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        parameter.setFormId("bos_devp_kde");
        parameter.setCustomParam("bizappid", bizAppId);
        parameter.setCustomParam(BIZ_CLOUD_ID, bizCloudId);
        parameter.setCustomParam("fromProFormDesigner", this.getView().getFormShowParameter().getCustomParam("fromProFormDesigner"));
        this.getView().showForm(parameter);
    }

    private void exit() {
        this.getView().close();
    }

    /**
     * Builds the list returned to the opener: entries from "value" with no FPK are kept as they
     * are, every entry with an FPK is dropped, and one entry is added per selected row. For
     * example value [{ClassName:"x"}, {FPK:"s1"}] with only row s2 selected returns
     * [{ClassName:"x"}, s2's entry], so unselecting a row removes its script.
     */
    private void confirm(EventObject e) {
        List<Map<String, Object>> newPlugins = new ArrayList<>(10);

        String value = (String) this.getView().getFormShowParameter().getCustomParam("value");
        List<Map<String, Object>> plugins = SerializationUtils.fromJsonStringToList(value, Map.class);
        for (Map<String, Object> plugin : plugins) {
            if (plugin.get("FPK") == null) {
                newPlugins.add(plugin);
            }
        }
        AbstractGrid grid = (AbstractGrid) this.getControl(ENTRY_ENTITY);
        // Selected rows are read from the grid state, so the result follows the user's current
        // selection rather than the cached preselection.
        int[] selectIndex = grid.getEntryState().getSelectedRows();
        String engineType = (String) this.getView().getFormShowParameter().getCustomParam("engineType");

        // The Type written here must match what getIsSelectedRow checks when the form reopens.
        // It derives the same Type from the engine type, so saved rows are preselected next time.
        int type = "1".equals(engineType) ? 4 : 1;

        for (int i = 0; i < selectIndex.length; i++) {
            String bizAppId = this.getModel().getValue("bizappid", selectIndex[i]).toString();
            String scriptId = this.getModel().getValue("scriptid", selectIndex[i]).toString();
            String className = this.getModel().getValue("scriptnumber", selectIndex[i]).toString();
            String description = this.getModel().getValue("Description", selectIndex[i]).toString();
            Map<String, Object> plugin = new HashMap();
            plugin.put("Description", description);
            plugin.put("ClassName", className);
            plugin.put("FPK", scriptId);
            plugin.put("BizAppId", bizAppId);
            // Every added entry starts enabled, whatever state the same script had in the stored
            // list.
            plugin.put("Enabled", true);
            plugin.put("Type", type);
            newPlugins.add(plugin);
        }
        // Data is returned before the close so the opener receives it while this view still
        // exists.
        this.getView().returnDataToParent(newPlugins);
        this.getView().close();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Only clicks on the scriptnumber column open the editor; other hyperlink fields are
        // ignored.
        String fieldName = event.getFieldName();
        if ("scriptnumber".equals(fieldName)) {
            int rowIndex = event.getRowIndex();
            // The page id comes from the cache written in afterCreateNewData; when it is present
            // the page's metadata is read and its app id replaces the row's app id.
            String bizPageId = this.getPageCache().get("bizpageid");
            String bizAppId = this.getModel().getValue("bizappid", rowIndex).toString();
            List<String> scriptIds = new ArrayList<>();
            if (StringUtils.isNotBlank(bizPageId)) {
                AbstractMetadata metadata = null;
                try {
                    metadata = MetadataDao.readMeta(bizPageId, MetaCategory.Form);
                    bizAppId = metadata.getBizappId();
                } catch (Exception e) {
                    throw new KDBizException(e.getMessage());
                }
                List<Plugin> list = null;
                if (metadata instanceof FormMetadata) {
                    list = ((FormMetadata) metadata).getRootAp().getPlugins();
                } else if ((Object) metadata instanceof PrintMetadata) {
                    list = ((PrintMetadata) (Object) metadata).getRootAp().getPlugins();
                }
                // Metadata that is neither form nor print metadata leaves list null, and this call
                // then throws NullPointerException.
                Objects.requireNonNull(list);
                String fScriptId = "";
                if (list != null) {
                    Iterator<Plugin> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        Plugin plugin = iterator.next();
                        fScriptId = plugin.getFpk();
                        // Collects the FPK of every plugin registered on the page so the clicked
                        // script can be checked against them.
                        scriptIds.add(fScriptId);
                    }
                }
            }

            // The cloud lookup uses whichever app id was chosen above, either the row's or the
            // page's.
            String bizCloudId = BizCloudServiceHelp.getBizCloudByAppID(bizAppId).getString("id");
            String bizScriptId = this.getModel().getValue("scriptid", rowIndex).toString();
            String engineType = (String) this.getView().getFormShowParameter().getCustomParam("engineType");
            engineType = StringUtils.isBlank(engineType) ? "0" : engineType;
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.NewWindow);
            parameter.setFormId("bos_devp_kde");
            parameter.setCustomParam("bizappid", bizAppId);
            parameter.setCustomParam(BIZ_CLOUD_ID, bizCloudId);
            parameter.setCustomParam("fromProFormDesigner", this.getView().getFormShowParameter().getCustomParam("fromProFormDesigner"));
            parameter.setCustomParam("bizscriptid", bizScriptId);
            parameter.setCustomParam("bizpagenumber", this.getView().getFormShowParameter().getCustomParam("bizpagenumber"));
            // The page id is passed on as bizformid only when the clicked script is already
            // registered on that page.
            if (StringUtils.isNotBlank(scriptIds) && scriptIds.contains(bizScriptId)) {
                parameter.setCustomParam("bizformid", bizPageId);
            }
            // For engine type "1" the same parameter is redirected to ide_register_ts_plugin
            // without title or close button, and a service app id derived from the app id and page
            // number is added.
            if ("1".equals(engineType)) {
                parameter.setShowTitle(false);
                parameter.setShowClose(false);
                parameter.setFormId("ide_register_ts_plugin");
                String serviceAppid = TSShowFormUtil.getTSEditerServiceAppid((String) parameter.getCustomParam("bizappid"), (String) parameter.getCustomParam("bizpagenumber"));
                parameter.setCustomParam("ServiceAppId", serviceAppid);
            }
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getPageCache().remove(BIZ_PAGE_ID);
        this.getPageCache().remove("seletedindex");
    }
}
