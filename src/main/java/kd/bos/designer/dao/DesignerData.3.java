package kd.bos.designer.dao;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.balance.checker.BalanceTbChecker;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.sdk.annotation.SdkPublic;
import org.apache.commons.collections4.map.CaseInsensitiveMap;

@SdkPublic
public class DesignerData {
    /**
     * Default locale used for plain-string names and for building the print design metadata.
     */
    private String localeId = "zh_CN";
    private static final Log log = LogFactory.getLog(DesignerData.class);
    private static String checkNumber;

    /**
     * Codes 1 to 4 are stored as short. Form is passed to the number constraint check on save.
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
        List<ControlAp> items = entryAp.getItems();
        for (ControlAp ctl : items) {
            if (ctl instanceof FieldAp) {
                Entity entry = getParentFunc.apply(((FieldAp) ctl).getField(), entityMetadata);
                // Field controls whose parent entity cannot be resolved are skipped. Only a
                // resolved entity with a different key than the containing entry is reported.
                if (entry != null && !StringUtils.equalsIgnoreCase(entry.getKey(), currenEntryKey)) {
                    addBuildError(2, ctl.getName().getLocaleValue(), MessageFormat
                        .format(ResManager.loadKDString("“{0}”{1}的控制字段不在符合要求的实体上。",
                                "DesignerData_127", "bos-designer-plugin", new Object[] {}),
                        ctl.getName().getLocaleValue(), ctl.getKey()), entityMetadata);
                }
            } else if (ctl instanceof EntryAp) {
                // An entry control with no bound entity is reported and its children are not
                // checked. Otherwise the check recurses with that entry's key as the expected
                // parent.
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
        // Case-insensitive keys, so control fields match entity keys regardless of letter case.
        // The root entity is always accepted.
        Map<String, String> acceptedEntityKeys = new CaseInsensitiveMap(3);
        Map<EntityItem, Field> controlFields = new LinkedHashMap<>(10);
        acceptedEntityKeys.put(entityMetadata.getRootEntity().getKey(), entityMetadata.getRootEntity().getKey());
        if (entity instanceof EntryEntity) {
            // 当前实体
            acceptedEntityKeys.put(entity.getKey(), entity.getKey());
            // 上层实体
            Entity p = getParentFunc.apply(entity, entityMetadata);
            // Walks up through getParentFunc until it returns null, so a field in a sub-entry may
            // point at any ancestor entry or the root. A sibling entry is never accepted.
            while (p != null) {
                acceptedEntityKeys.put(p.getKey(), p.getKey());
                p = getParentFunc.apply(p, entityMetadata);
            }
        }
        List<EntityItem<?>> items = entity.getItems();
        // Only base data property fields that have a control field are collected. Nested entries
        // are checked by recursion, each with its own accepted set.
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
            Entity entry = getParentFunc.apply(it.getValue(), entityMetadata);
            boolean isBasePropField = it.getKey() instanceof BasedataPropField;
            Entity basePropEntry = null;
            if (isBasePropField) {
                basePropEntry = getParentFunc.apply(it.getKey(), entityMetadata);
            }
            // Reported when the control field resolves to no parent entity, or its entity is not
            // the current one, an ancestor or the root.
            if (entry == null || acceptedEntityKeys.get(entry.getKey()) == null) {
                addBuildError(2, it.getValue().getName().getLocaleValue(),
                    MessageFormat
                        .format(ResManager.loadKDString("“{0}”{1}的控制字段不在当前实体或上层实体上。",
                                "DesignerData_85", "bos-designer-plugin", new Object[] {}),
                            it.getKey().getName().getLocaleValue(), it.getKey().getKey()),
                    entityMetadata);
            } else {
                // The entity here is known and accepted. A property field must also sit in the
                // same entity as its control field; a missing parent for the property field counts
                // as a mismatch.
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
        Map<String, Object> tMap = new HashMap<String, Object>();
        String modelType = (String) parameters.get("modelType");
        String key = (String) parameters.get("id");
        String bizappid = (String) parameters.get("bizappid");
        // subSystem must be an Integer or absent; any other type fails this cast.
        Integer subSystemId = (Integer) parameters.get("subSystem");
        Object objName = parameters.get("name");
        LocaleString name = null;
        // The name may be a LocaleString, an OrmLocaleValue copied locale by locale, or a plain
        // string stored under the default locale.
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
        // modelType must yield a print template, otherwise this cast throws ClassCastException.
        PrintMetadata formMeta = ((PrintFormTemplate) template).getPrintMetadata();

        formMeta.setIsv(ISVService.getISVInfo().getId());

        formMeta.setKey(key);
        formMeta.setName(name);
        String entityId = (String) parameters.get("entityId");
        if (StringUtils.isNotBlank(entityId)) {
            EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        } else {
            // Without an entity id, the template's entity metadata takes the print form's own id,
            // so form and entity share one id.
            EntityMetadata entityMeta = template.getEntityMetadata();
            entityId = formMeta.getId();
            entityMeta.setId(entityId);
        }
        formMeta.setEntityId(entityId);
        tMap = formMeta.buildDesignMeta(localeId);
        tMap.put("modelType", modelType);
        tMap.put("bizappid", bizappid == null ? "" : bizappid);
        // Missing values fall back to an empty app id and subsystem 1.
        tMap.put("subSystem", subSystemId == null ? 1 : subSystemId);
        return tMap;
    }

    private void setInheritFlag(List<? extends AbstractElement> els) {
        for (AbstractElement el : els) {
            el.setInherit(true);
        }
    }

    public boolean checkNumber(String number) {
        return MetadataDao.checkNumber(number);
    }
    
    public static String getMasterId(String id){
    	return MetadataDao.getMasterId(id);
    }
    
    public static String getNumberById(String id){
    	return MetadataDao.getNumberById(id);
    }
    
    public static String getEntityNumberById(String id){
    	return MetadataDao.getEntityNumberById(id);
    }

    public boolean checkName(String name) {
        return MetadataDao.checkName(name);
    }

    public Map<String, Object> save(Map<String, Object> content) {
        return saveDesignMetadata(content, false);
    }

    /**
     * The old content is converted with the new content's model type and used as the baseline for
     * change checks.
     */
    public Map<String, Object> save(Map<String, Object> content, Map<String, Object> oldContent) {
        return saveDesignMetadata(content, oldContent, false);
    }

