/*
 * Drives a designer dialog that edits one business-collaboration setting for a field: a
 * collaboration type, a relation direction and a partner organization field. afterCreateNewData
 * loads the last item of the passed "value" list into paired model properties. In each pair,
 * relationtype and orgfield hold the raw JSON, while relationtype2 and orgfield2 hold the text
 * shown to the user. Clicking those display fields opens modal pickers, whose results come back
 * through closedCallBack under the action ids selectRelationType and selectOrgField. The OK button
 * validates the input, builds at most one OrgRelationItem plus an alias text, returns them to the
 * parent form and closes; Cancel closes without returning data.
 */
package kd.bos.designer.property.org;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.designer.property.alias.OrgRelationPropertyConverter;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.servicehelper.org.OrgServiceHelper;

/**
 * 单据设计时-业务字段属性-业务协作-配置插件。
 */
public class OrgRelationConfigPlugin extends AbstractFormPlugin implements ClickListener {

    public static final String entryStatusControlKey = "entrystatuscontrol";
    private static final String RELATIONDIRECTION = "relationdirection";
    /**
     * Model key of the org field display text in the form "Name(Number)"; the raw JSON of the same
     * choice is kept under ORG_FIELD1.
     */
    private static final String ORGFIELD = "orgfield2";
    /**
     * Model key of the collaboration type name shown to the user; the raw JSON of the type is kept
     * under RELATION_TYPE.
     */
    private static final String RELATION_TYPE_2 = "relationtype2";
    private static final String VALUE = "value";
    private static final String RELATION_TYPE = "relationtype";
    private static final String ORG_FIELD1 = "orgfield";
    private static final String NUMBER = "Number";
    private static final String DIRECT = "Direct";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    /**
     * Custom parameter holding the Id of the field being edited, used to exclude it from the
     * candidate list and to find it in the context list.
     */
    private static final String ITEM_ID = "itemId";


    @Override
    public void initialize() {
        // The two display fields are registered so that a click opens a picker; the two buttons
        // route to close and cancel.
        this.addClickListeners(RELATION_TYPE_2, ORGFIELD, "btnok", "btncancel");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // 编辑委托方向
        if (e.getProperty().getName().equals(RELATIONDIRECTION)) {
            // The direction decides which side the org field stands for, so its caption is
            // refreshed on every direction change.
            String org = (String) this.getModel().getValue(RELATIONDIRECTION);
            updateOrgFieldCaption(org);
        }
    }


    /**
     * Skips the base implementation, so every initial value comes from afterCreateNewData.
     */
    public void createNewData(BizDataEventArgs e) {
        // 不创建默认数据
        return;
    }


    public void afterCreateNewData(EventObject e) {
        // "value" is expected to be JSON text of a list of relation items; when it is null or an
        // empty list, the form stays blank.
        Object value = this.getView().getFormShowParameter().getCustomParam(VALUE);
        List<Map<String, Object>> orgRelationList = null;
        if (value != null) {
            orgRelationList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(value.toString(), List.class);
        }
        if (orgRelationList != null && orgRelationList.size() > 0) {
            // Only the last item is loaded, which fits close, since close returns at most one
            // item.
            Map<String, Object> item = orgRelationList.get(orgRelationList.size() - 1);
            if (item.get("Type") != null) {
                this.getModel().setValue(RELATION_TYPE, SerializationUtils.toJsonString(item.get("Type")));

                Map<String, Object> typeInfo = (Map<String, Object>) item.get("Type");
                String typeNumber = (String) typeInfo.get(NUMBER);
                // The name is looked up again by type number. If typeNumber is null, the lookup
                // gives "" and the stored Type.Name is shown; an unknown number is shown as the
                // number itself.
                Object realTypeName = getRelationItemTypeName(typeNumber);
                if (StringUtils.isBlank(realTypeName)) {
                    realTypeName = ((Map<String, Object>) item.get("Type")).get("Name");
                }
                this.getModel().setValue(RELATION_TYPE_2, realTypeName);
            }
            if (item.get("Org") != null) {
                this.getModel().setValue(ORG_FIELD1, SerializationUtils.toJsonString(item.get("Org")));
                String fieldKey = (String) ((Map<String, Object>) item.get("Org")).get("Number");
                String originName = (String) ((Map<String, Object>) item.get("Org")).get("Name");
                // The Org's Number is matched against the candidates' "Key". Example: a found name
                // "Sales" with number "org1" displays as "Sales(org1)"; if nothing matches, the
                // stored Org.Name is used instead.
                String realName = getOrgFieldName(fieldKey);
                if (StringUtils.isBlank(realName)) {
                    realName = originName;
                }
                String orgfield2 = realName + "(" + fieldKey + ")";
                this.getModel().setValue(ORGFIELD, orgfield2);
            }
            if (item.get(DIRECT) != null) {
                // Index is both the direction combo value and the input that picks the org field
                // caption.
                String index = (String) ((Map<String, Object>) item.get(DIRECT)).get("Index");
                this.getModel().setValue(RELATIONDIRECTION, index);
                updateOrgFieldCaption(index);
            }
        }
    }


