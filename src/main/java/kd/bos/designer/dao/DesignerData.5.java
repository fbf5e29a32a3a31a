package kd.bos.designer.dao;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.isv.ISVService;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.MobileFormAp;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.list.MobileListAp;
import kd.bos.threads.ThreadPools;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.sdk.annotation.SdkPublic;

/**
 * 设计期元数据
 */
@SdkPublic
public class DesignerData {
    
	/**
	 * Static pool shared by every DesignerData instance for background work such as cache
	 * clearing.
	 */
	protected static ExecutorService es =
			ThreadPools.newCachedExecutorService("DesignerData-Thread", 3, 100);
    
    /**
     * Says which metadata is being checked. Range-field checks run only for Form. Codes 1 to 4 are
     * stored as short.
     */
    enum MetaType {
        Form(1), List(2), MobForm(3), MobList(4), 
        ;
        private short nCode;
        private MetaType(int _nCode) {
            this.nCode  = (short) _nCode;
        }
        public short getValue() {
            return nCode;
        }
    }
    
    /**
     * 业务层检查
     * 字段被分片或者索引
     */
    private void checkInShardingOrIndicesField(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata, String modelType) {
        // The main table is the table of the first BillEntity. If there is none, or its table name
        // is empty, there is nothing to check against sharding.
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
        // Only an existing, enabled sharding config for the main table restricts field changes.
        if (config != null && config.isEnabled()) {
            // Child table configs are walked up to the root, so the sharding fields and
            // quick-index names always come from the top-level config.
            while (config instanceof ChildrenTableConfig) {
                config = ((ChildrenTableConfig) config).getParent();
            }
            Set<String> shardingSet = new HashSet<>(6);
            //所有分片属性和分片快速索引的属性名
            shardingSet.addAll(Arrays.asList(config.getShardingFields()));
            shardingSet.addAll(config.getOptions().getIndexNameSet());
            //所有依赖这些字段标识的组件
            Set<String> keySet = new HashSet<>(shardingSet.size());
            // Keys are collected from the old metadata. A field whose key was renamed or deleted
            // in the new metadata is still found this way.
            List<EntityItem<?>> items = oldEntityMetadata.getItems();
            items.forEach(item -> {
                if (item instanceof Field) {
                    String fieldName1 = ((Field) item).getFieldName();
                    if (shardingSet.contains(fieldName1)) {
                        keySet.add(item.getKey());
                    }
                }
            });
            // First pass: if a protected key no longer exists in the new metadata, the field was
            // deleted or renamed. Only the first such key is reported before the method returns.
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
            // Second pass: the old field's id is looked up in the new metadata. If the same id
            // still has the same key, only its field name may have changed. Otherwise the key was
            // edited. The method stops at the first error.
            Iterator<String> it = keySet.iterator();
            while (it.hasNext()) {
                String key = it.next();
                Field<?> oldFieldByKey = oldEntityMetadata.getFieldByKey(key);
                String oldId = oldFieldByKey.getId();
                String fieldName = oldFieldByKey.getFieldName();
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

    private void checkControlStrategyConstraint(EntityMetadata entityMetadata) {
        List<EntityItem<?>> entityItems = entityMetadata.getItems();
        for (EntityItem<?> item : entityItems) {
            String tableName = null;
            if (item instanceof Field) {
                // Among fields, only MulBasedataField has a table name checked here. Other fields
                // keep a null table name and are skipped.
                if (item instanceof MulBasedataField) {
                    tableName = ((MulBasedataField) item).getTableName();
                }
            } else if (item instanceof Entity) {
                tableName = ((Entity) item).getTableName();
            }
            if (tableName == null) {
                continue;
            }
            // Blank table names are ignored. Otherwise the name is trimmed and rejected, ignoring
            // case, if it ends with "_u", for example "t_bd_item_U". Every offending item is
            // reported, not just the first.
            if (StringUtils.isNotBlank(tableName) && StringUtils.endsWithIgnoreCase(tableName.trim(), "_u")) {
                String msg = ResManager.loadKDString("由于管控策略限制，表名“%s”不能以“_u”结尾。", "DesignerData_46",
                        "bos-designer-plugin");
                msg = String.format(msg, tableName);
                addBuildError(2, "TableName", msg, entityMetadata);
            }
        }
    }

    private void checkDateRangeStartEndName(EntityMetadata entityMetadata) {
        List<EntityItem<?>> entityList = entityMetadata.getItems();
        for (EntityItem<?> entity : entityList) {
            if (entity instanceof DateRangeField) {
                DateRangeField dateRangeField = (DateRangeField) entity;
                // Either name being blank is enough. This is reported at level 1, the level this
                // class uses for warnings, not level 2.
                if (StringUtils.isBlank(dateRangeField.getEndDateFieldName()) || StringUtils.isBlank(dateRangeField.getStartDateFieldName())) {
                    LocaleString nameLocale = dateRangeField.getName();
                    // A missing display name becomes an empty string in the message instead of
                    // failing the format.
                    String name = nameLocale == null ? "" : nameLocale.getLocaleValue();
                    addBuildError(1, "startDateFieldName",
                            String.format(ResManager.loadKDString("“日期范围”:“%s”的“开始字段名”和“结束字段名”不能为空。", "DesignerData_90", "bos-designer-plugin"), name),
                            entityMetadata);
                }
            }
        }
    }

    private void checkTimeRangeStartEndName(EntityMetadata entityMetadata) {
        List<EntityItem<?>> entityList = entityMetadata.getItems();
        for (EntityItem<?> entity : entityList) {
            if (entity instanceof TimeRangeField) {
                TimeRangeField timeRangeField = (TimeRangeField) entity;
                // Same rule as for DateRangeField, applied to time ranges with their own message.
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
        // A null form ends the recursion for list and mobile metadata that does not exist.
        if (null == formMeta) {
            return;
        }
        //以ISV标识开头且ISV标识以0~9开头时只给出警告
        String isv = ISVService.getISVInfo().getId();
        //所有控件检查
        List<ControlAp<?>> controlAps = formMeta.getItems();
        BillFormAp billFormAp = null;
        String msgStartWithIsv = ResManager.loadKDString(
                "控件“%1$s”的标识“%2$s”以0～9数字开头可能会造成oql、algo取数异常，请留意。","DesignerData_47",
                "bos-designer-plugin");
        String msgStartWithNum = ResManager.loadKDString(
                "标识：%3$s不能以0-9数字开头（控件：%1$s，标识：%2$s）。", "DesignerData_42",
                "bos-designer-plugin");
        for (ControlAp<?> apRef : controlAps) {
            // The BillFormAp is recorded before the container skip below, because it is also one
            // of the skipped types. If several appear, the last one wins. It is the source of the
            // nested list and mobile forms.
            if (apRef instanceof BillFormAp) {
                billFormAp = (BillFormAp) apRef;
            }
            String fieldKey = apRef.getKey();
            // Root form and list containers are excluded from the key check.
            if (judgeControlApType(apRef)) {
                continue;
            }
            if (!startWithNumber(fieldKey)) {
                continue;
            }
            // Keys that start with a digit normally give a level 2 error. They give only a level 1
            // warning when the ISV id itself starts with a digit and the key starts with that id,
            // ignoring case. With ISV "1ab", key "1AB_qty" warns, while key "2qty" fails.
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
            // All problems of one item go into a single message. Parts are joined with a
            // full-width comma, and the last comma becomes a full-width period, so each item
            // raises one level 2 error.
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
                // Range sub-keys are checked only for MetaType.Form. The recursive list and mobile
                // calls reuse the same entityMeta, and there only field names and table names are
                // checked again.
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
            // Items with no problems produce no error.
            if (null == msgList || msgList.length() == 0) {
                continue;
            }
            // Turns the trailing full-width comma into a full-width period so the message reads as
            // one sentence.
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
     * True for the root form and list container types, whose keys are not subject to the digit
     * rule.
     */
    private boolean judgeControlApType(ControlAp<?> apRef) {
        return apRef instanceof FormAp
                || apRef instanceof BillFormAp
                || apRef instanceof BillListAp
                || apRef instanceof MobileFormAp
                || apRef instanceof MobileListAp
                ;
    }
    
    private static String checkNumber;
    /**
     * Static, so it is shared by all instances. The '_mob' suffix check runs unless this flag is
     * set.
     */
    private static boolean ignoreCheckNumber = false;
    private boolean isCheckNumber() {
        return !ignoreCheckNumber;
    }

    private boolean checkNumber(FormMetadata metadata) {
        // The key is lowercased with a fixed English locale, so "_MOB" also matches and the result
        // does not depend on the server locale.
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
        List<String> formIds = new ArrayList<>();
        // For dev type "2", runtime caches are cleared under the master id, and this metadata's
        // own extend cache is cleared too. Any other dev type clears under its own id.
        if ("2".equals(formMeta.getDevType())) {
            formIds.add(formMeta.getMasterId());
            //同时清除当前元数据自身的扩展缓存
            if (StringUtils.isNotBlank(formMeta.getId()))
                MetadataDao.clearExtendCache(Collections.singletonList(formMeta.getId()));
        } else {
            formIds.add(formMeta.getId());
        }

        // Clearing runs asynchronously on the shared pool. The RequestContext is captured on the
        // calling thread and handed to the task.
        es.execute(new ClearSubRuntimeMetaRunnable(RequestContext.get(), formIds));
    }

    /**
     * The converter is chosen by modelType, and the content map is converted as given.
     */
    public AbstractMetadata convertTo(Map<String, Object> content, String modelType) {
        return getMetadataConverter(modelType).convertTo(content);
    }

}