    public Map<String, Object> save(Map<String, Object> content, boolean isDraft) {
        return saveDesignMetadata(content, isDraft);
    }

    public List<AbstractDesignMeta> getDesignerMeatadata(Map<String, Object> content) {
        Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
        String modelType = (String) formMeta.get("ModelType");
        AbstractMetadata metadata = convertTo(content, modelType);
        MetadataWriter writer = new MetadataWriter(metadata.getModelType());
        if (metadata instanceof FormMetadata) {
            EntityMetadata entityMetadata = ((FormMetadata) metadata).getEntityMetadata();
            FormMetadata formMetadata = (FormMetadata) metadata;
            // Uses the same id rule as the save: the entity metadata is converted with the form
            // only when both ids match.
            if (!formMetadata.getId().equals(formMetadata.getEntityId())) {
                return writer.convertToDesignMeta(new AbstractMetadata[] {metadata});
            } else {
                return writer.convertToDesignMeta(new AbstractMetadata[] {metadata, entityMetadata});
            }
        } else {
            return writer.convertToDesignMeta(new AbstractMetadata[] {metadata});
        }
    }

    public Map<String, Object> getMeatadata(Map<String, Object> content, String lang) {
        Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
        String modelType = (String) formMeta.get("ModelType");
        AbstractMetadata metadata = convertTo(content, modelType);
        return metadata.buildDesignMeta(lang);
    }

    public Map<String, Object> saveDesignMetadata(Map<String, Object> content, boolean isDraft) {
        return saveDesignMetadata(content, null, isDraft);
    }
    
