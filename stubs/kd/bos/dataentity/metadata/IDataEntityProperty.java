// Stand-in for the platform's entity property contract: a named property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    Class<?> getPropertyType();

    /** The caption users see, or null when none was given. */
    kd.bos.dataentity.entity.LocaleString getDisplayName();

    /** The stored column name. */
    String getAlias();

    /** The value of this property in a row. */
    default Object getValue(Object dataEntity) {
        return ((kd.bos.dataentity.entity.DynamicObject) dataEntity).get(getName());
    }
}
