// Stand-in for the platform's form operation: its type and key as the view definition names them.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    private final String type;
    private final String operateKey;

    public FormOperate(String type, String operateKey) {
        this.type = type;
        this.operateKey = operateKey;
    }

    public String getType() {
        return type;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
