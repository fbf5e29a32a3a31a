// Stand-in for the platform's operation parameter editor base: shows the saved "Parameter" on open,
// and gives the host the edited parameter through get().
package kd.bos.metadata.entity.operation;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractOpParameterPlugin<T extends AbstractOpParameter> extends AbstractFormPlugin {

    public abstract boolean check(StringBuilder sb);

    protected abstract T createNewOpParameter();

    protected abstract void returnParameter(T parameter);

    protected abstract void showParameter(T parameter);

    protected abstract IDataEntityType getDataEntityType();

    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
        Object saved = getView().getFormShowParameter().getCustomParam("Parameter");
        T parameter = saved == null ? createNewOpParameter()
                : (T) DataEntitySerializer.deSerializerFromString(SerializationUtils.toJsonString(saved),
                        (DataEntityType) getDataEntityType());
        showParameter(parameter);
    }

    /** The parameter as the user edited it. */
    public T get() {
        T parameter = createNewOpParameter();
        returnParameter(parameter);
        return parameter;
    }
}
