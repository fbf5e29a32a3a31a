package kd.bos.designer.property.alias;

import java.util.List;

/**
 * The images of a carousel, as CarouselFigureImageEditPlugin returns them ([{Name, ImageKey}]):
 * their names joined with ";", and a single space for none, as that editor's alias.
 */
public class CarouselFigureImageConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // A non-list value or an empty list gives a single space rather than null.
        return value instanceof List && !((List<?>) value).isEmpty() ? join(value, "Name") : " ";
    }
}
