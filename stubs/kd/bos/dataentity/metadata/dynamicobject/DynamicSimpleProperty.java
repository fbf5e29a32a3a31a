// Stand-in for the platform's simple property: a scalar value with a type and a default.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {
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

    /** The java.sql.Types column type of the property's Java type. */
    public int getDbType() {
        if (propertyType == Long.class) {
            return java.sql.Types.BIGINT;
        }
        return propertyType == Integer.class ? java.sql.Types.INTEGER : java.sql.Types.VARCHAR;
    }

    @Override
    public Object createDefaultValue() {
        return defaultValue;
    }
}
