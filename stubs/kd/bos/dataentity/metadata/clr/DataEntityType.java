// Stand-in for the platform's entity type: a name, properties, and the Java class it maps when built from one.
package kd.bos.dataentity.metadata.clr;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DataEntityType implements IDataEntityType {
    private String name;
    private Class<?> javaClass;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DataEntityType() {
    }

    public DataEntityType(String name) {
        this.name = name;
    }

    /** The type of a Java bean class: one property for each readable bean property. */
    public static DataEntityType getDataEntityType(Class<?> cls) {
        DataEntityType type = new DataEntityType(cls.getSimpleName());
        type.javaClass = cls;
        try {
            BeanInfo info = Introspector.getBeanInfo(cls, Object.class);
            for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
                type.properties.add(new DynamicSimpleProperty(pd.getName(), pd.getPropertyType(), null));
            }
        } catch (java.beans.IntrospectionException e) {
            throw new IllegalStateException(e);
        }
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Class<?> getJavaClass() {
        return javaClass;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public IDataEntityProperty findProperty(String name) {
        return getProperty(name);
    }
}
