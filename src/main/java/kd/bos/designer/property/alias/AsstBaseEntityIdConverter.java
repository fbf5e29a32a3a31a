package kd.bos.designer.property.alias;

/**
 * An assistant data group id (ide_select_assitant_group) as "name(number)" of the stored group.
 */
public class AsstBaseEntityIdConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // Null stays null; an id with no stored group shows as "".
        return value == null ? null : recordName("bos_assistantdatagroup", value);
    }
}
