/*
 * Validates the settings of a dynamic-entity query designer page and returns a list of localized
 * error messages; an empty list means no check failed. pageInfoChecker is the entry point: it runs
 * each check in a fixed order and joins the results, so messages come out grouped by check. Most
 * checks read entry rows from the IDataModel and find duplicates by comparing a HashMap's size
 * before and after a put. The relation check also reads join conditions stored as JSON in the page
 * cache. It then resolves each side's property through the alias-to-entity lookup and the entity
 * metadata cache, and checks literal values against regex rules in ValidateType.
 */
package kd.bos.designer.query;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Stack;
import java.util.regex.Pattern;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * @description 动态实体查询设计器校验
 */
@SdkPublic
public class QueryDynSourceValid {

    /* 正则匹配编码 */
    private static final String NUMBER_REGEX = "[a-zA-Z0-9_]*";
    /* 多语区间处理 */
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    /* 校验 动态实体树总方法 */
    public static List<String> pageInfoChecker(IDataModel dataModel, IPageCache pageCache){
        // Every check runs even when an earlier one fails, so a single call reports all problems.
        // Messages are ordered as alias, brackets, fields, plugins, number and then relation,
        // regardless of which check found them first.
        List<String> result = new ArrayList<>();
        // 别名检查 / 括号检查 / 冗余检查 / 插件名称检查
        // 动态实体别名 /
        List<String> aliasRes = entityAliasChecker(dataModel);
        // 实体关联条件分录 / 关联条件实体分录
        List<String> bracketsRes = checkAllEntityBrackets(dataModel);
        // 关联条件（关联属性） / 关联条件 （数据过滤-过滤条件） / 排序字段 / 查询字段
        List<String> fieldsRes = checkEntityFields(dataModel);
        // 分录插件
        List<String> pluginRes = pluginChecker(dataModel);
        // 编码 查询是否存在
        List<String> numberRes = numberChecker((String)dataModel.getValue("number"), dataModel);
        // 关联条件
        List<String> relationRes = relationChecker(dataModel, pageCache);
        result.addAll(aliasRes);
        result.addAll(bracketsRes);
        result.addAll(fieldsRes);
        result.addAll(pluginRes);
        result.addAll(numberRes);
        result.addAll(relationRes);
        return result;
    }

    /**
     * 实体括号校验
     */
    public static List<String> checkAllEntityBrackets(IDataModel dataModel) {
        List<String> bracketsRes = new ArrayList<>();
        // Both entries are checked separately, so a parenthesis opened in one entry cannot be
        // closed in the other.
        bracketsRes.addAll(bracketsChecker(dataModel, "queryrelaconditionentry", ResManager.loadKDString("实体关联条件分录", "QueryDynSourceValid_0", BOS_DESIGNER_PLUGIN), "relaleftparenthesis", "relarightparenthesis"));
        bracketsRes.addAll(bracketsChecker(dataModel, "queryconditionentry", ResManager.loadKDString("关联条件实体分录", "QueryDynSourceValid_1", BOS_DESIGNER_PLUGIN), "conditionleftparenthesis", "conditionrightparenthesis"));
        return bracketsRes;
    }

    /**
     * 实体字段检查
     */
    public static List<String> checkEntityFields(IDataModel dataModel) {
        List<String> fieldRes = new ArrayList<>();
        // Condition rows are compared as the concatenation of their three columns, while sort and
        // select rows are compared on the alias column alone.
        fieldRes.addAll(combinationFieldChecker(dataModel, "queryrelaconditionentry", ResManager.loadKDString("实体关联条件分录", "QueryDynSourceValid_0", BOS_DESIGNER_PLUGIN), "relaparententityprop", "relaconditiontype", "relachildentityprop"));
        fieldRes.addAll(combinationFieldChecker(dataModel, "queryconditionentry", ResManager.loadKDString("关联条件实体分录", "QueryDynSourceValid_1", BOS_DESIGNER_PLUGIN), "conditionfield", "conditiontype", "conditionvalue"));
        fieldRes.addAll(singleFieldChecker(dataModel, "querysortfieldentry", ResManager.loadKDString("排序字段分录", "QueryDynSourceValid_2", BOS_DESIGNER_PLUGIN), "sortfieldalias"));
        fieldRes.addAll(singleFieldChecker(dataModel, "queryselectfieldsentry", ResManager.loadKDString("查询字段选择分录", "QueryDynSourceValid_3", BOS_DESIGNER_PLUGIN), "selectfieldalias"));
        return fieldRes;
    }

