/*
 * A field picker used in the form designer to choose a data source field for a report list filter
 * column property. When its data is created, it finds the first report list control in the form
 * being designed and reads the query entity behind that list's data source. It then fills the
 * "dsfield" grid with the query's select fields whose property type fits the kind of filter column
 * being edited. After binding, the row matching the passed "value" is selected. OK or a double
 * click sends the chosen alias, with the item id, meta type and property name, back to the parent
 * view and closes.
 */
package kd.bos.designer.property.report;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.designer.dao.FormMetadataUtil;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.entity.report.QueryDataSource;
import kd.bos.metadata.filter.CustomBaseDataFilterColumnAp;
import kd.bos.metadata.filter.CustomDateFilterColumnAp;
import kd.bos.metadata.filter.CustomEnumFilterColumnAp;
import kd.bos.metadata.filter.CustomFastFilterColumnAp;
import kd.bos.metadata.filter.CustomNumberFilterColumnAp;
import kd.bos.metadata.filter.CustomTxtFilterColumnAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.report.ReportListAp;

/**
 * 报表列表过滤字段属性 数据源字段下拉框插件
 *
 */
public class FilterFieldNamePlugin extends AbstractFormPlugin implements RowClickEventListener {


    /**
     * Key of the entry grid that lists candidate fields; the next three constants are its column
     * keys.
     */
    private static final String DS_FIELD = "dsfield";
    private static final String FIELD_NAME = "fieldname";
    private static final String DISPLAY_NAME = "displayname";
    private static final String DS_Name = "dsname";
    /**
     * Custom parameter key carrying the field name already set on the property, used to preselect
     * its row.
     */
    private static final String VALUE = "value";


    /**
     * Registers this plugin as row listener so a double click can return a row without pressing
     * OK.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid dsentry = getControl(DS_FIELD);
        dsentry.addRowClickListener(this);
        this.addClickListeners("btnok", "btncancel");
    }

    /**
     * OK returns only the first selected row; if no row is selected it does nothing and the dialog
     * stays open. Any other registered click, which here can only be the cancel button, closes
     * without returning data.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            EntryGrid dsentry = getControl(DS_FIELD);
            int [] selectedRows = dsentry.getEntryState().getSelectedRows();
            if(selectedRows!=null&&selectedRows.length>0){
               returnData(selectedRows[0]);
            }
        } else {
            this.getView().close();
        }
    }

    /**
     * A double click returns that row directly, whatever the current selection.
     */
    @Override
    public void entryRowDoubleClick(RowClickEvent e) {
        returnData(e.getRow());
    }

    /**
     * A single click only moves the grid selection; nothing is returned until OK or a double
     * click.
     */
    @Override
    public void entryRowClick(RowClickEvent e) {

    }