    protected Map<String, Object> saveDesignMetadata(Map<String, Object> content, Map<String, Object> oldContent,
        boolean isDraft) {
        Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
        String modelType = (String) formMeta.get("ModelType");
        AbstractMetadata metadata = convertTo(content, modelType);
        // With no old content, the old metadata is the same object as the new one. Checks that
        // compare old against new then see no change.
        AbstractMetadata oldMetadata = metadata;
        if (oldContent != null) {
            oldMetadata = convertTo(oldContent, modelType);
        }
        MetadataWriter writer = getMetadataWriter(modelType);
        Map<String, Object> result = null;
        List<String> warnInfo = new ArrayList<String>();
        // A blank ISV stops the save before any conversion check or write, and returns a single
        // unlocalised-field error.
        String currentIsv = ISVService.getISVInfo().getId();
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
        // Only the "kingdee" ISV, matched without case, fills a blank isv on the metadata. Other
        // ISVs leave it blank.
        if ("kingdee".equalsIgnoreCase(currentIsv) && StringUtils.isBlank(metadataIsv)) {
            // 当前开发商为平台开发商且元数据isv为空时，填充isv
            metadata.setIsv(currentIsv);
        }
        // Forms whose dev type is "2" keep their existing isv sign. It is copied to the entity
        // metadata further down.
        if (metadata instanceof FormMetadata && !"2".equals(metadata.getDevType())) {
            // 开发方式不为"2"的表单，按表单标识设置开发商标识
            metadata.setIsvSign(ISVService.getIsvSign(((FormMetadata) metadata).getKey()));
        }
        // A non-null result from the ISV check is returned as-is; null means continue.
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
            // Runs before the entity checks, so a result here ends the save without the
            // entity-level validation.
            result = extPluginCheck(metadata,oldMetadata,modelType,warnInfo);
            if(result != null) {
               return result;
            }
            
            EntityMetadata entityMetadata = ((FormMetadata) metadata).getEntityMetadata();
            final EntityMetadata oldentityMetadata = ((FormMetadata) oldMetadata).getEntityMetadata();
            if (entityMetadata != null) {
            	entityMetadata.setIsvSign(metadata.getIsvSign());
                // Drafts skip the whole check chain, but any build errors already on the entity
                // metadata are still evaluated below.
                if (!isDraft) {
                    checkFormName((FormMetadata) metadata);

                    checkEntityId(metadata);

                    checkFieldKey(metadata);

                    checkEmptyFieldId(metadata, entityMetadata, new ArrayList<>());

                    FormAp rootAp = ((FormMetadata) metadata).getRootAp();
                    if (rootAp instanceof BillFormAp) {
                        FormMetadata listMeta=((BillFormAp) rootAp).getListMeta();
                        checkEmptyFieldId(listMeta, entityMetadata, new ArrayList<>());
                    }

                    checkExtIsChangeTemplate(entityMetadata, oldentityMetadata);

                    checkBillType(entityMetadata);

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
                    
                    checkNumberConstraint((FormMetadata) metadata, entityMetadata, ResManager.getLocaleString("表单", "MetaIsvCheck_0", "bos-designer-plugin"), MetaType.Form);
 
                    // 校验控件属性约束
                    checkControlStrategyConstraint(entityMetadata);
                    
                    checkDateRangeStartEndName(entityMetadata);
                    
                    checkTimeRangeStartEndName(entityMetadata);
                    
                    checkDateTimeRangeStartEndKey(entityMetadata);
                    
                    checkDateRangeTimeRangeKey(entityMetadata);
                    
                    if("BalanceModel".equals(modelType)) {
                    	new BalanceTbChecker(entityMetadata).checkMetadata();
                    }
                    //检查数据维度相关
                    checkDataDimension(entityMetadata);
                    
                  //汇率字段分组校验
                    checkExchangeRateGroupField((FormMetadata) metadata,entityMetadata);
                    
                    //检查表改字段
                    checkTableAndFieldChange(entityMetadata, oldentityMetadata, modelType);
                    
                    checkPkTypeChange(entityMetadata,oldentityMetadata, modelType);
                    
                    //检查分录分页行数
                    checkEntryPageRow((FormMetadata) metadata);
                    
                    //检查e+combo属性设置
                    checkEcomboProperties(entityMetadata);
                }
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
                	// These warnings are appended to the save result's message further down. The
                	// save itself is not stopped by them.
                	entityMetadata.getBuildErrors().stream().forEach(e -> {
                		warnInfo.add(e.getError());
                	});
                }   
            }
            FormMetadata formMetadata = (FormMetadata) metadata;
            // A form whose id equals its entity id is saved together with its entity metadata in
            // one call. Otherwise only the form metadata is written.
            if (!formMetadata.getId().equals(formMetadata.getEntityId())) {
                result = writer.save(isDraft, new AbstractMetadata[] {metadata});
            } else {
                result = writer.save(isDraft, new AbstractMetadata[] {metadata, entityMetadata});
            }

        } else if (metadata instanceof PrintMetadata) {
            // 检查表单标识是否重复
            String key = (String) formMeta.get("Key");
            // The key is checked together with this metadata's id. A hit adds a level-2 error on
            // the Key property and returns before saving.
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

            // A print model without an app takes the app of its bound form. The relation table row
            // for this form is updated to match inside a required transaction.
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
                try (TXHandle h = TX.required()) {
                    DB.execute(DBRoute.meta, sql, params);
                } catch (Exception e) {
                    // Platform and ORM exceptions propagate unchanged. Anything else is wrapped as
                    // an SQL error carrying the original message.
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
        // Reached only after a save call, never for the early returns above.
        clearSubRuntimeMeta(metadata);
        try {
            // Only level-1 save errors become warnings. A failure while reading them is logged and
            // does not change the result.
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
        // With warnings, the result gains the id, a warning flag and the warnings joined by single
        // spaces, appended to the existing message.
        if(!warnInfo.isEmpty()) {
            result.put("id",metadata.getId());
            result.put("warning", true);
            result.put("message",result.get("message")+String.join(" ", warnInfo));
        }
        return result;
    }

}
