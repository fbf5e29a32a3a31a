// Stand-in for the platform's simple property: a scalar value with a type and a default.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty implements kd.bos.dataentity.metadata.ISimpleProperty {
    private final Class<?> propertyType;
    private final Object defaultValue;

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name);
        this.propertyType = propertyType == null ? Object.class : propertyType;
        this.defaultValue = defaultValue;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    /** The column type (java.sql.Types): an Integer is an INTEGER, another number a BIGINT, anything else a VARCHAR. */
    public int getDbType() {
        if (propertyType == Integer.class) {
            return java.sql.Types.INTEGER;
        }
        return Number.class.isAssignableFrom(propertyType) ? java.sql.Types.BIGINT : java.sql.Types.VARCHAR;
    }

    @Override
    public Object createDefaultValue() {
        return defaultValue;
    }
}
