/*
 * Lets the designer choose which amount columns of a bill list grid take part in multi-currency
 * display. On creation it reads the list form metadata and the bound entity from the "context"
 * parameter, collects the grid view's columns, and keeps decimal columns bound to an AmountField,
 * descending into merged columns and column groups. One entry row is written per kept column,
 * checked according to the previously saved "value". returnData turns every row into a
 * MulCurrencyField map with FieldName and Enabled and returns it, with itemId, metaType and
 * propertyName, to the parent view before closing.
 */
package kd.bos.designer.property.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.designer.property.AbstractPropertyPlugin;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.list.DecimalListColumnAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.list.ListColumnGroupAp;
import kd.bos.metadata.list.ListGridViewAp;
import kd.bos.metadata.list.MergeListColumnAp;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

/**
 * multi-currency field setting plugin
 */
public class MulCurrencySetPlugin extends AbstractPropertyPlugin {

    private static final String GRIDVIEW = "gridview";
    private static final String CONTEXT = "context";
    /**
     * Key of the entry grid holding one row per amount column; createEntryEntity fills it and
     * createSummaryFieldIds reads it back.
     */
    private static final String ENTRYENTITY = "entryEntity";
    /**
     * These three custom parameters are echoed back unchanged so the parent knows which item's
     * property receives the value.
     */
    private static final String ITEM_ID = "itemId";
    private static final String META_TYPE = "metaType";
    private static final String PROPERTY_NAME = "propertyName";
    private static final String VALUE = "value";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        PropertyEditHelper helper = new PropertyEditHelper();
        List<ControlAp<?>> billListColumnAps = this.getBillListColumnAp(helper);
        List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>)helper.getParamValue(this.getView(),
                CONTEXT);
        // The first map of the first context list describes the list control; its EntityId is the
        // bound entity, and a blank id aborts with a business exception.
        Object entityId = context.get(0).get(0).get("EntityId");
        if (StringUtils.isBlank(entityId)) {
            throw new KDBizException(ResManager.loadKDString("绑定实体不能为空。",
                    "MulCurrencySetPlugin_1", "bos-designer-plugin", new Object[] {}));
        }

        // Runtime metadata is preferred; when none exists the entity metadata held by the designer
        // view is deserialized instead.
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta((String)entityId,
                MetaCategory.Entity );
        if (entityMetadata == null) {
            entityMetadata = FormTreeBuilder.deserializeEntityMetadata(helper.getEntityMeta(this.getView()));
        }
        List<ControlAp<?>> controlAps = this.filterField(billListColumnAps, entityMetadata);
        this.createEntryEntity(controlAps, entityMetadata);
    }

    /**
     * Rows are created in one batch sized to controlAps and then filled by index; filterField
     * returns only DecimalListColumnAp items, so the index reaches every created row.
     */
    private void createEntryEntity(List<ControlAp<?>> controlAps, EntityMetadata entityMetadata) {
        if (controlAps.isEmpty()) {
            return;
        }
        this.getModel().batchCreateNewEntryRow(ENTRYENTITY, controlAps.size());

        // configured multi currency field
        Map<String, Boolean> fieldNamesMap = new HashMap<>(16);
        // The saved value has the shape createSummaryFieldIds produces: a MulCurrencyFields list
        // of FieldName and Enabled maps.
        if (this.getView().getFormShowParameter().getCustomParams().get(VALUE) != null) {
            Map<String, Object> valueMap = (Map<String, Object>)this.getView().getFormShowParameter().getCustomParams()
                    .get(VALUE);
            List<Map<String, Object>> mulCurrencyFields = (List<Map<String, Object>>)valueMap.get("MulCurrencyFields");

            if (mulCurrencyFields != null) {
                for (Map<String, Object> mulCurrencyField : mulCurrencyFields) {
                    // A missing Enabled counts as false, and for a repeated FieldName the last
                    // entry wins.
                    fieldNamesMap.put(mulCurrencyField.get("FieldName").toString(),
                            mulCurrencyField.get("Enabled") != null
                                    ? Boolean.parseBoolean(mulCurrencyField.get("Enabled").toString())
                                    : false);
                }
            }
        }

        int i = 0;
        for (ControlAp controlAp : controlAps) {
            if (controlAp instanceof DecimalListColumnAp) {
                Field filed = entityMetadata.getFieldByKey(((DecimalListColumnAp)controlAp).getListFieldId());
                this.getModel().setValue("fieldkey", filed.getKey(), i);
                this.getModel().setValue("fieldname",
                        String.format("%s(%s)", filed.getName(), filed.getKey()), i);
                // A field without a parent, or whose parent is the bill entity itself, is labelled
                // with the localized header text; otherwise the parent entry's name is shown.
                this.getModel().setValue("entityname",
                        StringUtils.isBlank(filed.getParentId()) ? ResManager.loadKDString("表头",
                                "MulCurrencySetPlugin_0", "bos-designer-plugin", new Object[] {})
                                : entityMetadata.getItemById(filed.getParentId()) instanceof BillEntity
                                ? ResManager.loadKDString("表头", "MulCurrencySetPlugin_0", "bos-designer-plugin",
                                new Object[] {})
                                : entityMetadata.getItemById(filed.getParentId()).getName(),
                        i);
                // checked unless configured as disabled
                Boolean checkedObj = fieldNamesMap.get(filed.getKey());
                // Example: with no saved configuration every row is checked; with saved {a:
                // false}, column a is unchecked while a newer column b, absent from the map, is
                // checked.
                boolean checked = fieldNamesMap.isEmpty() ? true : (checkedObj == null ? true : checkedObj);
                this.getModel().setValue("checked", checked, i);
                i++;
            }
        }
    }

    /**
     * The second context list is the serialized list form metadata, and the Id of the first map in
     * the first list names the BillListAp; the index must be built before that lookup by id.
     */
    private List<ControlAp<?>> getBillListColumnAp(PropertyEditHelper helper) {
        List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>)helper.getParamValue(this.getView(),
                "context");
        List<ControlAp<?>> billListColumnAp = new ArrayList<>();
        if (context != null) {
            FormMetadata listMetadata = FormTreeBuilder.deserialzeFormMetadata(context.get(1));
            listMetadata.createIndex();
            List<Map<String, Object>> billlistapitem = context.get(0);

            BillListAp billListAp = (BillListAp)listMetadata.getItem(billlistapitem.get(0).get("Id").toString());
            String gridviewId = null;
            // The grid view id is taken from the last ListGridViewAp among the bill list's items,
            // and the columns are every form item whose parent is that grid view.
            for (ControlAp item : billListAp.getItems()) {
                if (item instanceof ListGridViewAp) {
                    gridviewId = item.getId();
                }
            }

            for (ControlAp item : listMetadata.getItems()) {
                if (gridviewId.equals(item.getParentId())) {
                    billListColumnAp.add(item);
                }
            }
        }
        return billListColumnAp;
    }

    /**
     * Keeps columns whose list field is an AmountField, de-duplicated by list field id so a later
     * column replaces an earlier one. Example: columns A (amount) and a group holding B (amount)
     * and C (decimal, not amount) give [A, B, C] after traversal, then removeIf drops C, leaving
     * [A, B].
     */
    private List<ControlAp<?>> filterField(List<ControlAp<?>> billListColumnAps, EntityMetadata entityMetadata) {
        List<ControlAp<?>> amountFields = new ArrayList<>();
        for (ControlAp ap : billListColumnAps) {
            if (ap instanceof MergeListColumnAp || ap instanceof ListColumnGroupAp) {
                traverseGetSubControlAp(ap, amountFields);
                amountFields.removeIf(e -> !(entityMetadata
                        .getFieldByKey(((ListColumnAp)e).getListFieldId()) instanceof AmountField));
            } else if (ap instanceof DecimalListColumnAp) {
                Field field = entityMetadata.getFieldByKey(((DecimalListColumnAp)ap).getListFieldId());
                if (field instanceof AmountField) {
                    amountFields.removeIf(e -> ((ListColumnAp)ap).getListFieldId().equals(((ListColumnAp)e).getListFieldId()));
                    amountFields.add(ap);
                }
            }
        }
        return amountFields;
    }

    /**
     * Recurses through nested merged columns and column groups, adding each decimal leaf after
     * removing any earlier entry with the same list field id.
     */
    private void traverseGetSubControlAp(ControlAp ap, List<ControlAp<?>> canSortField) {
        List<ControlAp<?>> subControlAps = ((ContainerAp)ap).getItems();
        for (ControlAp subControlAp : subControlAps) {
            if (subControlAp instanceof MergeListColumnAp || subControlAp instanceof ListColumnGroupAp) {
                traverseGetSubControlAp(subControlAp, canSortField);
            } else if (subControlAp instanceof DecimalListColumnAp) {
                canSortField.removeIf(e -> ((ListColumnAp)subControlAp).getListFieldId()
                        .equals(((ListColumnAp)e).getListFieldId()));
                canSortField.add(subControlAp);
            }
        }
    }

    /**
     * Builds one MulCurrencyField map per entry row in row order, including unchecked rows, so
     * reopening the editor restores their disabled state; the _Type_ tags name the element types
     * of the returned structure.
     */
    private Map<String, Object> createSummaryFieldIds() {
        Map<String, Object> valueMap = new HashMap<>(16);
        valueMap.put("_Type_", "MulCurrencyFields");
        List<Map<String, Object>> summaryFieldIdList = new ArrayList<>(10);
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRYENTITY);
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            Map<String, Object> subValueMap = new HashMap<>(16);
            subValueMap.put("_Type_", "MulCurrencyField");
            subValueMap.put("FieldName", dynamicObject.get("fieldkey"));
            subValueMap.put("Enabled", dynamicObject.getBoolean("checked"));
            summaryFieldIdList.add(subValueMap);
        }
        valueMap.put("MulCurrencyFields", summaryFieldIdList);
        return valueMap;
    }

    private Map<String, Object> getReturnPara() {
        Map<String, Object> para = new HashMap<>(4);
        para.put(ITEM_ID, this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
        para.put(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
        para.put(PROPERTY_NAME, this.getView().getFormShowParameter().getCustomParams().get(PROPERTY_NAME));
        return para;
    }

    /**
     * The value is returned to the parent before the view is closed.
     */
    @Override
    protected void returnData() {
        Map<String, Object> returnPara = this.getReturnPara();
        returnPara.put(VALUE, this.createSummaryFieldIds());
        this.getView().returnDataToParent(returnPara);
        this.getView().close();
    }
}
