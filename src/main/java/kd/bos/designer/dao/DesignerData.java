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

/**
 * 表单设计器后台service
 */
@SdkPublic
public class DesignerData {
    
	//默认语言标识
    private String localeId = "zh_CN";
    /**
     * %s takes the table name, e.g. TABLENAME. Parameters bind in order: business app id, then
     * form id.
     */
    private static final String UPDATE_SQL = "update %s set  fbizappid = ? where fformid = ?";
    private static final String TABLENAME = "t_meta_bizunitrelform";

    private static final String[] NUMBERS = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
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
    protected static ExecutorService es = ThreadPools.newCachedExecutorService("DesignerData-Thread", 3, 100);
    
    private static final Log log = LogFactory.getLog(DesignerData.class);
    
    private IFlowDesignService flowService = null;

    private IMetadataConverter getMetadataConverter(String modeType) {
        // Exact match on "PrintModel" picks the print converter; any other type gets the form
        // converter. A null type throws NullPointerException.
        if (modeType.equals("PrintModel"))
            return new PrintMetadataConverter();
        return new FormMetadataConverter();
    }

    private IFlowDesignService getKFlowService()
    {
        // Looked up on first use and then cached in this instance.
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
        String modelType = (String) parameters.get("modelType");   

        String key = (String) parameters.get("id");
        Object objName = parameters.get("name");
        LocaleString name = null;
        if (objName instanceof LocaleString) {
            name = (LocaleString) objName;
        }else if(objName instanceof OrmLocaleValue){
            // Copies every locale's text, so multilingual names keep all their translations.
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

        FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(srcFormId, MetaCategory.Form);
        // Only forms that own their entity (id equal to entity id) can be copied. A form reusing
        // another form's entity is rejected before anything is changed.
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
        
        // Must run after the new id and key are set, because the plugin class names and source
        // numbers are built from them.
        repairJsPluginForCopyMeta(formMeta, bizappid);

        String entityId = formMeta.getEntityId();
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);

        // The copied entity takes the new form id, so the copy owns a separate entity rather than
        // sharing the source's.
        entityMeta.setId(formMeta.getId());
        entityMeta.setModelType(modelType);
        // 复制单据默认为非模板
        entityMeta.getRootEntity().setTemplate(false);

        // All four default page slots are emptied, so the source bill's page settings do not carry
        // over.
        if (entityMeta.getRootEntity() instanceof BillEntity) {
            ((BillEntity) entityMeta.getRootEntity()).setDefaultPageSetting(
                    "{\"mblist\":\"\",\"pclist\":\"\",\"pcbill\":\"\",\"mbbill\":\"\"}");
        }

        entityId = formMeta.getId();

        String mobListEntityId = (String) parameters.get("mobListEntityId");

        if(StringUtils.isNotBlank(mobListEntityId)){
            // If the item is missing, the list entity is left as copied. If it is not a
            // BillListAp, the cast throws ClassCastException.
            BillListAp billListAp = (BillListAp) formMeta.getItem("1DRUs1sCNW");
            if(billListAp != null){
                billListAp.setEntityId(mobListEntityId);
            }
        }
        
        DynamicObject bizappObj = null;
        if (StringUtils.isNotBlank(bizappid)) {
            bizappObj = BusinessDataServiceHelper.loadSingle(bizappid, "bos_devportal_bizapp", "industry,dbroute");
        }

        entityMeta.setKey(key);
        entityMeta.setName(name);
        entityMeta.getRootEntity().setKey(key);

        if (bizappObj != null) {
            String dbRoute = bizappObj.getString(DB_ROUTE);
            entityMeta.getRootEntity().setdbRoute(dbRoute);
            formMeta.setBizappId(bizappid);
            entityMeta.setBizappId(bizappid);
            formMeta.bindEntityMetadata(entityMeta);
            // Set after binding so the form points at the new entity id (now equal to the form
            // id).
            formMeta.setEntityId(entityId);

            String currentIsv = ISVService.getISVInfo().getId();
            // A copy cannot be built without a registered developer. Form and entity both get the
            // same ISV and environment region.
            if (StringUtils.isBlank(currentIsv)) {
                throw new KDException(BosErrorCode.bOS,
                        new Object[] { ResManager.loadKDString("当前数据中心未注册开发商，请使用超级管理员账号登录并注册开发商。", "DesignerData_1",
                                BOS_DESIGNER_PLUGIN, new Object[0]) });
            }
            entityMeta.setIsv(currentIsv);
            formMeta.setIsv(currentIsv);
            String envRegion = DevportalCommonUtil.genEnvRegion();
            entityMeta.setEnvRegion(envRegion);
            formMeta.setEnvRegion(envRegion);

            return formMeta.buildDesignMeta(this.localeId);
        }
        // Reached when bizappid is blank or no business app row is found. All changes made above
        // are discarded except saved plugin scripts.
        throw new KDException(BosErrorCode.bOS, new Object[] { String.format("Error:%s",
                ResManager.loadKDString("bizappid为空。", "DesignerData_0", BOS_DESIGNER_PLUGIN, new Object[0]) ) });
    }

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
                // The mobile form shares the form id but takes a suffixed number, e.g. "my_bill"
                // becomes "my_bill_mob".
                checkJsPlugin(mobFormAp,formId,formNumber+"_mob",formName,bizAppId);
            }
        }
    }

    private void checkJsPlugin(FormAp formAp,String formId,String formNumber,LocaleString formName,String bizAppId){
        List<Plugin> jsPlugins = formAp.getJsPlugins();
        //是否有自身的插件
        boolean hasSelfJsPlugin = false;
        if(!CollectionUtils.isEmpty(jsPlugins)){
            for(Plugin jsPlugin : jsPlugins){
                if(jsPlugin.isInherit()){
                    continue;
                }
                hasSelfJsPlugin = true;
                String sourcePk = jsPlugin.getFpk();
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
                // The script row is copied only if the source key is found. Otherwise the plugin
                // keeps its new key with no script behind it.
                if(sourceJsPlugin!=null){
                    copyJsPlugin(targetPk , sourceJsPlugin ,formNumber, bizAppId);
                }
                // Only the first non-inherited plugin gets a new key and a copied script; any
                // later own plugins keep the source's keys, and inherited ones are never touched.
                break;
            }
        }
        // Ensures every copied form ends up with exactly one plugin of its own. The new row key is
        // the current list size, so it goes after the inherited entries.
        if(!hasSelfJsPlugin){
            //没有自身插件时新增一个初始插件
            Plugin initialJsPlugin = new Plugin();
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

    private void copyJsPlugin(String jsPluginPk,DynamicObject sourceJsPlugin,String formNumber, String bizAppId) {
        DynamicObject scriptDynamicObj= BusinessDataServiceHelper.newDynamicObject("ide_pluginscript");
        scriptDynamicObj.set("id",jsPluginPk);
        String name = String.format("%s_JSScript_%s",formNumber,jsPluginPk);
        scriptDynamicObj.set("txt_scriptname",name);
        scriptDynamicObj.set("txt_scriptnumber",name);
        scriptDynamicObj.set("cmb_ftype", "1");
        scriptDynamicObj.set("cbox_script_type","14");
        scriptDynamicObj.set("txt_scriptcontext_tag",sourceJsPlugin.getString("txt_scriptcontext_tag"));
        scriptDynamicObj.set("bizappid",bizAppId);
        scriptDynamicObj.set("bizunitid","");
        scriptDynamicObj.set("creater", RequestContext.get().getCurrUserId());
        scriptDynamicObj.set("modifier", RequestContext.get().getCurrUserId());

        String formatStr = "yyyy-MM-dd HH:mm:ss";
        // Formatting and parsing again cuts off the milliseconds. Creation and modify dates are
        // the same whole second.
        Timestamp timestamp = Timestamp.valueOf(new SimpleDateFormat(formatStr).format(new Date()));
        scriptDynamicObj.set("createdate",timestamp);
        scriptDynamicObj.set("modifydate",timestamp);
        scriptDynamicObj.set("isv", ISVService.getISVInfo().getId());
        scriptDynamicObj.set("classname","");
        scriptDynamicObj.set("enginetype","2");
        // This save runs immediately, while copyMeta saves nothing itself and can still throw
        // afterwards (no ISV, no business app), so a failed copy can leave this script record
        // behind.
        SaveServiceHelper.save(new DynamicObject[]{scriptDynamicObj});
    }
    
    /**
     * Numbers of the system templates. Forms whose parent is one of these get hidden controls
     * turned into invisible ones.
     */
    private static final List<String> SYS_TPL_LIST = new ArrayList<>();
    /**
     * Guava weak interner: equal strings map to one shared instance, which can serve as a common
     * lock. Entries no longer referenced can be collected.
     */
    static final Interner<String> METALOCK;
    private static String checkNumber;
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
        // Any value other than "true" (case ignored), including an absent property, leaves the
        // check active.
        ignoreCheckNumber = Boolean.parseBoolean(System.getProperty(checkNumber));
        // 配置变更时重新读取是否忽略编码校验
        ConfigurationUtil.observeChange(checkNumber, new ConfigurationChangeListener() {
            public void onChange(Object key, Object newValue) {
                // Reads the system property again instead of using newValue, so the system
                // property must already hold the new setting.
                DesignerData.ignoreCheckNumber = Boolean.parseBoolean(System.getProperty(DesignerData.checkNumber));
            }
        });
    }
    /**
     * Returns quietly when there is no parent, no metadata, or the parent is not found.
     */
    private void changeHiddenToInvisible(String parentId, FormMetadata formMeta) {
        if (StringUtils.isBlank(parentId) || formMeta == null) {
            return;
        }

        QFilter[] qFilters = new QFilter[] { new QFilter("id", "=", parentId) };
        Map<Object, DynamicObject> map = 
            BusinessDataServiceHelper.loadFromCache("bos_formmeta", "number", qFilters);
        if (map.isEmpty()) {
            return;
        }
        // The filter is on id, so at most one row is expected and the first value is taken.
        DynamicObject tplInfo = new ArrayList<>(map.values()).get(0);
        String number = tplInfo.getString("number");
        if (StringUtils.isNotBlank(number) && SYS_TPL_LIST.contains(number)) {
            changeHiddenToInvisibleHandler(formMeta.getItems());
        }
    }

    private void changeHiddenToInvisibleHandler(List<ControlAp<?>> items) {
        if (items == null || items.isEmpty()) {
            return;
        }

        // Recurses into containers. If a control is reached twice, nothing changes the second time
        // because hidden is already cleared.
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

}
