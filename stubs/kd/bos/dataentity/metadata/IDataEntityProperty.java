// Stand-in for the platform's entity property contract: a named property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    Class<?> getPropertyType();

    /** The caption users see, or null when none was given. */
    kd.bos.dataentity.entity.LocaleString getDisplayName();

    /** The stored column name. */
    String getAlias();

    /** The value of this property in a row, or of an object: its bean getter's result. */
    default Object getValue(Object entity) {
        if (entity instanceof kd.bos.dataentity.entity.DynamicObject) {
            return ((kd.bos.dataentity.entity.DynamicObject) entity).get(getName());
        }
        try {
            return new java.beans.PropertyDescriptor(getName(), entity.getClass(), "get" + Character.toUpperCase(getName().charAt(0))
                    + getName().substring(1), null).getReadMethod().invoke(entity);
        } catch (ReflectiveOperationException | java.beans.IntrospectionException e) {
            throw new IllegalStateException(e);
        }
    }
}
