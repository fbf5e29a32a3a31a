// TEMPORARY placeholder for the project's PropertyConverterFactory until the property aliases join the build: delete this file then. No converter is registered here.
package kd.bos.designer.property.alias;

public class PropertyConverterFactory {
    public static IPropertyConverter create(String formId) {
        return null;
    }
}
