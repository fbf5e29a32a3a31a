/*
 * Drives the designer form for a query data source: it loads stored query-entity metadata into the
 * header fields and seven entry grids, lets the user edit them through toolbar buttons and modal
 * pickers, and saves through a metadata helper that returns the saved id. Join-condition rows live
 * in the page cache as a JSON map keyed "parentAlias:childAlias". putRelInCacheData writes that
 * map and setDatatoConditionEntry reads it back whenever the selected relation row changes, so the
 * condition grid shows one relation at a time. Permission and operation settings are also staged
 * in the page cache as JSON strings, handed to their configuration pages and taken back in
 * closedCallBack. When the parent id is not empty, rows that already exist in the metadata named
 * by the inherit path are locked, and deleting them is cancelled.
 */
package kd.bos.designer.query;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.designer.dao.GitSaveMetadata;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QSConditionRow;
import kd.bos.entity.mulentities.QueryPlugInField;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.mulentities.QuerySortField;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.entity.mulentities.expr.QSIdentifierExpr;
import kd.bos.entity.mulentities.expr.QSPropExpr;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.isv.ISVService;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.entity.report.QueryDataSource;
import kd.bos.metadata.perm.PermissionControl;
import kd.bos.metadata.perm.PermissionDimension;
import kd.bos.metadata.perm.PermissionItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.util.DevportalCommonUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkPublic;

import org.jetbrains.annotations.NotNull;

/**
 * Form plug-in for the query data source designer; besides the base plug-in events it listens for
 * tab selection, grid cell clicks and grid row clicks, all registered in registerListener.
 */
