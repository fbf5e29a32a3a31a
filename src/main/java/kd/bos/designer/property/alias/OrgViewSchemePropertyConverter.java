/*
 * Turns the scheme map an editor returns into the grid's alias, or null when the value is not a
 * map or is empty.
 */
package kd.bos.designer.property.alias;

import java.util.Map;

/**
 * An org view scheme ({Name, Number}) as "name(number)".
 */
public class OrgViewSchemePropertyConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        if (!(value instanceof Map) || ((Map<?, ?>) value).isEmpty()) {
            return null;
        }
        Map<?, ?> scheme = (Map<?, ?>) value;
        // For example, {Name: Sales, Number: S01} becomes "Sales(S01)".
        return text(scheme.get("Name")) + "(" + text(scheme.get("Number")) + ")";
    }
}
