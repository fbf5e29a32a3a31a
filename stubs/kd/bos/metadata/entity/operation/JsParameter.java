// Stand-in for the platform's operation parameter: the script to run.
package kd.bos.metadata.entity.operation;

public class JsParameter extends OperationParameter {
    private String jsCode;

    public void setJsCode(String jsCode) {
        this.jsCode = jsCode;
    }
}
