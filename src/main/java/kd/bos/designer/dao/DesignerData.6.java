package kd.bos.designer.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.SummaryToField;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.AlterTableUtil;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.GeoPointField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.FlatFieldAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.report.ReportListAp;
import kd.sdk.annotation.SdkPublic;

/**
 * Build checks on designer metadata. Problems are reported through addBuildError against the
 * entity metadata rather than thrown.
 */
@SdkPublic
public class DesignerData {

    /**
     * Prefixes for startsWithAny, so a string counts as starting with a number when its first
     * character is a digit 0 to 9.
     */
    private static final String[] NUMBERS = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

    /**
     * 校验实体ID是否存在，若form内容中数据实体id找不到对应实体-id，则给出提示报错
     * 
     * @param metadata
     */
    protected void checkEntityId(AbstractMetadata metadata) {
        if (metadata instanceof FormMetadata) {
            EntityMetadata entityMetadata = ((FormMetadata) metadata).getEntityMetadata();
            List<EntityItem<?>> entityItems = entityMetadata.getItems();
            List<String> entityIdList = entityItems.stream().map(AbstractElement::getId).collect(Collectors.toList());
            List<ControlAp<?>> aps = ((FormMetadata) metadata).getItems();
            for (ControlAp<?> ap : aps) {
                boolean entityExist = false;
                // Report lists and flat fields are not matched against entity items here.
                if (ap instanceof ReportListAp || ap instanceof FlatFieldAp) {
                    continue;
                }
                if (ap instanceof FieldAp) {
                    // A field control with no bound field id is not checked.
                    if (StringUtils.isBlank(((FieldAp) ap).getFieldId())) {
                        continue;
                    }
                    // A control passes if either its own id or its bound field or entry id is an
                    // entity item id.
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
                    // Stops at the first unmatched control, so at most one such error is added per
                    // call.
                    return;
                }

            }
        }
    }

    private void checkEncryptField(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata) {
        // Only the exact property value "false" turns this check off; an absent or any other value
        // keeps it on.
        if (StringUtils.equals("false", System.getProperty("idecheck.encryptfieldchange", "true"))) {
            return;
        }

        if (entityMetadata == null)
            return;

        // Metadata with neither a route key nor a root table name has no table to inspect, so it
        // is skipped.
        if (StringUtils.isBlank(entityMetadata.getDBRouteKey())
                && StringUtils.isBlank(entityMetadata.getRootEntity().getTableName())) {
            return;
        }
        for (Entity<?, ?> entity : entityMetadata.getEntitys()) {

            checkEncryptFieldInEntry(entity, entityMetadata, oldEntityMetadata);

        }
    }

