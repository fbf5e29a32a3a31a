/*
 * Backs the form designer's server side: it creates unsaved form and entity metadata for blank,
 * copied, layout and print pages, and it validates and saves edited designer content. Creation
 * reads a parent, a default layout or a model template, gives it a new id, key, name, app, ISV and
 * region, binds the entity, and returns a zh_CN design map. Saving converts the client map to
 * metadata and runs ordered checks that record level-1 warnings and level-2 errors through
 * addBuildError. Any level-2 error stops the save. Otherwise MetadataWriter persists the result,
 * warnings join its message, and a pooled task clears dependent runtime caches.
 */
package kd.bos.designer.dao;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.isv.ISVService;
import kd.bos.kflow.api.IFlowDesignService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.dao.converter.IMetadataConverter;
import kd.bos.metadata.dao.converter.PrintMetadataConverter;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.list.BillListAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DevportalCommonUtil;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.sdk.annotation.SdkPublic;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.common.extplugin.IDesignerDataExtPlugin;
import kd.bos.devportal.common.extplugin.PluginProxyImpl;
import kd.bos.devportal.common.extplugin.event.DesignerDataCheckEvent;
import kd.bos.entity.SummaryToField;
import kd.bos.entity.datamodel.DefaultValueCalculator;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.control.UrlUtil;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.MetaBuildContext;
import kd.bos.metadata.balance.checker.BalanceTbChecker;
import kd.bos.metadata.dao.AlterTableUtil;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.FlexField;
import kd.bos.metadata.entity.businessfield.GroupField;
import kd.bos.metadata.entity.businessfield.ItemClassField;
import kd.bos.metadata.entity.businessfield.ItemClassTypeField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.GeoPointField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.entity.operation.KFlowOpParameter;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.filter.CommonFilterColumnAp;
import kd.bos.metadata.form.MobileBillFormAp;
import kd.bos.metadata.form.MobileFormAp;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.metadata.form.cardentry.CardEntryAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.ExchangeRateGroupCheckUtil;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.FlatFieldAp;
import kd.bos.metadata.form.control.HtmlAp;
import kd.bos.metadata.form.control.HyperlinkAp;
import kd.bos.metadata.form.mcontrol.MobCommonBaseDataFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonCheckBoxFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonDateFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonFilterColumnAp;
import kd.bos.metadata.form.mcontrol.mobtable.MobTableAp;
import kd.bos.metadata.form.mcontrol.mobtable.tablecolumn.MobTableColumnAp;
import kd.bos.metadata.form.rule.FormRule;
import kd.bos.metadata.kflow.enums.RuleType;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.list.MobileListAp;
import kd.bos.metadata.perm.PermissionDimension;
import kd.bos.metadata.report.ReportFilterAp;
import kd.bos.metadata.report.ReportListAp;
import kd.bos.mservice.svc.attach.IAttachmentCountField;
import kd.bos.mservice.svc.attach.IAttachmentField;
import kd.bos.orm.ORM;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

/**
 * 表单设计器后台service
 */
@SdkPublic
public class DesignerData {
    
	//默认语言标识
    private String localeId = "zh_CN";
    /**
     * Parameterized update template. The %s slot takes a table name such as TABLENAME, and the two
     * ? placeholders bind the business app id first and the form id second. saveDesignMetadata
     * builds the same text inline when it rebinds a print template to the app of its entity.
     */
    private static final String UPDATE_SQL = "update %s set  fbizappid = ? where fformid = ?";
    private static final String TABLENAME = "t_meta_bizunitrelform";

    /**
     * Keys and literals shared by the parameter maps, the client design content and the loaded
     * dynamic objects. Several methods below repeat these literal values directly instead of going
     * through the constants, so a rename has to cover both.
     */
    protected static final String MODEL_TYPE = "modelType";

    private static final String BIZ_APPID = "bizappid";
    private static final String ENTITY_ID = "entityId";
    private static final String DB_ROUTE = "dbroute";
    protected static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    protected static final String FORM_META = "formmeta";
    private static final String MODEL_TYPE_1 = "ModelType";
    private static final String SUCCESS = "success";
    private static final String ERRORS = "errors"; 
    private static final String TABLE_NAME = "TableName";
    protected static final String FIELD_KEY = "FieldKey";
    private static final String BOS_METADATA = "bos-metadata";
    
    private static final String BASE_FORM_MODEL = "BaseFormModel";
    private static final String FIELD_NAME = "FieldName";
    
    /**
     * Class-wide logger. The HTML check, the entry-table conflict query and the save result
     * post-processing use it for failures they deliberately swallow.
     */
    private static final Log log = LogFactory.getLog(DesignerData.class);
    
    /**
     * Stays null until getKFlowService first needs it. It is per instance, so each DesignerData
     * object resolves the service at most once through that method.
     */
    private IFlowDesignService flowService = null;

    /**
     * Picks the converter used by convertTo. Only the exact model type "PrintModel" gets the print
     * converter; every other value, including an unknown one, gets the form converter. A null
     * model type throws NullPointerException at the equals call.
     */
    private IMetadataConverter getMetadataConverter(String modeType) {
        if (modeType.equals("PrintModel"))
            return new PrintMetadataConverter();
        return new FormMetadataConverter();
    }

    /**
     * Resolves the flow design service on first call and caches it in flowService. checkKFlowRule
     * and checkKFlowOp use it to generate fresh reference ids.
     */
    private IFlowDesignService getKFlowService()
    {
        if(flowService == null)
        {
            flowService = (IFlowDesignService)ServiceFactory.getService(IFlowDesignService.class);
        }
        return flowService;
    }
    
    /**
     * 复制表单元数据
     * @param parameters
     *      srcFormId  复制来源表单id
     *      name  复制后名称
     *      id  复制后编码
     *      bizappid   业务应用id
     *      modelType  复制后类型
     *      parentId  父级表单id
     *      mobListEntityId  移动列表实体id
     * @return 表单设计元数据
     */
    public Map<String, Object> copyMeta(Map<String, Object> parameters) {
        // All inputs are read from the map by fixed keys and cast without checks. A missing key
        // yields null, and a value of the wrong type fails with ClassCastException at the cast.
        String modelType = (String) parameters.get("modelType");   

        String key = (String) parameters.get("id");
        // The name may arrive as a LocaleString, which is used as is, or as an OrmLocaleValue,
        // whose entries are copied language by language into a new LocaleString. Anything else is
        // cast to String and stored under localeId (zh_CN). The same three-way conversion is
        // repeated in createBlankMetadata, createOriginalLayout and createPrintModel.
        Object objName = parameters.get("name");
        LocaleString name = null;
        if (objName instanceof LocaleString) {
            name = (LocaleString) objName;
        }else if(objName instanceof OrmLocaleValue){
            Map<String,String> localNameMap = new HashMap<>(16);
            for(String loId:((OrmLocaleValue) objName).keySet()){
                localNameMap.put(loId,((OrmLocaleValue) objName).get(loId));
            }
            name = LocaleString.fromMap(localNameMap);
        } else {
            name = new LocaleString(this.localeId, (String) objName);
        }
        String srcFormId = (String) parameters.get("srcFormId"); 
        String bizappid = (String) parameters.get("bizappid"); 
        String parentId = (String) parameters.get("parentId");

        // Reads the full design-time form of the source. Only a form whose id equals its entity id
        // can be copied; any other form stops here with the "not supported" exception, before
        // anything is changed.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(srcFormId, MetaCategory.Form);
        if(!StringUtils.equals(formMeta.getId(),formMeta.getEntityId())){
            throw new KDException(BosErrorCode.bOS,new Object[]{String.format("Error:%s",
                    ResManager.loadKDString("该类型单据不支持复制。", "DesignerData_89", "bos-designer-plugin", new Object[0]))});
        }
        //生成新的表单id
        formMeta.setId(DBServiceHelper.genStringId());
        formMeta.setModelType(modelType);
        formMeta.setParentId(parentId);
        formMeta.setKey(key);
        formMeta.setName(name);
        
        // Must run after the id, key and name are replaced, because checkJsPlugin builds plugin
        // class names, source names and script names from these new values rather than the source
        // form's.
        repairJsPluginForCopyMeta(formMeta, bizappid);

        String entityId = formMeta.getEntityId();
        // formMeta.getEntityId() still holds the source entity id at this point. For a copyable
        // form that equals the source form id, so the source entity is read in full.
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);

        // Re-keys the entity to the new form id so the copy owns its own entity. The local
        // entityId is updated to the same value a few lines below.
        entityMeta.setId(formMeta.getId());
        entityMeta.setModelType(modelType);
        // 复制单据默认为非模板
        entityMeta.getRootEntity().setTemplate(false);

        // Only bill entities carry a default page setting. It is reset to four empty slots
        // (mblist, pclist, pcbill, mbbill), so no default layout value carries over from the
        // source.
        if (entityMeta.getRootEntity() instanceof BillEntity) {
            ((BillEntity) entityMeta.getRootEntity()).setDefaultPageSetting(
                    "{\"mblist\":\"\",\"pclist\":\"\",\"pcbill\":\"\",\"mbbill\":\"\"}");
        }

        // From here on entityId is the new form id. It is written back to the form after binding
        // so that the copy again satisfies the id-equals-entity-id condition checked on the
        // source.
        entityId = formMeta.getId();

        String mobListEntityId = (String) parameters.get("mobListEntityId");

        // When a mobile list entity id is supplied, the list control with the fixed item key is
        // retargeted to it. A form without that item is left as it is.
        if(StringUtils.isNotBlank(mobListEntityId)){
            BillListAp billListAp = (BillListAp) formMeta.getItem("1DRUs1sCNW");
            if(billListAp != null){
                billListAp.setEntityId(mobListEntityId);
            }
        }
        
        DynamicObject bizappObj = null;
        // Loads only the industry and dbroute properties of the business app. A blank bizappid
        // leaves bizappObj null, which ends the method with the "bizappid is empty" exception
        // below.
        if (StringUtils.isNotBlank(bizappid)) {
            bizappObj = BusinessDataServiceHelper.loadSingle(bizappid, "bos_devportal_bizapp", "industry,dbroute");
        }

        entityMeta.setKey(key);
        entityMeta.setName(name);
        entityMeta.getRootEntity().setKey(key);

