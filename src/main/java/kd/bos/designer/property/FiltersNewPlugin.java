/*
 * Drives a designer dialog that edits the filter condition of a field or list control. Its input
 * is the "context" custom parameter: entry 0 holds the edited form's metadata nodes and entry 1
 * holds the control's entry. From these it resolves a base entity, caches that entity's id in the
 * page cache, and gives the filter grid two sets of columns: filterable columns from the base
 * entity and compare columns from the edited form. When the page opens, an incoming condition is
 * deserialized into filterCondition and then pushed into the grid, with field-compare values
 * unwrapped and some rows locked. On OK the grid state is rebuilt into a condition, serialized and
 * returned to the parent.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dao.FormTemplateFactory;
import kd.bos.designer.dao.IFormTemplate;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterBuilderParameter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AbstractBasedataField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.ParentBasedataField;
import kd.bos.metadata.entity.businessfield.RefBillField;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.filter.CommonBaseDataFilterColumnAp;
import kd.bos.metadata.filter.CustomBaseDataFilterColumnAp;
import kd.bos.metadata.filter.SchemeBaseDataFilterColumnAp;
import kd.bos.metadata.list.BillListAp;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;

public class FiltersNewPlugin extends AbstractFormPlugin {

    private static final String CONTEXT = "context";

    private static final String FILTER_GRIDAP = "filtergridap";

    private static final String FOR_LIST = "forlist";

    private static final String ENTITY_ID = "entityId";
    /**
     * Set only by initFilterCondition. It stays null when the "value" parameter is missing, empty
     * or not a Map, and then forlist is left unset and the grid starts empty.
     */
    FilterCondition filterCondition;

    @Override
    public void initialize() {
        // Toolbar item clicks arrive in itemClick, and the OK and cancel button clicks arrive in
        // click.
        addItemClickListeners(new String[] { "advcontoolbarap" });
        addClickListeners(new String[] { "btnok" });
        addClickListeners(new String[] { "btncancel" });
        super.initialize();
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        // Keys are lowercased with a fixed English locale so that the match does not depend on the
        // server's default locale; any other key is ignored.
        switch (key .toLowerCase(Locale.ENGLISH)){
            case "btnok":
            closeAndreturnData();
            break;
            case "btncancel":
            getView().close();
            break;
        }
        
    }

    private void closeAndreturnData() {
        // createCondition also refreshes the grid state and fdescription, so the returned
        // condition matches what the user last saw.
        FilterCondition myFilterCondition = this.createCondition();

        List<Map<String, Object>> filterColumns=getFilterColumns();
        // For each row, only the first column with the same fieldName is examined (the outer
        // break). If the row's compare type is marked as a field compare there, its first value is
        // wrapped: "amount" becomes "GetValue(amount)". Rows with no matching column stay as they
        // are, and setFilterCondition undoes this wrapping.
        for(SimpleFilterRow simpleFilterRow:myFilterCondition.getFilterRow()) {
            for (Map<String, Object> map : filterColumns) {
                String fieldName = (String)map.get("fieldName");
                String compareType = simpleFilterRow.getCompareType();
                if(fieldName.equals(simpleFilterRow.getFieldName())) {
                    List<CompareTypeDto> compareTypeDtos=(List<CompareTypeDto>)map.get("compareTypes");
                    for (CompareTypeDto compareTypeDto : compareTypeDtos) {
                        if(compareType.equals(compareTypeDto.getId()) && compareTypeDto.isFieldCompare()) {
                            FilterValue filterValue=simpleFilterRow.getValue().get(0);
                            filterValue.setValue("GetValue("+filterValue.getValue()+")");
                            break;
                        }
                    }
                    break;
                }
            }
        }

        // Serializes with the DynamicFormModel template. itemId, metaType and propertyName are
        // echoed back so the parent can tell which property of which item receives the "value"
        // map.
        String modelType = "DynamicFormModel";
        IFormTemplate template = FormTemplateFactory.createTemplate(modelType);
        Map<String, Object> serialized = template.serializeToMap(myFilterCondition);
        Map<String, Object> returnParams = new HashMap<>();
        returnParams.put("itemId",getView().getFormShowParameter().getCustomParams().get("itemId"));
        returnParams.put("metaType",getView().getFormShowParameter().getCustomParams().get("metaType"));
        returnParams.put("propertyName",getView().getFormShowParameter().getCustomParams().get("propertyName"));
        //返回值
        returnParams.put("value",serialized);
        getView().returnDataToParent(returnParams);
        getView().close();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The result is discarded here; the call runs only for its side effects on the grid state
        // and the fdescription field.
        if("createcondition".equals(evt.getItemKey())) {
        	this.createCondition();
        }
        super.itemClick(evt);
    }

    private EntityMetadata getEntityMetadata() {
        // Entry 0 of the context is itself a list of maps, and EntityMetadataUtil builds the
        // edited form's metadata from it.
        List<Map<String, Object>> formContext = (List<Map<String, Object>>)getView().getFormShowParameter().getCustomParams().get(CONTEXT);
        List<Map<String, Object>> context = (List<Map<String, Object>>)formContext.get(0);
        EntityMetadata entityMetadata = EntityMetadataUtil.getEntityMetadata(context);
        return entityMetadata;
    }

    private List<Map<String, Object>> getFilterColumns() {
        // create the filter columns
        new EntityTypeUtil();
        // A null entity type means the control entry was empty, and then no filter columns are
        // offered.
        MainEntityType entityType = this.getBaseEntityType();
        if (null == entityType){
            return new ArrayList<Map<String, Object>>();
        }
        Object sourceControl = this.getSourceControl();
        // Comparing against another field is offered for every source control except common and
        // scheme base data filter columns and bill lists.
        boolean isNeedCompareTypeField = !(sourceControl instanceof CommonBaseDataFilterColumnAp)
                && !(sourceControl instanceof SchemeBaseDataFilterColumnAp)
                && !(sourceControl instanceof BillListAp);
        GetFilterFieldsParameter getFilterFieldsParameter = new GetFilterFieldsParameter(entityType);
        getFilterFieldsParameter.setNeedMulBasedataField(true);
        getFilterFieldsParameter.setNeedFieldCompareType(isNeedCompareTypeField);
        getFilterFieldsParameter.setbCompatibleProductMode(false);
        getFilterFieldsParameter.setNeedBasedataIdField(true);
        // The request includes multi-select base data fields and base data id fields, with
        // compatible product mode switched off.
        List<Map<String, Object>> filterColumns = EntityTypeUtil.createFilterColumns(getFilterFieldsParameter);
        return filterColumns;
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Must run first so that filterCondition is known when forlist is set below; the grid
        // itself is filled later, in afterBindData.
        initFilterCondition();
        FilterGrid filterGrid = this.getControl(FILTER_GRIDAP);
        MainEntityType entityType = this.getBaseEntityType();
        if (entityType != null) {
			filterGrid.setEntityNumber(entityType.getName());
        } else {
        	// Unlike getFilterColumns, a missing entity type here stops the page from
        	// initializing.
        	throw new KDException(BosErrorCode.metaNotFound,
                    new Object[]{ResManager.loadKDString("实体对象为空，页面初始化失败。", "FiltersNewPlugin_0", "bos-designer-plugin")});
		}
        List<Map<String, Object>> filterColumns = this.getFilterColumns();
        filterGrid.setFilterColumns(filterColumns);
        EntityMetadata entityMetadata = this.getEntityMetadata();
        EntityMetadataUtil entityMetadataUtil = new EntityMetadataUtil();
        // These columns come from the edited form's metadata, not from the base entity.
        // createCondition adds the matching fields as compare targets.
        List<Map<String, Object>> fieldColumns = entityMetadataUtil.getFilterColumns(entityMetadata);
        filterGrid.setFieldColumns(fieldColumns);
        
        if (filterCondition != null) {
        	 getModel().setValue(FOR_LIST, filterCondition.isForList());
		}
       
        super.beforeBindData(e);
    }

	private void initFilterCondition() {
		 Object valJson =null;
	        Object value = getView().getFormShowParameter().getCustomParams().get("value");
	        // An empty string counts as no value. A non-Map value, such as a raw JSON string, is
	        // silently ignored.
	        if (value!=null &&!StringUtils.isEmpty(value.toString()) ){
	            valJson = value;
	        }
        if(valJson==null){
            return;
        }
        Map<String, Object> filterConditionMap;
        if (valJson instanceof Map){
            filterConditionMap = (Map<String, Object>)valJson;
        }else{
            return;
        }
        List<IDataEntityType> dataEntityTypes = new ArrayList<>();
        // The serializer needs both the condition type and the row type registered, or the filter
        // rows cannot be rebuilt.
        dataEntityTypes.add(OrmUtils.getDataEntityType(FilterCondition.class));
        dataEntityTypes.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
        DcJsonSerializer serializer = new DcJsonSerializer(dataEntityTypes);
        filterCondition = (FilterCondition)serializer.deserializeFromMap(filterConditionMap, null);
	}
    private void setFilterCondition() {
    	if (filterCondition == null) {
			return;
		}
    	FilterGrid filterGrid = this.getControl(FILTER_GRIDAP);
    	List<Map<String, Object>> filterColumns=getFilterColumns();
        for(SimpleFilterRow simpleFilterRow:filterCondition.getFilterRow()) {
            for (Map<String, Object> map : filterColumns) {
                String fieldName = (String)map.get("fieldName");
                String compareType = simpleFilterRow.getCompareType();
                if(fieldName.equals(simpleFilterRow.getFieldName())) {
                    List<CompareTypeDto> compareTypeDtos=(List<CompareTypeDto>)map.get("compareTypes");
                    for (CompareTypeDto compareTypeDto : compareTypeDtos) {
                        if(compareType.equals(compareTypeDto.getId()) && compareTypeDto.isFieldCompare()) {
                        	FilterValue filterValue=simpleFilterRow.getValue().get(0);
                        	// Reverses the wrapping done in closeAndreturnData by deleting every
                        	// "GetValue(" and every ")" in the value, so "GetValue(amount)"
                        	// becomes "amount".
                        	filterValue.setValue(filterValue.getValue().toString().replace("GetValue(", "").replace(")", ""));
                            break;
                        }
                    }
                    break;
                }
            }
        }
        
        //锁定缓存中记录的原始基础资料过滤行
        Set<String> oriBaseDataFilterRowIds = new HashSet<>();
        // setFilterGridLock caches these ids as a JSON set. With nothing cached the set stays
        // empty and no row is locked.
        String cached = this.getPageCache().get("oriBaseDataFilterRowIds");
        if (StringUtils.isNotBlank(cached)) {
        	oriBaseDataFilterRowIds = (Set<String>)SerializationUtils.fromJsonString(cached, Set.class);
        }
        // A separate local variable is needed because the lambda below can only capture
        // effectively final variables.
        Set<String> finalOriBaseDataFilterRowIds = oriBaseDataFilterRowIds;
        filterCondition.getFilterRow().forEach(row -> {
        	if(finalOriBaseDataFilterRowIds.contains(row.getId())) {
        		row.setLock(true);
        	}
        });
        
    	// The grid receives the condition only after the values are unwrapped and the rows are
    	// locked, so it shows editable field names and read-only original rows.
    	filterGrid.SetValue(filterCondition);
	}
    @Override
    public void afterBindData(EventObject e) {
    	setFilterCondition();
        this.setEncoding();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs the lock check and fills the page cache that setFilterCondition later reads.
        this.setFilterGridLock();
    }

    /**
     * 设置编码
    **/
    private void setEncoding() {
        IFormView opFormView = getView();
        FilterGrid filterGrid = opFormView.getControl("filtergridap");
        filterGrid.setEncoding();
    }

    /**
     * 设置查询条件界面编辑标志位
     */
    private void setFilterGridLock() {
        String itemId =  (String) getView().getFormShowParameter().getCustomParam("itemId");
        List<Map<String, Object>> context = (List<Map<String, Object>>) getView().getFormShowParameter().getCustomParam("context");
        if (context != null && !context.isEmpty()) {
            // Context entry 0, item 0, key "Id" is taken as the edited entity's id. If it is
            // blank, no drag lock is sent and no row ids are cached.
            String entityId = (String)((Map<String, Object>)((List<Map<String, Object>>)context.get(0)).get(0)).get("Id");
            if (StringUtils.isBlank(entityId)) {
                return;
            }
            EntityMetadata metadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
            // Reads the extension lock type of this item's Filter property; only speciallock and
            // lock disable dragging in the grid.
            ExtLockTypeEnum opLockType = ExtensibleDao.getExtLockType(metadata, "Field",
                    metadata.getModelType(), itemId, "Filter");
            updateControlLock(ExtLockTypeEnum.speciallock == opLockType || ExtLockTypeEnum.lock == opLockType);
            Set<String> oriBaseDataFilterRowIds = new HashSet<>(16);
            // A row counts as original when its ISV is in this fixed list and differs from the
            // metadata's own ISV. Only items that are AbstractBasedataField have their filter rows
            // checked.
            List<String> isvList = Arrays.asList("kingdee", "kdxk", "test", "kdtest");
            EntityItem entityItem = metadata.getItemById(itemId);
            if (entityItem instanceof AbstractBasedataField) {
                FilterCondition filter = ((AbstractBasedataField) entityItem).getFilter();
                if (filter != null) {
                    List<SimpleFilterRow> filterRows = filter.getFilterRow();
                    for (SimpleFilterRow filterRow : filterRows) {
                        if (isvList.contains(filterRow.getIsv()) && !StringUtils.equals(filterRow.getIsv(), metadata.getIsv())) {
                            oriBaseDataFilterRowIds.add(filterRow.getId());
                        }
                    }
                }
            }
            // Written even when the set is empty, which replaces any earlier value in the cache.
            this.getPageCache().put("oriBaseDataFilterRowIds", SerializationUtils.toJsonString(oriBaseDataFilterRowIds));
        }
    }

    /**
     * 设置查询条件的编辑项
     * @param dragDisabled
     */
    private void updateControlLock(boolean dragDisabled) {
        // Sends an update action "u" to the client for the filtergridap control carrying the
        // dragDisabled flag; the map holds exactly two entries.
        Map<String, Object> dataMap = new HashMap<>(2);
        dataMap.put("k", "filtergridap");
        dataMap.put("dragDisabled", dragDisabled);
        IClientViewProxy proxy = (IClientViewProxy)getView().getService(IClientViewProxy.class);
        proxy.addAction("u", dataMap);
    }

    private FilterCondition createCondition() {
        MainEntityType dataType = this.getBaseEntityType();
        FilterGrid filterGrid = (FilterGrid)this.getControl("filtergridap");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        // build the filter
        FilterBuilder filterBuilder = new FilterBuilder(new FilterBuilderParameter(dataType, filterGridState.getFilterCondition()).setCheckInput(true).setNeedParseBaseDataIds(true));
        filterBuilder.setTimeService((ITimeService)this.getView().getService(ITimeService.class));
        filterBuilder.setUserService((IUserService)this.getView().getService(IUserService.class));
        // add compare fields
        EntityMetadata entityMetadata = this.getEntityMetadata();
        EntityMetadataUtil entityMetadataUtil = new EntityMetadataUtil();
        List<FilterField> compareFields = entityMetadataUtil.getFilterFields(entityMetadata);
        // Registers fields of the edited form so that rows comparing against another field can
        // refer to them.
        filterBuilder.getFilterObject().addCompareFileds(compareFields);
        // build the filter condition
        filterBuilder.buildFilter(false);
        filterGridState.getFilterCondition().setFilter(filterBuilder.getFilterObject().getFilter());
        // set the description field
        this.getModel().setValue("fdescription", filterBuilder.getFilterObject().getFilter());
        FilterCondition condition = filterGridState.getFilterCondition();
        // forlist is read from the model, so a hidden forlist field still passes on whatever value
        // it holds.
        condition.setForList((boolean)this.getModel().getValue(FOR_LIST));
        return condition;
    }

    private MainEntityType getBaseEntityType() {
        String entityId = "";
        // The first successful lookup stores the id under entityId, and later calls read it back
        // without parsing the context or running getEntityId's visibility side effect again.
        if (getPageCache().get(ENTITY_ID) == null) {
	    	 List<List<Map<String, Object>>> contextList =  (List<List<Map<String, Object>>>)getView().getFormShowParameter().getCustomParams().get(CONTEXT);
	         //context数组，0：元数据主节点，1：控件分录
	         List<Map<String, Object>> item = contextList.get(1);
	
	         // This early return caches nothing, so every call re-reads the context while the
	         // control entry is empty.
	         if (item == null || item.isEmpty()) {
	             return null;
	         }
	         //获取实体ID
	         entityId = this.getEntityId(contextList,item);
	         
	         if (StringUtils.isBlank(entityId)) {
	             // The message names the control using the "Name" of the first map in the control
	             // entry.
	             throw new KDBizException(String.format(ResManager.loadKDString("“%s”未设置基础资料类型。","FiltersNewPlugin_1","bos-designer-plugin"), item.get(0).get("Name")));
	         }
	         
	         getPageCache().put(ENTITY_ID, entityId);
        } else {
        	entityId = getPageCache().get(ENTITY_ID);
        }

        try {
            // Any lookup failure is rethrown as a metaNotFound exception that carries the id.
            return EntityMetadataCache.getDataEntityTypeById(entityId);
        } catch (Exception ex) {
            throw new KDException(BosErrorCode.metaNotFound, new Object[]{String.format(ResManager.loadKDString("entityId为%1$s的实体元数据不存在。", "EntityMetadataCache_0", "bos-entity-metadata", new Object[0]), entityId)});
        }
    }

    private String getEntityId(List<List<Map<String, Object>>> contextList,List<Map<String, Object>> item ) {
        String modelType = (String)getView().getFormShowParameter().getCustomParams().get("modelType");
    	String entityId = "";
    	// The first matching instanceof branch below decides the id, so reordering the tests can
    	// change the result for a control that matches several types.
    	Object control = this.getSourceControl(item);
        
        if (control instanceof MulBasedataField) {
            MulBasedataField fld = (MulBasedataField)control;
            entityId = fld.getBaseEntityId();
        } else if (control instanceof CustomBaseDataFilterColumnAp) {
            entityId = ((CustomBaseDataFilterColumnAp)control).getBaseEntityId();
        } else if (control instanceof CommonBaseDataFilterColumnAp) {
            entityId = ((CommonBaseDataFilterColumnAp)control).getBaseEntityId();
        } else if (control instanceof SchemeBaseDataFilterColumnAp) {
            entityId = ((SchemeBaseDataFilterColumnAp)control).getBaseEntityId();
            // A scheme column is treated as holding a number; it is replaced by the matching
            // entity id only when one is found.
            String id = MetadataDao.getIdByNumber(entityId, MetaCategory.Entity);
            if (StringUtils.isNotBlank(id)) {
                entityId = id;
            }
        } else if (control instanceof BillListAp) {
            entityId = ((BillListAp)control).getEntityId();
        }else if (control instanceof ParentBasedataField) {
            // For a parent base data field, the id is that of the first node of type "BaseEntity"
            // in context entry 0; if there is none, it stays empty.
            List<Map<String, Object>> listCustData = contextList.get(0);
            for (Map<String, Object> map : listCustData) {
                String type = (String)map.get("_Type_");
                if ("BaseEntity".equals(type)) {
                    entityId = (String)map.get("Id");
                    break;
                }
            }
        } else if (control instanceof BasedataField) {
            BasedataField fld = (BasedataField)control;
            entityId = fld.getBaseEntityId();
        } else if (control instanceof RefBillField) {
            RefBillField fld = (RefBillField)control;
            entityId = fld.getBillEntityId();
        }
        // 仅基础资料或单据界面中的基础资料、多选基础资料、单据关联字段显示forlist
        if (("BaseFormModel".equals(modelType) || "BillFormModel".equals(modelType))
                && (control instanceof BasedataField
                        || control instanceof MulBasedataField
                        || control instanceof RefBillField)) {
        } else {
            // This runs only during the uncached lookup in getBaseEntityType, so the visibility is
            // decided once per page.
            this.getView().setVisible(false, FOR_LIST);
        }
        // The page cache therefore stores the id returned by getMasterId, not the raw id read from
        // the control. A control that matches no branch passes an empty string here.
        return MetadataDao.getMasterId(entityId);
    }

    private Object getSourceControl() {
    	// Index 1 of the context is the control entry, the same layout that getBaseEntityType
    	// reads.
    	List<List<Map<String, Object>>> contextList =  (List<List<Map<String, Object>>>)getView().getFormShowParameter().getCustomParams().get(CONTEXT);
        //context数组，0：元数据主节点，1：控件分录
        List<Map<String, Object>> item = contextList.get(1);
        if (item != null && !item.isEmpty()) {
            return this.getSourceControl(item);
        } else {
            return null;
        }

    }
    private Object getSourceControl(List<Map<String, Object>> item) {
        String modelType = (String)getView().getFormShowParameter().getCustomParams().get("modelType");
        // The template is chosen by the modelType custom parameter. Each call deserializes a new
        // control object from the first map of the entry, and nothing is cached.
        IFormTemplate template = FormTemplateFactory.createTemplate(modelType);
        return template.deserializeFromMap(item.get(0), null);
    }
}
