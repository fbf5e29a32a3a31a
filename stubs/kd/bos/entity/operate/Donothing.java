// Stand-in for the platform's operation that does nothing but tell the plug-ins.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    public Donothing(String type, String operateKey) {
        super(type, operateKey);
    }
}
