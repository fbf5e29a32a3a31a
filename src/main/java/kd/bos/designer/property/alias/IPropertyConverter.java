package kd.bos.designer.property.alias;

/**
 * Turns the value a property editor returned into the short text (alias) that the designer's
 * property grid shows; created by PropertyConverterFactory from the editor's form id.
 */
public interface IPropertyConverter {

    /** The designer's context of the edited property (metadata maps) and the edited item's id. */
    void setContext(Object context, String itemId);

    void setModelType(String modelType);

    /**
     * Implementations here return null or a placeholder when the value has the wrong shape.
     */
    Object convert(Object value);
}
