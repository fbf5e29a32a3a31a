/*
 * Shows a read-only catalogue of the registered operation types, operation business-rule types and
 * validation types. Each catalogue fills its own entry grid and sits in its own panel.
 * afterCreateNewData fills the three grids. afterBindData and changes to the "range" field both
 * pass the range value to refresh, which decides which panels are visible.
 */
package kd.bos.designer.property.opbizrule;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.operate.OperationTypes;
import kd.bos.entity.operate.bizrule.OpBizRuleType;
import kd.bos.entity.operate.bizrule.OpBizRuleTypeLoader;
import kd.bos.entity.operate.bizrule.OpBizRuleTypes;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.validation.ValidationType;
import kd.bos.metadata.entity.validation.ValidationTypeLoader;
import kd.bos.metadata.entity.validation.ValidationTypes;

public class OperationDefinitionListPlugin extends AbstractFormPlugin {

    private static final String KEY_RANGE = "range";
    private static final String RANGE_ALL = "all";
    private static final String RANGE_OPTYPE = "optype";
    private static final String RANGE_OPBIZRULE = "opbizrule";
    private static final String RANGE_VALIDATOR = "validator";

    @Override
    public void afterCreateNewData(EventObject e) {
        // 操作类型
        OperationTypes types = OperationTypeCache.loadAll();
        // All rows are created first, sized to the type count; then index i fills row i in
        // iteration order, so each type gets exactly one row.
        this.getModel().batchCreateNewEntryRow("optypeentry", types.getOpTypes().size());
        int i = 0;
        for (OperationType type : types.getOpTypes()) {
            this.getModel().setValue("op_number", type.getId(), i);
            this.getModel().setValue("op_name", type.getName(), i);
            this.getModel().setValue("op_desc", type.getDesc(), i);
            this.getModel().setValue("op_app", type.getSrcApp(), i);
            this.getModel().setValue("op_ds", type.getSrcType(), i);
            i++;
        }

        // 操作业务规则
        OpBizRuleTypes ruleTypes = OpBizRuleTypeLoader.load();
        this.getModel().batchCreateNewEntryRow("bizruleentry", ruleTypes.getRuleTypes().size());
        // The row index is reset for each grid, because every grid starts at row 0.
        i = 0;
        for (OpBizRuleType ruleType : ruleTypes.getRuleTypes()) {
            this.getModel().setValue("bizrule_number", ruleType.getId(), i);
            this.getModel().setValue("bizrule_name", ruleType.getName(), i);
            this.getModel().setValue("bizrule_desc", ruleType.getDesc(), i);
            this.getModel().setValue("bizrule_app", ruleType.getSrcApp(), i);
            this.getModel().setValue("bizrule_ds", ruleType.getSrcType(), i);
            i++;
        }

        // 校验类型
        ValidationTypes validationTypes = ValidationTypeLoader.load();
        this.getModel().batchCreateNewEntryRow("validatorentry", validationTypes.getTypes().size());
        i = 0;
        for (ValidationType validationType : validationTypes.getTypes()) {
            this.getModel().setValue("valid_number", validationType.getId(), i);
            this.getModel().setValue("valid_name", validationType.getName(), i);
            this.getModel().setValue("valid_desc", validationType.getDesc(), i);
            this.getModel().setValue("valid_app", validationType.getSrcApp(), i);
            this.getModel().setValue("valid_ds", validationType.getSrcType(), i);
            i++;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // String.valueOf turns a null range into the text "null", which reaches the default case
        // and hides every panel instead of failing in the switch.
        this.refresh(String.valueOf(this.getModel().getValue(KEY_RANGE)));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (!KEY_RANGE.equals(e.getProperty().getName())) {
            return;
        }
        // The first change-set entry's new value is taken as the selected range.
        String type = String.valueOf(e.getChangeSet()[0].getNewValue());
        this.refresh(type);
    }

    private void refresh(String type) {
        // "all" shows all three panels; "optype", "opbizrule" and "validator" each show only their
        // own panel. Any other value hides all three.
        switch (type) {
            case RANGE_ALL:
                this.showOpType(true);
                this.showOpbizrule(true);
                this.showValidator(true);
                break;
            case RANGE_OPBIZRULE:
                this.showOpType(false);
                this.showOpbizrule(true);
                this.showValidator(false);
                break;
            case RANGE_VALIDATOR:
                this.showOpType(false);
                this.showOpbizrule(false);
                this.showValidator(true);
                break;
            case RANGE_OPTYPE:
                this.showOpType(true);
                this.showOpbizrule(false);
                this.showValidator(false);
                break;
            default:
                this.showOpType(false);
                this.showOpbizrule(false);
                this.showValidator(false);
                break;
        }

    }

    /**
     * Each show helper toggles the visibility of exactly one panel key.
     */
    private void showOpType(boolean visible) {
        this.getView().setVisible(visible, "optypepanel");
    }

    private void showOpbizrule(boolean visible) {
        this.getView().setVisible(visible, "bizrulepanel");
    }

    private void showValidator(boolean visible) {
        this.getView().setVisible(visible, "validatorpanel");
    }

}
