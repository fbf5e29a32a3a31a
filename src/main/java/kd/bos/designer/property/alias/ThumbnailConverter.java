package kd.bos.designer.property.alias;

import java.util.List;

/**
 * The thumbnail settings of a picture field (a list of settings): their number.
 */
public class ThumbnailConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // The alias is a count, so two settings give "2"; non-lists give null.
        return value instanceof List ? String.valueOf(((List<?>) value).size()) : null;
    }
}
