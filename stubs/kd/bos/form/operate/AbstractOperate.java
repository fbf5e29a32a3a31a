// Stand-in for the platform's base of operations: the key an operation runs under.
package kd.bos.form.operate;

public abstract class AbstractOperate {
    public abstract String getOperateKey();
}