    public void click(EventObject evt) {
        Object src = evt.getSource();
        // Buttons are told apart from other controls by type; keys are lowercased with
        // Locale.ENGLISH so the match does not depend on the default locale.
        if (src instanceof Button) {
            Button btn = (Button) src;
            switch (btn.getKey().toLowerCase(Locale.ENGLISH)) {
                case "btnok":// 确定
                    close();
                    break;
                case "btncancel":// 取消
                    cancel();
                    break;
            }
        } else {
            // Any source that is not a button is treated as a Control; only the two display fields
            // open pickers, and other keys are ignored.
            Control ctrl = (Control) src;
            switch (ctrl.getKey().toLowerCase(Locale.ENGLISH)) {
                case RELATION_TYPE_2:
                    openSelectTypeForm();
                    break;
                case ORGFIELD:
                    openSelectFieldForm();
                    break;
                default:
                    break;
            }
        }
    }

    private void openSelectTypeForm() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("ide_org_relation_type");
        fsp.setCaption(ResManager.loadKDString("请选择业务协作类型。", "OrgRelationConfigPlugin_0", BOS_DESIGNER_PLUGIN));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // This action id ties the picker's result to the selectRelationType branch of
        // closedCallBack.
        fsp.setCloseCallBack((new CloseCallBack(this, "selectRelationType")));
        getView().showForm(fsp);
    }

    private void openSelectFieldForm() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("ide_field_single_select");
        fsp.setCaption(ResManager.loadKDString("选择组织字段", "OrgRelationConfigPlugin_1", BOS_DESIGNER_PLUGIN));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack((new CloseCallBack(this, "selectOrgField")));
        // The picker receives only the other org fields of the entity, so a field cannot be chosen
        // as its own partner.
        fsp.setCustomParam(VALUE, getSelectFormValue());
        getView().showForm(fsp);
    }

    /**
     * 选择页面值
     *
     * @return 可选的组织字段（不含当前字段）
     */
    private List<Map<String, Object>> getSelectFormValue() {

        // The first element of "context" is the list of field maps of the entity being designed;
        // close reads the same list.
        List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>) this.getView().getFormShowParameter().getCustomParam("context");
        List<Map<String, Object>> lstFields = context.get(0);
        List<Map<String, Object>> lstOrgFields = new ArrayList<>();
        String itemId = (String) this.getView().getFormShowParameter().getCustomParam(ITEM_ID);
        for (Map<String, Object> field : lstFields) {
            // Keeps fields whose _Type_ is OrgField and drops the one whose Id equals itemId.
            if (!field.get("_Type_").equals("OrgField")) {
                continue;
            }
            if (!field.get("Id").equals(itemId)) {
                lstOrgFields.add(field);
            }
        }
        return lstOrgFields;
    }

    /**
     * obtain the name of the field.
     *
     * @param fieldKey field key
     * @return field name
     */
    private String getOrgFieldName(String fieldKey) {
        // Gives "" both when there are no candidates and when no Key matches, so the caller falls
        // back to the stored name.
        List<Map<String, Object>> orgList = getSelectFormValue();
        if (orgList.isEmpty()) {
            return "";
        }

        for (Map<String, Object> org : orgList) {
            if (StringUtils.equals(fieldKey, String.valueOf(org.get("Key")))) {
                return org.getOrDefault("Name", "").toString();
            }
        }
        return "";
    }

    /**
     * 获取协作类型对应的名称
     *
     * @param typeNumber 协作类型编码
     * @return 协作类型名称
     */
    private String getRelationItemTypeName(String typeNumber) {
        // Null gives "". A matching number gives its name, or "" if the entry has no name. No
        // match gives the number back; for example, an absent number "X" returns "X".
        if (typeNumber == null) {
            return "";
        }
        List<Map<String, String>> allType = OrgServiceHelper.getAllOrgRelationType();
        for (Map<String, String> it : allType) {
            if (StringUtils.equals(typeNumber, it.getOrDefault("number", ""))) {
                return it.getOrDefault("name", "");
            }
        }
        return typeNumber;
    }

    private void cancel() {
        getView().close();
    }

    /**
     * 关闭窗口前的校验<br/>
     * 控制校验以下几点：<br/>
     * 1、协作类型不能为空<br/>
     * 2、协作关系方向不能为空<br/>
     * 3、协作关系中组织字段不能没有<br/>
     */
    private boolean checkInput() {
        // Validation only applies when at least one of the three display values is filled; all
        // blank means the relation is being cleared, and the input passes. Checks run in the order
        // type, direction, org field, and only the first missing value is reported.
        boolean ret = true;
        Object relationtype2 = this.getModel().getValue(RELATION_TYPE_2);
        Object orgfield2 = this.getModel().getValue(ORGFIELD);
        Object relationdirection = this.getModel().getValue(RELATIONDIRECTION);

        // 如果有填写的内容才要做校验。
        if (!StringUtils.isBlank(relationtype2) || !StringUtils.isBlank(orgfield2)
                || !StringUtils.isBlank(relationdirection)) {
            if (StringUtils.isBlank(relationtype2)) {
                ret = false;
                getView().showErrorNotification(
                        ResManager.loadKDString("请选择业务协作类型。", "OrgRelationConfigPlugin_2", BOS_DESIGNER_PLUGIN));
            } else if (StringUtils.isBlank(relationdirection)) {
                ret = false;
                getView().showErrorNotification(
                        ResManager.loadKDString("请选择业务协作关系方向。", "OrgRelationConfigPlugin_3", BOS_DESIGNER_PLUGIN));
            } else if (StringUtils.isBlank(orgfield2)) {
                ret = false;
                String directIndex = (String) this.getModel().getValue("relationdirection");
                // The message wording follows the direction in the same way as the org field
                // caption.
                showOrgNofication(directIndex);
            }
        }
        return ret;
    }

    private void close() {
        // 校验输入
        if (!checkInput()) {
            return;
        }

        Object relationtype2 = this.getModel().getValue(RELATION_TYPE_2);
        Object orgfield2 = this.getModel().getValue(ORGFIELD);
        Object relationdirection = this.getModel().getValue(RELATIONDIRECTION);

        // 三项都已填写时，才校验组织之间的委托关系
        if (StringUtils.isNotBlank(relationtype2) && StringUtils.isNotBlank(orgfield2)
                && StringUtils.isNotBlank(relationdirection)) {

            this.getView().getFormShowParameter().getParentFormId();
            // 当前编辑控件的 Id
            String currentFieldId = (String) this.getView().getFormShowParameter().getCustomParam(ITEM_ID);

            // 页面所有控件
            List<List<Map<String, Object>>> temp = (List<List<Map<String, Object>>>) this.getView().getFormShowParameter().getCustomParam("context");

            // 获取实体元数据，用于确定主业务组织
            PropertyEditHelper helper = new PropertyEditHelper();
            List<Map<String, Object>> entityitems = helper.getEntityMeta(getView());
            EntityMetadata entityMeta = EntityMetadataUtil.getEntityMetadata(entityitems);

            String mainOrgKey = "";
            // The main org id is resolved to an OrgField in the entity metadata, and its Key is
            // compared case-insensitively with the edited field's Key.
            String mainOrgId = entityMeta.getRootEntity().getMainOrg();
            if (StringUtils.isNotBlank(mainOrgId)) {
                OrgField mainOrg = (OrgField) entityMeta.getItemById(entityMeta.getRootEntity().getMainOrg());
                if (mainOrg != null) {
                    mainOrgKey = mainOrg.getKey();
                }
            }

            // 此处只要第一个
            List<Map<String, Object>> lstMapControl = temp.get(0);
            // Indexes the fields by Id so that both the edited field and the chosen org field can
            // be found.
            Map<String, Map<String, Object>> mapCtls = new HashMap<>(16);

            for (Map<String, Object> mapControl : lstMapControl) {
                mapCtls.put((String) mapControl.get("Id"), mapControl);
            }

            Map<String, Object> currentCtl = mapCtls.get(currentFieldId);
            String currentFieldKey = (String) currentCtl.get("Key");
            String currentFieldName = (String) currentCtl.get("Name");

            if (StringUtils.isNotBlank(mainOrgKey) && StringUtils.isNotBlank(currentFieldKey)
                    && mainOrgKey.equalsIgnoreCase(currentFieldKey)) {
                // 此实体的主业务组织，不允许配置委托组织
                getView().showErrorNotification(
                        ResManager.loadKDString("主业务组织不允许配置委托关系。", "OrgRelationConfigPlugin_4", BOS_DESIGNER_PLUGIN));
                return;
            }

            // 以下是查找这次的要委托的组织实体了
            Map<String, Object> mapOrgDes = (Map<String, Object>) SerializationUtils
                    .fromJsonString((String) this.getModel().getValue("orgfield"), Map.class);
            String orgDes = (String) mapOrgDes.get(NUMBER);
            String orgDesName = (String) mapOrgDes.get("Name");
            String orgDesId = (String) mapOrgDes.get("Id");

            // Only the first OrgRelation entry of the chosen field is inspected. Example: when
            // editing field A and choosing B, if B's first relation already names A, an error is
            // shown and the dialog stays open.
            Map<String, Object> orgDesCtl = mapCtls.get(orgDesId);
            List<JSONObject> lstROP = (List<JSONObject>) orgDesCtl.get("OrgRelation");
            if (lstROP != null && lstROP.size() > 0) {
                Object org = lstROP.get(0).get("Org");
                String orgD = ((JSONObject) org).getString(NUMBER);

                // 两个组织字段不可以互相进行配置。
                if (StringUtils.isNotBlank(orgD) && StringUtils.isNotBlank(currentFieldKey)
                        && currentFieldKey.equalsIgnoreCase(orgD)) {

                    // {0}({1})中已配{2}({3})的委托关系(禁止组织相互配置委托关系),
                    getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s(%2$s)中已配%3$s(%4$s)的委托关系,"
                                    + "禁止组织相互配置委托关系", "OrgRelationConfigPlugin_11",
                            BOS_DESIGNER_PLUGIN), orgDesName,
                            orgDes, currentFieldName, currentFieldKey));
                    return;
                }
            }

        }

        List<Map<String, Object>> OrgRelationList = null;
        Map<String, Object> OrgRelation = new HashMap<>();

        // 清除控件显示与实际值不一致的情况
        if (StringUtils.isBlank(relationtype2)) {
            this.getModel().setValue(RELATION_TYPE, null);
        }
        if (StringUtils.isBlank(orgfield2)) {
            this.getModel().setValue(ORG_FIELD1, null);
        }

        Object relationtype = this.getModel().getValue(RELATION_TYPE);
        Object orgfield = this.getModel().getValue(ORG_FIELD1);
        // The item is always tagged OrgRelationItem; Type and Org are parsed back from the stored
        // JSON into maps, and only when they are non-blank.
        OrgRelation.put("_Type_", "OrgRelationItem");
        if (StringUtils.isNotBlank(relationtype)) {
            OrgRelation.put("Type",
                    SerializationUtils.fromJsonString((String) this.getModel().getValue(RELATION_TYPE), Map.class));
        }
        if (StringUtils.isNotBlank(orgfield)) {
            OrgRelation.put("Org",
                    SerializationUtils.fromJsonString((String) this.getModel().getValue(ORG_FIELD1), Map.class));
        }
        if (StringUtils.isNotBlank(relationdirection)) {
            Map<String, Object> OrgRelationDirect = new HashMap<>();
            Object oord = this.getModel().getValue(RELATIONDIRECTION);
            if (StringUtils.isNotBlank(oord)) {
                // Direct carries Index, the combo value, and Display, the text the combo property
                // gives for that value.
                OrgRelationDirect.put("Index", oord);

                ComboProp ord = (ComboProp) this.getModel().getDataEntityType().getProperty(RELATIONDIRECTION);
                String ordDisplay = ord.getItemByName((String) oord);
                OrgRelationDirect.put("Display", ordDisplay);
                OrgRelation.put(DIRECT, OrgRelationDirect);
            }

        }
        // A one-item list is built only when something is filled; otherwise value is returned as
        // null.
        if (!StringUtils.isBlank(relationtype) || !StringUtils.isBlank(orgfield)
                || !StringUtils.isBlank(relationdirection)) {
            OrgRelationList = new ArrayList<>();
            OrgRelationList.add(OrgRelation);
        }
        Map<String, Object> para = new HashMap<>();
        // itemId, metaType and propertyName are copied unchanged from the form's custom params and
        // returned alongside value.
        para.put(ITEM_ID, getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
        para.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
        para.put("propertyName", getView().getFormShowParameter().getCustomParams().get("propertyName"));
        para.put(VALUE, OrgRelationList);

        // 生成属性的别名显示
        List<Map<String, Object>> aliasConvertData = new ArrayList<>();

        // The alias is made from the last, and only, item, using the same context as this form;
        // when nothing is configured, an empty list is converted.
        if (OrgRelationList != null && OrgRelationList.size() > 0) {
            aliasConvertData.add(OrgRelationList.get(OrgRelationList.size()-1));
        }

        OrgRelationPropertyConverter converter = new OrgRelationPropertyConverter();
        converter.setContext(getView().getFormShowParameter().getCustomParam("context"));
        para.put("alias", converter.convert(aliasConvertData));
        List<Map<String, Object>> paras = new ArrayList<>();
        paras.add(para);
        // The result map is wrapped in a one-element list before it is returned, and then the
        // dialog closes.
        getView().returnDataToParent(paras);
        getView().close();
    }


    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // Action ids match those set in openSelectFieldForm and openSelectTypeForm, ignoring case.
        if ("selectOrgField".equalsIgnoreCase(actionId)) {
            Object rd = evt.getReturnData();
            if (rd != null) {
                // An Integer return value clears the raw JSON and the display text. A null return
                // value leaves both unchanged.
                if (evt.getReturnData() instanceof Integer) {
                    this.getModel().setValue(ORG_FIELD1, null);
                    this.getModel().setValue(ORGFIELD, null);
                } else {
                    this.getModel().setValue(ORG_FIELD1, SerializationUtils.toJsonString(rd));

                    // Example: a pick with Name "Sales org" and Number "org1" is displayed as
                    // "Sales org(org1)", while the full map is stored as JSON.
                    String orgfield2 = (String) ((Map<String, Object>) rd).get("Name") + "("
                            + ((Map<String, Object>) rd).get(NUMBER) + ")";
                    this.getModel().setValue(ORGFIELD, orgfield2);
                }
            }
        } else if ("selectRelationType".equalsIgnoreCase(actionId)) {
            Object rd = evt.getReturnData();
            if (rd != null) {
                // Uses the same Integer and null handling as the org field branch.
                if (evt.getReturnData() instanceof Integer) {
                    this.getModel().setValue(RELATION_TYPE, null);
                    this.getModel().setValue(RELATION_TYPE_2, null);
                } else {
                    this.getModel().setValue(RELATION_TYPE, SerializationUtils.toJsonString(rd));

                    // Only the Name goes to the display field; the full map stays as JSON under
                    // RELATION_TYPE.
                    this.getModel().setValue(RELATION_TYPE_2, ((Map<String, Object>) rd).get("Name"));
                }
            }
        }
    }

    private void updateOrgFieldCaption(String directIndex) {
        TextEdit orgCaption = this.getView().getControl(ORGFIELD);
        // A blank value or "toorg" gives the delegating-party caption, and "fromorg" gives the
        // entrusted-party caption; any other value leaves the caption as it is.
        if (StringUtils.isBlank(directIndex) || directIndex.equalsIgnoreCase("toorg")) {
            orgCaption.setCaption(new LocaleString(
                    ResManager.loadKDString("委托方组织字段", "OrgRelationConfigPlugin_7", BOS_DESIGNER_PLUGIN)));
        } else {
            if (directIndex.equalsIgnoreCase("fromorg")) {
                orgCaption.setCaption(new LocaleString(
                        ResManager.loadKDString("受托方组织字段", "OrgRelationConfigPlugin_8", BOS_DESIGNER_PLUGIN)));
            }
        }
    }

    private void showOrgNofication(String directIndex) {
        // Uses the same direction mapping as updateOrgFieldCaption; with any other value, no
        // message is shown, though checkInput still returns false.
        if (StringUtils.isBlank(directIndex) || directIndex.equalsIgnoreCase("toorg")) {
            getView().showErrorNotification(
                    ResManager.loadKDString("请选择委托方组织字段。", "OrgRelationConfigPlugin_9", BOS_DESIGNER_PLUGIN));
        } else {
            if (directIndex.equalsIgnoreCase("fromorg")) {
                getView().showErrorNotification(
                        ResManager.loadKDString("请选择受托方组织字段。", "OrgRelationConfigPlugin_10", BOS_DESIGNER_PLUGIN));
            }
        }
    }
}
