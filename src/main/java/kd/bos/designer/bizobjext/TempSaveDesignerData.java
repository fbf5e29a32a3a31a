/*
 * Saves designer form metadata for a business-object extension as a temporary save. save first
 * checks the basedata fields of the new content against the previous content, and only calls the
 * inherited save when that check passes; it then swaps the standard success text for a
 * temporary-save message. The check converts both contents to metadata and collects the table
 * names of the old multi-select basedata fields. It records level-2 build errors on the new entity
 * metadata and returns them under "errors". The writer from getMetadataWriter copies the form and
 * entity XML onto the extension record and updates that row directly, instead of calling the
 * inherited saveMeta.
 */
package kd.bos.designer.bizobjext;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.dao.DesignerData;
import kd.bos.exception.KDException;
import kd.bos.isv.ISVService;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.extensible.BizObjExtMeta;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.param.ParameterReader;

/**
 * 设计器数据暂存
 */
public class TempSaveDesignerData extends DesignerData {

    /**
     * Resource project name used to load this class's localized messages.
     */
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    /**
     * 暂存保存设计器单据元数据
     */
    @Override
    public Map<String, Object> save(Map<String, Object> content, Map<String, Object> oldContent) {
        // Validation runs before the inherited save, so nothing is written while a basedata field
        // is incomplete; the returned map always carries "success".
        Map<String, Object> result = checkBasedataProperty(content, oldContent);
        if ((boolean) result.get("success")) {
            result = super.save(content, oldContent);
            if ((boolean) result.get("success")) {
                // The inherited message contains the standard save-success text from the metadata
                // resource; replacing only that substring keeps any other text in the message.
                String message = (String) result.get("message");
                String successText = ResManager.loadKDString("保存成功。", "MetadataWriter_7",
                    "bos-metadata");
                result.put("message", message.replace(successText,
                    ResManager.loadKDString(
                        "暂存成功。如需发布请进行模拟测试，测试完成后可发布。", "TempSaveDesignerData_0",
                        BOS_DESIGNER_PLUGIN)));
            }
        }

        return result;
    }

