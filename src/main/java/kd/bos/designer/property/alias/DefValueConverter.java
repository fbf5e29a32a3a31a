/*
 * Produces the display text for a field's default value in the designer, taken from the field
 * description held in the inherited context; the value itself only has to be non-blank. For
 * basedata-like field types it reads DefValueDesign.FuncParameter. A known function token maps to
 * a fixed label; otherwise the JSON item's name is used, preferring a localized name or the name
 * property of the referenced basedata record. For date and date-time fields the FuncType is mapped
 * through a per-type label table, and any other case yields no text.
 */
package kd.bos.designer.property.alias;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.utils.DbTypeConverter;

/**
 * @Description 默认值显示别名转换
 */
public class DefValueConverter extends AbstractPropertyConverter {

    /**
     * Records KDExceptions raised while resolving a basedata name.
     */
    private static final Log log = LogFactory.getLog(DefValueConverter.class);
    private static final String DEF_VALUE_DESIGN = "DefValueDesign";

    @Override
    public Object convert(Object value) {
        // Blank values and an empty resolved name both give null, so callers never get an empty
        // string from this converter.
        if (StringUtils.isNotBlank(value)) {
            String queryName = queryName(value);
            if (StringUtils.isNotBlank(queryName)) {
                return queryName;
            }
        }
        return null;
    }

