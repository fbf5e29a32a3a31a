// Stand-in for the platform's text field property: a String value, filtered by a text control.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp(String name) {
        super(name, String.class, "text");
    }

    @Override
    public Object createDefaultValue() {
        return "";
    }
}