    /**
     * 检验基础资料字段属性的完整性
     */
    private Map<String, Object> checkBasedataProperty(Map<String, Object> content,
        Map<String, Object> oldContent) {
        // Starts as successful; only the final error check at the end can flip it to false.
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", true);

        Map<String, Object> formMeta = (Map<String, Object>) content.get("formmeta");
        String id = (String) formMeta.get("Id");
        String entityId = (String) formMeta.get("EntityId");
        // Validation runs only when the form Id equals the EntityId; for example, a form "a" with
        // entity "b" gets the untouched success result.
        if (!StringUtils.equals(id, entityId)) {
            // 表单标识与实体标识不一致时不校验
            return result;
        }

        // 转换模型并校验
        String modelType = (String) formMeta.get("ModelType");
        // Both contents are converted with the same model type and cast to FormMetadata; either
        // entity metadata may be null, and the null checks below handle that.
        AbstractMetadata metadata = convertTo(content, modelType);
        EntityMetadata entityMetadata = ((FormMetadata) metadata).getEntityMetadata();
        AbstractMetadata oldMetadata = convertTo(oldContent, modelType);
        EntityMetadata oldEntityMetadata = ((FormMetadata) oldMetadata).getEntityMetadata();

        // 旧元数据中多选基础资料的表名
        Map<String, String> tables = new HashMap<>(16);

        // Fills tables with field id to old table name, for non-inherited multi-select fields that
        // have a non-blank table, so that an unchanged table is not checked again.
        if (oldEntityMetadata != null) {
            List<EntityItem<?>> entityList = oldEntityMetadata.getItems();
            for (EntityItem<?> entity : entityList) {
                if (entity instanceof MulBasedataField && !entity.isInherit()) {
                    String mulTb = ((MulBasedataField) entity).getTableName();
                    if (StringUtils.isNotBlank(mulTb)) {
                        tables.put(((MulBasedataField) entity).getId(), mulTb);
                    }
                }
            }
        }
        if (entityMetadata != null) {
            String dbKey = entityMetadata.getDBRouteKey();
            List<EntityItem<?>> entityList = entityMetadata.getItems();
            for (EntityItem<?> entity : entityList) {
                // Inherited items are skipped, so only fields defined in this metadata are
                // validated.
                if (entity.isInherit()) {
                    continue;
                }
                if (entity instanceof BasedataField) {
                    BasedataField basedataField = (BasedataField) entity;
                    String basedataType = basedataField.getBaseEntityId();
                    if (StringUtils.isBlank(basedataType)) {
                        String msg = String.format(
                                ResManager.loadKDString("%1$s(%2$s)的“基础资料类型”属性不能为空。",
                                        "TempSaveDesignerData_6",
                                        BOS_DESIGNER_PLUGIN),
                                basedataField.getName().toString(), basedataField.getKey());
                        // Level 2 marks an error that blocks the save; errors build up on
                        // entityMetadata and are read once, after the loop.
                        addBuildError(2, "BaseEntityId", msg, entityMetadata);
                    }
                } else if (entity instanceof BasedataPropField) {
                    BasedataPropField basedataPropField = (BasedataPropField) entity;
                    String refBaseId = basedataPropField.getRefBaseFieldId();
                    if (StringUtils.isBlank(refBaseId)) {
                        String msg = String.format(
                                ResManager.loadKDString("%1$s(%2$s)的“基础资料字段”属性不能为空。",
                                "TempSaveDesignerData_4",
                                BOS_DESIGNER_PLUGIN),
                                basedataPropField.getName().toString(), basedataPropField.getKey());
                                addBuildError(2, "BaseEntityId", msg, entityMetadata);
                    }
                } else if (entity instanceof MulBasedataField) {
                    MulBasedataField mulBasedataField = (MulBasedataField) entity;
                    String mulBasedataId = mulBasedataField.getId();
                    String mulBasedataTb = mulBasedataField.getTableName();
                    String mulBaseEntityId = mulBasedataField.getBaseEntityId();

                    if (StringUtils.isBlank(mulBaseEntityId)) {
                        String msg = String.format(
                                ResManager.loadKDString("%1$s(%2$s)的“基础资料类型”属性不能为空。",
                                        "TempSaveDesignerData_3",
                                        BOS_DESIGNER_PLUGIN),
                                mulBasedataField.getName().toString(), mulBasedataField.getKey());
                        addBuildError(2, "BaseEntityId", msg, entityMetadata);
                    }
                    if (StringUtils.isBlank(mulBasedataTb)) {
                        String msg = String.format(
                                ResManager.loadKDString("%1$s(%2$s)的“表名”属性不能为空。",
                                "TempSaveDesignerData_5",
                                BOS_DESIGNER_PLUGIN),
                                mulBasedataField.getName().toString(), mulBasedataField.getKey());
                                addBuildError(2, "TableName", msg, entityMetadata);
                    }
                    // Runs only for a new or changed table. If the old table for field F was
                    // "tk_x_t1", keeping "tk_x_t1" skips this block, while renaming it to
                    // "tk_x_t2" or adding a new field (where tables.get gives null) enters it.
                    if (StringUtils.isNotBlank(mulBasedataTb) && !mulBasedataTb.equals(tables.get(mulBasedataId))) {
                        // Rejects a table name that already exists in the database of the entity's
                        // route key.
                        if (DB.exitsTable(DBRoute.of(dbKey), mulBasedataField.getTableName())) {
                            String msg = String.format(
                                    ResManager.loadKDString(
                                            "多选基础资料【%s】的表名不可配置已有表。",
                                            "TempSaveDesignerData_1",
                                            BOS_DESIGNER_PLUGIN),
                                    mulBasedataField.getName().toString());
                            addBuildError(2, "TableName", msg, entityMetadata);
                        }

                        // The prefix check is skipped when the ISV id is "kingdee", when the
                        // parameter turns it off, or when the id starts with a digit. continue
                        // just moves to the next item, since nothing follows in the loop body.
                        String isv = ISVService.getISVInfo().getId();
                        if ("kingdee".equalsIgnoreCase(isv)) {
                            continue;
                        }
                        if (!isNeedCheckIsv()) {
                            continue;
                        }
                        // isvId 以数字开头，不校验isv前缀
                        if (isStartWithNumber(isv)) {
                            continue;
                        }
                        // For ISV "abc" the table must start with "tk_abc_", ignoring case, so
                        // "TK_ABC_items" passes and "t_items" adds an error.
                        String tablePrefixCheck = "tk_" + isv + "_";
                        // 判断表名是否以“tk_isv_”开头
                        if (!StringUtils.startsWithIgnoreCase(mulBasedataTb, tablePrefixCheck)) {
                            String msg = String.format(
                                    ResManager.loadKDString(
                                            "多选基础资料【%1$s】的表名“%2$s”不符合规范：前缀必须为“%3$s”。",
                                            "TempSaveDesignerData_2",
                                            BOS_DESIGNER_PLUGIN),
                                    mulBasedataField.getName().toString(),
                                    mulBasedataField.getTableName(),
                                    tablePrefixCheck);
                            addBuildError(2, "TableName", msg, entityMetadata);
                        }
                    }
                }
            }
        }

        // Errors block the save when any build error on the entity is level 2. Only the level-2
        // errors are returned.
        if (entityMetadata != null && !entityMetadata.getBuildErrors().isEmpty()
            && entityMetadata.getBuildErrors().stream()
            .anyMatch(error -> error.getLevel() == 2)) {
            List<ErrorInfo> errors =
                entityMetadata.getBuildErrors().stream()
                    .filter(error -> error.getLevel() == 2)
                .collect(Collectors.toList());
            // Only the level-2 errors collected above are returned; the save is not attempted.
            result.put("success", false);
            result.put("errors", errors);
        }

        return result;
    }

