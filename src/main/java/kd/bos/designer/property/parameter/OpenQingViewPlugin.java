/*
 * Binds an OpenQingViewParameter to the single model field "value" through the hooks of
 * AbstractOpParameterPlugin. showParameter copies the parameter's value into the model, and
 * returnParameter copies it back. check accepts every input.
 */
package kd.bos.designer.property.parameter;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.metadata.entity.operation.AbstractOpParameterPlugin;
import kd.bos.metadata.entity.operation.OpenQingViewParameter;

public class OpenQingViewPlugin extends AbstractOpParameterPlugin<OpenQingViewParameter> {

    /* (non-Javadoc)
     * @see kd.bos.metadata.entity.operation.AbstractOpParameterPlugin#check(java.lang.StringBuilder)
     */
    @Override
    public boolean check(StringBuilder sb) {
        // No validation is done, and nothing is appended to sb.
        return true;
    }

    /* (non-Javadoc)
     * @see kd.bos.metadata.entity.operation.AbstractOpParameterPlugin#createNewOpParameter()
     */
    @Override
    protected OpenQingViewParameter createNewOpParameter() {
        // A new parameter object with no value set yet.
        return new OpenQingViewParameter();
    }

    protected IDataEntityType getDataEntityType() {
        // The entity type is derived from the OpenQingViewParameter class itself.
        return DataEntityType.getDataEntityType(OpenQingViewParameter.class);
    }

    /* (non-Javadoc)
     * @see kd.bos.metadata.entity.operation.AbstractOpParameterPlugin#returnParameter(kd.bos.metadata.entity.operation.AbstractOpParameter)
     */
    @Override
    protected void returnParameter(OpenQingViewParameter parameter) {
        // The model value is cast to String, so it must be a String or null.
        parameter.setValue((String)this.getModel().getValue("value"));
    }

    /* (non-Javadoc)
     * @see kd.bos.metadata.entity.operation.AbstractOpParameterPlugin#showParameter(kd.bos.metadata.entity.operation.AbstractOpParameter)
     */
    @Override
    protected void showParameter(OpenQingViewParameter parameter) {
        // Loads the stored value into the model field that returnParameter later reads back.
        this.getModel().setValue("value", parameter.getValue());
    }

}
