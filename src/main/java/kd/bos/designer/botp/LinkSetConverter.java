package kd.bos.designer.botp;

import java.util.List;

import kd.bos.designer.property.alias.AbstractPropertyConverter;

/**
 * The link settings of a conversion (botp_linkset, a list of settings): their number.
 */
public class LinkSetConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // Any other value, null included, shows as null; an empty list shows as "0".
        return value instanceof List ? String.valueOf(((List<?>) value).size()) : null;
    }
}
