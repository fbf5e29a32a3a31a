package kd.bos.designer.dao;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.extplugin.IDesignerDataExtPlugin;
import kd.bos.devportal.common.extplugin.PluginProxyImpl;
import kd.bos.devportal.common.extplugin.event.DesignerDataCheckEvent;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.control.UrlUtil;
import kd.bos.kflow.api.IFlowDesignService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.FlexField;
import kd.bos.metadata.entity.businessfield.ItemClassField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.operation.KFlowOpParameter;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.HtmlAp;
import kd.bos.metadata.form.control.HyperlinkAp;
import kd.bos.metadata.form.rule.FormRule;
import kd.bos.metadata.kflow.enums.RuleType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.annotation.SdkPublic;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

@SdkPublic
public class DesignerData {
    private static final Log log = LogFactory.getLog(DesignerData.class);
    /**
     * 检查多类别基础资料和辅助属性的基础资料类型是否存在
     */
    private void checkEcomboProperties(EntityMetadata entityMetadata) {
        List<EntityItem<?>> entityList = entityMetadata.getItems();
        for (EntityItem<?> entity : entityList) {
            if (entity instanceof ItemClassField) {
                ItemClassField itemClassField = (ItemClassField) entity;
                String typeFieldId = itemClassField.getTypeFieldId();
                Field<?> field = entityMetadata.getFieldById(typeFieldId);
                // An error is raised when the type field id is blank or does not resolve to a
                // field of this entity.
                if (StringUtils.isBlank(typeFieldId) || field == null) {
                    addBuildError(2, "TypeFieldId", String
                            .format(ResManager.loadKDString("多类别基础资料【%s】的基础资料类型未设置。", "ItemClassField_2", "bos-metadata"),
                                    itemClassField.getName()),
                        entityMetadata);
                }
                // An ItemClassField has been fully handled at this point, so it never reaches the
                // FlexField check.
                continue;
            }
            if (entity instanceof FlexField) {
                FlexField flexField = (FlexField) entity;
                String refBaseFieldId = flexField.getRefBaseFieldId();
                Field<?> field = entityMetadata.getFieldById(refBaseFieldId);
                // Same rule as above: a blank or unresolved reference field id is a level-2 error.
                if (StringUtils.isBlank(refBaseFieldId) || field == null) {
                    addBuildError(2, "RefBaseFieldId",
                        String.format(ResManager.loadKDString("%s：关联的基础资料不能为空。", "FlexField_2", "bos-metadata"),
                            flexField.getName()),
                        entityMetadata);
                }
            }
        }
    }

    /**
     * 校验当前isv与元数据isv是否一致
     * 
     * @return 不为null,则校验不通过
     */
    protected Map<String, Object> checkIsv(Map<String, Object> content, AbstractMetadata metadata, String currentIsv) {

        // The check is skipped only when isDeveloper is present and true. The ISV comparison
        // ignores case, and currentIsv must not be null. A null return means the check passed.
        if ((!(content.get("isDeveloper") != null && (boolean)content.get("isDeveloper")))// isDeveloper为true时不校验isv
            && !currentIsv.equalsIgnoreCase(metadata.getIsv())) {

            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            List<ErrorInfo> errors = new ArrayList<>();
            ErrorInfo errInfo = new ErrorInfo();
            String message = "";
            // Print templates get a message asking to copy the metadata, and all other models get
            // one asking to extend it.
            if (metadata.getModelType().equals("PrintModel")) {
                message = String.format(ResManager.loadKDString("修改的打印模板不属于当前开发商%s，无法保存。请复制该元数据后再进行修改。",
                    "DesignerData_2", "bos-designer-plugin"), currentIsv);
            }
            else {
                message = String.format(ResManager.loadKDString("修改的元数据不属于当前开发商%s，无法保存。请扩展该元数据后再进行修改。",
                    "DesignerData_3", "bos-designer-plugin"), currentIsv);
            }
            errInfo.setError(message);
            errors.add(errInfo);
            result.put("errors", errors);
            return result;
        }
        return null;
    }

    protected MetadataWriter getMetadataWriter(String modelType) {
        return new MetadataWriter(modelType);
    }

