package kd.bos.designer.property.alias;

/**
 * The menu items of a list (ide_listmenu) as their names joined with ";".
 */
public class ListMenuConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // Each menu item contributes only its Name entry to the alias.
        return join(value, "Name");
    }
}
