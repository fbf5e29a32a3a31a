// Stand-in for the platform's open-analysis-view operation parameter: one value.
package kd.bos.metadata.entity.operation;

public class OpenQingViewParameter extends AbstractOpParameter {
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
