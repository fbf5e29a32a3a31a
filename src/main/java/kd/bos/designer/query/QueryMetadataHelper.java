/*
 * Builds and saves query list metadata from the designer's data model. saveQueryMetadata validates
 * the model, picks or creates the target app, and creates or reloads the form metadata. It then
 * fills a QueryEntity from the model's entry rows and the plug-in's page cache, wraps it in entity
 * metadata, and writes both inside one transaction scope before linking the form to its business
 * unit. assembleQueryEntity hands off to helpers for joins, where conditions, select, sort and
 * plug-in fields, permissions and operations. Several helpers read JSON page cache entries that
 * the plug-in must have stored beforehand; when one is absent, defaults are used or that part is
 * skipped.
 */
package kd.bos.designer.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.dao.FormTemplateFactory;
import kd.bos.designer.dao.IFormTemplate;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QSConditionRow;
import kd.bos.entity.mulentities.QueryPlugInField;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.mulentities.QuerySortField;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.entity.mulentities.expr.QSIdentifierExpr;
import kd.bos.entity.mulentities.expr.QSPropExpr;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.operate.OperationTypes;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IPageCache;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.BusinessControl;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.entity.ReportQueryEntity;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.ToolbarAp;
import kd.bos.metadata.perm.PermissionControl;
import kd.bos.metadata.perm.PermissionDimension;
import kd.bos.metadata.perm.PermissionItem;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DevportalCommonUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * Holds no instance fields, only constants and a static logger, so a single instance keeps no
 * state between saves; createBarItems and assembleOperationLang are static and can be called
 * without it.
 */
@SdkPublic
public class QueryMetadataHelper {

    /**
     * Serves both as one of the kept inner operation types and as the key and operation key of the
     * export toolbar button built in createBarItems.
     */
    private static final String EXPORTLISTBYSELECTFIELDS = "exportlistbyselectfields";

    /**
     * Separator inside an "alias.field" path; getSubEntityPropertyString cuts at its first
     * occurrence, and assembleWhereCondition splits on it as a regex-escaped dot.
     */
    public static final String ENTITY_SPLIST_PLAG = ".";

    /**
     * Compared case-insensitively with the current ISV id; when it matches, rows whose isv is null
     * or a single space also count as belonging to the current ISV.
     */
    public static final String ISV_KINGDEE = "kingdee";

    private static final String MODIFY = "modify";
    private static final String DELETE = "delete";
    private static final String SUBMIT = "submit";
    private static final String AUDIT = "audit";
    private static final String UN_AUDIT = "unaudit";
    private static final String REFRESH = "refresh";
    private static final String UN_SUBMIT = "unsubmit";
    private static final String DISABLE = "disable";
    private static final String ENABLE = "enable";
    private static final String EXPORT_LIST = "exportlist";
    private static final String IMPORT_DATA = "importdata";
    private static final String PRINT_PREVIEW = "printpreview";
    private static final String PRINT_SETTING = "printsetting";
    private static final String CLOSE ="close";
    /**
     * Whitelist of operation types kept when operations come from the main entity's edit params
     * rather than from the page cache; an operation of any other type is dropped together with its
     * permission item.
     */
    private static final String[] INNER_OPERATION_KEYS = {"new", "copy", MODIFY, DELETE,  SUBMIT, AUDIT, UN_AUDIT, REFRESH, UN_SUBMIT,
            DISABLE, ENABLE, EXPORT_LIST, IMPORT_DATA, PRINT_PREVIEW, PRINT_SETTING, CLOSE, "save", "submitandnew",
            EXPORTLISTBYSELECTFIELDS, "view", "first", "previous", "next", "last"};
    /**
     * Model field holding the main entity as a DynamicObject; its "number" property is the entity
     * key used throughout.
     */
    private static final String MAIN_ENTITY_NAME = "mainentityname";

    private static final String NUMBER = "number";

    private static final String PARENT_ID = "parentid";

    /**
     * dstype value that selects ReportQueryEntity and the report list model type instead of the
     * plain query list.
     */
    private static final String REPORT_LIST = "ReportList";

    private static final String DS_TYPE = "dstype";

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    private static final String MAIN_ENTITY_ALIAS = "mainentityalias";


    /**
     * Key of the operations list both in the edit param maps read from the main entity and in the
     * map handed to MetadataSerializer.
     */
    private static final String OPERATIONS  = "Operations";
    private static final String ANONYMOUS_USER_CONTROL  = "AnonymousUserControl";
    private static final String CONTROL_FUNCTION  = "ControlFunction";
    private static final String FORBID_DATA_PERM  = "ForbidDataPerm";

    /**
     * Entry column holding a select field's alias; it feeds both the QuerySelectField alias and
     * the comma-joined include field lists.
     */
    private static final String SELECT_FIELD_ALIAS  = "selectfieldalias";

    private static final String ZH_CN = "zh_CN";

    private static Log log = LogFactory.getLog(QueryMetadataHelper.class);

    /**
     * 通过isv判断是否已存在可用的应用（"1" 存在，"0" 不存在）
     */
    private static String getParallelInheritCountByIsv(String appId, String formNumber, String parentId,
                                                       String type) {

        // Returns "1" when at least one row of formNumber matches both filters, otherwise "0". The
        // first filter chains the parent-field match, the id match and the type match in that
        // order; the second restricts rows to the current ISV. Example: with appId A and type "2",
        // an app row of type 2 whose parent field is A, owned by the current ISV, makes the result
        // "1".
        String currentIsv = ISVService.getISVInfo().getId();
        QFilter qParentFilter = new QFilter(parentId, "=", appId);
        qParentFilter.or("id", "=", appId);
        qParentFilter.and("type", "=", type);
        QFilter qIsv = new QFilter("isv", "=", currentIsv);
        // Widens the ISV filter with an or-branch, so legacy rows saved without an isv are treated
        // as owned by this ISV.
        if (QueryMetadataHelper.ISV_KINGDEE.equalsIgnoreCase(currentIsv)) {
            QFilter qIsvNull = new QFilter("isv", "is null", Boolean.TRUE);
            qIsvNull = qIsvNull.or("isv", "=", " ");
            qIsv = qIsv.or(qIsvNull);
        }
        // Both filters are passed together, so a row must satisfy each of them.
        QFilter[] filters = new QFilter[] { qParentFilter, qIsv };
        String countNmuber = "0";
        // Only existence is checked, not a count; the caller compares the string result with "0".
        if (QueryServiceHelper.exists(formNumber, filters)) {
            countNmuber = "1";
        }
        return countNmuber;
    }