    /**
     * 查询实体设置：别名及编辑界面 是否重复
     * @param dataModel data
     */
    public static List<String> entityAliasChecker(IDataModel dataModel) {
        // Both the main entity alias and the edit alias are compared against the aliases collected
        // here.
        List<String> res = new ArrayList<>();
        Map<String, String> aliasMap = new HashMap<>();
        String mainEntityAlias = (String)dataModel.getValue("mainentityalias");
        // The main alias is seeded first, so an entry row that reuses it is reported as a
        // duplicate.
        aliasMap.put(mainEntityAlias, mainEntityAlias);
       /*
        检查两次相同前提为 put前后 两次数量一致
        */
        DynamicObjectCollection dynColl = dataModel.getEntryEntity("queryentityentry");
        for (DynamicObject dyc : dynColl){
            String entityAlias = dyc.getString("entityalias");
            if (StringUtils.isEmpty(entityAlias)) {
                // The scan stops at the first row with an empty alias, so rows after it are not
                // checked for duplicates.
                break;
            }
            int countBefore = aliasMap.size();
            aliasMap.put(entityAlias, entityAlias);
            int countAfter = aliasMap.size();
            // An unchanged size means the alias key already existed. Each repeat adds its own
            // message, so an alias that appears three times yields two messages.
            if (countAfter == countBefore) {
                res.add(String.format(ResManager.loadKDString("“%s”别名重复。", "QueryDynSourceValid_4", BOS_DESIGNER_PLUGIN), entityAlias));
            }
        }
        String editAlias = (String)dataModel.getValue("editentityaliasname");
        int countBefore = aliasMap.size();
        aliasMap.put(editAlias, editAlias);
        int countAfter = aliasMap.size();
        // Here the logic is inverted: if the put grew the map, the edit alias matched neither the
        // main alias nor any row alias. For example, aliases {a, b} with edit alias "c" give size
        // 2 → 3, which produces the message.
        if (countAfter != countBefore) {
            res.add(ResManager.loadKDString("编辑实体的别名必须是存在实体的别名。", "QueryDynSourceValid_5", BOS_DESIGNER_PLUGIN));
        }
        return res;
    }

    /**
     * 检查是否存在多余 右括号 或者 缺少 左括号
     * @param dataModel data
     * @param entityNumber 标识
     */
    public static List<String> bracketsChecker(IDataModel dataModel, String entityNumber, String entityName, String left,String right) {
        // At most one message is returned: either a closing parenthesis with nothing to match, or
        // unclosed openings left at the end.
        List<String> res = new ArrayList<>();
        StringBuilder brackets = new StringBuilder();
        Stack<Character> stack = new Stack<>();
        DynamicObjectCollection dynColl = dataModel.getEntryEntity(entityNumber);
        // The left and right columns of every row are joined in row order into one string. For
        // example, rows ("((", "") and ("", "))") form "(())", which balances even though no
        // single row does.
        for (DynamicObject dyc : dynColl) {
             if (dyc.getString(left)!=null)
                 // getString()返回空，不会引发异常。
                 brackets.append(dyc.getString(left));
             if (dyc.getString(right)!=null)
                 brackets.append(dyc.getString(right));
        }
        // Only '(' and ')' matter; any other character in the columns is skipped.
        for (int i = 0; i<brackets.length(); i++){
            char bracket = brackets.charAt(i);
            if (bracket == '('){
                stack.push(bracket);
            } else if (bracket == ')'){
                // With ")(" the first ')' finds an empty stack, so a message is added and the scan
                // stops at once.
                if (stack.isEmpty()){
                    res.add(String.format(ResManager.loadKDString("“%s”括号不匹配。", "QueryDynSourceValid_6", BOS_DESIGNER_PLUGIN), entityName));
                    break;
                }
                stack.pop();
            }
        }
        // This runs only when no early mismatch was found. For example, "((" ends with two items
        // still on the stack and is reported here.
        if (res.size() == 0 && !stack.isEmpty()){
            res.add(String.format(ResManager.loadKDString("“%s”括号不匹配。", "QueryDynSourceValid_6", BOS_DESIGNER_PLUGIN), entityName));
        }
        return res;
    }

