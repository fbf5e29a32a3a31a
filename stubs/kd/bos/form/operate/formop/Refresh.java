// Stand-in for the platform's refresh operation of a list.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class Refresh extends FormOperate {
    public Refresh(String type, String operateKey) {
        super(type, operateKey);
    }
}