    /**
     * 校验基本信息
     *
     * @param dataModel 动态模型
     */
    private void validate(IDataModel dataModel) {
        // Each check calls toString on the model value, so every checked field must be non-null; a
        // blank value throws a KDException carrying a localized message.
        if (StringUtils.isBlank(dataModel.getValue(NUMBER).toString())) {
            throw new KDException(BosErrorCode.bOS,
                    String.format("Error:%s",
                            ResManager.loadKDString("编码不能为空。", "QueryMetadataHelper_17", BOS_DESIGNER_PLUGIN)));
        }
        if (StringUtils.isBlank(dataModel.getValue("name").toString())) {
            throw new KDException(BosErrorCode.bOS,
                    String.format("Error:%s",
                            ResManager.loadKDString("名称不能为空。", "QueryMetadataHelper_18", BOS_DESIGNER_PLUGIN)));
        }
        // Checks the "_id" form of the main entity field, i.e. its reference id, rather than the
        // loaded entity object.
        if (StringUtils.isBlank(dataModel.getValue("mainentityname_id").toString())) {
            throw new KDException(BosErrorCode.bOS,
                    String.format("Error:%s",
                            ResManager.loadKDString("主实体不能为空。", "QueryMetadataHelper_19", BOS_DESIGNER_PLUGIN)));
        }
        if (StringUtils.isBlank(dataModel.getValue(MAIN_ENTITY_ALIAS).toString())) {
            throw new KDException(BosErrorCode.bOS,
                    String.format("Error:%s",
                            ResManager.loadKDString("主实体别名不能为空。", "QueryMetadataHelper_20", BOS_DESIGNER_PLUGIN)));
        }
        // The edit entity alias is required as well; assembleQueryEntity later stores it on the
        // query entity unchanged.
        if (StringUtils.isBlank(dataModel.getValue("editentityaliasname").toString())) {
            throw new KDException(BosErrorCode.bOS,
                    String.format("Error:%s",
                            ResManager.loadKDString("请填写实体别名。", "QueryMetadataHelper_21", BOS_DESIGNER_PLUGIN)));
        }
    }