    /**
     * 实体分录及关联规则分录字段校验
     * @param dataModel data
     * @param entityNumber 标识
     * @param fields 字段组
     */
    public static List<String> combinationFieldChecker(IDataModel dataModel, String entityNumber, String entityName, String... fields) {
        // A row's key is its field values appended with no separator. For example, "id", "=" and
        // "fid" become "id=fid".
        List<String> res = new ArrayList<>();
        Map<String, String> fieldMap = new HashMap<>();
        DynamicObjectCollection dynColl = dataModel.getEntryEntity(entityNumber);
        for (DynamicObject dyc : dynColl) {
            StringBuilder val = new StringBuilder();
            for (int i = 0; i < fields.length; i++){
                String field = fields[i];
                // Null values and a value that is exactly one space are left out of the key.
                if(dyc.getString(field)!=null && !" ".equals(dyc.getString(field))){
                    val.append(dyc.getString(field));
                }
            }
            // A row whose fields are all empty is ignored, not treated as a duplicate of other
            // empty rows.
            if (StringUtils.isEmpty(val.toString()))
                continue;
            int countBefore = fieldMap.size();
            fieldMap.put(val.toString(), val.toString());
            int countAfter = fieldMap.size();
            // Every duplicate row adds a message, so the same entity name can appear more than
            // once in the result.
            if (countAfter == countBefore) {
                res.add(String.format(ResManager.loadKDString("%s有重复条件。", "QueryDynSourceValid_7", BOS_DESIGNER_PLUGIN), entityName));
            }
        }
        return res;
    }

    /**
     * 实体分录及关联规则分录字段校验
     * @param dataModel data
     * @param entityNumber 标识
     * @param field fields
     */
    public static List<String> singleFieldChecker(IDataModel dataModel, String entityNumber, String entityName, String field) {
        // Empty values are skipped. Unlike the combination check, this one stops at the first
        // duplicate, so it returns at most one message.
        List<String> res = new ArrayList<>();
        Map<String, String> fieldMap = new HashMap<>();
        DynamicObjectCollection dynColl = dataModel.getEntryEntity(entityNumber);
        for (DynamicObject dyc : dynColl) {
            String val = dyc.getString(field);
            if (StringUtils.isEmpty(val))
                continue;
            int countBefore = fieldMap.size();
            fieldMap.put(val, val);
            int countAfter = fieldMap.size();
            if (countAfter == countBefore) {
                res.add(String.format(ResManager.loadKDString("%s重复字段/别名。", "QueryDynSourceValid_8", BOS_DESIGNER_PLUGIN), entityName));
                break;
            }
        }
        return res;
    }

    /**
     * 分录插件存在性检查
     * @param dataModel data
     */
    public static List<String> pluginChecker(IDataModel dataModel) {
        // A row only fails when its status is enabled and its plugin name is empty; disabled rows
        // may leave the name blank. The loop stops at the first failure.
        List<String> res = new ArrayList<>();
        DynamicObjectCollection dynColl = dataModel.getEntryEntity("querypluginentry");
        for (DynamicObject dyc : dynColl) {
            String plugin = dyc.getString("pluginname");
            boolean enable = dyc.getBoolean("pluginstatus");
            if (enable && StringUtils.isEmpty(plugin)){
                res.add(ResManager.loadKDString("插件名称不能为空。", "QueryDynSourceValid_9", BOS_DESIGNER_PLUGIN));
                break;
            }
        }
        return res;
    }


