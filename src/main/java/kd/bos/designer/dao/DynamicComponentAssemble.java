/*
 * Seeds a brand-new form with its standard fields: a bill model with no parent id gets the bill
 * number and bill status fields, and a base data model with no parent id gets number and name
 * fields, which also become the root entity's number and name fields. Both entry points pass each
 * field through addField. It adds an entity field under the root entity and a matching field
 * control under the form's root control, and links the two by the field's new id. Any other model
 * type, or any non-blank parent id, leaves both metadata objects unchanged.
 */
package kd.bos.designer.dao;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 新建单据、基础资料时装配的标准组件：字段及其控件
 */
public class DynamicComponentAssemble {

    /**
     * 新单据（无父模板）加单据编号、单据状态字段
     */
    public static void genNewBillTemplate(FormMetadata formMeta, EntityMetadata entityMeta, String modelType, String parentId) {
        // For example, BaseFormModel returns here, and so does BillFormModel with a parent id of
        // "x"; only BillFormModel with a blank parent id goes on.
        if (!"BillFormModel".equals(modelType) || StringUtils.isNotBlank(parentId)) {
            return;
        }
        addField(formMeta, entityMeta, new TextField(), "billno", "单据编号", "fbillno");
        addField(formMeta, entityMeta, new ComboField(), "billstatus", "单据状态", "fbillstatus");
    }

    /**
     * 新基础资料（无父模板）加编码、名称字段，并设为基础资料的编码、名称字段
     */
    public static void genNewBaseTemplate(FormMetadata formMeta, EntityMetadata entityMeta, String modelType, String parentId) {
        if (!"BaseFormModel".equals(modelType) || StringUtils.isNotBlank(parentId)) {
            return;
        }
        String numberId = addField(formMeta, entityMeta, new TextField(), "number", "编码", "fnumber");
        String nameId = addField(formMeta, entityMeta, new TextField(), "name", "名称", "fname");
        // The cast needs the root entity to be a BaseEntity; otherwise it throws
        // ClassCastException.
        BaseEntity root = (BaseEntity) entityMeta.getRootEntity();
        // Storing the ids returned by addField makes NumberFieldId and NameFieldId point at the
        // two fields just added.
        root.setProperty("NumberFieldId", numberId);
        root.setProperty("NameFieldId", nameId);
    }

    /**
     * Needs both metadata objects to already hold a root entity and a root control, because their
     * ids become the parents; names are set in zh_CN only, and the field's id is returned.
     */
    private static String addField(FormMetadata formMeta, EntityMetadata entityMeta, Field<?> field, String key,
            String name, String fieldName) {
        String id = DBServiceHelper.genStringId();
        field.setId(id);
        field.setKey(key);
        field.setName(new LocaleString("zh_CN", name));
        field.setParentId(entityMeta.getRootEntity().getId());
        field.setProperty("FieldName", fieldName);
        entityMeta.getItems().add(field);
        FieldAp ap = new FieldAp();
        // The control gets its own new id and refers to the field only through FieldId.
        ap.setId(DBServiceHelper.genStringId());
        ap.setKey(key);
        ap.setName(new LocaleString("zh_CN", name));
        ap.setParentId(formMeta.getRootAp().getId());
        ap.setProperty("FieldId", id);
        formMeta.getItems().add(ap);
        return id;
    }
}
