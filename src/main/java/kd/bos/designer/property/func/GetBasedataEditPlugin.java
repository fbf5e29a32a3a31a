/*
 * Edits the parameter of a default-value function that picks one base data record, keeping the
 * record's name, id and number on the form. The designer passes a "Context" list whose first map
 * describes the field being configured. afterCreateNewData restores a saved choice from the
 * FuncParameter JSON and refreshes its name from the record by primary key. Clicking "name" opens
 * a filtered list of the base entity, and closedCallBack copies the first selected row back.
 * Clearing the name clears id and number, and returnParameter serializes the three values to JSON,
 * writing a blank id as null when the entity's primary key is BIGINT.
 */
package kd.bos.designer.property.func;

import java.sql.Types;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.fielddefvalue.AbstractDefValueParamPlugIn;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.utils.DbTypeConverter;

public class GetBasedataEditPlugin extends AbstractDefValueParamPlugIn {

    /**
     * Written to only by getName, when reading the current name fails.
     */
    private static final Log log = LogFactory.getLog(GetBasedataEditPlugin.class);

    /**
     * Property key checked on the base entity; when that property exists, the selection list shows
     * only rows whose value is "1".
     */
    private static final String ENABLE = "enable";

    private static final String DEFAULT_VALUE = "defaultvalue";

    @Override
    public void initialize()
    {
        // Without this registration click() is never called for the "name" field, so no selection
        // list could be opened.
        this.addClickListeners(new String[] { "name" });

    }

    @Override
    public void afterCreateNewData(EventObject e)
    {
        List<Map<String, Object>> context =
            (List<Map<String, Object>>)this.getView().getFormShowParameter().getCustomParam("Context");
        // With no field description there is nothing to restore, and the form stays blank.
        if (context == null || context.isEmpty())
        {
            return;
        }
        Object valueObject = context.get(0).get("DefValueDesign");
        Map<String, Object> defValue = null;
        if (valueObject instanceof Map)
        {
            defValue = (Map)valueObject;
            // The saved JSON comes from returnParameter, so the parsed map replacing defValue
            // carries the keys id, name and number.
            String valueJson = (String)defValue.get("FuncParameter");
            if (StringUtils.isNotBlank(valueJson))
            {
                defValue = (Map<String, Object>)SerializationUtils.fromJsonString(valueJson, Map.class);
                // The name goes through getName so a record renamed after saving shows its current
                // name, with the saved name as fallback.
                this.getModel().setValue("name",
                    this.getName(defValue.get("id"), context.get(0).get("BaseEntityId"), defValue.get("name")));
                this.getModel().setValue("id", defValue.get("id"));
                this.getModel().setValue("defaultvalue", defValue.get("number"));

            }
        }
    }

