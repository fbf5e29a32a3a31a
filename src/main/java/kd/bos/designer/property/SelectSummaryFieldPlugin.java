/*
 * Lets a designer pick which header numeric field an entry-level numeric field sums into, and
 * returns that choice to the parent property editor. When the dialog's data is created, the plugin
 * scans the entity for other entry fields that already sum into some header field and stores one
 * warning per taken target in the page cache. It then fills the combo with header fields whose
 * type fits the current field and preselects the existing binding. returnData reads the combo,
 * rejects any target found in that cache, and sends back either an empty value or a SummaryToField
 * map. afterBindData disables the combo and OK button when the field's binding is specially
 * locked.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.entity.SummaryToField;
import kd.bos.entity.Tips;
import kd.bos.entity.list.SummaryType;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.QtyField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;

public class SelectSummaryFieldPlugin extends AbstractPropertyPlugin {

    /**
     * Key of the combo holding the chosen header field; its value is the JSON built in
     * afterCreateNewData, not a plain id.
     */
    private static final String COMBO_KEY = "amountcombo";
    /**
     * Keys inside that JSON value: the header field's id, localized name and key, which returnData
     * reads back.
     */
    private static final String FID = "fid";
    private static final String FNAME = "fname";
    private static final String FKEY = "fkey";


    /**
     * Keys of the value map returned to the parent; together with _Type_ set to SummaryToField
     * they describe the binding.
     */
    private static final String FIELD_ID = "FieldId";
    private static final String FIELD_KEY = "FieldKey";
    private static final String FIELD_NAME = "FieldName";
    private static final String SUM_TYPE = "SumType";
    private static final String SUMMARY_TO_FIELD = "SummaryToField";

    private static final String TYPE = "_Type_";

    /**
     * Keys of each entry in the list passed to returnDataToParent; the first three are copied from
     * the dialog's own custom parameters.
     */
    private static final String ITEM_ID = "itemId";
    private static final String META_TYPE = "metaType";
    private static final String PROPERTY_NAME = "propertyName";
    private static final String VALUE = "value";
    private static final String ALIAS = "alias";

    /**
     * Resource project name used with every loadKDString lookup in this class.
     */
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    @Override
    public void afterCreateNewData(EventObject e) {
        PropertyEditHelper helper = new PropertyEditHelper();
        //实体元数据
        if (helper.getEntityMeta(this.getView()) == null) {
            // Without entity metadata there is nothing to scan or offer, so the combo stays empty
            // and no tips are added.
            return;
        }
        EntityItem<?> curEntityItem = EntityMetadataUtil.getEntityItem(helper.getItem(this.getView()));
        if (!(curEntityItem instanceof DecimalField)) {
            // Only DecimalField and its subtypes have a SummaryToField, so any other field type
            // gets an empty dialog.
            return;
        }
        EntityMetadata entityMeta = EntityMetadataUtil.getEntityMetadata(helper.getEntityMeta(this.getView()));

        Map<String, String> summaryAmountMap = new HashMap <>();

        // Builds a map from target field id to warning text for every other entry-level decimal
        // field that already sums into a field. The current field is skipped so that its own
        // binding can be chosen again.
        for (EntityItem<?> item : entityMeta.getItems()) {
            if (item instanceof DecimalField
                    && !StringUtils.isBlank(item.getParentId())
                    && !StringUtils.equals(curEntityItem.getId(), item.getId())) {
                DecimalField field = (DecimalField)item;
                SummaryToField summaryToField =  field.getSummaryToField();
                //维护了汇总信息
                if (summaryToField == null
                        || !StringUtils.isNotBlank(summaryToField.getFieldId())
                        || !(entityMeta.getItemById(item.getParentId()) instanceof EntryEntity)) {
                    continue;
                }

                EntityItem<?> summaryAmountItem = entityMeta.getItemById(summaryToField.getFieldId());
                // A binding whose target id no longer resolves in the metadata is ignored and
                // blocks nothing. Otherwise the message names the header target and the binding
                // entry field, each formatted as name(key).
                if (summaryAmountItem != null) {
                    summaryAmountMap.put(summaryAmountItem.getId(),
                            String.format(ResManager.loadKDString("%1$s已被%2$s绑定映射。", "SelectSummaryFieldPlugin_1"
                                    , BOS_DESIGNER_PLUGIN),
                                    summaryAmountItem.getName() + "(" + summaryAmountItem.getKey() + ")"
                                    , field.getName() + "(" + field.getKey()+ ")")
                    );
                }

            }
        }

        // Written only when there is something to store; returnData reads the cache with getAll,
        // so an absent entry blocks nothing.
        if (!summaryAmountMap.isEmpty()) {
            this.getPageCache().put(summaryAmountMap);
        }

        // 获取根实体中可供当前字段汇总的字段
        List<DecimalField> rootFieldList = getRootFieldList(entityMeta, curEntityItem);
        if (rootFieldList.size() > 0) {
            List<ComboItem> comboItemList = new ArrayList <>(10);
            String curAmountValue = null;
            for (DecimalField amountField : rootFieldList) {
                Map<String, Object> amountMap = new HashMap <>();
                amountMap.put(FID, amountField.getId());
                amountMap.put(FKEY, amountField.getKey());
                String localName = amountField.getName().getLocaleValue();
                amountMap.put(FNAME, localName);
                // This serialized map is both the combo value and what returnData parses, so its
                // keys must stay in step with FID, FKEY and FNAME.
                String amountMapVal = SerializationUtils.toJsonString(amountMap);
                SummaryToField bindSummaryField = ((DecimalField)curEntityItem).getSummaryToField();
                // The existing binding is matched by field key, not id; on a match the same JSON
                // string becomes the preselected value.
                if (bindSummaryField != null
                        && StringUtils.equals(bindSummaryField.getFieldKey(), amountField.getKey())) {
                    curAmountValue = amountMapVal;
                }
                // The caption shows the localized name followed by the key in parentheses.
                ComboItem item = new ComboItem(new LocaleString(localName + "(" + amountField.getKey() + ")"), amountMapVal);
                comboItemList.add(item);
            }
            ComboEdit comboEdit = this.getControl(COMBO_KEY);
            comboEdit.setComboItems(comboItemList);
            // If no header field matches the existing binding, the combo stays unset, and pressing
            // OK then returns an empty binding.
            if (StringUtils.isNotBlank(curAmountValue)) {
                this.getModel().setValue(COMBO_KEY, curAmountValue);
            }
        }

        // Tips are added even when no candidate header fields were found.
        updateTitleTips(curEntityItem);
    }

    /**
     * 获取可供指定字段汇总的根实体字段
     */
    private List<DecimalField> getRootFieldList(EntityMetadata entityMeta, EntityItem <?> curEntityItem) {
        List<DecimalField> rootFieldList = new ArrayList <>();
        // Only items of the root entity are candidates. The branches are tested in order, so a
        // current AmountField is handled by the first branch even if a later test would also match
        // it. Example: a current IntegerField admits header fields whose exact class is
        // IntegerField, BigIntField or DecimalField, while a header QtyField is rejected because
        // the test uses getClass().equals. A current field that matches no branch yields an empty
        // list.
        for (EntityItem<?> item : entityMeta.getRootEntity().getItems()) {
            if(curEntityItem instanceof AmountField) {
                //AmountField的，除了AmountField和DecimalField可以汇总到AmountField
                if(item instanceof AmountField || item.getClass().equals(DecimalField.class)) {
                    rootFieldList.add((DecimalField)item);
                }
            }else if(curEntityItem instanceof IntegerField){
                // 如果是整型，可以是整数、长整数或小数字段
                if(item.getClass().equals(IntegerField.class) || item.getClass().equals(BigIntField.class)
                        || item.getClass().equals(DecimalField.class)){
                    rootFieldList.add((DecimalField)item);
                }
            }else if(curEntityItem instanceof QtyField){
                if(item.getClass().equals(DecimalField.class) || item.getClass().equals(QtyField.class)) {
                    rootFieldList.add((DecimalField)item);
                }
            }else if(curEntityItem.getClass().equals(DecimalField.class)){
                // 如果是精度字段，只可以是 精度字段
                if(item.getClass().equals(DecimalField.class)) {
                    rootFieldList.add((DecimalField)item);
                }
            }
        }
        return rootFieldList;
    }

    /**
     * 根据字段类型更新tips
     */
    private void updateTitleTips(EntityItem <?> curEntityItem) {
        // 新增tips
        Label labelap = (Label)this.getControl("labelap");
        // The text is chosen by exact class, except for AmountField, which also matches subtypes.
        // For any other class the tip is still added, without content set.
        Tips tips = new Tips();
        if (curEntityItem instanceof AmountField) {
            tips.setContent(
                    new LocaleString(ResManager.loadKDString(
                            "单据体金额字段的数值可汇总至单据头金额字段，但双方的币种属性需绑定单据头同一币种字段。", "SelectSummaryFieldPlugin_2"
                            , BOS_DESIGNER_PLUGIN)));
        } else if (curEntityItem.getClass().equals(IntegerField.class)) {
            tips.setContent(
                    new LocaleString(ResManager.loadKDString(
                            "单据体的整数字段的数值可汇总至单据头的小数、整数、长整数字段。", "SelectSummaryFieldPlugin_3"
                            , BOS_DESIGNER_PLUGIN)));
        } else if (curEntityItem.getClass().equals(BigIntField.class)) {
            tips.setContent(
                    new LocaleString(ResManager.loadKDString(
                            "单据体长整数字段支持汇总至单据头小数、整数、长整数字段", "SelectSummaryFieldPlugin_4"
                            , BOS_DESIGNER_PLUGIN)));
        } else if (curEntityItem.getClass().equals(DecimalField.class)) {
            tips.setContent(
                    new LocaleString(ResManager.loadKDString(
                            "单据体小数字段的数值可汇总至单据头小数字段。", "SelectSummaryFieldPlugin_5"
                            , BOS_DESIGNER_PLUGIN)));
        } else if (curEntityItem.getClass().equals(QtyField.class)) {
            tips.setContent(
                    new LocaleString(ResManager.loadKDString(
                            "单据体数量字段的数值可汇总至单据头小数字段。", "SelectSummaryFieldPlugin_6"
                            , BOS_DESIGNER_PLUGIN)));
        }
        tips.setType("text");
        labelap.addTips(tips);
    }

    @Override
    protected void returnData() {

        // The combo value is the JSON string from afterCreateNewData, or blank when nothing is
        // chosen.
        String amountMapVal = (String) this.getModel().getValue(COMBO_KEY);
        // A blank selection sends back the same item, metaType and property with an empty value
        // map and an empty alias.
        if (StringUtils.isBlank(amountMapVal)) {
            List <Map <String, Object>> paras = new ArrayList <>(5);
            Map <String, Object> para = new HashMap <>(10);
            Map <String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            para.put(ITEM_ID, customParams.get(ITEM_ID));
            para.put(META_TYPE, customParams.get(META_TYPE));
            para.put(PROPERTY_NAME, customParams.get(PROPERTY_NAME));
            para.put(VALUE, new HashMap <>(1));
            para.put(ALIAS, "");
            paras.add(para);
            this.getView().returnDataToParent(paras);
            // The return keeps the bound path below from running after the dialog closes.
            this.getView().close();
            return;
        }
        Map <String, Object> amountMap = SerializationUtils.fromJsonString(amountMapVal, Map.class);
        String summaryFieldId = (String) amountMap.get(FID);
        String summaryFieldKey = (String) amountMap.get(FKEY);
        String summaryFieldName = (String) amountMap.get(FNAME);

        // 获取当前已经绑定的金额字段
        Map<String, String> summaryAmountMap = this.getPageCache().getAll();
        // If another entry field already claims the target, a three-second tip is shown and the
        // dialog stays open so the user can pick again.
        if (summaryAmountMap.containsKey(summaryFieldId)) {
            this.getView().showTipNotification(summaryAmountMap.get(summaryFieldId), 3000);
            return;
        }

        Map <String, Object> value = new HashMap <>();
        // _Type_ names the serialized type, and the sum type is always SUM here.
        value.put(TYPE, SUMMARY_TO_FIELD);
        value.put(FIELD_ID, summaryFieldId);
        value.put(FIELD_KEY, summaryFieldKey);
        value.put(FIELD_NAME, summaryFieldName);
        value.put(SUM_TYPE, SummaryType.SUM.getValue());
        List <Map <String, Object>> paras = new ArrayList <>(5);
        Map <String, Object> para = new HashMap <>(10);
        Map <String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        para.put(ITEM_ID, customParams.get(ITEM_ID));
        para.put(META_TYPE, customParams.get(META_TYPE));
        para.put(PROPERTY_NAME, customParams.get(PROPERTY_NAME));
        para.put(VALUE, value);
        // The alias joins the header field's localized name with the SUM description in
        // parentheses.
        para.put(ALIAS, summaryFieldName + "(" + SummaryType.SUM.getDesc() + ")");
        paras.add(para);
        this.getView().returnDataToParent(paras);
        this.getView().close();
    }

    @Override
    public void afterBindData(EventObject e)  {
        super.afterBindData(e);
        // The item id is the field being edited. The context parameter is expected to hold, as its
        // first element, a list whose first map carries the entity id.
        String fieldId = (String)this.getView().getFormShowParameter().getCustomParam(ITEM_ID);
        List<Object> context = (List)this.getView().getFormShowParameter().getCustomParam("context");
        String entityId = "";
        if (context.get(0) instanceof  List) {
            List<Map<String ,Object>> data = (List) context.get(0);
            entityId = (String)data.get(0).get("Id");
        }

        // If no entity id is found, nothing is disabled.
        if (StringUtils.isNotBlank(entityId)) {
            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
            // The field is looked up in the master entity's metadata. The method stops here when
            // that metadata cannot be read.
            EntityMetadata oriEntityMetadata = (EntityMetadata) MetadataDao.readMeta(entityMetadata.getMasterId(), MetaCategory.Entity);
            if(oriEntityMetadata == null){
                return;
            }
            EntityItem<?> item = oriEntityMetadata.getItemById(fieldId);
            if(item != null){
                // This is the lock type of the SummaryToField property on this field in the
                // current entity.
                ExtLockTypeEnum lockType = ExtensibleDao
                        .getExtLockType(entityMetadata, "Field", entityMetadata.getModelType(), fieldId, SUMMARY_TO_FIELD);
                // 精度字段才有此功能
                if(ExtLockTypeEnum.speciallock.equals(lockType) && item instanceof DecimalField){
                    DecimalField decimalField = (DecimalField)item;
                    SummaryToField summaryToField = decimalField.getSummaryToField();
                    if(summaryToField != null){
                        this.getView().setEnable(Boolean.FALSE, "amountcombo", "btnok");
                    }

                }
            }

        }
    }

}
