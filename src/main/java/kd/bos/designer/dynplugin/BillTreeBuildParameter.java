/*
 * Carries the options used when building a field tree for a MainEntityType. These cover which
 * entities to keep, a property or a field class to match, field types forbidden at top level and
 * under reference properties, and flags for physical-only fields, text mode, primary key and
 * product-mode compatibility. Only the single-argument constructor seeds AttachmentProp into the
 * reference-property ban. isFormDisVisitField loads the form's hidden fields from
 * ProductSettingService on its first call and caches them for later calls. Getters hand out the
 * live sets, so callers that change them change this parameter.
 */
package kd.bos.designer.dynplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SingleOrgContextHelper;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;

/**
 * 单据树构造参数
 */

public class BillTreeBuildParameter {

    /**
     * 构造对象
     */
    private MainEntityType mainType = null;

    /**
     * 过滤的实体列表
     */
    private HashSet<String> selectedEntity = new HashSet<String>();

    /**
     * 过滤的属性
     */
    private IDataEntityProperty matchedProperty = null;

    /**
     * 过滤的字段类型
     */
    private Class<?> matchedClassType = null;

    /**
     * 过滤的字段类型列表
     */
    private Set<Class<?>> forbidFieldTypes = new HashSet<>(); // 禁选字段类型

    /**
     * 过滤的关联属性字段类型列表
     */
    private Set<Class<?>> forbidRefPropFieldTypes = new HashSet<>(); // 除了基础属性，不能选中的字段类型

    /**
     * 是否只是物理字段
     */
    private boolean onlyPhysicsField = true;

    /**
     * 是否将属性设置为文本类型
     */
    private boolean dynamicText = false;

    /**
     * 是否包含主键字段
     */
    private boolean includePKField = false;

    /**
     * form设计时禁访问字段
     */
    private Set<String> disVisitFields = null;

    /**
     * 兼容产品化模式，默认开启
     */
    private boolean compatibleProductMode = true;

    /**
     * 构造
     * 
     * @param mainType
     */
    public BillTreeBuildParameter(MainEntityType mainType) {
        this.mainType = mainType;
        // Only this constructor adds it; the other two leave forbidRefPropFieldTypes empty.
        this.forbidRefPropFieldTypes.add(AttachmentProp.class); // 去除附件字段
    }

    /**
     * 构造
     * 
     * @param mainType
     */
    public BillTreeBuildParameter(MainEntityType mainType, HashSet<String> selectedEntity,
            IDataEntityProperty matchedProperty) {
        this.mainType = mainType;
        // A null argument leaves the set empty. Entries are copied in, so later edits to the
        // caller's set have no effect here.
        if (selectedEntity != null) {
            this.selectedEntity.addAll(selectedEntity);
        }
        // This constructor matches by property and leaves matchedClassType null.
        this.matchedProperty = matchedProperty;
    }


    /**
     * 构造
     * 
     * @param mainType
     */
    public BillTreeBuildParameter(MainEntityType mainType, HashSet<String> selectedEntity,
            Class<?> matchedClassType) {
        this.mainType = mainType;
        if (selectedEntity != null) {
            this.selectedEntity.addAll(selectedEntity);
        }

        // This constructor matches by class and leaves matchedProperty null.
        this.matchedClassType = matchedClassType;
    }

    public MainEntityType getMainType() {
        return this.mainType;
    }

    /**
     * Does not reset the hidden-field cache, so a type set after the first isFormDisVisitField
     * call is never queried.
     */
    public void setMainType(MainEntityType mainType) {
        this.mainType = mainType;
    }

    /**
     * Returns the internal set itself, not a copy.
     */
    public HashSet<String> getSelectedEntity() {
        return this.selectedEntity;
    }
    
    public IDataEntityProperty getMatchedProperty() {
        return this.matchedProperty;
    }

    public void setMatchedProperty(IDataEntityProperty matchedProperty) {
        this.matchedProperty = matchedProperty;
    }

    public Class<?> getMatchedClassType() {
        return this.matchedClassType;
    }

    public void setMatchedClassType(Class<?> matchedClassType) {
        this.matchedClassType = matchedClassType;
    }

    public boolean isOnlyPhysicsField() {
        return this.onlyPhysicsField;
    }

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        this.onlyPhysicsField = onlyPhysicsField;
    }

    public boolean isDynamicText() {
        return this.dynamicText;
    }

    public void setDynamicText(boolean dynamicText) {
        this.dynamicText = dynamicText;
    }

    public boolean isIncludePKField() {
        return this.includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public boolean isCompatibleProductMode() {
        return compatibleProductMode;
    }

    /**
     * Turning the mode back on reuses any hidden fields loaded earlier.
     */
    public void setCompatibleProductMode(boolean compatibleProductMode) {
        this.compatibleProductMode = compatibleProductMode;
    }

    /**
     * With compatibility mode off, the method returns false before any service call. Otherwise it
     * returns true when the property name is in the cached list or SingleOrgContextHelper asks to
     * hide it.
     */
    public boolean isFormDisVisitField(IDataEntityProperty prop) {
        if (!this.compatibleProductMode) {
            return false;
        }

        // 首次调用时加载禁访问字段
        if (this.disVisitFields == null) {
            if (mainType == null) {
                // With no main type an empty set is cached, so later calls never reach the
                // service.
                this.disVisitFields = new HashSet<>(0);
            } else {
                ProductSettingService pService =
                        (ProductSettingService) ServiceFactory.getService(ProductSettingService.class);
                // The lookup is keyed by the main entity's name.
                List<String> list = pService.getFormDisVisitField(mainType.getName());
                if (list == null) {
                    // A null result is cached as empty so the service is not asked again.
                    this.disVisitFields = new HashSet<>(0);
                } else {
                    this.disVisitFields = new HashSet<>(list);
                }
            }
        }

        // prop must be non-null, since its name is read directly.
        return this.disVisitFields.contains(prop.getName())
                || SingleOrgContextHelper.isFieldNeedHide(prop);
    }

    /**
     * 禁选的字段类型
     * 
     * @param forbidFieldTypes
     */

    public void setForbidClassType(Set<Class<?>> forbidFieldTypes) {
        // Stores the caller's set by reference; passing null makes getForbidClassTypes return
        // null.
        this.forbidFieldTypes = forbidFieldTypes;
    }

    /**
     * 获取禁选的字段类型
     */
    public Set<Class<?>> getForbidClassTypes() {
        return this.forbidFieldTypes;
    }

    /**
     * 获取关联属性下禁选的字段类型
     */
    public Set<Class<?>> getForbidRefPropFieldTypes() {
        return this.forbidRefPropFieldTypes;
    }

    public void setForbidRefPropFieldTypes(Set<Class<?>> forbidRefPropFieldTypes) {
        // Replaces the set that holds AttachmentProp, so that ban is lost unless the new set
        // includes it.
        this.forbidRefPropFieldTypes = forbidRefPropFieldTypes;
    }
}
