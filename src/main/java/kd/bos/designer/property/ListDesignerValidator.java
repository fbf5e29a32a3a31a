/*
 * Checks a list designer's form metadata for duplicated or conflicting filter and sort fields
 * whenever a property is edited, and returns the resulting error text. validate rebuilds a
 * FormMetadata from the "formmeta" items. It first checks the fast search, filter grid and scheme
 * filter views, and only if those pass does it check the mobile filter, sort and advanced-filter
 * panels. Basedata sub-fields such as "org.number" are grouped by their parent key. Two such
 * columns under one parent conflict unless a sub-property is a combo, boolean or date-time
 * property, which isNotCombo decides from entity metadata. Two per-instance maps cache the
 * metadata it loads, so repeated calls on one validator reuse earlier lookups.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.entity.businessfield.IBasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.filter.FastSearchGridViewAp;
import kd.bos.metadata.filter.FilterColumnAp;
import kd.bos.metadata.filter.FilterGridViewAp;
import kd.bos.metadata.filter.SchemeFilterViewAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.mcontrol.MobAdvFilterPanelAp;
import kd.bos.metadata.form.mcontrol.MobCommonBaseDataFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobFilterPanelAp;
import kd.bos.metadata.form.mcontrol.MobSortColumnAp;
import kd.bos.metadata.form.mcontrol.MobSortPanelAp;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.Nullable;

/**
 * 列表设计器的校验
 *
 */
public final class ListDesignerValidator{

    /**
     * Resource project name passed to ResManager.loadKDString for the localized messages.
     */
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    /**
     * Map key holding the control type of a metadata item; validate overwrites it on the first
     * item when the mobile list meta is edited.
     */
    private static final String TYPE = "_Type_";

    /**
     * Key under which the content map carries the form metadata, whose "Items" list is the flat
     * control list.
     */
    private static final String FORM_META = "formmeta";

    /**
     * 校验
     *
     * @param content 表单的元数据
     * @param propName 属性名
     * @param context 上下文
     * @return 错误信息
     */
    @Nullable
    public String validate(final Map<String, Object> content, final String propName,
        final List<Map<String, Object>> context) {
        // Assumes content holds a "formmeta" map with an "Items" list; a missing key gives a
        // NullPointerException on the next line.
        final Map<String, Object> map = (Map<String, Object>)content.get(FORM_META);
        List<Map<String, Object>> list = (List<Map<String, Object>>)map.get("Items");
        // 如果正在修改移动端信息（设置移动端元模型），那么新建一个form元数据结构

        if ("MobListMeta".equals(propName)) {
            // Only the first item is retyped, so for this property Items must hold at least one
            // entry, or get(0) throws.
            list.get(0).put(TYPE, "MobileListFormAp");
        }

        // The index must be built before getItem and getItems can find controls by key.
        FormMetadata formMetadata = FormMetadataUtil.getFormMetadata(list);
        formMetadata.createIndex(true);
        ControlAp<?> fastSearchGridAp = formMetadata.getItem("fastsearchgridview");
        ControlAp<?> filterGridAp = formMetadata.getItem("filtergridview");
        ControlAp<?> schemeGridAp = formMetadata.getItem("schemefilterview");
        // Any of the three views may be absent; checkRepeat skips nulls, since a null fails every
        // instanceof test.
        String validate = checkRepeat(new ControlAp[] {fastSearchGridAp, filterGridAp, schemeGridAp}, context);
        // checkRepeat joins its messages and returns an empty string, never null, when nothing is
        // repeated.
        if (!validate.equals("")) {
            return validate;
        }
        // Mobile panels are checked only when the PC views have no duplicates, so the caller sees
        // one group of errors at a time.
        validate = checkMobFilterSortPanel(formMetadata.getItems(), context);
        if (StringUtils.isNotBlank(validate)) {
            return validate;
        }
        // Null means the metadata passed both checks.
        return null;
    }

