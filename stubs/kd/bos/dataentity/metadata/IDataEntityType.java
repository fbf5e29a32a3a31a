// Stand-in for the platform's entity type contract: a named type with its properties.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();

    /** The primary key property: the simple property named "id", or null. */
    default ISimpleProperty getPrimaryKey() {
        IDataEntityProperty id = getProperties().get("id");
        return id instanceof ISimpleProperty ? (ISimpleProperty) id : null;
    }
}
