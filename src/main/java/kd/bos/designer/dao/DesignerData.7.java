package kd.bos.designer.dao;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.GeoPointField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.sdk.annotation.SdkPublic;

/**
 * 设计器运行时DOA数据
 */
@SdkPublic
public class DesignerData {

    /**
     * 逐分录校验日期范围、时间范围字段的开始标识、结束标识及字段名是否重复
     */
    private void checkDateTimeRangeStartEndKey(EntityMetadata entityMetadata) {
        for (Entity<?, ?> entity : entityMetadata.getEntitys()) {
            // A fresh map per entity, so duplicate keys are caught only inside one entity. Start
            // keys, end keys and field names share this map, so a start key equal to another range
            // field's field name also counts as a duplicate.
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
                        // Reporting stops at the first clash in this entity; later items of the
                        // same entity are not checked in this pass.
                        break;
                    }
                    // Blank keys are stored too, but the isNotBlank guard means a blank key never
                    // matches, so several blank keys raise no error.
                    map.put(startDateFieldKey, item);
                    String endDateFieldKey = rangeField.getEndDateFieldKey();
                    // The start key was stored just above, so a range field whose end key equals
                    // its own start key clashes with itself.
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
                    // Keeps a date-range item from also going through the time-range branch below.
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
        // One map spans every entity of the bill, so a start or end key is compared against field
        // keys from earlier entities too. Unlike the per-entity check, a break here stops only the
        // current entity and the next entity keeps the filled map.
        Map<String, Object> map = new HashMap<>(16);
        for (Entity<?, ?> entity : entityMetadata.getEntitys()) {
            for (EntityItem<?> item : entity.getItems()) {
                if (item instanceof Field) {
                    // Every field's own key is stored before its range keys are checked. A range
                    // field whose start or end key equals its own key is therefore reported, and
                    // only keys met earlier in traversal order are matched; a plain field after
                    // the range field is added without a check.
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
                        // Level 1 is used here, which the method doc describes as a hint only; the
                        // per-entity check reports the same clash at level 2.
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
     * Reported at level 2, keyed by the later item; existField is the one met first in the entity.
     */
    private void addRepeatFieldNameErrMsg(EntityMetadata entityMetadata, Entity<?, ?> entity, Field item,
            Field existField) {
        String msg = String.format(ResManager.loadKDString("“%1$s”中存在重复的字段名：%2$s“%3$s”，%4$s“%5$s”。",
                "DesignerData_67", "bos-designer-plugin"), entity.getName().toString(),
                item.getName().toString(), item.getKey(), existField.getName().toString(), existField.getKey());
        addBuildError(2, item.getKey(), msg, entityMetadata);
    }

    private void addGeoRepeatFieldNameErrMsg(EntityMetadata entityMetadata, Entity<?, ?> entity, EntityItem<?> item,
            String itemKey, String itemName, Map<String, Object> entityFieldProperty) {
        // Expects entityFieldProperty to hold itemKey; the field found there is the earlier owner
        // of the duplicate name.
        Field<?> field = (Field<?>) entityFieldProperty.get(itemKey);
        String fieldName = field.getName().toString();
        if (field instanceof GeoPointField) {
            GeoPointField rangeField = (GeoPointField) field;
            // The owner label gets a geo sub-part suffix only when itemName is not already that
            // same label. If several sub-names match, the later checks overwrite the earlier ones,
            // so the address label wins.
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

    private String getRepeatFieldMessage(String fieldKey, Field<?> field, boolean isStart) {
        String locMsg = null;
        if (field instanceof DateRangeField) {
            DateRangeField rangeField = (DateRangeField) field;
            String startField = rangeField.getStartDateFieldName();
            String endField = rangeField.getEndDateFieldName();
            // True when the end name is contained in the start name, equal names included. In that
            // case the isStart flag alone picks the start or end label. Otherwise the start name
            // is compared with fieldKey, ignoring case.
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
            // Fields that are not ranges are labelled by display name plus physical field name,
            // for example "Amount（famount）".
            locMsg = String.format("%s（%s）", field.getName().getLocaleValue(), field.getFieldName());
        }
        return locMsg;
    }

    private void checkDecimalScale(DecimalField field, EntityMetadata newEntity, EntityMetadata oldEntity) {
        // Scale must be strictly below precision: precision 10 with scale 10 fails, scale 9
        // passes. The method does not return here, so the change check below still runs.
        if (field.getScale() >= field.getPrecision()) {
            addBuildError(2, "FieldName", String.format(ResManager
                    .loadKDString("“%s”的小数精度不允许大于等于整体精度。", "DesignerData_59", "bos-designer-plugin"),
                    field.getName().getLocaleValue()), newEntity);
        }
        Field oldField = oldEntity.getFieldByKey(field.getKey());
        // A field that is new or was not a decimal before has nothing to compare; instanceof is
        // false for null as well.
        if (!(oldField instanceof DecimalField)) {
            return;
        }
        // Amount fields are compared by the scale their precision type yields, not by the stored
        // scale property.
        int oldScale = oldField instanceof AmountField ? ((AmountField) oldField).getScaleByPrecisionType()
                : ((DecimalField) oldField).getScale();
        int newScale = field instanceof AmountField ? ((AmountField) field).getScaleByPrecisionType()
                : field.getScale();
        // Any change, up or down, only asks for a database update at level 1; a narrowing is not
        // blocked.
        if (oldScale != newScale) {
            addBuildError(1, "FieldName",
                    MessageFormat
                            .format(ResManager.loadKDString("{0}{1}精度变更，请同步修改数据库结构。", "DesignerData_86",
                                    "bos-designer-plugin"),
                                    field.getName().getLocaleValue(), field.getKey()),
                    newEntity);
        }
    }

    private void checkFieldLenthChange(Field field, EntityMetadata newEntity, EntityMetadata oldEntity) {
        Field oldField = oldEntity.getFieldByKey(field.getKey());
        if (oldField == null) {
            return;
        }
        // Lengths stay 0 unless both old and new are the same kind. After a type change, or for
        // other field types, the length check below never fires.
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
        // Only growth is reported here, and only as a level-1 reminder; shrinking passes silently
        // in this method.
        if (newLenth > oldLenth) {
            addBuildError(1, "FieldName",
                    MessageFormat.format(
                            ResManager.loadKDString("{0}{1}字段最大长度已变更，请同步更新数据库结构。", "DesignerData_104",
                                    "bos-designer-plugin"),
                            field.getName().getLocaleValue(), field.getKey()),
                    newEntity);
        }
    }

    private void checkFieldMaxLength(Field<?> field, EntityMetadata newEntity) {
        ExtLockTypeEnum extlocktype = ExtensibleDao.getExtLockType(newEntity,
                "Field",
                newEntity.getModelType(), field.getId(), "MaxLength");
        // The length rule applies only when the MaxLength property of this field carries the
        // special extension lock. Otherwise the method does nothing.
        if (ExtLockTypeEnum.speciallock.equals(extlocktype)) {
            // The comparison is made against the metadata stored under the master id, read on each
            // call, not against the entity being edited.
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
                    // A type change under the lock is only a level-1 reminder. Both lengths stay
                    // 0, so no length error follows.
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
            // Under the special lock the maximum length may only grow. Shrinking is a level-2
            // error, for example 200 to 100, while a change from 100 to 200 passes without a
            // message.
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
}