    /**
     * 校验过滤和常用。基础资料常用过滤字段不能相同，过滤字段不能相同
     *
     * @param ap 视图控件
     * @param refprop 过滤列
     * @param parentList 常用过滤列的集合
     * @param list 所有过滤列
     * @param repeateList 重复的过滤列
     * @param baseDataRepeatList 重复的常用过滤
     * @param entityMetadata 实体结构
     * @return 重复，true
     */
    private boolean checkFilterColumnAp(ControlAp<?> ap, ControlAp<?> refprop, List<ControlAp<?>> parentList,
        List<String> list, Set<String> repeateList, Set<ControlAp<?>> baseDataRepeatList,
        EntityMetadata entityMetadata) {
        // Callers pass only FilterColumnAp instances, so this cast holds.
        FilterColumnAp filterColumn = (FilterColumnAp)refprop;
        String fieldName = filterColumn.getFieldName();
        // The basedata parent check runs only for filter grids and mobile filter panels; for fast
        // search and scheme views only exact field-name duplicates count.
        if (fieldName != null
            && (ap instanceof FilterGridViewAp || ap instanceof MobAdvFilterPanelAp || ap instanceof MobFilterPanelAp)) {
            // A true result makes checkFilterViewAp stop scanning, so at most one basedata
            // conflict pair is reported per view.
            if (checkControlRepeat(parentList, fieldName, entityMetadata, baseDataRepeatList, refprop)) {
                return true;
            }
        }
        // list holds every field name seen so far, null included, so a second column without a
        // field name is also reported as a duplicate.
        if (!list.contains(fieldName)) {
            if (fieldName != null) {
                // Only columns with a field name join parentList, which keeps getParentKey in
                // checkControlRepeat off null values.
                parentList.add(refprop);
            }
            list.add(fieldName);
        } else {
            // The display name is recorded, not the field name; being a set, equal display names
            // collapse into one entry.
            repeateList.add(refprop.getName().getLocaleValue());
        }
        return false;
    }

    /**
     * @param fieldName 列的字段名
     * @return Key
     */
    private String getParentKey(String fieldName) {
        // Cuts at the last dot, so "org.number" gives "org" and "a.b.c" gives "a.b"; a name
        // without a dot gives "".
        int lastIndexOf = fieldName.lastIndexOf('.');
        String parentKey = "";
        if (lastIndexOf > -1) {
            parentKey = fieldName.substring(0, lastIndexOf);
        }
        return parentKey;
    }

