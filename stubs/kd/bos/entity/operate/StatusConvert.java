// Stand-in for the platform's status change operation (enable, disable).
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class StatusConvert extends FormOperate {
    public StatusConvert(String type, String operateKey) {
        super(type, operateKey);
    }
}