    private void checkKFlowRule(FormMetadata formMetadata) {
        String masterId = formMetadata.getMasterId();
        // Metadata with a non-blank master id is left untouched, so only metadata without a master
        // id gets its rule references rewritten.
        if (StringUtils.isNotBlank(masterId)) {
            return;
        }
        FormAp formAp = formMetadata.getRootAp();
        if (formAp == null) {
            return;
        }
        String formId = formMetadata.getId();
        IFlowDesignService flowService = getKFlowService();
        List<FormRule> rules = formAp.getRules();
        for (FormRule rule : rules) {
            if (RuleType.KFlowRule.name().equals(rule.getRuleType())) {
                Map<String, Object> extProps = rule.getExtProps();
                // A KFlow rule whose ObjectId names a different form is rebound to this form and
                // given a new RefId. A rule already bound to this form keeps its RefId, and rules
                // with null extProps are skipped.
                if (extProps != null && !StringUtils.equals((String)extProps.get("ObjectId"), formId)) {// 表单ID不一致处理
                    extProps.put("ObjectId", formId);
                    extProps.put("RefId", flowService.genReferenceId());
                }
            }
        }
        //移动端formRule
        if (formAp instanceof BillFormAp && ((BillFormAp) formAp).getMobMeta() != null && ((BillFormAp) formAp).getMobMeta().getRootAp() != null) {
            List<FormRule> mobileFormRules = ((BillFormAp) formAp).getMobMeta().getRootAp().getRules();
            for (FormRule mFormRule : mobileFormRules) {
                if (RuleType.KFlowRule.name().equals(mFormRule.getRuleType())) {
                    Map<String, Object> extProps = mFormRule.getExtProps();
                    if (extProps != null && !StringUtils.equals((String)extProps.get("ObjectId"), formId)) {
                        extProps.put("ObjectId", formId);
                        extProps.put("RefId", flowService.genReferenceId());
                    }

                }
            }
        }
    }

    private void checkKFlowOp(EntityMetadata entityMetadata) {
        String masterId = entityMetadata.getMasterId();
        if (StringUtils.isNotBlank(masterId)) {
            return;
        }
        if (entityMetadata.getRootEntity() == null
            || CollectionUtils.isEmpty(entityMetadata.getRootEntity().getOperations())) {
            return;
        }
        List<Operation> ops = entityMetadata.getRootEntity().getOperations();
        Map<Long, Object> refParaMap = new HashMap<Long, Object>(16);
        for (Operation op : ops) {
            // Only kflow operations with a KFlowOpParameter take part. The refId must be a numeric
            // string, or Long.parseLong throws. If two operations share a refId, the later one
            // replaces the earlier in the map, so only that parameter can receive a new id.
            if ("kflow".equalsIgnoreCase(op.getOperationType()) && op.getParameter() instanceof KFlowOpParameter) {
                KFlowOpParameter parameter = (KFlowOpParameter)op.getParameter();
                Map<String, Object> opParam = parameter.createEntityOperateParameter(entityMetadata);
                if (opParam.get("refId") instanceof String) {
                    String refId = (String)opParam.get("refId");
                    refParaMap.put(Long.parseLong(refId), parameter);
                }
            }
        }
        List<Long> refList = new ArrayList<>(refParaMap.keySet());
        // Returns null when no refIds were collected, which skips the lookup.
        DynamicObjectCollection col = queryByRefId(refList);
        if (col != null) {
            // 引用的资源与当前实体不一致时，重新生成引用Id
            String entityId = entityMetadata.getId();
            IFlowDesignService service = getKFlowService();
            for (DynamicObject obj : col) {
                if (obj != null) {
                    DynamicObject resource = obj.getDynamicObject("resourceid");
                    // A reference whose resource belongs to another entity gets a newly generated
                    // refId. The parameter object is changed in place inside the operation.
                    if (resource != null && !StringUtils.equals(entityId, resource.getString("id"))) {
                        KFlowOpParameter parameter = (KFlowOpParameter)refParaMap.get(obj.getLong("id"));
                        parameter.setRefId(service.genReferenceId());
                    }
                }
            }
        }
    }

    private DynamicObjectCollection queryByRefId(List<Long> refList) {
        if (CollectionUtils.isEmpty(refList)) {
            return null;
        }
        ORM orm = ORM.create();
        // All collected ids go into one IN filter, so a single query covers every operation.
        QFilter[] filters = {new QFilter("id", "in", refList.toArray(new Object[refList.size()]))};
        return orm.query("kf_reference", filters);
    }

    /**
     * 执行外部插件进行校验
     * 
     * @return 返回错误信息
     */
    private Map<String, Object> extPluginCheck(AbstractMetadata metadata, AbstractMetadata oldMetadata, String modelType,
        List<String> warnInfo) {

        PluginProxy<IDesignerDataExtPlugin> extPluginProxy = new PluginProxyImpl().create(null, IDesignerDataExtPlugin.class);
        // Both metadata objects are cast to FormMetadata, so any other metadata type throws
        // ClassCastException here.
        DesignerDataCheckEvent event = new DesignerDataCheckEvent((FormMetadata)metadata, (FormMetadata)oldMetadata, modelType);
        extPluginProxy.callReplace(plugin -> _lambda$extPluginCheck$4(event, (IDesignerDataExtPlugin) plugin));

        // Any level-2 build error blocks the save, including errors added by earlier checks as
        // well as by the plugins.
        List<ErrorInfo> errorInfoList = metadata.getBuildErrors().stream()
            .filter(error -> error.getLevel() == 2).collect(Collectors.toList());
        // 存在错误时返回错误信息
        if (!errorInfoList.isEmpty()) {
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("errors", errorInfoList);
            return result;
        }

        // Once this is reached, no level-2 errors remain, so every remaining build error is passed
        // on as a warning.
        metadata.getBuildErrors().stream().forEach(e->warnInfo.add(e.getError()));
        return null;
    }

