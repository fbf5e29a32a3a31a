package kd.bos.designer.property.alias;

import java.util.Map;

/**
 * The number format of a print control ({Format}) as its format.
 */
public class PrintInteFormatConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // Non-map values give null; only the Format entry is shown.
        return value instanceof Map ? text(((Map<?, ?>) value).get("Format")) : null;
    }
}