    /**
     * itemId, metaType and propertyName are copied unchanged from the show parameters so the
     * parent can tell which property of which item to update; "value" is the alias stored in the
     * fieldname column of the chosen row.
     */
    private void returnData(int rowIndex) {
        IDataModel model = this.getModel();
        String fieldName = (String) model.getValue(FIELD_NAME, rowIndex);
        Map<String, Object> para = new HashMap<>(6);
        para.put("itemId",this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put("metaType",this.getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName",this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
        para.put("value", fieldName);
        this.getView().returnDataToParent(para);
        this.getView().close();
    }


    /**
     * Fills the grid once, when the model is created, so afterBindData can search its rows.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getDataSourceField();
    }

    /**
     * Matching is exact and case-sensitive, and only the first matching row is selected; if no row
     * matches or no value was passed, nothing is selected.
     */
    @Override
    public void afterBindData(EventObject e) {


        Object selectedKey = this.getView().getFormShowParameter().getCustomParams().get(VALUE);
        if (selectedKey != null) {
            String selectedFieldName = (String) selectedKey;
            int rows = this.getModel().getEntryRowCount(DS_FIELD);
            for (int i = 0; i < rows; i++) {
                String fieldName = (String) this.getModel().getValue(FIELD_NAME, i);
                if (fieldName.equals(selectedFieldName)) {
                    focusRow(i);
                    break;
                }
            }
        }

    }

    /**
     * Each early return leaves the grid empty: no form metadata, no report list control, or a
     * report list without a data source id. Only the first report list control found is used.
     */
    private void getDataSourceField() {
        PropertyEditHelper helper = new PropertyEditHelper();
        FormMetadata formMetadata = FormMetadataUtil.getFormMetadata(helper.getFormMeta(getView()));
        if (formMetadata == null) {
            return;
        }
        // The index is built before the item lookups made here and by id in addField.
        formMetadata.createIndex();
        ReportListAp reportList = null;
        for (ControlAp<?> item : formMetadata.getItems()) {
            if (item instanceof ReportListAp) {
                reportList = (ReportListAp) item;
                break;
            }
        }
        if (reportList == null) {
            return;
        }
        QueryDataSource queryDataSource = reportList.getQueryDataSource();
        if (queryDataSource == null || StringUtils.isEmpty(queryDataSource.getDataSourceId())) {
            return;
        }
        addField(queryDataSource.getDataSourceId(), formMetadata, helper);
    }

    /**
     * Uses two views of the same data source: the design metadata gives the query's select fields,
     * and the runtime entity type resolves each alias to a property. currentControl is the filter
     * column being edited, found by the "Id" of the item the helper reports for this view.
     */
    private void addField(String dataSourceId, FormMetadata formMetadata, PropertyEditHelper helper) {
        MetadataReader reader = new MetadataReader(false);
        EntityMetadata entityMetadata = (EntityMetadata) reader.readMeta(dataSourceId, OrmUtils.getDataEntityType(DesignEntityMeta.class), true);
        if (entityMetadata == null) {
            return;
        }

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityTypeById(dataSourceId);
        Map<String, Object> item = helper.getItem(getView());
        ControlAp<?> currentControl = formMetadata.getItem((String) item.get("Id"));
        QueryEntity rootEntiry = (QueryEntity) entityMetadata.getRootEntity();
        List<QuerySelectField> querySelectFields = rootEntiry.getSelectFields();
        IDataModel model = this.getModel();

        // Each field goes through at most one branch below, the first whose column type and
        // property type match; a field that fits none adds no row.
        if (!querySelectFields.isEmpty()) {
            //过滤字段类型
            for (QuerySelectField querySelectField : querySelectFields) {
                String fieldName = querySelectField.getAlias();
                FilterField filterField = FilterField.create(dataEntityType,fieldName);
                if(filterField!=null){
                    // When the filter field can be built, it is skipped if its last parent, source
                    // property or first reference property is multi-select basedata.
                    if(filterField.getLatestParent() instanceof  MulBasedataProp ||
                            filterField.getSrcFieldProp() instanceof  MulBasedataProp||
                            filterField.getRefProp1() instanceof  MulBasedataProp
                    ){
                        continue;
                    }
                }
                IDataEntityProperty querySelectFieldPro = findProperty(querySelectField.getAlias(), dataEntityType);
                // An alias that cannot be resolved (null) is skipped.
                if (querySelectFieldPro == null) continue;
                if (currentControl instanceof CustomNumberFilterColumnAp && querySelectFieldPro instanceof DecimalProp) {
                    createNewEntryRow(model, querySelectField, dataEntityType);
                } else if (currentControl instanceof CustomTxtFilterColumnAp && querySelectFieldPro instanceof TextProp) {
                    createNewEntryRow(model, querySelectField, dataEntityType);
                } else if (currentControl instanceof CustomDateFilterColumnAp && querySelectFieldPro instanceof DateTimeProp) {
                    createNewEntryRow(model, querySelectField, dataEntityType);
                } else if (currentControl instanceof CustomBaseDataFilterColumnAp && (querySelectFieldPro instanceof BasedataProp) &&!(querySelectFieldPro instanceof FlexProp)) {
                    createNewEntryRow(model, querySelectField, dataEntityType, querySelectFieldPro);
                } else if (currentControl instanceof CustomEnumFilterColumnAp && !(querySelectFieldPro instanceof BasedataProp)) {
                    createNewEntryRow(model, querySelectField, dataEntityType);
                } else if (currentControl instanceof CustomFastFilterColumnAp &&
                        (querySelectFieldPro instanceof FieldProp) &&
                        StringUtils.equalsIgnoreCase(((FieldProp) querySelectFieldPro).getFilterControlType(), "text") &&
                        !isMulBasedata(querySelectField.getAlias(),dataEntityType)) {
                    createNewEntryRow(model, querySelectField, dataEntityType);
                }else if(currentControl instanceof CustomBaseDataFilterColumnAp && querySelectFieldPro instanceof MulBasedataProp){
                    createNewEntryRowForMul(model, querySelectField, dataEntityType, querySelectFieldPro);
                }
            }
        }

    }

    /**
     * Checks only the head segment of the alias, or the second segment when the head is an entry,
     * and looks both up on the main entity type. Example: "entry.tags" tests "tags".
     */
    private Boolean isMulBasedata(String alias, MainEntityType dataEntityType) {
        String[] aliasArr = alias.split("\\.");
        IDataEntityProperty head = dataEntityType.findProperty(aliasArr[0]);
        if(head instanceof  EntryProp){
            head = dataEntityType.findProperty(aliasArr[1]);
        }
        if(head instanceof MulBasedataProp){
            return true;
        }
        return false;
    }

    /**
     * Overload for single basedata: adds up to two rows, for the referenced type's number and name
     * properties, each only when that property key is non-empty. Nothing is added when the complex
     * type is null.
     */
    private void createNewEntryRow(IDataModel model, QuerySelectField querySelectField, MainEntityType dataEntityType, IDataEntityProperty querySelectFieldPro) {
        BasedataProp basedataProp = (BasedataProp) querySelectFieldPro;
        BasedataEntityType basedataEntityType = (BasedataEntityType) basedataProp.getComplexType();
        if (basedataEntityType != null) {
            QuerySelectField fieldWithNumberProp;
            String number = basedataEntityType.getNumberProperty();
            String name = basedataEntityType.getNameProperty();
            if (StringUtils.isNotEmpty(number)) {
                fieldWithNumberProp = baseDataFieldWithRefProp(basedataEntityType, querySelectField, number);
                createNewEntryRow(model, fieldWithNumberProp, dataEntityType);
            }
            if (StringUtils.isNotEmpty(name)) {
                fieldWithNumberProp = baseDataFieldWithRefProp(basedataEntityType, querySelectField, name);
                createNewEntryRow(model, fieldWithNumberProp, dataEntityType);
            }
        }
    }

    /**
     * Same as the single basedata overload, but casts to the multi-select property to reach the
     * referenced basedata type.
     */
    private void createNewEntryRowForMul(IDataModel model, QuerySelectField querySelectField, MainEntityType dataEntityType, IDataEntityProperty querySelectFieldPro) {
        MulBasedataProp basedataProp = (MulBasedataProp) querySelectFieldPro;
        BasedataEntityType basedataEntityType = (BasedataEntityType) basedataProp.getComplexType();
        if (basedataEntityType != null) {
            QuerySelectField fieldWithNumberProp;
            String number = basedataEntityType.getNumberProperty();
            String name = basedataEntityType.getNameProperty();
            if (StringUtils.isNotEmpty(number)) {
                fieldWithNumberProp = baseDataFieldWithRefProp(basedataEntityType, querySelectField, number);
                createNewEntryRow(model, fieldWithNumberProp, dataEntityType);
            }
            if (StringUtils.isNotEmpty(name)) {
                fieldWithNumberProp = baseDataFieldWithRefProp(basedataEntityType, querySelectField, name);
                createNewEntryRow(model, fieldWithNumberProp, dataEntityType);
            }
        }
    }

    /**
     * Builds a derived select field that keeps the source id and appends the reference property to
     * the alias and display name with ".". Example: alias "customer", display "Customer", key
     * "name" whose display name is "Name" gives "customer.name" and "Customer.Name".
     */
    private QuerySelectField baseDataFieldWithRefProp(BasedataEntityType basedataEntityType, QuerySelectField querySelectField, String refPropKey) {
        QuerySelectField fieldWithRefProp = new QuerySelectField();
        fieldWithRefProp.setId(querySelectField.getId());

        StringBuilder builder = new StringBuilder(querySelectField.getAlias());
        builder.append(".").append(refPropKey);
        fieldWithRefProp.setAlias(builder.toString());

        builder = new StringBuilder(querySelectField.getDisplayName());
        builder.append(".").append(basedataEntityType.findProperty(refPropKey).getDisplayName());
        fieldWithRefProp.setDisplayName(builder.toString());
        return fieldWithRefProp;
    }

    /**
     * Appends one grid row; dsname records the data source entity's name for every row.
     */
    private void createNewEntryRow(IDataModel model, QuerySelectField querySelectField, MainEntityType dataEntityType) {
        int newRowIndex = model.createNewEntryRow(DS_FIELD);
        model.setValue(FIELD_NAME, querySelectField.getAlias(), newRowIndex);
        model.setValue(DISPLAY_NAME, querySelectField.getDisplayName(), newRowIndex);
        model.setValue(DS_Name, dataEntityType.getName(), newRowIndex);
    }

    /**
     * Resolves a dotted alias to a property. One segment is looked up on the main entity. A join
     * head is resolved on the joined entity. An entry head takes the entry field, or a third
     * segment on that field's basedata type. A basedata head takes the second segment on its type.
     * Any other head, or a third segment under a non-basedata entry field, gives null, which
     * addField treats as skip. Example: "entry.material.name" returns "name" of the material's
     * type.
     */
    private IDataEntityProperty findProperty(String alias, MainEntityType dataEntityType) {
        String[] aliasArr = alias.split("\\.");
        IDataEntityProperty parentProperty = dataEntityType.findProperty(aliasArr[0]);
        if (aliasArr.length == 1) {
            return parentProperty;
        }
        //关联属性
        if (parentProperty instanceof JoinProperty) {
            return findPropertyFromJoinEntity(parentProperty, alias);
        }
        //分录属性
        if (parentProperty instanceof EntryProp) {
            EntryProp entryProp = (EntryProp) parentProperty;
            EntryType entryType = (EntryType) entryProp.getDynamicCollectionItemPropertyType();
            IDataEntityProperty entryProperty = entryType.findProperty(aliasArr[1]);
            if (aliasArr.length == 2) {
                return entryProperty;
            }
            if (entryProperty instanceof IBasedataField) {
                IBasedataField entityProp = (IBasedataField) entryProperty;
                return ((DynamicObjectType) entityProp.getComplexType()).getProperty(aliasArr[2]);
            }
            return null;
        }
        //基础资料属性
        if (parentProperty instanceof IBasedataField) {
            IBasedataField entityProp = (IBasedataField) parentProperty;
            return ((DynamicObjectType) entityProp.getComplexType()).getProperty(aliasArr[1]);
        }
        return null;
    }

    /**
     * Drops the first segment and resolves the rest against the joined entity type with the same
     * rules as findProperty. Example: "org.entry.amount" looks up "entry" on the joined type, then
     * "amount" in that entry.
     */
    private IDataEntityProperty findPropertyFromJoinEntity(IDataEntityProperty parentProperty, String alias) {
        JoinProperty joinProperty = (JoinProperty) parentProperty;
        String joinEntityFieldName = alias.substring(alias.indexOf(".") + 1);
        String[] joinEntityFields = joinEntityFieldName.split("\\.");
        MainEntityType dynamicComplexPropertyType = (MainEntityType) joinProperty.getDynamicComplexPropertyType();
        IDataEntityProperty joinEntityPro = dynamicComplexPropertyType.findProperty(joinEntityFields[0]);
        if (joinEntityFields.length == 1) {
            return joinEntityPro;
        }
        //关联实体上的分录字段
        if (joinEntityPro instanceof EntryProp) {
            EntryProp joinEntityEntryProp = (EntryProp) joinEntityPro;
            EntryType joinEntityEntryType = (EntryType) joinEntityEntryProp.getDynamicCollectionItemPropertyType();
            IDataEntityProperty joinEntryProperty = joinEntityEntryType.findProperty(joinEntityFields[1]);
            if (joinEntityFields.length == 2) {
                return joinEntryProperty;
            }
            if (joinEntryProperty instanceof IBasedataField) {
                IBasedataField entityProp = (IBasedataField) joinEntryProperty;
                return ((DynamicObjectType) entityProp.getComplexType()).getProperty(joinEntityFields[2]);
            }
            return null;
        }
        //关联实体上的基础资料字段
        if (joinEntityPro instanceof IBasedataField) {
            IBasedataField entityProp = (IBasedataField) joinEntityPro;
            return ((DynamicObjectType) entityProp.getComplexType()).getProperty(joinEntityFields[1]);
        }
        return null;
    }

    /**
     * Selects row i in the dsfield grid so that OK can return the preselected field without the
     * user clicking it first.
     */
    private void focusRow(int i) {
        EntryGrid grid = getControl("dsfield");
        grid.selectRows(new int[]{i},i);
    }
}