    /**
     * Reads the cached public parameter "designer_isv_check". A null or empty cache, or a missing
     * key, means the check runs; otherwise the value is cast to boolean, so it must be a Boolean.
     */
    private static boolean isNeedCheckIsv() {
        Map<String, Object> cache = ParameterReader.loadPublicParameterFromCache();
        if (null == cache || cache.isEmpty()) {
            // 默认检查
            return true;
        }
        Object needIsvCheck = cache.get("designer_isv_check");
        if (null == needIsvCheck) {
            // 默认检查
            return true;
        }

        return (boolean) needIsvCheck;
    }

    /**
     * 判断字符串是否以数字开头
     *
     * @return true：以数字开头 false：其他
     */
    private boolean isStartWithNumber(String value) {
        if (StringUtils.isBlank(value)) {
            return false;
        }
        // The value is trimmed first, so " 9abc" counts as starting with a digit; only ASCII 0 to
        // 9 match.
        char first = value.trim().charAt(0);
        return ('0' <= first && first <= '9');
    }

    /**
     * 元数据存储
     *
     * @param modelType ModelType
     * @return MetadataWriter
     */
    @Override
    protected MetadataWriter getMetadataWriter(String modelType) {
        // Anonymous writer whose saveMeta ignores isDraft and writes to the extension table rather
        // than the regular design metadata storage.
        MetadataWriter metadataWriter = new MetadataWriter(modelType) {
            @Override
            protected List<AbstractDesignMeta> saveMeta(boolean isDraft, AbstractMetadata... metadatas) {
                List<AbstractDesignMeta> designDatas = super.convertToDesignMeta(metadatas);
                IDataEntityType dataEntityType = OrmUtils.getDataEntityType(BizObjExtMeta.class);
                // The extension record is read by the id of the first metadata, so at least one
                // metadata must be passed.
                BizObjExtMeta bizObjExtMeta = (BizObjExtMeta) BusinessDataReader.read(metadatas[0].getId(), dataEntityType, false);
                // Form design XML goes to formdata and entity design XML to entitydata; other
                // design types are ignored, and a later item of the same type overwrites an
                // earlier one.
                for (AbstractDesignMeta designData : designDatas) {
                    if (designData instanceof DesignFormMeta) {
                        bizObjExtMeta.setFormdata(designData.getDataXml());
                    } else if (designData instanceof DesignEntityMeta) {
                        bizObjExtMeta.setEntitydata(designData.getDataXml());
                    }
                }

                // 保存流程引用
                try {
                    // A KDException from saving flow references is only printed, so the table
                    // update below still runs.
                    saveFlowReference(metadatas);
                } catch (KDException e) {
                    e.printStackTrace();
                }

                // Stores both XML tags with status "1", the current time and the current user,
                // keyed by the extension record id.
                String sql = "update t_meta_bizobj_ext set fformdata_tag = ? ,fentitydata_tag = ? ,fstatus = ?,fmodifydate = ? ,fmodifier = ? where fid = ? ";
                DB.execute(DBRoute.meta, sql, new Object[]{bizObjExtMeta.getFormdata(), bizObjExtMeta.getEntitydata(), "1", new Date(), RequestContext.get().getCurrUserId(), bizObjExtMeta.getId()});
                // The cache is cleared after the update, so later reads load the new XML.
                DesignerDataUtil.clearBizExtCache(bizObjExtMeta.getId());
                return designDatas;
            }
        };
        return metadataWriter;
    }


    /**
     * 不做ISV校验
     */
    @Override
    protected Map<String, Object> checkIsv(Map<String, Object> content, AbstractMetadata metadata, String currentIsv) {
        // Returns null for any input, replacing the inherited ISV check.
        return null;
    }
}