    /**
     * 检查主键类型是否变更,变更了提示
     * 
     * @param entityMetadata 新单据元数据
     * @param oldEntityMetadata 老单据元数据
     * @param modelType modelType
     */
    private void checkPkTypeChange(EntityMetadata entityMetadata, EntityMetadata oldEntityMetadata, String modelType) {
        // Only bill and base form models that have previous metadata are compared. The result is
        // level 1, a warning that does not block saving.
        if (oldEntityMetadata != null && ("BillFormModel".equals(modelType) || "BaseFormModel".equals(modelType))) {
            int pkType = entityMetadata.getRootEntity().getPkType();
            int oldPkType = oldEntityMetadata.getRootEntity().getPkType();
            if (pkType != oldPkType) {
                addBuildError(1, "PkType",
                    ResManager.loadKDString("主键类型已发生变化，请确认是否和数据表一致。", "DesignerData_96", "bos-designer-plugin"),
                    entityMetadata);
            }
        }
    }

    /**
     * 检查分录分页条数：默认分页条数必须小于等于最大分页条数
     */
    private void checkEntryPageRow(FormMetadata formMetadata) {
        List<ControlAp<?>> controlAps = formMetadata.getItems();
        for (ControlAp<?> ap : controlAps) {
            if (ap instanceof EntryAp) {
                EntryAp entryAp = (EntryAp)ap;
                boolean isSplitPage = entryAp.isSplitPage();
                int pageRow = entryAp.getPageRow();
                String maxPageRow = entryAp.getMaxPageRow();
                if (!isSplitPage || StringUtils.isBlank(maxPageRow)) {
                    continue;
                }
                int maxPageRowInt = Integer.parseInt(maxPageRow);
                // A pageRow of 0 is checked as 5000 against the maximum. For example, pageRow 0
                // with maximum "3000" fails because 5000 > 3000, and pageRow 100 with maximum "50"
                // fails. A non-numeric maximum makes Integer.parseInt throw NumberFormatException.
                if ((pageRow == 0 && 5000 > maxPageRowInt) || (pageRow != 0 && pageRow > maxPageRowInt)) {
                    String msg = String.format(
                        ResManager.loadKDString("%1$s的默认分页条数值，必须小于等于最大分页条数。", "DesignerData_131", "bos-designer-plugin"),
                        entryAp.getName());
                    addBuildError(2, "MaxPageRow", msg, formMetadata.getEntityMetadata());
                }
            }
        }
    }

    /**
     * 当启用单据类型后，检查默认布局是否存在值 若存在，直接提示用户
     */
    private void checkBillType(EntityMetadata entityMetadata) {
        if (entityMetadata.getRootEntity() instanceof BillEntity) {
            BillEntity billEntity = (BillEntity)entityMetadata.getRootEntity();
            if (billEntity.getBusinessControl().isBillType()) {
                String defaultPageSetting = billEntity.getDefaultPageSetting();
                if(StringUtils.isNotBlank(defaultPageSetting)){
                    Map<String,String> map = SerializationUtils.fromJsonString(defaultPageSetting,Map.class);
                    // A default layout setting is an error only if at least one of its values is
                    // non-blank, so a map like {"k":""} passes.
                    if (map.values().stream().anyMatch(StringUtils::isNotBlank)) {
                        String msg = ResManager.loadKDString("不能同时设置单据类型（业务控制）和默认布局（实体属性）",
                                "DesignerData_95", "bos-designer-plugin");
                        addBuildError(2, "DefaultPageSetting", msg, entityMetadata);
                    }
                }
            }
        }
    }

