// Stand-in for the platform's list binder: a binder over a list of known types.
package kd.bos.dataentity.serialization;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;

public class ListDcxmlBinder extends DcBinder {
    public ListDcxmlBinder(boolean onlyDbProperty, List<IDataEntityType> types) {
        super(types);
    }
}
