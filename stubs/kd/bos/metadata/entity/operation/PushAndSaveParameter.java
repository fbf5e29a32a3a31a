// Stand-in for the platform's push-and-save parameter: the target bill and the conversion rule.
package kd.bos.metadata.entity.operation;

public class PushAndSaveParameter extends AbstractOpParameter {
    private String targetBill;
    private String ruleId;

    public String getTargetBill() {
        return targetBill;
    }

    public String getRuleId() {
        return ruleId;
    }
}
