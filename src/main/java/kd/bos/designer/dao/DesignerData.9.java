package kd.bos.designer.dao;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.filter.CommonFilterColumnAp;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.MobileBillFormAp;
import kd.bos.metadata.form.cardentry.CardEntryAp;
import kd.bos.metadata.form.control.ExchangeRateGroupCheckUtil;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.mcontrol.MobCommonBaseDataFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonCheckBoxFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonDateFilterColumnAp;
import kd.bos.metadata.form.mcontrol.MobCommonFilterColumnAp;
import kd.bos.metadata.form.mcontrol.mobtable.MobTableAp;
import kd.bos.metadata.form.mcontrol.mobtable.tablecolumn.MobTableColumnAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.perm.PermissionDimension;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class DesignerData {


    /**
     * 校验数值范围
     */
    private boolean validScope(DecimalField decimalfield, BigDecimal val, EntityMetadata entityMetadata) {
        BigDecimal[] scope = new BigDecimal[2];
        DecimalFormat df = new DecimalFormat("#");
        // BigIntField is tested before IntegerField, so if it is also an IntegerField it still
        // gets the long range rather than the int range. Any other decimal field passes without a
        // range check.
        if (decimalfield instanceof BigIntField) {
            scope[0] = new BigDecimal(Long.MIN_VALUE);
            scope[1] = new BigDecimal(Long.MAX_VALUE);
        } else if (decimalfield instanceof IntegerField) {
            scope[0] = new BigDecimal(Integer.MIN_VALUE);
            scope[1] = new BigDecimal(Integer.MAX_VALUE);
        } else {
            return true;
        }

        // Both bounds are inclusive. For an IntegerField, 2147483647 passes and 2147483648 fails.
        // The "#" format prints the bounds as plain integers with no grouping.
        boolean valid = scope[0].compareTo(val) <= 0 && scope[1].compareTo(val) >= 0;
        if (!valid) {
            addBuildError(2, decimalfield.getName().getLocaleValue(),
                    String.format(ResManager.loadKDString("%1$s数值范围必须位于[%2$s,%3$s]之间。", "DesignerData_30", "bos-designer-plugin"),
                            decimalfield.getName().getLocaleValue(), df.format(scope[0]), df.format(scope[1])), entityMetadata);
        }
        return valid;
    }

    /**
     * Every build error is attached to the entity metadata under its own id, with type "entity".
     */
    protected void addBuildError(int level, String propertyName, String error, EntityMetadata entityMetadata) {
        ErrorInfo info = new ErrorInfo();
        info.setItemId(entityMetadata.getId());
        info.setPropertyName(propertyName);
        info.setType("entity");
        info.setLevel(level);
        info.setError(error);
        entityMetadata.addError(info);
    }

    /**
     * 判断是否需要检测数据库表实体的名称，单据和基础资料需要检测，模板不检测
     */
    private boolean isNeedCheckTable(EntityMetadata entityMetadata, boolean isEntry, String modelType) {
        // Only bill and base data models are checked, and a template root entity is never checked.
        if (!(("BillFormModel".equals(modelType)) || ("BaseFormModel".equals(modelType)))) {
            return false;
        }
        if (entityMetadata.getRootEntity().isTemplate()) {
            return false;
        }
        return true;
    }

    private void checkFormResult(String pkFieldName, String tableName, String key, boolean checkEmpty, EntityMetadata entityMetadata) {

        String regex = "[a-z0-9A-Z_]+";
        // A blank table name is reported only when checkEmpty is set, and at level 1. The format
        // checks run only on non-blank names.
        if (StringUtils.isBlank(tableName)) {
            if (checkEmpty) {
                addBuildError(1, "TableName",
                        String.format(ResManager.loadKDString("%s表名不能为空。", "DesignerData_120", "bos-designer-plugin"),
                                entityMetadata.getRootEntity().getName().getLocaleValue()), entityMetadata);
            }
        } else {
            // The length and character checks are independent, so a name that is both too long and
            // badly formed gets two errors.
            if (tableName.length() > 25) {
                addBuildError(2, "TableName",
                        ResManager.loadKDString("表名长度不能超过25个字符。", "DesignerData_33", "bos-designer-plugin"), entityMetadata);
            }
            // Pattern.matches needs the whole string to match, so one space or hyphen anywhere
            // fails.
            if (!Pattern.matches(regex, tableName)) {
                addBuildError(2, "TableName",
                        ResManager.loadKDString("表名必须由字母、数字或下划线组成。", "DesignerData_34", "bos-designer-plugin"), entityMetadata);
            }
        }

        // A blank primary key name is accepted without any check.
        if (StringUtils.isNotBlank(pkFieldName)) {
            if (pkFieldName.length() > 25) {
                addBuildError(2, "PkFieldName",
                        ResManager.loadKDString("主键长度不能超过25个字符。", "DesignerData_35", "bos-designer-plugin"), entityMetadata);
            }
            if (!Pattern.matches(regex, pkFieldName)) {
                addBuildError(1, "PkFieldName",
                        ResManager.loadKDString("主键必须由字母、数字或下划线组成。", "DesignerData_36", "bos-designer-plugin"), entityMetadata);
            }
        }

        // An empty key also fails the pattern check below, so it reports two errors.
        if (StringUtils.isEmpty(key)) {
            addBuildError(2, "Key", ResManager.loadKDString("标识不能为空。", "DesignerData_37", "bos-designer-plugin"), entityMetadata);
        }

        if (!Pattern.matches(regex, key)) {
            addBuildError(2, "Key",
                    ResManager.loadKDString("标识必须由字母、数字或下划线组成。", "DesignerData_38", "bos-designer-plugin"), entityMetadata);
        }

    }


    private void checkEmptyFieldId(AbstractMetadata metadata, EntityMetadata entityMetadata, List<Predicate<MobTableAp>> predicates) {
        if (metadata instanceof FormMetadata) {
            FormMetadata formMetadata = (FormMetadata) metadata;
            List<ControlAp<?>> controlAps = formMetadata.getItems();
            List<MobTableAp> dataSourceMobTableList = new ArrayList<>();
            List<MobTableColumnAp> mobTableColumnApList = new ArrayList<>();
            for (ControlAp<?> ap : controlAps) {
                if (!(formMetadata.getRootAp() instanceof MobileBillFormAp)) {

                    if (ap instanceof CardEntryAp) {
                        // Card entries from this form are collected before the recursion below, so
                        // the mobile metadata checked later can reject mobile tables whose data
                        // source Key names one of them. The predicate list is shared down the
                        // recursion and only grows. No predicates are added while the root is a
                        // mobile bill form.
                        Predicate<MobTableAp> predicate = mobTableAp -> ap.getKey().equals(mobTableAp.getMobTableDataSource().get("Key"));
                        predicates.add(predicate);
                    }

                }
            }
            for(ControlAp<?> ap : controlAps) {
                if (ap instanceof BillFormAp) {
                    // Recurses into the mobile list and mobile form of a bill. A null or non-form
                    // result is a no-op, because only FormMetadata is inspected.
                    this.checkEmptyFieldId(((BillFormAp)ap).getMobListMeta(), entityMetadata, predicates);
                    this.checkEmptyFieldId(((BillFormAp)ap).getMobMeta(), entityMetadata, predicates);
                }

                if (ap instanceof ListColumnAp && StringUtils.isBlank((((ListColumnAp) ap).getListFieldId()))) {
                    addBuildError(2, "ListFieldId", String.format(ResManager.loadKDString("请设置“%1$s”、“%2$s”的字段映射。", "DesignerData_41", "bos-designer-plugin"), ap.getKey(), ap.getName()) + "\r\n", entityMetadata);
                }

                if (ap instanceof FieldAp && StringUtils.isBlank((((FieldAp) ap).getFieldId()))) {
                    addBuildError(2, "FieldId", String.format(ResManager.loadKDString("请设置“%1$s”、“%2$s”的字段映射。", "DesignerData_41", "bos-designer-plugin"), ap.getKey(), ap.getName()) + "\r\n", entityMetadata);
                }
                if (ap instanceof MobTableAp) {
                    dataSourceMobTableList.add((MobTableAp) ap);
                }
                if (ap instanceof MobTableColumnAp) {
                    mobTableColumnApList.add((MobTableColumnAp) ap);
                }
                if (ap instanceof MobCommonFilterColumnAp || ap instanceof MobCommonDateFilterColumnAp || ap instanceof MobCommonBaseDataFilterColumnAp || ap instanceof MobCommonCheckBoxFilterColumnAp) {
                    CommonFilterColumnAp filterColumnAp = (CommonFilterColumnAp)ap;
                    if (filterColumnAp.isMustInput() && StringUtils.isBlank(filterColumnAp.getDefValue())) {
                        addBuildError(1, "FieldId", String.format(ResManager.loadKDString("%1$s(%2$s)字段已开启必录，需设置默认值。", "DesignerData_76", "bos-designer-plugin"), filterColumnAp.getFieldName(), ap.getName()), entityMetadata);
                    }
                }
            }
            for (MobTableAp mobTableAp : dataSourceMobTableList) {
                Map<String, Object> mobTableDataSource = mobTableAp.getMobTableDataSource();
                // An entry table with no data source is an error. Any other table type with no
                // data source is skipped entirely.
                if (StringUtils.equals("entryTable", mobTableAp.getMobTableType()) && mobTableDataSource == null) {
                    addBuildError(2, "MobTableField", String.format(ResManager.loadKDString("请设置%1$s(%2$s)数据源。", "MobTableDesignerData_2", "bos-designer-plugin"), mobTableAp.getName(), mobTableAp.getKey()), entityMetadata);
                } else {
                    if (mobTableDataSource == null) {
                        continue;
                    }
                    boolean isNotCardEntryMapping = true;
                    // Every matching card entry adds its own error, so two card entries with the
                    // same key give two messages. A table mapped to a card entry then skips the
                    // column mapping checks below.
                    for (Predicate<MobTableAp> predicate : predicates) {
                        if (predicate.test(mobTableAp)) {
                            addBuildError(2, "MobTableField", String.format(ResManager.loadKDString("%1$s(%2$s)暂不支持映射卡片分录。", "MobTableDesignerData_1", "bos-designer-plugin"), mobTableAp.getName(), mobTableAp.getKey()), entityMetadata);
                            isNotCardEntryMapping = false;
                        }
                    }

                    for (MobTableColumnAp ap : mobTableColumnApList) {
                        // Columns belong to a table when their parent id equals the table's id.
                        if (isNotCardEntryMapping && StringUtils.equals(mobTableAp.getId(), ap.getParentId()) && StringUtils.isBlank(ap.getMobTableField())) {
                            addBuildError(2, "MobTableField", String.format(ResManager.loadKDString("请设置“%1$s”、“%2$s”的字段映射。", "DesignerData_41", "bos-designer-plugin"), ap.getKey(), ap.getName()), entityMetadata);
                        }
                    }

                }

            }

        }
    }


    /**
     * 按组织控权时，将数据权限维度修正为主业务组织
     *
     * @param entityMetadata
     */
    private void checkDataDimension(EntityMetadata entityMetadata) {
        if (null == entityMetadata || null == entityMetadata.getRootEntity()) {
            return;
        }
        String mainOrgId = entityMetadata.getRootEntity().getMainOrg();//主业务组织
        if (StringUtils.isBlank(mainOrgId)) {
            return;
        }
        EntityItem<?> item = entityMetadata.getItemById(mainOrgId);
        PermissionDimension permissionDimension = entityMetadata.getRootEntity().getPermissionDimension();
        //主业务组织字段或权限维度不存在时不检查
        if (null == item || null == permissionDimension) {
            return;
        }
        String controllType = permissionDimension.getDimension();
        // Applies only to organization-controlled permissions, compared without regard to case.
        if (StringUtils.isNotBlank(controllType) && "DIM_ORG".equalsIgnoreCase(controllType)) {
            String dataDimension = permissionDimension.getDataDimension();
            String manOrgField = item.getKey();
            //如果dataDimension不等于mainOrgId,则将dataDimension的值改为mainOrgId
            if (!mainOrgId.equals(dataDimension)) {
                permissionDimension.setDataDimension(mainOrgId);
                permissionDimension.setDataDimensionField(manOrgField);
                entityMetadata.getRootEntity().setPermissionDimension(permissionDimension);
            }
        }
    }

    private void checkExchangeRateGroupField(FormMetadata formMetadata, EntityMetadata entityMetadata) {
        ExchangeRateGroupCheckUtil.checkExchangeRateGroupField(formMetadata, entityMetadata);
        FormAp rootAp = formMetadata.getRootAp();
        // The exchange rate group check covers the form and, for bills, the mobile form. The
        // mobile list is not checked.
        if (rootAp instanceof BillFormAp) {
            BillFormAp billFormAp = (BillFormAp) rootAp;
            FormMetadata mobMeta = billFormAp.getMobMeta();
            if (mobMeta != null) {
                ExchangeRateGroupCheckUtil.checkExchangeRateGroupField(mobMeta, entityMetadata);
            }
        }
    }

    private void checkTableAndFieldChange(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata, String modelType) {

        if ((oldEntityMetadata != null) && ("BillFormModel".equals(modelType) || "BaseFormModel".equals(modelType))) {
            List<EntityItem<?>> newItems = entityMetadata.getItems();
            List<EntityItem<?>> oldItems = oldEntityMetadata.getItems();
            Map<String, String> newMap = new HashMap<>(16);
            Map<String, String> oldMap = new HashMap<>(16);
            getTableAndFieldNameMap(newItems, newMap);
            getTableAndFieldNameMap(oldItems, oldMap);
            int i = 1;
            StringBuilder sbu = new StringBuilder();
            // Table renames are listed first and field renames second, sharing one counter. With
            // one table and one field renamed the text ends "\n1、…table…\n2、…field…". Within each
            // group the order follows HashMap iteration.
            for (Map.Entry<String, String> entry : newMap.entrySet()) {
                if (entry.getKey().contains("TableName")) {
                    String newTableName = entry.getValue();
                    String oldTableName = oldMap.get(entry.getKey());
                    // Items present on only one side, or with an empty name on either side,
                    // produce no message.
                    if (StringUtils.isNotEmpty(oldTableName) && StringUtils.isNotEmpty(newTableName)
                            && !StringUtils.equals(newTableName, oldTableName)) {
                        sbu.append("\n").append(i++).append("、").append(String.format(ResManager
                                        .loadKDString("表名%1$s已经发生变化，请将已有数据迁移到%2$s表中。", "DesignerData_92", "bos-designer-plugin"),
                                oldTableName, newTableName));
                    }
                }
            }

            for (Map.Entry<String, String> entry : newMap.entrySet()) {
                if (!entry.getKey().contains("TableName")) {
                    String newFieldName = entry.getValue();
                    String oldFieldName = oldMap.get(entry.getKey());
                    if (StringUtils.isNotEmpty(oldFieldName) && StringUtils.isNotEmpty(newFieldName)
                            && !StringUtils.equals(newFieldName, oldFieldName)) {
                        sbu.append("\n").append(i++).append("、").append(String.format(ResManager
                                        .loadKDString("字段名%1$s已经发生变化，请将已有数据迁移到%2$s字段中。", "DesignerData_93", "bos-designer-plugin"),
                                oldFieldName, newFieldName));
                    }
                }
            }

            if (StringUtils.isNotEmpty(sbu)) {
                String str = ResManager.loadKDString("还有如下问题需要您关注：", "DesignerData_94", "bos-designer-plugin");
                // Reported as a single level 1 error holding all the renames, with an empty
                // property name.
                addBuildError(1, "", str + sbu, entityMetadata);
            }
        }
    }

    /**
     * Table-owning items are keyed as id plus "TableName", plain fields as their bare id. The
     * caller relies on that suffix to tell the two apart. A null or empty list leaves the map
     * unchanged.
     */
    private void getTableAndFieldNameMap(List<EntityItem<?>> items, Map<String, String> map) {
        if (!CollectionUtils.isEmpty(items)) {
            for (EntityItem<?> item : items) {
                String id = item.getId();
                if (item instanceof BillEntity) {
                    id += "TableName";
                    String tableName = ((BillEntity) item).getTableName();
                    map.put(id, tableName);
                } else if (item instanceof EntryEntity) {
                    id += "TableName";
                    String tableName = ((EntryEntity) item).getTableName();
                    map.put(id, tableName);
                } else if (item instanceof MulBasedataField) {
                    id += "TableName";
                    String tableName = ((MulBasedataField) item).getTableName();
                    map.put(id, tableName);
                } else if (item instanceof Field) {
                    String fieldName = ((Field) item).getFieldName();
                    map.put(id, fieldName);
                }
            }
        }
    }

    private void checkExtIsChangeTemplate(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata) {
        // Applies only to extensions, meaning a non-blank master id. Switching the template flag
        // either way is a level 2 error.
        if ((entityMetadata != null) && (oldEntityMetadata != null) && (!StringUtils.isBlank(entityMetadata.getMasterId()))) {
            if (entityMetadata.getRootEntity().isTemplate() != oldEntityMetadata.getRootEntity().isTemplate()) {
                addBuildError(2, "",
                        ResManager.loadKDString("【模板】属性不支持扩展修改，请检查实体属性。", "DesignerData_122", "bos-designer-plugin"), entityMetadata);
            }
        }
    }

    private static Map<String, Object> getSystemParam() {
        AppParam param = new AppParam();
        param.setAppId("83bfebc800003dac");
        // The parameters are read from cache for the root organization of the parameter service.
        IParameterHelperService paramHelperService = ServiceSvcFactory.getService(IParameterHelperService.class);
        long rootOrgId = paramHelperService.getParamRootOrgId();
        param.setOrgId(rootOrgId);
        param.setViewType("15");
        return SystemParamServiceHelper.loadAppParameterFromCache(param);
    }

    enum MetaType {
        Form(1), List(2), MobForm(3), MobList(4);
        private short nCode;

        private MetaType(int code) {
            // Codes 1 to 4 are stored as short.
            this.nCode = (short) code;
        }

        public short getValue() {
            return this.nCode;
        }
    }


    public class ClearSubRuntimeMetaRunnable implements java.lang.Runnable {

        private final Log logger = LogFactory.getLog(ClearSubRuntimeMetaRunnable.class);

        private List<String> formIds;
        private RequestContext ctx;

        public ClearSubRuntimeMetaRunnable(RequestContext ctx, List<String> formIds) {
            this.formIds = formIds;
            this.ctx = ctx;
        }

        @Override
        public void run() {
            logger.debug("保存元数据完成，开始清除子单据的运行时缓存，并重建");
            // Puts a copy of the saving request's context on the thread that runs this task before
            // the caches are cleared.
            RequestContext.copyAndSet(ctx);
            String ERR;
            try {
                MetadataDao.clearSubRuntimeMeta(formIds);
            } catch (Exception e) {
                ERR = ExceptionUtils.getExceptionStackTraceMessage(e);
                logger.warn("保存元数据已成功，但是重建子单据运行时出现了一些异常，ERR:" + ERR);
            }
        }
    }
}
