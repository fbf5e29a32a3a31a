// Stand-in for the platform's base of default-value function parameter forms: the form's "ok" operation
// returns the parameter the plug-in builds to the opener and closes the form.
package kd.bos.metadata.entity.fielddefvalue;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractDefValueParamPlugIn extends AbstractFormPlugin {

    protected abstract void showParameter(String funcParameter);

    public abstract String returnParameter();

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        if ("ok".equals(((FormOperate) e.getSource()).getOperateKey())) {
            getView().returnDataToParent(returnParameter());
            getView().close();
        }
    }
}
