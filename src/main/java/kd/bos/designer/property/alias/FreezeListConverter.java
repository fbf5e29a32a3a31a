package kd.bos.designer.property.alias;

/**
 * The columns of a mobile grid, as MobileGridFieldsControlPlugin returns them ([{freezelistkey,
 * listname, isfreeze, isfreezer}]): the names of the frozen columns joined with ";".
 */
public class FreezeListConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // isfreeze may be a Boolean or the text "true"; unfrozen columns map to null.
        return join(value, ";", column -> Boolean.parseBoolean(String.valueOf(column.get("isfreeze"))) ? column.get("listname") : null);
    }
}