    private String queryName(Object value) {
        String name = "";
        // A context that is not a list skips every branch and leaves the empty name.
        if (context instanceof List) {
            List<Map<String, Object>> ctx = (List<Map<String, Object>>) context;
            if (ctx.isEmpty()) {
                return name;
            } else if (ctx.get(0) instanceof List) {
                ctx = (List<Map<String, Object>>) ctx.get(0);
                if (ctx.isEmpty()) {
                    return name;
                }
            }
            // Only the first field description is read.
            String type = (String) ctx.get(0).get("_Type_");
            if (isBaseDataType(type)) {
                Map<String, Object> defValueDesign = (Map<String, Object>) ctx.get(0).get(DEF_VALUE_DESIGN);
                if (defValueDesign != null) {
                    String param = (String) defValueDesign.get("FuncParameter");
                    if (param == null) {
                        return name;
                    }
                    // Function tokens are matched exactly; for example "#CurrentUser#" gives the
                    // current-user label without any JSON parsing.
                    if (functionTypes.containsKey(param)) {
                        name = functionTypes.get(param);
                    } else {
                        try {
                            // Any other parameter is read as a JSON object with "name" and
                            // optionally "id".
                            Map<String, Object> defValueItem = (Map<String, Object>) SerializationUtils.fromJsonString(param, Map.class);
                            Object nameObject = defValueItem.get("name");
                            // A map-valued name is a multilingual string resolved to the current
                            // locale's value; this branch does no database lookup.
                            if (nameObject instanceof Map) {
                                ILocaleString localName = LocaleString.fromMap((Map<String, String>) nameObject);
                                name = ((ILocaleString) localName).getLocaleValue();
                            } else {
                                // The plain name is kept as the fallback if the lookup below finds
                                // nothing or throws a KDException.
                                name = (String) defValueItem.get("name");
                                // 基础资料多语言名称
                                String baseEntityId = (String) ctx.get(0).get("BaseEntityId");
                                Object id = defValueItem.get("id");
                                // The lookup needs both the stored id and the field's
                                // BaseEntityId; without either the plain name is returned.
                                if (id != null && StringUtils.isNotBlank(baseEntityId)) {
                                    String entityNumber = MetadataDao.getEntityNumberById(baseEntityId);
                                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                                    // Only basedata entity types whose name property is declared
                                    // and present on the type are looked up.
                                    if (mainEntityType instanceof BasedataEntityType) {
                                        BasedataEntityType entityType = (BasedataEntityType) mainEntityType;
                                        String nameProperty = entityType.getNameProperty();
                                        if (StringUtils.isNotEmpty(nameProperty) && entityType.getProperty(nameProperty) != null) {
                                            // The filter matches the primary key column, with the
                                            // id passed through safeConvert along with the key's
                                            // database type.
                                            QFilter idFilter = new QFilter(entityType.getPrimaryKey().getName(), "=",
                                                    DbTypeConverter.safeConvert(entityType.getPrimaryKey().getDbType(), id));
                                            Map<Object, DynamicObject> data = BusinessDataReader
                                                    .loadFromCache(entityNumber, nameProperty, new QFilter[]{idFilter});
                                            // Filtering on the primary key normally returns one
                                            // record; the loop keeps the name of the last record
                                            // it visits.
                                            if (data != null && !data.isEmpty()) {
                                                for (DynamicObject dynamicObject : data.values()) {
                                                    name = dynamicObject.getString(nameProperty);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (KDException e) {
                            // A KDException is only logged at info level; any name set before it
                            // is still returned.
                            log.info(e.getMessage());
                        }

                    }
                }
            } else if (type.equals("DateField") || type.equals("DateTimeField")) {
                // A DefValueDesign that is not a map leaves the name empty.
                if (ctx.get(0).get(DEF_VALUE_DESIGN) instanceof Map) {
                    Map<String, Object> defValueDesign = (Map<String, Object>) ctx.get(0).get(DEF_VALUE_DESIGN);
                    // An unknown FuncType, or one whose label is blank, gives an empty string; for
                    // example getToday on a DateField maps to the user-time-zone label.
                    name = StringUtils.isNotBlank(dateAlias.get(type).get(defValueDesign.get("FuncType"))) ?
                            dateAlias.get(type).get(defValueDesign.get("FuncType")) : "";
                }
            }
        }
        return name;
    }

    /**
     * Keyed first by field type, DateField or DateTimeField, then by FuncType.
     */
    static Map<String, Map<String, String>> dateAlias = new HashMap();
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    /**
     * Field types whose default value refers to a basedata record or to a function token.
     */
    final static Set<String> baseDataTypes;
    /**
     * Function tokens standing for the current org, city or user, with their localized labels.
     */
    final static Map<String, String> functionTypes;
    static {
        // These labels are loaded once, when the class initializes, and then reused for every
        // call.
        Map<String, String> dateFieldAlias = new HashMap();
        dateFieldAlias.put("getToday", ResManager.loadKDString("获取当前日期-用户时区", "DefValueConverter_0", BOS_DESIGNER_PLUGIN, new Object[0]));
        dateFieldAlias.put("toDate", ResManager.loadKDString("获取当前日期-指定时区", "DefValueConverter_1", BOS_DESIGNER_PLUGIN, new Object[0]));
        dateFieldAlias.put("getTodaySysTZ", ResManager.loadKDString("获取当前日期-服务器时区", "DefValueConverter_7", BOS_DESIGNER_PLUGIN, new Object[0]));
        dateFieldAlias.put("getTodayOrgTZ", ResManager.loadKDString("获取当前日期-组织时区", "DefValueConverter_8", BOS_DESIGNER_PLUGIN, new Object[0]));

        Map<String, String> dateTimeAlias = new HashMap();
        dateTimeAlias.put("toDate", ResManager.loadKDString("获取当前指定日期", "DefaultValueEditPlugin_3", BOS_DESIGNER_PLUGIN, new Object[0]));
        dateTimeAlias.put("getNow", ResManager.loadKDString("获取当前日期时间", "DefValueConverter_2", BOS_DESIGNER_PLUGIN, new Object[0]));
        dateTimeAlias.put("getNow", ResManager.loadKDString("获取当前日期和时间", "DefValueConverter_3", BOS_DESIGNER_PLUGIN, new Object[0]));
        dateTimeAlias.put("getNowUserTZ", ResManager.loadKDString("获取当前日期时间-用户时区", "DefValueConverter_9", BOS_DESIGNER_PLUGIN, new Object[0]));
        dateTimeAlias.put("getNowOrgTZ", ResManager.loadKDString("获取当前日期时间-组织时区", "DefValueConverter_10", BOS_DESIGNER_PLUGIN, new Object[0]));
        dateAlias.put("DateField", dateFieldAlias);
        dateAlias.put("DateTimeField", dateTimeAlias);
        baseDataTypes = new HashSet<String>() {

            {
                add("BasedataField");
                add("MaterielField");
                add("CurrencyField");
                add("CityField");
                add("GroupField");
                add("UnitField");
                add("OrgField");
                add("UserField");
                // 辅助资料
                add("AssistantField");
            }

        };
        functionTypes = new HashMap<String, String>() {

            {
                put("#CurrentOrg#", ResManager.loadKDString("当前组织", "DefValueConverter_4", BOS_DESIGNER_PLUGIN, new Object[0]));
                put("#CurrentCity#", ResManager.loadKDString("当前城市", "DefValueConverter_5", BOS_DESIGNER_PLUGIN, new Object[0]));
                put("#CurrentUser#", ResManager.loadKDString("当前用户", "DefValueConverter_6", BOS_DESIGNER_PLUGIN, new Object[0]));
            }

        };
    }

    private boolean isBaseDataType(String type) {
        return baseDataTypes.contains(type);
    }
}