    /**
     * 保存查询元数据
     *
     * @param plugIn   查询插件
     * @param dataModel 模板
     * @return 表单Id
     */
    public String saveQueryMetadata(QueryDynSourcePlugIn plugIn, IDataModel dataModel) {
        //校验基本信息
        validate(dataModel);
        // KDException and OrmException are rethrown unchanged; any other exception is wrapped in a
        // KDException that carries its message, so callers only see these two types.
        try {
            // Every metadata write and the unit relation delete and save below run inside this
            // TXHandle scope, which try-with-resources closes on return or exception.
            try (TXHandle h = TX.required()) {
                String currentAppId = getCurrentAppId(dataModel);
                String currentIsv =ISVService.getISVInfo().getId();

                // isv判断是否需要继承
                DynamicObject mainEntity = (DynamicObject) dataModel.getValue(MAIN_ENTITY_NAME);
                // Resolves the main entity's id from its number, then reads that id's Form
                // metadata only to compare its ISV with the current one.
                String mainEntityId = MetadataDao.getIdByNumber(mainEntity.getString(NUMBER), MetaCategory.Entity);
                AbstractMetadata formMetadata = MetadataDao.readMeta(mainEntityId, MetaCategory.Form);
                // When the main entity's form belongs to another ISV, the query must go into an
                // app owned by the current ISV. If no app of type "2" related to the current app
                // exists for that ISV, an extension app is created with a fresh id, and that id
                // replaces currentAppId for everything that follows.
                if (!formMetadata.getIsv().equals(currentIsv)) {
                    String countNumber = QueryMetadataHelper.getParallelInheritCountByIsv(currentAppId, "bos_devportal_bizapp", PARENT_ID, "2");
                    if ("0".equals(countNumber)) {
                        String extAppId = DBServiceHelper.genStringId();
                        BizAppServiceHelp.createExtAppMetadata(currentAppId, extAppId);
                        currentAppId = extAppId;
                    }
                }
                // Read from the plug-in's own view model; it is empty until the query has been
                // saved once, and it chooses between the create branch and the update branch
                // below.
                String id = (String) plugIn.getView().getModel().getValue("id");
                EntityMetadata entityMeta = null;
                QueryEntity queryEntity;
                // Report list data sources get a ReportQueryEntity; every other dstype value gets
                // a plain QueryEntity.
                if (REPORT_LIST.equals(dataModel.getValue(DS_TYPE))) {
                    queryEntity = new ReportQueryEntity();
                } else {
                    queryEntity = new QueryEntity();
                }
                // The template is always built for QueryListModel; only the modelType later set on
                // new form metadata and passed to MetadataWriter switches to ReportQueryListModel
                // for report lists.
                String modelType = "QueryListModel";
                IFormTemplate template = FormTemplateFactory.createTemplate(modelType);
                if (REPORT_LIST.equals(dataModel.getValue(DS_TYPE))) {
                    modelType = "ReportQueryListModel";
                }
                FormMetadata formMeta;
                String newId;
                // Create branch: the form metadata comes from the template, gets a newly generated
                // id, inherits master, parent, path and dev type from the model, and uses the same
                // id as its entity id.
                if (StringUtils.isEmpty(id)) {
                    formMeta = template.getFormMetadata();
                    // The id is generated under the model type name chosen by dstype, matching the
                    // modelType value computed just above.
                    newId = DB.genStringId(REPORT_LIST.equals(dataModel.getValue(DS_TYPE)) ? "ReportQueryListModel" : "QueryListModel");
                    formMeta.setId(newId);
                    formMeta.setMasterId(dataModel.getValue("masterid").toString());
                    formMeta.setParentId(dataModel.getValue(PARENT_ID).toString());
                    formMeta.setInheritPath(dataModel.getValue("inheritpath").toString());
                    formMeta.setDevType(dataModel.getValue("devtype").toString());
                    formMeta.setIsv(currentIsv);
                    formMeta.setBizappId(currentAppId);
                    formMeta.setEntityId(formMeta.getId());
                    formMeta.setModelType(modelType);
                    //基于模板的底座自带功能菜单
                    Object toolbarApObj = formMeta.getItem("_toolbar_");
                    if (toolbarApObj != null) {
                        ToolbarAp toolbarAp = (ToolbarAp) toolbarApObj;
                        if (toolbarAp.getItems().isEmpty()) {
                            List<BarItemAp> createBarItems = createBarItems("_toolbar_");
                            for (BarItemAp barItemAp : createBarItems) {
                                formMeta.getItems().add(barItemAp);
                            }
                        } else {
                            // 继承时清空工具栏按钮
                            if (StringUtils.isNotEmpty(formMeta.getParentId())) {
                                toolbarAp.getItems().clear();
                            }
                        }
                    }
                } else {
                    // Update branch: reuses the saved id and reloads its form metadata, so the
                    // model values set below overwrite the stored ones.
                    newId = id;
                    formMeta = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
                    // 有父级时读取父级的实体元数据，否则读取自身的，沿用其主键
                    EntityMetadata abstractMetadata = (EntityMetadata) MetadataDao.readMeta(
                            !"".equals(dataModel.getValue(PARENT_ID)) ? dataModel.getValue(PARENT_ID).toString() : id,
                            MetaCategory.Entity);

                    // When no entity metadata is found, the pk id stays unset on the new query
                    // entity.
                    if (abstractMetadata != null) {
                        queryEntity.setPkId(abstractMetadata.getRootEntity().getPkId());
                    }
                }
                // The model's number becomes the form key and its OrmLocaleValue name becomes the
                // form name; assembleEntityMetadata applies the same two values to the entity
                // metadata.
                String key = dataModel.getValue(NUMBER).toString();
                formMeta.setKey(key);
                OrmLocaleValue name = (OrmLocaleValue) dataModel.getValue("name");
                formMeta.setName(LocaleString.fromMap(name));

                // Must run before assembleEntityMetadata, which inserts this now-filled
                // queryEntity into the template's entity metadata.
                assembleQueryEntity(plugIn, dataModel, queryEntity);
                // Passing the form id makes the entity metadata share the form's id, and
                // currentAppId may already be the extension app created above.
                entityMeta = assembleEntityMetadata(formMeta.getId(), template.getEntityMetadata(), queryEntity, dataModel, currentAppId);
                entityMeta.setMasterId(dataModel.getValue("masterid").toString());
                entityMeta.setParentId(dataModel.getValue(PARENT_ID).toString());
                entityMeta.setInheritPath(dataModel.getValue("inheritpath").toString());
                entityMeta.setDevType(dataModel.getValue("devtype").toString());
                // One generated env region is set on both the form and the entity metadata, so the
                // two stay aligned.
                String envRegion = DevportalCommonUtil.genEnvRegion();

                // 适配元数据弹性域
                formMeta.setEnvRegion(envRegion);
                entityMeta.setEnvRegion(envRegion);

                // Binds only after the entity metadata has all its fields, so the form refers to
                // the finished entity.
                formMeta.bindEntityMetadata(entityMeta);
                BusinessControl businessControl = new BusinessControl();
                // The value is cast to Boolean, so the enableimport field must hold a Boolean; the
                // business control is attached after assembly and is saved with the entity.
                Boolean enableImport = (Boolean) dataModel.getValue("enableimport");
                businessControl.setEnableImport(enableImport);
                queryEntity.setBusinessControl(businessControl);

                MetadataWriter writer = new MetadataWriter(modelType);
                // Entity and form metadata are written in a single save call, entity first; the
                // result map reports success and, on failure, a message.
                Map<String, Object> saveResult = writer.save(new AbstractMetadata[]{entityMeta, formMeta});
                // The success flag is unboxed, so the result map must contain it.
                boolean isSuccess = (Boolean) saveResult.get("success");
                if (isSuccess) {
                    // On success the form-to-unit relation is rebuilt: existing rows for this form
                    // id are deleted, then one row with the app, the group and the form id is
                    // saved. Deleting first keeps one relation per form even on repeated saves.
                    DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
                    dObject.set("bizapp", currentAppId);
                    dObject.set("bizunit", dataModel.getValue("group"));
                    dObject.set("form", newId);
                    // 先删掉已关联的记录
                    DeleteServiceHelper.delete("bos_devportal_unitrelform", new QFilter[]{new QFilter("form", "=", newId)});
                    SaveServiceHelper.save(new DynamicObject[]{dObject});
                    // Writing the id back makes the next save of the same view take the update
                    // branch instead of creating another query.
                    plugIn.getView().getModel().setValue("id", newId);
                } else {
                    // A failed save raises the writer's message; because this runs inside the
                    // transaction scope, nothing after the failed write is saved.
                    throw new KDException(BosErrorCode.bOS, String.format("Error:%s", saveResult.get("message")));
                }
                // Returns the form id, which equals the entity id for newly created queries.
                return newId;
            }
        } catch (KDException | OrmException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.bOS, String.format("Error:%s.", e.getMessage()));
        }

    }


    /**
     * 组装实体数据
     *
     * @param formMetaId    表单元数据ID
     * @param entityMeta    实体元数据
     * @param queryEntity   查询实体元数据
     * @param dataModel 模板
     * @param currentAppId  当前应用ID
     * @return 实体元数据
     */
    private EntityMetadata assembleEntityMetadata(String formMetaId, EntityMetadata entityMeta, QueryEntity queryEntity,
                                                  IDataModel dataModel, String currentAppId) {
        // Empties the template's item list so that queryEntity is its only item; getRootEntity is
        // then used to set the key and the database route.
        if (!entityMeta.getItems().isEmpty()) {
            entityMeta.getItems().clear();
        }
        entityMeta.getItems().add(queryEntity);
        // The entity shares the form's id, key and name, keeping both metadata objects consistent
        // for the single save call.
        entityMeta.setId(formMetaId);
        String key = dataModel.getValue(NUMBER).toString();
        entityMeta.setKey(key);
        OrmLocaleValue name = (OrmLocaleValue) dataModel.getValue("name");
        entityMeta.setName(LocaleString.fromMap(name));
        entityMeta.getRootEntity().setKey(key);
        entityMeta.setBizappId(currentAppId);
        // Loads the app record for its dbroute, which becomes the root entity's route. A missing
        // app record raises a KDException; this can be the extension app created during the save.
        DynamicObject bizAppDynObj = BusinessDataServiceHelper.loadSingle(currentAppId, "bos_devportal_bizapp", "industry,dbroute");
        if (bizAppDynObj != null) {
            String dbRoute = bizAppDynObj.getString("dbroute");
            entityMeta.getRootEntity().setdbRoute(dbRoute);
            return entityMeta;
        } else {
            throw new KDException(BosErrorCode.bOS,
                    String.format("Error:%s",
                            ResManager.loadKDString("bizappid为空。", "QueryMetadataHelper_0", BOS_DESIGNER_PLUGIN)));
        }

    }


    /**
     * 组装动态模型到查询实体元数据
     *
     * @param plugIn    查询插件
     * @param dataModel     动态模型
     * @param queryEntity   查询实体元数据
     * @return 查询实体
     */
    private QueryEntity assembleQueryEntity(QueryDynSourcePlugIn plugIn, IDataModel dataModel, QueryEntity queryEntity) {

        // The main entity's number becomes the query entity name; the same number is passed on to
        // the where, operation and include field helpers.
        DynamicObject mainEntityDynObj = (DynamicObject) dataModel.getValue(MAIN_ENTITY_NAME);
        String mainEntityName = mainEntityDynObj.getString(NUMBER);
        queryEntity.setEntityName(mainEntityName);

        String mainEntityAlias = (String) dataModel.getValue(MAIN_ENTITY_ALIAS);
        // Include field names are the comma-joined aliases of the select rows whose entity number
        // equals the main entity number.
        queryEntity.setIncludeFieldNames(getQueryFields(dataModel, mainEntityName));
        queryEntity.setEditEntityAliasName((String) dataModel.getValue("editentityaliasname"));
        queryEntity.setEntityAlias(mainEntityAlias);

        // For each relation row, assembleJoinEntity returns null when the row has no child alias
        // or its parent alias is not the main alias; such rows add nothing, so only joins made
        // directly on the main entity are kept.
        DynamicObjectCollection dynColl = dataModel.getEntryEntity("queryrelationenrtry");
        for (DynamicObject dynObj : dynColl) {
            JoinEntity joinEntity = assembleJoinEntity(dynObj, dataModel);
            if (joinEntity == null) {
                continue;
            }

            queryEntity.getJoinEntitys().add(joinEntity);

            // The cache entry is a JSON map keyed "mainAlias:childAlias", each key holding a list
            // of condition maps with id, parentField, conditionField and childField. Example: main
            // alias "a" and child alias "b" read the key "a:b". Without the cache entry the join
            // is added with no relation and no FK property.
            String pageCacheData = plugIn.getPageCache().get("QueryDynSourcePlugInCache");
            if (pageCacheData != null) {
                String childEntityAlias = dynObj.getString("childentityalias");
                @SuppressWarnings("unchecked")
                LinkedHashMap<String, List> queryDataMap = (LinkedHashMap<String, List>) SerializationUtils
                        .fromJsonString(pageCacheData, Map.class);

                @SuppressWarnings("unchecked")
                List<LinkedHashMap<String, String>> queryConditions = queryDataMap
                        .get(mainEntityAlias + ":" + childEntityAlias);

                // Marks the first condition of the list: only that condition sets the join's
                // property and FK property.
                int cunt = 0;

                // One relation per join row, carrying the row's relation id, the child alias as
                // related entity, the main alias as entity and the row's combination type as join
                // type.
                QuerySourceJoinRelation rel = new QuerySourceJoinRelation();
                rel.setId(dynObj.getString("querysourcejoinrelationid"));
                rel.setRelEntityNumber(childEntityAlias);
                rel.setEntityNumber(mainEntityAlias);
                rel.setJoinType(dynObj.getString("combinationtype"));

                if (queryConditions != null) {
                    for (LinkedHashMap<String, String> joinCondMap : queryConditions) {
                        String qSConditionRowId = joinCondMap.get("id");
                        String parentField = joinCondMap.get("parentField");
                        String conditionField = joinCondMap.get("conditionField");
                        String childField = joinCondMap.get("childField");
                        // Example: childField "b.billno" gives the join property "billno", and
                        // parentField "a.fk" is stored as the FK property unchanged.
                        if (cunt == 0) {
                            joinEntity.setProperty(getSubEntityPropertyString(childField));
                            joinEntity.setFKProperty(parentField);
                            cunt++;
                        }

                        // Every condition, including the first, becomes a condition row with
                        // identifier expressions on both sides, and all rows are combined with
                        // "and".
                        QSConditionRow row = new QSConditionRow();
                        row.setId(qSConditionRowId);
                        row.setLeftItem(new QSIdentifierExpr(parentField));
                        row.setCompareOp(conditionField);
                        row.setRightItem(new QSIdentifierExpr(childField));
                        row.setLogicOp("and");
                        rel.addCondition(row);
                    }
                    // The relation is added whenever the key exists in the cache map, even with an
                    // empty condition list; a missing key adds no relation for that join.
                    queryEntity.addQuerySourceJoinRelation(rel);
                }
            }
        }

        // 组装where条件
        assembleWhereCondition(dataModel, queryEntity, mainEntityName);

        // 组装query字段集合
        assembleSelectFields(dataModel, queryEntity);

        // 组装排序字段集合
        assembleSortFields(dataModel, queryEntity);

        // 组装查询插件
        assembleQueryPlugInFields(dataModel, queryEntity);

        // 组装权限设置
        assemblePermissionSetting(plugIn, queryEntity);

        // 组装按钮等权限集合
        assembleOperationsSetting(plugIn, queryEntity, mainEntityName);
        // The same queryEntity instance is returned after all helpers have filled it; the
        // permission helper runs before the operation helper, whose default permission items are
        // appended after any cached ones.
        return queryEntity;
    }

    /**
     * 组装按钮等权限集合
     *
     * @param plugIn         查询插件
     * @param queryEntity    查询实体元数据
     */
    @SuppressWarnings("unchecked")
    private void assembleOperationsSetting(QueryDynSourcePlugIn plugIn, QueryEntity queryEntity,
                                           String mainEntityName) {
        List<Map<String, Object>> entityOperationList;
        IPageCache pageCache = plugIn.getPageCache();
        List<Map<String, Object>> operationListMap;

        // The cached permission items are added by assemblePermissionSetting; only the default
        // items of the kept operations are collected here.
        List<Map<String, String>> curPermList = new ArrayList<>();
        // Resolves the main entity's form id from its number; it is only needed when no cached
        // operation list exists.
        String queryFormId = MetadataDao.getIdByNumber(mainEntityName, MetaCategory.Form);
        // A cached "operations_control_val" JSON list replaces the defaults as it is. In that case
        // curPermList stays empty, so this method adds no permission items and only the cached
        // ones from assemblePermissionSetting remain.
        if (pageCache.get("operations_control_val") != null) {
            operationListMap = (List<Map<String, Object>>) SerializationUtils
                    .fromJsonString(pageCache.get("operations_control_val"), List.class);
        } else {
            // Default path: the first edit param map must exist, since get(0) is called on it.
            // Operations are kept when their OperationType is in INNER_OPERATION_KEYS, and the
            // permission item ids they reference are collected. Example: an "audit" operation
            // pointing at item P keeps P, while an operation with a custom type is dropped
            // together with its item.
            List<Map<String, Object>> editParamList = QueryConfigFormHelper.getEditParamList(queryFormId);
            operationListMap = new ArrayList<>();
            entityOperationList = (List<Map<String, Object>>) editParamList.get(0).get(OPERATIONS);
            List<Map<String, String>> permissionItemsList = (List<Map<String, String>>) editParamList.get(0)
                    .get("PermissionItems");
            if (entityOperationList != null) {
                List<String> innerOperationKeysList = Arrays.asList(INNER_OPERATION_KEYS);
                List<String> innerPermissionKeysList = new ArrayList<>();
                for (Map<String, Object> operation : entityOperationList) {
                    if ((innerOperationKeysList.contains((String) operation.get("OperationType")))) {
                        operationListMap.add(operation);
                        innerPermissionKeysList.add((String) operation.get("PermissionItemId"));
                    }
                }
                if (permissionItemsList != null) {
                    for (Map<String, String> permMap : permissionItemsList) {
                        // Default permission items of the kept operations.
                        if (innerPermissionKeysList.contains((String) permMap.get("ItemId"))) {
                            curPermList.add(permMap);
                        }
                    }
                }
            }
        }

        // Packs the raw maps into a map typed "MainEntity" and deserializes it with the
        // DynamicFormModel serializer, turning them into Operation and PermissionItem objects.
        Map<String, Object> formMeta = new HashMap<>();
        formMeta.put(OPERATIONS, operationListMap);
        formMeta.put("PermissionItems", curPermList);
        formMeta.put("_Type_", "MainEntity");
        String modelType = "DynamicFormModel";
        MetadataSerializer template = new MetadataSerializer(modelType);
        MainEntity mainEntity = (MainEntity) template.deserializeFromMap(formMeta, null);
        // Operations are replaced as a whole, while permission items are appended to the list that
        // assemblePermissionSetting may already have filled.
        queryEntity.getOperations().clear();
        queryEntity.getOperations().addAll(mainEntity.getOperations());
        queryEntity.getPermissionItems().addAll(mainEntity.getPermissionItems());

        // The id is empty for a query that has never been saved, which skips the saved-metadata
        // name source in assembleOperationLang.
        String id = (String) plugIn.getView().getModel().getValue("id");
        QueryMetadataHelper.assembleOperationLang(id, mainEntityName, queryEntity);

    }

    /**
     * 补全按钮的多语
     */
    public static void assembleOperationLang(String id, String mainEntityName, QueryEntity queryEntity) {
        // With no operations there is nothing to name, so none of the three sources are loaded.
        if (queryEntity.getOperations().isEmpty()) {
            return;
        }

        //第一优先，已保存的查询元数据的按钮名称map（key：按钮标识，value：LocaleString）
        Map<String, LocaleString> oldOperationNameMap = new HashMap<>();
        // First source, the names from the saved query. A failed read is only logged, so broken
        // saved metadata just drops this source.
        if (StringUtils.isNotEmpty(id)) {
            try {
                EntityMetadata oldMeta = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
                QueryEntity oldQueryEntity = (QueryEntity) oldMeta.getRootEntity();
                for (Operation operation : oldQueryEntity.getOperations()) {
                    oldOperationNameMap.put(operation.getKey(), operation.getName());
                }
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }

        //第二优先，该关联单据的动态表单的按钮名称map(key：按钮标识，value：LocaleString)
        Map<String, LocaleString> queryFormOperationNameMap = new HashMap<>();
        try {
            // Second source, the names from the main entity's own operations, read through its
            // form id; operations without a name are skipped, and failures are only logged.
            String queryFormId = MetadataDao.getIdByNumber(mainEntityName, MetaCategory.Form);
            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(queryFormId, MetaCategory.Entity);
            List<Operation> entityOperationList = entityMetadata.getRootEntity().getOperations();
            if (null != entityOperationList) {
                for (Operation operation : entityOperationList) {
                    String key = operation.getKey();
                    LocaleString localeString = operation.getName();
                    if (localeString == null) {
                        continue;
                    }
                    queryFormOperationNameMap.put(key, localeString);
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }

        //第三优先，按钮基础定义中定义的名称map(key：按钮标识，value：LocaleString)
        OperationTypes types = OperationTypeCache.loadAll();
        Map<String, LocaleString> defaultNameMap = new HashMap<>(16);
        for (OperationType type : types.getOpTypes()) {
            defaultNameMap.put(type.getId(), type.getName());
        }

        // Every enabled language is filled in below, so each language that has text in any source
        // ends up present in the chosen name.
        IInteService service = ServiceFactory.getService(IInteService.class);
        List<EnabledLang> languages = service.getEnabledLang();
        // The base name is the operation's own name, otherwise the first one found by key in the
        // saved, form and default maps; an operation for which all four are null is left without a
        // name.
        for (Operation operation : queryEntity.getOperations()) {
            String key = operation.getKey();
            LocaleString name = operation.getName();
            name = null == name ? oldOperationNameMap.get(key) : name;
            name = null == name ? queryFormOperationNameMap.get(key) : name;
            name = null == name ? defaultNameMap.get(key) : name;
            if (null == name) {
                continue;
            }
            // Missing text for a language is taken from the saved name, then the form's name, then
            // the default name, stopping at the first found. Example: a name with only zh_CN and
            // en_US enabled gets en_US from the saved name for the same key if it has one. The
            // last step checks the key but reads the default map by the operation's type.
            for (EnabledLang lang : languages) {
                String number = lang.getNumber();
                String tName = (String) name.get(number);
                if (null == tName && oldOperationNameMap.containsKey(key)) {
                    tName = (String) oldOperationNameMap.get(key).get(number);
                }
                if (null == tName && queryFormOperationNameMap.containsKey(key)) {
                    tName = (String) queryFormOperationNameMap.get(key).get(number);
                }
                if (null == tName && defaultNameMap.containsKey(key)) {
                    tName = (String) defaultNameMap.get(operation.getOperationType()).get(number);
                }
                // The value is written even when every source lacks it, so that language key is
                // stored with a null text.
                name.put(number, tName);
            }
        }
    }

    /**
     * 组装权限设置
     *
     * @param plugIn    查询插件
     * @param queryEntity   查询实体元数据
     */
    @SuppressWarnings("unchecked")
    private void assemblePermissionSetting(QueryDynSourcePlugIn plugIn, QueryEntity queryEntity) {
        // Reads three independent page cache entries; each one that is absent leaves its part of
        // the query entity untouched.
        IPageCache pageCache = plugIn.getPageCache();
        // The cached JSON map holds the flags under "value". ForbidDataPerm and
        // AnonymousUserControl go through String.valueOf, so both Boolean true and the string
        // "true" give true, while a missing value becomes "null" and gives false.
        if (pageCache.get("PermissionControl") != null) {
            Map<String, Object> permissionControlMap = (Map<String, Object>) SerializationUtils
                    .fromJsonString(pageCache.get("PermissionControl"), Map.class);
            Map<String, Object> permissionControlValMap = (Map<String, Object>) permissionControlMap.get("value");
            if (permissionControlValMap != null) {
                PermissionControl permissionControl = new PermissionControl();
                permissionControl.setForbidDataPerm(
                        Boolean.parseBoolean(String.valueOf(permissionControlValMap.get(FORBID_DATA_PERM))));
                permissionControl.setAnonymousUserControl(
                        Boolean.parseBoolean(String.valueOf(permissionControlValMap.get(ANONYMOUS_USER_CONTROL))));

                // ControlFunction may arrive as a string or as a Boolean: a string counts as true
                // only when it is exactly "true", otherwise the value is cast to Boolean.
                if (permissionControlValMap.get(CONTROL_FUNCTION) instanceof String) {
                    permissionControl.setControlFunction(
                            "true".equals((String) permissionControlValMap.get(CONTROL_FUNCTION)));
                } else {
                    permissionControl.setControlFunction((Boolean) permissionControlValMap.get(CONTROL_FUNCTION));
                }
                // The id is copied only when present, leaving a new PermissionControl's id as the
                // constructor set it.
                if (permissionControlValMap.get("Id") != null) {
                    permissionControl.setId(permissionControlValMap.get("Id").toString());
                }
                queryEntity.setPermissionControl(permissionControl);
            }
        }

        // The dimension map's string values are copied one by one; its "value" map is assumed to
        // hold strings only.
        if (pageCache.get("PermissionDimension") != null) {
            Map<String, Object> permissionDimensionMap = (Map<String, Object>) SerializationUtils
                    .fromJsonString(pageCache.get("PermissionDimension"), Map.class);
            Map<String, String> permissionDimensionValMap = (Map<String, String>) permissionDimensionMap.get("value");
            if (permissionDimensionValMap != null) {
                PermissionDimension permissionDimension = new PermissionDimension();
                permissionDimension.setDimension(permissionDimensionValMap.get("DimensionControl"));
                permissionDimension.setDataDimension(permissionDimensionValMap.get("DataDimension"));
                permissionDimension.setDataDimensionField(permissionDimensionValMap.get("DataDimensionField"));
                permissionDimension.setDataAssistDimension(permissionDimensionValMap.get("DataAssistDimension"));
                permissionDimension
                        .setDataAssistDimensionField(permissionDimensionValMap.get("DataAssistDimensionField"));
                permissionDimension.setPublishApps(permissionDimensionValMap.get("PublishApps"));
                permissionDimension.setId(permissionDimensionValMap.get("Id"));
                queryEntity.setPermissionDimension(permissionDimension);
                // Only the org dimension also sets the query's main org, using the data dimension
                // field as the org field.
                if ("DIM_ORG".equals(permissionDimensionValMap.get("DimensionControl"))) {
                    queryEntity.setMainOrg(permissionDimensionValMap.get("DataDimensionField"));
                }
            }
        }

        // Cached permission items are appended to the query entity's own list; Index goes through
        // String.valueOf because the JSON value may be a number.
        List<PermissionItem> permissionItemList = queryEntity.getPermissionItems();
        if (plugIn.getPageCache().get("permission_control_val") != null) {
            List<Map<String, String>> curPermList = (List<Map<String, String>>) SerializationUtils
                    .fromJsonString(plugIn.getPageCache().get("permission_control_val"), List.class);
            for (Map<String, String> permMap : curPermList) {
                PermissionItem permissionItem = new PermissionItem();
                permissionItem.setId(permMap.get("Id"));
                permissionItem.setItemId(permMap.get("ItemId"));
                permissionItem.setIndex(String.valueOf(permMap.get("Index")));
                permissionItemList.add(permissionItem);
            }
        }
    }

    /**
     * 组装查询插件
     *
     * @param dataModel     动态模型
     * @param queryEntity   查询实体元数据
     */
    private void assembleQueryPlugInFields(IDataModel dataModel, QueryEntity queryEntity) {
        // Rows with an empty plug-in name are skipped; the built list replaces any earlier plug-in
        // fields rather than adding to them.
        DynamicObjectCollection queryPlugInFieldColl = dataModel.getEntryEntity("querypluginentry");
        List<QueryPlugInField> queryPlugInFieldList = new ArrayList<>();
        for (DynamicObject dynObj : queryPlugInFieldColl) {
            if (!StringUtils.isEmpty(dynObj.getString("pluginname"))) {
                QueryPlugInField queryPlugInField = new QueryPlugInField();
                queryPlugInField.setPluginName(dynObj.getString("pluginname"));
                queryPlugInField.setPluginStatus(dynObj.getString("pluginstatus"));
                queryPlugInFieldList.add(queryPlugInField);
            }
        }
        queryEntity.setQueryPlugInFields(queryPlugInFieldList);

    }

    /**
     * 组装排序字段集合
     *
     * @param dataModel     动态模型
     * @param queryEntity   查询实体元数据
     */
    private void assembleSortFields(IDataModel dataModel, QueryEntity queryEntity) {
        // Rows without an alias are skipped; a null sort type becomes "asc", while an empty string
        // is kept as it is.
        DynamicObjectCollection sortFieldColl = dataModel.getEntryEntity("querysortfieldentry");
        List<QuerySortField> sortFieldList = new ArrayList<>();
        for (DynamicObject dynObj : sortFieldColl) {
            if (!StringUtils.isEmpty(dynObj.getString("sortfieldalias"))) {
                QuerySortField querySortField = new QuerySortField();
                querySortField.setAlias(dynObj.getString("sortfieldalias"));
                querySortField.setDisplayName(dynObj.getString("sortfieldname"));
                querySortField
                        .setSortType(dynObj.getString("sorttype") == null ? "asc" : dynObj.getString("sorttype"));
                sortFieldList.add(querySortField);
            }
        }
        queryEntity.setQuerySortFields(sortFieldList);
    }

    /**
     * 组装query字段集合
     *
     * @param dataModel     动态模型
     * @param queryEntity   查询实体元数据
     */
    private void assembleSelectFields(IDataModel dataModel, QueryEntity queryEntity) {

        DynamicObjectCollection selectFieldColl = dataModel.getEntryEntity("queryselectfieldsentry");
        List<QuerySelectField> selectFieldList = new ArrayList<>();
        // Checks once, on the entry type, whether the display name column is multilingual, so
        // every row is handled the same way.
        DynamicProperty displayNameProp = selectFieldColl.getDynamicObjectType().getProperty("selectfielddisplayname");
        boolean isLocaleDisplayName = displayNameProp instanceof MuliLangTextProp;
        for (DynamicObject dynObj : selectFieldColl) {
            // Rows without an alias are skipped; the rest keep the entry row id so a saved select
            // field keeps its identity between saves.
            if (!StringUtils.isEmpty(dynObj.getString(SELECT_FIELD_ALIAS))) {
                QuerySelectField querySelectField = new QuerySelectField();
                querySelectField.setId(dynObj.getString("queryselectfieldsentryid"));
                querySelectField.setAlias(dynObj.getString(SELECT_FIELD_ALIAS));
                if (isLocaleDisplayName) {
                    querySelectField.setLocaleDisplayName(
                            LocaleString.fromMap(dynObj.getLocaleString("selectfielddisplayname")));
                } else {
                    querySelectField.setDisplayName(dynObj.getString("selectfielddisplayname"));
                }
                selectFieldList.add(querySelectField);
            }
        }

        queryEntity.setSelectFields(selectFieldList);
    }

    /**
     * 组装where条件
     *
     * @param dataModel     动态模型
     * @param queryEntity   查询实体元数据
     * @param mainEntityName    主实体标识
     */
    private void assembleWhereCondition(IDataModel dataModel, QueryEntity queryEntity, String mainEntityName) {
        // Rows with an empty condition field are skipped. The field is split on "."; two parts
        // give entity and property, for example "b.billno" gives ("b", "billno"). One part is
        // paired with the main entity number, for example "billno" gives (mainEntityName,
        // "billno"). With three or more parts only the first part is used, paired with the main
        // entity number.
        DynamicObjectCollection whereConditionColl = dataModel.getEntryEntity("queryconditionentry");
        for (DynamicObject dynObj : whereConditionColl) {
            if (!StringUtils.isEmpty(dynObj.getString("conditionfield"))) {
                QSConditionRow conditionRow = new QSConditionRow();
                String conditionField = dynObj.getString("conditionfield");
                String[] entityProps = conditionField.split("\\.");
                if (entityProps.length == 2) {
                    conditionRow.setLeftItem(new QSPropExpr(entityProps[0], entityProps[1]));
                } else {
                    conditionRow.setLeftItem(new QSPropExpr(mainEntityName, entityProps[0]));
                }
                conditionRow.setCompareOp(dynObj.getString("conditiontype"));
                // The condition value becomes an identifier expression, and the row's own logic
                // operator joins it to the next condition.
                conditionRow.setRightItem(new QSIdentifierExpr(dynObj.getString("conditionvalue")));
                conditionRow.setLogicOp(dynObj.getString("conditionlogiccondition"));
                queryEntity.addWhereCondition(conditionRow);
            }
        }
    }

    /**
     * 获取子实体属性值（第一个"."之后的部分）
     */
    private String getSubEntityPropertyString(String childField) {
        // Returns the text after the first "."; example "b.billno" gives "billno". With no "."
        // indexOf returns -1, so the whole string is returned.
        return childField.substring(childField.indexOf(ENTITY_SPLIST_PLAG) + 1);
    }

    private JoinEntity assembleJoinEntity(DynamicObject dynObj, IDataModel dataModel) {
        // The row's child entity number is overwritten below by the lookup on its alias, so the
        // queryentityentry rows decide the joined entity.
        String childEntityNumber = dynObj.getString("childentitynumber");
        String parentEntityAlias = dynObj.getString("parententityalias");
        String childEntityAlias = dynObj.getString("childentityalias");
        // Only a null alias is rejected here; an empty alias goes on and fails the alias lookups,
        // leaving a null entity number.
        if (childEntityAlias == null) {
            return null;
        }

        String mainEntityAlias = (String) dataModel.getValue(MAIN_ENTITY_ALIAS);
        // The main alias must be non-null, since equals is called on it; a row joined to any other
        // parent alias is ignored.
        if (!mainEntityAlias.equals(parentEntityAlias)) {
            return null;
        }
        childEntityNumber = getEntityNumberByAlias(childEntityAlias, dataModel);
        LocaleString childEntityName = getEntityNameByAlias(childEntityAlias, dataModel);

        JoinEntity joinEntity = new JoinEntity();
        joinEntity.setAlias(childEntityAlias);
        joinEntity.setEntityName(childEntityNumber);
        // Every join is marked multi-row, whatever the relation's join type.
        joinEntity.setMultiRow(true);
        joinEntity.setLocaleDisplayName(childEntityName);
        // The join's include fields are the select aliases whose entity number equals the child
        // entity number, built the same way as the main entity's.
        joinEntity.setIncludeFieldNames(getQueryFields(dataModel, childEntityNumber));
        return joinEntity;

    }

    /**
     * A missing current app id becomes the empty string.
     */
    private String getCurrentAppId(IDataModel dataModel) {
        Object currentApp = dataModel.getValue("currentappid");
        String currentAppId = "";
        if (currentApp != null) {
            currentAppId = currentApp.toString();
        }
        return currentAppId;
    }

    // 按实体分组取得Query字段
    private String getQueryFields(IDataModel dataModel, String queryEntityNumber) {
        // Example: select rows for entity "e" with aliases "x" and "y", plus one row for another
        // entity, give "x,y". A null entity number, or no matching rows, gives "".
        String queryFields = "";

        DynamicObjectCollection entityDynColl = dataModel.getEntryEntity("queryselectfieldsentry");
        for (DynamicObject entityObj : entityDynColl) {
            String entityNumber = entityObj.getString("selectfieldentitynumber");
            if (queryEntityNumber != null && queryEntityNumber.equals(entityNumber)) {
                String field = entityObj.getString(SELECT_FIELD_ALIAS);
                int len = queryFields.length();
                if (len > 0) {
                    queryFields += "," + field;
                } else {
                    queryFields = field;
                }
            }
        }
        return queryFields;
    }

    /**
     * The first queryentityentry row with the same alias supplies the number. Otherwise the main
     * entity's number is used when the alias is the main alias, and in every other case the result
     * is null.
     */
    private String getEntityNumberByAlias(String entityAlias, IDataModel model) {
        String entityNumber = null;

        if (!StringUtils.isEmpty(entityAlias)) {
            DynamicObjectCollection dynColl = model.getEntryEntity("queryentityentry");

            for (DynamicObject dynObj : dynColl) {
                String curEntityAlias = dynObj.getString("entityalias");
                if (entityAlias.equals(curEntityAlias)) {
                    entityNumber = dynObj.getString("entitynumber");
                    break;
                }
            }
        }

        if (entityNumber == null) {
            String mainEntityAlias = (String) model.getValue(MAIN_ENTITY_ALIAS);
            if (entityAlias.equals(mainEntityAlias)) {
                DynamicObject mainEntity = (DynamicObject) model.getValue(MAIN_ENTITY_NAME);
                entityNumber = mainEntity.getString(NUMBER);
            }
        }
        return entityNumber;
    }

    /**
     * Same lookup as getEntityNumberByAlias, but for the display name, read as multilingual or
     * plain text according to the column's property type.
     */
    private LocaleString getEntityNameByAlias(String entityAlias, IDataModel model) {
        LocaleString entityName = null;

        if (!StringUtils.isEmpty(entityAlias)) {
            DynamicObjectCollection dynColl = model.getEntryEntity("queryentityentry");
            DynamicProperty displayNameProp = dynColl.getDynamicObjectType().getProperty("entityname");
            boolean isLocaleDisplayName = displayNameProp instanceof MuliLangTextProp;
            for (DynamicObject dynObj : dynColl) {
                String curEntityAlias = dynObj.getString("entityalias");
                if (entityAlias.equals(curEntityAlias)) {
                    if (isLocaleDisplayName) {
                        entityName = LocaleString.fromMap(dynObj.getLocaleString("entityname"));
                    } else {
                        entityName = new LocaleString(dynObj.getString("entityname"));
                    }
                    break;
                }
            }
        }

        if (entityName == null) {
            String mainEntityAlias = (String) model.getValue(MAIN_ENTITY_ALIAS);
            if (entityAlias.equals(mainEntityAlias)) {
                DynamicObject mainEntity = (DynamicObject) model.getValue(MAIN_ENTITY_NAME);
                entityName = LocaleString.fromMap(mainEntity.getLocaleString("name"));
            }
        }
        return entityName;
    }

    /**
     * Builds ten default toolbar buttons in a fixed order. Each has a new id, a zh_CN name, the
     * same key and operation key, the given parent id and index 1. Six of them carry a dropdown
     * item for a paired operation: copy, unsubmit, unaudit, enable, importdata and printsetting.
     */
    public static List<BarItemAp> createBarItems(String parentId) {
        List<BarItemAp> barItemAps = new ArrayList<>();

        BarItemAp barItemAp = new BarItemAp();
        barItemAp.setName(new LocaleString(ZH_CN,
                ResManager.loadKDString("新增", "QueryMetadataHelper_1", BOS_DESIGNER_PLUGIN)));
        barItemAp.setId(DBServiceHelper.genStringId());
        barItemAp.setKey("new");
        barItemAp.setOperationKey("new");
        barItemAp.setParentId(parentId);
        // Every button gets index 1, so the buttons differ only by their position in the returned
        // list.
        barItemAp.setIndex(1);
        barItemAps.add(barItemAp);
        // The dropdown item is added after the button is in the list; the list holds that same
        // object, so the item stays attached.
        barItemAp.getDropdownItems().add(new DropdownItem("copy",
                ResManager.loadKDString("复制", "QueryMetadataHelper_2", BOS_DESIGNER_PLUGIN),
                ResManager.loadKDString("复制", "QueryMetadataHelper_2", BOS_DESIGNER_PLUGIN), "copy", ""));

        // The variable is reused for each new button; buttons already added stay in the list
        // unchanged.
        barItemAp = new BarItemAp();
        barItemAp.setName(
                new LocaleString(ZH_CN, ResManager.loadKDString("修改", "QueryMetadataHelper_3", BOS_DESIGNER_PLUGIN)));
        barItemAp.setId(DBServiceHelper.genStringId());
        barItemAp.setKey(MODIFY);
        barItemAp.setOperationKey(MODIFY);
        barItemAp.setParentId(parentId);
        barItemAp.setIndex(1);
        barItemAps.add(barItemAp);

        barItemAp = new BarItemAp();
        barItemAp.setName(
                new LocaleString(ZH_CN, ResManager.loadKDString("删除", "QueryMetadataHelper_4", BOS_DESIGNER_PLUGIN)));
        barItemAp.setId(DBServiceHelper.genStringId());
        barItemAp.setKey(DELETE);
        barItemAp.setOperationKey(DELETE);
        barItemAp.setParentId(parentId);
        barItemAp.setIndex(1);
        barItemAps.add(barItemAp);

        barItemAp = new BarItemAp();
        barItemAp.setName(
                new LocaleString(ZH_CN, ResManager.loadKDString("提交", "QueryMetadataHelper_5", BOS_DESIGNER_PLUGIN)));
        barItemAp.setId(DBServiceHelper.genStringId());
        barItemAp.setKey(SUBMIT);
        barItemAp.setOperationKey(SUBMIT);
        barItemAp.setParentId(parentId);
        barItemAp.setIndex(1);
        barItemAps.add(barItemAp);
        barItemAp.getDropdownItems().add(new DropdownItem("unsubmit",
                ResManager.loadKDString("撤销", "QueryMetadataHelper_6", BOS_DESIGNER_PLUGIN),
                ResManager.loadKDString("撤销", "QueryMetadataHelper_6", BOS_DESIGNER_PLUGIN), "unsubmit", ""));

        barItemAp = new BarItemAp();
        barItemAp.setName(
                new LocaleString(ZH_CN, ResManager.loadKDString("审核", "QueryMetadataHelper_7", BOS_DESIGNER_PLUGIN)));
        barItemAp.setId(DBServiceHelper.genStringId());
        barItemAp.setKey(AUDIT);
        barItemAp.setOperationKey(AUDIT);
        barItemAp.setParentId(parentId);
        barItemAp.setIndex(1);
        barItemAps.add(barItemAp);
        barItemAp.getDropdownItems().add(new DropdownItem("unaudit",
                ResManager.loadKDString("反审核", "QueryMetadataHelper_8", BOS_DESIGNER_PLUGIN),
                ResManager.loadKDString("反审核", "QueryMetadataHelper_8", BOS_DESIGNER_PLUGIN), "unaudit", ""));

        barItemAp = new BarItemAp();
        barItemAp.setName(
                new LocaleString(ZH_CN, ResManager.loadKDString("禁用", "QueryMetadataHelper_9", BOS_DESIGNER_PLUGIN)));
        barItemAp.setId(DBServiceHelper.genStringId());
        barItemAp.setKey(DISABLE);
        barItemAp.setOperationKey(DISABLE);
        barItemAp.setParentId(parentId);
        barItemAp.setIndex(1);
        barItemAps.add(barItemAp);
        barItemAp.getDropdownItems().add(new DropdownItem("enable",
                ResManager.loadKDString("启用", "QueryMetadataHelper_10", BOS_DESIGNER_PLUGIN),
                ResManager.loadKDString("启用", "QueryMetadataHelper_10", BOS_DESIGNER_PLUGIN), "enable", ""));

        // The export button uses the select-fields export key, and its dropdown item holds the
        // import data operation.
        barItemAp = new BarItemAp();
        barItemAp.setName(new LocaleString(ZH_CN,
                ResManager.loadKDString("按列表导出", "QueryMetadataHelper_11", BOS_DESIGNER_PLUGIN)));
        barItemAp.setId(DBServiceHelper.genStringId());
        barItemAp.setKey(EXPORTLISTBYSELECTFIELDS);
        barItemAp.setOperationKey(EXPORTLISTBYSELECTFIELDS);
        barItemAp.setParentId(parentId);
        barItemAp.setIndex(1);
        barItemAps.add(barItemAp);
        barItemAp.getDropdownItems().add(new DropdownItem("importdata",
                ResManager.loadKDString("导入", "QueryMetadataHelper_12", BOS_DESIGNER_PLUGIN),
                ResManager.loadKDString("导入", "QueryMetadataHelper_12", BOS_DESIGNER_PLUGIN), "importdata", ""));


        barItemAp = new BarItemAp();
        barItemAp.setName(new LocaleString(ZH_CN,
                ResManager.loadKDString("打印预览", "QueryMetadataHelper_13", BOS_DESIGNER_PLUGIN)));
        barItemAp.setId(DBServiceHelper.genStringId());
        barItemAp.setKey(PRINT_PREVIEW);
        barItemAp.setOperationKey(PRINT_PREVIEW);
        barItemAp.setParentId(parentId);
        barItemAp.setIndex(1);
        barItemAps.add(barItemAp);
        barItemAp.getDropdownItems().add(new DropdownItem(PRINT_SETTING,
                ResManager.loadKDString("打印设置", "QueryMetadataHelper_14", BOS_DESIGNER_PLUGIN),
                ResManager.loadKDString("打印设置", "QueryMetadataHelper_14", BOS_DESIGNER_PLUGIN), PRINT_SETTING, ""));

        barItemAp = new BarItemAp();
        barItemAp.setName(
                new LocaleString(ZH_CN, ResManager.loadKDString("刷新", "QueryMetadataHelper_15", BOS_DESIGNER_PLUGIN)));
        barItemAp.setId(DBServiceHelper.genStringId());
        barItemAp.setKey(REFRESH);
        barItemAp.setOperationKey(REFRESH);
        barItemAp.setParentId(parentId);
        barItemAp.setIndex(1);
        barItemAps.add(barItemAp);

        barItemAp = new BarItemAp();
        barItemAp.setName(
                new LocaleString(ZH_CN, ResManager.loadKDString("退出", "QueryMetadataHelper_16", BOS_DESIGNER_PLUGIN)));
        barItemAp.setId(DBServiceHelper.genStringId());
        barItemAp.setKey(CLOSE);
        barItemAp.setOperationKey(CLOSE);
        barItemAp.setParentId(parentId);
        barItemAp.setIndex(1);
        barItemAps.add(barItemAp);

        // Returns a new list each call, with ids generated per call, so two calls never share
        // button ids.
        return barItemAps;
    }

}