    /**
     * 点击名称时打开基础资料列表供选择
     */
    @Override
    public void click(EventObject evt)
    {
        if ("name".equals(((Control)evt.getSource()).getKey()))
        {
            List<Map<String, Object>> context =
                (List<Map<String, Object>>)this.getView().getFormShowParameter().getCustomParam("Context");
            // Context must hold at least one map here; it supplies the base entity id, field type,
            // saved filter and assistant type.
            String baseEntityId = (String)context.get(0).get("BaseEntityId");
            String fieldType = (String)context.get(0).get("_Type_");

            if (StringUtils.isBlank(baseEntityId))
            {
                // When the map has no BaseEntityId, the same map is turned into a BasedataField to
                // read the id from the field metadata.
                BasedataField fld = (BasedataField)EntityMetadataUtil.getEntityItem(context.get(0));
                baseEntityId = fld.getBaseEntityId();
            }

            if (StringUtils.isNotBlank(baseEntityId))
            {
                String entityNumber = MetadataDao.getEntityNumberById(baseEntityId);
                MainEntityType mainEntityType = (MainEntityType)EntityMetadataCache.getDataEntityType(entityNumber);
                List<QFilter> qFilters = new ArrayList<QFilter>();
                IDataEntityProperty enableProp = mainEntityType.findProperty(ENABLE);
                // 有启用属性时，只显示已启用的数据
                if (enableProp != null)
                {
                    qFilters.add(new QFilter(ENABLE, "=", "1"));
                }
                // The field's own filter is stored as a serialized FilterCondition map, so the
                // binder is given only that type to rebuild it.
                Object flt = context.get(0).get("Filter");
                if (flt instanceof Map)
                {
                    List<IDataEntityType> dts = new ArrayList<>();
                    dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
                    FilterCondition condition =
                        (FilterCondition)new DcJsonSerializer(new ListDcxmlBinder(false, dts)).deserializeFromMap(
                            (Map<String, Object>)flt, null);
                    FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, condition);
                    filterBuilder.buildFilter();
                    String str = ResManager.loadKDString("字段等于", "SelectedFilterFieldEdit_3", "bos-designer-plugin",
                        new Object[0]);
                    // The check compares against the localized text of the same resource key, so a
                    // "field equals" condition stops here with a tip and no list is opened.
                    if (condition.getFilter().contains(str)) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前过滤条件为“字段等于”，设置了该过滤条件之后不能设置默认值。", "SelectedFilterFieldEdit_2",  "bos-designer-plugin",  new Object[0]));
                        return;
                    }
                    // A condition that yields no QFilter adds nothing, leaving only the enable and
                    // group filters.
                    if (filterBuilder.getQFilter() != null)
                    {
                        qFilters.add(filterBuilder.getQFilter());
                    }
                }
                if ("AssistantField".equals(fieldType))
                {
                    // 辅助资料字段按辅助资料类别过滤
                    Object asstTypeId = context.get(0).get("AsstTypeId");
                    // The assistant type id is converted to BIGINT because the group column is
                    // compared as a long, but the filter is added only when the raw id is not
                    // blank.
                    Object convert = DbTypeConverter.safeConvert(Types.BIGINT, asstTypeId);
                    if (StringUtils.isNotBlank(asstTypeId))
                    {
                        qFilters.add(new QFilter("group", "=", convert));
                    }
                }
                ListFilterParameter listFilterParameter = new ListFilterParameter(qFilters, null);
                FormShowParameter para = ShowFormHelper.createShowListForm(entityNumber, false);
                ((ListShowParameter)para).setListFilterParameter(listFilterParameter);
                // The action id must match the one tested in closedCallBack, or the selection is
                // ignored.
                para.setCloseCallBack(new CloseCallBack(this, "GetBaseData"));
                this.getView().showForm(para);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt)
    {
        if ("GetBaseData".equals(evt.getActionId()))
        {
            ListSelectedRowCollection selRow = (ListSelectedRowCollection)evt.getReturnData();
            // A cancelled list returns null or an empty collection, which keeps the current
            // values; otherwise only the first row is used.
            if (selRow != null && !selRow.isEmpty())
            {
                this.getModel().setValue("name", selRow.get(0).getName());
                this.getModel().setValue("id", selRow.get(0).getPrimaryKeyValue());
                this.getModel().setValue("defaultvalue", selRow.get(0).getNumber());
            }
        }
    }

    /**
     * Left empty because afterCreateNewData already loads the saved parameter into the model.
     */
    @Override
    protected void showParameter(String funcParameter)
    {

    }

    @Override
    public String returnParameter()
    {

        Map<String, Object> param = new HashMap<>();
        Object id = this.getModel().getValue("id");
        Object number = this.getModel().getValue("defaultvalue");
        Object name = this.getModel().getValue("name");
        // Example: if name, id and number are all blank and getBaseDataPkType returns the code of
        // Types.BIGINT, the id is emitted as JSON null instead of its blank value; other key types
        // keep the id unchanged.
        if (StringUtils.isBlank(name) && StringUtils.isBlank(id) && StringUtils.isBlank(number))
        {
            String dbTypeStr = this.getBaseDataPkType();
            if (StringUtils.isNotBlank(dbTypeStr))
            {
                int dbType = Integer.parseInt(dbTypeStr);
                if (dbType == Types.BIGINT)
                {
                    id = null;
                }
            }
        }
        param.put("id", id);
        param.put("number", number);
        param.put("name", name);
        return SerializationUtils.toJsonString(param);
    }

