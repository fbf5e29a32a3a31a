/*
 * Builds blank form and entity metadata for a model type. The class of the root control and of the
 * root entity is looked up by model type in two static tables, with FormAp and MainEntity as
 * fallbacks, and is created by reflection. Each instance draws one id when it is constructed. That
 * id is used for the form, its root control, its entity id, the entity metadata and the root
 * entity, so everything one instance builds refers to the same id. QueryListModel forms also get a
 * toolbar control. Metadata elements are serialized through MetadataSerializer and other values
 * through DcJsonSerializer.
 */
package kd.bos.designer.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.MobileBillFormAp;
import kd.bos.metadata.form.MobileFormAp;
import kd.bos.metadata.form.control.ToolbarAp;
import kd.bos.metadata.list.MobileListAp;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 按模型类型生成的空白表单模板：根控件与根实体随模型类型而定，查询列表另带空工具栏（_toolbar_），表单与实体共用一个新id
 */
public class FormTemplate implements IFormTemplate {

    /**
     * Model types missing from a table get the base class: QueryListModel has no entry here and
     * gets a plain FormAp, and MobileFormModel has no entity entry and gets a MainEntity.
     */
    private static final Map<String, Class<? extends FormAp>> ROOT_APS = new HashMap<>();
    private static final Map<String, Class<? extends MainEntity>> ROOT_ENTITIES = new HashMap<>();

    static {
        ROOT_APS.put("BillFormModel", BillFormAp.class);
        ROOT_APS.put("BaseFormModel", BillFormAp.class);
        ROOT_APS.put("MobileBillFormModel", MobileBillFormAp.class);
        ROOT_APS.put("MobileFormModel", MobileFormAp.class);
        ROOT_APS.put("MobileListModel", MobileListAp.class);
        ROOT_ENTITIES.put("BillFormModel", BillEntity.class);
        ROOT_ENTITIES.put("MobileBillFormModel", BillEntity.class);
        ROOT_ENTITIES.put("BaseFormModel", BaseEntity.class);
        ROOT_ENTITIES.put("QueryListModel", QueryEntity.class);
    }

    protected final String modelType;
    /**
     * Fixed per instance, so repeated calls to either getter return metadata with the same id.
     */
    protected final String id = DBServiceHelper.genStringId();

    public FormTemplate(String modelType) {
        this.modelType = modelType;
    }

    @Override
    public FormMetadata getFormMetadata() {
        FormMetadata formMeta = new FormMetadata();
        formMeta.setId(id);
        formMeta.setModelType(modelType);
        formMeta.setEntityId(id);
        FormAp rootAp = newInstance(ROOT_APS.getOrDefault(modelType, FormAp.class));
        rootAp.setId(id);
        formMeta.getItems().add(rootAp);
        if ("QueryListModel".equals(modelType)) {
            ToolbarAp toolbarAp = new ToolbarAp();
            // The toolbar has the fixed id "_toolbar_" rather than a generated one, and sits under
            // the root control.
            toolbarAp.setId("_toolbar_");
            toolbarAp.setParentId(id);
            formMeta.getItems().add(toolbarAp);
        }
        return formMeta;
    }

    @Override
    public EntityMetadata getEntityMetadata() {
        EntityMetadata entityMeta = new EntityMetadata();
        entityMeta.setId(id);
        entityMeta.setModelType(modelType);
        MainEntity rootEntity = newInstance(ROOT_ENTITIES.getOrDefault(modelType, MainEntity.class));
        rootEntity.setId(id);
        rootEntity.setName(new LocaleString());
        entityMeta.getItems().add(rootEntity);
        return entityMeta;
    }

    @Override
    public Map<String, Object> serializeToMap(Object value) {
        if (value instanceof AbstractElement) {
            return MetadataSerializer.toMap((AbstractElement) value);
        }
        // Values that are not metadata elements are serialized with an empty list of known entity
        // types.
        return new DcJsonSerializer(new ArrayList<IDataEntityType>()).serializeToMap(value, null);
    }

    @Override
    public Object deserializeFromMap(Map<String, Object> map, Object option) {
        // The option argument is ignored.
        return MetadataSerializer.fromMap(map);
    }

    private static <T> T newInstance(Class<T> cls) {
        try {
            // Needs a no-argument constructor; any reflection failure is rethrown as
            // IllegalStateException.
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