    /**
     * 查询编码是否存在
     * @param number code
     * @param dataModel data
     */
    public static List<String> numberChecker(String number, IDataModel dataModel) {
        // The number must not belong to another design record and must consist only of letters,
        // digits and underscores.
        List<String> res = new ArrayList<>();

        // The FID != ? condition leaves out the record being edited, so saving it again under its
        // own number is not a duplicate.
        String sql = String.format(        "select 1 from %s where FNUMBER = ? AND FID != ?",        "T_META_ENTITYDESIGN");

        // 预设参数
        SqlParameter[] params = new SqlParameter[2];
        params[0] = new SqlParameter(":FNUMBER", java.sql.Types.VARCHAR, number);
        params[1] = new SqlParameter(":FID", java.sql.Types.VARCHAR, dataModel.getValue("id"));

        // 获取数据处理逻辑
        ResultSetHandler<Boolean> action = new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    // The query selects the constant 1, so any matching row makes this true.
                    return rs.getInt(1) > 0;
                }
                return false;
            }
        };

        // 查询编码是否存在
        Boolean numberRes = DB.query(DBRoute.meta, sql, params, action);
        // The format check runs only when no duplicate was found, so a duplicate number that is
        // also malformed only reports the duplicate. Because matches requires a full match against
        // a pattern ending in *, an empty number passes the format check.
        if (numberRes) {
            res.add(ResManager.loadKDString("编码重复", "QueryDynSourceValid_10", BOS_DESIGNER_PLUGIN));
        } else if (!number.matches(NUMBER_REGEX)) {
            res.add(ResManager.loadKDString("编码格式不正确，只能包含字母数字和下划线。", "QueryDynSourceValid_11", BOS_DESIGNER_PLUGIN));
        }
        return res;
    }

    /**
     * 查询实体关联规则是否设置
     * @param dataModel data
     */
    public static List<String> relationChecker(IDataModel dataModel, IPageCache pageCache) {
        // Each relation row must have at least one join condition under the key
        // "parentAlias:childAlias" in the page-cache JSON. Each condition is then checked for path
        // depth and type compatibility.
        List<String> res = new ArrayList<>();
        DynamicObjectCollection dynColl = dataModel.getEntryEntity("queryrelationenrtry");
        for (DynamicObject dyc : dynColl) {
            String parentAlias = dyc.getString("parententityalias");
            String childAlias = dyc.getString("childentityalias");
            // The cache is read and parsed again for every relation row. A missing cache entry
            // reports the row as having no conditions.
            String pageCacheData = pageCache.get("QueryDynSourcePlugInCache");
            if (pageCacheData != null){
                HashMap<String, List> queryDataMap = (HashMap) SerializationUtils.fromJsonString(pageCacheData, Map.class);
                // The key joins the two aliases with a colon. For example, parent "a" and child
                // "b" look up "a:b".
                List<LinkedHashMap<String, String>> conditionList = queryDataMap.get(parentAlias + ":" + childAlias);
                if (conditionList == null || conditionList.size() <= 0) {
                    // The colon is passed as the middle format argument, so the message shows the
                    // parent alias, ":" and the child alias.
                    res.add(String.format(ResManager.loadKDString("“%1$s”、“%2$s”、“%3$s”未设置关联条件。", "QueryDynSourceValid_12", BOS_DESIGNER_PLUGIN), parentAlias, ":", childAlias));
                } else {
                    int size = conditionList.size();
                    for (int i = 0; i < size; i++) {
                        LinkedHashMap<String, String> joinCondMap = conditionList.get(i);
                        String parentField = joinCondMap.get("parentField");
                        String childField = joinCondMap.get("childField");
                        String[] parentPropNames = StringUtils.split(parentField, true, '.');
                        String[] childPropNames = StringUtils.split(childField, true, '.');
                        // Paths are split on '.', so "a.b.c" has three parts and passes, while
                        // "a.b.c.d" has four parts and is reported. The type check below still
                        // runs for that row.
                        if (parentPropNames.length > 3 || childPropNames.length > 3) {
                            res.add(String.format(ResManager.loadKDString("实体关联条件第%s行：关联属性层级超过3层，不允许关联。", "QueryDynSourceValid_16", BOS_DESIGNER_PLUGIN), i + 1));
                        }
                        // checkFieldProp may add its own message to res and still return false, so
                        // one condition can produce two messages.
                        if (!checkFieldProp(parentField, parentAlias, childField, childAlias, dataModel, i, res, joinCondMap.get("conditionField"))){
                            // The first condition has a stricter rule, namely an id or basedata
                            // type, so its failure uses a different message from later rows.
                            if (i == 0){
                                res.add(ResManager.loadKDString("实体关联条件第1行：关联属性只支持id或者基础资料类型字段。", "QueryDynSourceValid_13", BOS_DESIGNER_PLUGIN));
                            } else {
                                res.add(String.format(ResManager.loadKDString("实体关联条件第%s行：关联属性类型与值不匹配。", "QueryDynSourceValid_14", BOS_DESIGNER_PLUGIN), i + 1));
                            }
                        }
                    }
                }
            } else {
                res.add(String.format(ResManager.loadKDString("“%1$s”、“%2$s”、“%3$s”未设置关联条件。", "QueryDynSourceValid_12", BOS_DESIGNER_PLUGIN), parentAlias, ":", childAlias));
            }
        }
        return res;
    }

    /**
     * Resolves both sides of one join condition to entity properties and decides whether the pair
     * is allowed. The rule differs for the first condition and for the ones after it.
     */
    private static boolean checkFieldProp(String parentField, String parentAlias, String childField, String childAlias, IDataModel dataModel, int line, List<String> message, String conditionField){
        // 验证主实体别名
        String childentityNumber = getEntityNumberByAlias(childAlias, dataModel);
        // If the parent path starts with the child entity's number, the parent field is looked up
        // on the child entity instead.
        Optional<String> first = Arrays.stream(parentField.split("\\.")).findFirst();
        if (first.isPresent() && first.get().equals(childentityNumber)){
            parentAlias = childAlias;
        }
        IDataEntityProperty parentProp = getFieldProp(parentField, parentAlias, dataModel);
        IDataEntityProperty childProp = getFieldProp(childField, childAlias, dataModel);
        // 第一行关联属性只支持id或直接基础资料类型字段
        if (line == 0 && enableFieldProp(parentProp) && enableFieldProp(childProp)){
            return true;
        } else if (line > 0){
            // Two found properties pass when their property types are equal. For example, two Long
            // properties can be joined.
            if (Objects.nonNull(parentProp) && Objects.nonNull(childProp) && parentProp.getPropertyType().equals(childProp.getPropertyType())){
                return true;
            } else if (Objects.nonNull(parentProp) && Objects.isNull(childProp)){
                // 非字符串类型不能使用包含条件
                if ((conditionField.equals("like") || conditionField.equals("not like")) && !parentProp.getPropertyType().equals(String.class) && !parentProp.getPropertyType().getSimpleName().endsWith("String")){
                    message.add(String.format(ResManager.loadKDString("实体关联条件第%s行：非字符串类型不能使用包含条件", "QueryDynSourceValid_15", BOS_DESIGNER_PLUGIN), line + 1));
                }
                // A missing child property means the child side is treated as a literal value or
                // list and is checked against the parent's type. The like warning above does not
                // stop this check.
                return validateProperty(parentProp, childField);
            }
        }
        return false;
    }

    /**
     * 校验类型
     */
    private enum ValidateType{
        // 日期
        DATE_TYPE("\\d\\d\\d\\d-\\d\\d-\\d\\d*", Date.class),
        // 小数(BigDecimal)
        BIG_DECIMAL_TYPE("^[0-9]+(.[0-9]{2})?$", BigDecimal.class),
        // 整数(Integer)
        INTEGER_TYPE("^-?\\d+$", Integer.class),
        // 长整数(Long)
        LONG_TYPE("^-?\\d+$", Long.class),
        // 多语言
        I_LOCALE_STRING_TYPE("", ILocaleString.class),
        // sql聚堆特殊字符
        STRING_TYPE("\\b(and|exec|insert|select|drop|grant|alter|delete|update|count|chr|mid|master|truncate|char|declare|or)\\b|(\\*|;|\\+)", String.class);

        /**
         * The Java type a property must have for this entry's rule to apply; validateProperty
         * compares it by equality with the property type.
         */
        private Class<?> validateName;
        /**
         * Pattern text. Non-string entries must match it in full. STRING_TYPE is a search pattern
         * that must not be found.
         */
        private String validateRules;

        ValidateType(String validateRules, Class<?> validateName) {
            this.validateName = validateName;
            this.validateRules = validateRules;
        }

        public Class<?> getValidateName() {
            return validateName;
        }

        private void setValidateName(Class<?> validateName) {
            this.validateName = validateName;
        }

        public String getValidateRules() {
            return validateRules;
        }

        private void setValidateRules(String validateRules) {
            this.validateRules = validateRules;
        }

        public static boolean validate(ValidateType validateType, String childField){
            // String and multilingual values must be quoted, as in 'abc', and are rejected if the
            // keyword or "*", ";", "+" pattern is found anywhere in the quoted text.
            if (validateType.validateName.equals(String.class) || validateType.validateName.equals(ILocaleString.class)){
                // 字符串字段值需要有单引号包围着
                if (childField.endsWith("'") && childField.startsWith("'")){
                    return !Pattern.compile(ValidateType.STRING_TYPE.getValidateRules()).matcher(childField).find();
                }
                return false;
            } else {
                // Here the value must match the whole pattern. For example, "-12" passes
                // INTEGER_TYPE and "12.5" fails it, while "2024-01-15" passes DATE_TYPE.
                return Pattern.matches(validateType.validateRules, childField);
            }
        }
    }
    /**
     * Returns true when the parent type matches no ValidateType entry and is not a basedata
     * property. In that case no rule applies to the value.
     */
    private static boolean validateProperty(IDataEntityProperty parentProp, String childField) {
        // Values are split on commas, so "1,2,3" becomes three values. Both branches below return
        // on the value being examined, so the first value decides the result.
        String[] childFieldValues = StringUtils.split(childField, true, ',');
        for (int i = 0; i<childFieldValues.length;i++){
            for (ValidateType validateType : ValidateType.values()) {
                if (validateType.getValidateName().equals(parentProp.getPropertyType())){
                    return ValidateType.validate(validateType, childFieldValues[i]);
                } else if (parentProp.getPropertyType().equals(DynamicObject.class) && parentProp instanceof BasedataProp){
                    BasedataProp parentBasedataProp = (BasedataProp)parentProp;
                    // 基础资料字段使用Long类型检查
                    if(parentBasedataProp.getRefIdProp().getPropertyType().getSimpleName().equalsIgnoreCase("long")){
                        return Pattern.matches(ValidateType.LONG_TYPE.getValidateRules(), childFieldValues[i]);
                    }
                    // 基础资料字段使用字符串检查
                    return !Pattern.compile(ValidateType.STRING_TYPE.getValidateRules()).matcher(childFieldValues[i]).find();
                }
            }
        }
        return true;
    }

    private static <T> boolean enableFieldProp(T t){
        // 判断是ID字段还是直接基础字段类型
        if (t instanceof BasedataProp || t instanceof LongProp || t instanceof BigIntProp || t instanceof TextProp || t instanceof VarcharProp){
            return true;
        }
        return false;
    }

    /**
     * Only the last segment of a dotted path is used as the property name. For example,
     * "customer.number" searches for "number".
     */
    private static IDataEntityProperty getFieldProp(String field, String fieldAlias, IDataModel dataModel) {
        String[] propNames = StringUtils.split(field, true, '.');
        String fieldValue = null;
        if (propNames.length == 0){
            fieldValue = field;
        } else {
            fieldValue = propNames[propNames.length - 1];
        }
        String entityNumber = getEntityNumberByAlias(fieldAlias, dataModel);
        // An alias that maps to no entity yields null, which checkFieldProp treats as a literal
        // value on the child side or as a failure otherwise.
        if (StringUtils.isEmpty(entityNumber))
            return null;
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (IDataEntityProperty dtProp : properties){
            // For an entry property, its item type's properties are searched first. The entry
            // property itself is returned only from inside that loop, so an entry with no
            // properties can never match by name.
            if (dtProp instanceof EntryProp){
                EntryProp entryProp = (EntryProp)dtProp;
                IDataEntityType entryEntitytype = entryProp.getItemType();
                DataEntityPropertyCollection entryProperties = entryEntitytype.getProperties();
                for (IDataEntityProperty entryDtProp : entryProperties){
                    if (entryDtProp.getName().equals(fieldValue)){
                        return entryDtProp;
                    } else if (dtProp.getName().equals(fieldValue)){
                        return dtProp;
                    }
                }
            } else if (dtProp.getName().equals(fieldValue)){
                return dtProp;
            }
        }
        return null;
    }

    /**
     * Looks the alias up first in the query entity rows and returns the first row's entity number
     * that matches. Otherwise it falls back to the main entity when the alias equals the main
     * alias. It returns null if neither matches.
     */
    private static String getEntityNumberByAlias(String entityAlias, IDataModel dataModel) {
        String entityNumber = null;
        if (!StringUtils.isEmpty(entityAlias)) {
            DynamicObjectCollection dynColl = dataModel.getEntryEntity("queryentityentry");
            for (DynamicObject dynObj : dynColl) {
                String curEntityAlias = dynObj.getString("entityalias");
                if (entityAlias.equals(curEntityAlias)) {
                    entityNumber = dynObj.getString("entitynumber");
                    break;
                }
            }
        }
        if (entityNumber == null && entityAlias != null) {
            String mainEntityAlias = (String) dataModel.getValue("mainentityalias");
            if (mainEntityAlias != null && entityAlias.equals(mainEntityAlias)) {
                // The main entity is stored as a DynamicObject, and its number field gives the
                // entity number.
                DynamicObject mainEntity = (DynamicObject) dataModel.getValue("mainentityname");
                if (mainEntity != null) {
                    entityNumber = mainEntity.getString("number");
                }
            }
        }
        return entityNumber;
    }

}
