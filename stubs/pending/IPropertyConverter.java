// TEMPORARY placeholder for the project's property converter contract (kd.bos.designer.property.alias) until the property aliases join the build: delete this file then.
package kd.bos.designer.property.alias;

public interface IPropertyConverter {
    void setContext(Object context, String itemId);

    void setModelType(String modelType);

    Object convert(Object value);
}