    /**
     * 当设置版本号控制字段后，提示勾选即时触发值
     */
    private void checkNameVersionControl(EntityMetadata entityMetadata, FormMetadata formMetadata) {
        if (entityMetadata.getRootEntity() instanceof BillEntity) {
            BillEntity billEntity = (BillEntity)entityMetadata.getRootEntity();
            String versionControlId = (String)billEntity.getCustomProperties().get("VersionControl");
            if (versionControlId != null) {
                for (ControlAp<?> item : formMetadata.getItems()) {
                    if (item instanceof FieldAp) {
                        FieldAp fieldAp = (FieldAp)item;
                        // Stops after the first matching field, so at most one warning is added.
                        if (fieldAp.getFieldId().equals(versionControlId) && !fieldAp.isFireUpdEvt()) {
                            String msg = String.format(
                                ResManager.loadKDString("名称历史控制字段配置日期字段后，建议开启【%s】的【即时触发值更新】属性。", "DesignerData_97", "bos-designer-plugin"),
                                    fieldAp.getName());
                            addBuildError(1, "FireUpdEvt", msg, entityMetadata);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * 超链接地址校验。
     */
    private boolean checkUrl(FormMetadata metadata) {
        for (ControlAp<?> item : metadata.getItems()) {
            if (item instanceof HyperlinkAp) {
                String url = ((HyperlinkAp)item).getLinkUrl();
                // Stops at the first invalid link and returns false, so only one link error is
                // reported per save.
                if (!UrlUtil.checkUrl(url)) {
                    ErrorInfo info = new ErrorInfo();
                    info.setItemId(metadata.getId());
                    info.setPropertyName(item.getKey());
                    info.setType("formmeta");
                    info.setLevel(2);
                    String name =
                        item.getName() == null ? item.getKey() : item.getName().getLocaleValue();
                    info.setError(String.format(ResManager.loadKDString("超链接:%s 的链接地址格式不合法，请重新输入。",
                        "DesignerData_78", "bos-designer-plugin"), name));
                    metadata.addError(info);
                    return false;
                }
            }
        }
        return true;
    }

    private boolean checkHtml(FormMetadata metadata) {
        // By default an offending HTML control is a level-1 warning: every such control is
        // reported and the method still returns true. When the system parameter htmlxsscheck is
        // true, the level becomes 2 and the check stops at the first offending control with false.
        int level = 1;
        Map<String, Object> sysParam = getSystemParam();
        String htmlxsswltag = null;
        if (sysParam != null) {
            Boolean htmlxsscheck = (Boolean)sysParam.get("htmlxsscheck");
            if (htmlxsscheck != null && htmlxsscheck) {
                level = 2;
            }
            htmlxsswltag = (String)sysParam.get("htmlxsswhitelist");
        }

        for (ControlAp<?> item : metadata.getItems()) {
            if (item instanceof HtmlAp) {
                String htmlContent = ((HtmlAp)item).getHtmlContent();
                if (StringUtils.isNotEmpty(htmlContent)) {
                    boolean checkForHtmlXSS = checkForHtmlXSS(htmlContent, htmlxsswltag);

                    if (!checkForHtmlXSS) {
                        ErrorInfo info = new ErrorInfo();
                        info.setItemId(metadata.getId());
                        info.setPropertyName(item.getKey());
                        info.setType("formmeta");
                        info.setLevel(level);
                        String name =
                            item.getName() == null ? item.getKey() : item.getName().getLocaleValue();
                        info.setError(String.format(ResManager.loadKDString("HTML控件:%s 内容存在白名单外的元素，存在XSS注入风险。",
                            "DesignerData_134", "bos-designer-plugin"), name));
                        metadata.addError(info);
                        if (2 == level) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    private static boolean checkForHtmlXSS(String html, String customTags) {
        try {
            // The relaxed safelist is widened with iframe attributes, the style and hr tags, and
            // class and style on every tag.
            Safelist safelist = Safelist.relaxed();
            safelist.addAttributes("iframe",
                new String[] {"width", "height", "name", "style", "id"});
            safelist.addTags("style", "hr");
            safelist.addAttributes(":all", new String[] {"class", "style"});
            if (StringUtils.isNotEmpty(customTags)) {
                // Extra tags come from a comma-separated parameter such as "video,audio". The
                // parts are not trimmed.
                safelist.addTags(customTags.split(","));
            }

            // Only the parsed body's HTML is validated, not the raw input.
            Document parse = Jsoup.parse(html);
            String body = parse.body().html();
            boolean ret = Jsoup.isValid(body, safelist);
            if (!ret && log.isDebugEnabled()) {
                log.debug("html:{},body:{},result", html, body, Jsoup.clean(body, safelist));
            }
            return ret;
        }
        catch (Exception e) {
            log.warn(e);
            return true;
        }
    }

    /**
     * 校验页面名称不能为空。
     */
    private void checkFormName(FormMetadata metadata) {
        LocaleString name = metadata.getName();
        // A missing name and a name whose locale value is blank are treated alike.
        if (null == name || StringUtils.isBlank(name.getLocaleValue())) {
            addBuildError(2, "Name",
                    ResManager.loadKDString("页面名称不能为空。", "DesignerData_106", "bos-designer-plugin"),
                metadata.getEntityMetadata());
        }
    }
}