    /**
     * Returns the primary key's JDBC type code as text, or an empty string when Context is missing
     * or empty, no base entity id is found, or the entity has no primary key; returnParameter
     * parses it only when not blank.
     */
    private String getBaseDataPkType()
    {
        Object contextData = this.getView().getFormShowParameter().getCustomParam("Context");
        if (contextData instanceof List)
        {
            List<Map<String, Object>> context = (List<Map<String, Object>>)contextData;
            if (context.isEmpty())
            {
                return "";
            }
            String baseEntityId = (String)context.get(0).get("BaseEntityId");
            if (StringUtils.isBlank(baseEntityId))
            {
                BasedataField fld = (BasedataField)EntityMetadataUtil.getEntityItem(context.get(0));
                baseEntityId = fld.getBaseEntityId();
            }

            if (StringUtils.isNotBlank(baseEntityId))
            {
                String entityNumber = MetadataDao.getEntityNumberById(baseEntityId);
                MainEntityType mainEntityType = (MainEntityType)EntityMetadataCache.getDataEntityType(entityNumber);
                if (mainEntityType.getPrimaryKey() != null)
                {
                    return String.valueOf(mainEntityType.getPrimaryKey().getDbType());
                }
            }
            return "";
        }
        return "";
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        // 如果名称被删除，ID也删除
        if ("name".equals(e.getProperty().getName())
            && StringUtils.isBlank(e.getChangeSet()[0].getNewValue()))
        {
            // Clearing both keeps returnParameter from emitting an id and number for a name the
            // user removed.
            this.getModel().setValue("id", null);
            this.getModel().setValue("defaultvalue", null);
        }

    }

    /**
     * 获取基础资料正确的名称
     */
    private Object getName(Object id, Object baseEntityId, Object name)
    {
        // Reads the record's current name by primary key, returning the saved name when there is
        // no id, no usable base entity id, no name property or no matching row.
        try
        {
            if (id == null)
            {
                return name;
            }
            // Only a non-empty String base entity id can be resolved to an entity number.
            if (baseEntityId instanceof String && StringUtils.isNotEmpty(baseEntityId.toString()))
            {
                // 按主键重新读取最新的名称
                String entityNumber = MetadataDao.getEntityNumberById(baseEntityId.toString());
                MainEntityType mainEntityType = (MainEntityType)EntityMetadataCache.getDataEntityType(entityNumber);
                // Only base data entity types declare a name property, so other entity types keep
                // the saved name.
                if (!(mainEntityType instanceof BasedataEntityType))
                {
                    return name;
                }
                BasedataEntityType entityType = (BasedataEntityType)mainEntityType;
                String nameProperty = entityType.getNameProperty();
                if (StringUtils.isNotEmpty(nameProperty) && entityType.getProperty(nameProperty) != null)
                {
                    // The id is converted to the key's database type so the filter compares like
                    // types, for example a text id against a BIGINT key.
                    QFilter idFilter = new QFilter(entityType.getPrimaryKey().getName(), QCP.equals,
                        DbTypeConverter.safeConvert(entityType.getPrimaryKey().getDbType(), id));
                    // Loads only the name property for rows matching the key, keyed by primary
                    // key; the first value is taken.
                    Map<Object, DynamicObject> data = BusinessDataReader.loadFromCache(entityNumber, nameProperty,
                        new QFilter[] { idFilter });
                    if (data == null || data.isEmpty())
                    {
                        return name;
                    }
                    DynamicObject dynamicObject = data.values().stream().findFirst().get();
                    return dynamicObject.getString(nameProperty);
                }
            }
            return name;
        }
        catch (Exception ex)
        {
            // Any failure is logged and the saved name returned, so a lookup error does not stop
            // the form from opening.
            log.info("获取名称多语言异常", ex);
        }
        return name;
    }
}