@SdkPublic
public class QueryDynSourcePlugIn extends AbstractBasePlugIn
        implements TabSelectListener, CellClickListener, RowClickEventListener {

    /**
     * Logger; its only use here records a failed repository save at info level, so the save flow
     * is not interrupted.
     */
    public static final Log logger = LogFactory.getLog(QueryDynSourcePlugIn.class);

    /**
     * Suffix of generated base-data id properties; entry properties ending with it and typed
     * LongProp are skipped when entry fields are listed.
     */
    public static final String BASEDATA_ID = "_id";
    
    /* 操作权限配置 */
    public static final String IDE_OPERATIONSELECT = "ide_operationselect";
    
    // 操作权限配置：标识名
    public static final String OPERATIONS_CONTROL_VAL = "operations_control_val";
    // 权限配置标识
	public static final String PERMISSION_CONTROL_VAL = "permission_control_val";
    // 字段权限配置标识
	public static final String PERMISSION_FIELD_VAL = "permission_field_val";

	// 查询字段所属实体别名：标识名
	public static final String SELECTFIELDENTITYNUMBER = "selectfieldentitynumber";
    /**
     * Form id of the permission-item editor; it also serves as the close-callback action id that
     * closedCallBack matches to store the returned permission items.
     */
    private static final String IDE_PERMITEMSEDIT = "ide_permitemsedit";
    /**
     * Form id of the extension page; it is reused as the close-callback action id that routes the
     * result to openExtendQueryEntity.
     */
    private static final String BOS_DEVP_EXTAPPEXTPAGE = "bos_devp_extappextpage";
    
    /**
     * Page-cache key of the JSON map from "parentAlias:childAlias" to that relation's join
     * conditions; clearAllData resets it to null and both putRelInCacheData overloads rewrite it.
     */
    public static final String QUERY_DYN_SOURCE_PLUG_IN_CACHE = "QueryDynSourcePlugInCache";
    
    // 插件实体标识
	public static final String QUERY_QUERYPLUGIN_ENTRY = "querypluginentry";
    // 查询源实体标识
	public static final String QUERY_ENTITY_ENTRY = "queryentityentry";
	// 实体关系标识
	public static final String QUERY_RELATION_ENTRY = "queryrelationenrtry";
	// 实体关系条件标识
	public static final String QUERY_RELATION_CONDITION_ENTRY = "queryrelaconditionentry";
	// 查询条件标识
	public static final String QUERY_CONDITION_ENTRY = "queryconditionentry";
    // 查询字段标识
	public static final String QUERY_SELECT_FIELDS_ENTRY = "queryselectfieldsentry";
	// 查询字段别名
	public static final String SELECT_FIELD_ALIAS = "selectfieldalias";
	// 排序字段标识
	public static final String QUERY_SORT_FIELDS_ENTRY = "querysortfieldentry";
	// 父实体标识
	public static final String PARENT_ENTITY_NUMBER = "parententitynumber";
	// 父实体别名标识
	public static final String PARENT_ENTITY_ALIAS = "parententityalias";
	// 子实体标识
	public static final String CHILD_ENTITY_NUMBER = "childentitynumber";
	// 子实体别名标识
	public static final String CHILD_ENTITY_ALIAS = "childentityalias";
	// 条件字段标识
	public static final String CONDITION_FIELD = "conditionfield";
	// 条件值标识
	public static final String CONDITION_VALUE = "conditionvalue";

	// 主实体名称
	public static final String MAIN_ENTITY_NAME = "mainentityname";
	// 主实体别名
	public static final String MAIN_ENTITY_ALIAS = "mainentityalias";
	 

    /**
     * Field keys of the relation-condition grid: the raw property paths, their display names and
     * the compare operator; the raw path keys also serve as picker action ids.
     */
    public static final String RELATION_CHILD_ENTITY_PROP = "relachildentityprop";
	public static final String RELATION_CHILD_ENTITY_PROPDISNAME = "relachilddisplayname";
	public static final String RELATION_CONDITION_TYPE = "relaconditiontype";
	public static final String RELATION_PARENT_ENTITY_PROP = "relaparententityprop";
	public static final String RELATION_PARENT_ENTITY_PROPDISNAME = "relaparentdisplayname";
	/**
	 * Form id of the tree picker used to choose a relation property or a where-condition value.
	 */
	public static final String PAGE_QUERY_FIELD_MODIFY_VAL_F7 = "cts_queryfieldmodifyvalf7";
	 
    /**
     * Entity-number column of the joined-entity grid; setting it also writes the alias column in
     * propertyChanged.
     */
    public static final String COLUMN_ENTITY_NUMBER = "entitynumber";

	 
    /**
     * Alias column of the joined-entity grid; the lookup helpers near the end of the class resolve
     * aliases against this column.
     */
    public static final String COLUMN_ENTITY_ALIAS = "entityalias";

    public static final String SPLIT_STRING_FLAG = ":";

	 
    /**
     * Hidden grid columns that hold the ids of the stored join relation and condition row; the
     * lock helpers compare them with ancestor metadata to tell inherited rows from new ones.
     */
    public static final String QUERYSOURCE_JOIN_RELATION_ID = "querysourcejoinrelationid";
    public static final String QS_CONDITION_ROW_ID = "qsconditionrowid";
    /**
     * Toolbar item key that opens the list of existing data sources; it is also the close-callback
     * action id for the copy.
     */
    private static final String COPY_EXIST_DATASOURCE = "copyexistdatasource";
    private static final String BAR_SAVE = "barsave";
    private static final String BAR_PERMSET = "barpermset";
    
    private static final String BAR_OPERATIONS_SET = "baroperationsset";

    /**
     * Custom parameter that carries the id of an existing query entity when the designer is opened
     * for editing.
     */
    private static final String QUERY_ENTITY_ID = "queryEntityId";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String ITEM_ID = "itemId";
	private static final String META_TYPE = "metaType";
    private static final String PROPERTY_NAME = "propertyName";
    private static final String BIZ_APP_ID = "bizappid";
    private static final String BAR_EXTEND = "barextend";
    private static final String PARENT_ID = "parentid";
    private static final String GROUP = "group";

    /**
     * Key used both as a custom parameter and as a page-cache entry for the unit (group) id;
     * showExtendQueryEntityPage stores it so openExtendQueryEntity can pass it on to the new tab.
     */
    private static final String CURRENT_UNIT_ID = "currentUnitId";
    private static final String CURRENT_BIZ_APP_ID = "currentBizAppId";
    private static final String QUERY_ENTITY_NUMBER = "queryEntityNumber";


    private static final String NUMBER = "number";

    private static final String VALUE = "value";

    private static final String BTN_IMPORT_ENTITY = "btnimportentity";
    private static final String BTN_SORT_FIELD_IMPORT = "btnsortfieldimport";
    private static final String BTN_QUERY_FIELD_IMPORT = "btnqueryfieldimport";
    private static final String EDIT_ENTITY_ALIAS_NAME = "editentityaliasname";
    private static final String ROW_INDEX = "rowindex";
    private static final String ENTITY_NAME = "entityname";
    private static final String COMBINATION_TYPE = "combinationtype";
    private static final String QUERY_DYN_SOURCE_PLUG_IN_9 = "QueryDynSourcePlugIn_9";
    private static final String PARENT_FIELD = "parentField";
    private static final String ENABLE_IMPORT = "enableimport";
    private static final String INHERIT_PATH = "inheritpath";
    private static final String DEV_TYPE = "devtype";
    private static final String MASTER_ID = "masterid";
    /**
     * Type marker key put into the maps sent to the permission page.
     */
    private static final String TYPE = "_Type_";
    private static final String SELECT_FIELD_ENTITY_NAME = "selectfieldentityname";
    private static final String QUERY_SELECT_FIELDS_ENTRY_ID = "queryselectfieldsentryid";
    private static final String SELECT_FIELD_DISPLAY_NAME = "selectfielddisplayname";
    
    /**
     * Seed map used by putRelInCacheData only when the page cache has no relation data yet; once
     * written, later calls read and rewrite the cached JSON instead.
     */
    private HashMap<String, List<QueryCondition>> queryDataMap = new HashMap<>();

    /**
     * Calls made through this field go to BizAppServiceHelp; afterCreateNewData uses it to fill
     * the group combo.
     */
    IBizAppServiceHelp iBizAppServiceHelp = new IBizAppServiceHelp() {
        public List<AppFunctionPacketElement> getAllAppFunctionPacketsByAppID(String appID) {
            return BizAppServiceHelp.getAllAppFunctionPacketsByAppID(appID);
        }
    };
    /**
     * Calls made through this field go to MetadataDao.readMeta; it serves the entity and form
     * metadata reads used for loading, locking and the ISV checks.
     */
    IMetadataDao iMetadataDao = new IMetadataDao() {
        public AbstractMetadata readMeta(String id, MetaCategory category) {
            return MetadataDao.readMeta(id, category);
        }
    };

    /**
     * Calls made through this field go to QueryEntityParseHelper for field resolution and
     * field-tree building.
     */
    IQueryEntityParseHelper iQueryEntityParseHelper = new IQueryEntityParseHelper() {
        public IDataEntityProperty getFieldProperty(QuerySelectField querySelectField,
                                                    DataEntityPropertyCollection properties,
                                                    QueryEntity rootEntiry) {
            return QueryEntityParseHelper.getFieldProperty(querySelectField, properties, rootEntiry);
        }

        public TreeNode buildBillTreeNodes(QueryEntityTreeBuildParameter parameter, boolean isShowId,
                String val) {
            return QueryEntityParseHelper.buildBillTreeNodes(parameter, isShowId, val);
        }
    };

    /**
     * Calls made through this field run the save validation; an empty result list means the page
     * passed.
     */
    IQueryDynSourceValid iQueryDynSourceValid = new IQueryDynSourceValid() {
        public List<String> pageInfoChecker(IDataModel dataModel, IPageCache pageCache) {
            return QueryDynSourceValid.pageInfoChecker(dataModel, pageCache);
        }
    };

    /**
     * Calls made through this field go to QueryServiceHelper.exists; getParallelExtCountByIsv uses
     * it.
     */
    IQueryServiceHelper iQueryServiceHelper = new IQueryServiceHelper() {

        public boolean exists(String entityName, QFilter[] qFilters) {
            return QueryServiceHelper.exists(entityName, qFilters);
        }

    };

    /**
     * Calls made through this field build the context list for the operation permission page.
     */
    IQueryConfigFormHelper iQueryConfigFormHelper = new IQueryConfigFormHelper() {

        public List<Map<String, Object>> getOperationsConfigContext(String queryFormId,
                List<?> permissionItemsList) {
            return QueryConfigFormHelper.getOperationsConfigContext(queryFormId, permissionItemsList);
        }

    };

    /**
     * Calls made through this field create the list forms used for copying a data source and
     * importing entities.
     */
    IShowFormHelper iShowFormHelper = new IShowFormHelper() {

        public ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style,
                boolean isLookUP) {
            return ShowFormHelper.createShowListForm(formId, isMultiSelect, f7Style, isLookUP);
        }

    };
    
    /**
     * Creates a fresh QueryMetadataHelper per save and returns the saved entity id, which
     * itemClick then uses to reload the form.
     */
    IQueryMetadataHelper iQueryMetadataHelper = new IQueryMetadataHelper() {
        public String saveQueryMetadata(QueryDynSourcePlugIn plugIn, IDataModel dataModel) {
            QueryMetadataHelper queryMetadataHelper = new QueryMetadataHelper();
            return queryMetadataHelper.saveQueryMetadata(plugIn, dataModel);
        }
    };
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each advanced-container toolbar is registered here so its button clicks reach
        // beforeItemClick and itemClick; a new toolbar needs a line like these or its buttons do
        // nothing.
        this.addItemClickListeners("advcontoolbarentity");
        this.addItemClickListeners("advcontoolbarrelation");
        this.addItemClickListeners("advcontoolbarrelationdata");
        this.addItemClickListeners("advcontoolbarcondition");
        this.addItemClickListeners("advcontoolbarselectfield");
        this.addItemClickListeners("advcontoolbarplugin");
        this.addItemClickListeners("advcontoolbarsortfield");
        
        // Selecting the relation tab rebuilds the alias combos and reloads conditions in
        // tabSelected.
        Tab tabap = this.getControl("tabap");
        tabap.addTabSelectListener(this);
        
        //btn
        this.addClickListeners(BAR_SAVE, "barcancel",BAR_PERMSET,BAR_OPERATIONS_SET, COPY_EXIST_DATASOURCE,
                RELATION_CHILD_ENTITY_PROP, RELATION_CHILD_ENTITY_PROPDISNAME,
                RELATION_PARENT_ENTITY_PROP, RELATION_PARENT_ENTITY_PROPDISNAME);

        this.addItemClickListeners("toolbarap", "childentityalias");
        // Relation, select-field and relation-condition grids get cell and row listeners;
        // cellClick refreshes conditions and locks inherited condition rows from these events.
        EntryGrid queryrelationenrtry = this.getControl(QUERY_RELATION_ENTRY);
        queryrelationenrtry.addCellClickListener(this);
        queryrelationenrtry.addRowClickListener(this);
        EntryGrid queryselectfieldsentry = this.getControl(QUERY_SELECT_FIELDS_ENTRY);
        queryselectfieldsentry.addCellClickListener(this);
        queryselectfieldsentry.addRowClickListener(this);
        // Despite the variable name, this is the relation-condition grid, not the where-condition
        // grid.
        EntryGrid queryConditionentry = this.getControl(QUERY_RELATION_CONDITION_ENTRY);
        queryConditionentry.addCellClickListener(this);
        queryConditionentry.addRowClickListener(this);
        EntryGrid queryWhereConditionEntry = this.getControl(QUERY_CONDITION_ENTRY);
        // The where-condition grid gets cell clicks only; they open the field picker and the value
        // picker.
        queryWhereConditionEntry.addCellClickListener(this);
    }

    private String getQueryFormId() {
        // Prefers the id passed in when the form was opened, then the model id; an unsaved form
        // with neither throws a business exception asking the user to save first.
        if (getView().getFormShowParameter().getCustomParam(QUERY_ENTITY_ID) != null) {
            return (String) getView().getFormShowParameter().getCustomParam(QUERY_ENTITY_ID);
        } else if (getView().getModel().getValue("id") == null
                || "".equals(getView().getModel().getValue("id").toString())) {
            throw new KDBizException(
                    ResManager.loadKDString("请先保存查询配置。", "QueryDynSourcePlugIn_0", BOS_DESIGNER_PLUGIN));
        }
        return (String) getView().getModel().getValue("id");
    }

    private OpenParameter createOpenParameter(String formId) {
        // Collects this page id and the itemId, metaType and propertyName custom parameters plus
        // the bizappid app id into the parameter object used to open the operation configuration
        // page.
        String pageId = getView().getPageId();
        String itemId = (String) getView().getFormShowParameter().getCustomParams().get(ITEM_ID);
        String metaType = (String) getView().getFormShowParameter().getCustomParams().get(META_TYPE);
        String propertyName = (String) getView().getFormShowParameter().getCustomParams().get(PROPERTY_NAME);
        OpenParameter openParameter = new OpenParameter(formId, pageId, metaType, propertyName, itemId);
        openParameter.setAppId((String) getView().getFormShowParameter().getCustomParam(BIZ_APP_ID));
        return openParameter;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        // Runs before the toolbar action: save validation, opening the permission or operation
        // pages, the extension checks, and for other items the check that blocks deleting rows
        // inherited from ancestor metadata.
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if (BAR_SAVE.equals(itemKey)) {
            // 保存校验
            List<String> res = iQueryDynSourceValid.pageInfoChecker(this.getModel(), this.getPageCache());
            if (!res.isEmpty()) {
                StringBuilder message = new StringBuilder();
                for (String msg : res) {
                    message.append(msg).append("\r\n");
                }
                this.getView().showMessage(
                        ResManager.loadKDString("校验失败", "QueryDynSourcePlugIn_1", BOS_DESIGNER_PLUGIN),
                        message.toString(), MessageTypes.Default);
                evt.setCancel(true);
            }
        }else if (BAR_PERMSET.equals(itemKey)){
            showPermissionSettingPage();
        }else if ("barextend".equals(itemKey)) {
            // Extension is offered only when the form metadata belongs to another ISV; the current
            // ISV must not have extended this form already, and the owning app must already have
            // an extension app.
            String queryEntityId = this.getQueryFormId();
            AbstractMetadata formMetadata = iMetadataDao.readMeta(queryEntityId, MetaCategory.Form);
            String currentIsv = ISVService.getISVInfo().getId();

            if (!currentIsv.equals(formMetadata.getIsv())) {
                // 判断是否已扩展
                String bizAppId = (String) this.getView().getFormShowParameter().getCustomParam(CURRENT_BIZ_APP_ID);
                // Both results are "1" when a matching extension record exists and "0" otherwise,
                // not real counts.
                String countAppNumber = getParallelExtCountByIsv(bizAppId, "bos_devportal_bizapp", PARENT_ID);
                String countFormNumber = getParallelExtCountByIsv(queryEntityId, "bos_formmeta", PARENT_ID);
                if (!"0".equals(countFormNumber)) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("该查询实体只允许扩展一次。", "QueryDynSourcePlugIn_13", BOS_DESIGNER_PLUGIN));
                    return;
                }

                if ("0".equals(countAppNumber)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("该查询实体所在的应用没有扩展应用，请先去开发平台扩展对应的应用。",
                            "QueryDynSourcePlugIn_12", BOS_DESIGNER_PLUGIN));
                } else {
                    showExtendQueryEntityPage();
                }
            } else {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("查询实体开发商与当前开发商为同一开发商，不支持再次扩展。", "QueryDynSourcePlugIn_10", BOS_DESIGNER_PLUGIN));
            }
        } else if (BAR_OPERATIONS_SET.equals(itemKey)) {
            // 操作权限配置
            OpenParameter openParameter = createOpenParameter(IDE_OPERATIONSELECT);
            // Starts from the cached permission items, or an empty list if none were loaded, so
            // the operation page sees the same items as the permission page.
            List<Map<String, String>> permissionControlVals = new ArrayList<>();
            if (this.getPageCache().get(PERMISSION_CONTROL_VAL) != null) {
                permissionControlVals = SerializationUtils.fromJsonString(
                        this.getPageCache().get(PERMISSION_CONTROL_VAL), List.class);
            }
            String queryFormId = this.getQueryFormId();
            AbstractMetadata formMetadata = iMetadataDao.readMeta(queryFormId, MetaCategory.Form);
            // For dev type "2" the parent metadata id is used, so the operation context is built
            // from the entity this one extends.
            if ("2".equals(formMetadata.getDevType())) {
                queryFormId = formMetadata.getParentId();
            }
            List<Map<String, Object>> operationsConfigContext =
                    iQueryConfigFormHelper.getOperationsConfigContext(queryFormId, permissionControlVals);
            // When operations were cached by setDataFromEntityMetaCache or returned earlier by the
            // operation page, they replace the "Operations" entry of the first context map; this
            // relies on the helper returning at least one map.
            if (this.getPageCache().get(OPERATIONS_CONTROL_VAL) != null) {
                Map<String, Object> permissionControl = operationsConfigContext.get(0);
                permissionControl.put("Operations", SerializationUtils
                        .fromJsonString(this.getPageCache().get(OPERATIONS_CONTROL_VAL), List.class));
            }
            openParameter.setContext(operationsConfigContext);
            FormShowParameter paramFormShowParameter =
                    QueryConfigFormHelper.createFormShowParameter(openParameter, this, IDE_OPERATIONSELECT);
            // 操作权限配置标识名设置成查询实体 后再打开 操作权限配置
            String queryEntityNumber = MetadataDao.getNumberById(this.getQueryFormId());
            // The target page receives the entity number rather than the id as its formId.
            paramFormShowParameter.setCustomParam("formId", queryEntityNumber);
            paramFormShowParameter.setShowTitle(true);
            this.getView().showForm(paramFormShowParameter);
        } else {
            // 锁定上级已经存在的数据
            if (!StringUtils.isEmpty((String) this.getModel().getValue(PARENT_ID).toString())) {
                // Reached for the remaining toolbar items when a parent id is present, so delete
                // buttons cannot remove configuration inherited from ancestors.
                lockCurrentRowOfParentElements(evt);
            }
        }
    }

    private String getParallelExtCountByIsv(String id, String formNumber, String parentId) {
        // Builds parentId = id and type = "2", plus an ISV match, and reports "1" if any row of
        // the given form matches and "0" otherwise; only the current ISV's records count.
        QFilter q = new QFilter(parentId, "=", id);
        q.and(new QFilter("type", "=", "2"));

        // 只判断是否同一个isv进行扩展
        String currentIsv = ISVService.getISVInfo().getId();
        QFilter qIsv = new QFilter("isv", "=", currentIsv);
        // For this built-in ISV id (compared case-insensitively), rows with a null or single-space
        // ISV also count as its own.
        if ("kingdee".equalsIgnoreCase(currentIsv)) {
            QFilter qIsvNull = new QFilter("isv", "is null", true);
            qIsvNull = qIsvNull.or(new QFilter("isv", "=", " "));
            qIsv = qIsv.or(qIsvNull);
        }

        // Filters in the array are combined, so a row must match the parent/type filter and the
        // ISV filter.
        QFilter[] filters = new QFilter[] {q, qIsv};

        String countNmuber = "0";
        boolean flag = iQueryServiceHelper.exists(formNumber, filters);
        if (flag) {
            countNmuber = "1";
        }
        return countNmuber;
    }

    private void lockCurrentRowOfParentElements(BeforeItemClickEvent evt) {
        // Checks the row selected in the grid that the delete button targets against each metadata
        // in the inherit path; if a matching id or alias appears there, the delete is cancelled
        // and a message is shown, once per matching ancestor.
        boolean isParentConfig = false;
        if (this.getModel().getValue(PARENT_ID) != null) {
            String queryEntityId = (String) this.getModel().getValue("id");
            List<EntityMetadata> inheritMetaList = getInheritMetaList(queryEntityId);
            for (EntityMetadata metadata : inheritMetaList) {
                QueryEntity queryEntity = (QueryEntity) metadata.getRootEntity();
                if ("btnentitydelete".equals(evt.getItemKey())) {
                    DynamicObject dynObj = this.getEntryCurrentSelectDynamicObject(QUERY_ENTITY_ENTRY);
                    isParentConfig = isParentEntityAlias(queryEntity, dynObj);
                } else if ("btnqueryrelationdelete".equals(evt.getItemKey())) {
                    DynamicObject dynObj = this.getEntryCurrentSelectDynamicObject(QUERY_RELATION_ENTRY);
                    isParentConfig = isParentJoinRelation(queryEntity, dynObj);
                } else if ("btnrelationdatadelete".equals(evt.getItemKey())) {
                    DynamicObject dynObj = this.getEntryCurrentSelectDynamicObject(QUERY_RELATION_CONDITION_ENTRY);
                    // No selected condition row means nothing to protect; otherwise the stored
                    // condition-row id is looked up in the ancestor's join relations.
                    if (dynObj == null) {
                        isParentConfig = false;
                    } else {
                        isParentConfig = isParentConditionRow(queryEntity, dynObj.getString(QS_CONDITION_ROW_ID));
                    }
                } else if ("btnqueryfielddelete".equals(evt.getItemKey())) {
                    DynamicObject dynObj = this.getEntryCurrentSelectDynamicObject(QUERY_SELECT_FIELDS_ENTRY);
                    isParentConfig = isParentSelectField(queryEntity, dynObj);
                }

                if (isParentConfig) {
                    evt.setCancel(true);
                    this.getView().showMessage(ResManager.loadKDString("不允许删除非当前开发商的配置信息。", "QueryDynSourcePlugIn_2",
                            BOS_DESIGNER_PLUGIN));
                }
            }
        }
    }

    private void showExtendQueryEntityPage() {
        // Opens the modal extension page with the ids, name, number, unit and extension app of
        // this entity; its result comes back through the BOS_DEVP_EXTAPPEXTPAGE callback.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_devp_extappextpage");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // 返回结果时需要使用当前所属单元
        Object currentUnitId = this.getModel().getValue(GROUP);
        // The unit id is cached, as an empty string when null, because openExtendQueryEntity runs
        // in a later request and needs it.
        this.getPageCache().put(CURRENT_UNIT_ID, (currentUnitId == null) ? "" : currentUnitId.toString());

        FormShowParameter curFormShowParameter = this.getView().getFormShowParameter();
        String currentBizAppId = (String) curFormShowParameter.getCustomParam(CURRENT_BIZ_APP_ID);
        // Picks the extension app of the current app; an empty string is passed when the app has
        // none.
        String extAppId = this.getExtAppIdByAppId(currentBizAppId);
        showParameter.setCustomParam("extBizAppId", extAppId);
        showParameter.setCustomParam("oriBizunitId", currentUnitId);

        showParameter.setCustomParam("oriFormId", curFormShowParameter.getCustomParam(QUERY_ENTITY_ID));
        showParameter.setCustomParam("entityid", curFormShowParameter.getCustomParam(QUERY_ENTITY_ID));
        showParameter.setCustomParam("modelType", "QueryListModel");
        // The name is read in the current language for the page caption parameter.
        OrmLocaleValue localValue = (OrmLocaleValue) this.getModel().getValue("name");
        showParameter.setCustomParam("oriBizPageName", localValue.getLocaleValue());
        showParameter.setCustomParam("oriBizPageNumber", curFormShowParameter.getCustomParam(QUERY_ENTITY_NUMBER));

        showParameter.setCloseCallBack(new CloseCallBack(this, BOS_DEVP_EXTAPPEXTPAGE));
        this.getView().showForm(showParameter);
    }

    private String getExtAppIdByAppId(final String bizAppId) {
        // Reads every app row whose master id is the given app, splits each inherit path on
        // commas, and returns the id with the longest path; for example paths "a" and "a,b" give
        // the id of the second row. An empty result gives "".
        String extAppId = "";
        String sql = "select finheritpath,fid from t_meta_bizapp where fmasterid = ?";
        SqlParameter[] parameters = new SqlParameter[1];
        parameters[0] = new SqlParameter(":FMASTERID", java.sql.Types.VARCHAR, bizAppId);
        Map<String, String[]> map = new HashMap<>(16);
        // The handler fills the outer map and returns it; a SQL failure is rethrown as a
        // KDException carrying the SQL error code.
        Map<String, String[]> inheritPaths = DB.query(DBRoute.meta, sql, parameters, rs -> {
            try {
                String[] inheritIdArray = null;
                while (rs.next()) {
                    String inheritPathStr = rs.getString(1);
                    inheritIdArray = inheritPathStr.split(",");
                    map.put(rs.getString(2), inheritIdArray);
                }
                return map;
            } catch (SQLException e) {
                throw new KDException(e, BosErrorCode.sQL, String.format("Error:%s", e.getMessage()));
            }
        });
        if (inheritPaths != null && !inheritPaths.isEmpty()) {
            String id = null;
            int count = 0;
            for (Map.Entry entry : inheritPaths.entrySet()) {
                // Strictly greater means that, among equally long paths, the first one met in the
                // HashMap iteration wins; that order is unspecified.
                if (((String[]) entry.getValue()).length > count) {
                    count = ((String[]) entry.getValue()).length;
                    id = (String) entry.getKey();
                }
            }
            extAppId = id;
        }
        return extAppId;
    }

    private void showPermissionSettingPage() {
        // Describes the entity as a map of Id, Key and Name, adds the cached permission control
        // and dimension values, appends the cached field list, and opens the permission editor
        // modally; the result comes back under IDE_PERMITEMSEDIT.
        FormShowParameter showParameter = new FormShowParameter();
        FormShowParameter curViewShowParam = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = new HashMap<>();
        // When opened with an id parameter, the number parameter fills both Key and Name;
        // otherwise the model id, number and name are used, and an unsaved form only shows an
        // error.
        if (curViewShowParam.getCustomParam(QUERY_ENTITY_ID) != null) {
            paramMap.put("Id", curViewShowParam.getCustomParam(QUERY_ENTITY_ID));
            paramMap.put("Key", curViewShowParam.getCustomParam(QUERY_ENTITY_NUMBER));
            paramMap.put("Name", curViewShowParam.getCustomParam(QUERY_ENTITY_NUMBER));
        } else if (this.getView().getModel().getValue("id") == null
                || "".equals(this.getView().getModel().getValue("id").toString())) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先保存查询配置。", "QueryDynSourcePlugIn_3", BOS_DESIGNER_PLUGIN));
            return;
        } else {
            paramMap.put("Id", this.getView().getModel().getValue("id"));
            paramMap.put("Key", this.getView().getModel().getValue(NUMBER));
            paramMap.put("Name", this.getView().getModel().getValue("name"));
        }

        showParameter.setFormId(IDE_PERMITEMSEDIT);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        List<List<Map<String, Object>>> contextList = new ArrayList<>();
        List<Map<String, Object>> entityInfoList = new ArrayList<>();
        paramMap.put("_TYPE_", "QueryEntity");
        // Both caches hold a map whose "value" entry is the payload, as written by
        // setPermissionControl and setPermissionDimension; only that inner value is passed on.
        if (this.getPageCache().get("PermissionControl") != null) {
            Map permissionControlMap = SerializationUtils
                    .fromJsonString(this.getPageCache().get("PermissionControl"), Map.class);
            paramMap.put("PermissionControl", permissionControlMap.get("value"));
        }
        if (this.getPageCache().get("PermissionDimension") != null) {
            Map permissionDimensionMap = SerializationUtils
                    .fromJsonString(this.getPageCache().get("PermissionDimension"), Map.class);
            paramMap.put("PermissionDimension", permissionDimensionMap.get("value"));
        }

        entityInfoList.add(paramMap);
        // The entity map reaches the page only together with the cached field list; without that
        // cache key the context list stays empty.
        if (this.getPageCache().get(PERMISSION_FIELD_VAL) != null) {
            List querySelectFieldList =
                    SerializationUtils.fromJsonString(this.getPageCache().get(PERMISSION_FIELD_VAL), List.class);
            entityInfoList.addAll(querySelectFieldList);
            contextList.add(entityInfoList);
        }
        Map<String, Object> contextMap = new HashMap<>();
        contextMap.put("context", contextList);
        // The current permission items go as "value", taken from the cache that setPermissionItems
        // and the editor's callback keep up to date.
        if (this.getPageCache().get(PERMISSION_CONTROL_VAL) != null) {
            contextMap.put("value",
                    SerializationUtils.fromJsonString(this.getPageCache().get(PERMISSION_CONTROL_VAL), List.class));
        }

        showParameter.setCustomParams(contextMap);
        showParameter.setCloseCallBack(new CloseCallBack(this, IDE_PERMITEMSEDIT));
        this.getView().showForm(showParameter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        // Handles the action after beforeItemClick has allowed it: copying, saving, importing
        // entities and deleting entities, then hands the key to queryEntryButtonEvents for the
        // other grid buttons.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (COPY_EXIST_DATASOURCE.equals(itemKey)) {
            // Opens a single-select list of existing query data sources; the chosen id is handled
            // under COPY_EXIST_DATASOURCE in closedCallBack.
            ListShowParameter showParameter =
                    iShowFormHelper.createShowListForm("cts_querydynsourcelist", false, 0, true);
            showParameter.setCustomParam("modeltype", "QueryListModel");
            showParameter.setCloseCallBack(new CloseCallBack(this, COPY_EXIST_DATASOURCE));
            this.getView().showForm(showParameter);
        } else {
            if (BAR_SAVE.equals(itemKey)) {

                // Save writes the metadata, clears every grid and the relation cache, and reloads
                // from the saved id, so the grids show exactly what was stored, including
                // generated row ids.
                String id = iQueryMetadataHelper.saveQueryMetadata(this, this.getModel());
                String type = (String) this.getModel().getValue("dstype");
                clearAllData();
                setDataFromEntityMetaCache(id);
                // For a report data source the saved id and name go back to the report designer
                // and this view closes; the repository save and the notification still run
                // afterwards.
                if ("ReportList".equals(type)) {
                    returnDataToReportPage();
                }
                saveMetadataToRepository(this.getModel(), id);
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "QueryDynSourcePlugIn_4", BOS_DESIGNER_PLUGIN));
            }
            // Opens a multi-select list of entity objects limited to the listed model types; the
            // picks become joined-entity rows in setImportEntry.
            if (BTN_IMPORT_ENTITY.equals(itemKey)) {
                ListShowParameter showParameter =
                        iShowFormHelper.createShowListForm("bos_entityobject", true, 0, true);
                showParameter.setCustomParam("modeltype", "BaseFormModel,BillFormModel,BalanceModel");
                showParameter.setCloseCallBack(new CloseCallBack(this, BTN_IMPORT_ENTITY));
                this.getView().showForm(showParameter);
            } else if ("btnentitydelete".equals(itemKey)) {
                // Deleting from an empty entity grid only shows a tip; deleteEntryRow handles the
                // related rows.
                DynamicObjectCollection dynColl = this.getModel().getEntryEntity(QUERY_ENTITY_ENTRY);
                if (dynColl.isEmpty()) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择要执行的数据。", "QueryDynSourcePlugIn_5", BOS_DESIGNER_PLUGIN));
                    return;
                }
                deleteEntryRow(QUERY_ENTITY_ENTRY);
            }
            // Runs for every item except the copy button: it warns when the first entity row has
            // no number, without stopping the action.
            DynamicObjectCollection dynColl = getModel().getEntryEntity(QUERY_ENTITY_ENTRY);
            if (dynColl == null || (dynColl.size() != 0
                    && ((DynamicObject) dynColl.get(0)).getString(COLUMN_ENTITY_NUMBER) == null)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择要执行的数据。", "QueryDynSourcePlugIn_5", BOS_DESIGNER_PLUGIN));
            }
            queryEntryButtonEvents(itemKey);
        }
    }

    private void queryEntryButtonEvents(String itemKey) {
        // Each key matches at most one branch; add buttons append an empty row, delete buttons go
        // through deleteEntryRow, and the import buttons open field pickers built from the current
        // relations.
        if ("btnqueryrelationaddnew".equals(itemKey)) {
            this.getModel().createNewEntryRow(QUERY_RELATION_ENTRY);
        } else if ("btnqueryrelationdelete".equals(itemKey)) {
            deleteEntryRow(QUERY_RELATION_ENTRY);
        }
        if ("btnrelationdataaddnew".equals(itemKey)) {
            this.getModel().createNewEntryRow(QUERY_RELATION_CONDITION_ENTRY);
        } else if ("btnrelationdatadelete".equals(itemKey)) {
            deleteEntryRow(QUERY_RELATION_CONDITION_ENTRY);
        }
        if (BTN_SORT_FIELD_IMPORT.equals(itemKey)) {
            List<QueryEntityTreeNode> queryEntityList = getQueryEntityConditionRelation();
            importQuerySortField(queryEntityList);
        } else if ("btnsortfielddelete".equals(itemKey)) {
            deleteEntryRow(QUERY_SORT_FIELDS_ENTRY);
        }
        if ("btnconditionaddnew".equals(itemKey)) {
            this.getModel().createNewEntryRow(QUERY_CONDITION_ENTRY);
        } else if ("btnconditiondelete".equals(itemKey)) {
            this.deleteEntryRow(QUERY_CONDITION_ENTRY);
        }
        if (BTN_QUERY_FIELD_IMPORT.equals(itemKey)) {
            List<QueryEntityTreeNode> queryEntityList = getQueryEntityConditionRelation();
            importQuerySelectField(queryEntityList);
        }
        if ("btnpluginaddnew".equals(itemKey)) {
            this.getModel().createNewEntryRow(QUERY_QUERYPLUGIN_ENTRY);
        } else if ("btnplugindelete".equals(itemKey)) {
            this.deleteEntryRow(QUERY_QUERYPLUGIN_ENTRY);
        }

    }
    /**
     * 条件关系，条件字段。
     *
     * @param evt
     */
    @Override
    public void click(final EventObject evt) {
        // Handles clicks on the relation-condition property editors: it builds a field tree for
        // the entity on that side of the selected relation and opens the picker, returning quietly
        // when the relation row, an alias, the condition row or the entity number is missing.
        if (evt.getSource() instanceof TextEdit) {
            TextEdit textEdit = (TextEdit) evt.getSource();
            if (RELATION_CHILD_ENTITY_PROP.equals(textEdit.getKey())
                    || RELATION_CHILD_ENTITY_PROPDISNAME.equals(textEdit.getKey())) {

                // Both a selected relation row and a selected condition row are required, because
                // the result is written into the current condition row.
                DynamicObject dynRelationObject =
                        this.getEntryCurrentSelectDynamicObject(QUERY_RELATION_ENTRY);
                if (dynRelationObject == null) {
                    return;
                }
                String childEntityAlias = dynRelationObject.getString(CHILD_ENTITY_ALIAS);
                if (childEntityAlias == null) {
                    return;
                }

                DynamicObject dynRelaCondtionObject =
                        this.getEntryCurrentSelectDynamicObject(QUERY_RELATION_CONDITION_ENTRY);
                if (dynRelaCondtionObject == null) {
                    return;
                }
                String childEntityProp = dynRelaCondtionObject.getString(RELATION_CHILD_ENTITY_PROP);
                // The alias is resolved through the joined-entity grid, falling back to the main
                // entity when it equals the main alias.
                String childEntityNumber = getEntityNumberByAlias(childEntityAlias);

                // 生成选择子实体的字段的树形f7。
                if (StringUtils.isEmpty(childEntityNumber)) {
                    return;
                }
                MainEntityType dt = EntityMetadataCache.getDataEntityType(childEntityNumber);

                // The picker receives the current property so it can show the existing choice.
                TreeNode childEntityFieldTreeNode = buildTreeNodesByEntityType(dt);
                showQueryFieldModifyValForm(childEntityFieldTreeNode, childEntityNumber, childEntityAlias,
                        RELATION_CHILD_ENTITY_PROP, childEntityProp);
            } else if (RELATION_PARENT_ENTITY_PROP.equals(textEdit.getKey())
                    || RELATION_PARENT_ENTITY_PROPDISNAME.equals(textEdit.getKey())) {

                // For the parent side, the child entity's tree is added as a collapsed child node
                // under the parent tree, so a parent-side property may also come from the child
                // entity; closedCallBack tells them apart by the parent number prefix.
                DynamicObject dynRelationObject =
                        this.getEntryCurrentSelectDynamicObject(QUERY_RELATION_ENTRY);
                if (dynRelationObject == null) {
                    return;
                }
                String parentEntityAlias = dynRelationObject.getString(PARENT_ENTITY_ALIAS);
                String childEntityAlias = dynRelationObject.getString(CHILD_ENTITY_ALIAS);
                if ((parentEntityAlias == null) || (childEntityAlias == null)) {
                    return;
                }

                DynamicObject dynRelaCondtionObject =
                        this.getEntryCurrentSelectDynamicObject(QUERY_RELATION_CONDITION_ENTRY);
                if (dynRelaCondtionObject == null) {
                    return;
                }
                String parentEntityProp = dynRelaCondtionObject.getString(RELATION_PARENT_ENTITY_PROP);
                String parentEntityNumber = getEntityNumberByAlias(parentEntityAlias);
                String childEntityNumber = getEntityNumberByAlias(childEntityAlias);

                // 生成选择上级实体的字段的树形f7。
                if ((StringUtils.isEmpty(parentEntityNumber)) || (StringUtils.isEmpty(childEntityNumber))) {
                    return;
                }
                MainEntityType childDT = EntityMetadataCache.getDataEntityType(childEntityNumber);
                MainEntityType parentDT = EntityMetadataCache.getDataEntityType(parentEntityNumber);

                TreeNode childEntityFieldTreeNode = buildTreeNodesByEntityType(childDT);
                childEntityFieldTreeNode.setExpend(false);
                childEntityFieldTreeNode.setIsOpened(false);

                TreeNode parentEntityFieldTreeNode = buildTreeNodesByEntityType(parentDT);
                parentEntityFieldTreeNode.addChild(childEntityFieldTreeNode);

                showQueryFieldModifyValForm(parentEntityFieldTreeNode, parentEntityNumber, parentEntityAlias,
                        RELATION_PARENT_ENTITY_PROP, parentEntityProp);
            }
        }

    }

    private TreeNode buildTreeNodesByEntityType(MainEntityType mainEntityType) {
        // Builds the field tree of one entity with its primary key included, using the ".id" value
        // and id display that the relation pickers pass to the tree builder.
        QueryEntityTreeBuildParameter parameter = new QueryEntityTreeBuildParameter(mainEntityType);
        parameter.setIncludePKField(true);
        TreeNode EntityFieldTreeNode = iQueryEntityParseHelper.buildBillTreeNodes(parameter, true, ".id");
        return EntityFieldTreeNode;
    }

    /**
     * Called by the platform .
     *
     * @param e propertyChangedEvent
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        // Reacts to model edits: an entity number sets the alias, relation edits re-cache
        // conditions, a main-entity change resets aliases and possibly all data, an alias change
        // removes dependent rows, and a relation alias change clears its conditions.
        super.propertyChanged(e);
        ChangeData[] changeData = e.getChangeSet();

        String controlKey = e.getProperty().getName();
        // Each change writes the new entity number as alias of the grid's current row; for example
        // choosing entity "bd_x" sets alias "bd_x" on that row, and clearing it clears the alias.
        if (COLUMN_ENTITY_NUMBER.equals(controlKey)) {
            if (changeData != null && changeData.length > 0) {
                for (int i = 0; i < changeData.length; i++) {
                    DynamicObject newEntityDynObj = (DynamicObject) changeData[i].getNewValue();
                    String entityNumber = newEntityDynObj == null ? null : (String) newEntityDynObj.get(NUMBER);
                    int rowIndex = this.getModel().getEntryCurrentRowIndex(QUERY_ENTITY_ENTRY);
                    this.getModel().setValue(COLUMN_ENTITY_ALIAS, entityNumber, rowIndex);
                }
            }
        } else if (RELATION_PARENT_ENTITY_PROP.equals(controlKey)
                || RELATION_CHILD_ENTITY_PROP.equals(controlKey)
                || RELATION_CONDITION_TYPE.equals(controlKey)) {
            // Any edit to a condition property or operator rewrites the cached conditions of the
            // selected relation, so switching relations does not lose it.
            putRelInCacheData();
        } else if (MAIN_ENTITY_NAME.equals(controlKey)) {
            if (changeData != null && changeData.length > 0) {
                // Only the first change is read; the main alias and the editable alias both take
                // the new entity number.
                DynamicObject newDynObj = (DynamicObject) changeData[0].getNewValue();
                DynamicObject oldDynObj = (DynamicObject) changeData[0].getOldValue();
                if (newDynObj != null) {
                    this.getModel().setValue(MAIN_ENTITY_ALIAS, newDynObj.getString(NUMBER));
                    this.getModel().setValue(EDIT_ENTITY_ALIAS_NAME, newDynObj.getString(NUMBER));
                    this.getView().updateView(MAIN_ENTITY_ALIAS);
                    // Changing from one main entity to a different one clears all grids, for
                    // example from "a" to "b"; setting it for the first time (old value null)
                    // keeps them.
                    if ((oldDynObj != null) && (!oldDynObj.getString(NUMBER).equals(newDynObj.getString(NUMBER)))) {
                        clearAllData();
                    }
                } else {
                    // Clearing the main entity also clears its alias.
                    this.getModel().setValue(MAIN_ENTITY_ALIAS, null);
                }
            }
        } else if (MAIN_ENTITY_ALIAS.equals(controlKey) || COLUMN_ENTITY_ALIAS.equals(controlKey)) {
            if (changeData != null && changeData.length > 0) {
                // The old alias drives the cleanup: rows referencing it are removed before the
                // combos are rebuilt from the current aliases.
                String alias = (String) changeData[0].getOldValue();
                cleanChangeAliasData(alias);
                assembleQueryEntityCombo();
            }
        } else if (PARENT_ENTITY_ALIAS.equals(controlKey) || CHILD_ENTITY_ALIAS.equals(controlKey)) {
            // Changing either side of a relation removes all its condition rows, because they
            // referred to the previous entities.
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.deleteEntryData(QUERY_RELATION_CONDITION_ENTRY);
        }
    }

    private void saveMetadataToRepository(IDataModel dataModel, final String id) {
        // Pushes the saved page into the Git repository with the session id that clientCallBack
        // cached; any exception is only logged, so the save still reports success.
        Object currentApp = dataModel.getValue("currentappid");
        String currentAppId = "";
        if(currentApp != null) {
            currentAppId = currentApp.toString();
        }
        try {
            GitSaveMetadata saveMetadata = new GitSaveMetadata();
            String gitSessionId = this.getPageCache().get("gitSessionId");
            saveMetadata.saveMetadataToRepository(gitSessionId, currentAppId, id, "page");
        } catch (Exception e) {
            logger.info("git save metadata error", e);
        }
    }

    private void cleanChangeAliasData(String oldAlias) {
        // Removes selected fields and relations that used the old alias; only when relations were
        // removed does it show a notice, extended with "and query fields" when fields went too,
        // and reload the conditions of the relation now selected.
        Boolean delSelectedFieldFlag = deleteSelectFieldsEntryRows(oldAlias);
        Boolean delRelatedEntityflag = deleteRelationEntryRows(oldAlias);
        if (delRelatedEntityflag) {
            String notice = ResManager.loadKDString("实体别名已修改，请重新设置连接关系", "QueryDynSourcePlugIn_11",
                    BOS_DESIGNER_PLUGIN);
            if (delSelectedFieldFlag) {
                notice = String.format(ResManager.loadKDString("%s和查询字段。", "QueryDynSourcePlugIn_8",
                        BOS_DESIGNER_PLUGIN), notice);
            } else {
                notice = String.format("%s。", notice);
            }
            this.getView().showErrorNotification(notice);
            setDatatoConditionEntry();
        }
    }

    /**
     * 获取指定分录当前选中行的数据
     *
     * @param entryPropNumber entry集合属性
     */
    private DynamicObject getEntryCurrentSelectDynamicObject(String entryPropNumber) {
        // Returns null for an empty key, when no row is current, or when the grid is empty.
        DynamicObject dynObject = null;
        if (!StringUtils.isEmpty(entryPropNumber)) {
            DynamicObjectCollection dynColl = this.getModel().getEntryEntity(entryPropNumber);
            int selectRowIndex = this.getModel().getEntryCurrentRowIndex(entryPropNumber);
            if (selectRowIndex >= 0) {
                if (dynColl.size() > 0) {
                    dynObject = dynColl.get(selectRowIndex);
                }
            }
        }
        return dynObject;
    }

    /**
     * 显示查询字段選擇的F7列表。
     *
     * @param entityFieldTreeNode 在f7中实现表的层级显示。
     * @param entityNumber        当前选择实体的number编码。
     */
    private void showQueryFieldModifyValForm(TreeNode entityFieldTreeNode,
            final String entityNumber,
            final String entityAlias,
            String actionId,
            String selectFieldValue) {
        // The tree goes to the picker as JSON together with the entity, the current value and the
        // action id used as close-callback id, so closedCallBack knows which field to fill.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(PAGE_QUERY_FIELD_MODIFY_VAL_F7);
        String nodesJson = SerializationUtils.toJsonString(entityFieldTreeNode);

        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.getCustomParams().put(COLUMN_ENTITY_ALIAS, entityAlias);
        showParameter.getCustomParams().put(COLUMN_ENTITY_NUMBER, entityNumber);
        showParameter.getCustomParams().put("selectfieldvalue", selectFieldValue);

        // Child pickers get the current condition row index, parent pickers get 0, and every other
        // caller gets -1.
        if (RELATION_CHILD_ENTITY_PROP.equals(actionId)) {
            showParameter.getCustomParams().put(ROW_INDEX,
                    this.getModel().getEntryCurrentRowIndex(QUERY_RELATION_CONDITION_ENTRY));
        } else if (RELATION_PARENT_ENTITY_PROP.equals(actionId)) {
            showParameter.getCustomParams().put(ROW_INDEX, 0);
        } else {
            showParameter.getCustomParams().put(ROW_INDEX, -1);
        }

        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 显示查询字段選擇的F7列表。
     *
     * @param entityFieldTreeNode 在f7中实现表的层级显示。
     */
    private void showQuerySelectFieldForm(final TreeNode entityFieldTreeNode, final String isMultiSelect,
                                          final String actionId) {
        // Opens the multi-purpose field picker; isMultiSelect is passed as the string "true" or
        // "false", and the comma-joined result returns under actionId.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cts_queryfieldf7");
        String nodesJson = SerializationUtils.toJsonString(entityFieldTreeNode);

        showParameter.getCustomParams().put("treenodes", nodesJson);
        // The flag stays a string because the picker reads it from custom parameters.
        showParameter.getCustomParams().put("ismulti", isMultiSelect);

        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 处理各弹出表单关闭后的返回数据
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        // Routes each picker result by action id; most comparisons ignore case, while the
        // condition field and value ids must match exactly.
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getActionId().equalsIgnoreCase(RELATION_CHILD_ENTITY_PROP)
                || closedCallBackEvent.getActionId().equalsIgnoreCase(RELATION_PARENT_ENTITY_PROP)) {
            // 父子关系字段设置
            DynamicObjectCollection dynColl =
                    this.getModel().getEntryEntity(QUERY_RELATION_CONDITION_ENTRY);
            // The result goes into the condition row that is current when the picker closes.
            int selectRowIndex = this.getModel().getEntryCurrentRowIndex(QUERY_RELATION_CONDITION_ENTRY);

            // 1 marks a child-side pick and 2 a parent-side pick; assembleRelPropDisplayName uses
            // the same codes to choose which alias to read.
            int flag = closedCallBackEvent.getActionId().equalsIgnoreCase(RELATION_CHILD_ENTITY_PROP)
                    // 子实体
                    ? 1
                    // 父实体
                    : 2;

            if (selectRowIndex >= 0) {
                DynamicObject dynObject = dynColl.get(selectRowIndex);
                // The picker returns one property path; an empty result leaves the row untouched.
                String selectFieldNumber = (String) closedCallBackEvent.getReturnData();
                if (!StringUtils.isEmpty(selectFieldNumber)) {

                    String selectFieldDisplayName = "";
                    if (flag == 2) {
                        // 主实体选择别名是否是父级实体
                        DynamicObject entryCurrentSelectDynamicObject =
                                this.getEntryCurrentSelectDynamicObject(QUERY_RELATION_ENTRY);
                        // The parent alias of the selected relation is resolved to its entity
                        // number to detect picks made in the parent part of the tree.
                        String mainEntityAlias =
                                entryCurrentSelectDynamicObject == null ? null
                                        : entryCurrentSelectDynamicObject.get(
                                                PARENT_ENTITY_ALIAS).toString();
                        String mainEntityName = getEntityNumberByAlias(mainEntityAlias);
                        // A path starting with the parent number loses that prefix and its dot,
                        // for example "bd_a.name" becomes "name", and is labelled as a parent
                        // property; any other path came from the nested child tree and is labelled
                        // as a child property.
                        if ((mainEntityName != null) && (selectFieldNumber.startsWith(mainEntityName))) {
                            selectFieldNumber = selectFieldNumber.substring(mainEntityName.length() + 1);
                            selectFieldDisplayName = assembleRelPropDisplayName(selectFieldNumber, 2);
                        } else {
                            selectFieldDisplayName = assembleRelPropDisplayName(selectFieldNumber, 1);
                        }
                    } else {
                        selectFieldDisplayName = assembleRelPropDisplayName(selectFieldNumber, 1);
                    }

                    // The raw path and its display name are written in pairs, so both columns stay
                    // in step.
                    if (flag == 1) {
                        dynObject.set(RELATION_CHILD_ENTITY_PROP, selectFieldNumber);
                        dynObject.set(RELATION_CHILD_ENTITY_PROPDISNAME, selectFieldDisplayName);
                    } else {
                        dynObject.set(RELATION_PARENT_ENTITY_PROP, selectFieldNumber);
                        dynObject.set(RELATION_PARENT_ENTITY_PROPDISNAME, selectFieldDisplayName);
                    }
                    // The grid is refreshed and the conditions re-cached, so the choice survives
                    // switching to another relation.
                    this.getView().updateView(QUERY_RELATION_CONDITION_ENTRY);
                    putRelInCacheData();
                }
            }
        } else if (closedCallBackEvent.getActionId().equalsIgnoreCase(BTN_IMPORT_ENTITY)) {
            setImportEntry(closedCallBackEvent);
        } else if (closedCallBackEvent.getActionId().equalsIgnoreCase(BTN_QUERY_FIELD_IMPORT)) {
            // The comma-joined paths from the picker become select-field rows in setQueryFields.
            String returnFieldNames = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isEmpty(returnFieldNames)) {
                return;
            }
            setQueryFields(returnFieldNames);
        } else if (CONDITION_FIELD.equals(closedCallBackEvent.getActionId())) {
            String returnFieldNames = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isEmpty(returnFieldNames)) {
                return;
            }
            // A where-condition row must be current here; its absence is treated as a system
            // error.
            DynamicObject dynObj = this.getDynamicObjectOfSelectedEntry(QUERY_CONDITION_ENTRY);
            if (dynObj == null) {
                throw new KDException(BosErrorCode.systemError);
            }
            dynObj.set(CONDITION_FIELD, returnFieldNames);
            this.getView().updateView(QUERY_CONDITION_ENTRY);
        } else if (CONDITION_VALUE.equals(closedCallBackEvent.getActionId())) {
            String returnFieldNames = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isEmpty(returnFieldNames)) {
                return;
            }
            DynamicObject dynObj = this.getDynamicObjectOfSelectedEntry(QUERY_CONDITION_ENTRY);
            if (dynObj == null) {
                throw new KDException(BosErrorCode.systemError);
            }
            dynObj.set(CONDITION_VALUE, returnFieldNames);
            this.getView().updateView(QUERY_CONDITION_ENTRY);
        } else if (closedCallBackEvent.getActionId().equalsIgnoreCase(BTN_SORT_FIELD_IMPORT)) {
            // The comma-joined paths from the picker become sort-field rows in setSortField.
            String returnFieldNames = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isEmpty(returnFieldNames)) {
                return;
            }
            setSortField(returnFieldNames);
        } else if (closedCallBackEvent.getActionId().equalsIgnoreCase(COPY_EXIST_DATASOURCE)) {
            // Each selected source with a non-empty id replaces the whole form; the list is opened
            // single-select, so in practice one source is loaded and renamed with "_rpt".
            ListSelectedRowCollection selectRowColl =
                    (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (selectRowColl != null && !selectRowColl.isEmpty()) {
                for (ListSelectedRow selectRow : selectRowColl) {
                    Object id = selectRow.getPrimaryKeyValue();
                    if (id != null && !"".equals(id)) {
                        clearAllData();
                        setDataFromEntityMetaCacheByDataSourceId(id.toString());
                    }
                }
            }
        } else if (closedCallBackEvent.getActionId().equalsIgnoreCase(IDE_PERMITEMSEDIT)) {
            // The editor returns a map whose "value" is cached as JSON for the save and for
            // reopening the editor.
            Map<String, Object> permSetMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (permSetMap != null) {
                this.getPageCache().put(PERMISSION_CONTROL_VAL,
                        SerializationUtils.toJsonString(permSetMap.get("value")));
            }
        } else if (closedCallBackEvent.getActionId().equalsIgnoreCase(BOS_DEVP_EXTAPPEXTPAGE)) {
            // The extension page result opens the new extended entity.
            openExtendQueryEntity(closedCallBackEvent);
        } else if (closedCallBackEvent.getActionId().equalsIgnoreCase(IDE_OPERATIONSELECT)) {
            // 操作权限配置标识返回参数
            if (closedCallBackEvent.getReturnData() != null) {
                // Only the first returned entry is read; its "operations" map's "value" becomes
                // the cached operation list that the operation page and the save use.
                List<Map<String, Object>> operationSelectListMap =
                        (List<Map<String, Object>>) closedCallBackEvent.getReturnData();
                Map<String, Object> operations =
                        (Map<String, Object>) operationSelectListMap.get(0).get("operations");
                this.getPageCache().put(OPERATIONS_CONTROL_VAL,
                        SerializationUtils.toJsonString(operations.get("value")));
            }
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        Map<String,Object> param = e.getParam();
        if("gitmsg".equals(e.getName())) {
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(param)) {
                String gitSessionId = (String)param.get("actonResult");
                this.getPageCache().put("gitSessionId",gitSessionId);
            }else {
                this.getPageCache().put("gitSessionId","");
            }
        }
    }

    private void openExtendQueryEntity(ClosedCallBackEvent closedCallBackEvent) {
        // A null result means the page closed without extending; otherwise the "success" flag
        // decides between opening the new entity and showing the returned message.
        Map dataMap = (Map) closedCallBackEvent.getReturnData();
        if (dataMap == null) {
            return;
        }
        Boolean isSuccess = (Boolean) dataMap.get("success");
        if (isSuccess) {
            JSONObject jsonObject = (JSONObject) dataMap.get("data");

            // The extended entity opens in a new main tab in edit mode, keyed by the "bizpageid"
            // from the result, with its number looked up by id and the unit cached earlier.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("cts_querydynsource");
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            String queryEntityId = (String) jsonObject.get("bizpageid");
            String queryEntityNumber = MetadataDao.getNumberById(queryEntityId);
            showParameter.setCustomParam(QUERY_ENTITY_NUMBER, queryEntityNumber);
            showParameter.setCustomParam(QUERY_ENTITY_ID, queryEntityId);
            showParameter.setCustomParam(CURRENT_BIZ_APP_ID, jsonObject.get(BIZ_APP_ID));
            showParameter.setCustomParam(CURRENT_UNIT_ID, this.getPageCache().get(CURRENT_UNIT_ID));
            this.getView().getParentView().showForm(showParameter);
            // The parent view is opened and its action sent before this view closes.
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        } else {
            this.getView().showErrorNotification((String) dataMap.get("message"));
        }
    }

    /**
     * 清除所有数据。
     */
    private void clearAllData() {
        // Resets the relation-condition cache and deletes all rows of the seven grids; header
        // fields such as name, number and main entity are left as they are.
        this.getPageCache().put(QUERY_DYN_SOURCE_PLUG_IN_CACHE, null);
        if (this.getModel().getEntryRowCount(QUERY_ENTITY_ENTRY) > 0) {
            this.getModel().deleteEntryData(QUERY_ENTITY_ENTRY);
        }
        if (this.getModel().getEntryRowCount(QUERY_RELATION_ENTRY) > 0) {
            this.getModel().deleteEntryData(QUERY_RELATION_ENTRY);
        }
        if (this.getModel().getEntryRowCount(QUERY_RELATION_CONDITION_ENTRY) > 0) {
            this.getModel().deleteEntryData(QUERY_RELATION_CONDITION_ENTRY);
        }
        if (this.getModel().getEntryRowCount(QUERY_CONDITION_ENTRY) > 0) {
            this.getModel().deleteEntryData(QUERY_CONDITION_ENTRY);
        }
        if (this.getModel().getEntryRowCount(QUERY_SORT_FIELDS_ENTRY) > 0) {
            this.getModel().deleteEntryData(QUERY_SORT_FIELDS_ENTRY);
        }
        if (this.getModel().getEntryRowCount(QUERY_SELECT_FIELDS_ENTRY) > 0) {
            this.getModel().deleteEntryData(QUERY_SELECT_FIELDS_ENTRY);
        }
        if (this.getModel().getEntryRowCount(QUERY_QUERYPLUGIN_ENTRY) > 0) {
            this.getModel().deleteEntryData(QUERY_QUERYPLUGIN_ENTRY);
        }
    }

    private String assembleRelPropDisplayName(String propName, int flag) {
        // Flag 1 reads the child alias of the selected relation and flag 2 the parent alias; the
        // result has the form "display(path)".
        String entityAlias = "";
        if (flag == 1) {
            entityAlias = getCurrentSelectedChildEntityAlias();
        } else {
            entityAlias = getCurrentSelectedParentEntityAlias();
        }
        String entityNumber = getEntityNumberByAlias(entityAlias);
        ILocaleString entityName = getEntityNameByAlias(entityAlias);

        String propDisplayName = propName;
        // Splits the path on dots; the boolean argument of this helper is passed as true.
        String[] propNames = StringUtils.split(propName, true, '.');
        // 子级字段以实体别名或实体编码开头时，组装带实体名称的显示名
        if ((flag == 1) && (propNames.length > 1)
                && ((propNames[0].equals(entityAlias)) || (propNames[0].equals(entityNumber)))) {
            // A child path is only decorated when it has several segments and starts with the
            // alias or entity number; otherwise the raw path itself is returned as display text.
            String displayName = findPorpDisplayName(entityNumber, entityName, propName);
            propDisplayName = displayName + "(" + propName + ")";
        } else if (flag == 2) {// 关系父级
            String displayName = findPorpDisplayName(entityNumber, entityName, propName);
            // For a parent path the entity name and its dot are cut from the front; for example
            // entity "Order" with display "Order.Bill No" and path "billno" give "Bill
            // No(billno)".
            displayName = displayName.substring(getSafeString(entityName).length() + 1);
            propDisplayName = displayName + "(" + propName + ")";
        }
        return propDisplayName;
    }

    private String findPorpDisplayName(String entityNumber, ILocaleString entityName,
            String propName) {
        String displayName = "";
        String[] propNames = StringUtils.split(propName, true, '.');
        String fieldValue = null;// 最后一级的字段名
        String fieldBaseData = "";// 倒数第二级(基础资料)
        // One segment or two segments use the last segment as the field, with no base-data part;
        // for example "o.billno" looks up "billno".
        if (propNames.length == 0) {
            fieldValue = propName;
        } else if (propNames.length == 3) {
            fieldBaseData = propNames[propNames.length - 2];
            fieldValue = propNames[propNames.length - 1];
        } else if (propNames.length == 4) {
            // 取倒数第三个元素
            fieldBaseData = propNames[propNames.length - 3];
            // Four segments treat the second as base data and join the last two, so findPropertity
            // can descend one more base-data level.
            fieldValue = propNames[propNames.length - 2] + "." + propNames[propNames.length - 1];
        } else {
            // 取最后一个元素，例如：cust.id、cust
            fieldValue = propNames[propNames.length - 1];
        }
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        String baseName = "";
        for (IDataEntityProperty dtProp : properties) {
            // A property named like the base-data part takes priority and ends the search; before
            // it is met, a property matching the field name sets the display name, using its alias
            // when it has no display name.
            if (!dtProp.getName().equals(fieldBaseData)) {
                if (dtProp.getName().equals(fieldValue)) {
                    if (dtProp.getDisplayName() != null) {
                        displayName = dtProp.getDisplayName().toString();
                    } else {// 取标识
                        displayName = dtProp.getAlias();
                    }
                }
            } else {
                // 基础资料显示名称
                if (dtProp.getDisplayName() != null) {
                    baseName = dtProp.getDisplayName().toString();
                } else {
                    baseName = dtProp.getAlias();
                }

                // The field part is resolved inside the base-data or entry type.
                displayName = findPropertity(fieldValue, dtProp);

                break;
            }
        }

        if (!StringUtils.isEmpty(baseName)) {
            displayName = baseName + "." + displayName;
        }
        // With base "Customer" and field "Name" in entity "Order" the result is
        // "Order.Customer.Name"; a field that is not found leaves an empty last part.
        displayName = getSafeString(entityName) + "." + displayName;
        return displayName;
    }

    // 根据metaId设置QueryEntity对象的数据。
    private void setDataFromEntityMetaCacheByDataSourceId(String dataSourceId) {
        // Loads the chosen source into the form, then suffixes name and number with "_rpt" so the
        // copy gets its own name and number.
        setDataFromEntityMetaCache(dataSourceId);
        this.getModel().setValue("name", this.getModel().getValue("name").toString() + "_rpt");
        this.getModel().setValue("number", this.getModel().getValue("number") + "_rpt");
    }

    private void setImportEntry(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection selectRowColl =
                (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        // Loads number and name of all picked entity objects in one cache read, then adds one row
        // per pick with alias equal to number; picks missing from the cache are skipped.
        if (selectRowColl != null) {
            // 加载名称和编码
            Map<Object, DynamicObject> bosEntityobject =
                    BusinessDataReader.loadFromCache(
                            selectRowColl.getPrimaryKeyValues(),
                            EntityMetadataCache
                                    .getSubDataEntityType("bos_entityobject",
                                            Arrays.asList(new String[] {NUMBER, "name"})),
                            false);
            TableValueSetter vs = new TableValueSetter();
            vs.addField(ENTITY_NAME);
            vs.addField(COLUMN_ENTITY_NUMBER);
            vs.addField(COLUMN_ENTITY_ALIAS);
            for (ListSelectedRow selectRow : selectRowColl) {
                DynamicObject dynamicObject = bosEntityobject.get(selectRow.getPrimaryKeyValue());
                if (dynamicObject != null) {
                    ILocaleString name = dynamicObject.getLocaleString("name");
                    String number = dynamicObject.getString(NUMBER);
                    // Name, number and alias are added in the field order declared above; a second
                    // import of the same entity adds a second row with the same alias.
                    vs.addRow(name, number, number);
                }
            }
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.batchCreateNewEntryRow(QUERY_ENTITY_ENTRY, vs);
        }
    }

    private void setSortField(String fields) {
        // Adds one ascending sort row per comma-separated path, with the display name read from
        // the owning entity's top-level properties.
        String[] FieldNames = fields.split(",");
        TableValueSetter vs = new TableValueSetter();
        vs.addField("sortfieldalias");
        vs.addField("sortfieldname");
        vs.addField("sorttype");
        DynamicObjectCollection dynColl = this.getModel().getEntryEntity(QUERY_ENTITY_ENTRY);

        for (int i = 0; i < FieldNames.length; i++) {
            String fullFieldName = FieldNames[i];
            String[] fieldName = fullFieldName.split("\\.");
            String entityAlias = null;
            String entityNumber = null;
            String sortFieldName = "";
            String sortFiedlAlias = "";

            // For a dotted path the second-to-last segment is the alias; for example "c.name" uses
            // alias "c". When that alias is unknown, or the path has no dot, the main alias is
            // used.
            if (fieldName.length > 1) {
                entityAlias = fieldName[fieldName.length - 2];
                entityNumber = getEntityNumberByAlias(dynColl, entityAlias);
            }
            if (entityNumber == null) {
                entityAlias = (String) this.getModel().getValue(MAIN_ENTITY_ALIAS);
                entityNumber = getEntityNumberByAlias(dynColl, entityAlias);
            }
            String fieldValue = null;
            // The last segment is the field looked up; a name not found among top-level properties
            // leaves the display name empty.
            if (fieldName.length == 0) {
                fieldValue = fullFieldName;
            } else {
                fieldValue = fieldName[fieldName.length - 1];
            }
            sortFiedlAlias = fullFieldName;
            // The entity type is read from the metadata cache for the resolved number.
            IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            for (IDataEntityProperty dtProp : properties) {
                if (!dtProp.getName().equals(fieldValue)) {
                    continue;
                } else {
                    if (dtProp.getDisplayName() != null) {
                        sortFieldName = dtProp.getDisplayName().toString();
                    } else {// 取标识
                        sortFieldName = dtProp.getAlias();
                    }
                }
                break;
            }
            // The full path stays as the sort alias; for example "c.name" is stored with sort type
            // "asc".
            vs.addRow(sortFiedlAlias, sortFieldName, "asc");
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.batchCreateNewEntryRow(QUERY_SORT_FIELDS_ENTRY, vs);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // No row-click handling is needed; the method exists for the listener interface.
        return;
    }

    private List<String> getEntityPropList(String entityNumber, String entityAlias) {
        List<String> entityPropList = new ArrayList<>();
        if (!StringUtils.isEmpty(entityNumber)) {
            IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            for (IDataEntityProperty dtProp : properties) {
                // 跳过引用id字段
                if (dtProp instanceof LongProp) {
                    if (((LongProp) dtProp).isRefId()) {
                        continue;
                    }
                }
                if (dtProp instanceof EntryProp) {
                    EntryProp entryProp = (EntryProp) dtProp;
                    IDataEntityType entryEntitytype = entryProp.getItemType();
                    DataEntityPropertyCollection entryProperties = entryEntitytype.getProperties();
                    for (IDataEntityProperty entryDtProp : entryProperties) {
                        if (entryDtProp.getName().endsWith(BASEDATA_ID)
                                && entryDtProp instanceof LongProp) {
                            continue;
                        }
                        entityPropList
                                .add(assembleEntityPropName(entityAlias, entryDtProp, dtProp.getName()));
                    }
                } else {
                    entityPropList.add(assembleEntityPropName(entityAlias, dtProp, null));
                }
            }
        }
        return entityPropList;
    }

    private String assembleEntityPropName(String subentityalias, IDataEntityProperty dtProp,
            String entryPropName) {
        String mainEntityAlias = (String) this.getModel().getValue(MAIN_ENTITY_ALIAS);
        if ((!StringUtils.isEmpty(mainEntityAlias)) && (mainEntityAlias.equals(subentityalias))) {
            if (StringUtils.isEmpty(entryPropName)) {
                return dtProp.getName();
            } else {
                return entryPropName + "." + dtProp.getName();
            }
        } else {
            if (StringUtils.isEmpty(entryPropName)) {
                return subentityalias + "." + dtProp.getName();
            } else {
                return subentityalias + "." + entryPropName + "." + dtProp.getName();
            }
        }
    }

    private List<String> getEntityPropDidplayNameList(String entityNumber, String entityAlias) {
        List<String> entityPropList = new ArrayList<>();
        if (!StringUtils.isEmpty(entityNumber)) {
            IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            for (IDataEntityProperty dtProp : properties) {
                if (dtProp instanceof EntryProp) {
                    EntryProp entryProp = (EntryProp) dtProp;
                    IDataEntityType entryEntitytype = entryProp.getItemType();
                    DataEntityPropertyCollection entryProperties = entryEntitytype.getProperties();
                    for (IDataEntityProperty entryDtProp : entryProperties) {
                        if (entryDtProp.getName().endsWith(BASEDATA_ID)
                                && entryDtProp instanceof LongProp) {
                            continue;
                        }
                        entityPropList.add(assembleEntityPropDisplayName(entityAlias, entryDtProp,
                                getEntityNameByAlias(entityAlias), dtProp.getDisplayName().getLocaleValue()));
                    }
                } else {
                    entityPropList.add(assembleEntityPropDisplayName(entityAlias, dtProp,
                            getEntityNameByAlias(entityAlias), null));
                }
            }
        }
        return entityPropList;
    }

    private String assembleEntityPropDisplayName(String subentityalias, IDataEntityProperty dtProp,
            ILocaleString subEntityDisplayName, String entryPropDisplayName) {
        String mainEntityAlias = (String) this.getModel().getValue(MAIN_ENTITY_ALIAS);
        String displayName = "";
        if ((dtProp.getDisplayName() != null)
                && (!StringUtils.isEmpty(dtProp.getDisplayName().toString()))) {
            displayName = dtProp.getDisplayName().toString();
        } else {
            displayName = dtProp.getName();
        }
        if ((!StringUtils.isEmpty(mainEntityAlias)) && (mainEntityAlias.equals(subentityalias))) {
            if (StringUtils.isEmpty(entryPropDisplayName)) {
                return displayName;
            } else {
                return entryPropDisplayName + "." + displayName;
            }
        } else {
            if (StringUtils.isEmpty(entryPropDisplayName)) {
                return getSafeString(subEntityDisplayName) + "." + displayName;
            } else {
                return getSafeString(subEntityDisplayName) + "." + entryPropDisplayName + "." + displayName;
            }
        }
    }

    /**
     * 关系中父子实体发生改变后，条件实体设置i。
     *
     * @param evt
     */
    @Override
    public void cellClick(final CellClickEvent evt) {
        // Loads relation conditions when a relation cell changes context, opens the field or value
        // picker for where-condition cells, and locks inherited condition rows on relation
        // property cells.
        String fieldKey = evt.getFieldKey();
        final EntryGrid entryGrid = (EntryGrid) evt.getSource();
        // 切换关系中父子实体别名、连接类型或关系行时，刷新关系条件
        if (PARENT_ENTITY_ALIAS.equals(fieldKey) || COMBINATION_TYPE.equals(fieldKey)
                || CHILD_ENTITY_ALIAS.equals(fieldKey) || (QUERY_RELATION_ENTRY.equals(entryGrid
                        .getEntryKey()) && "0".equals(fieldKey))) {
            // Raised for the alias and join-type columns and for the relation grid's "0" field
            // key; the condition grid is rebuilt for the relation now selected.
            refreshConditionEntry();
        } else if ("conditionfield".equals(fieldKey)) { // 条件字段
            // The relation nodes let the tree include fields of joined entities as well as the
            // main entity.
            List<QueryEntityTreeNode> queryEntityList = getQueryEntityConditionRelation();
            // 生成选择子实体的字段的树形f7。
            DynamicObject mainEntityDynObj = (DynamicObject) this.getModel().getValue("mainentityname");
            // Without a main entity no tree can be built, so an error notification is shown
            // instead.
            if (mainEntityDynObj != null) {
                MainEntityType dt =
                        EntityMetadataCache.getDataEntityType(mainEntityDynObj.getString(NUMBER));
                QueryEntityTreeBuildParameter parameter =
                        new QueryEntityTreeBuildParameter(dt, queryEntityList);
                parameter.setIncludePKField(true);
                TreeNode entityFieldTreeNode =
                        iQueryEntityParseHelper.buildBillTreeNodes(parameter, true, "");
                // The field picker opens single-select; the chosen path returns under
                // CONDITION_FIELD and is written into the current where-condition row.
                showQuerySelectFieldForm(entityFieldTreeNode, "false", "conditionfield");
            } else {
                this.getView().showErrorNotification(
                        ResManager.loadKDString(ResManager.loadKDString("请选择主实体。", "QueryDynSourcePlugIn_16",
                                BOS_DESIGNER_PLUGIN), QUERY_DYN_SOURCE_PLUG_IN_9, BOS_DESIGNER_PLUGIN));
            }
        } else if ("conditionvalue".equals(fieldKey)) { // 条件值
            List<QueryEntityTreeNode> queryEntityList = getQueryEntityConditionRelation();
            // 生成选择子实体的字段的树形f7。
            DynamicObject mainEntityDynObj = (DynamicObject) this.getModel().getValue("mainentityname");
            if (mainEntityDynObj != null) {
                MainEntityType dt =
                        EntityMetadataCache.getDataEntityType(mainEntityDynObj.getString(NUMBER));
                QueryEntityTreeBuildParameter parameter =
                        new QueryEntityTreeBuildParameter(dt, queryEntityList);
                parameter.setIncludePKField(true);
                TreeNode entityFieldTreeNode =
                        QueryEntityParseHelper.buildBillTreeNodes(parameter, true, "");
                // The current where-condition row supplies the existing value shown in the picker;
                // a missing row is treated as a system error.
                DynamicObject dynObj = this.getDynamicObjectOfSelectedEntry(QUERY_CONDITION_ENTRY);
                if (dynObj == null) {
                    throw new KDException(BosErrorCode.systemError);
                }
                String conditionChildEntityField = dynObj.getString(CONDITION_VALUE);
                // No entity number or alias is passed, and the CONDITION_VALUE action id gives a
                // row index of -1 in the picker parameters.
                showQueryFieldModifyValForm(entityFieldTreeNode, null, null, CONDITION_VALUE,
                        conditionChildEntityField);
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString(ResManager.loadKDString("请选择主实体。",
                        "QueryDynSourcePlugIn_16", BOS_DESIGNER_PLUGIN), QUERY_DYN_SOURCE_PLUG_IN_9, BOS_DESIGNER_PLUGIN));
            }
        } else if (RELATION_PARENT_ENTITY_PROP.equals(fieldKey)
                || RELATION_CONDITION_TYPE.equals(fieldKey) || RELATION_CHILD_ENTITY_PROP.equals(fieldKey)) {
            // Clicking a relation property cell re-applies the locks on inherited condition rows.
            lockNotCurrentIsvQueryConditionElements();
        }

    }

    private void setDatatoConditionEntry() {
        // Disables the operator cell of the first condition row, then fills the condition grid
        // from the cached list of the selected relation, returning early when either alias is
        // empty or nothing is cached.
        this.getView().setEnable(false, 0, new String[] {RELATION_CONDITION_TYPE});
        DynamicObjectCollection conditionDynColl =
                this.getModel().getEntryEntity(QUERY_RELATION_CONDITION_ENTRY);
        String currentParentEntityAlias = getCurrentSelectedParentEntityAlias();
        String currentChildEntityAlias = getCurrentSelectedChildEntityAlias();
        if (StringUtils.isEmpty(currentParentEntityAlias)
                || (StringUtils.isEmpty(currentChildEntityAlias))) {
            return;
        }
        // Through the JSON round trip each cached QueryCondition comes back as a map keyed by its
        // property names "id", "parentField", "conditionField" and "childField".
        String pageCacheData = this.getPageCache().get(QUERY_DYN_SOURCE_PLUG_IN_CACHE);
        if (pageCacheData != null) {
            @SuppressWarnings("unchecked")
            HashMap<String, List> queryDataMap =
                    (HashMap) SerializationUtils.fromJsonString(pageCacheData, Map.class);
            List<LinkedHashMap<String, String>> conditionList =
                    queryDataMap.get(currentParentEntityAlias + ":" + currentChildEntityAlias);
            // A relation with no cached list gets its existing rows blanked instead of deleted.
            if (conditionList == null) {
                clearDynamicObjectCollectionData(conditionDynColl);
                return;
            }
            TableValueSetter vs = new TableValueSetter();
            vs.addField(QS_CONDITION_ROW_ID);
            vs.addField(RELATION_PARENT_ENTITY_PROP);
            vs.addField(RELATION_PARENT_ENTITY_PROPDISNAME);
            vs.addField(RELATION_CONDITION_TYPE);
            vs.addField(RELATION_CHILD_ENTITY_PROP);
            vs.addField(RELATION_CHILD_ENTITY_PROPDISNAME);
            // 先清除dy 数据
            clearDynamicObjectCollectionData(conditionDynColl);
            // The child number decides which side a parent path came from; the row set is deleted
            // and recreated in one batch so the row order follows the cached list.
            DynamicObjectCollection entryEntity =
                    this.getModel().getEntryEntity(QUERY_ENTITY_ENTRY);
            for (LinkedHashMap<String, String> conditionMap : conditionList) {
                LinkedHashMap<String, String> joinCondMap = conditionMap;
                String childEntityNumber = getEntityNumberByAlias(entryEntity, currentChildEntityAlias);
                String parentPropDisName = "";
                // A parent path that starts with the child number was picked from the nested child
                // tree and gets a child-style label; any other parent path gets a parent-style
                // label.
                if (joinCondMap.get(PARENT_FIELD).startsWith(childEntityNumber)) {
                    parentPropDisName = assembleRelPropDisplayName(joinCondMap.get(PARENT_FIELD), 1);
                } else {
                    parentPropDisName = assembleRelPropDisplayName(joinCondMap.get(PARENT_FIELD), 2);
                }
                String childPropDisName =
                        assembleRelPropDisplayName(joinCondMap.get("childField"), 1);

                vs.addRow(joinCondMap.get("id"), joinCondMap.get(PARENT_FIELD), parentPropDisName,
                        joinCondMap.get("conditionField"), joinCondMap.get("childField"),
                        childPropDisName);
            }
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.deleteEntryData(QUERY_RELATION_CONDITION_ENTRY);
            model.batchCreateNewEntryRow(QUERY_RELATION_CONDITION_ENTRY, vs);
        }
    }

    /**
     * 获取分录当前选中行的数据
     *
     * @param entryNumber 分录标识
     */
    private DynamicObject getDynamicObjectOfSelectedEntry(String entryNumber) {
        // Unlike getEntryCurrentSelectDynamicObject it does not check for an empty grid, so
        // callers need a current row that exists.
        DynamicObject dynObject = null;
        int selectRowIndex = this.getModel().getEntryCurrentRowIndex(entryNumber);
        DynamicObjectCollection dynColl = this.getModel().getEntryEntity(entryNumber);
        if (selectRowIndex >= 0) {
            dynObject = dynColl.get(selectRowIndex);
        }
        return dynObject;
    }

    /**
     * dyObject集合设置为null
     *
     * @param conditionDynColl dyObject集合
     */
    private void clearDynamicObjectCollectionData(DynamicObjectCollection conditionDynColl) {
        // Clears the stored row id, both property paths and the operator but keeps the rows; the
        // display-name columns are not touched.
        for (DynamicObject dynObj : conditionDynColl) {
            dynObj.set(QS_CONDITION_ROW_ID, null);
            dynObj.set(RELATION_PARENT_ENTITY_PROP, null);
            dynObj.set(RELATION_CONDITION_TYPE, null);
            dynObj.set(RELATION_CHILD_ENTITY_PROP, null);
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Sets up a new or opened designer: it works out data source type, app, unit and entity
        // id, fills the group combo, loads stored metadata when an id is known, and hides columns
        // and buttons that do not apply.
        super.afterCreateNewData(e);
        String id = null;
        // A missing "dsType" parameter means a plain query list.
        String type = (String) this.getView().getFormShowParameter().getCustomParam("dsType");
        if (StringUtils.isEmpty(type)) {
            type = "QueryList";
        }
        String currentBizAppId = (String) getView().getFormShowParameter().getCustomParam(CURRENT_BIZ_APP_ID);
        String currentUnitId = (String) this.getView().getFormShowParameter().getCustomParam(CURRENT_UNIT_ID);
        // Report data sources show the copy button, take the app from bizappid, and get the entity
        // id from the serialized QueryDataSource passed as "value", which returnDataToReportPage
        // produces.
        if ("ReportList".equals(type)) {
            this.getView().setVisible(true, new String[] {COPY_EXIST_DATASOURCE});
            currentBizAppId = (String) this.getView().getFormShowParameter().getCustomParam(BIZ_APP_ID);
            if (this.getView().getFormShowParameter().getCustomParam(VALUE) != null) {
                QueryDataSource queryDataSource = deSerializeQueryDataSource(
                        this.getView().getFormShowParameter().getCustomParam(VALUE).toString());
                if ((queryDataSource != null) && (queryDataSource.getDataSourceId() != null)) {
                    id = queryDataSource.getDataSourceId();
                    this.getModel().setValue("id", id);
                }
            }

        } else {
            this.getView().setVisible(false, new String[] {COPY_EXIST_DATASOURCE});
            // Any other type hides the copy button and takes the entity id straight from the
            // parameter, which may be null for a new entity.
            id = (String) this.getView().getFormShowParameter().getCustomParam(QUERY_ENTITY_ID);
            this.getModel().setValue("id", id);
        }

        // When a stored entity arrives without a unit, the unit comes from the form/unit relation
        // table; a missing row leaves it null.
        if (StringUtils.isNotEmpty(id) && StringUtils.isEmpty(currentUnitId)) {
            Map<String, String> appMap = getBizAppMap(id);
            currentUnitId = appMap.get("unitId");
        }

        this.getModel().setValue("dstype", type);
        this.getModel().setValue("currentappid", currentBizAppId);
        this.getModel().setValue(GROUP, currentUnitId);
        this.getModel().setValue(ENABLE_IMPORT, false);
        // The app's function packets become the group combo items; the one whose id equals the
        // unit is preselected.
        List<AppFunctionPacketElement> appFunctionPacketElements =
                iBizAppServiceHelp.getAllAppFunctionPacketsByAppID(currentBizAppId);
        List<ComboItem> items = new ArrayList<>(10);
        ComboItem item;
        ComboItem selectedComboItem = null;
        for (AppFunctionPacketElement appFunctionPacketElement : appFunctionPacketElements) {
            item = new ComboItem();
            item.setValue(appFunctionPacketElement.getId());
            item.setCaption(appFunctionPacketElement.getName());
            items.add(item);
            if (appFunctionPacketElement.getId().equals(currentUnitId)) {
                selectedComboItem = item;
            }
        }
        // 当id为空时，默认选中第一项。
        if (StringUtils.isEmpty(id) && !items.isEmpty()) {
            // A new entity with no id gets the first packet as its group, for example the first of
            // three packets.
            selectedComboItem = items.get(0);
        }
        ComboEdit comboEdit = (ComboEdit) this.getControl(GROUP);
        comboEdit.setComboItems(items);
        if (selectedComboItem != null) {
            this.getModel().setValue(GROUP, selectedComboItem.getValue());
        }
        // Loading has to come after the group and app fields are set, because it may lock those
        // fields.
        if (StringUtils.isNotEmpty(id)) {
            setDataFromEntityMetaCache(id);
        }
        // The raw property path columns stay hidden; users edit the display-name columns instead.
        this.getView().setVisible(false, new String[] {RELATION_PARENT_ENTITY_PROP});
        this.getView().setVisible(false, new String[] {RELATION_CHILD_ENTITY_PROP});
        // A form opened in add-new status has no stored entity to extend, so the extend button is
        // hidden.
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            this.getView().setVisible(false, new String[] {BAR_EXTEND});
        }

    }

    /**
     * Git管理模式下，读取客户端本地存储的提交信息
     * @param e
     */
    @Override
    public void afterBindData(EventObject e){
        // In Git management mode it asks the client for its "gitmsg" local-storage entry; the
        // answer arrives in clientCallBack.
        IClientViewProxy clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
        boolean type = DevportalCommonUtil.isGitManageType();
        if (type) {
            clientViewProxy.getClientLocalStorage("gitmsg");
        }
    }

    private Map<String, String> getBizAppMap(String queryEntityId) {
        // Returns a map with "unitId" taken from the first relation row of the form, or an empty
        // map when there is none; SQL errors become KDExceptions.
        String sql = "select FBIZUNITID from t_meta_bizunitrelform  where FFORMID = ?";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":FFORMID", java.sql.Types.VARCHAR, queryEntityId);
        ResultSetHandler<Object> callBackHanlder = rs -> {
            Map<String, String> bizUnitMap = new HashMap<>();
            try {
                if (rs.next()) {
                    bizUnitMap.put("unitId", rs.getString(1));
                }
                return bizUnitMap;
            } catch (SQLException e) {
                throw new KDException(e, BosErrorCode.sQL, String.format("Error:%s", e.getMessage()));
            }
        };
        return (Map<String, String>) DB.query(DBRoute.meta, sql, params, callBackHanlder);
    }

    /**
     * 根据实体元数据，设置数据模型中的值。
     */
    private void setDataFromEntityMetaCache(String id) {
        // Fills the whole form from stored entity metadata in a fixed order and then applies ISV
        // locks; a missing-metadata error is shown as a notification, while any other KDException
        // is rethrown.
        try {
            EntityMetadata metadata = (EntityMetadata) iMetadataDao.readMeta(id, MetaCategory.Entity);
            // Inherit path, parent id, dev type and master id go into hidden fields that the lock
            // and permission code read later.
            this.getModel().setValue(INHERIT_PATH, metadata.getInheritPath());
            this.getModel().setValue(PARENT_ID, metadata.getParentId());
            this.getModel().setValue(DEV_TYPE, metadata.getDevType());
            this.getModel().setValue(MASTER_ID, metadata.getMasterId());

            QueryEntity queryEntity;
            // With several entity items, the query entity is taken from the private key map by the
            // root entity's key through reflection, and the user is still asked to save again.
            if (metadata.getItems().size() > 1){
                // 元数据中存在多个实体项时，按根实体标识取出查询实体
                try {
                    Field declaredField = EntityMetadata.class.getDeclaredField("mapKeyItems");
                    declaredField.setAccessible(true);
                    Map<String, EntityItem<?>> mapKeyItems = (Map<String, EntityItem<?>>)declaredField.get(metadata);
                    queryEntity = (QueryEntity)mapKeyItems.get(metadata.getRootEntity().getKey());
                } catch (IllegalAccessException | NoSuchFieldException ex) {
                    throw new RuntimeException(ex);
                }
                this.getView().showErrorNotification(ResManager.loadKDString("发生错误，请重新保存元数据。",
                        "QueryDynSourcePlugIn_17", BOS_DESIGNER_PLUGIN));
            } else {
                queryEntity = (QueryEntity)metadata.getRootEntity();
            }

            // The main entity is set first and joined entities before select fields, because
            // setQuerySelectFields resolves entity names and numbers from those values.
            setMainEntity(queryEntity);
            // Relation rows are derived here from join entities when the metadata has none, so
            // setJoinEntity and setJoinRelation find them.
            convertQuerySourceJoinEntity(queryEntity);
            setJoinEntity(queryEntity);
            setJoinRelation(queryEntity);
            setWhereConditions(queryEntity);
            setQuerySelectFields(queryEntity);
            setQuerySortFields(queryEntity);
            setQueryPlugInFields(queryEntity);
            // Stages permission control, dimension, items and field list in the page cache for the
            // permission page.
            setPermissionInfo(queryEntity);
            this.getModel().setValue(ENABLE_IMPORT,
                    queryEntity.getBusinessControl().isEnableImport());

            String modelType = "DynamicFormModel";
            // Operation texts are prepared before the entity is serialized; only the "Operations"
            // part of the serialized map is cached for the operation page.
            QueryMetadataHelper.assembleOperationLang(id, queryEntity.getEntityName(), queryEntity);
            MetadataSerializer template = new MetadataSerializer(modelType);
            Map<String, Object> serializeToMap = template.serializeToMap(queryEntity);
            this.getPageCache().put(OPERATIONS_CONTROL_VAL,
                    SerializationUtils.toJsonString(serializeToMap.get("Operations")));
            AbstractMetadata formMetadata = iMetadataDao.readMeta(id, MetaCategory.Form);
            String currentIsv = ISVService.getISVInfo().getId();
            // The owning ISV gets an editable form without the extend button; any other ISV gets a
            // read-only form with the extend button shown.
            if (formMetadata.getIsv().equals(currentIsv)) {
                lockAllElements(false);
                this.getView().setVisible(false, new String[] {BAR_EXTEND});
            } else {
                lockAllElements(true);
                this.getView().setVisible(true, new String[] {BAR_EXTEND});
            }
            // 扩展的查询实体，锁定上级已有的配置
            if (!StringUtils.isEmpty(metadata.getParentId())) {
                // For extended entities rows coming from ancestor metadata are disabled
                // individually.
                lockNotCurrentIsvElements(id);
            }
        } catch (KDException e) {
            // Metadata not found is reported to the user; other KDExceptions propagate unchanged.
            if (!e.getErrorCode().equals(BosErrorCode.metaNotFound)) {
                throw e;
            }
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    private void convertQuerySourceJoinEntity(QueryEntity queryEntity) {
        // Acts only when no join relations are stored: each join entity becomes a left-join
        // relation from the main entity to its alias with one equality condition; for example main
        // "o", alias "c", FK "cust" and property "id" give o.cust = c.id.
        if (queryEntity.getJoinRelations().isEmpty()) {
            List<JoinEntity> joinEntityList = queryEntity.getJoinEntitys();
            for (JoinEntity  joinEntity : joinEntityList) {
                QuerySourceJoinRelation rel = new QuerySourceJoinRelation();
                rel.setRelEntityNumber(joinEntity.getAlias());
                rel.setEntityNumber(queryEntity.getEntityName());
                rel.setJoinType("LeftJoin");
                QSConditionRow row = new QSConditionRow();

                row.setLeftItem(new QSPropExpr(queryEntity.getEntityName(), joinEntity.getFKProperty()));
                row.setCompareOp("=");
                row.setRightItem(new QSIdentifierExpr(joinEntity.getAlias() + "." + joinEntity.getProperty()));
                rel.addCondition(row);

                queryEntity.addQuerySourceJoinRelation(rel);
            }
        }
    }

    private void setPermissionInfo(QueryEntity queryEntity) {
        // Fills the four permission caches in turn from the query entity.
        setPermissionControl(queryEntity);
        setPermissionDimension(queryEntity);
        setPermissionItems(queryEntity);
        setQueryEntityPropForPermission(queryEntity);
    }

    private void setQueryEntityPropForPermission(QueryEntity queryEntity) {
        // Resolves each select field against the entity's properties and caches a list of maps
        // with _Type_, Name, Key and Id; fields that cannot be resolved are left out.
        String entityId = queryEntity.getId();
        IPageCache pageCache = this.getPageCache();
        // 2：扩展的查询实体，使用上级实体
        if ("2".equals(this.getModel().getValue(DEV_TYPE))) {
            // The parent id is used as the source of the properties in that case.
            entityId = this.getModel().getValue(PARENT_ID).toString();
        }
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityTypeById(entityId);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        List<QuerySelectField> querySelectFieldList = queryEntity.getSelectFields();
        List<Map<String, String>> queryFieldList = new ArrayList<>();
        for (QuerySelectField querySelectField : querySelectFieldList) {
            IDataEntityProperty selectFieldProp = iQueryEntityParseHelper.getFieldProperty(querySelectField,
                    properties, queryEntity);
            if (selectFieldProp != null) {
                Map<String, String> fieldInfoMap = new HashMap<>();
                // The field type comes from the property class name, for example LongProp gives
                // "LongField".
                fieldInfoMap.put(TYPE, getMappingFieldName(selectFieldProp.getClass().getName()));
                fieldInfoMap.put("Name", querySelectField.getDisplayName());
                fieldInfoMap.put("Key", querySelectField.getAlias());
                fieldInfoMap.put("Id", querySelectField.getId());
                queryFieldList.add(fieldInfoMap);
            }
        }
        pageCache.put(PERMISSION_FIELD_VAL, SerializationUtils.toJsonString(queryFieldList));
    }

    private void setPermissionItems(QueryEntity queryEntity) {
        // Always writes a list, empty when the entity has no permission items, so the cache key
        // exists after every load.
        IPageCache pageCache = this.getPageCache();
        List<Map<String, String>> permItemList = new ArrayList<>();
        List<PermissionItem> permissionItems = queryEntity.getPermissionItems();
        if (permissionItems != null) {
            for (PermissionItem permItem : permissionItems) {
                Map<String, String> permItemMap = new HashMap<>();
                permItemMap.put("Id", permItem.getId());
                permItemMap.put("ItemId", permItem.getItemId());
                permItemMap.put("Index", permItem.getIndex());
                permItemList.add(permItemMap);
            }
        }
        pageCache.put(PERMISSION_CONTROL_VAL, SerializationUtils.toJsonString(permItemList));
    }

    private void setPermissionDimension(QueryEntity queryEntity) {
        // Only written when a dimension exists; the map is wrapped under "value" as
        // showPermissionSettingPage expects.
        IPageCache pageCache = this.getPageCache();
        PermissionDimension permissionDimension = queryEntity.getPermissionDimension();
        if (permissionDimension != null) {
            Map<String, String> permDimensionMap = new HashMap<>();
            permDimensionMap.put(TYPE, "PermissionDimension");
            permDimensionMap.put("Key", "PermissionDimension");
            permDimensionMap.put("DimensionControl", permissionDimension.getDimension());
            permDimensionMap.put("DataDimensionField", permissionDimension.getDataDimensionField());
            permDimensionMap.put("DataDimension", permissionDimension.getDataDimension());
            permDimensionMap.put("DataAssistDimensionField",
                    permissionDimension.getDataAssistDimensionField());
            permDimensionMap.put("DataAssistDimension", permissionDimension.getDataAssistDimension());
            permDimensionMap.put("PublishApps", permissionDimension.getPublishApps());
            Map<String, Object> permDimensionValMap = new HashMap<>();
            permDimensionValMap.put("value", permDimensionMap);
            pageCache.put("PermissionDimension", SerializationUtils.toJsonString(permDimensionValMap));
        }

    }

    private void setPermissionControl(QueryEntity queryEntity) {
        // Only written when a control exists; the three flags are stored as "true"/"false" strings
        // under "value".
        IPageCache pageCache = this.getPageCache();
        PermissionControl permissionControl = queryEntity.getPermissionControl();
        if (permissionControl != null) {
            Map<String, String> permControlMap = new HashMap<>();
            permControlMap.put(TYPE, "PermissionControl");
            permControlMap.put("Key", "PermissionControl");
            permControlMap.put("ControlFunction",
                    String.valueOf(permissionControl.isControlFunction()));
            permControlMap.put("ForbidDataPerm",
                    String.valueOf(permissionControl.isForbidDataPerm()));
            permControlMap.put("AnonymousUserControl",
                    String.valueOf(permissionControl.isAnonymousUserControl()));
            Map<String, Object> permControlValMap = new HashMap<>();
            permControlValMap.put("value", permControlMap);
            pageCache.put("PermissionControl", SerializationUtils.toJsonString(permControlValMap));
        }
    }

    private String getMappingFieldName(String propClassName) {
        // Turns a property class name into a field type name by cutting the package and everything
        // from the first "Prop"; for example "kd.bos.entity.property.LongProp" gives "LongField",
        // and names not ending in "Prop" give "".
        String fieldTypeName = "";
        if (propClassName.endsWith("Prop")) {
            String propName = propClassName.substring(propClassName.lastIndexOf(".") + 1);
            fieldTypeName = propName.substring(0, propName.indexOf("Prop")) + "Field";
        }
        return fieldTypeName;
    }

    private void setQueryPlugInFields(QueryEntity queryEntity) {
        // Adds one plug-in row per stored plug-in with its name and status; nothing is added when
        // there are none.
        List<QueryPlugInField> queryPlugInFields = queryEntity.getQueryPlugInFields();
        if (queryPlugInFields.size() > 0) {
            TableValueSetter vs = new TableValueSetter();
            vs.addField("pluginname");
            vs.addField("pluginstatus");
            QueryPlugInField queryPlugInField;
            for (int i = 0, size = queryPlugInFields.size(); i < size; i++) {
                queryPlugInField = queryPlugInFields.get(i);
                vs.addRow(queryPlugInField.getPluginName(), queryPlugInField.getPluginStatus());
            }
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.batchCreateNewEntryRow(QUERY_QUERYPLUGIN_ENTRY, vs);
        }
    }

    private void setWhereConditions(QueryEntity queryEntity) {
        // Adds one where-condition row per stored condition, passing the left item, operator,
        // right item and logic operator values as they are.
        List<QSConditionRow> whereConditions = queryEntity.getWhereConditions();
        if (whereConditions.size() > 0) {
            TableValueSetter vs = new TableValueSetter();
            vs.addField(CONDITION_FIELD);
            vs.addField("conditiontype");
            vs.addField(CONDITION_VALUE);
            vs.addField("conditionlogiccondition");

            QSConditionRow conditionRow;
            for (int i = 0, size = whereConditions.size(); i < size; i++) {
                conditionRow = whereConditions.get(i);
                vs.addRow(conditionRow.getLeftItem(), conditionRow.getCompareOp(),
                        conditionRow.getRightItem(), conditionRow.getLogicOp());
            }
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.batchCreateNewEntryRow(QUERY_CONDITION_ENTRY, vs);
        }
    }

    private void setQuerySortFields(QueryEntity queryEntity) {
        // Adds one sort row per stored sort field with alias, display name and sort type.
        List<QuerySortField> selectFields = queryEntity.getQuerySortFields();
        if (selectFields.size() > 0) {
            TableValueSetter vs = new TableValueSetter();
            vs.addField("sortfieldalias");
            vs.addField("sortfieldname");
            vs.addField("sorttype");
            QuerySortField sortField;
            for (int i = 0, size = selectFields.size(); i < size; i++) {
                sortField = selectFields.get(i);
                vs.addRow(sortField.getAlias(), sortField.getDisplayName(), sortField.getSortType());
            }
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.batchCreateNewEntryRow(QUERY_SORT_FIELDS_ENTRY, vs);
        }
    }

    private void setQuerySelectFields(QueryEntity queryEntity) {
        // Adds one select-field row per stored field, with the owning entity's name and number
        // derived from the field alias through the joined-entity grid loaded before it.
        List<QuerySelectField> selectFields = queryEntity.getSelectFields();
        if (selectFields.size() > 0) {
            TableValueSetter vs = new TableValueSetter();
            // 增加查询字段所属实体名称字段
            vs.addField(SELECT_FIELD_ENTITY_NAME);
            vs.addField(SELECTFIELDENTITYNUMBER);
            vs.addField(QUERY_SELECT_FIELDS_ENTRY_ID);
            vs.addField(SELECT_FIELD_ALIAS);
            vs.addField(SELECT_FIELD_DISPLAY_NAME);

            DynamicObjectCollection dynColl = getModel().getEntryEntity(QUERY_ENTITY_ENTRY);
            String entityAlias;
            ILocaleString entityName;
            for (QuerySelectField selectField : selectFields) {
                // The first alias segment names the owning entity; undotted or unknown aliases are
                // assigned to the main entity.
                entityAlias = getEntityAliasByFieldName(dynColl, selectField.getAlias());
                entityName = getEntityNameByAlias(dynColl, entityAlias);
                // The row takes the entity number: a joined alias is looked up, a main field comes with the number.
                String entityNumber = getEntityNumberByAlias(dynColl, entityAlias);
                vs.addRow(entityName, entityNumber == null ? entityAlias : entityNumber, selectField.getId(),
                        selectField.getAlias(), selectField.getLocaleDisplayName());
            }
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.batchCreateNewEntryRow(QUERY_SELECT_FIELDS_ENTRY, vs);
        }
    }

    private String getEntityAliasByFieldName(DynamicObjectCollection dynColl, String fieldName) {
        // Returns the first segment of a dotted field alias when it names a joined entity;
        // otherwise it returns the main entity number. For example "c.name" gives "c" when c is
        // joined, while "billno" or "x.y" with an unknown x give the main number.
        String[] fieldNames = fieldName.split("\\.");
        String entityAlias = null;
        DynamicObject dynObj = (DynamicObject) this.getModel().getValue(MAIN_ENTITY_NAME);
        String mainEntityAlias = dynObj == null ? "" : dynObj.getString(NUMBER);
        if (fieldNames.length > 1) {
            entityAlias = fieldNames[0];
        } else {
            entityAlias = mainEntityAlias;
        }
        ILocaleString entityNameByAlias = getEntityNameByAlias(dynColl, entityAlias);
        // A blank entity name counts as unknown, so the main entity number is used.
        if (StringUtils.isBlank(getSafeString(entityNameByAlias)))
        {
            entityAlias = mainEntityAlias;
        }
        return entityAlias;
    }

    private void setMainEntity(QueryEntity queryEntity) {
        // Copies name, number, main entity, main alias and editable alias from the query entity
        // into the header fields.
        LocaleString queryEntityName = queryEntity.getName();
        // 获取主实体信息，保存到相应字段中。
        String entityName = queryEntity.getEntityName();
        String entityAlias = queryEntity.getEntityAlias();

        this.getModel().setValue("name", queryEntityName);
        this.getModel().setValue(NUMBER, queryEntity.getKey());
        this.getModel().setValue("mainentityname", entityName);
        this.getModel().setValue("mainentityalias", entityAlias);
        this.getModel().setValue(EDIT_ENTITY_ALIAS_NAME, queryEntity.getEditEntityAliasName());
    }

    private void setJoinEntity(QueryEntity queryEntity) {
        // Builds entity rows from the join entities and relation rows from the stored join
        // relations; a relation's entity number and related entity number fill the parent and
        // child alias columns.
        List<JoinEntity> joinEntities = queryEntity.getJoinEntitys();

        queryEntity.getEntityName();
        TableValueSetter vs = new TableValueSetter();
        vs.addField(ENTITY_NAME);
        vs.addField(COLUMN_ENTITY_NUMBER);
        vs.addField(COLUMN_ENTITY_ALIAS);
        TableValueSetter vsRel = new TableValueSetter();
        vsRel.addField(QUERYSOURCE_JOIN_RELATION_ID);
        vsRel.addField(PARENT_ENTITY_ALIAS);
        vsRel.addField(CHILD_ENTITY_ALIAS);
        vsRel.addField(COMBINATION_TYPE);
        String joinAlias = null;
        String joinEntityName = null;
        ILocaleString joinName;
        // Each join entity row takes its localized display name, entity number and alias.
        for (JoinEntity joinEntity : joinEntities) {
            joinAlias = joinEntity.getAlias();
            joinEntityName = joinEntity.getEntityName();
            joinName = joinEntity.getLocaleDisplayName();
            vs.addRow(joinName, joinEntityName, joinAlias);
        }

        List<QuerySourceJoinRelation> querySourceJoinRelaList = queryEntity.getJoinRelations();
        // The relation id goes into a hidden column so inherited relations can be locked later.
        for (QuerySourceJoinRelation querySourceJoinRela : querySourceJoinRelaList) {
            vsRel.addRow(querySourceJoinRela.getId(), querySourceJoinRela.getEntityNumber(),
                    querySourceJoinRela.getRelEntityNumber(), querySourceJoinRela.getJoinType());
        }

        // Entity rows are created before relation rows.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.batchCreateNewEntryRow(QUERY_ENTITY_ENTRY, vs);
        model.batchCreateNewEntryRow(QUERY_RELATION_ENTRY, vsRel);
    }

    private void setJoinRelation(QueryEntity queryEntity) {

        List<QuerySourceJoinRelation> querySourceJoinRelations = queryEntity.getJoinRelations();
        for (QuerySourceJoinRelation rel : querySourceJoinRelations) {
            String entityNumber = rel.getEntityNumber();
            String relEntityNumber = rel.getRelEntityNumber();

            List<QSConditionRow> qsConditionRows = rel.getCondition();
            List<QueryCondition> conditionList = new ArrayList<>(10);
            String leftItem = "", compareOp = "", rightItem = "";
            for (QSConditionRow row : qsConditionRows) {
                // The left side may be a property expression, giving its property name, or an
                // identifier expression, giving its text; the right side is read as an identifier
                // expression.
                if(row.getLeftItem() instanceof QSPropExpr){
                    QSPropExpr qsl = (QSPropExpr) row.getLeftItem();
                    leftItem = qsl.getPropName();
                }else{
                    QSIdentifierExpr qsl = (QSIdentifierExpr) row.getLeftItem();
                    leftItem = qsl.getExpr();
                }
                QSIdentifierExpr qsr = (QSIdentifierExpr) row.getRightItem();
                rightItem = qsr.getExpr();
                compareOp = row.getCompareOp();
                QueryCondition condition = new QueryCondition(row.getId(), leftItem, compareOp, rightItem);
                conditionList.add(condition);
            }
            if (conditionList.size() == 0) {
                continue;
            }
            putRelInCacheData(entityNumber, relEntityNumber, conditionList);
        }
    }

    /**
     * 将当前关系的条件分录数据放入页面缓存
     *
     */
    private void putRelInCacheData() {
        // Rebuilds the selected relation's condition list from the grid and replaces its cache
        // entry; rows missing the parent path, the operator or the child path are dropped.
        String currentParentEntityAlias = getCurrentSelectedParentEntityAlias();
        String currentChildEntityAlias = getCurrentSelectedChildEntityAlias();
        DynamicObjectCollection dynColl = this.getModel().getEntryEntity(QUERY_RELATION_CONDITION_ENTRY);
        List<QueryCondition> conditionList = new ArrayList<>();
        for (DynamicObject dynObj : dynColl) {
            String qsconditionrowid = dynObj.getString(QS_CONDITION_ROW_ID);
            String parententityprop = dynObj.getString(RELATION_PARENT_ENTITY_PROP);
            String conditiontype = dynObj.getString(RELATION_CONDITION_TYPE);
            String childentityprop = dynObj.getString(RELATION_CHILD_ENTITY_PROP);
            // Incomplete rows are skipped, so a row with only a parent property is not cached
            // until its operator and child property are set.
            if ((parententityprop == null) || (conditiontype == null) || (childentityprop == null)) {
                continue;
            }
            QueryCondition condition = new QueryCondition(qsconditionrowid, parententityprop,
                    conditiontype, childentityprop);
            conditionList.add(condition);
        }
        String pageCacheData = this.getPageCache().get(QUERY_DYN_SOURCE_PLUG_IN_CACHE);
        if (pageCacheData != null) {
            @SuppressWarnings("unchecked")
            LinkedHashMap<String, List> queryDataMap =
                    (LinkedHashMap) SerializationUtils.fromJsonString(pageCacheData, Map.class);
            // With no relation row selected both aliases are empty and the list is stored under
            // the key ":".
            queryDataMap.put(currentParentEntityAlias + ":" + currentChildEntityAlias, conditionList);
            this.getPageCache().put(QUERY_DYN_SOURCE_PLUG_IN_CACHE,
                    SerializationUtils.toJsonString(queryDataMap));
        } else {
            // On the first write the seed map is used and serialized into the cache.
            this.queryDataMap.put(currentParentEntityAlias + ":" + currentChildEntityAlias, conditionList);
            this.getPageCache().put(QUERY_DYN_SOURCE_PLUG_IN_CACHE,
                    SerializationUtils.toJsonString(this.queryDataMap));
        }
    }

    /**
     * 将指定关系的条件追加到页面缓存
     *
     * @param entityNumber
     * @param relEntityNumber
     * @param conditionList
     */
    private void putRelInCacheData(String entityNumber, String relEntityNumber,
            List<QueryCondition> conditionList) {
        // Unlike the no-argument overload it appends to an existing list for the same key instead
        // of replacing it, so reload paths clear the cache first, as save and copy do through
        // clearAllData.
        String pageCacheData = this.getPageCache().get(QUERY_DYN_SOURCE_PLUG_IN_CACHE);
        if (pageCacheData != null) {
            @SuppressWarnings("unchecked")
            LinkedHashMap<String, List> queryDataMap =
                    (LinkedHashMap) SerializationUtils.fromJsonString(pageCacheData, Map.class);
            List<QueryCondition> oldConditionList =
                    queryDataMap.get(entityNumber + ":" + relEntityNumber);
            if (oldConditionList != null) {
                oldConditionList.addAll(conditionList);
                queryDataMap.put(entityNumber + ":" + relEntityNumber, oldConditionList);
            } else {
                queryDataMap.put(entityNumber + ":" + relEntityNumber, conditionList);
            }
            this.getPageCache().put(QUERY_DYN_SOURCE_PLUG_IN_CACHE,
                    SerializationUtils.toJsonString(queryDataMap));
        } else {
            this.queryDataMap.put(entityNumber + ":" + relEntityNumber, conditionList);
            this.getPageCache().put(QUERY_DYN_SOURCE_PLUG_IN_CACHE,
                    SerializationUtils.toJsonString(this.queryDataMap));
        }
    }

    private void setQueryFields(String fields) {

        String[] fieldNames = fields.split(",");
        TableValueSetter vs = new TableValueSetter();
        vs.addField(SELECT_FIELD_ENTITY_NAME);
        vs.addField(SELECT_FIELD_ALIAS);
        vs.addField(SELECT_FIELD_DISPLAY_NAME);
        vs.addField(SELECTFIELDENTITYNUMBER);

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObjectCollection dynamicObjectCollection =
                model.getEntityEntity(QUERY_SELECT_FIELDS_ENTRY);

        // Entity types are cached per number for this call, so many fields of one entity cost one
        // metadata read.
        Map<String, MainEntityType> entityTypeMap = new HashMap<>(16);

        DynamicObjectCollection dynColl = this.getModel().getEntryEntity(QUERY_ENTITY_ENTRY);
        String entityAlias = null;
        String entityNumber = null;
        MainEntityType dataEntityType;
        String fieldAlias = "";
        String displayName = "";
        ILocaleString entityName;
        boolean isMainEntityField = false;
        AbstractMap.SimpleEntry<String, Boolean> isExistSelectField;
        for (String fullFieldName : fieldNames) {
            // 实体别名是动态获取的，所以这里每次需要重新动态获取。
            String[] fieldName = fullFieldName.split("\\.");
            entityAlias = null;
            entityNumber = null;
            fieldAlias = "";
            displayName = "";
            isMainEntityField = false;
            // Per-path state is reset at the start of each loop pass.
            isExistSelectField = new AbstractMap.SimpleEntry<>("", false);

            // The first segment is tried as an alias; if it is not a known alias the main alias is
            // used, for example "billno.x" with no alias "billno" falls back to the main entity.
            if (fieldName.length > 1) {
                entityAlias = fieldName[0];
                entityNumber = getEntityNumberByAlias(dynColl, entityAlias);
            }

            if (entityNumber == null) {
                entityAlias = (String) this.getModel().getValue(MAIN_ENTITY_ALIAS);
                entityNumber = getEntityNumberByAlias(dynColl, entityAlias);
            }

            entityName = getEntityNameByAlias(dynColl, entityAlias);
            String entityFieldName = fullFieldName;

            if (entityAlias != null) {
                // A path with a resolved alias but only one segment has no field part and is
                // skipped.
                if (fieldName.length == 1) {
                    continue;
                }
                // The field part is every segment after the alias, joined with dots; for example
                // "c.cust.name" gives "cust.name".
                StringBuilder fieldValues = new StringBuilder(fieldName[1]);
                for (int cunt = 2; cunt < fieldName.length; cunt++) {
                    fieldValues.append(".").append(fieldName[cunt]);
                }
                // 主实体字段的别名不带实体别名，其他实体字段的别名保留"实体别名.字段"格式。
                isMainEntityField = entityAlias.equals(this.getModel().getValue(MAIN_ENTITY_ALIAS));
                // Main-entity fields drop the alias, for example "o.billno" becomes "billno",
                // while joined fields keep the full path, for example "c.name".
                fieldAlias = isMainEntityField ? fieldValues.toString() : fullFieldName;
                entityFieldName = fieldValues.toString();
            }
            // 判断此查询字段是否存在，存在别名不添加
            if (checkFieldExists(dynamicObjectCollection, fieldAlias)) {
                // Duplicates are detected by alias against rows already in the grid.
                continue;
            }
            dataEntityType = entityTypeMap.get(entityNumber);
            if (dataEntityType == null) {
                dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                // Number resolution failures or non-main types skip the path, and such a number is
                // not cached.
                if (!(dataEntityType instanceof MainEntityType)) {
                    continue;
                }

                entityTypeMap.put(entityNumber, dataEntityType);
            }

            // FilterField resolves dotted paths through base data and entries and supplies the
            // caption; an unknown path gives null and is skipped.
            FilterField filterField = FilterField.create(dataEntityType, entityFieldName);
            if (filterField == null) {
                continue;
            }

            // Primary keys of entries are not offered as select fields; the entity's own key is
            // allowed.
            if (filterField.getFieldProp() instanceof PKFieldProp) {
                if (filterField.getFieldProp().getParent() instanceof EntryType) {
                    continue;
                }
            }
            // Joined fields get "EntityName.Caption" as display name, main fields just the caption
            // in the current language.
            if (!isMainEntityField) {
                displayName = getSafeString(entityName) + "." + filterField.getCaption();
            } else {
                displayName = filterField.getCaption().getLocaleValue();
            }
            vs.addRow(entityName, fieldAlias, displayName, entityNumber);
        }
        // All collected rows are appended in one batch.
        model.batchCreateNewEntryRow(QUERY_SELECT_FIELDS_ENTRY, vs);
    }

    private boolean checkFieldExists(DynamicObjectCollection dynamicObjectCollection, String fieldAlias) {
        // Linear scan over the grid rows comparing the stored select alias exactly.
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if (fieldAlias.equals(dynamicObject.get("selectfieldalias"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 展示名称
     *
     * @param fieldValue
     * @param dtProp
     * @return
     */
    private String findPropertity(String fieldValue, IDataEntityProperty dtProp) {
        // Looks up a field name inside a base-data or entry property; other property kinds give
        // "". A two-part value "bd.prop" whose first part is a base-data property yields
        // "BaseName.PropName", and otherwise an exact name match yields its display name or alias.
        String displayName = "";
        MainEntityType bdType2 = null;
        DataEntityPropertyCollection properties = null;

        if (dtProp instanceof IBasedataField) {
            IBasedataField bdProp2 = (IBasedataField) dtProp;
            bdType2 = (MainEntityType) bdProp2.getComplexType();
            properties = bdType2.getProperties();
        } else if (dtProp instanceof EntryProp) {
            EntryProp entryProp = (EntryProp) dtProp;
            IDataEntityType entryEntitytype = entryProp.getItemType();
            properties = entryEntitytype.getProperties();
        }
        if (properties != null) {
            String[] fieldValueArray = fieldValue.split("\\.");
            String baseDataProp = fieldValueArray[0];// 基础资料
            for (IDataEntityProperty baseProp : properties) {
                // Descends one base-data level, for example "unit.name" inside a material
                // property, returning at the first matching inner property.
                if (fieldValueArray.length > 1 && baseProp instanceof IBasedataField
                        && baseProp.getName().equals(baseDataProp)) {
                    String baseDataPropVal = fieldValueArray[1];
                    IBasedataField bdProp2 = (IBasedataField) baseProp;
                    bdType2 = (MainEntityType) bdProp2.getComplexType();
                    properties = bdType2.getProperties();
                    for (IDataEntityProperty endBaseProp : properties) {
                        if (endBaseProp.getName().equals(baseDataPropVal)) {
                            // Display names fall back to the property alias when missing, at both
                            // levels.
                            displayName = bdProp2.getDisplayName() == null
                                    ? ((DynamicProperty) bdProp2).getAlias()
                                    : bdProp2.getDisplayName().toString();
                            String propDisplayName = endBaseProp.getDisplayName() == null
                                    ? endBaseProp.getAlias()
                                    : endBaseProp.getDisplayName().toString();
                            displayName = displayName + "." + propDisplayName;
                            return displayName;
                        }
                    }
                } else {
                    // A property matching the full field value returns at once; no match anywhere
                    // returns "".
                    if (baseProp.getName().equals(fieldValue)) {
                        if (baseProp.getDisplayName() != null) {
                            displayName = baseProp.getDisplayName().toString();
                            return displayName;
                        } else {// 取标识
                            displayName = baseProp.getAlias();
                            return displayName;
                        }
                    }
                }
            }
        }
        return displayName;
    }

    /**
     * 从table中获取选择的字段
     *
     *
     * @param queryEntityList 关系实体节点
     */
    private void importQuerySortField(List<QueryEntityTreeNode> queryEntityList) {
        // 生成选择子实体的字段的树形f7。
        DynamicObject mainEntityDynObj = (DynamicObject) this.getModel().getValue("mainentityname");
        // Builds the main entity's tree with joined entities and opens a multi-select picker; the
        // paths come back under BTN_SORT_FIELD_IMPORT.
        if (mainEntityDynObj != null) {
            MainEntityType dt =
                    EntityMetadataCache.getDataEntityType(mainEntityDynObj.getString(NUMBER));
            QueryEntityTreeBuildParameter parameter =
                    new QueryEntityTreeBuildParameter(dt, queryEntityList);
            parameter.setIncludePKField(true);
            TreeNode entityFieldTreeNode =
                    QueryEntityParseHelper.buildBillTreeNodes(parameter, false, "");
            showQuerySelectFieldForm(entityFieldTreeNode, "true", BTN_SORT_FIELD_IMPORT);
        } else {
            this.getView().showErrorNotification(
                    ResManager.loadKDString(ResManager.loadKDString("请选择主实体。", "QueryDynSourcePlugIn_16",
                            BOS_DESIGNER_PLUGIN), QUERY_DYN_SOURCE_PLUG_IN_9, BOS_DESIGNER_PLUGIN));
        }
    }

    /**
     * 从table中获取选择的字段
     *
     *
     * @param queryEntityList 关系实体节点
     */
    private void importQuerySelectField(List<QueryEntityTreeNode> queryEntityList) {
        // 生成选择子实体的字段的树形f7。
        DynamicObject mainEntityDynObj = (DynamicObject) this.getModel().getValue("mainentityname");
        // Needs a main entity; every relation row must have both aliases before the field picker
        // opens.
        if (mainEntityDynObj != null) {
            DynamicObjectCollection queryEntryList = (DynamicObjectCollection)this.getModel().getValue(QUERY_RELATION_ENTRY);
            for (DynamicObject dynamicObject: queryEntryList)
            {
                // One incomplete relation is enough to stop and show a tip pointing to the
                // relation tab.
                if (ObjectUtils.isEmpty(dynamicObject.get(CHILD_ENTITY_ALIAS))
                        || ObjectUtils.isEmpty(dynamicObject.get("parententityalias"))){
                    getView().showTipNotification(ResManager.loadKDString("请切换至“关系”页签，完善实体关联设置。",
                            "QueryDynSourcePlugIn_15", BOS_DESIGNER_PLUGIN));
                    return;
                }
            }
            // The tree builder gets the relation nodes, so fields of every related entity can be
            // picked; the result returns under BTN_QUERY_FIELD_IMPORT.
            MainEntityType dt =
                    EntityMetadataCache.getDataEntityType(mainEntityDynObj.getString(NUMBER));
            QueryEntityTreeBuildParameter parameter =
                    new QueryEntityTreeBuildParameter(dt, queryEntityList);
            parameter.setIncludePKField(true);
            TreeNode entityFieldTreeNode =
                    QueryEntityParseHelper.buildBillTreeNodes(parameter, false, "");
            showQuerySelectFieldForm(entityFieldTreeNode, "true", BTN_QUERY_FIELD_IMPORT);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString(ResManager.loadKDString("请选择主实体。", "QueryDynSourcePlugIn_16",
                    BOS_DESIGNER_PLUGIN), QUERY_DYN_SOURCE_PLUG_IN_9, BOS_DESIGNER_PLUGIN));
        }
    }

    /**
     * 删除entry行。
     *
     * @param entryNumber
     */
    private void deleteEntryRow(final String entryNumber) {
        // Deletes the current row of a grid and keeps dependent data in step: removing an entity
        // also removes its select fields and relations, and removing a relation also removes the
        // child's select fields.
        IDataModel model = this.getModel();
        int row = model.getEntryCurrentRowIndex(entryNumber);
        // An empty grid only shows a tip.
        if (model.getEntryRowCount(entryNumber) <= 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择执行数据。", "QueryDynSourcePlugIn_14", BOS_DESIGNER_PLUGIN));
            return;
        }
        // 当删除实例时，关系页面中有关联实体时，要删除关系中行数据
        if (entryNumber.equals(QUERY_ENTITY_ENTRY)) {
            // The alias is read before anything changes; select fields and relations using it go
            // first, the relation selection moves to row 0 and conditions are reloaded and
            // re-cached, and the entity row itself is deleted last.
            String entityAlias =
                    ((DynamicObject) model.getEntryEntity(entryNumber).get(row)).getString(COLUMN_ENTITY_ALIAS);
            deleteSelectFieldsEntryRows(entityAlias);

            deleteRelationEntryRows(entityAlias);
            this.getModel().setEntryCurrentRowIndex(QUERY_RELATION_ENTRY, 0);
            refreshConditionEntry();
            putRelInCacheData();
            model.deleteEntryRow(entryNumber, row);
        } else if (entryNumber.equals(QUERY_RELATION_ENTRY)) {
            // The child alias of the relation decides which select fields go with it.
            String entityAlias = ((DynamicObject) model.getEntryEntity(entryNumber).get(row))
                    .getString(CHILD_ENTITY_ALIAS);
            deleteSelectFieldsEntryRows(entityAlias);
            model.deleteEntryRow(entryNumber, row);
            refreshConditionEntry();
            putRelInCacheData();
        } else {
            // Other grids only need the row removed and the current relation's conditions
            // re-cached.
            model.deleteEntryRow(entryNumber, row);
            putRelInCacheData();
        }
    }

    private boolean deleteRelationEntryRows(String entityAlias) {
        // Returns whether any relation used the alias as parent or child; for example rows o→c,
        // c→d and o→e with alias "c" delete rows 0 and 1.
        if (StringUtils.isEmpty(entityAlias)) {
            return false;
        }
        IDataModel model = this.getModel();
        DynamicObjectCollection dynColl = model.getEntryEntity(QUERY_RELATION_ENTRY);
        int count = 0;
        int row = 0;
        // Indexes are collected first and deleted in one call, so removals do not shift the
        // positions still to be removed.
        int rows[] = new int[dynColl.size()];
        for (DynamicObject dyc : dynColl) {
            String parentAlias = dyc.getString(PARENT_ENTITY_ALIAS);
            String childAlias = dyc.getString(CHILD_ENTITY_ALIAS);
            if (entityAlias.equals(parentAlias) || (entityAlias.equals(childAlias))) {
                rows[count++] = row;
            }
            row++;
        }
        if (count > 0) {
            rows = Arrays.copyOf(rows, count);
            model.deleteEntryRows(QUERY_RELATION_ENTRY, rows);
            return true;
        }
        return false;
    }

    private boolean deleteSelectFieldsEntryRows(String entityAlias) {
        // Returns whether any select field was removed; a field is taken when its alias starts
        // with the entity alias text, for example "c.name" for alias "c".
        if (StringUtils.isEmpty(entityAlias)) {
            return false;
        }
        IDataModel model = this.getModel();
        DynamicObjectCollection dynColl = model.getEntryEntity(QUERY_SELECT_FIELDS_ENTRY);
        int count = 0;
        int row = 0;
        int rows[] = new int[dynColl.size()];
        for (DynamicObject dyc : dynColl) {
            String fieldAlias = dyc.getString(SELECT_FIELD_ALIAS);
            // 判断此字段别名属性是是否是此实体属性
            if (fieldAlias.indexOf(entityAlias) == 0) {
                rows[count++] = row;
            }
            row++;
        }
        if (count > 0) {
            rows = Arrays.copyOf(rows, count);
            model.deleteEntryRows(QUERY_SELECT_FIELDS_ENTRY, rows);
            return true;
        }
        return false;
    }

    /**
     * 实体关系中切换实体时，重新加载关系条件分录的数据
     */
    private void refreshConditionEntry() {
        // Empties the condition grid, refills it from the cache for the selected relation, and
        // re-applies locks on inherited rows.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 清除数据，然后重新加载条件数据。
        model.deleteEntryData(QUERY_RELATION_CONDITION_ENTRY);
        setDatatoConditionEntry();
        lockNotCurrentIsvQueryConditionElements();
    }

    /**
     * 组装关系页签中父子实体别名的下拉项
     */
    private void assembleQueryEntityCombo() {
        // Builds the parent and child alias combos: the main entity first, then every entity row
        // that has both alias and number, each captioned "Name(alias)" in the current language,
        // for example "Customer(c)".
        String currLCId = Lang.get().toString();
        DynamicObjectCollection dynColl = getModel().getEntryEntity(QUERY_ENTITY_ENTRY);
        List<ComboItem> items = new ArrayList<>();
        // 先增加主实体元数据入combo[]中。
        String mainEntityAlias = (String) this.getModel().getValue(MAIN_ENTITY_ALIAS);
        ComboItem mainItem = new ComboItem();
        mainItem.setValue(mainEntityAlias);
        ILocaleString entityNameByAlias = getEntityNameByAlias(mainEntityAlias);
        mainItem.setCaption(new LocaleString(currLCId,
                getSafeString(entityNameByAlias) + "(" + mainEntityAlias + ")"));
        items.add(mainItem);
        int size = dynColl.size();
        String entityAlias = "", entityNumber = "";
        ILocaleString displayName;
        ComboItem item;
        for (int i = 0; i < size; i++) {
            entityAlias = ((DynamicObject) dynColl.get(i)).getString(COLUMN_ENTITY_ALIAS);
            entityNumber = ((DynamicObject) dynColl.get(i)).getString(COLUMN_ENTITY_NUMBER);
            displayName = ((DynamicObject) dynColl.get(i)).getLocaleString(ENTITY_NAME);
            // Half-filled rows, such as a new row without an entity, are left out of the combos.
            if (StringUtils.isEmpty(entityAlias) || StringUtils.isEmpty(entityNumber)) {
                continue;
            }
            item = new ComboItem();
            item.setValue(entityAlias);
            item.setCaption(new LocaleString(currLCId,
                    getSafeString(displayName) + "(" + entityAlias + ")"));
            items.add(item);

        }
        // Both combos get the same item list.
        ComboEdit subEntityfieldEditor = (ComboEdit) getView().getControl(CHILD_ENTITY_ALIAS);
        subEntityfieldEditor.setComboItems(items);
        ComboEdit parentEntityfieldEditor = (ComboEdit) getView().getControl(PARENT_ENTITY_ALIAS);
        parentEntityfieldEditor.setComboItems(items);

    }

    @NotNull
    private static String getSafeString(final ILocaleString entityNameByAlias) {
        if (entityNameByAlias == null) {
            return "";
        }
        if (entityNameByAlias.toString() == null) {
            return "";
        }

        return entityNameByAlias.toString();
    }

    /**
     * 获取子实体别名
     *
     * @return
     */
    private String getCurrentSelectedChildEntityAlias() {
        // Returns "" when no relation row is selected and null when the row has no child alias.
        DynamicObject dynObject = getEntryCurrentSelectDynamicObject(QUERY_RELATION_ENTRY);
        if (dynObject == null) {
            return "";
        }
        String childEntityAlias = dynObject.getString(CHILD_ENTITY_ALIAS);
        return childEntityAlias;
    }

    /**
     * 获取父级实体别名
     *
     * @return
     */
    private String getCurrentSelectedParentEntityAlias() {
        // Returns "" when no relation row is selected and null when the row has no parent alias.
        DynamicObject dynObject = getEntryCurrentSelectDynamicObject(QUERY_RELATION_ENTRY);
        if (dynObject == null) {
            return "";
        }
        String parentEntityAlias = dynObject.getString(PARENT_ENTITY_ALIAS);
        return parentEntityAlias;
    }

    private String getEntityNumberByAlias(String entityAlias) {

        String entityNumber = null;
        if (StringUtils.isNotEmpty(entityAlias)) {
            DynamicObjectCollection dynColl = getModel().getEntryEntity(QUERY_ENTITY_ENTRY);
            DynamicObject dynObj;
            String curEntityAlias;

            for (Iterator iterator = dynColl.iterator(); iterator.hasNext();) {
                dynObj = (DynamicObject) iterator.next();
                curEntityAlias = dynObj.getString(COLUMN_ENTITY_ALIAS);
                if (entityAlias.equals(curEntityAlias)) {
                    entityNumber = dynObj.getString(COLUMN_ENTITY_NUMBER);
                    break;
                }
            }
        }
        if ((entityNumber == null) && (entityAlias != null)) {
            String mainEntityAlias = (String) this.getModel().getValue(MAIN_ENTITY_ALIAS);
            if (entityAlias.equals(mainEntityAlias)) {
                DynamicObject mainEntity =
                        (DynamicObject) this.getModel().getValue(MAIN_ENTITY_NAME);
                if (mainEntity != null) {
                    entityNumber = mainEntity.getString(NUMBER);
                }
            }
        }
        return entityNumber;
    }

    private String getEntityNumberByAlias(DynamicObjectCollection dynColl, String entityAlias) {

        String entityNumber = null;
        if (StringUtils.isNotEmpty(entityAlias)) {
            DynamicObject dynObj;
            String curEntityAlias;

            for (Iterator iterator = dynColl.iterator(); iterator.hasNext();) {
                dynObj = (DynamicObject) iterator.next();
                curEntityAlias = dynObj.getString(COLUMN_ENTITY_ALIAS);
                if (entityAlias.equals(curEntityAlias)) {
                    entityNumber = dynObj.getString(COLUMN_ENTITY_NUMBER);
                    break;
                }
            }
        }
        if ((entityNumber == null) && (entityAlias != null)) {
            String mainEntityAlias = (String) this.getModel().getValue(MAIN_ENTITY_ALIAS);
            if (entityAlias.equals(mainEntityAlias)) {
                DynamicObject mainEntity =
                        (DynamicObject) this.getModel().getValue(MAIN_ENTITY_NAME);
                if (mainEntity != null) {
                    entityNumber = mainEntity.getString(NUMBER);
                }
            }
        }
        return entityNumber;
    }

    private ILocaleString getEntityNameByAlias(String entityAlias) {

        ILocaleString entityName = null;
        if (StringUtils.isNotEmpty(entityAlias)) {
            DynamicObjectCollection dynColl = getModel().getEntryEntity(QUERY_ENTITY_ENTRY);
            DynamicObject dynObj;
            String curEntityAlias;

            for (Iterator iterator = dynColl.iterator(); iterator.hasNext();) {
                dynObj = (DynamicObject) iterator.next();
                curEntityAlias = dynObj.getString(COLUMN_ENTITY_ALIAS);
                if (entityAlias.equals(curEntityAlias)) {
                    entityName = dynObj.getLocaleString(ENTITY_NAME);
                    break;
                }
            }
        }
        if ((entityName == null) && (entityAlias != null)) {
            String mainEntityAlias = (String) this.getModel().getValue(MAIN_ENTITY_ALIAS);
            if (entityAlias.equals(mainEntityAlias)) {
                DynamicObject mainEntity =
                        (DynamicObject) this.getModel().getValue(MAIN_ENTITY_NAME);
                if (mainEntity != null) {
                    entityName = mainEntity.getLocaleString("name");
                }
            }
        }
        return entityName;
    }

    private ILocaleString getEntityNameByAlias(DynamicObjectCollection dynColl, String entityAlias) {

        ILocaleString entityName = null;
        if (StringUtils.isNotEmpty(entityAlias)) {
            DynamicObject dynObj;
            String curEntityAlias;

            for (Iterator iterator = dynColl.iterator(); iterator.hasNext();) {
                dynObj = (DynamicObject) iterator.next();
                curEntityAlias = dynObj.getString(COLUMN_ENTITY_ALIAS);
                if (entityAlias.equals(curEntityAlias)) {
                    entityName = dynObj.getLocaleString(ENTITY_NAME);
                    break;
                }
            }
        }
        if ((entityName == null) && (entityAlias != null)) {
            String mainEntityAlias = (String) this.getModel().getValue(MAIN_ENTITY_ALIAS);
            if (entityAlias.equals(mainEntityAlias)) {
                DynamicObject mainEntity =
                        (DynamicObject) this.getModel().getValue(MAIN_ENTITY_NAME);
                if (mainEntity != null) {
                    entityName = mainEntity.getLocaleString("name");
                }
            }
        }
        return entityName;
    }

    /**
     *
     * @param evt
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {

        // Entering the relation tab rebuilds the alias combos, selects and focuses the first
        // relation row, loads its conditions and locks inherited rows.
        String currentTab = evt.getTabKey();

        if ("tabqueryrelation".equals(currentTab)) {
            assembleQueryEntityCombo();
            EntryGrid entryGrid = (EntryGrid) this.getControl(QUERY_RELATION_ENTRY);
            entryGrid.focusCell(0, PARENT_ENTITY_ALIAS);
            this.getModel().setEntryCurrentRowIndex(QUERY_RELATION_ENTRY, 0);
            setDatatoConditionEntry();
            lockNotCurrentIsvQueryConditionElements();
        }
    }

    /**
     * Serializable holder of one join condition: row id, parent property path, compare operator
     * and child property path. Its property names become the JSON keys that
     * setDatatoConditionEntry reads back.
     */
    class QueryCondition implements Serializable {

        private static final long serialVersionUID = -4598536842661975247L;
        private String id = null;
        private String parentField = null;
        /**
         * Holds the compare operator, from the stored condition row or the grid's operator column.
         */
        private String conditionField =null;
        private String childField = null;
        /**
         * @return the id
         */
        public String getId() {
            return id;
        }
        /**
         * @param id the id to set
         */
        public void setId(String id) {
            this.id = id;
        }
        /**
         * @return the parentField
         */
        public String getParentField() {
            return parentField;
        }
        /**
         * @param parentField the parentField to set
         */
        public void setParentField(String parentField) {
            this.parentField = parentField;
        }
        /**
         * @return the conditionField
         */
        public String getConditionField() {
            return conditionField;
        }
        /**
         * @param conditionField the conditionField to set
         */
        public void setConditionField(String conditionField) {
            this.conditionField = conditionField;
        }
        /**
         * @return the childField
         */
        public String getChildField() {
            return childField;
        }

        /**
         * @param childField the childField to set
         */
        public void setChildField(String childField) {
            this.childField = childField;
        }
        /**
         * @param id
         * @param parentField
         * @param conditionField
         * @param childField
         */
        public QueryCondition(String id, String parentField, String conditionField,
                String childField) {
            // Arguments are stored in the order row id, parent path, operator, child path.
            this.id = id;
            this.parentField = parentField;
            this.conditionField = conditionField;
            this.childField = childField;
        }

    }

    /**
     * Seam for saving; returns the id of the saved entity.
     */
    interface IQueryMetadataHelper {
        String saveQueryMetadata(QueryDynSourcePlugIn plugIn, IDataModel dataModel);
    }
    /**
     * Seam for creating list forms; the flags are multi-select, F7 style and lookup.
     */
    interface IShowFormHelper {
        ListShowParameter createShowListForm(final String formId, final boolean isMultiSelect,
                final int f7Style, final boolean isLookUP);
    }

    interface IQueryConfigFormHelper {
        List<Map<String, Object>> getOperationsConfigContext(String queryFormId,
                List<?> permissionItemsList);
    }

    /**
     * Seam for checking whether rows matching the filters exist.
     */
    interface IQueryServiceHelper {
        boolean exists(String entityName, QFilter[] qFilters);
    }

    /**
     * Seam for page validation; returns messages, empty when the page is valid.
     */
    interface IQueryDynSourceValid {
        List<String> pageInfoChecker(IDataModel dataModel, IPageCache pageCache);
    }

    /**
     * Seam for resolving a select field to its property and for building field trees.
     */
    interface IQueryEntityParseHelper {
        IDataEntityProperty getFieldProperty(QuerySelectField querySelectField,
                                             DataEntityPropertyCollection properties, QueryEntity rootEntity);

        TreeNode buildBillTreeNodes(QueryEntityTreeBuildParameter parameter, boolean isShowId,
                String val);
    }

    /**
     * Seam for reading metadata of a given category by id.
     */
    interface IMetadataDao {
        AbstractMetadata readMeta(String id, MetaCategory category);
    }

    /**
     * Seam for listing an app's function packets.
     */
    interface IBizAppServiceHelp {
        List<AppFunctionPacketElement> getAllAppFunctionPacketsByAppID(String appID);
    }

    /**
     * 获取关系实体对应字段
     *
     * @return
     */
    private List<QueryEntityTreeNode> getQueryEntityConditionRelation() {
        // Builds the relation tree for the field pickers, or returns null without a main entity:
        // the main entity comes first, then every relation with a parent alias attaches its child
        // under the parent node. For example o→c, o→d and c→e give [o with c and d, c with e].
        DynamicObjectCollection dynColl = getModel().getEntryEntity(QUERY_RELATION_ENTRY);
        // 主要实体
        QueryEntityTreeNode mainEntityNode = new QueryEntityTreeNode();
        DynamicObject mainEntity = (DynamicObject) this.getModel().getValue(MAIN_ENTITY_NAME);
        if (mainEntity == null) {
            return null;
        }
        mainEntityNode.setEntityAlias(getModel().getValue(MAIN_ENTITY_ALIAS).toString());
        mainEntityNode.setEntityNumber(mainEntity.getString(NUMBER));

        List<QueryEntityTreeNode> list = new ArrayList<>();
        list.add(mainEntityNode);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(QUERY_ENTITY_ENTRY);
        for (DynamicObject dynObj : dynColl) {

            // Relation rows without a parent alias are ignored.
            if (dynObj.getString(PARENT_ENTITY_ALIAS) == null) {
                continue;
            }
            QueryEntityTreeNode parentNode = new QueryEntityTreeNode();
            parentNode.setEntityAlias(dynObj.getString(PARENT_ENTITY_ALIAS));
            parentNode.setEntityNumber(
                    getEntityNumberByAlias(entryEntity, dynObj.getString(PARENT_ENTITY_ALIAS)));
            // A parent alias seen for the first time adds a new top-level node; a known alias adds
            // the child under the existing node.
            if (!isContainEntityTreeNode(list, parentNode)) {
                addChildQueryEntityToParentQuery(dynObj, parentNode);
                list.add(parentNode);
            } else {
                for (QueryEntityTreeNode entityTreeNode : list) {
                    if (entityTreeNode.getEntityAlias().equals(parentNode.getEntityAlias())) {
                        addChildQueryEntityToParentQuery(dynObj, entityTreeNode);
                    }
                }
            }
        }
        return list;
    }

    private void addChildQueryEntityToParentQuery(DynamicObject dynObj,
            QueryEntityTreeNode parentNode) {
        QueryEntityTreeNode childNode;
        childNode = new QueryEntityTreeNode();
        childNode.setEntityAlias(dynObj.getString(CHILD_ENTITY_ALIAS));
        childNode.setEntityNumber(getEntityNumberByAlias(dynObj.getString(CHILD_ENTITY_ALIAS)));
        childNode.setParent(parentNode);
        if (parentNode.getChildList() == null) {
            List<QueryEntityTreeNode> childList = new ArrayList<>();
            parentNode.setChildList(childList);
        }
        parentNode.getChildList().add(childNode);
    }

    private boolean isContainEntityTreeNode(List<QueryEntityTreeNode> entityNodeList,
            QueryEntityTreeNode currentNode) {
        boolean isContain = false;
        for (QueryEntityTreeNode childNode : entityNodeList) {
            if (currentNode.getEntityAlias().equals(childNode.getEntityAlias())) {
                isContain = true;
                break;
            }
        }
        return isContain;
    }

    // 将查询数据源返回报表设计界面
    private void returnDataToReportPage() {
        // Hands the data source back to the report designer: the saved id and name are wrapped in
        // a serialized QueryDataSource under "value", the name is also sent as "alias", and the
        // view closes.
        Map<String, Object> para = new HashMap<>();
        para.put(ITEM_ID, this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
        para.put(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
        para.put(PROPERTY_NAME,
                this.getView().getFormShowParameter().getCustomParams().get(PROPERTY_NAME));

        QueryDataSource queryDataSource = new QueryDataSource();
        queryDataSource.setDataSourceId((String) this.getModel().getValue("id"));
        queryDataSource.setDataSourceName(this.getModel().getValue("name").toString());
        para.put(VALUE, serializeQueryDataSource(queryDataSource));
        para.put("alias", this.getModel().getValue("name").toString());
        this.getView().returnDataToParent(para);
        this.getView().close();
    }

    /**
     * 序列化查询数据源成map。
     *
     * @param queryDataSource 查询数据源对象。
     * @return 序列化后的map
     */
    private Map<String, Object> serializeQueryDataSource(QueryDataSource queryDataSource) {

        // Serializes with the ORM type of QueryDataSource; deSerializeQueryDataSource reverses it
        // in afterCreateNewData.
        List<IDataEntityType> dataEntityTypes = getDataEntityType();
        DcJsonSerializer dcJsonSerializer = new DcJsonSerializer(dataEntityTypes);
        return dcJsonSerializer.serializeToMap(queryDataSource, null);
    }

    /**
     * 获取查询数据源序列化所需的实体类型
     *
     * @return
     */
    private List<IDataEntityType> getDataEntityType() {
        List<IDataEntityType> dataEntityTypes = new ArrayList<>();
        dataEntityTypes.add(OrmUtils.getDataEntityType(QueryDataSource.class));
        return dataEntityTypes;
    }

    /**
     * 从json字符串反序列化查询数据源。
     *
     * @return 查询数据源对象
     */
    private QueryDataSource deSerializeQueryDataSource(String jsonString) {

        // Uses the same type list as serialization.
        List<IDataEntityType> dataEntityTypes = getDataEntityType();
        DcJsonSerializer dcJsonSerializer = new DcJsonSerializer(dataEntityTypes);
        return (QueryDataSource) dcJsonSerializer.deserializeFromString(jsonString, null);
    }
    
	private void lockAllElements(boolean lock) {
		// With lock true it hides the save, permission and operation buttons, disables the header
		// fields and all seven grids, and hides the grid toolbars; with false it undoes all of
		// that.
		this.getView().setVisible(!lock, new String[] { BAR_SAVE, BAR_PERMSET, BAR_OPERATIONS_SET });
		this.getView().setEnable(!lock, new String[] { NUMBER, "name", MAIN_ENTITY_NAME, MAIN_ENTITY_ALIAS,
				EDIT_ENTITY_ALIAS_NAME, PARENT_ID, DEV_TYPE, INHERIT_PATH, MASTER_ID, "id", GROUP, ENABLE_IMPORT });
		this.getView().setEnable(!lock,
		        new String[] {QUERY_QUERYPLUGIN_ENTRY, QUERY_ENTITY_ENTRY, QUERY_RELATION_ENTRY, QUERY_RELATION_CONDITION_ENTRY,
				QUERY_CONDITION_ENTRY, QUERY_SELECT_FIELDS_ENTRY, QUERY_SORT_FIELDS_ENTRY});
		this.getView().setVisible(!lock, new String[] {"advcontoolbarentity",
		        "advcontoolbarrelation","advcontoolbarrelationdata",
		        "advcontoolbarcondition", "advcontoolbarselectfield",
		        "advcontoolbarplugin", "advcontoolbarsortfield"});
	}

	private void lockNotCurrentIsvElements(String id) {
		// Disables the header fields, then, for each metadata in the inherit path, disables the
		// rows of the entity, relation and select-field grids that it also contains; rows added at
		// this level stay editable.
		this.getView().setEnable(false, new String[] { NUMBER, "name", MAIN_ENTITY_NAME, MAIN_ENTITY_ALIAS,
				EDIT_ENTITY_ALIAS_NAME, PARENT_ID, DEV_TYPE, INHERIT_PATH, MASTER_ID, "id", GROUP, ENABLE_IMPORT });
		List<EntityMetadata> entityMetadataList = getInheritMetaList(id);
		for (EntityMetadata metadata : entityMetadataList) {
			QueryEntity queryEntity = (QueryEntity) metadata.getRootEntity();
			// 锁定已存在的上一级配置信息
			DynamicObjectCollection rowData = this.getModel().getEntryEntity(QUERY_ENTITY_ENTRY);
			int size = rowData.size();
			for (int i = 0; i < size; i++) {
				DynamicObject dyObj = (DynamicObject) (rowData.get(i));
				boolean isParentEntityAlias = isParentEntityAlias(queryEntity, dyObj);
				if (isParentEntityAlias) {
					// Only the alias cell is disabled for inherited entities, matched by alias.
					this.getView().setEnable(false, i, new String[] { COLUMN_ENTITY_ALIAS });
				}
			}

			rowData = this.getModel().getEntryEntity(QUERY_RELATION_ENTRY);
			int size1 = rowData.size();
			for (int i = 0; i < size1; i++) {
				DynamicObject dyObj = (DynamicObject) (rowData.get(i));
				boolean isParentJoinRela = isParentJoinRelation(queryEntity, dyObj);
				if (isParentJoinRela) {
					// Inherited relations are matched by their stored relation id.
					this.getView().setEnable(false, i, new String[] { QUERYSOURCE_JOIN_RELATION_ID,
							PARENT_ENTITY_ALIAS, COMBINATION_TYPE, CHILD_ENTITY_ALIAS });
				}
			}
			rowData = this.getModel().getEntryEntity(QUERY_SELECT_FIELDS_ENTRY);
			int size2 = rowData.size();
			for (int i = 0; i < size2; i++) {
				DynamicObject dyObj = (DynamicObject) (rowData.get(i));
				boolean isParentSelectField = isParentSelectField(queryEntity, dyObj);
				if (isParentSelectField) {
					// Inherited select fields are matched by their stored field id.
					this.getView().setEnable(false, i,
							new String[] { QUERY_SELECT_FIELDS_ENTRY_ID,
							        SELECT_FIELD_ENTITY_NAME, SELECT_FIELD_ALIAS,
							        SELECTFIELDENTITYNUMBER, SELECT_FIELD_ALIAS, SELECT_FIELD_DISPLAY_NAME});
				}
			}
		}
	}

	private boolean isParentSelectField(QueryEntity queryEntity, DynamicObject dyObj) {
		// A null row counts as not inherited; otherwise the field ids are compared.
		if (dyObj == null) {
			return false;
		}
		List<QuerySelectField> querySelectFieldList = queryEntity.getSelectFields();
		boolean isParentSelectField = false;
		for (QuerySelectField selectField : querySelectFieldList) {
			if (selectField.getId().equals(dyObj.getString(QUERY_SELECT_FIELDS_ENTRY_ID))) {
				isParentSelectField = true;
				break;
			}
		}
		return isParentSelectField;
	}

	private boolean isParentJoinRelation(QueryEntity queryEntity, DynamicObject dyObj) {
		// A null row counts as not inherited; otherwise the stored relation id is compared with
		// each relation id.
		if (dyObj == null) {
			return false;
		}
		List<QuerySourceJoinRelation> joinRelaList = queryEntity.getJoinRelations();
		boolean isParentJoinRela = false;
		for (QuerySourceJoinRelation joinRela : joinRelaList) {
			if (joinRela.getId().equals(dyObj.getString(QUERYSOURCE_JOIN_RELATION_ID))) {
				isParentJoinRela = true;
				break;
			}
		}
		return isParentJoinRela;
	}

	private boolean isParentEntityAlias(QueryEntity queryEntity, DynamicObject dyObj) {
		// A null row counts as not inherited; otherwise the row alias is compared with each join
		// entity alias.
		if (dyObj == null) {
			return false;
		}
		List<JoinEntity> joinEntityList = queryEntity.getJoinEntitys();
		boolean isParentEntityAlias = false;
		for (JoinEntity joinEntity : joinEntityList) {
			if (joinEntity.getAlias().equals(dyObj.getString(COLUMN_ENTITY_ALIAS))) {
				isParentEntityAlias = true;
				break;
			}
		}
		return isParentEntityAlias;
	}

	private void lockNotCurrentIsvQueryConditionElements() {
		// Applies only when a parent id is set: a condition row whose stored id appears in any
		// ancestor's join relations gets its path and display cells disabled.
		if (!StringUtils.isEmpty(this.getModel().getValue(PARENT_ID).toString())) {
			String queryEntityId = (String) this.getModel().getValue("id");
			List<EntityMetadata> inheritMetaList = getInheritMetaList(queryEntityId);
			DynamicObjectCollection dynObjColl = this.getModel().getEntryEntity(QUERY_RELATION_CONDITION_ENTRY);
			int size = dynObjColl.size();
			for (int i = 0; i < size; i++) {
				String qsConditionRowId = ((DynamicObject) dynObjColl.get(i)).getString(QS_CONDITION_ROW_ID);
				// Rows without a stored id were added at this level and stay editable.
				if (!StringUtils.isEmpty(qsConditionRowId)) {
					for (EntityMetadata metadata : inheritMetaList) {
						QueryEntity queryEntity = (QueryEntity) metadata.getRootEntity();
						boolean isParentCondition = isParentConditionRow(queryEntity, qsConditionRowId);
						if (isParentCondition) {
							this.getView().setEnable(false, i, new String[] { QS_CONDITION_ROW_ID,
									RELATION_PARENT_ENTITY_PROP, RELATION_PARENT_ENTITY_PROPDISNAME,
                                    RELATION_CHILD_ENTITY_PROPDISNAME, RELATION_CHILD_ENTITY_PROP});
						}
					}
				}
			}
		}
	}

	private boolean isParentConditionRow(QueryEntity queryEntity, String qsConditionRowId) {
		// Searches every condition row of every relation; the inner break ends only one relation's
		// scan, and the result stays true once found.
		List<QuerySourceJoinRelation> joinRelaList = queryEntity.getJoinRelations();
		boolean isParentCondition = false;
		for (QuerySourceJoinRelation joinRela : joinRelaList) {
			List<QSConditionRow> qsConditionList = joinRela.getCondition();
			for (QSConditionRow qSConditionRow : qsConditionList) {
				if (qSConditionRow.getId().equals(qsConditionRowId)) {
					isParentCondition = true;
					break;
				}
			}
		}
		return isParentCondition;
	}

	private List<EntityMetadata> getInheritMetaList(String queryEntityId) {
		// Reads one entity metadata per id in the inherit path, in path order.
		String[] inheritIdArray = getInheritIdArray(queryEntityId);
		List<EntityMetadata> inheritMeataList = new ArrayList<>(10);
		for (int j = 0; j < inheritIdArray.length; j++) {
			// 根据每级id获取基础实体元数据
			EntityMetadata metadata = (EntityMetadata) iMetadataDao.readMeta(inheritIdArray[j], MetaCategory.Entity);
			inheritMeataList.add(metadata);
		}
		return inheritMeataList;
	}

	private String[] getInheritIdArray(String queryEntityId) {
		// Splits the inherit path of the first design row on commas; when no row exists the result
		// is null.
		String sql = "select finheritpath from t_meta_formdesign where FID = ?";
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":FID", java.sql.Types.VARCHAR, queryEntityId);
		ResultSetHandler<Object> callBackHanlder = rs -> {
			String[] inheritIdArray = null;
			try {
				if (rs.next()) {
					String inheritPathStr = rs.getString(1);
					inheritIdArray = inheritPathStr.split(",");
				}
				return inheritIdArray;
			} catch (SQLException e) {
				throw new KDException(e, BosErrorCode.sQL, String.format("Error:%s", e.getMessage()));
			}
		};
		// SQL errors surface as KDExceptions with the SQL error code.
		return (String[]) DB.query(DBRoute.meta, sql, params, callBackHanlder);
	}


}