    private void checkEncryptFieldInEntry(Entity<?, ?> entity, EntityMetadata entityMetadata,
            EntityMetadata oldEntityMetadata) {
        final String dbrouteKey = entityMetadata.getDBRouteKey();
        List<Field<?>> cols = new ArrayList<>(16);

        // 查找修改了加密属性的字段
        for (EntityItem<?> ap : entity.getItems()) {
            if (ap != null && Field.class.isAssignableFrom(ap.getClass())) {
                Field<?> f = (Field<?>) ap;
                // A field without a field name has no column, so its encrypt flag cannot affect
                // stored data.
                if (StringUtils.isBlank(f.getFieldName())) {
                    continue;
                }
                if (isFieldEncryptChanged((Field<?>) ap, oldEntityMetadata)) {
                    cols.add((Field<?>) ap);
                }
            }
        }

        // With no changed field, the schema lookup and the query are skipped.
        if (cols.isEmpty())
            return;

        // 【加密存储】修改检查：表中已有数据时不允许修改
        DbMetadataTable table = AlterTableUtil.getTableSchema(dbrouteKey, entity.getTableName(), false);
        if (table == null || table.getColumns().isEmpty()) {
            return;
        }
        // Only whether any row exists matters, so one row of the first known column is read.
        String sql = String.format("select top 1 %s from %s ;", table.getColumns().get(0).getName(),
                entity.getTableName());
        boolean existData = DB.query(new DBRoute(dbrouteKey), sql, null, (ResultSetHandler<Boolean>) (ResultSet rs) -> {
            if (rs.next()) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        });
        // An empty table lets every encrypt change through.
        if (!existData)
            return;

        for (Field<?> ap : cols) {
            DbMetadataColumn value = null;
            // Only fields whose column already exists are reported, since a new column holds no
            // old data. Only the returned flag is used, not the RefObject value.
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

    private boolean isFieldEncryptChanged(Field<?> currentField, EntityMetadata oldEntityMetadata) {
        // With no earlier metadata there is nothing to compare against, so no field counts as
        // changed.
        if (oldEntityMetadata == null)
            return false;
        // 查找字段
        Field<?> oldfield = oldEntityMetadata.getFieldByKey(currentField.getKey());
        if (oldfield == null)
            return false;
        // True exactly when the old and new encrypt flags differ. Old true, new false gives !true
        // == false, which is true; old true, new true gives false == true, which is false.
        return !oldfield.isEncrypt() == currentField.isEncrypt();
    }

    /**
     * 校验字段Key是否重复、是否有“_id”
     * 
     * @param metadata
     */
    protected void checkFieldKey(AbstractMetadata metadata) {
        if (metadata instanceof FormMetadata) {
            FormMetadata formMetadata = (FormMetadata) metadata;
            List<ControlAp<?>> controlAps = formMetadata.getItems();
            Set<String> fieldKeys = new HashSet<>();
            for (ControlAp<?> ap : controlAps) {
                // The form itself and list columns are left out of the key uniqueness check.
                if (ap instanceof FormAp || ap instanceof ListColumnAp) {
                    continue;
                }
                String fieldKey = ap.getKey();
                if (fieldKeys.contains(fieldKey)) {
                    addBuildError(2, "FieldKey",
                            String.format(ResManager.loadKDString("%s 标识重复。", "DesignerData_108",
                                    "bos-designer-plugin", new Object[0]), ap.getKey()),
                            formMetadata.getEntityMetadata());
                    // A repeated key is reported again for each later occurrence and is not added
                    // a second time.
                    continue;
                }

                // The suffix test ignores case, so "Org_ID" is also reported.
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

    protected boolean startWithNumber(String str) {
        // Blank or null input is never treated as starting with a number. Leading whitespace is
        // trimmed first, so "  3a" gives true.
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
        // Only bill and base data models are checked.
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

        // All names that fail the pattern go into one message, joined with commas.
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
        if (StringUtils.isBlank(entityMetadata.getDBRouteKey())
                && StringUtils.isBlank(entityMetadata.getRootEntity().getTableName())) {
            return;
        }
        // Maps a summary target field key to the first decimal field that sums into it.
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
                    // Two decimal fields summing into the same target are reported, and the rest
                    // of the current entity is not scanned.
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
        // Collects the targets that are keys of decimal fields in any entity of this metadata.
        for (EntityItem<?> item : decimalFields) {
            if (map.containsKey(item.getKey())) {
                existItem.add(item.getKey());
            }
        }
        // Every other non-null target is reported as missing.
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
        if (StringUtils.isBlank(entityMetadata.getDBRouteKey())
                && StringUtils.isBlank(entityMetadata.getRootEntity().getTableName())) {
            return;
        }
        for (Entity<?, ?> entity : entityMetadata.getEntitys()) {
            // Field names only need to be unique within one entity, so each entity gets its own
            // map.
            Map<String, Object> map = new HashMap<>(16);
            for (EntityItem<?> item : entity.getItems()) {
                if (!(item instanceof Field<?>)) {
                    continue;
                }
                String key = ((Field<?>) item).getFieldName();
                if (StringUtils.isNotBlank(key) && map.containsKey(key)) {
                    Field<?> field = (Field<?>) map.get(key);
                    addRepeatFieldNameErrMsg(entityMetadata, entity, (Field<?>) item, field);
                    // Scanning of an entity stops at its first duplicate, so at most one duplicate
                    // is reported per entity.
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

                // A geo point field claims separate longitude, latitude and address column names,
                // each checked against all names seen so far.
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

}
