package kd.bos.designer.property.alias;

/**
 * Base of the converters that give a property value its display alias in the designer's property
 * grid. The context is what the designer hands on beside the value (the items a name is looked up in).
 */
public abstract class AbstractPropertyConverter {

    protected Object context;

    public void setContext(Object context) {
        this.context = context;
    }

    public abstract Object convert(Object value);
}