    /**
     * 检查控件是否重复
     *
     * @param parentList 常用过滤
     * @param fieldKey 字段名
     * @param entityMetadata 实体数据结构
     * @param baseDataRepeatList 常用过滤重复项
     * @param refprop 列
     * @return 是否重复
     */
    private boolean checkControlRepeat(List<ControlAp<?>> parentList, String fieldKey, EntityMetadata entityMetadata,
        Set<ControlAp<?>> baseDataRepeatList, ControlAp<?> refprop) {
        // A top-level field has no parent key and so never conflicts with another column here.
        String parentKey = getParentKey(fieldKey);
        if ("".equals(parentKey)) {
            return false;
        }
        // Computed once for the new column and reused for each earlier column in the loop.
        boolean notCombo = isNotCombo(fieldKey, entityMetadata);
        for (ControlAp<?> controlAp : parentList) {
            FilterColumnAp ap = (FilterColumnAp)controlAp;
            String fieldName = ap.getFieldName();
            // Both columns must share the parent key and both sub-properties must be non-combo.
            // For example, "org.number" and "org.name" with text properties conflict, while
            // "org.number" and a combo "org.status" do not.
            if (parentKey.equals(getParentKey(fieldName)) && notCombo) {
                if (isNotCombo(fieldName, entityMetadata)) {
                    // Both the earlier column and the new one are recorded so the message names
                    // the pair.
                    baseDataRepeatList.add(controlAp);
                    baseDataRepeatList.add(refprop);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Base entity number to its runtime entity type, filled only for lookups made through a
     * basedata field and kept for the life of this validator.
     */
    private Map<String, BillEntityType> basedataEntityTypeCacheMap = new HashMap<>();

    /**
     * Entity name to runtime EntityMetadata for the query entities that isNotCombo resolves, kept
     * for the life of this validator.
     */
    private Map<String, EntityMetadata> entityMetadataCacheMap = new HashMap<String, EntityMetadata>();

    /**
     * 字段是否不是下拉，布尔或者日期类型
     *
     * @param fieldKey 字段名
     * @param entityMetadata 实体结构
     * @return 是否不是下拉，布尔或者日期类型
     */
    private boolean isNotCombo(String fieldKey, EntityMetadata entityMetadata) {
        // Segment 0 names a field of the edited entity; later segments name properties of the
        // referenced entity, and of one more nested basedata level at most.
        String[] split = fieldKey.split("\\.");
        int length = split.length;
        // The key used here is the first segment, not the whole dotted name.
        Field<?> preField = entityMetadata.getFieldByKey(split[0]);
        String baseId = null;
        // When the first segment is not a field of the edited entity, it can still be a field of
        // the query's source entity or a joined entity's name.
        if (preField == null && length > 1) {
            if (entityMetadata.getRootEntity() instanceof QueryEntity) {
                String entityName = ((QueryEntity)entityMetadata.getRootEntity()).getEntityName();
                EntityMetadata tempEntityMetadata = this.getEntityMetadata(entityName);
                if (tempEntityMetadata != null) {
                    preField = tempEntityMetadata.getFieldByKey(split[0]);
                    // baseId becomes the referenced basedata entity's number, resolved from its
                    // id.
                    if (preField instanceof IBasedataField) {// 基础资料字段
                        IBasedataField basedataField = (IBasedataField)preField;
                        baseId = MetadataDao.getEntityNumberById(basedataField.getBaseEntityId());
                    } else {// 关联实体
                        // For a join, the joined entity's name itself serves as baseId.
                        List<JoinEntity> joinEntitys = ((QueryEntity)entityMetadata.getRootEntity()).getJoinEntitys();
                        for (JoinEntity joinEntity : joinEntitys) {
                            if (split[0].equals(joinEntity.getEntityName())) {
                                baseId = joinEntity.getEntityName();
                                break;
                            }
                        }
                    }
                }
            }
            // An unresolved first segment on a dotted key counts as "not non-combo", so such
            // columns never cause a basedata conflict.
            if (baseId == null) {
                return false;
            }
        }
        // This is the usual path: a basedata field found directly on the edited entity.
        if (baseId == null && preField instanceof IBasedataField) {
            baseId = MetadataDao.getEntityNumberById(((IBasedataField)preField).getBaseEntityId());
        }
        IDataEntityProperty findProperty = null;
        if (baseId != null) {
            // On a miss the type is loaded with only the needed properties: the basedata field's
            // runtime reference properties, or just split[1] for a join.
            BillEntityType entityType = this.basedataEntityTypeCacheMap.get(baseId);
            if (entityType == null) {
                if (preField instanceof IBasedataField) {
                    IBasedataField basedataField = (IBasedataField)preField;
                    entityType = (BillEntityType)EntityMetadataCache.getSubDataEntityType(baseId,
                        basedataField.getRuntimeRefProps());
                    this.basedataEntityTypeCacheMap.put(baseId, entityType);
                } else {
                    // This entry is not cached because it is built from the single property
                    // requested.
                    entityType = (BillEntityType)EntityMetadataCache.getSubDataEntityType(baseId,
                        Collections.singletonList(split[1]));
                }
            }
            // Multi-basedata keys carry "fbasedataid" as their second segment, so the property
            // name sits one segment later. For example, "tags.fbasedataid.name" reads "name" at
            // index 2.
            int index = 1;
            if (length > 2 && "fbasedataid".equals(fieldKey.split("\\.")[1]) && preField instanceof MulBasedataField) {
                index = 2;
            }
            if (length > 1) {
                // A single-segment key leaves findProperty null, so a plain basedata field itself
                // yields false.
                findProperty = entityType.findProperty(fieldKey.split("\\.")[index]);
            }
            // One nested basedata level is followed. For example, "org.parent.name" finds "parent"
            // and then looks up "name" on its complex type.
            if (length > (index + 1) && findProperty instanceof BasedataProp) {
                BasedataProp baseProp = (BasedataProp)findProperty;
                BasedataEntityType complexType = (BasedataEntityType)baseProp.getComplexType();
                findProperty = complexType.findProperty(fieldKey.split("\\.")[index + 1]);
            }
            // Any property that cannot be found yields false.
            if (findProperty != null) {
                return !(findProperty instanceof ComboProp) && !(findProperty instanceof BooleanProp)
                    && !(findProperty instanceof DateTimeProp);
            }
        }
        return false;
    }

    /**
     * 从元数据以及缓存里得到实体的结构
     *
     * @param entityName 实体名
     * @return 实体结构
     */
    @Nullable
    private EntityMetadata getEntityMetadata(String entityName) {
        // The containsKey test keeps a cached null from triggering a new read.
        EntityMetadata entityMetadata = this.entityMetadataCacheMap.get(entityName);
        if (entityMetadata == null && !this.entityMetadataCacheMap.containsKey(entityName)) {
            String id = MetadataDao.getIdByNumber(entityName, MetaCategory.Entity);
            // Entities whose id is not found are not cached and will be looked up again on the
            // next call.
            if (StringUtils.isNotBlank(id)) {
                entityMetadata =
                    (EntityMetadata)MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
                this.entityMetadataCacheMap.put(entityName, entityMetadata);
            }
        }
        return entityMetadata;
    }

    /**
     * 校验过滤和常用。基础资料常用过滤字段不能相同，过滤字段不能相同
     *
     * @param ap 控件
     * @param items 过滤列
     * @param format 提示信息
     * @param repeateMessages 重复控件
     * @param context 上下文
     */
    private void checkFilterViewAp(ControlAp<?> ap, List<ControlAp<?>> items, String format,
        List<String> repeateMessages, List<Map<String, Object>> context) {
        // Fresh collections per view, so duplicates are only detected within one view's items.
        List<String> list = new ArrayList<String>();
        Set<String> repeateList = new HashSet<String>();
        Set<ControlAp<?>> baseDataRepeatList = new HashSet<>();
        List<ControlAp<?>> parentList = new ArrayList<>();
        // The entity metadata comes from the designer context and is handed to isNotCombo through
        // checkFilterColumnAp.
        EntityMetadata entityMetadata = EntityMetadataUtil.getEntityMetadata(context);
        for (ControlAp<?> refprop : items) {
            if (!(refprop instanceof FilterColumnAp)) {
                continue;
            }
            // Scanning stops at the first basedata conflict, so exact duplicates in later columns
            // go unreported until that conflict is removed.
            if (this.checkFilterColumnAp(ap, refprop, parentList, list, repeateList, baseDataRepeatList,
                entityMetadata)) {
                break;
            }

        }
        // The basedata message lists names from a HashSet, so their order is not defined.
        if (!baseDataRepeatList.isEmpty()) {
            List<String> baseDataRepeatNameList = new ArrayList<>(10);
            for (final ControlAp<?> controlAp : baseDataRepeatList) {
                baseDataRepeatNameList.add(controlAp.getName().getLocaleValue());
            }
            repeateMessages.add(String.format(ResManager.loadKDString("%1$s的常用不支持放两个相同的基础资料：%2$s。",
                "BillListCDWDesignerPlugin_10", "bos-designer-plugin"), ap.getName(),
                String.join(",", baseDataRepeatNameList)));
        }
        // format takes the view's name as %1$s and the comma-joined duplicate column names as
        // %2$s.
        if (!repeateList.isEmpty()) {
            repeateMessages.add(String.format(format, ap.getName(), String.join(",", repeateList)));
        }
    }

    /**
     * 校验快速搜索、过滤、方案过滤控件中的重复字段。
     *
     * @param aps 控件
     * @param context 上下文
     * @return 错误信息
     */
    private String checkRepeat(ControlAp<?>[] aps, List<Map<String, Object>> context) {
        List<String> repeateMessages = new ArrayList<String>();
        // items is reset per control, so a missing control (null ap) is skipped. The views are
        // visited in fixed order: fast search, filter grid, scheme filter.
        List<ControlAp<?>> items = null;
        // The same duplicate-field message template is applied to every view here.
        String format = ResManager.loadKDString("%1$s的字段“%2$s”重复。", "BillListCDWDesignerPlugin_11", "bos-designer-plugin");
        // Each view that produces messages adds its own lines to the shared list.
        for (ControlAp<?> ap : aps) {
            items = null;
            if (ap instanceof FastSearchGridViewAp) {
                FastSearchGridViewAp sFilterViewAp = (FastSearchGridViewAp)ap;
                items = sFilterViewAp.getItems();
            } else if (ap instanceof SchemeFilterViewAp) {
                SchemeFilterViewAp sFilterViewAp = (SchemeFilterViewAp)ap;
                items = sFilterViewAp.getItems();
            } else if (ap instanceof FilterGridViewAp) {
                FilterGridViewAp sFilterViewAp = (FilterGridViewAp)ap;
                items = sFilterViewAp.getItems();
            }
            if (items == null || items.isEmpty()) {
                continue;
            }
            this.checkFilterViewAp(ap, items, format, repeateMessages, context);
        }
        // Joining an empty list yields "", which validate treats as success.
        return String.join("\r\n", repeateMessages);
    }

    /**
     * 校验移动端元模型
     *
     * @param ctrls 控件
     * @param context 上下文
     * @return 错误信息
     */
    private String checkMobFilterSortPanel(List<ControlAp<?>> ctrls, List<Map<String, Object>> context) {
        // Items from all panels of each kind are merged, so duplicates across two panels of the
        // same kind are also found.
        List<ControlAp<?>> mobAdvFilterPanelItems = new ArrayList<>(10);
        List<ControlAp<?>> mobFilterPanelApItems = new ArrayList<>(10);
        List<ControlAp<?>> mobSortPanelApItems = new ArrayList<>(10);
        MobAdvFilterPanelAp mobAdvFilterPanelAp = null;
        // Counts advanced filter panels; mobAdvFilterPanelAp keeps the last one found.
        int count = 0;
        for (ControlAp<?> ap : ctrls) {
            if (ap instanceof MobAdvFilterPanelAp) {
                mobAdvFilterPanelAp = (MobAdvFilterPanelAp)ap;
                mobAdvFilterPanelItems.addAll(mobAdvFilterPanelAp.getItems());
                count++;
            }
            // These are separate ifs, not else-ifs, so a control matching more than one panel type
            // feeds each matching list.
            if (ap instanceof MobFilterPanelAp) {
                MobFilterPanelAp mobFilterPanelAp = (MobFilterPanelAp)ap;
                mobFilterPanelApItems.addAll(mobFilterPanelAp.getItems());
            }
            if (ap instanceof MobSortPanelAp) {
                MobSortPanelAp mobSortPanelAp = (MobSortPanelAp)ap;
                mobSortPanelApItems.addAll(mobSortPanelAp.getItems());
            }
        }
        List<String> repeatMessages = new ArrayList<>();
        // Filter and sort duplicates are reported before the advanced panel checks, so their
        // messages come first in the result.
        this.checkMobRepeatField(mobFilterPanelApItems, repeatMessages,
            ResManager.loadKDString("过滤字段“%s”重复，请移除重复过滤字段。", "BillListCDWDesignerPlugin_15", "bos-designer-plugin"));
        this.checkMobRepeatField(mobSortPanelApItems, repeatMessages,
            ResManager.loadKDString("排序字段“%s”重复，请移除重复排序字段。", "BillListCDWDesignerPlugin_16", "bos-designer-plugin"));
        // The advanced panel check also compares its fields against the merged common filter items
        // gathered above.
        this.checkMobAdvFilterPanel(count, mobAdvFilterPanelAp, mobAdvFilterPanelItems, mobFilterPanelApItems,
            repeatMessages, context);
        return String.join("\r\n", repeatMessages);
    }

    /**
     * 检查重复项
     *
     * @param filterSortItems 控件
     * @param repeatMessages 错误信息
     * @param message 错误信息格式
     */
    private void checkMobRepeatField(List<ControlAp<?>> filterSortItems, List<String> repeatMessages, String message) {
        // Collects every repeated entry into one message rather than one per duplicate.
        StringBuilder filterSortMessage = new StringBuilder();
        String fieldName;
        // Only the keys are read; the first column's name stored as value is never used.
        Map<String, String> filterItemsName = new HashMap<>(16);
        for (ControlAp<?> filterSortAp : filterSortItems) {
            if (filterSortAp instanceof FilterColumnAp) {
                FilterColumnAp filterItem = (FilterColumnAp)filterSortAp;
                fieldName = filterItem.getFieldName();
            } else if (filterSortAp instanceof MobSortColumnAp) {
                MobSortColumnAp sortItemItem = (MobSortColumnAp)filterSortAp;
                fieldName = sortItemItem.getFieldName();
            } else {
                continue;
            }
            // 存在
            if (filterItemsName.containsKey(fieldName)) {
                // The entry is written as the repeated column's name directly followed by its
                // field name and a space. For example, sort column "B" on "billno" gives "Bbillno
                // ".
                filterSortMessage.append(filterSortAp.getName().toString()).append(fieldName).append(' ');
                continue;
            }
            filterItemsName.put(fieldName, filterSortAp.getName().toString());
        }
        // Nothing is added when no duplicate was appended.
        if (StringUtils.isNotBlank(filterSortMessage.toString())) {
            repeatMessages.add(String.format(message, filterSortMessage.toString()));
        }
    }

    /**
     * 校验移动端控件
     *
     * @param count 高级筛选面板的数目
     * @param mobAdvFilterPanelAp 高级过滤面板
     * @param mobAdvFilterPanelItems 高级过滤项
     * @param mobFilterPanelApItems 常用过滤项
     * @param repeatMessages 重复错误信息
     * @param context 上下文
     */
    private void checkMobAdvFilterPanel(int count, MobAdvFilterPanelAp mobAdvFilterPanelAp,
        List<ControlAp<?>> mobAdvFilterPanelItems, List<ControlAp<?>> mobFilterPanelApItems,
        List<String> repeatMessages, List<Map<String, Object>> context) {
        // Without an advanced panel, or with one that has no items, nothing is checked.
        if (mobAdvFilterPanelAp == null || CollectionUtils.isEmpty(mobAdvFilterPanelItems)) {
            return;
        }
        // With more than one panel, only the single-panel message is added and the field checks
        // are skipped.
        if (count > 1) {
            // 有且只有能添加一个
            repeatMessages.add(ResManager.loadKDString("只能添加一个高级筛选面板。", "BillListCDWDesignerPlugin_12", "bos-designer-plugin"));
            return;
        }
        String format = ResManager.loadKDString("%1$s的字段“%2$s”重复。", "BillListCDWDesignerPlugin_11", BOS_DESIGNER_PLUGIN);
        // The advanced panel is checked like a filter grid, including the basedata parent check.
        checkFilterViewAp(mobAdvFilterPanelAp, mobAdvFilterPanelItems, format, repeatMessages, context);
        // 如果过滤字段与移动过滤有重复项，那么记录错误信息
        EntityMetadata entityMetadata = EntityMetadataUtil.getEntityMetadata(context);
        // Common filter items are keyed by field name, and the merge function keeps the later item
        // when two share a key.
        Map<String, ControlAp<?>> filterItems = mobFilterPanelApItems.stream().collect(Collectors
            .toMap(item -> {
                // 判断使用基础资料使用了下级的，那么改成上级的字段/ parentFieldKey
                String fieldKey = ((FilterColumnAp)item).getFieldName();
                // For common-basedata columns whose sub-property is non-combo, the parent key is
                // used. For example, "org.number" keys as "org", so any such "org" column in the
                // advanced panel clashes with it.
                if (fieldKey != null && item instanceof MobCommonBaseDataFilterColumnAp) {
                    if (this.isNotCombo(fieldKey, entityMetadata)) {
                        fieldKey = getParentKey(fieldKey);
                    }
                }
                return fieldKey;
            }, Function.identity(), (key1, key2) -> key2));
        // Advanced items are normalized the same way as the common items so the keys compare.
        Set<String> repeatList = new HashSet<>();
        for (ControlAp<?> mobAdvFilterPanelItem : mobAdvFilterPanelItems) {
            String fieldKey = ((FilterColumnAp)mobAdvFilterPanelItem).getFieldName();
            if (fieldKey != null && mobAdvFilterPanelItem instanceof MobCommonBaseDataFilterColumnAp) {
                if (this.isNotCombo(fieldKey, entityMetadata)) {
                    fieldKey = getParentKey(fieldKey);
                }
            }
            // A match means the same field, or the same basedata parent, is already offered as a
            // common mobile filter.
            if (filterItems.containsKey(fieldKey)) {
                repeatList.add(mobAdvFilterPanelItem.getName().toString());
            }
        }
        // The message names the advanced panel and lists the clashing advanced-item names, in no
        // defined order.
        if (CollectionUtils.isNotEmpty(repeatList)) {
            format = ResManager.loadKDString("%1$s的字段%2$s与移动过滤项中的重复。", "BillListCDWDesignerPlugin_14", BOS_DESIGNER_PLUGIN);
            repeatMessages.add(String.format(format, mobAdvFilterPanelAp.getName(), String.join(",", repeatList)));
        }
    }

}