        // All binding needed for a later save happens only inside this branch: db route, app id,
        // entity binding, ISV and environment region. Without an app the method throws instead of
        // returning.
        if (bizappObj != null) {
            String dbRoute = bizappObj.getString(DB_ROUTE);
            entityMeta.getRootEntity().setdbRoute(dbRoute);
            formMeta.setBizappId(bizappid);
            entityMeta.setBizappId(bizappid);
            formMeta.bindEntityMetadata(entityMeta);
            // Set after bindEntityMetadata so the form ends up pointing at the new entity id
            // whatever the binding did.
            formMeta.setEntityId(entityId);

            // A blank ISV id means the data centre has no registered developer. New metadata
            // cannot be owned then, so creation is refused with a message asking an administrator
            // to register one.
            String currentIsv = ISVService.getISVInfo().getId();
            if (StringUtils.isBlank(currentIsv)) {
                throw new KDException(BosErrorCode.bOS,
                        new Object[] { ResManager.loadKDString("当前数据中心未注册开发商，请使用超级管理员账号登录并注册开发商。", "DesignerData_1",
                                BOS_DESIGNER_PLUGIN, new Object[0]) });
            }
            entityMeta.setIsv(currentIsv);
            formMeta.setIsv(currentIsv);
            // The form and the entity get the same environment region value, generated once for
            // both.
            String envRegion = DevportalCommonUtil.genEnvRegion();
            entityMeta.setEnvRegion(envRegion);
            formMeta.setEnvRegion(envRegion);

            // Builds the designer's design map in the fixed zh_CN locale. Nothing is persisted
            // here; the designer later saves the map through save.
            return formMeta.buildDesignMeta(this.localeId);
        }
        throw new KDException(BosErrorCode.bOS, new Object[] { String.format("Error:%s",
                ResManager.loadKDString("bizappid为空。", "DesignerData_0", BOS_DESIGNER_PLUGIN, new Object[0]) ) });
    }

    /**
     * Gives the copied form its own JS plugin entries. The PC root is handled with the form
     * number, and a bill form's mobile root, when present, with the number plus "_mob". Example:
     * number demo_bill gives demo_bill for the PC pass and demo_bill_mob for the mobile pass. Both
     * passes share the new form id and name.
     */
    private void repairJsPluginForCopyMeta(FormMetadata formMetadata , String bizAppId){
        FormAp rootAp = formMetadata.getRootAp();

        String formId = formMetadata.getId();
        String formNumber = formMetadata.getKey();
        LocaleString formName = formMetadata.getName();

        checkJsPlugin(rootAp, formId, formNumber, formName, bizAppId);

        if(rootAp instanceof BillFormAp){
            //检测移动主表单插件
            BillFormAp billFormAp = (BillFormAp)rootAp;
            FormMetadata mobMeta = billFormAp.getMobMeta();
            if(mobMeta!=null){
                FormAp mobFormAp = mobMeta.getRootAp();
                checkJsPlugin(mobFormAp,formId,formNumber+"_mob",formName,bizAppId);
            }
        }
    }

    /**
     * Only the first non-inherited plugin is re-keyed: it gets a new short UUID key, the class
     * name formId_key, the new source name and number, and a copy of its stored script when one is
     * found. The break ends the scan there. Inherited plugins are skipped. When the form has no
     * plugin of its own, an enabled initial plugin is appended instead.
     */
    private void checkJsPlugin(FormAp formAp,String formId,String formNumber,LocaleString formName,String bizAppId){
        List<Plugin> jsPlugins = formAp.getJsPlugins();
        //是否有自身的插件
        boolean hasSelfJsPlugin = false;
        if(!CollectionUtils.isEmpty(jsPlugins)){
            for(Plugin jsPlugin : jsPlugins){
                // Inherited plugins belong to the parent form and keep their keys; only plugins
                // defined on this form itself are re-keyed.
                if(jsPlugin.isInherit()){
                    continue;
                }
                hasSelfJsPlugin = true;
                String sourcePk = jsPlugin.getFpk();
                // Example: form id F1 and generated key abc123 give the class name F1_abc123,
                // tying the class to the new form rather than the source.
                String targetPk = Uuid8.generateShortUuid();
                //修改成当前主键
                jsPlugin.setFpk(targetPk);
                //修改成formid与targetPk结合
                String className = formId +"_"+ targetPk;
                jsPlugin.setClassName(className);
                jsPlugin.setSourceName(formName);
                jsPlugin.setSourceNumber(formNumber);
                //复制插件
                DynamicObject sourceJsPlugin = BusinessDataServiceHelper.loadSingleFromCache(sourcePk,"ide_pluginscript");
                if(sourceJsPlugin!=null){
                    copyJsPlugin(targetPk , sourceJsPlugin ,formNumber, bizAppId);
                }
                break;
            }
        }
        if(!hasSelfJsPlugin){
            //没有自身插件时新增一个初始插件
            Plugin initialJsPlugin = new Plugin();
            // The row key equals the list size before the add, which is the index the new entry
            // takes in the list.
            initialJsPlugin.setRowKey(formAp.getJsPlugins().size());
            initialJsPlugin.setEnabled(true);
            initialJsPlugin.setFpk(Uuid8.generateShortUuid());
            //修改成formid与targetPk结合
            String className = formId +"_"+ initialJsPlugin.getFpk();
            initialJsPlugin.setClassName(className);
            initialJsPlugin.setSourceNumber(formNumber);
            initialJsPlugin.setSourceName(formName);
            formAp.getJsPlugins().add(initialJsPlugin);
        }
    }

    /**
     * Saves a new script record under the plugin's new key, copying only the script text tag from
     * the source. Name and number are both formNumber_JSScript_key; example: demo_bill and abc123
     * give demo_bill_JSScript_abc123. Creator and modifier are the current user, and the ISV is
     * the current one.
     */
    private void copyJsPlugin(String jsPluginPk,DynamicObject sourceJsPlugin,String formNumber, String bizAppId) {
        DynamicObject scriptDynamicObj= BusinessDataServiceHelper.newDynamicObject("ide_pluginscript");
        scriptDynamicObj.set("id",jsPluginPk);
        String name = String.format("%s_JSScript_%s",formNumber,jsPluginPk);
        scriptDynamicObj.set("txt_scriptname",name);
        scriptDynamicObj.set("txt_scriptnumber",name);
        // Fixed type codes for the new script record; they are written as given and not derived
        // from the source record.
        scriptDynamicObj.set("cmb_ftype", "1");
        scriptDynamicObj.set("cbox_script_type","14");
        scriptDynamicObj.set("txt_scriptcontext_tag",sourceJsPlugin.getString("txt_scriptcontext_tag"));
        scriptDynamicObj.set("bizappid",bizAppId);
        scriptDynamicObj.set("bizunitid","");
        scriptDynamicObj.set("creater", RequestContext.get().getCurrUserId());
        scriptDynamicObj.set("modifier", RequestContext.get().getCurrUserId());

        String formatStr = "yyyy-MM-dd HH:mm:ss";
        // Formatting the current time and parsing it back truncates it to whole seconds, so
        // created and modified timestamps carry no milliseconds and are equal.
        Timestamp timestamp = Timestamp.valueOf(new SimpleDateFormat(formatStr).format(new Date()));
        scriptDynamicObj.set("createdate",timestamp);
        scriptDynamicObj.set("modifydate",timestamp);
        scriptDynamicObj.set("isv", ISVService.getISVInfo().getId());
        scriptDynamicObj.set("classname","");
        scriptDynamicObj.set("enginetype","2");
        SaveServiceHelper.save(new DynamicObject[]{scriptDynamicObj});
    }
    
    /**
     * Numbers of system template forms. A new form whose parent has one of these numbers gets its
     * hidden controls turned into invisible ones by changeHiddenToInvisible.
     */
    private static final List<String> SYS_TPL_LIST = new ArrayList<>();
    /**
     * A weak Guava interner returns one canonical String instance per equal value, which lets code
     * synchronize on interned keys. Entries can be collected once nothing references them.
     */
    static final Interner<String> METALOCK;
    /**
     * Name of the system property that switches off the "_mob" suffix check in
     * checkNumber(FormMetadata). It is also the key observed for configuration changes.
     */
    private static String checkNumber;
    /**
     * Static, so the switch is shared by every instance. When true, isCheckNumber returns false
     * and form keys ending in _mob are accepted.
     */
    private static boolean ignoreCheckNumber;
    static {
        SYS_TPL_LIST.add("bos_basegrouporgtpl");
        SYS_TPL_LIST.add("bos_basegrouptpl");
        SYS_TPL_LIST.add("bos_baseorgtpl");
        SYS_TPL_LIST.add("bos_basetpl");
        SYS_TPL_LIST.add("bos_basetreeorgtpl");
        SYS_TPL_LIST.add("bos_basetreetpl");
        SYS_TPL_LIST.add("bos_billorgtpl");
        SYS_TPL_LIST.add("bos_billtpl");
        SYS_TPL_LIST.add("bos_appparametertpl");
        SYS_TPL_LIST.add("bos_billparametertpl");
        SYS_TPL_LIST.add("bos_billtypeparametertpl");
        SYS_TPL_LIST.add("bos_cloudparametertpl");
        SYS_TPL_LIST.add("bos_listoptiontpl");
        SYS_TPL_LIST.add("bos_orgoptiontpl");
        SYS_TPL_LIST.add("bos_useroptiontpl");
        SYS_TPL_LIST.add("bos_commfilterrpttpl");
        SYS_TPL_LIST.add("bos_grouprpttpl");
        SYS_TPL_LIST.add("bos_rptqingtpl");
        SYS_TPL_LIST.add("bos_rpttpl");
        SYS_TPL_LIST.add("bos_card_template_new");
        SYS_TPL_LIST.add("bos_dialogtpl");
        SYS_TPL_LIST.add("bos_dialogtpl_middle");
        SYS_TPL_LIST.add("bos_portal_apphome_grid");
        SYS_TPL_LIST.add("bos_portal_gridcontainer");
        SYS_TPL_LIST.add("bos_wizardtpl");
        SYS_TPL_LIST.add("bos_mobiletpl");
        SYS_TPL_LIST.add("bos_personalinfotpl");
        SYS_TPL_LIST.add("bos_reimbursetpl");
        SYS_TPL_LIST.add("bos_logbilltpl");
        METALOCK = Interners.newWeakInterner();
        checkNumber = "designer.save.ignorechecknumber";
        ignoreCheckNumber = false;
        // Boolean.parseBoolean yields true only for the text "true" in any case, so an absent
        // property leaves the check on.
        ignoreCheckNumber = Boolean.parseBoolean(System.getProperty(checkNumber));
        // 配置变更时重新读取是否忽略编码校验
        ConfigurationUtil.observeChange(checkNumber, new ConfigurationChangeListener() {
            // The listener ignores newValue and re-reads the system property, so the switch
            // follows whatever the property holds at notification time.
            public void onChange(Object key, Object newValue) {
                DesignerData.ignoreCheckNumber = Boolean.parseBoolean(System.getProperty(DesignerData.checkNumber));
            }
        });
    }
    /**
     * Runs only when there is a non-blank parent and a form. It loads the parent's number from the
     * form-meta cache and, when that number is in SYS_TPL_LIST, converts hidden controls across
     * the form.
     */
    private void changeHiddenToInvisible(String parentId, FormMetadata formMeta) {
        if (StringUtils.isBlank(parentId) || formMeta == null) {
            return;
        }

        QFilter[] qFilters = new QFilter[] { new QFilter("id", "=", parentId) };
        Map<Object, DynamicObject> map = 
            BusinessDataServiceHelper.loadFromCache("bos_formmeta", "number", qFilters);
        // A parent id unknown to the form-meta table leaves the form unchanged.
        if (map.isEmpty()) {
            return;
        }
        // The lookup is filtered by a single id, so the first record taken is the parent's.
        DynamicObject tplInfo = new ArrayList<>(map.values()).get(0);
        String number = tplInfo.getString("number");
        if (StringUtils.isNotBlank(number) && SYS_TPL_LIST.contains(number)) {
            changeHiddenToInvisibleHandler(formMeta.getItems());
        }
    }

    /**
     * Recursive: each hidden control is made not hidden but invisible, then a container's children
     * are processed the same way. A null or empty list ends that branch.
     */
    private void changeHiddenToInvisibleHandler(List<ControlAp<?>> items) {
        if (items == null || items.isEmpty()) {
            return;
        }

        for (ControlAp item : items) {
            if (item.isHidden()) {
                item.setHidden(false);
                item.setInvisible(true);
            }

            if (item instanceof ContainerAp) {
                changeHiddenToInvisibleHandler(((ContainerAp)item).getItems());
            }
        }
    }



	/**
	 * Builds unsaved form and entity metadata for a new page. Without a parent it uses the model
	 * template; with one it copies the parent's runtime metadata, or for extensions (devType "2")
	 * its base metadata, under a new id and marks copied elements as inherited. It then attaches
	 * or creates the entity, applies the app db route, optional component generation, ISV, region
	 * and flags, and returns the bound form.
	 */
	public FormMetadata createBlankMetadata(Map<String, Object> parameters) {

		String modelType = (String) parameters.get("modelType");
		String key = (String) parameters.get("id");
		Object objName = parameters.get("name");
		LocaleString name = null;
		if (objName instanceof LocaleString) {
			name = (LocaleString) objName;
		} else if (objName instanceof OrmLocaleValue) {
			Map<String, String> localNameMap = new HashMap<>(16);
			for (String loId : ((OrmLocaleValue) objName).keySet()) {
				localNameMap.put(loId, ((OrmLocaleValue) objName).get(loId));
			}
			name = LocaleString.fromMap(localNameMap);
		} else {
			name = new LocaleString(localeId, (String) objName);
		}
		String parentId = (String) parameters.get("parentId");
		Object layoutObj = parameters.get("islayout");
		String bizappid = (String) parameters.get("bizappid");
		String devType = (String) parameters.get("devType");
		// A blank devType defaults to "0". Only "2" counts as extension development and changes
		// which reads and generation steps run.
		devType = StringUtils.isBlank(devType) ? "0" : devType;
		boolean isExt = "2".equals(devType);

		// When islayout is present it must be a Boolean; another type fails at the cast.
		boolean isLayout = false;
		if (layoutObj != null) {
			isLayout = (boolean) layoutObj;
		}

		FormMetadata formMeta;
		//有些类型有默认的父类，需要自动加上父类
		if (StringUtils.isBlank(parentId)) {
			// Mobile lists and reports without a parent get a fixed default parent. For mobile
			// lists islayout is forced off, so they always receive their own entity key, name and
			// db route below.
			if ("MobileListModel".equals(modelType)) {
				parentId = "766c473d000001ac";
				isLayout = false;
			} else if ("ReportFormModel".equals(modelType)) {
				parentId = "1b760aa100003bac";
			}
		}
		// The template is created for every model type, even with a parent, because the no-parent
		// entity branch further down needs its entity metadata.
		IFormTemplate template = FormTemplateFactory.createTemplate(modelType);
		if (StringUtils.isBlank(parentId)) {
			formMeta = (FormMetadata) template.getFormMetadata();
		} else {
			// Extensions start from the parent's base metadata via readBaseMeta, every other
			// development from readRuntimeMeta.
			if (isExt) {
				formMeta = (FormMetadata) MetadataDao.readBaseMeta(parentId, MetaCategory.Form);
			} else {
				formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(parentId, MetaCategory.Form);
			}
			formMeta.setId(DBServiceHelper.genStringId());
			// The parent's inherit path is captured before it is extended, because the new path is
			// the parent's path plus the parent itself.
			String inheritPath = formMeta.getInheritPath();
			formMeta.setModelType(modelType);
			formMeta.setParentId(parentId);
			// 换成扩展资料时引用基础资料
			if ("2".equals(devType)
					&& !"2".equals(formMeta.getDevType())) {
				// Only an extension derived from a non-extension parent makes that parent its
				// master. An extension of an extension keeps the master id it already carried.
				formMeta.setMasterId(parentId);
			}

			formMeta.setDevType(devType);
			// Always true in this branch, since parentId is non-blank here. Example: path "A" with
			// parent "B" gives "A,B"; a blank path gives just "B".
			if (!StringUtils.isEmpty(parentId)) {
				if (StringUtils.isBlank(inheritPath))
					inheritPath = parentId;
				else
					inheritPath = inheritPath + ',' + parentId;
				formMeta.setInheritPath(inheritPath);
				// Every control copied from the parent is flagged inherited so the designer tells
				// them apart from controls added on the new page.
				setInheritFlag(formMeta.getItems());
			}
		}
		// Non-extension reports turn on column filter and column sort for report lists and
		// must-input for report filter panels.
		if ("ReportFormModel".equals(modelType)
				&& !StringUtils.equals(formMeta.getDevType(), "2")) {
			List<ControlAp<?>> controlApList = formMeta.getItems();
			for (ControlAp ap : controlApList) {
				if (ap instanceof ReportListAp) {
					((ReportListAp) ap).setColFilter(true);
					((ReportListAp) ap).setColSort(true);
				}
				if (ap instanceof ReportFilterAp) {
					((ReportFilterAp) ap).setFilterMustInput(true);
				}
			}
		}

		// An optional source business object id is copied onto the form as a string.
		if (StringUtils.isNotBlank(parameters.get("srcBizObjId"))) {
			formMeta.setSrcBizObjId(parameters.get("srcBizObjId").toString());
		}
		formMeta.setKey(key);
		formMeta.setName(name);

		EntityMetadata entityMeta;
		// An explicit entityId binds the form to an existing entity, in which case the form id and
		// the entity id differ. Otherwise the entity comes from the parent or the template.
		String entityId = (String) parameters.get("entityId");
		if (StringUtils.isNotBlank(entityId)) {
			// Layouts read the runtime entity whether or not the page is an extension; non-layouts
			// follow the same base-or-runtime rule as the form.
			if (isLayout){
				entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
			}
			else {
				if (isExt) {
					entityMeta = (EntityMetadata) MetadataDao.readBaseMeta(entityId, MetaCategory.Entity);
				} else {
					entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
				}
			}
			// For query lists an optional entityName overrides the query entity's name. The cast
			// assumes the root entity of a query list entity is a QueryEntity.
			if ("QueryListModel".equals(modelType)) {
				QueryEntity queryEntity = (QueryEntity) entityMeta.getRootEntity();
				// 实体克隆，设置实体名称
				if (parameters.get("entityName") != null)
					queryEntity.setEntityName((String) parameters.get("entityName"));
			}
		} else {
			// With a parent but no entity id, the parent's entity is taken over under the new form
			// id, so the new form owns it.
			if (StringUtils.isNotBlank(parentId)) {
				if (isLayout) {
					entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(),
							MetaCategory.Entity);
				} else {
					if (isExt) {
						entityMeta = (EntityMetadata) MetadataDao.readBaseMeta(formMeta.getEntityId(),
								MetaCategory.Entity);
					} else {
						entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(),
								MetaCategory.Entity);
					}
				}
				entityMeta.setParentId(parentId);
				entityMeta.setId(formMeta.getId());
				entityMeta.setModelType(modelType);
				// A derived entity never starts as a template, even when its parent entity was
				// one.
				entityMeta.getRootEntity().setTemplate(false);
				// Non-extension bill entities clear the default page setting to four empty slots
				// and drop the layout-open bill setting of the list and mobile list inherited from
				// the parent. The cast assumes a bill entity root goes with a BillFormAp form
				// root.
				if (entityMeta.getRootEntity() instanceof BillEntity && !isExt) {
					((BillEntity) entityMeta.getRootEntity()).setDefaultPageSetting(
							"{\"mblist\":\"\",\"pclist\":\"\",\"pcbill\":\"\",\"mbbill\":\"\"}");
					FormMetadata listMeta = ((BillFormAp) formMeta.getRootAp()).getListMeta();
					if (listMeta != null)
						listMeta.getRootAp().setListOpenLayoutBill(null);
					FormMetadata mobListMeta = ((BillFormAp) formMeta.getRootAp()).getMobListMeta();
					if (mobListMeta != null)
						mobListMeta.getRootAp().setListOpenLayoutBill(null);
				}
				// Entity items copied from the parent are flagged inherited, matching what was
				// done for the form controls.
				setInheritFlag(entityMeta.getItems());
				// The new entity id is the new form id, so later binding keeps form and entity
				// paired.
				entityId = formMeta.getId();
				String mobListEntityId = (String) parameters.get("mobListEntityId");
				if (StringUtils.isNotBlank(mobListEntityId)) {
					BillListAp billListAp = (BillListAp) formMeta.getItem("1DRUs1sCNW");
					if (billListAp != null) {
						billListAp.setEntityId(mobListEntityId);
					}
				}
			} else {
				// Without parent and without entity id, the template's own entity is used,
				// re-keyed to the form id.
				entityMeta = (EntityMetadata) template.getEntityMetadata();
				entityId = formMeta.getId();
				entityMeta.setId(entityId);
			}
		}
		DynamicObject bizappObj = null;
		if (StringUtils.isNotBlank(bizappid)) {
			bizappObj = BusinessDataServiceHelper.loadSingle(bizappid,
					"bos_devportal_bizapp", "industry,dbroute");
		}

		// Non-layout pages own their entity, so it takes the page key and name and the app's db
		// route, and a missing app fails here. Layouts skip this block and accept a null app.
		if (!isLayout) {
			entityMeta.setKey(key);
			entityMeta.setName(name);
			entityMeta.getRootEntity().setKey(key);
			if (bizappObj == null) {
				throw new KDException(BosErrorCode.bOS, String.format("Error:%s", ResManager
						.loadKDString("bizappid为空。", "DesignerData_0", "bos-designer-plugin")));
			}
			String dbRoute = bizappObj.getString("dbroute");
			entityMeta.getRootEntity().setdbRoute(dbRoute);
		}

		formMeta.setBizappId(bizappid);
		entityMeta.setBizappId(bizappid);
		// A missing forceGen counts as false; a present value must be a Boolean.
		Boolean forceGen = parameters.get("forceGen") == null ? Boolean.FALSE : (Boolean) parameters.get("forceGen");
		// Components from the bill and base templates are generated for new non-layout,
		// non-extension pages, or whenever forceGen is true.
		if ((!isLayout && !isExt) || forceGen) {
			DynamicComponentAssemble.genNewBillTemplate(formMeta, entityMeta, modelType, parentId);
			DynamicComponentAssemble.genNewBaseTemplate(formMeta, entityMeta, modelType, parentId);
		}

		// Binding happens before the entity id is set, so the form finally points at entityId
		// whatever the binding did.
		formMeta.bindEntityMetadata(entityMeta);
		formMeta.setEntityId(entityId);
		// Marks the build context as a new page so the design map built later treats it that way.
		createMetaBuildContext(formMeta);
		// ISV，环境标示的设置逻辑
		String currentIsv = ISVService.getISVInfo().getId();
		if (StringUtils.isBlank(currentIsv)) {
			throw new KDException(BosErrorCode.bOS, ResManager
					.loadKDString("当前数据中心未注册开发商，请使用超级管理员账号登录并注册开发商。", "DesignerData_1", "bos-designer-plugin"));
		}
		entityMeta.setIsv(currentIsv);
		formMeta.setIsv(currentIsv);
		String envRegion = DevportalCommonUtil.genEnvRegion();
		formMeta.setEnvRegion(envRegion);
		entityMeta.setEnvRegion(envRegion);
		// Runs after ISV and region are set. It affects only pages whose parent is one of the
		// listed system templates.
		changeHiddenToInvisible(parentId, formMeta);

		// Presence of the key alone turns global extension limits on for both form and entity; the
		// value itself is not read.
		if (parameters.get("enableGlobalExtLimits") != null) {
			entityMeta.setEnableGlobalExtLimits(Boolean.TRUE);
			formMeta.setEnableGlobalExtLimits(Boolean.TRUE);
		}
		// subSysId must be an Integer; the same value is set on form and entity.
		if (parameters.get("subSysId") != null) {
			entityMeta.setSubSysId((Integer) parameters.get("subSysId"));
			formMeta.setSubSysId((Integer) parameters.get("subSysId"));
		}

		return formMeta;
	}

	/**
	 * isCopy may be a Boolean or any value whose string form is "true" in any case; a missing key
	 * gives false. Copying goes to copyMeta. Otherwise a blank page is built, its root JS plugin
	 * initialized, and the zh_CN design map returned.
	 */
	public Map<String, Object> createBlankModel(Map<String, Object> parameters) {
		boolean isCopy = parameters.get("isCopy") instanceof Boolean ? (boolean) parameters.get("isCopy")
				: Boolean.parseBoolean(String.valueOf(parameters.get("isCopy")));
		if (isCopy) {
			return copyMeta(parameters);
		}
		FormMetadata formMeta = createBlankMetadata(parameters);
		initializeJsPlugin(formMeta);
		Map<String, Object> rtnMap = formMeta.buildDesignMeta(this.localeId);
		return rtnMap;
	}

	/**
	 * Only the first control is considered, and only when it is a FormAp. An empty item list does
	 * nothing.
	 */
	private void initializeJsPlugin(FormMetadata formMetadata) {
		if (formMetadata.getItems().size() > 0 && formMetadata.getItems().get(0) instanceof FormAp) {
			FormAp rootAp = (FormAp) formMetadata.getItems().get(0);
			rootAp.initializeJsPlugin();
		}
	}

	/**
	 * A fresh build context flagged as a new page replaces whatever context the form had.
	 */
	private void createMetaBuildContext(FormMetadata formMeta) {
		MetaBuildContext context = new MetaBuildContext();
		context.setNewPage(true);
		formMeta.setBuildContext(context);
	}

	/**
	 * Builds a design map for a layout page. Without a parent, a PC layout starts from the
	 * entity's default layout, saved as a child of it, else from the model template. With a parent
	 * it starts from the parent's default layout. Unlike createBlankMetadata it does not generate
	 * template components, set the entity's ISV or region, or convert hidden controls.
	 */
	public Map<String, Object> createOriginalLayout(Map<String, Object> parameters) {

		String modelType = (String) parameters.get("modelType");
		String key = (String) parameters.get("id");
		Object objName = parameters.get("name");
		// isRuntime is true only when its string form is "true" in any case. It is passed to
		// readDefaultLayout.
		boolean isRuntime = Boolean.parseBoolean(String.valueOf(parameters.get("isRuntime")));
		LocaleString name = null;
		if (objName instanceof LocaleString) {
			name = (LocaleString) objName;
		} else if (objName instanceof OrmLocaleValue) {
			Map<String, String> localNameMap = new HashMap<>(16);
			for (String loId : ((OrmLocaleValue) objName).keySet()) {
				localNameMap.put(loId, ((OrmLocaleValue) objName).get(loId));
			}
			name = LocaleString.fromMap(localNameMap);
		} else {
			name = new LocaleString(localeId, (String) objName);
		}
		String parentId = (String) parameters.get("parentId");
		Object layoutObj = parameters.get("islayout");
		String bizappid = (String) parameters.get("bizappid");
		String devType = (String) parameters.get("devType");
		devType = StringUtils.isBlank(devType) ? "0" : devType;

		boolean isLayout = false;
		// isPc is cleared only for mobile models without a parent. It limits the default-layout
		// lookup to PC layouts, because mobile pages start from their template.
		boolean isPc = true;
		if (layoutObj != null) {
			isLayout = (boolean) layoutObj;
		}

		FormMetadata formMeta;
		//有些类型有默认的父类，需要自动加上父类
		if (StringUtils.isBlank(parentId)) {
			if ("MobileListModel".equals(modelType)) {
				parentId = "766c473d000001ac";
				isLayout = false;
				isPc = false;
			} else if ("ReportFormModel".equals(modelType)) {
				parentId = "1b760aa100003bac";
			} else if ("MobileFormModel".equals(modelType) || "MobileBillFormModel".equals(modelType)) {
				isPc = false;
			}
		}
		// entityId is read early because the default-layout lookup for a parentless layout uses
		// it.
		String entityId = (String) parameters.get("entityId");
		IFormTemplate template = FormTemplateFactory.createTemplate(modelType);
		formMeta = null;
		if (StringUtils.isBlank(parentId)) {
			// Only a PC layout looks up the entity's default layout. A null result falls back to
			// the template below.
			if (isLayout && isPc) {
				formMeta = (FormMetadata) MetadataDao.readDefaultLayout(entityId, isRuntime);
			}
			if (formMeta == null) {
				formMeta = template.getFormMetadata();
			} else {
				String id = DBServiceHelper.genStringId();
				// The found layout becomes the parent of the new one: its id moves into parentId
				// and is appended to the inherit path before a fresh id replaces it. These calls
				// read getId, so they must come before setId. Example: layout L1 with path P gives
				// parent L1 and path "P,L1".
				formMeta.setParentId(formMeta.getId());
				formMeta.setInheritPath(formMeta.getInheritPath() + "," + formMeta.getId());
				formMeta.setId(id);
				formMeta.setModelType(modelType);
				formMeta.setDevType(devType);
			}

		} else {
			// With an explicit parent, the parent's default layout is the starting point,
			// re-identified the same way as in createBlankMetadata.
			formMeta = (FormMetadata) MetadataDao.readDefaultLayout(parentId, isRuntime);
			formMeta.setId(DBServiceHelper.genStringId());
			String inheritPath = formMeta.getInheritPath();
			formMeta.setModelType(modelType);
			formMeta.setParentId(parentId);
			// 换成扩展资料时引用基础资料
			if ("2".equals(devType)
					&& !"2".equals(formMeta.getDevType())) {
				formMeta.setMasterId(parentId);
			}
			formMeta.setDevType(devType);
			// Appends the parent to the inherit path, e.g. "A" and "B" give "A,B", and flags the
			// copied controls as inherited.
			if (!StringUtils.isEmpty(parentId)) {
				if (StringUtils.isBlank(inheritPath))
					inheritPath = parentId;
				else
					inheritPath = inheritPath + ',' + parentId;
				formMeta.setInheritPath(inheritPath);
				setInheritFlag(formMeta.getItems());
			}

		}
		// Key and name are set on the form for both the parent and the no-parent cases.
		formMeta.setKey(key);
		formMeta.setName(name);
		// JS plugin initialization happens here, before the entity is resolved, unlike
		// createBlankModel which does it after building the whole form.
		initializeJsPlugin(formMeta);
		EntityMetadata entityMeta;
		if (StringUtils.isNotBlank(entityId)) {

			// Layouts read the runtime entity; other pages read the entity with readMeta.
			if (isLayout) {
				entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
			} else {
				entityMeta = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
			}

		} else {
			// Same parent-entity takeover as in createBlankMetadata, minus the bill-specific page
			// setting resets.
			if (StringUtils.isNotBlank(parentId)) {
				if (isLayout) {
					entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
				} else {
					entityMeta = (EntityMetadata) MetadataDao.readMeta(formMeta.getEntityId(), MetaCategory.Entity);
				}
				entityMeta.setParentId(parentId);
				entityMeta.setId(formMeta.getId());
				entityMeta.setModelType(modelType);
				entityMeta.getRootEntity().setTemplate(false);

				setInheritFlag(entityMeta.getItems());
				entityId = formMeta.getId();
				String mobListEntityId = (String) parameters.get("mobListEntityId");
				if (StringUtils.isNotBlank(mobListEntityId)) {
					BillListAp billListAp = (BillListAp) formMeta.getItem("1DRUs1sCNW");
					if (billListAp != null) {
						billListAp.setEntityId(mobListEntityId);
					}
				}
			} else {
				entityMeta = (EntityMetadata) template.getEntityMetadata();
				entityId = formMeta.getId();
				entityMeta.setId(entityId);
			}
		}
		// Only non-layout pages rename the entity and need a business app, loaded with just its
		// dbroute; a missing app fails here.
		if (!isLayout) {
			entityMeta.setKey(key);
			entityMeta.setName(name);
			entityMeta.getRootEntity().setKey(key);

			if (StringUtils.isNotBlank(bizappid)) {
				DynamicObject bizapp = BusinessDataServiceHelper.loadSingle(bizappid, "bos_devportal_bizapp", "dbroute");
				String dbRoute = bizapp.getString("dbroute");
				entityMeta.getRootEntity().setdbRoute(dbRoute);
			} else {
				throw new KDException(BosErrorCode.bOS, String.format("Error:%s", ResManager
						.loadKDString("bizappid为空。", "DesignerData_0", "bos-designer-plugin")));
			}
		}
		// An optional source business object id is copied onto the form as a string.
		if (StringUtils.isNotBlank(parameters.get("srcBizObjId"))) {
			formMeta.setSrcBizObjId(parameters.get("srcBizObjId").toString());
		}
		createMetaBuildContext(formMeta);

		formMeta.setBizappId(bizappid);
		entityMeta.setBizappId(bizappid);
		// Binding happens before the entity id is set, so the form finally points at entityId.
		formMeta.bindEntityMetadata(entityMeta);
		formMeta.setEntityId(entityId);
		// ISV，环境标示的设置逻辑
		String currentIsv = ISVService.getISVInfo().getId();
		if (StringUtils.isBlank(currentIsv)) {
			throw new KDException(BosErrorCode.bOS, ResManager
					.loadKDString("当前数据中心未注册开发商，请使用超级管理员账号登录并注册开发商。", "DesignerData_1", "bos-designer-plugin"));
		}
		// Only the form receives the ISV and region here; the entity keeps the values it was read
		// or built with.
		formMeta.setIsv(currentIsv);
		formMeta.setEnvRegion(DevportalCommonUtil.genEnvRegion());
		Map<String, Object> rtnMap = formMeta.buildDesignMeta(this.localeId);

		return rtnMap;
	}

	/**
	 * Validates that control fields of base-data property fields, and the fields behind form field
	 * controls, sit on acceptable entities. Problems are recorded on the entity metadata as
	 * level-2 errors.
	 */
	private void checkMetaMapping(FormMetadata formMetadata, EntityMetadata entityMetadata){
        if (formMetadata.getModelType()=="BaseFormModel"
        		|| formMetadata.getModelType()=="BillFormModel"
				|| formMetadata.getModelType()=="MobileBillFormModel") {
        	// Boolean.getBoolean reads a JVM system property; only the value "true" in any case
        	// skips the mapping checks.
        	if (Boolean.getBoolean("ide.formdesigner.metamappingcheck.ignore"))
        		return;
			// Finds the nearest enclosing Entity of an item by walking parent ids upward. It
			// returns null for a null item, a blank parent id or a missing ancestor. Example: a
			// field under entry E under root R yields E.
			BiFunction<EntityItem, EntityMetadata, Entity> getParentEntryFunc = (it, meta) ->{
				if(it==null){
					return null;
				}
				String parentId = it.getParentId();
				Entity parent = null;
				while (StringUtils.isNotBlank(parentId) && parent==null) {
					EntityItem p = meta.getItemById(parentId);
					if(p instanceof Entity) {
						parent = (Entity)p;
						break;
					}
					if (p == null)
						break;
					parentId = p.getParentId();
				}
				return parent;
			};

			// Checks entity items first, then form controls, starting from the root container with
			// the root entity key as the expected entity.
			validateEntityItemMapping((Entity)entityMetadata.getRootEntity(), entityMetadata, getParentEntryFunc);
			validateControlMapping((ContainerAp)formMetadata.getRootAp(), entityMetadata.getRootEntity().getKey(), formMetadata, entityMetadata, getParentEntryFunc);
        }
    }

	/**
	 * 校验子单据体对应的父单据体是否添加，否则影响数据的正常录入
     */
    private void checkParentEntryAp(FormMetadata formMetadata, EntityMetadata entityMetadata){
		for (Entity it:entityMetadata.getEntitys()) {
			if (it instanceof SubEntryEntity) {
			}

		}

		// subEntryMap groups sub-entry controls by the key of their parent entry. allEntryApMap
		// records every entry key that has at least one control on the form.
		Map<String/*entryKey*/, List<EntryAp>/*SubEntries*/> subEntryMap = new HashMap<>();
		Map<String/*entryKey*/, List<EntryAp>> allEntryApMap = new HashMap<>(10);
		for (ControlAp ctl:formMetadata.getItems()) {
			if (ctl instanceof EntryAp) {
				EntryAp entryAp = (EntryAp) ctl;
				// Controls whose entry id the entity does not know are ignored. The cast assumes
				// getEntryById returns an EntryEntity.
				EntryEntity entry = (EntryEntity) entityMetadata.getEntryById(entryAp.getEntryId());
				if (entry != null) {
					List<EntryAp> entryApList = allEntryApMap.get(entry.getKey());
					if (entryApList == null) {
						entryApList = new ArrayList<>(2);
						allEntryApMap.put(entry.getKey(), entryApList);
					}
					entryApList.add((EntryAp) ctl);
					// For a sub-entry, its control is filed under its parent entry's key, provided
					// that parent entry exists in the entity.
					if (entry instanceof SubEntryEntity) {
						String parentEntityId = ((SubEntryEntity) entry).getParentId();
						EntryEntity entity = (EntryEntity) entityMetadata.getEntryById(parentEntityId);
						if (entity != null) {
							List<EntryAp> subList = subEntryMap.get(entity.getKey());
							if (subList == null) {
								subList = new ArrayList<>();
								subEntryMap.put(entity.getKey(), subList);
							}
							subList.add(entryAp);
						}
					}
				}
			}
		}

		// A sub-entry whose parent entry has no control on the form gives one warning per
		// sub-entry control. Example: sub-entry S under entry E with only S placed warns once,
		// naming S.
		for (Map.Entry<String, List<EntryAp>> ent:subEntryMap.entrySet()) {
			String parentEntryKey=ent.getKey();
			if(allEntryApMap.get(parentEntryKey)!=null)
				continue;
 			for (EntryAp subAp : ent.getValue()) {
 				addBuildError(1, subAp.getName().getLocaleValue(), MessageFormat.format(ResManager.loadKDString("请添加子单据体{0}对应的父单据体，以确保数据的正常录入及展示。","DesignerData_83", "bos-designer-plugin"
 				), subAp.getName().getLocaleValue()),entityMetadata);
			}
		}

	}


    /**
     * Tells checkNumberConstraint which of the four related metadata it is scanning: form, list,
     * mobile form or mobile list. Codes 1 to 4 are held as short. Range-field key checks run only
     * for Form.
     */
    enum MetaType {
        Form(1),
        List(2),
        MobForm(3),
        MobList(4);

        private short nCode;

        MetaType(int code) {
            nCode = (short) code;
        }

        public short getValue() {
            return nCode;
        }
    }
    
    /**
     * 校验控件映射信息
     */
    private void validateControlMapping(ContainerAp entryAp, String currenEntryKey, FormMetadata formMetadata,
        EntityMetadata entityMetadata, BiFunction<EntityItem, EntityMetadata, Entity> getParentFunc) {
        // Recursive over containers. A field control whose field's nearest entity differs,
        // ignoring case, from the current entry key gets an error. An entry control without an
        // entity gets an error, and a bound one recurses with its own key as the expected one.
        // Other controls are not descended into.
        List<ControlAp> items = entryAp.getItems();
        for (ControlAp ctl : items) {
            if (ctl instanceof FieldAp) {
                Entity entry = getParentFunc.apply(((FieldAp) ctl).getField(), entityMetadata);
                if (entry != null && !StringUtils.equalsIgnoreCase(entry.getKey(), currenEntryKey)) {
                    addBuildError(2, ctl.getName().getLocaleValue(), MessageFormat
                        .format(ResManager.loadKDString("“{0}”{1}的控制字段不在符合要求的实体上。",
                                "DesignerData_127", "bos-designer-plugin", new Object[] {}),
                        ctl.getName().getLocaleValue(), ctl.getKey()), entityMetadata);
                }
            } else if (ctl instanceof EntryAp) {
                if (((EntryAp) ctl).getEntry() == null) {
                    addBuildError(2, ctl.getName().getLocaleValue(),
                        MessageFormat.format(ResManager.loadKDString("“{0}”{1}未绑定实体。", "DesignerData_84",
                                "bos-designer-plugin", new Object[] {}), ctl.getName().getLocaleValue(), ctl.getKey()),
                        entityMetadata);
                } else {
                    validateControlMapping((ContainerAp) ctl, ((EntryAp) ctl).getEntry().getKey(), formMetadata,
                        entityMetadata, getParentFunc);
                }
            }
        }
    }

    /**
     * 校验字段映射信息
     */
    private void validateEntityItemMapping(Entity entity, EntityMetadata entityMetadata,
        BiFunction<EntityItem, EntityMetadata, Entity> getParentFunc) {
        // Case-insensitive set of entity keys a control field may live on: the root, and for an
        // entry also the entry itself and each enclosing entity.
        Map<String, String> acceptedEntityKeys = new CaseInsensitiveMap(3);
        Map<EntityItem, Field> controlFields = new LinkedHashMap<>(10);
        acceptedEntityKeys.put(entityMetadata.getRootEntity().getKey(), entityMetadata.getRootEntity().getKey());
        if (entity instanceof EntryEntity) {
            // 当前实体
            acceptedEntityKeys.put(entity.getKey(), entity.getKey());
            // 上层实体
            Entity p = getParentFunc.apply(entity, entityMetadata);
            while (p != null) {
                acceptedEntityKeys.put(p.getKey(), p.getKey());
                p = getParentFunc.apply(p, entityMetadata);
            }
        }
        List<EntityItem<?>> items = entity.getItems();
        // Only base-data property fields that have a control field are collected. Nested entries
        // are validated recursively with their own accepted keys.
        for (EntityItem item : items) {
            if (item instanceof BasedataPropField) {
                Field controlField = ((Field) item).getControlField();
                if (controlField == null) {
                    continue;
                }
                controlFields.put(item, controlField);
            } else if (item instanceof EntryEntity) {
                validateEntityItemMapping((Entity) item, entityMetadata, getParentFunc);
            }
        }
        for (Map.Entry<EntityItem, Field> it : controlFields.entrySet()) {
            // The control field must sit on an accepted entity; if so, a base-data property field
            // also needs that entity to be its own nearest entity. Example: a property on entry E
            // whose control field is on root R passes the first test but fails the second.
            Entity entry = getParentFunc.apply(it.getValue(), entityMetadata);
            boolean isBasePropField = it.getKey() instanceof BasedataPropField;
            Entity basePropEntry = null;
            if (isBasePropField) {
                basePropEntry = getParentFunc.apply(it.getKey(), entityMetadata);
            }
            if (entry == null || acceptedEntityKeys.get(entry.getKey()) == null) {
                addBuildError(2, it.getValue().getName().getLocaleValue(),
                    MessageFormat
                        .format(ResManager.loadKDString("“{0}”{1}的控制字段不在当前实体或上层实体上。",
                                "DesignerData_85", "bos-designer-plugin", new Object[] {}),
                            it.getKey().getName().getLocaleValue(), it.getKey().getKey()),
                    entityMetadata);
            } else {
                if (isBasePropField
                    && (basePropEntry == null || !StringUtils.equalsIgnoreCase(entry.getKey(), basePropEntry.getKey()))) {
                    addBuildError(2, it.getValue().getName().getLocaleValue(),
                        MessageFormat.format(
                            ResManager.loadKDString("基础资料属性字段“{0}”{1}的绑定的基础资料字段不在当前实体上。", "DesignerData_87",
                                "bos-designer-plugin", new Object[] {}),
                            it.getKey().getName().getLocaleValue(), it.getKey().getKey()),
                        entityMetadata);
                }
            }
        }
    }

    /**
     * 创建打印模版
     * @param parameters
     * {name:1,id:1,bizappid:1,modelType:1,subSystem:1,entityId:1}
     */
    public Map<String, Object> createPrintModel(Map<String, Object> parameters) {
        // Builds an unsaved print template from the model's template; the factory result must be a
        // PrintFormTemplate. The design map is extended with modelType, bizappid (empty string
        // when null) and subSystem (1 when null).
        Map<String, Object> tMap = new HashMap<String, Object>();
        String modelType = (String) parameters.get("modelType");
        String key = (String) parameters.get("id");
        String bizappid = (String) parameters.get("bizappid");
        Integer subSystemId = (Integer) parameters.get("subSystem");
        Object objName = parameters.get("name");
        LocaleString name = null;
        if (objName instanceof LocaleString) {
            name = (LocaleString) objName;
        } else if (objName instanceof OrmLocaleValue) {
            Map<String, String> localNameMap = new HashMap<>(16);
            for (String loId : ((OrmLocaleValue) objName).keySet()) {
                localNameMap.put(loId, ((OrmLocaleValue) objName).get(loId));
            }
            name = LocaleString.fromMap(localNameMap);
        } else {
            name = new LocaleString(localeId, (String) objName);
        }
        IFormTemplate template = FormTemplateFactory.createTemplate(modelType);
        PrintMetadata formMeta = ((PrintFormTemplate) template).getPrintMetadata();

        // The print template takes the current ISV directly; no blank-ISV check is made on this
        // path.
        formMeta.setIsv(ISVService.getISVInfo().getId());

        formMeta.setKey(key);
        formMeta.setName(name);
        String entityId = (String) parameters.get("entityId");
        // Only entityId is carried forward from this block. An explicit id is kept as given;
        // otherwise the template's entity is re-keyed to the print template's own id, and that id
        // becomes the entity id.
        if (StringUtils.isNotBlank(entityId)) {
            EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        } else {
            EntityMetadata entityMeta = template.getEntityMetadata();
            entityId = formMeta.getId();
            entityMeta.setId(entityId);
        }
        formMeta.setEntityId(entityId);
        tMap = formMeta.buildDesignMeta(localeId);
        tMap.put("modelType", modelType);
        tMap.put("bizappid", bizappid == null ? "" : bizappid);
        tMap.put("subSystem", subSystemId == null ? 1 : subSystemId);
        return tMap;
    }

    /**
     * Flags each element as inherited from a parent. An empty list does nothing; a null list
     * throws.
     */
    private void setInheritFlag(List<? extends AbstractElement> els) {
        for (AbstractElement el : els) {
            el.setInherit(true);
        }
    }

    /**
     * Delegates to MetadataDao. checkForm reads a true result for a changed key as "form key
     * already exists".
     */
    public boolean checkNumber(String number) {
        return MetadataDao.checkNumber(number);
    }
    
    /**
     * Static delegates to MetadataDao lookups by metadata id, used here by checkForm and available
     * to callers without an instance.
     */
    public static String getMasterId(String id){
    	return MetadataDao.getMasterId(id);
    }
    
    public static String getNumberById(String id){
    	return MetadataDao.getNumberById(id);
    }
    
    public static String getEntityNumberById(String id){
    	return MetadataDao.getEntityNumberById(id);
    }

    /**
     * Delegates the name check to MetadataDao.
     */
    public boolean checkName(String name) {
        return MetadataDao.checkName(name);
    }

    /**
     * Every save overload ends in saveDesignMetadata. This one saves non-draft without old
     * content, so old and new metadata are the same object.
     */
    public Map<String, Object> save(Map<String, Object> content) {
        return saveDesignMetadata(content, false);
    }

    /**
     * With old content the comparison checks (template flag, encryption, sharding, pk type, table
     * and field renames, scale and length) compare against that older version.
     */
    public Map<String, Object> save(Map<String, Object> content, Map<String, Object> oldContent) {
        return saveDesignMetadata(content, oldContent, false);
    }

    public Map<String, Object> save(Map<String, Object> content, boolean isDraft) {
        return saveDesignMetadata(content, isDraft);
    }

    /**
     * Converts client content to design-meta rows without saving. The entity is included only when
     * the form owns it (form id equals entity id); otherwise only the form's rows are produced.
     */
    public List<AbstractDesignMeta> getDesignerMeatadata(Map<String, Object> content) {
        Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
        String modelType = (String) formMeta.get("ModelType");
        AbstractMetadata metadata = convertTo(content, modelType);
        MetadataWriter writer = new MetadataWriter(metadata.getModelType());
        if (metadata instanceof FormMetadata) {
            EntityMetadata entityMetadata = ((FormMetadata) metadata).getEntityMetadata();
            FormMetadata formMetadata = (FormMetadata) metadata;
            if (!formMetadata.getId().equals(formMetadata.getEntityId())) {
                return writer.convertToDesignMeta(new AbstractMetadata[] {metadata});
            } else {
                return writer.convertToDesignMeta(new AbstractMetadata[] {metadata, entityMetadata});
            }
        } else {
            return writer.convertToDesignMeta(new AbstractMetadata[] {metadata});
        }
    }

    /**
     * Round-trips client content to metadata and back into a design map in the requested language,
     * without checks.
     */
    public Map<String, Object> getMeatadata(Map<String, Object> content, String lang) {
        Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
        String modelType = (String) formMeta.get("ModelType");
        AbstractMetadata metadata = convertTo(content, modelType);
        return metadata.buildDesignMeta(lang);
    }

    /**
     * Convenience overload with no old content.
     */
    public Map<String, Object> saveDesignMetadata(Map<String, Object> content, boolean isDraft) {
        return saveDesignMetadata(content, null, isDraft);
    }
    
    /**
     * Converts content and optional old content to metadata, checks it, and saves. Order: ISV
     * registration, ISV ownership, then for forms the key suffix, hyperlinks, HTML and extension
     * plugins, each returning a failure map at once. Then, unless drafting, the entity checks run,
     * and any level-2 entity error aborts while level-1 ones become warnings. The writer's result
     * finally receives id, warning and the joined warnings.
     */
    protected Map<String, Object> saveDesignMetadata(Map<String, Object> content, Map<String, Object> oldContent,
        boolean isDraft) {
        Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
        String modelType = (String) formMeta.get("ModelType");
        AbstractMetadata metadata = convertTo(content, modelType);
        // Without oldContent the old metadata is the very same object as the new one, so
        // comparison checks see no difference.
        AbstractMetadata oldMetadata = metadata;
        if (oldContent != null) {
            oldMetadata = convertTo(oldContent, modelType);
        }
        MetadataWriter writer = getMetadataWriter(modelType);
        Map<String, Object> result = null;
        List<String> warnInfo = new ArrayList<String>();
        String currentIsv = ISVService.getISVInfo().getId();
        // With no registered developer the save fails before any metadata check, returning a
        // single error.
        if (StringUtils.isBlank(currentIsv)) {
            result = new HashMap<>();
            result.put("success", false);
            List<ErrorInfo> errors = new ArrayList<>();
            ErrorInfo errInfo = new ErrorInfo();
            errInfo.setError(ResManager.loadKDString("当前数据中心未注册开发商，请使用超级管理员账号登录并注册开发商。",
                "DesignerData_1", "bos-designer-plugin", new Object[] {}));
            errors.add(errInfo);
            result.put("errors", errors);
            return result;
        }

        String metadataIsv = metadata.getIsv();
        // When the current ISV equals this fixed id and the metadata has no ISV, the metadata is
        // claimed for the current ISV, so the ownership check that follows passes.
        if ("kingdee".equalsIgnoreCase(currentIsv) && StringUtils.isBlank(metadataIsv)) {
            // 当前开发商为平台开发商且元数据isv为空时，填充isv
            metadata.setIsv(currentIsv);
        }
        // Extension metadata (devType "2") keep the ISV sign they already carry.
        if (metadata instanceof FormMetadata && !"2".equals(metadata.getDevType())) {
            // 开发方式不为"2"的表单，按表单标识设置开发商标识
            metadata.setIsvSign(ISVService.getIsvSign(((FormMetadata) metadata).getKey()));
        }
        // A non-null result means the metadata belongs to another developer; it is returned
        // unchanged as the save result.
        result = checkIsv(content, metadata, currentIsv);
        if (result != null) {
            return result;
        }
        if (metadata instanceof FormMetadata) {
            //单据编号check
            if (!checkNumber((FormMetadata) metadata)) {
                result = new HashMap<>();
                result.put("success", false);
                result.put("errors", metadata.getBuildErrors());
                return result;
            }
            //验证地址是否正确
            if (!checkUrl((FormMetadata) metadata)) {
                result = new HashMap<>();
                result.put("success", false);
                result.put("errors", metadata.getBuildErrors());
                return result;
            }
            
            if(!checkHtml((FormMetadata) metadata)) {
            	result = new HashMap<>();
                result.put("success", false);
                result.put("errors", metadata.getBuildErrors());
                return result;
            }
            // Extension plugins may add level-2 errors to the form metadata, which end the save.
            // Since it reads all build errors of the form, level-1 HTML findings recorded by
            // checkHtml also become warnings here.
            result = extPluginCheck(metadata,oldMetadata,modelType,warnInfo);
            if(result != null) {
               return result;
            }
            
            EntityMetadata entityMetadata = ((FormMetadata) metadata).getEntityMetadata();
            // The cast assumes old content also converts to a FormMetadata.
            final EntityMetadata oldentityMetadata = ((FormMetadata) oldMetadata).getEntityMetadata();
            if (entityMetadata != null) {
            	// The entity carries the same ISV sign as the form.
            	entityMetadata.setIsvSign(metadata.getIsvSign());
                // Drafts skip every entity check in this block but still go through the error
                // screening and the save below.
                if (!isDraft) {
                    checkFormName((FormMetadata) metadata);

                    checkEntityId(metadata);

                    checkFieldKey(metadata);

                    // checkEmptyFieldId collects card-entry predicates into the list it is given.
                    // A fresh list per call keeps the form pass and the list pass apart.
                    checkEmptyFieldId(metadata, entityMetadata, new ArrayList<>());

                    FormAp rootAp = ((FormMetadata) metadata).getRootAp();
                    if (rootAp instanceof BillFormAp) {
                        FormMetadata listMeta=((BillFormAp) rootAp).getListMeta();
                        checkEmptyFieldId(listMeta, entityMetadata, new ArrayList<>());
                    }

                    // Only extensions are affected: the template flag may not differ from the old
                    // entity.
                    checkExtIsChangeTemplate(entityMetadata, oldentityMetadata);

                    checkBillType(entityMetadata);

                    // Warns when the version control field's control does not fire update events.
                    checkNameVersionControl(entityMetadata, (FormMetadata) metadata);

                    checkFieldName(entityMetadata, modelType);
                    
                    // 单据特定配置检查
                    checkForm(entityMetadata, oldentityMetadata, modelType);

                    // 加密字段检查
                    checkEncryptField(entityMetadata, oldentityMetadata);

                    // 分片或索引字段检查
                    checkInShardingOrIndicesField(entityMetadata, oldentityMetadata, modelType);

                    checkItemClassType(entityMetadata);

                    // 分组字段检查
                    checkGroupField(entityMetadata);

                    //金额合计字段检查
                    checkAmountSummaryField(entityMetadata);

                    //检查字段名重复
                    checkRepeatFieldName(entityMetadata);

                    checkParentEntryAp((FormMetadata) metadata, entityMetadata);
                    
                    // Also recurses into the list, mobile form and mobile list of a bill form,
                    // each labelled with its own localized type name.
                    checkNumberConstraint((FormMetadata) metadata, entityMetadata, ResManager.getLocaleString("表单", "MetaIsvCheck_0", "bos-designer-plugin"), MetaType.Form);
 
                    // 校验控件属性约束
                    checkControlStrategyConstraint(entityMetadata);
                    
                    // These four range checks cover blank generated names, repeated start and end
                    // keys per entity, and start and end keys clashing with keys anywhere in the
                    // metadata.
                    checkDateRangeStartEndName(entityMetadata);
                    
                    checkTimeRangeStartEndName(entityMetadata);
                    
                    checkDateTimeRangeStartEndKey(entityMetadata);
                    
                    checkDateRangeTimeRangeKey(entityMetadata);
                    
                    // Balance models run an extra checker on the entity before the shared tail of
                    // checks.
                    if("BalanceModel".equals(modelType)) {
                    	new BalanceTbChecker(entityMetadata).checkMetadata();
                    }
                    //检查数据维度相关
                    checkDataDimension(entityMetadata);
                    
                  //汇率字段分组校验
                    checkExchangeRateGroupField((FormMetadata) metadata,entityMetadata);
                    
                    //检查表改字段
                    checkTableAndFieldChange(entityMetadata, oldentityMetadata, modelType);
                    
                    // Compares the root pk type with the old entity for bill and base models.
                    checkPkTypeChange(entityMetadata,oldentityMetadata, modelType);
                    
                    //检查分录分页行数
                    checkEntryPageRow((FormMetadata) metadata);
                    
                    //检查e+combo属性设置
                    checkEcomboProperties(entityMetadata);
                }
                // An error list made only of level-1 entries is treated as warnings. Otherwise
                // only the level-2 entries are returned and the save stops. Example: one level-1
                // and one level-2 entry return just the level-2 one.
                if (!entityMetadata.getBuildErrors().isEmpty()) {
                    // 存在非警告级别的错误时，返回错误级别的错误，否则作为警告信息
                	if (!entityMetadata.getBuildErrors().stream().allMatch(error -> error.getLevel() == 1)) {
                		List<ErrorInfo> errors = entityMetadata.getBuildErrors().stream()
                                .filter((error) -> error.getLevel() == 2).collect(Collectors.toList());
                		result = new HashMap<>();
                        result.put("success", false);
                        result.put("errors", errors);
                		return result;
                	}
                	entityMetadata.getBuildErrors().stream().forEach(e -> {
                		warnInfo.add(e.getError());
                	});
                }   
            }
            // Forms owning their entity save both in one writer call; a form bound to another
            // entity saves alone.
            FormMetadata formMetadata = (FormMetadata) metadata;
            if (!formMetadata.getId().equals(formMetadata.getEntityId())) {
                result = writer.save(isDraft, new AbstractMetadata[] {metadata});
            } else {
                result = writer.save(isDraft, new AbstractMetadata[] {metadata, entityMetadata});
            }

        } else if (metadata instanceof PrintMetadata) {
            // 检查表单标识是否重复
            String key = (String) formMeta.get("Key");
            // The metadata's own id is passed with the key; a true result records a level-2 Key
            // error and stops the save.
            boolean isExistNumber = MetadataDao.checkNumber(key, metadata.getId());
            if (isExistNumber) {
                ErrorInfo info = new ErrorInfo();
                info.setItemId(metadata.getId());
                info.setPropertyName("Key");
                info.setType("formmeta");
                info.setLevel(2);
                info.setError(ResManager.loadKDString("表单标识已存在。", "DesignerData_4", "bos-designer-plugin", new Object[] {}));
                metadata.addError(info);
                result = new HashMap<>();
                result.put("success", false);
                result.put("errors", metadata.getBuildErrors());
                return result;
            }

            // A print template without an app takes the app of its bound entity's form, and the
            // relation table row for this form is updated to that app id within a required
            // transaction.
            if (StringUtils.isBlank(metadata.getBizappId())) {
                String entityId = ((PrintMetadata) metadata).getEntityId();
                DynamicObject appInfo = BizAppServiceHelp.getBizAppByFormID(entityId);
                String appId = (String) appInfo.getPkValue();
                metadata.setBizappId(appId);
                // update关联表中的关联应用id
                String formId = metadata.getId();
                String sql = String.format("update %s set  fbizappid = ? where fformid = ?",
                    "t_meta_bizunitrelform");
                SqlParameter[] params = new SqlParameter[] {new SqlParameter("fbizappid", 12, appId),
                    new SqlParameter("fformid", 12, formId)};
                // KDException and OrmException propagate unchanged; any other failure is wrapped
                // as a SQL error carrying its message.
                try (TXHandle h = TX.required()) {
                    DB.execute(DBRoute.meta, sql, params);
                } catch (Exception e) {
                    if (e instanceof KDException) {
                        throw (KDException) e;
                    } else if (e instanceof OrmException) {
                        throw (OrmException) e;
                    } else {
                        throw new KDException(e, BosErrorCode.sQL,
                            new Object[] {String.format("Error:%s.", e.getMessage())});
                    }
                }
            }

            result = writer.save(isDraft, new AbstractMetadata[] {metadata});
        } else {
            result = writer.save(isDraft, new AbstractMetadata[] {metadata});
        }
        // Runs after any writer save, whether or not the writer reported errors. Cache clearing is
        // handed to the shared pool, so the save returns without waiting for it.
        clearSubRuntimeMeta(metadata);
        try {
            // Level-1 entries from the writer join the warnings. A failure while reading them is
            // only logged, so the save result is still returned.
            List<ErrorInfo> saveError = (List<ErrorInfo>) result.get("errors");
            if (saveError != null) {
                for (ErrorInfo errorInfo : saveError) {
                    if (errorInfo.getLevel() == 1) {
                        warnInfo.add(errorInfo.getError());
                    }
                }
            }
        } catch (Exception e) {
            log.error("DesignerData.save err, msg: " + e.getMessage(), e);
        }
        // Warnings are joined with spaces and appended directly to the writer's message. Example:
        // message "ok" with warnings A and B becomes "okA B", and warning is set to true.
        if(!warnInfo.isEmpty()) {
            result.put("id",metadata.getId());
            result.put("warning", true);
            result.put("message",result.get("message")+String.join(" ", warnInfo));
        }
        return result;
    }

    /**
     * 检查多类别基础资料和辅助属性的基础资料类型是否存在
     */
    private void checkEcomboProperties(EntityMetadata entityMetadata) {
        // Both checks scan the entity's top-level item list. An unset or unknown type field id on
        // an item-class field, or ref field id on a flex field, is a level-2 error.
        List<EntityItem<?>> entityList = entityMetadata.getItems();
        for (EntityItem<?> entity : entityList) {
            if (entity instanceof ItemClassField) {
                ItemClassField itemClassField = (ItemClassField) entity;
                String typeFieldId = itemClassField.getTypeFieldId();
                Field<?> field = entityMetadata.getFieldById(typeFieldId);
                if (StringUtils.isBlank(typeFieldId) || field == null) {
                    addBuildError(2, "TypeFieldId", String
                            .format(ResManager.loadKDString("多类别基础资料【%s】的基础资料类型未设置。", "ItemClassField_2", "bos-metadata"),
                                    itemClassField.getName()),
                        entityMetadata);
                }
                // An item-class field is not examined again as a flex field.
                continue;
            }
            if (entity instanceof FlexField) {
                FlexField flexField = (FlexField) entity;
                String refBaseFieldId = flexField.getRefBaseFieldId();
                Field<?> field = entityMetadata.getFieldById(refBaseFieldId);
                if (StringUtils.isBlank(refBaseFieldId) || field == null) {
                    addBuildError(2, "RefBaseFieldId",
                        String.format(ResManager.loadKDString("%s：关联的基础资料不能为空。", "FlexField_2", "bos-metadata"),
                            flexField.getName()),
                        entityMetadata);
                }
            }
        }
    }

    /**
     * 校验当前isv与元数据isv是否一致
     * 
     * @return 不为null,则校验不通过
     */
    protected Map<String, Object> checkIsv(Map<String, Object> content, AbstractMetadata metadata, String currentIsv) {

        // Skipped only when isDeveloper is a Boolean true. Otherwise the metadata's ISV must equal
        // the current one, ignoring case. Print models get a "copy it first" message, others an
        // "extend it first" message.
        if ((!(content.get("isDeveloper") != null && (boolean)content.get("isDeveloper")))// isDeveloper为true时不校验isv
            && !currentIsv.equalsIgnoreCase(metadata.getIsv())) {

            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            List<ErrorInfo> errors = new ArrayList<>();
            ErrorInfo errInfo = new ErrorInfo();
            String message = "";
            if (metadata.getModelType().equals("PrintModel")) {
                message = String.format(ResManager.loadKDString("修改的打印模板不属于当前开发商%s，无法保存。请复制该元数据后再进行修改。",
                    "DesignerData_2", "bos-designer-plugin"), currentIsv);
            }
            else {
                message = String.format(ResManager.loadKDString("修改的元数据不属于当前开发商%s，无法保存。请扩展该元数据后再进行修改。",
                    "DesignerData_3", "bos-designer-plugin"), currentIsv);
            }
            errInfo.setError(message);
            errors.add(errInfo);
            result.put("errors", errors);
            return result;
        }
        return null;
    }

    /**
     * Subclasses may override this to return a different writer for saveDesignMetadata.
     */
    protected MetadataWriter getMetadataWriter(String modelType) {
        return new MetadataWriter(modelType);
    }

    /**
     * For non-extension forms, flow rules whose ObjectId is not this form's id are rebound to this
     * form with a newly generated reference id, on the PC root and on a bill's mobile root.
     */
    private void checkKFlowRule(FormMetadata formMetadata) {
        String masterId = formMetadata.getMasterId();
        if (StringUtils.isNotBlank(masterId)) {
            return;
        }
        FormAp formAp = formMetadata.getRootAp();
        if (formAp == null) {
            return;
        }
        String formId = formMetadata.getId();
        IFlowDesignService flowService = getKFlowService();
        List<FormRule> rules = formAp.getRules();
        for (FormRule rule : rules) {
            if (RuleType.KFlowRule.name().equals(rule.getRuleType())) {
                Map<String, Object> extProps = rule.getExtProps();
                // A matching ObjectId leaves the rule, including its RefId, untouched.
                if (extProps != null && !StringUtils.equals((String)extProps.get("ObjectId"), formId)) {// 表单ID不一致处理
                    extProps.put("ObjectId", formId);
                    extProps.put("RefId", flowService.genReferenceId());
                }
            }
        }
        //移动端formRule
        if (formAp instanceof BillFormAp && ((BillFormAp) formAp).getMobMeta() != null && ((BillFormAp) formAp).getMobMeta().getRootAp() != null) {
            List<FormRule> mobileFormRules = ((BillFormAp) formAp).getMobMeta().getRootAp().getRules();
            for (FormRule mFormRule : mobileFormRules) {
                if (RuleType.KFlowRule.name().equals(mFormRule.getRuleType())) {
                    Map<String, Object> extProps = mFormRule.getExtProps();
                    if (extProps != null && !StringUtils.equals((String)extProps.get("ObjectId"), formId)) {
                        extProps.put("ObjectId", formId);
                        extProps.put("RefId", flowService.genReferenceId());
                    }

                }
            }
        }
    }

    /**
     * Collects kflow operations whose parameter yields a String refId, looks up those references,
     * and gives every parameter whose reference resource is another entity a new reference id.
     * refId must parse as a long. Two operations with the same refId keep only the last parameter.
     */
    private void checkKFlowOp(EntityMetadata entityMetadata) {
        String masterId = entityMetadata.getMasterId();
        if (StringUtils.isNotBlank(masterId)) {
            return;
        }
        if (entityMetadata.getRootEntity() == null
            || CollectionUtils.isEmpty(entityMetadata.getRootEntity().getOperations())) {
            return;
        }
        List<Operation> ops = entityMetadata.getRootEntity().getOperations();
        Map<Long, Object> refParaMap = new HashMap<Long, Object>(16);
        for (Operation op : ops) {
            if ("kflow".equalsIgnoreCase(op.getOperationType()) && op.getParameter() instanceof KFlowOpParameter) {
                KFlowOpParameter parameter = (KFlowOpParameter)op.getParameter();
                Map<String, Object> opParam = parameter.createEntityOperateParameter(entityMetadata);
                if (opParam.get("refId") instanceof String) {
                    String refId = (String)opParam.get("refId");
                    refParaMap.put(Long.parseLong(refId), parameter);
                }
            }
        }
        List<Long> refList = new ArrayList<>(refParaMap.keySet());
        DynamicObjectCollection col = queryByRefId(refList);
        // A null collection means there were no refIds, so nothing is rebound.
        if (col != null) {
            // 引用的资源与当前实体不一致时，重新生成引用Id
            String entityId = entityMetadata.getId();
            IFlowDesignService service = getKFlowService();
            for (DynamicObject obj : col) {
                if (obj != null) {
                    DynamicObject resource = obj.getDynamicObject("resourceid");
                    if (resource != null && !StringUtils.equals(entityId, resource.getString("id"))) {
                        KFlowOpParameter parameter = (KFlowOpParameter)refParaMap.get(obj.getLong("id"));
                        parameter.setRefId(service.genReferenceId());
                    }
                }
            }
        }
    }

    /**
     * Returns null for an empty list so callers skip the query. Otherwise loads the matching
     * reference records by id in one query.
     */
    private DynamicObjectCollection queryByRefId(List<Long> refList) {
        if (CollectionUtils.isEmpty(refList)) {
            return null;
        }
        ORM orm = ORM.create();
        QFilter[] filters = {new QFilter("id", "in", refList.toArray(new Object[refList.size()]))};
        return orm.query("kf_reference", filters);
    }

    /**
     * 执行外部插件进行校验
     * 
     * @return 返回错误信息
     */
    private Map<String, Object> extPluginCheck(AbstractMetadata metadata, AbstractMetadata oldMetadata, String modelType,
        List<String> warnInfo) {

        // Every registered designer-data extension plugin is called with the same event and may
        // add errors to the metadata. The casts assume form metadata on both sides.
        PluginProxy<IDesignerDataExtPlugin> extPluginProxy = new PluginProxyImpl().create(null, IDesignerDataExtPlugin.class);
        DesignerDataCheckEvent event = new DesignerDataCheckEvent((FormMetadata)metadata, (FormMetadata)oldMetadata, modelType);
        extPluginProxy.callReplace(plugin -> checkWithPlugin(event, plugin));

        // Only level-2 entries count as failures; everything else recorded on the form becomes a
        // warning below.
        List<ErrorInfo> errorInfoList = metadata.getBuildErrors().stream()
            .filter(error -> error.getLevel() == 2).collect(Collectors.toList());
        // 存在错误时返回错误信息
        if (!errorInfoList.isEmpty()) {
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("errors", errorInfoList);
            return result;
        }

        metadata.getBuildErrors().stream().forEach(e->warnInfo.add(e.getError()));
        return null;
    }

    /**
     * Adapter for callReplace, which expects a function; the Void result is null.
     */
    private Void checkWithPlugin(DesignerDataCheckEvent event, IDesignerDataExtPlugin plugin) {
        plugin.check(event);
        return null;
    }

    /**
     * 检查主键类型是否变更,变更了提示
     * 
     * @param entityMetadata 新单据元数据
     * @param oldEntityMetadata 老单据元数据
     * @param modelType modelType
     */
    private void checkPkTypeChange(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata, String modelType) {
        // Only bill and base models, and only when old metadata exists. A changed pk type is a
        // warning asking to confirm the table matches, not an error.
        if (oldEntityMetadata != null && ("BillFormModel".equals(modelType) || "BaseFormModel".equals(modelType))) {
            int pkType = entityMetadata.getRootEntity().getPkType();
            int oldPkType = oldEntityMetadata.getRootEntity().getPkType();
            if (pkType != oldPkType) {
                addBuildError(1, "PkType",
                    ResManager.loadKDString("主键类型已发生变化，请确认是否和数据表一致。", "DesignerData_96", "bos-designer-plugin"),
                    entityMetadata);
            }
        }
    }

    /**
     * 检查分录分页条数：默认分页条数必须小于等于最大分页条数
     */
    private void checkEntryPageRow(FormMetadata formMetadata) {
        // For split-page entries with a max page row set, a page row of 0 is measured as 5000.
        // Example: max 1000 with page row 0 fails (5000 > 1000); page row 200 passes; page row
        // 2000 fails. The max must be an integer string, else parseInt throws.
        List<ControlAp<?>> controlAps = formMetadata.getItems();
        for (ControlAp<?> ap : controlAps) {
            if (ap instanceof EntryAp) {
                EntryAp entryAp = (EntryAp)ap;
                boolean isSplitPage = entryAp.isSplitPage();
                int pageRow = entryAp.getPageRow();
                String maxPageRow = entryAp.getMaxPageRow();
                if (!isSplitPage || StringUtils.isBlank(maxPageRow)) {
                    continue;
                }
                int maxPageRowInt = Integer.parseInt(maxPageRow);
                if ((pageRow == 0 && 5000 > maxPageRowInt) || (pageRow != 0 && pageRow > maxPageRowInt)) {
                    String msg = String.format(
                        ResManager.loadKDString("%1$s的默认分页条数值，必须小于等于最大分页条数。", "DesignerData_131", "bos-designer-plugin"),
                        entryAp.getName());
                    addBuildError(2, "MaxPageRow", msg, formMetadata.getEntityMetadata());
                }
            }
        }
    }

    /**
     * 当启用单据类型后，检查默认布局是否存在值 若存在，直接提示用户
     */
    private void checkBillType(EntityMetadata entityMetadata) {
        // With bill type control on, any non-blank value in the default page JSON map is an error.
        // Example: a map with pclist "x" fails; all-empty values pass.
        if (entityMetadata.getRootEntity() instanceof BillEntity) {
            BillEntity billEntity = (BillEntity)entityMetadata.getRootEntity();
            if (billEntity.getBusinessControl().isBillType()) {
                String defaultPageSetting = billEntity.getDefaultPageSetting();
                if(StringUtils.isNotBlank(defaultPageSetting)){
                    Map<String,String> map = SerializationUtils.fromJsonString(defaultPageSetting,Map.class);
                    if (map.values().stream().anyMatch(StringUtils::isNotBlank)) {
                        String msg = ResManager.loadKDString("不能同时设置单据类型（业务控制）和默认布局（实体属性）",
                                "DesignerData_95", "bos-designer-plugin");
                        addBuildError(2, "DefaultPageSetting", msg, entityMetadata);
                    }
                }
            }
        }
    }

    /**
     * 当设置版本号控制字段后，提示勾选即时触发值
     */
    private void checkNameVersionControl(EntityMetadata entityMetadata, FormMetadata formMetadata) {
        // Warns once, for the first field control bound to the VersionControl field that does not
        // fire update events. The custom property must be a String.
        if (entityMetadata.getRootEntity() instanceof BillEntity) {
            BillEntity billEntity = (BillEntity)entityMetadata.getRootEntity();
            String versionControlId = (String)billEntity.getCustomProperties().get("VersionControl");
            if (versionControlId != null) {
                for (ControlAp<?> item : formMetadata.getItems()) {
                    if (item instanceof FieldAp) {
                        FieldAp fieldAp = (FieldAp)item;
                        if (fieldAp.getFieldId().equals(versionControlId) && !fieldAp.isFireUpdEvt()) {
                            String msg = String.format(
                                ResManager.loadKDString("名称历史控制字段配置日期字段后，建议开启【%s】的【即时触发值更新】属性。", "DesignerData_97", "bos-designer-plugin"),
                                    fieldAp.getName());
                            addBuildError(1, "FireUpdEvt", msg, entityMetadata);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * 超链接地址校验。
     */
    private boolean checkUrl(FormMetadata metadata) {
        // Stops at the first hyperlink whose URL fails UrlUtil.checkUrl. It records a level-2 form
        // error and returns false, which ends saveDesignMetadata at once.
        for (ControlAp<?> item : metadata.getItems()) {
            if (item instanceof HyperlinkAp) {
                String url = ((HyperlinkAp)item).getLinkUrl();
                if (!UrlUtil.checkUrl(url)) {
                    ErrorInfo info = new ErrorInfo();
                    info.setItemId(metadata.getId());
                    info.setPropertyName(item.getKey());
                    info.setType("formmeta");
                    info.setLevel(2);
                    // The control key stands in for a missing name in the message.
                    String name =
                        item.getName() == null ? item.getKey() : item.getName().getLocaleValue();
                    info.setError(String.format(ResManager.loadKDString("超链接:%s 的链接地址格式不合法，请重新输入。",
                        "DesignerData_78", "bos-designer-plugin"), name));
                    metadata.addError(info);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The level comes from a system parameter. With htmlxsscheck on, offending HTML is a level-2
     * error and the first one returns false. Otherwise every offending control gets a level-1
     * entry and true is returned.
     */
    private boolean checkHtml(FormMetadata metadata) {
        int level = 1;
        Map<String, Object> sysParam = getSystemParam();
        String htmlxsswltag = null;
        if (sysParam != null) {
            Boolean htmlxsscheck = (Boolean)sysParam.get("htmlxsscheck");
            if (htmlxsscheck != null && htmlxsscheck) {
                level = 2;
            }
            // htmlxsswhitelist holds extra tag names separated by commas, passed on as additional
            // allowed tags.
            htmlxsswltag = (String)sysParam.get("htmlxsswhitelist");
        }

        for (ControlAp<?> item : metadata.getItems()) {
            if (item instanceof HtmlAp) {
                String htmlContent = ((HtmlAp)item).getHtmlContent();
                // Empty HTML content is not checked.
                if (StringUtils.isNotEmpty(htmlContent)) {
                    boolean checkForHtmlXSS = checkForHtmlXSS(htmlContent, htmlxsswltag);

                    if (!checkForHtmlXSS) {
                        ErrorInfo info = new ErrorInfo();
                        info.setItemId(metadata.getId());
                        info.setPropertyName(item.getKey());
                        info.setType("formmeta");
                        info.setLevel(level);
                        String name =
                            item.getName() == null ? item.getKey() : item.getName().getLocaleValue();
                        info.setError(String.format(ResManager.loadKDString("HTML控件:%s 内容存在白名单外的元素，存在XSS注入风险。",
                            "DesignerData_134", "bos-designer-plugin"), name));
                        metadata.addError(info);
                        if (2 == level) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Checks the parsed body against Jsoup's relaxed safelist, widened with iframe size, name,
     * style and id attributes, style and hr tags, class and style on all tags, plus the custom
     * tags. Only the body content is tested. Any exception is logged and counts as valid. Example:
     * "<p>x</p>" passes; a script tag fails.
     */
    private static boolean checkForHtmlXSS(String html, String customTags) {
        try {
            Safelist safelist = Safelist.relaxed();
            safelist.addAttributes("iframe",
                new String[] {"width", "height", "name", "style", "id"});
            safelist.addTags("style", "hr");
            safelist.addAttributes(":all", new String[] {"class", "style"});
            if (StringUtils.isNotEmpty(customTags)) {
                safelist.addTags(customTags.split(","));
            }

            Document parse = Jsoup.parse(html);
            String body = parse.body().html();
            boolean ret = Jsoup.isValid(body, safelist);
            if (!ret && log.isDebugEnabled()) {
                log.debug("html:{},body:{},result", html, body, Jsoup.clean(body, safelist));
            }
            return ret;
        }
        catch (Exception e) {
            log.warn(e);
            return true;
        }
    }

    /**
     * 校验页面名称不能为空。
     */
    private void checkFormName(FormMetadata metadata) {
        // A missing name, or one blank in the current locale, is a level-2 error on the entity.
        LocaleString name = metadata.getName();
        if (null == name || StringUtils.isBlank(name.getLocaleValue())) {
            addBuildError(2, "Name",
                    ResManager.loadKDString("页面名称不能为空。", "DesignerData_106", "bos-designer-plugin"),
                metadata.getEntityMetadata());
        }
    }
    
	/**
	 * Static pool shared by all instances. clearSubRuntimeMeta submits cache-clearing tasks to it
	 * so the save returns without waiting.
	 */
	protected static ExecutorService es =
			ThreadPools.newCachedExecutorService("DesignerData-Thread", 3, 100);
    
    
    /**
     * 业务层检查
     * 字段被分片或者索引
     */
    private void checkInShardingOrIndicesField(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata, String modelType) {
        // Takes the table of the first BillEntity. When sharding is enabled for it, the config is
        // climbed to its top and its sharding fields and index names are collected. Old fields
        // whose db name is among them may not be deleted, re-keyed or renamed; the first violation
        // adds one error and returns.
        String mainTableName = "";
        List<Entity<?, ?>> entitys = entityMetadata.getEntitys();
        for (Entity entity : entitys) {
            if (entity instanceof BillEntity){
                mainTableName = entity.getTableName();
                break;
            }
        }
        if (StringUtils.isEmpty(mainTableName)) {
            return;
        }
        ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(mainTableName);
        if (config != null && config.isEnabled()) {
            // Child table configs point to their parent; the loop stops at the top config, which
            // holds the sharding fields.
            while (config instanceof ChildrenTableConfig) {
                config = ((ChildrenTableConfig) config).getParent();
            }
            Set<String> shardingSet = new HashSet<>(6);
            //所有分片属性和分片快速索引的属性名
            shardingSet.addAll(Arrays.asList(config.getShardingFields()));
            shardingSet.addAll(config.getOptions().getIndexNameSet());
            //所有依赖这些字段标识的组件
            Set<String> keySet = new HashSet<>(shardingSet.size());
            List<EntityItem<?>> items = oldEntityMetadata.getItems();
            items.forEach(item -> {
                if (item instanceof Field) {
                    String fieldName1 = ((Field) item).getFieldName();
                    if (shardingSet.contains(fieldName1)) {
                        keySet.add(item.getKey());
                    }
                }
            });
            // A protected key missing from the new metadata means the field was deleted or
            // re-keyed.
            for (String key : keySet) {
                //删除或修改标识
                Field<?> fieldByKey = entityMetadata.getFieldByKey(key);
                if (null == fieldByKey) {
                    addBuildError(2,
                            "FieldKey",
                            ResManager.loadKDString("%s作为分片属性或分片快速索引，不允许修改字段标识或删除字段。",
                                    "DesignerData_56", "bos-designer-plugin", key),
                            entityMetadata);
                    return;
                }
            }
            Iterator<String> it = keySet.iterator();
            while (it.hasNext()) {
                String key = it.next();
                Field<?> oldFieldByKey = oldEntityMetadata.getFieldByKey(key);
                String oldId = oldFieldByKey.getId();
                String fieldName = oldFieldByKey.getFieldName();
                // The old field is found again by id in the new metadata; a different key there
                // means the field was re-keyed.
                EntityItem<?> itemById = entityMetadata.getItemById(oldId);
                String newFieldKey = itemById.getKey();
                if (key.equals(newFieldKey)) {
                    //修改字段名
                    Field<?> field = entityMetadata.getFieldByKey(newFieldKey);
                    String newFieldName = field.getFieldName();
                    if (!fieldName.equals(newFieldName)) {
                        addBuildError(2,
                                "FieldKey",
                                ResManager.loadKDString("%s作为分片属性或分片快速索引，不允许修改字段名。",
                                        "DesignerData_58", "bos-designer-plugin", key),
                                entityMetadata);
                        return;
                    }
                } else {
                    //修改字段标识
                    addBuildError(2,
                            "FieldKey",
                            ResManager.loadKDString("%s作为分片属性或分片快速索引，不允许修改标识。",
                                    "DesignerData_57", "bos-designer-plugin", key),
                            entityMetadata);
                    return;
                }
            }
        }
    }

    /**
     * Table names of entities and of multi-select base-data fields may not end with "_u", ignoring
     * case and after trimming. Example: "t_demo_U " fails.
     */
    private void checkControlStrategyConstraint(EntityMetadata entityMetadata) {
        List<EntityItem<?>> entityItems = entityMetadata.getItems();
        for (EntityItem<?> item : entityItems) {
            String tableName = null;
            if (item instanceof Field) {
                if (item instanceof MulBasedataField) {
                    tableName = ((MulBasedataField) item).getTableName();
                }
            } else if (item instanceof Entity) {
                tableName = ((Entity) item).getTableName();
            }
            if (tableName == null) {
                continue;
            }
            if (StringUtils.isNotBlank(tableName) && StringUtils.endsWithIgnoreCase(tableName.trim(), "_u")) {
                String msg = ResManager.loadKDString("由于管控策略限制，表名“%s”不能以“_u”结尾。", "DesignerData_46",
                        "bos-designer-plugin");
                msg = String.format(msg, tableName);
                addBuildError(2, "TableName", msg, entityMetadata);
            }
        }
    }

    /**
     * Warns when either generated field name of a date range is blank.
     */
    private void checkDateRangeStartEndName(EntityMetadata entityMetadata) {
        List<EntityItem<?>> entityList = entityMetadata.getItems();
        for (EntityItem<?> entity : entityList) {
            if (entity instanceof DateRangeField) {
                DateRangeField dateRangeField = (DateRangeField) entity;
                if (StringUtils.isBlank(dateRangeField.getEndDateFieldName()) || StringUtils.isBlank(dateRangeField.getStartDateFieldName())) {
                    LocaleString nameLocale = dateRangeField.getName();
                    String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
                    addBuildError(1, "startDateFieldName",
                            String.format(ResManager.loadKDString("“日期范围”:“%s”的“开始字段名”和“结束字段名”不能为空。", "DesignerData_90", "bos-designer-plugin"), name),
                            entityMetadata);
                }
            }
        }
    }

    /**
     * Same check for time ranges, with its own message.
     */
    private void checkTimeRangeStartEndName(EntityMetadata entityMetadata) {
        List<EntityItem<?>> entityList = entityMetadata.getItems();
        for (EntityItem<?> entity : entityList) {
            if (entity instanceof TimeRangeField) {
                TimeRangeField timeRangeField = (TimeRangeField) entity;
                if (StringUtils.isBlank(timeRangeField.getEndDateFieldName()) || StringUtils.isBlank(timeRangeField.getStartDateFieldName())) {
                    LocaleString nameLocale = timeRangeField.getName();
                    String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
                    addBuildError(1, "startDateFieldName",
                            String.format(ResManager.loadKDString("“时间范围”:“%s”的“开始字段名”和“结束字段名”不能为空。", "DesignerData_91", "bos-designer-plugin"), name),
                            entityMetadata);
                }
            }
        }
    }
    
    /**
     * 检查控件标识、字段名、表名不能以0~9的数字开头，并递归检查列表、移动表单和移动列表
     * @param formMeta
     * @param entityMeta
     * @param type
     * @param metaType
     */
    private void checkNumberConstraint(FormMetadata formMeta, EntityMetadata entityMeta, LocaleString type, MetaType metaType) {
        // Recursive over a bill's list, mobile form and mobile list; a null form ends that branch.
        // Control keys starting with a digit are errors, except when the ISV id itself starts with
        // a digit and the key starts with it, which only warns. The same entity items are scanned
        // in each pass, prefixed with the pass's label.
        if (null == formMeta) {
            return;
        }
        //以ISV标识开头且ISV标识以0~9开头时只给出警告
        String isv = ISVService.getISVInfo().getId();
        //所有控件检查
        List<ControlAp<?>> controlAps = formMeta.getItems();
        // Remembers the bill root so its list and mobile metadata can be scanned after this pass.
        BillFormAp billFormAp = null;
        String msgStartWithIsv = ResManager.loadKDString(
                "控件“%1$s”的标识“%2$s”以0～9数字开头可能会造成oql、algo取数异常，请留意。","DesignerData_47",
                "bos-designer-plugin");
        String msgStartWithNum = ResManager.loadKDString(
                "标识：%3$s不能以0-9数字开头（控件：%1$s，标识：%2$s）。", "DesignerData_42",
                "bos-designer-plugin");
        for (ControlAp<?> apRef : controlAps) {
            if (apRef instanceof BillFormAp) {
                billFormAp = (BillFormAp) apRef;
            }
            String fieldKey = apRef.getKey();
            // Root form and list controls are exempt from the key check.
            if (judgeControlApType(apRef)) {
                continue;
            }
            if (!startWithNumber(fieldKey)) {
                continue;
            }
            // Example: ISV "8abc" with key "8abcfield" warns; key "9field" is an error.
            if (startWithNumber(isv) && StringUtils.startsWithIgnoreCase(fieldKey, isv)) {
                String msg = type.getLocaleValue()
                        + String.format(msgStartWithIsv, apRef.getName(), apRef.getKey());
                addBuildError(1, "FieldKey", msg, entityMeta);
            } else {
                String msg = type.getLocaleValue()
                        + String.format(msgStartWithNum, apRef.getName(), apRef.getKey(), fieldKey);
                addBuildError(2, "FieldKey", msg, entityMeta);
            }
        }
        //实体和字段的检查
        if (null == entityMeta) {
            return;
        }
        List<EntityItem<?>> entityItems = entityMeta.getItems();
        for (EntityItem<?> item : entityItems) {
            // All digit-leading names of one item are gathered into one message, joined by
            // full-width commas, with the last comma turned into a full stop, then added as one
            // error.
            StringBuilder msgList = new StringBuilder();
            if (item instanceof Field) {
                String field = ((Field<?>) item).getFieldName();
                if (startWithNumber(field)) {
                    String tpl = ResManager.loadKDString("字段名：%3$s不能以0-9数字开头（实体：%1$s，标识：%2$s）。",
                            "DesignerData_43", "bos-designer-plugin");
                    LocaleString nameLocale = item.getName();
                    String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
                    String msg = type.getLocaleValue() + String.format(tpl, name, item.getKey(), field);
                    msgList.append(msg).append("，");
                }
                // Range-field start and end keys and names are checked only on the Form pass.
                if (item instanceof DateRangeField && MetaType.Form == metaType) {
                    DateRangeField rangeField = (DateRangeField) item;
                    LocaleString nameLocale = item.getName();
                    String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
                    if (startWithNumber(rangeField.getStartDateFieldKey())) {
                        String msg = type.getLocaleValue()
                                + String.format(ResManager.loadKDString("日期范围“%1$s”的开始标识：“%2$s”不能以0～9数字开头。",
                                        "DesignerData_48", "bos-metadata"), name, rangeField.getStartDateFieldKey());
                        msgList.append(msg).append("，");
                    }
                    if (startWithNumber(rangeField.getStartDateFieldName())) {
                        String msg = type.getLocaleValue()
                                + String.format(ResManager.loadKDString("日期范围“%1$s”的开始字段名：“%2$s”不能以0～9数字开头。",
                                        "DesignerData_49", "bos-metadata"), name, rangeField.getStartDateFieldName());
                        msgList.append(msg).append("，");
                    }
                    if (startWithNumber(rangeField.getEndDateFieldKey())) {
                        String msg = type.getLocaleValue()
                                + String.format(ResManager.loadKDString("日期范围“%1$s”的结束标识：“%2$s”不能以0～9数字开头。",
                                        "DesignerData_50", "bos-metadata"), name, rangeField.getEndDateFieldKey());
                        msgList.append(msg).append("，");
                    }
                    if (startWithNumber(rangeField.getEndDateFieldName())) {
                        String msg = type.getLocaleValue()
                                + String.format(ResManager.loadKDString("日期范围“%1$s”的结束字段名：“%2$s”不能以0～9数字开头。",
                                        "DesignerData_51", "bos-metadata"), name, rangeField.getEndDateFieldName());
                        msgList.append(msg).append("，");
                    }
                }
                if (item instanceof TimeRangeField && MetaType.Form == metaType) {
                    TimeRangeField rangeField = (TimeRangeField) item;
                    LocaleString nameLocale = item.getName();
                    String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
                    if (startWithNumber(rangeField.getStartDateFieldKey())) {
                        String msg = type.getLocaleValue()
                                + String.format(ResManager.loadKDString("时间范围“%1$s”的开始标识：“%2$s”不能以0～9数字开头。",
                                        "DesignerData_52", "bos-metadata"), name, rangeField.getStartDateFieldKey());
                        msgList.append(msg).append("，");
                    }
                    if (startWithNumber(rangeField.getStartDateFieldName())) {
                        String msg = type.getLocaleValue()
                                + String.format(ResManager.loadKDString("时间范围“%1$s”的开始字段名：“%2$s”不能以0～9数字开头。",
                                        "DesignerData_53", "bos-metadata"), name, rangeField.getStartDateFieldName());
                        msgList.append(msg).append("，");
                    }
                    if (startWithNumber(rangeField.getEndDateFieldKey())) {
                        String msg = type.getLocaleValue()
                                + String.format(ResManager.loadKDString("时间范围“%1$s”的结束标识：“%2$s”不能以0～9数字开头。",
                                        "DesignerData_54", "bos-metadata"), name, rangeField.getEndDateFieldKey());
                        msgList.append(msg).append("，");
                    }
                    if (startWithNumber(rangeField.getEndDateFieldName())) {
                        String msg = type.getLocaleValue()
                                + String.format(ResManager.loadKDString("时间范围“%1$s”的结束字段名：“%2$s”不能以0～9数字开头。",
                                        "DesignerData_55", "bos-metadata"), name, rangeField.getEndDateFieldName());
                        msgList.append(msg).append("，");
                    }
                }
                if (item instanceof MulBasedataField) {
                    String tableName = ((MulBasedataField) item).getTableName();
                    if (startWithNumber(tableName)) {
                        String tpl = ResManager.loadKDString("表名：%3$s不能以0-9数字开头（多选基础资料：“%1$s”，标识：%2$s）。",
                                "DesignerData_44", "bos-designer-plugin");
                        LocaleString nameLocale = item.getName();
                        String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
                        String msg = type.getLocaleValue() + String.format(tpl, name, item.getKey(), tableName);
                        msgList.append(msg).append("，");
                    }
                }
            }
            if (item instanceof Entity) {
                String tableName = ((Entity) item).getTableName();
                if (startWithNumber(tableName)) {
                    String tpl = ResManager.loadKDString("表名：%3$s不能以0-9数字开头（实体：%1$s，标识：%2$s）。",
                            "DesignerData_45", "bos-designer-plugin");
                    LocaleString nameLocale = item.getName();
                    String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
                    String msg = type.getLocaleValue() + String.format(tpl, name, item.getKey(), tableName);
                    msgList.append(msg).append("，");
                }
            }
            if (null == msgList || msgList.length() == 0) {
                continue;
            }
            if ('，' == msgList.charAt(msgList.length() - 1)) {
                msgList.setCharAt(msgList.length() - 1, '。');
            }
            addBuildError(2, "FieldKey", msgList.toString(), entityMeta);
        }
        //列表
        FormMetadata listMeta = null == billFormAp ? null : billFormAp.getListMeta();
        checkNumberConstraint(listMeta, entityMeta, ResManager.getLocaleString("列表", "MetaIsvCheck_1", "bos-designer-plugin"), MetaType.List);
        //移动表单
        FormMetadata mobMeta = null == billFormAp ? null : billFormAp.getMobMeta();
        checkNumberConstraint(mobMeta, entityMeta, ResManager.getLocaleString("移动表单", "MetaIsvCheck_2", "bos-designer-plugin"), MetaType.MobForm);
        //移动列表
        FormMetadata mobListMeta = null == billFormAp ? null : billFormAp.getMobListMeta();
        checkNumberConstraint(mobListMeta, entityMeta, ResManager.getLocaleString("移动列表", "MetaIsvCheck_3", "bos-designer-plugin"), MetaType.MobList);
    }

    /**
     * Root-level form and list containers, whose keys are exempt from the digit check.
     */
    private boolean judgeControlApType(ControlAp<?> apRef) {
        return apRef instanceof FormAp
                || apRef instanceof BillFormAp
                || apRef instanceof BillListAp
                || apRef instanceof MobileFormAp
                || apRef instanceof MobileListAp
                ;
    }
    
    private boolean isCheckNumber() {
        return !ignoreCheckNumber;
    }

    /**
     * A root key ending in _mob, in any case, is rejected unless the ignore switch is on. Example:
     * "Demo_MOB" fails.
     */
    private boolean checkNumber(FormMetadata metadata) {
        String key = metadata.getRootAp().getKey().toLowerCase(Locale.ENGLISH);
        if(key.endsWith("_mob") && isCheckNumber()) {
            ErrorInfo info = new ErrorInfo();
            info.setItemId(metadata.getId());
            info.setPropertyName("Key");
            info.setType("formmeta");
            info.setLevel(2);
            info
                    .setError(ResManager.loadKDString("表单标识不能用'_mob'做为后缀。", "DesignerData_39", "bos-designer-plugin"));
            metadata.addError(info);
            return false;
        }
        return true;
    }

    /**
     * 清除子运行时缓存
     */
    private void clearSubRuntimeMeta(AbstractMetadata formMeta) {
        // For extensions the master id is queued, and the extension's own extend cache is cleared
        // at once on this thread. Otherwise the form's own id is queued. The request context is
        // passed along so the pool task runs under the caller's context.
        List<String> formIds = new ArrayList<>();
        if ("2".equals(formMeta.getDevType())) {
            formIds.add(formMeta.getMasterId());
            //同时清除当前元数据自身的扩展缓存
            if (StringUtils.isNotBlank(formMeta.getId()))
                MetadataDao.clearExtendCache(Collections.singletonList(formMeta.getId()));
        } else {
            formIds.add(formMeta.getId());
        }

        es.execute(new ClearSubRuntimeMetaRunnable(RequestContext.get(), formIds));
    }

    /**
     * Converts client content with the converter chosen by model type.
     */
    public AbstractMetadata convertTo(Map<String, Object> content, String modelType) {
        return getMetadataConverter(modelType).convertTo(content);
    }


    /**
     * Digit prefixes tested by startWithNumber.
     */
    private static final String[] NUMBERS = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

    /**
     * 校验实体ID是否存在，若form内容中数据实体id找不到对应实体-id，则给出提示报错
     * 
     * @param metadata
     */
    protected void checkEntityId(AbstractMetadata metadata) {
        // Every field or entry control must match an entity item by its own id or by the id it
        // binds to. Report lists, flat fields, unbound fields and other controls are skipped. The
        // first mismatch records one error and ends the check.
        if (metadata instanceof FormMetadata) {
            EntityMetadata entityMetadata = ((FormMetadata) metadata).getEntityMetadata();
            List<EntityItem<?>> entityItems = entityMetadata.getItems();
            List<String> entityIdList = entityItems.stream().map(AbstractElement::getId).collect(Collectors.toList());
            List<ControlAp<?>> aps = ((FormMetadata) metadata).getItems();
            for (ControlAp<?> ap : aps) {
                boolean entityExist = false;
                if (ap instanceof ReportListAp || ap instanceof FlatFieldAp) {
                    continue;
                }
                if (ap instanceof FieldAp) {
                    if (StringUtils.isBlank(((FieldAp) ap).getFieldId())) {
                        continue;
                    }
                    if (entityIdList.contains(ap.getId()) || entityIdList.contains(((FieldAp) ap).getFieldId())) {
                        entityExist = true;
                    }
                } else if (ap instanceof EntryAp) {
                    if (entityIdList.contains(ap.getId()) || entityIdList.contains(((EntryAp) ap).getEntryId())) {
                        entityExist = true;
                    }
                } else {
                    continue;
                }
                if (!entityExist) {
                    addBuildError(2, "FieldKey",
                            String.format(ResManager.loadKDString("实体名为“%1$s”对应的ID“%2$s”不存在。",
                                    "DesignerData_107", "bos-designer-plugin", new Object[0]), ap.getName().toString(),
                                    ap.getId()),
                            entityMetadata);
                    return;
                }

            }
        }
    }

    /**
     * Skipped when the system property idecheck.encryptfieldchange is "false", or when the entity
     * has neither db route nor main table. The root and each entry are checked separately.
     */
    private void checkEncryptField(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata) {
        if (StringUtils.equals("false", System.getProperty("idecheck.encryptfieldchange", "true"))) {
            return;
        }

        if (entityMetadata == null)
            return;

        if (StringUtils.isBlank(entityMetadata.getDBRouteKey())
                && StringUtils.isBlank(entityMetadata.getRootEntity().getTableName())) {
            return;
        }
        for (Entity<?, ?> entity : entityMetadata.getEntitys()) {

            checkEncryptFieldInEntry(entity, entityMetadata, oldEntityMetadata);

        }
    }

    /**
     * Collects fields with a db name whose encrypt flag differs from the old field of the same
     * key. If any, it reads the live table schema; when the table holds at least one row, each
     * such field with an existing column gets an error. A missing or columnless table passes.
     */
    private void checkEncryptFieldInEntry(Entity<?, ?> entity, EntityMetadata entityMetadata,
            EntityMetadata oldEntityMetadata) {
        final String dbrouteKey = entityMetadata.getDBRouteKey();
        List<Field<?>> cols = new ArrayList<>(16);

        // 查找修改了加密属性的字段
        for (EntityItem<?> ap : entity.getItems()) {
            if (ap != null && Field.class.isAssignableFrom(ap.getClass())) {
                Field<?> f = (Field<?>) ap;
                if (StringUtils.isBlank(f.getFieldName())) {
                    continue;
                }
                if (isFieldEncryptChanged((Field<?>) ap, oldEntityMetadata)) {
                    cols.add((Field<?>) ap);
                }
            }
        }

        if (cols.isEmpty())
            return;

        // 【加密存储】修改检查：表中已有数据时不允许修改
        DbMetadataTable table = AlterTableUtil.getTableSchema(dbrouteKey, entity.getTableName(), false);
        if (table == null || table.getColumns().isEmpty()) {
            return;
        }
        // Reads one row of the first column just to test for data. Example: table t_x with first
        // column fid gives "select top 1 fid from t_x ;".
        String sql = String.format("select top 1 %s from %s ;", table.getColumns().get(0).getName(),
                entity.getTableName());
        boolean existData = DB.query(new DBRoute(dbrouteKey), sql, null, (ResultSetHandler<Boolean>) (ResultSet rs) -> {
            if (rs.next()) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        });
        if (!existData)
            return;

        for (Field<?> ap : cols) {
            DbMetadataColumn value = null;
            // Fields whose column does not yet exist in the table are not reported.
            boolean existedColumn = table.getColumns().TryGetValue(ap.getFieldName(), new RefObject<>(value));
            if (!existedColumn)
                continue;
            String msg = MessageFormat.format(
                    ResManager.loadKDString("\"{0}\"字段：不允许在数据表已有数据的情况下，修改【加密存储】属性。",
                            "DesignerData_73", "bos-designer-plugin", new Object[0]),
                    ap.getName().toString());
            addBuildError(2, "FieldKey", msg, entityMetadata);
        }
    }

    /**
     * True when the flags differ: !old == new holds exactly when old and new are unequal. A field
     * new since the old metadata, or missing old metadata, counts as unchanged.
     */
    private boolean isFieldEncryptChanged(Field<?> currentField, EntityMetadata oldEntityMetadata) {
        if (oldEntityMetadata == null)
            return false;
        // 查找字段
        Field<?> oldfield = oldEntityMetadata.getFieldByKey(currentField.getKey());
        if (oldfield == null)
            return false;
        return !oldfield.isEncrypt() == currentField.isEncrypt();
    }

    /**
     * 校验字段Key是否重复、是否有“_id”
     * 
     * @param metadata
     */
    protected void checkFieldKey(AbstractMetadata metadata) {
        // Duplicate control keys (case-sensitive, skipping form roots and list columns) are
        // level-2 errors, reported once for each repeat. Keys ending in _id, in any case, get a
        // level-1 entry.
        if (metadata instanceof FormMetadata) {
            FormMetadata formMetadata = (FormMetadata) metadata;
            List<ControlAp<?>> controlAps = formMetadata.getItems();
            Set<String> fieldKeys = new HashSet<>();
            for (ControlAp<?> ap : controlAps) {
                if (ap instanceof FormAp || ap instanceof ListColumnAp) {
                    continue;
                }
                String fieldKey = ap.getKey();
                if (fieldKeys.contains(fieldKey)) {
                    addBuildError(2, "FieldKey",
                            String.format(ResManager.loadKDString("%s 标识重复。", "DesignerData_108",
                                    "bos-designer-plugin", new Object[0]), ap.getKey()),
                            formMetadata.getEntityMetadata());
                    continue;
                }

                if (StringUtils.endsWithIgnoreCase(ap.getKey(), "_id")) {
                    addBuildError(1, "FieldKey",
                            String.format(ResManager.loadKDString("“%s”应使用特殊字符“_id”结尾。", "DesignerData_40",
                                    "bos-designer-plugin", new Object[0]), ap.getKey()),
                            formMetadata.getEntityMetadata());
                }
                fieldKeys.add(ap.getKey());
            }
        }
    }

    /**
     * Leading blanks are trimmed first, so " 1a" counts; null or blank gives false.
     */
    protected boolean startWithNumber(String str) {
        if (StringUtils.isBlank(str)) {
            return false;
        }
        return StringUtils.startsWithAny(str.trim(), NUMBERS);
    }

    /**
     * 单据/基础资料类型，判断字段名是否f开头、是否只有数字、小写字母、和下划线
     * 
     * @param entityMetadata 实体元数据
     */
    private void checkFieldName(EntityMetadata entityMetadata, String modelType) {
        // Only bill and base models, skipping range, radio, base-data property and multi-select
        // fields. Blank names warn, and a blank main-org name also errors. Names ending in _pr
        // warn. Names not matching ^[f]+[a-z0-9_]+$ after lower-casing join one warning. Example:
        // "FName" becomes "fname" and passes; "name" and "f" fail.
        if (!("BillFormModel".equals(modelType) || "BaseFormModel".equals(modelType))) {
            return;
        }
        MainEntity mainEntity = entityMetadata.getRootEntity();
        String mainOrgId = mainEntity.getMainOrg();
        List<EntityItem<?>> entityList = entityMetadata.getItems();
        // 首字符必须为f 只能包含字母、数字和下划线
        Pattern pt = Pattern.compile("^[f]+[a-z0-9_]+$");
        List<String> fieldNames = new ArrayList<>();
        for (EntityItem<?> entity : entityList) {
            if (!judgeEntityItemType(entity)) {
                continue;
            }
            String fieldName = ((Field<?>) entity).getFieldName();
            if (StringUtils.isBlank(fieldName)) {
                // 如果是主业务组织字段，则显示不同的错误提示信息
                if (entity instanceof OrgField && entity.getId().equals(mainOrgId)) {
                    addBuildError(2, "FieldName",
                            String.format(
                                    ResManager.loadKDString("实体%1$s绑定的主业务组织字段：%2$s的字段名不能为空。",
                                            "DesignerData_109", "bos-designer-plugin", new Object[0]),
                                    mainEntity.getName().getLocaleValue(), entity.getName().getLocaleValue()),
                            entityMetadata);
                }
                addBuildError(1, "FieldName",
                        String.format(ResManager.loadKDString("%s字段名不能为空。", "DesignerData_15",
                                "bos-designer-plugin", new Object[0]), entity.getName().getLocaleValue()),
                        entityMetadata);
                continue;
            }
            // 判断是否为隐私字段
            if (fieldName.endsWith("_pr")) {
                addBuildError(1, "FieldName",
                        String.format(ResManager.loadKDString("“%s_pr”为隐私字段保留后缀。", "DesignerData_110",
                                "bos-designer-plugin", new Object[0]), entity.getName().getLocaleValue()),
                        entityMetadata);
                continue;
            }

            Matcher matcher = pt.matcher(fieldName.toLowerCase());
            if (!(matcher.matches())) {
                fieldNames.add(entity.getName().getLocaleValue());
            }
        }

        if (!fieldNames.isEmpty()) {
            addBuildError(1, "FieldName",
                    String.format(
                            ResManager.loadKDString("%s字段名必须以f开头，且只能包含字母、数字和下划线。", "DesignerData_16",
                                    "bos-designer-plugin", new Object[0]),
                            String.join(",", fieldNames)),
                    entityMetadata);
        }

    }

    /**
     * 验证金额字段汇总至字段配置，是否汇总至存在的字段，是否汇总至同一个目标字段的源字段有多个
     * 
     * @param entityMetadata
     */
    private void checkAmountSummaryField(EntityMetadata entityMetadata) {
        // Maps each summary target key to its first decimal source; a second source for the same
        // target is an error and stops that entity. Then each target key must be a decimal field's
        // key, else an error. Example: A and B both summing to T give one duplicate error.
        if (StringUtils.isBlank(entityMetadata.getDBRouteKey())
                && StringUtils.isBlank(entityMetadata.getRootEntity().getTableName())) {
            return;
        }
        Map<String, EntityItem<?>> map = new HashMap<>(16);
        List<DecimalField> decimalFields = new ArrayList<>();
        for (Entity<?, ?> entity : entityMetadata.getEntitys()) {
            for (EntityItem<?> item : entity.getItems()) {
                if (!(item instanceof DecimalField)) {
                    continue;
                }
                DecimalField decimalField = (DecimalField) item;
                SummaryToField summaryToField = decimalField.getSummaryToField();
                if (summaryToField != null) {
                    String fieldKey = summaryToField.getFieldKey();
                    if (StringUtils.isNotBlank(fieldKey) && map.containsKey(fieldKey)) {
                        Field<?> existField = (Field<?>) map.get(fieldKey);
                        String msg = String.format(
                                ResManager.loadKDString("%1$s:%2$s(%3$s)和%4$s(%5$s)的汇总至字段属性配置重复，请删除。", "DesignerData_102",
                                        "bos-designer-plugin", new Object[0]),
                                entity.getName().toString(), item.getName().toString(), item.getKey(),
                                existField.getName().toString(), existField.getKey());
                        addBuildError(2, item.getKey(), msg, entityMetadata);
                        break;
                    } else {
                        map.put(fieldKey, item);
                    }
                }
                decimalFields.add((DecimalField) item);
            }
        }
        List<String> existItem = new ArrayList<>();
        for (EntityItem<?> item : decimalFields) {
            if (map.containsKey(item.getKey())) {
                existItem.add(item.getKey());
            }
        }
        for (Map.Entry<String, EntityItem<?>> entry : map.entrySet()) {
            if (entry.getKey() != null && !existItem.contains(entry.getKey())) {
                EntityItem<?> item = entry.getValue();
                String msg = String.format(
                        ResManager.loadKDString("%1$s(%2$s)的“汇总至字段”属性对应的目标字段不存在，请重新设置。", "DesignerData_103",
                                "bos-designer-plugin", new Object[0]),
                        item.getName().toString(), item.getKey());
                addBuildError(2, item.getKey(), msg, entityMetadata);
            }
        }
    }

    /**
     * 检查字段名重复
     * 
     * @param entityMetadata 实体元数据
     */
    private void checkRepeatFieldName(EntityMetadata entityMetadata) {
        // Per entity, tracks every db name used, including range start and end names and geo
        // longitude, latitude and address names. The first repeat in an entity adds one error and
        // stops that entity. Example: two fields named fdate in one entry give one error.
        if (StringUtils.isBlank(entityMetadata.getDBRouteKey())
                && StringUtils.isBlank(entityMetadata.getRootEntity().getTableName())) {
            return;
        }
        for (Entity<?, ?> entity : entityMetadata.getEntitys()) {
            Map<String, Object> map = new HashMap<>(16);
            for (EntityItem<?> item : entity.getItems()) {
                if (!(item instanceof Field<?>)) {
                    continue;
                }
                String key = ((Field<?>) item).getFieldName();
                if (StringUtils.isNotBlank(key) && map.containsKey(key)) {
                    Field<?> field = (Field<?>) map.get(key);
                    addRepeatFieldNameErrMsg(entityMetadata, entity, (Field<?>) item, field);
                    break;
                } else {
                    map.put(key, item);
                }
                // 日期区间有开始、结束两个字段名
                if (item instanceof DateRangeField) {
                    DateRangeField rangeField = (DateRangeField) item;
                    String startName = rangeField.getStartDateFieldName();
                    String endName = rangeField.getEndDateFieldName();
                    if (StringUtils.isNotBlank(startName) && map.containsKey(startName)) {
                        Field<?> field = (Field<?>) map.get(startName);
                        String rangeTip = getRepeatFieldMessage(startName, (Field<?>) rangeField, true);
                        String existFieldTip = getRepeatFieldMessage(startName, field, false);
                        String errmsg = MessageFormat.format(
                                ResManager.loadKDString("字段名重复：“{0}”，“{1}”，“{2}”。", "DesignerData_77",
                                        "bos-designer-plugin", new Object[0]),
                                entity.getName().toString(), rangeTip, existFieldTip);
                        addBuildError(2, item.getKey(), errmsg, entityMetadata);
                        break;
                    } else {
                        map.put(startName, item);
                    }
                    if (StringUtils.isNotBlank(endName) && map.containsKey(endName)) {
                        Field<?> field = (Field<?>) map.get(endName);
                        String rangeTip = getRepeatFieldMessage(endName, (Field<?>) rangeField, true);
                        String existFieldTip = getRepeatFieldMessage(endName, field, false);
                        String errmsg = MessageFormat.format(
                                ResManager.loadKDString("字段名重复：“{0}”，“{1}”，“{2}”。", "DesignerData_77",
                                        "bos-designer-plugin", new Object[0]),
                                entity.getName().toString(), rangeTip, existFieldTip);
                        addBuildError(2, item.getKey(), errmsg, entityMetadata);
                        break;
                    } else {
                        map.put(endName, item);
                    }
                }
                // 时间区间有开始、结束两个字段名
                if (item instanceof TimeRangeField) {
                    TimeRangeField rangeField = (TimeRangeField) item;
                    String startName = rangeField.getStartDateFieldName();
                    String endName = rangeField.getEndDateFieldName();
                    if (StringUtils.isNotBlank(startName) && map.containsKey(startName)) {
                        Field<?> field = (Field<?>) map.get(startName);
                        String rangeTip = getRepeatFieldMessage(startName, (Field<?>) rangeField, true);
                        String existFieldTip = getRepeatFieldMessage(startName, field, false);
                        String errmsg = MessageFormat.format(
                                ResManager.loadKDString("字段名重复：“{0}”，“{1}”，“{2}”。", "DesignerData_77",
                                        "bos-designer-plugin", new Object[0]),
                                entity.getName().toString(), rangeTip, existFieldTip);
                        addBuildError(2, item.getKey(), errmsg, entityMetadata);
                        break;
                    } else {
                        map.put(startName, item);
                    }
                    if (StringUtils.isNotBlank(endName) && map.containsKey(endName)) {
                        Field<?> field = (Field<?>) map.get(endName);
                        String rangeTip = getRepeatFieldMessage(endName, (Field<?>) rangeField, true);
                        String existFieldTip = getRepeatFieldMessage(endName, field, false);
                        String errmsg = MessageFormat.format(
                                ResManager.loadKDString("字段名重复：“{0}”，“{1}”，“{2}”。", "DesignerData_77",
                                        "bos-designer-plugin", new Object[0]),
                                entity.getName().toString(), rangeTip, existFieldTip);
                        addBuildError(2, item.getKey(), errmsg, entityMetadata);
                        break;
                    } else {
                        map.put(endName, item);
                    }
                }

                // Geo point parts are checked in the order longitude, latitude, address; the first
                // clash names which part repeated.
                if (item instanceof GeoPointField) {
                    GeoPointField geoPointField = (GeoPointField) item;
                    String fieldKey = geoPointField.getLongitudeFieldName();
                    if (StringUtils.isNotBlank(fieldKey) && map.containsKey(fieldKey)) {
                        addGeoRepeatFieldNameErrMsg(entityMetadata, entity, item, fieldKey,
                                ResManager.loadKDString("经度字段名", "DesignerData_111",
                                        "bos-designer-plugin", new Object[0]),
                                map);
                        break;
                    } else {
                        map.put(fieldKey, item);
                    }
                    fieldKey = geoPointField.getLatitudeFieldName();
                    if (StringUtils.isNotBlank(fieldKey) && map.containsKey(fieldKey)) {
                        addGeoRepeatFieldNameErrMsg(entityMetadata, entity, item, fieldKey,
                                ResManager.loadKDString("纬度字段名", "DesignerData_112", "bos-designer-plugin",
                                        new Object[0]),
                                map);
                        break;
                    } else {
                        map.put(fieldKey, item);
                    }
                    fieldKey = geoPointField.getAddressFieldName();
                    if (StringUtils.isNotBlank(fieldKey) && map.containsKey(fieldKey)) {
                        addGeoRepeatFieldNameErrMsg(entityMetadata, entity, item, fieldKey,
                                ResManager.loadKDString("详细地址字段名", "DesignerData_113", "bos-designer-plugin",
                                        new Object[0]),
                                map);
                        break;
                    } else {
                        map.put(fieldKey, item);
                    }
                }
            }
        }
    }


    /**
     * 逐分录校验日期范围、时间范围字段的开始标识、结束标识及字段名是否重复
     */
    private void checkDateTimeRangeStartEndKey(EntityMetadata entityMetadata) {
        // Per entity, range start and end keys and field names must not repeat among that entity's
        // range fields; only range fields enter this map. The first clash stops that entity.
        for (Entity<?, ?> entity : entityMetadata.getEntitys()) {
            Map<String, Object> map = new HashMap<>(16);
            for (EntityItem<?> item : entity.getItems()) {
                if (item instanceof DateRangeField) {
                    DateRangeField rangeField = (DateRangeField) item;
                    String startDateFieldKey = rangeField.getStartDateFieldKey();
                    if (StringUtils.isNotBlank(startDateFieldKey) && map.containsKey(startDateFieldKey)) {
                        Field<?> existField = (Field<?>) map.get(startDateFieldKey);
                        String msg = String.format(ResManager.loadKDString("开始标识或结束标识重复：（%1$s）%2$s(%3$s)，%4$s(%5$s)。",
                                "DesignerData_114", "bos-designer-plugin"), entity.getName().toString(),
                                item.getName().toString(), startDateFieldKey, existField.getName().toString(),
                                existField.getKey());
                        addBuildError(2, item.getKey(), msg, entityMetadata);
                        break;
                    }
                    map.put(startDateFieldKey, item);
                    String endDateFieldKey = rangeField.getEndDateFieldKey();
                    if (StringUtils.isNotBlank(endDateFieldKey) && map.containsKey(endDateFieldKey)) {
                        Field<?> existField = (Field<?>) map.get(endDateFieldKey);
                        String msg = String.format(ResManager.loadKDString("开始标识或结束标识重复：（%1$s）%2$s(%3$s)，%4$s(%5$s)。",
                                "DesignerData_114", "bos-designer-plugin"), entity.getName().toString(),
                                item.getName().toString(), endDateFieldKey, existField.getName().toString(),
                                existField.getKey());
                        addBuildError(2, item.getKey(), msg, entityMetadata);
                        break;
                    }
                    map.put(endDateFieldKey, item);
                    String key = ((Field<?>) item).getFieldName();
                    if (StringUtils.isNotBlank(key) && map.containsKey(key)) {
                        Field<?> field = (Field<?>) map.get(key);
                        addRepeatFieldNameErrMsg(entityMetadata, entity, (Field) item, field);
                        break;
                    }
                    map.put(key, item);
                    continue;
                }
                if (item instanceof TimeRangeField) {
                    TimeRangeField rangeField = (TimeRangeField) item;
                    String startDateFieldKey = rangeField.getStartDateFieldKey();
                    if (StringUtils.isNotBlank(startDateFieldKey) && map.containsKey(startDateFieldKey)) {
                        Field<?> existField = (Field<?>) map.get(startDateFieldKey);
                        String msg = String.format(ResManager.loadKDString("开始标识或结束标识重复：（%1$s）%2$s(%3$s)，%4$s(%5$s)。",
                                "DesignerData_114", "bos-designer-plugin"), entity.getName().toString(),
                                item.getName().toString(), startDateFieldKey, existField.getName().toString(),
                                existField.getKey());
                        addBuildError(2, item.getKey(), msg, entityMetadata);
                        break;
                    }
                    map.put(startDateFieldKey, item);
                    String endDateFieldKey = rangeField.getEndDateFieldKey();
                    if (StringUtils.isNotBlank(endDateFieldKey) && map.containsKey(endDateFieldKey)) {
                        Field<?> existField = (Field<?>) map.get(endDateFieldKey);
                        String msg = String.format(ResManager.loadKDString("开始标识或结束标识重复：（%1$s）%2$s(%3$s)，%4$s(%5$s)。",
                                "DesignerData_114", "bos-designer-plugin"), entity.getName().toString(),
                                item.getName().toString(), endDateFieldKey, existField.getName().toString(),
                                existField.getKey());
                        addBuildError(2, item.getKey(), msg, entityMetadata);
                        break;
                    }
                    map.put(endDateFieldKey, item);
                    String key = ((Field<?>) item).getFieldName();
                    if (StringUtils.isNotBlank(key) && map.containsKey(key)) {
                        Field<?> field = (Field<?>) map.get(key);
                        addRepeatFieldNameErrMsg(entityMetadata, entity, (Field) item, field);
                        break;
                    }
                    map.put(key, item);
                }
            }
        }
    }

    /**
     * 校验日期范围、时间范围字段的开始标识、结束标识是否与整个单据中已有的字段标识重复（仅提示）
     */
    private void checkDateRangeTimeRangeKey(EntityMetadata entityMetadata) {
        // One map spans the whole metadata. Field keys are added as met, and range start and end
        // keys are compared against them and added too, so only earlier items are seen. Clashes
        // are warnings; the first clash stops scanning that entity, but the map carries into the
        // next.
        Map<String, Object> map = new HashMap<>(16);
        for (Entity<?, ?> entity : entityMetadata.getEntitys()) {
            for (EntityItem<?> item : entity.getItems()) {
                if (item instanceof Field) {
                    map.put(item.getKey(), item);
                }
                if (item instanceof DateRangeField) {
                    DateRangeField rangeField = (DateRangeField) item;
                    String startDateFieldKey = rangeField.getStartDateFieldKey();
                    if (StringUtils.isNotBlank(startDateFieldKey) && map.containsKey(startDateFieldKey)) {
                        Field<?> existField = (Field<?>) map.get(startDateFieldKey);
                        String msg = String.format(ResManager.loadKDString("开始标识或结束标识重复：（%1$s）%2$s(%3$s)，%4$s(%5$s)。",
                                "DesignerData_114", "bos-designer-plugin"), entity.getName().toString(),
                                item.getName().toString(), startDateFieldKey, existField.getName().toString(),
                                existField.getKey());
                        addBuildError(1, item.getKey(), msg, entityMetadata);
                        break;
                    }
                    map.put(startDateFieldKey, item);
                    String endDateFieldKey = rangeField.getEndDateFieldKey();
                    if (StringUtils.isNotBlank(endDateFieldKey) && map.containsKey(endDateFieldKey)) {
                        Field<?> existField = (Field<?>) map.get(endDateFieldKey);
                        String msg = String.format(ResManager.loadKDString("开始标识或结束标识重复：（%1$s）%2$s(%3$s)，%4$s(%5$s)。",
                                "DesignerData_114", "bos-designer-plugin"), entity.getName().toString(),
                                item.getName().toString(), endDateFieldKey, existField.getName().toString(),
                                existField.getKey());
                        addBuildError(1, item.getKey(), msg, entityMetadata);
                        break;
                    }
                    map.put(endDateFieldKey, item);
                    continue;
                }
                if (item instanceof TimeRangeField) {
                    TimeRangeField rangeField = (TimeRangeField) item;
                    String startDateFieldKey = rangeField.getStartDateFieldKey();
                    if (StringUtils.isNotBlank(startDateFieldKey) && map.containsKey(startDateFieldKey)) {
                        Field<?> existField = (Field<?>) map.get(startDateFieldKey);
                        String msg = String.format(ResManager.loadKDString("开始标识或结束标识重复：（%1$s）%2$s(%3$s)，%4$s(%5$s)。",
                                "DesignerData_114", "bos-designer-plugin"), entity.getName().toString(),
                                item.getName().toString(), startDateFieldKey, existField.getName().toString(),
                                existField.getKey());
                        addBuildError(1, item.getKey(), msg, entityMetadata);
                        break;
                    }
                    map.put(startDateFieldKey, item);
                    String endDateFieldKey = rangeField.getEndDateFieldKey();
                    if (StringUtils.isNotBlank(endDateFieldKey) && map.containsKey(endDateFieldKey)) {
                        Field<?> existField = (Field<?>) map.get(endDateFieldKey);
                        String msg = String.format(ResManager.loadKDString("开始标识或结束标识重复：（%1$s）%2$s(%3$s)，%4$s(%5$s)。",
                                "DesignerData_114", "bos-designer-plugin"), entity.getName().toString(),
                                item.getName().toString(), endDateFieldKey, existField.getName().toString(),
                                existField.getKey());
                        addBuildError(1, item.getKey(), msg, entityMetadata);
                        break;
                    }
                    map.put(endDateFieldKey, item);
                }
            }
        }
    }

    /**
     * Level-2 error naming the entity, the repeating field and the field already holding that
     * name, each with its key.
     */
    private void addRepeatFieldNameErrMsg(EntityMetadata entityMetadata, Entity<?, ?> entity, Field item,
            Field existField) {
        String msg = String.format(ResManager.loadKDString("“%1$s”中存在重复的字段名：%2$s“%3$s”，%4$s“%5$s”。",
                "DesignerData_67", "bos-designer-plugin"), entity.getName().toString(),
                item.getName().toString(), item.getKey(), existField.getName().toString(), existField.getKey());
        addBuildError(2, item.getKey(), msg, entityMetadata);
    }

    /**
     * Looks up the existing holder by the clashing name. When it is a geo point and the name is
     * one of its parts, its label becomes "point.part", unless that part is the same kind as the
     * new item's clashing part, in which case the plain name stays.
     */
    private void addGeoRepeatFieldNameErrMsg(EntityMetadata entityMetadata, Entity<?, ?> entity, EntityItem<?> item,
            String itemKey, String itemName, Map<String, Object> entityFieldProperty) {
        Field<?> field = (Field<?>) entityFieldProperty.get(itemKey);
        String fieldName = field.getName().toString();
        if (field instanceof GeoPointField) {
            GeoPointField rangeField = (GeoPointField) field;
            if (itemKey.equals(rangeField.getLongitudeFieldName())
                    && !ResManager.loadKDString("经度字段名", "DesignerData_111", "bos-designer-plugin").equals(
                            itemName)) {
                fieldName = String.format("%s.%s", rangeField.getName(),
                        ResManager.loadKDString("经度字段名", "DesignerData_111", "bos-designer-plugin"));
            }
            if (itemKey.equals(rangeField.getLatitudeFieldName())
                    && !ResManager.loadKDString("纬度字段名", "DesignerData_112", "bos-designer-plugin").equals(
                            itemName)) {
                fieldName = String.format("%s.%s", rangeField.getName(),
                        ResManager.loadKDString("纬度字段名", "DesignerData_112", "bos-designer-plugin"));
            }
            if (itemKey.equals(rangeField.getAddressFieldName())
                    && !ResManager.loadKDString("详细地址字段名", "DesignerData_113", "bos-designer-plugin").equals(
                            itemName)) {
                fieldName = String.format("%s.%s", rangeField.getName(),
                        ResManager.loadKDString("详细地址字段名", "DesignerData_113", "bos-designer-plugin"));
            }
        }

        String errMsg;
        errMsg = String.format(ResManager.loadKDString("“%1$s”中存在重复的字段名：%2$s“%3$s”，%4$s“%5$s”。",
                "DesignerData_67", "bos-designer-plugin"), entity.getName().toString(),
                String.format("%s.%s", item.getName().toString(), itemName), item.getKey(), fieldName, field.getKey());

        addBuildError(2, item.getKey(), errMsg, entityMetadata);
    }

    /**
     * Labels a range field by whichever name matches. isSameField uses containsIgnoreCase, so an
     * end name contained in the start name also counts, and isStart then picks the part. Other
     * fields are labelled name(fieldName). Example: start fbegin, end fend and key fend give the
     * end label.
     */
    private String getRepeatFieldMessage(String fieldKey, Field<?> field, boolean isStart) {
        String locMsg = null;
        if (field instanceof DateRangeField) {
            DateRangeField rangeField = (DateRangeField) field;
            String startField = rangeField.getStartDateFieldName();
            String endField = rangeField.getEndDateFieldName();
            boolean isSameField = StringUtils.containsIgnoreCase(startField, endField);
            if ((isSameField && isStart) || (!isSameField && StringUtils.equalsIgnoreCase(startField, fieldKey))) {
                locMsg = String.format("%s.%s（%s）", rangeField.getName(),
                        ResManager.loadKDString("开始日期字段", "DesignerData_115", "bos-designer-plugin"),
                        rangeField.getStartDateFieldKey());
            }
            else {
                locMsg = String.format("%s.%s（%s）", rangeField.getName(),
                        ResManager.loadKDString("结束日期字段", "DesignerData_116", "bos-designer-plugin"),
                        rangeField.getEndDateFieldKey());
            }
        }
        else if (field instanceof TimeRangeField) {
            TimeRangeField rangeField = (TimeRangeField) field;
            String startField = rangeField.getStartDateFieldName();
            String endField = rangeField.getEndDateFieldName();
            boolean isSameField = StringUtils.containsIgnoreCase(startField, endField);
            if ((isSameField && isStart) || (!isSameField && StringUtils.equalsIgnoreCase(startField, fieldKey))) {
                locMsg = String.format("%s.%s（%s）", rangeField.getName(),
                        ResManager.loadKDString("开始字段名", "DesignerData_117", "bos-designer-plugin"),
                        rangeField.getStartDateFieldKey());
            }
            else {
                locMsg = String.format("%s.%s（%s）", rangeField.getName(),
                        ResManager.loadKDString("结束字段名", "DesignerData_118", "bos-designer-plugin"),
                        rangeField.getEndDateFieldKey());
            }
        }
        else {
            locMsg = String.format("%s（%s）", field.getName().getLocaleValue(), field.getFieldName());
        }
        return locMsg;
    }

    /**
     * Scale must be below precision, e.g. precision 10 with scale 10 fails. Against the old field
     * of the same key, when that is decimal, a changed effective scale warns; amount fields use
     * their precision-type scale.
     */
    private void checkDecimalScale(DecimalField field, EntityMetadata newEntity, EntityMetadata oldEntity) {
        if (field.getScale() >= field.getPrecision()) {
            addBuildError(2, "FieldName", String.format(ResManager
                    .loadKDString("“%s”的小数精度不允许大于等于整体精度。", "DesignerData_59", "bos-designer-plugin"),
                    field.getName().getLocaleValue()), newEntity);
        }
        Field oldField = oldEntity.getFieldByKey(field.getKey());
        if (!(oldField instanceof DecimalField)) {
            return;
        }
        int oldScale = oldField instanceof AmountField ? ((AmountField) oldField).getScaleByPrecisionType()
                : ((DecimalField) oldField).getScale();
        int newScale = field instanceof AmountField ? ((AmountField) field).getScaleByPrecisionType()
                : field.getScale();
        if (oldScale != newScale) {
            addBuildError(1, "FieldName",
                    MessageFormat
                            .format(ResManager.loadKDString("{0}{1}精度变更，请同步修改数据库结构。", "DesignerData_86",
                                    "bos-designer-plugin"),
                                    field.getName().getLocaleValue(), field.getKey()),
                    newEntity);
        }
    }

    /**
     * Only text and combo fields. A kind change to text or combo warns, and a larger max length
     * warns that the table must follow. Example: 50 to 100 warns; 100 to 50 raises nothing here.
     */
    private void checkFieldLenthChange(Field field, EntityMetadata newEntity, EntityMetadata oldEntity) {
        Field oldField = oldEntity.getFieldByKey(field.getKey());
        if (oldField == null) {
            return;
        }
        int oldLenth = 0;
        int newLenth = 0;
        if (field instanceof TextField) {
            if (oldField instanceof TextField) {
                oldLenth = ((TextField) oldField).getMaxLength();
                newLenth = ((TextField) field).getMaxLength();
            }
            else {
                addBuildError(1, "FieldName",
                        MessageFormat.format(
                                ResManager.loadKDString("{0}{1}字段类型已变更，请同步更新数据库表结构。", "DesignerData_132",
                                        "bos-designer-plugin"),
                                field.getName().getLocaleValue(), field.getKey()),
                        newEntity);
            }
        }
        else if (field instanceof ComboField) {
            if (oldField instanceof ComboField) {
                oldLenth = ((ComboField) oldField).getMaxLength();
                newLenth = ((ComboField) field).getMaxLength();
            }
            else {
                addBuildError(1, "FieldName",
                        MessageFormat.format(
                                ResManager.loadKDString("{0}{1}字段类型已变更，请同步更新数据库表结构。", "DesignerData_132",
                                        "bos-designer-plugin"),
                                field.getName().getLocaleValue(), field.getKey()),
                        newEntity);
            }
        }
        if (newLenth > oldLenth) {
            addBuildError(1, "FieldName",
                    MessageFormat.format(
                            ResManager.loadKDString("{0}{1}字段最大长度已变更，请同步更新数据库结构。", "DesignerData_104",
                                    "bos-designer-plugin"),
                            field.getName().getLocaleValue(), field.getKey()),
                    newEntity);
        }
    }

    /**
     * Applies only when MaxLength has the special extension lock; then it compares with the
     * master's stored entity and forbids a smaller max length. Example: master 100, extension 80
     * is an error.
     */
    private void checkFieldMaxLength(Field<?> field, EntityMetadata newEntity) {
        ExtLockTypeEnum extlocktype = ExtensibleDao.getExtLockType(newEntity,
                "Field",
                newEntity.getModelType(), field.getId(), "MaxLength");
        if (ExtLockTypeEnum.speciallock.equals(extlocktype)) {
            EntityMetadata entityMetadataInDb = (EntityMetadata) MetadataDao.readMeta(newEntity.getMasterId(),
                    MetaCategory.Entity);
            Field<?> oldField = entityMetadataInDb.getFieldByKey(field.getKey());
            if (oldField == null) {
                return;
            }
            int oldLenth = 0;
            int newLenth = 0;
            if (field instanceof TextField) {
                if (oldField instanceof TextField) {
                    oldLenth = ((TextField) oldField).getMaxLength();
                    newLenth = ((TextField) field).getMaxLength();
                }
                else {
                    addBuildError(1, "FieldName",
                            MessageFormat.format(
                                    ResManager.loadKDString("{0}{1}字段类型已变更，请同步更新数据库表结构。",
                                            "DesignerData_132", "bos-designer-plugin"),
                                    field.getName().getLocaleValue(), field.getKey()),
                            newEntity);
                }
            }
            else if (field instanceof ComboField) {
                if (oldField instanceof ComboField) {
                    oldLenth = ((ComboField) oldField).getMaxLength();
                    newLenth = ((ComboField) field).getMaxLength();
                }
                else {
                    addBuildError(1, "FieldName",
                            MessageFormat.format(
                                    ResManager.loadKDString("{0}{1}字段类型已变更，请同步更新数据库表结构。",
                                            "DesignerData_132", "bos-designer-plugin"),
                                    field.getName().getLocaleValue(), field.getKey()),
                            newEntity);
                }
            }
            if (newLenth < oldLenth) {
                addBuildError(2, "FieldName",
                        String.format(
                                ResManager.loadKDString(
                                        "基于源页面的业务对象扩展控制，%1$s(%2$s) 的最大长度属性只能修改为更大值。",
                                        "DesignerData_129", "bos-designer-plugin"),
                                field.getName().getLocaleValue(), field.getKey()),
                        newEntity);
            }
        }
    }
	
	
	
	/**
	 * Fields whose db name checkFieldName inspects; range, radio, base-data property and
	 * multi-select fields are left out.
	 */
	private boolean judgeEntityItemType(EntityItem<?> entity) {
		return entity instanceof Field && !(entity instanceof DateRangeField) && !(entity instanceof TimeRangeField)
				&& !(entity instanceof RadioField) && !(entity instanceof BasedataPropField)
				&& !(entity instanceof MulBasedataField);
	}

	/**
	 * An item-class type field with no item types is a level-2 error.
	 */
	private void checkItemClassType(EntityMetadata entityMetadata) {
		List<EntityItem<?>> entityList = entityMetadata.getItems();
		for (EntityItem<?> entity : entityList) {
			if (entity instanceof ItemClassTypeField) {
				ItemClassTypeField itemClassTypeField = (ItemClassTypeField) entity;
				if (itemClassTypeField.getItemTypes().isEmpty()) {
					addBuildError(2, "BaseEntityId",
							String.format(
									ResManager.loadKDString("%s没有关联任何基础资料。",
											"DesignerData_133", "bos-designer-plugin", new Object[0]),
									itemClassTypeField.getName()),
							entityMetadata);
				}
			}
		}
	}

	/**
	 * An assistant field without an assistant type is a level-2 error.
	 */
	private void checkAssistantField(AssistantField field, EntityMetadata entityMetadata) {
		if (field.getAsstTypeId() == null) {
			addBuildError(2, "asstTypeId",
					String.format(ResManager.loadKDString("“%s”关联的“辅助资料类型”不能为空。", "AssistantField_0",
							"bos-metadata", new Object[0]),
							field.getName()),
					entityMetadata);
		}
	}

	/**
	 * The template flag is read from the MainEntity item when the scan reaches it. A group field
	 * linked to bos_group needs a group table name unless the entity is a template.
	 */
	private void checkGroupField(EntityMetadata entityMetadata) {
		List<EntityItem<?>> entityList = entityMetadata.getItems();
		boolean isTemplate = false;
		for (EntityItem<?> entity : entityList) {
			if (entity instanceof MainEntity) {
				isTemplate = ((MainEntity) entity).isTemplate();
			} else if (entity instanceof GroupField) {
				GroupField groupField = (GroupField) entity;
				if ("bos_group".equalsIgnoreCase(MetadataDao.getEntityNumberById(groupField.getBaseEntityId()))) {
					if (isTemplate || !StringUtils.isBlank(groupField.getGroupTableName())) {
						continue;
					}
					addBuildError(2, "GroupTableName", String.format(ResManager.loadKDString(
							"实体%1$s的字段：“%2$s”关联的“基础资料类型”不能为空。", "DesignerData_119", "bos-designer-plugin", new Object[0]),
									entityMetadata.getName().toString(),
									groupField.getName().getDefaultItem()),
							entityMetadata);
				}
			}
		}
	}

	/**
	 * One pass dispatching on item type. Table names are recorded case-insensitively across root,
	 * entries and attachment fields, and a repeat errors. Entry tables are then checked against
	 * other main tables in the meta database; a hit only warns, and a query failure is only
	 * logged. SubEntryEntity is tested before EntryEntity because it is assignable to it.
	 */
	private void checkForm(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata, String modelType) {
		List<EntityItem<?>> entityList = entityMetadata.getItems();
		List<String> emptyEntryTables = new ArrayList<>();
		boolean isNeedCheckTable = isNeedCheckTable(entityMetadata, true, modelType);
		Map<String, String> allTables = new CaseInsensitiveMap<>();
		Set<String> entryTables = new HashSet<>(10);
		for (EntityItem<?> entity : entityList) {
			if (entity instanceof BillEntity) {
				String number = getEntityNumberById(entity.getId());
				String pkFieldName = ((BillEntity) entity).getPkFieldName();
				String tableName = ((BillEntity) entity).getTableName();
				String key = entity.getKey();
				// Example: stored number demo with new key demo2 already used by another form
				// gives "form key already exists".
				if (key != null && !key.equals(number) && checkNumber(key)) {
					addBuildError(2, "Key",
							ResManager.loadKDString("表单标识已存在。", "DesignerData_4", "bos-designer-plugin", new Object[0]),
							entityMetadata);
				}

				if ("BaseFormModel".equals(modelType)) {
					BaseEntity baseEntity = (BaseEntity) entity;

					if (StringUtils.isEmpty(baseEntity.getNameFieldId())) {
						addBuildError(1, "NameFieldId", ResManager
								.loadKDString("基础资料名称字段不能为空。", "DesignerData_17", "bos-designer-plugin", new Object[0]),
								entityMetadata);
					}
					if (StringUtils.isEmpty(baseEntity.getNumberFieldId())) {
						addBuildError(2, "numberFieldId", ResManager
								.loadKDString("基础资料编码字段不能为空。", "DesignerData_18", "bos-designer-plugin", new Object[0]),
								entityMetadata);
					}
				}
				checkRepeatTable(allTables, tableName, entity, entityMetadata);
				// Root table, pk and key format checks, with a blank table name warned about.
				checkFormResult(pkFieldName, tableName, key, true, entityMetadata);
			} else if (entity instanceof SubEntryEntity) {
				if (entityMetadata.getEntryById(((SubEntryEntity) entity).getParentId()) == null) {
					addBuildError(2,
							entity.getName() == null ? "" : entity.getName().getLocaleValue(), ResManager.loadKDString(
									"子单据体的父单据体不能为空。", "DesignerData_19", "bos-designer-plugin", new Object[0]),
							entityMetadata);
				}

				String entrytableName = ((EntryEntity) entity).getTableName();
				if (isNeedCheckTable) {
					checkRepeatTable(allTables, entrytableName, entity, entityMetadata);
					if (StringUtils.isBlank(entrytableName)) {
						emptyEntryTables.add(((EntryEntity) entity).getName().getLocaleValue());
					} else {
						entryTables.add(entrytableName);
					}
				}
			} else if (entity instanceof EntryEntity) {
				String entryPkFieldName = ((EntryEntity) entity).getEntryPkFieldName();
				String entrytableName = ((EntryEntity) entity).getTableName();
				if (isNeedCheckTable) {
					checkRepeatTable(allTables, entrytableName, entity, entityMetadata);
					if (StringUtils.isBlank(entrytableName)) {
						emptyEntryTables.add(((EntryEntity) entity).getName().getLocaleValue());
					} else {
						entryTables.add(entrytableName);
					}
				}
				// Entries are checked with a fixed placeholder key, so only their table and pk
				// names matter; blank entry tables are gathered above.
				String entrykey = "entrykey";
				checkFormResult(entryPkFieldName, entrytableName, entrykey, false, entityMetadata);
			} else if (entity instanceof IAttachmentCountField) {
				if (StringUtils.isBlank(((IAttachmentCountField) entity).getFieldName())) {
					addBuildError(2, entity.getName().getLocaleValue(),
							ResManager.loadKDString("附件数字段名不能为空。", "DesignerData_20", "bos-designer-plugin",
									new Object[0]),
							entityMetadata);
				}
			} else if (entity instanceof IAttachmentField && ("BillFormModel".equals(entityMetadata.getModelType())
					|| "BaseFormModel".equals(entityMetadata.getModelType()))) {
				String tableName = ((IAttachmentField) entity).getTableName();
				if (StringUtils.isBlank(tableName)) {
					addBuildError(1, "TableName",
							String.format(
									ResManager.loadKDString("%s表名不能为空。", "DesignerData_120", "bos-designer-plugin",
											new Object[0]),
									entity.getName().getLocaleValue()),
							entityMetadata);
				}
				checkRepeatTable(allTables, tableName, entity, entityMetadata);
			} else if (entity instanceof DecimalField) {
				checkDecimalDefValueAndScope((DecimalField) entity, entityMetadata);
				checkDecimalScale((DecimalField) entity, entityMetadata, oldEntityMetadata);
			} else if (entity instanceof TextField) {
				checkTextDefValueLengthAndMaxMin((TextField) entity, entityMetadata);
				checkFieldLenthChange((Field) (TextField) entity, entityMetadata, oldEntityMetadata);
			} else if (entity instanceof ComboField) {
				checkFieldLenthChange((Field) (ComboField) entity, entityMetadata, oldEntityMetadata);
			} else if (entity instanceof DateTimeField) {
				checkDateTimeDefValue((DateTimeField) entity, entityMetadata);
			} else if (entity instanceof BasedataField) {
				checkPermissionDimension((BasedataField) entity, entityMetadata);
				if (entity instanceof AssistantField) {
					checkAssistantField((AssistantField) entity, entityMetadata);
				}
			} else if (entity instanceof MulBasedataField) {
				MulBasedataField mulBasedataField = (MulBasedataField) entity;
				boolean isNeedCheckTableName = true;
				// Multi-select attachment fields are skipped here.
				if (mulBasedataField instanceof IAttachmentField) {
					continue;
				}

				// Parameter and report models do not need a table for multi-select fields.
				if ("ParameterFormModel_application".equals(modelType)
						|| "ParameterFormModel_public".equals(modelType) || "ReportFormModel".equalsIgnoreCase(modelType)) {
					isNeedCheckTableName = false;
				}
				if (isNeedCheckTableName && StringUtils.isBlank(mulBasedataField.getTableName())) {
					addBuildError(1, "TableName",
							String.format(
									ResManager.loadKDString("%s表名不能为空。", "DesignerData_120", "bos-designer-plugin",
											new Object[0]),
									mulBasedataField.getName().getLocaleValue()),
							entityMetadata);
				}
			}
		}
		if (!emptyEntryTables.isEmpty()) {
			addBuildError(1, null,
					String.format(ResManager.loadKDString("%s表名不能为空。", "DesignerData_120", "bos-designer-plugin", new Object[0]),
							String.join("、", emptyEntryTables)),
					entityMetadata);
		}
		if (!entryTables.isEmpty()) {
			try {
				SqlBuilder sqlbuilder = new SqlBuilder();
				// Builds select top 1 fid from t_meta_mainentityinfo where fid != ? and ftablename
				// in (...), excluding this entity's own record.
				sqlbuilder
						.append("select top 1 fid from t_meta_mainentityinfo where fid != ?",
								new Object[] { new SqlParameter(":fid", 12, entityMetadata.getId()) })
						.append(" and ", new Object[0]).appendIn("ftablename",
								entryTables.toArray(new String[entryTables.size()]));
				boolean exist = (Boolean) DB.query(DBRoute.meta, sqlbuilder, rs -> {
					if (rs.next()) {
						return Boolean.TRUE;
					}
					return Boolean.FALSE;
				});
				if (exist) {
					addBuildError(1, "TableName",
							ResManager.loadKDString("请注意存在单据体表名和其它单据主表冲突。", "DesignerData_88",
									"bos-designer-plugin", new Object[0]),
							entityMetadata);
				}
			} catch (Exception e) {
				log.error(e);
			}
		}
	}

	/**
	 * Evaluates the designed default without data context and checks it lies within the optional
	 * min and max dates, inclusive. No default, no range, or a null evaluation ends the check.
	 */
	private void checkDateTimeDefValue(DateTimeField field, EntityMetadata meta) {
		FieldDefValue defValueDesign = field.buildDesignDefValue();
		Date minDate = field.getDesignMinDate();
		Date maxDate = field.getDesignMaxDate();

		if (defValueDesign == null || (minDate == null && maxDate == null)) {
			return;
		}

		DefaultValueCalculator calculator = new DefaultValueCalculator();
		Object def = (Date) calculator.getValue2(null, null, null, defValueDesign);
		if (def == null) {
			return;
		}
		Date defDate = (Date) ConvertUtils.convert(def, Date.class);
		boolean left = minDate == null ? true : defDate.getTime() >= minDate.getTime();
		boolean right = maxDate == null ? true : defDate.getTime() <= maxDate.getTime();
		if (!left || !right) {
			addBuildError(2, field.getName().toString(), MessageFormat.format(
					ResManager.loadKDString("“{0}”字段：字段的“缺省值”超出“可选范围”。", "DesignerData_74",
							"bos-designer-plugin", new Object[0]),
					field.getName().toString()), meta);
		}
	}

	/**
	 * Records table name to entity name. A blank name is ignored; a repeat, judged by the map's
	 * own key comparison, is an error naming both entities.
	 */
	private void checkRepeatTable(Map<String, String> tables, String tableName, EntityItem<?> entity,
			EntityMetadata entityMetadata) {
		if (StringUtils.isBlank(tableName)) {
			return;
		}
		if (tables.containsKey(tableName)) {
			addBuildError(2, "Table", String.format(
					ResManager.loadKDString("%1$s和%2$s表名不能相同。", "DesignerData_128", "bos-designer-plugin", new Object[0]),
					tables.get(tableName), entity.getName() == null ? "" : entity.getName().getLocaleValue()),
					entityMetadata);
		} else {
			tables.put(tableName, entity.getName() == null ? "" : entity.getName().getLocaleValue());
		}
	}

	/**
	 * When the permission dimension field is this non-org base-data field, its base entity must
	 * equal the dimension's data entity.
	 */
	private void checkPermissionDimension(BasedataField basedataField, EntityMetadata entityMetadata) {
		if (entityMetadata.getRootEntity().getPermissionDimension() == null || basedataField instanceof OrgField) {
			return;
		}
		String fieldData = entityMetadata.getRootEntity().getPermissionDimension().getDataDimension();
		String fieldName = entityMetadata.getRootEntity().getPermissionDimension().getDataDimensionField();
		if (fieldData != null && fieldName != null && basedataField.getBaseEntityId() != null
				&& StringUtils.equals(basedataField.getKey(), fieldName)
				&& !StringUtils.equals(basedataField.getBaseEntityId(), fieldData)) {
			addBuildError(2, fieldName, String.format(ResManager.loadKDString(
					"%s与权限控制中的权限控制主字段关联不符。", "DesignerData_25", "bos-designer-plugin", new Object[0]), fieldName),
					entityMetadata);
		}
	}

	/**
	 * A non-empty default must have a length within min and max inclusive; e.g. min 2, max 5 and
	 * "abcdef" fails. Min above max is an error regardless of the default.
	 */
	private void checkTextDefValueLengthAndMaxMin(TextField entity, EntityMetadata entityMetadata) {
		String defVal = entity.getDefValue();
		int minLen = entity.getMinLength();
		int maxLen = entity.getMaxLength();
		if (defVal != null && !"".equals(defVal)) {
			int len = defVal.length();
			if (minLen > len || len > maxLen) {
				addBuildError(2, entity.getName().getLocaleValue(),
						String.format(
								ResManager.loadKDString("%1$s%2$s缺省值长度必须大于最小长度小于最大长度。", "DesignerData_26",
										"bos-designer-plugin", new Object[0]),
								entity.getName(), entity.getKey()),
						entityMetadata);
			}
		}
		if (minLen > maxLen) {
			addBuildError(2, "FieldName", String.format(
					ResManager.loadKDString("%s字段的“最大长度”小于“最小长度”。", "DesignerData_121", "bos-designer-plugin", new Object[0]),
					entity.getName().getLocaleValue()), entityMetadata);
		}
	}

	/**
	 * Checks the default only. Integer digits (precision minus scale) must fit; e.g. precision 5,
	 * scale 2 allows 3, so 1234.5 fails. Amount fields use precision-type values. Then optional
	 * scope bounds apply, "(" and ")" marking exclusive ends.
	 */
	private void checkDecimalDefValueAndScope(DecimalField decimalfield, EntityMetadata entityMetadata) {
		BigDecimal defVal = decimalfield.getDefValue();
		if (StringUtils.isBlank(defVal)) {
			return;
		}

		int precision = decimalfield.getPrecision();
		int scale = decimalfield.getScale();

		if (decimalfield instanceof AmountField) {
			precision = ((AmountField) decimalfield).getPrecisionByPrecisionType();
			scale = ((AmountField) decimalfield).getScaleByPrecisionType();
		}

		if (defVal.precision() - defVal.scale() > precision - scale) {
			addBuildError(2, decimalfield.getName().getLocaleValue(),
					MessageFormat.format(
							ResManager.loadKDString("“{0}”{1}：缺省值超出精度范围（{2},{3}）。", "DesignerData_82",
									"bos-designer-plugin", new Object[0]),
							decimalfield.getName().getLocaleValue(), decimalfield.getKey(), precision, scale),
					entityMetadata);
			return;
		}

		String min = decimalfield.getMinDataScope();
		String max = decimalfield.getMaxDataScope();
		boolean isMinExclude = "(".equals(decimalfield.getMinDataScopeMark());
		boolean isMaxExclude = ")".equals(decimalfield.getMaxDataScopeMark());

		boolean isBlankMin = StringUtils.isBlank(min);
		boolean isBlankMax = StringUtils.isBlank(max);

		// With no bounds, integer fields get a second digit check against their raw precision and
		// scale.
		if (isBlankMin && isBlankMax) {
			if (decimalfield instanceof IntegerField
					&& defVal.precision() - defVal.scale() > decimalfield.getPrecision() - decimalfield.getScale()) {
				addBuildError(2, decimalfield.getName().getLocaleValue(),
						String.format(ResManager.loadKDString("“%s”字段的“缺省值”超出数值范围。请检查并修改。", "DesignerData_60",
								"bos-designer-plugin", new Object[0]), decimalfield.getName().getLocaleValue()),
						entityMetadata);
			}
			return;
		}

		boolean validScope = true;
		if (!isBlankMin) {
			BigDecimal minVal = new BigDecimal(min);
			// validScope adds its own error when the bound lies outside the int or long range; the
			// assignment carries that result into the max check.
			if (validScope = validScope(decimalfield, minVal, entityMetadata)) {
				// Example: min 0 exclusive with default 0 fails; min 0 inclusive with default 0
				// passes.
				if (!isBlankMax && minVal.compareTo(new BigDecimal(max)) > 0) {
					addBuildError(2, decimalfield.getName().getLocaleValue(), ResManager
							.loadKDString("“数值范围”的最小值应小于最大值。", "DesignerData_27", "bos-designer-plugin", new Object[0]),
							entityMetadata);
				} else if (isMinExclude ? defVal.compareTo(minVal) <= 0 : defVal.compareTo(minVal) < 0) {
					addBuildError(2, decimalfield.getName().getLocaleValue(), String.format(
							ResManager.loadKDString("“%s”的“缺省值”小于“数值范围”的最小值。", "DesignerData_28",
									"bos-designer-plugin", new Object[0]),
							decimalfield.getName()), entityMetadata);
				}
			}
		}

		if (!isBlankMax) {
			BigDecimal maxVal = new BigDecimal(max);
			// Example: max 100 exclusive with default 100 fails; inclusive passes.
			if (validScope && validScope(decimalfield, maxVal, entityMetadata)
					&& (isMaxExclude ? defVal.compareTo(maxVal) >= 0 : defVal.compareTo(maxVal) > 0)) {
				addBuildError(2, decimalfield.getName().getLocaleValue(), String.format(
						ResManager.loadKDString("“%s”的“缺省值”大于“数值范围”的最大值。", "DesignerData_29",
								"bos-designer-plugin", new Object[0]),
						decimalfield.getName()), entityMetadata);
			}
		}
	}



    /**
     * 校验数值范围
     */
    private boolean validScope(DecimalField decimalfield, BigDecimal val, EntityMetadata entityMetadata) {
        // Only big-int and integer fields have a range, long and int respectively; other decimals
        // pass. DecimalFormat("#") prints bounds without grouping or decimals, e.g. -2147483648.
        BigDecimal[] scope = new BigDecimal[2];
        DecimalFormat df = new DecimalFormat("#");
        if (decimalfield instanceof BigIntField) {
            scope[0] = new BigDecimal(Long.MIN_VALUE);
            scope[1] = new BigDecimal(Long.MAX_VALUE);
        } else if (decimalfield instanceof IntegerField) {
            scope[0] = new BigDecimal(Integer.MIN_VALUE);
            scope[1] = new BigDecimal(Integer.MAX_VALUE);
        } else {
            return true;
        }

        boolean valid = scope[0].compareTo(val) <= 0 && scope[1].compareTo(val) >= 0;
        if (!valid) {
            addBuildError(2, decimalfield.getName().getLocaleValue(),
                    String.format(ResManager.loadKDString("%1$s数值范围必须位于[%2$s,%3$s]之间。", "DesignerData_30", "bos-designer-plugin"),
                            decimalfield.getName().getLocaleValue(), df.format(scope[0]), df.format(scope[1])), entityMetadata);
        }
        return valid;
    }

    /**
     * Sink for entity-level checks: level 1 is a warning, level 2 blocks the save in
     * saveDesignMetadata. Entries are typed "entity" and carry the entity id.
     */
    protected void addBuildError(int level, String propertyName, String error, EntityMetadata entityMetadata) {
        ErrorInfo info = new ErrorInfo();
        info.setItemId(entityMetadata.getId());
        info.setPropertyName(propertyName);
        info.setType("entity");
        info.setLevel(level);
        info.setError(error);
        entityMetadata.addError(info);
    }

    /**
     * 判断是否需要检测数据库表实体的名称，单据和基础资料需要检测，模板不检测
     */
    private boolean isNeedCheckTable(EntityMetadata entityMetadata, boolean isEntry, String modelType) {
        // Only non-template bill and base models check entry table names.
        if (!(("BillFormModel".equals(modelType)) || ("BaseFormModel".equals(modelType)))) {
            return false;
        }
        if (entityMetadata.getRootEntity().isTemplate()) {
            return false;
        }
        return true;
    }

    /**
     * Set table and pk names must be letters, digits and underscores, at most 25 characters. Long
     * or malformed tables and long pks error; a malformed pk only warns. The key must be non-empty
     * and match too; an empty key gets both errors. A blank table warns only with checkEmpty.
     */
    private void checkFormResult(String pkFieldName, String tableName, String key, boolean checkEmpty, EntityMetadata entityMetadata) {

        String regex = "[a-z0-9A-Z_]+";
        if (StringUtils.isBlank(tableName)) {
            if (checkEmpty) {
                addBuildError(1, "TableName",
                        String.format(ResManager.loadKDString("%s表名不能为空。", "DesignerData_120", "bos-designer-plugin"),
                                entityMetadata.getRootEntity().getName().getLocaleValue()), entityMetadata);
            }
        } else {
            if (tableName.length() > 25) {
                addBuildError(2, "TableName",
                        ResManager.loadKDString("表名长度不能超过25个字符。", "DesignerData_33", "bos-designer-plugin"), entityMetadata);
            }
            if (!Pattern.matches(regex, tableName)) {
                addBuildError(2, "TableName",
                        ResManager.loadKDString("表名必须由字母、数字或下划线组成。", "DesignerData_34", "bos-designer-plugin"), entityMetadata);
            }
        }

        if (StringUtils.isNotBlank(pkFieldName)) {
            if (pkFieldName.length() > 25) {
                addBuildError(2, "PkFieldName",
                        ResManager.loadKDString("主键长度不能超过25个字符。", "DesignerData_35", "bos-designer-plugin"), entityMetadata);
            }
            if (!Pattern.matches(regex, pkFieldName)) {
                addBuildError(1, "PkFieldName",
                        ResManager.loadKDString("主键必须由字母、数字或下划线组成。", "DesignerData_36", "bos-designer-plugin"), entityMetadata);
            }
        }

        if (StringUtils.isEmpty(key)) {
            addBuildError(2, "Key", ResManager.loadKDString("标识不能为空。", "DesignerData_37", "bos-designer-plugin"), entityMetadata);
        }

        if (key == null || !Pattern.matches(regex, key)) {
            addBuildError(2, "Key",
                    ResManager.loadKDString("标识必须由字母、数字或下划线组成。", "DesignerData_38", "bos-designer-plugin"), entityMetadata);
        }

    }


    /**
     * Recursive over a bill's mobile list and mobile form, sharing the predicate list. It reports
     * unmapped list columns and field controls, must-input mobile filters without default,
     * entry-type mobile tables without data source, mobile tables mapped to a card entry, and
     * unmapped columns of other mobile tables.
     */
    private void checkEmptyFieldId(AbstractMetadata metadata, EntityMetadata entityMetadata, List<Predicate<MobTableAp>> predicates) {
        if (metadata instanceof FormMetadata) {
            FormMetadata formMetadata = (FormMetadata) metadata;
            List<ControlAp<?>> controlAps = formMetadata.getItems();
            List<MobTableAp> dataSourceMobTableList = new ArrayList<>();
            List<MobTableColumnAp> mobTableColumnApList = new ArrayList<>();
            for (ControlAp<?> ap : controlAps) {
                // Card-entry predicates come only from non-mobile-bill forms and are gathered
                // before the recursion below, so the mobile passes test against the PC card
                // entries.
                if (!(formMetadata.getRootAp() instanceof MobileBillFormAp)) {

                    if (ap instanceof CardEntryAp) {
                        // Matches mobile tables whose data source key equals this card entry's
                        // key.
                        Predicate<MobTableAp> predicate = mobTableAp -> ap.getKey().equals(mobTableAp.getMobTableDataSource().get("Key"));
                        predicates.add(predicate);
                    }

                }
            }
            for(ControlAp<?> ap : controlAps) {
                if (ap instanceof BillFormAp) {
                    this.checkEmptyFieldId(((BillFormAp)ap).getMobListMeta(), entityMetadata, predicates);
                    this.checkEmptyFieldId(((BillFormAp)ap).getMobMeta(), entityMetadata, predicates);
                }

                if (ap instanceof ListColumnAp && StringUtils.isBlank((((ListColumnAp) ap).getListFieldId()))) {
                    addBuildError(2, "ListFieldId", String.format(ResManager.loadKDString("请设置“%1$s”、“%2$s”的字段映射。", "DesignerData_41", "bos-designer-plugin"), ap.getKey(), ap.getName()) + "\r\n", entityMetadata);
                }

                if (ap instanceof FieldAp && StringUtils.isBlank((((FieldAp) ap).getFieldId()))) {
                    addBuildError(2, "FieldId", String.format(ResManager.loadKDString("请设置“%1$s”、“%2$s”的字段映射。", "DesignerData_41", "bos-designer-plugin"), ap.getKey(), ap.getName()) + "\r\n", entityMetadata);
                }
                if (ap instanceof MobTableAp) {
                    dataSourceMobTableList.add((MobTableAp) ap);
                }
                if (ap instanceof MobTableColumnAp) {
                    mobTableColumnApList.add((MobTableColumnAp) ap);
                }
                if (ap instanceof MobCommonFilterColumnAp || ap instanceof MobCommonDateFilterColumnAp || ap instanceof MobCommonBaseDataFilterColumnAp || ap instanceof MobCommonCheckBoxFilterColumnAp) {
                    CommonFilterColumnAp filterColumnAp = (CommonFilterColumnAp)ap;
                    if (filterColumnAp.isMustInput() && StringUtils.isBlank(filterColumnAp.getDefValue())) {
                        addBuildError(1, "FieldId", String.format(ResManager.loadKDString("%1$s(%2$s)字段已开启必录，需设置默认值。", "DesignerData_76", "bos-designer-plugin"), filterColumnAp.getFieldName(), ap.getName()), entityMetadata);
                    }
                }
            }
            for (MobTableAp mobTableAp : dataSourceMobTableList) {
                Map<String, Object> mobTableDataSource = mobTableAp.getMobTableDataSource();
                // An entry-type mobile table without data source is an error; other tables without
                // one are skipped.
                if (StringUtils.equals("entryTable", mobTableAp.getMobTableType()) && mobTableDataSource == null) {
                    addBuildError(2, "MobTableField", String.format(ResManager.loadKDString("请设置%1$s(%2$s)数据源。", "MobTableDesignerData_2", "bos-designer-plugin"), mobTableAp.getName(), mobTableAp.getKey()), entityMetadata);
                } else {
                    if (mobTableDataSource == null) {
                        continue;
                    }
                    boolean isNotCardEntryMapping = true;
                    for (Predicate<MobTableAp> predicate : predicates) {
                        if (predicate.test(mobTableAp)) {
                            addBuildError(2, "MobTableField", String.format(ResManager.loadKDString("%1$s(%2$s)暂不支持映射卡片分录。", "MobTableDesignerData_1", "bos-designer-plugin"), mobTableAp.getName(), mobTableAp.getKey()), entityMetadata);
                            isNotCardEntryMapping = false;
                        }
                    }

                    // Column mapping is only checked when the table is not mapped to a card entry.
                    for (MobTableColumnAp ap : mobTableColumnApList) {
                        if (isNotCardEntryMapping && StringUtils.equals(mobTableAp.getId(), ap.getParentId()) && StringUtils.isBlank(ap.getMobTableField())) {
                            addBuildError(2, "MobTableField", String.format(ResManager.loadKDString("请设置“%1$s”、“%2$s”的字段映射。", "DesignerData_41", "bos-designer-plugin"), ap.getKey(), ap.getName()), entityMetadata);
                        }
                    }

                }

            }

        }
    }


    /**
     * 按组织控权时，将数据权限维度修正为主业务组织
     *
     * @param entityMetadata
     */
    private void checkDataDimension(EntityMetadata entityMetadata) {
        // Changes the metadata rather than reporting: under org-dimension permission control, the
        // data dimension is reset to the main org field's id and key when it differs.
        if (null == entityMetadata || null == entityMetadata.getRootEntity()) {
            return;
        }
        String mainOrgId = entityMetadata.getRootEntity().getMainOrg();//主业务组织
        if (StringUtils.isBlank(mainOrgId)) {
            return;
        }
        EntityItem<?> item = entityMetadata.getItemById(mainOrgId);
        PermissionDimension permissionDimension = entityMetadata.getRootEntity().getPermissionDimension();
        //主业务组织字段或权限维度不存在时不检查
        if (null == item || null == permissionDimension) {
            return;
        }
        String controllType = permissionDimension.getDimension();
        if (StringUtils.isNotBlank(controllType) && "DIM_ORG".equalsIgnoreCase(controllType)) {
            String dataDimension = permissionDimension.getDataDimension();
            String manOrgField = item.getKey();
            //如果dataDimension不等于mainOrgId,则将dataDimension的值改为mainOrgId
            if (!mainOrgId.equals(dataDimension)) {
                permissionDimension.setDataDimension(mainOrgId);
                permissionDimension.setDataDimensionField(manOrgField);
                entityMetadata.getRootEntity().setPermissionDimension(permissionDimension);
            }
        }
    }

    /**
     * Runs the exchange rate group check on the form and, for bills, on the mobile form as well.
     */
    private void checkExchangeRateGroupField(FormMetadata formMetadata, EntityMetadata entityMetadata) {
        ExchangeRateGroupCheckUtil.checkExchangeRateGroupField(formMetadata, entityMetadata);
        FormAp rootAp = formMetadata.getRootAp();
        if (rootAp instanceof BillFormAp) {
            BillFormAp billFormAp = (BillFormAp) rootAp;
            FormMetadata mobMeta = billFormAp.getMobMeta();
            if (mobMeta != null) {
                ExchangeRateGroupCheckUtil.checkExchangeRateGroupField(mobMeta, entityMetadata);
            }
        }
    }

    /**
     * Keys items by id, suffixed "TableName" for tables, then lists each table rename and each
     * field rename that has non-empty old and new values, numbered from 1 across both, in one
     * warning. Example: t_a to t_b and fx to fy give items 1 and 2.
     */
    private void checkTableAndFieldChange(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata, String modelType) {

        if ((oldEntityMetadata != null) && ("BillFormModel".equals(modelType) || "BaseFormModel".equals(modelType))) {
            List<EntityItem<?>> newItems = entityMetadata.getItems();
            List<EntityItem<?>> oldItems = oldEntityMetadata.getItems();
            Map<String, String> newMap = new HashMap<>(16);
            Map<String, String> oldMap = new HashMap<>(16);
            getTableAndFieldNameMap(newItems, newMap);
            getTableAndFieldNameMap(oldItems, oldMap);
            int i = 1;
            StringBuilder sbu = new StringBuilder();
            for (Map.Entry<String, String> entry : newMap.entrySet()) {
                if (entry.getKey().contains("TableName")) {
                    String newTableName = entry.getValue();
                    String oldTableName = oldMap.get(entry.getKey());
                    if (StringUtils.isNotEmpty(oldTableName) && StringUtils.isNotEmpty(newTableName)
                            && !StringUtils.equals(newTableName, oldTableName)) {
                        sbu.append("\n").append(i++).append("、").append(String.format(ResManager
                                        .loadKDString("表名%1$s已经发生变化，请将已有数据迁移到%2$s表中。", "DesignerData_92", "bos-designer-plugin"),
                                oldTableName, newTableName));
                    }
                }
            }

            for (Map.Entry<String, String> entry : newMap.entrySet()) {
                if (!entry.getKey().contains("TableName")) {
                    String newFieldName = entry.getValue();
                    String oldFieldName = oldMap.get(entry.getKey());
                    if (StringUtils.isNotEmpty(oldFieldName) && StringUtils.isNotEmpty(newFieldName)
                            && !StringUtils.equals(newFieldName, oldFieldName)) {
                        sbu.append("\n").append(i++).append("、").append(String.format(ResManager
                                        .loadKDString("字段名%1$s已经发生变化，请将已有数据迁移到%2$s字段中。", "DesignerData_93", "bos-designer-plugin"),
                                oldFieldName, newFieldName));
                    }
                }
            }

            if (StringUtils.isNotEmpty(sbu)) {
                String str = ResManager.loadKDString("还有如下问题需要您关注：", "DesignerData_94", "bos-designer-plugin");
                addBuildError(1, "", str + sbu, entityMetadata);
            }
        }
    }

    /**
     * Example: a bill with id 123 maps "123TableName" to its table; a text field with id 456 maps
     * "456" to its db name.
     */
    private void getTableAndFieldNameMap(List<EntityItem<?>> items, Map<String, String> map) {
        if (!CollectionUtils.isEmpty(items)) {
            for (EntityItem<?> item : items) {
                String id = item.getId();
                if (item instanceof BillEntity) {
                    id += "TableName";
                    String tableName = ((BillEntity) item).getTableName();
                    map.put(id, tableName);
                } else if (item instanceof EntryEntity) {
                    id += "TableName";
                    String tableName = ((EntryEntity) item).getTableName();
                    map.put(id, tableName);
                } else if (item instanceof MulBasedataField) {
                    id += "TableName";
                    String tableName = ((MulBasedataField) item).getTableName();
                    map.put(id, tableName);
                } else if (item instanceof Field) {
                    String fieldName = ((Field) item).getFieldName();
                    map.put(id, fieldName);
                }
            }
        }
    }

    /**
     * Only for extensions (with a master id): flipping the template flag is an error.
     */
    private void checkExtIsChangeTemplate(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata) {
        if ((entityMetadata != null) && (oldEntityMetadata != null) && (!StringUtils.isBlank(entityMetadata.getMasterId()))) {
            if (entityMetadata.getRootEntity().isTemplate() != oldEntityMetadata.getRootEntity().isTemplate()) {
                addBuildError(2, "",
                        ResManager.loadKDString("【模板】属性不支持扩展修改，请检查实体属性。", "DesignerData_122", "bos-designer-plugin"), entityMetadata);
            }
        }
    }

    /**
     * Loads app parameters from cache for a fixed app id, the parameter root org and view type
     * "15"; checkHtml reads its XSS switch and whitelist from the result.
     */
    private static Map<String, Object> getSystemParam() {
        AppParam param = new AppParam();
        param.setAppId("83bfebc800003dac");
        IParameterHelperService paramHelperService = ServiceSvcFactory.getService(IParameterHelperService.class);
        long rootOrgId = paramHelperService.getParamRootOrgId();
        param.setOrgId(rootOrgId);
        param.setViewType("15");
        return SystemParamServiceHelper.loadAppParameterFromCache(param);
    }



    /**
     * Pool task carrying the request context captured at submit time. run installs a copy of it on
     * the worker thread before clearing, and any failure is only logged as a warning, since the
     * save has already returned.
     */
    public class ClearSubRuntimeMetaRunnable implements java.lang.Runnable {

        private final Log logger = LogFactory.getLog(ClearSubRuntimeMetaRunnable.class);

        private List<String> formIds;
        private RequestContext ctx;

        public ClearSubRuntimeMetaRunnable(RequestContext ctx, List<String> formIds) {
            this.formIds = formIds;
            this.ctx = ctx;
        }

        @Override
        public void run() {
            logger.debug("保存元数据完成，开始清除子单据的运行时缓存，并重建");
            // Without the copied context the worker thread would lack the caller's request context
            // while clearing.
            RequestContext.copyAndSet(ctx);
            String ERR;
            try {
                MetadataDao.clearSubRuntimeMeta(formIds);
            } catch (Exception e) {
                ERR = ExceptionUtils.getExceptionStackTraceMessage(e);
                logger.warn("保存元数据已成功，但是重建子单据运行时出现了一些异常，ERR:" + ERR);
            }
        }
    }
}
