package kd.bos.designer.property.alias;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of org relation settings: each shown as OrgRelationPropertyConverter shows a single one,
 * joined with ",".
 */
public class OrgRelationListPropertyConverter extends OrgRelationPropertyConverter {

    @Override
    public Object convert(Object value) {
        // Null, a non-list or an empty list gives null.
        if (!(value instanceof List) || ((List<?>) value).isEmpty()) {
            return null;
        }
        // Each item is wrapped in its own one-item list so the parent converts it alone.
        return join(value, ",", item -> super.convert(new ArrayList<>(Collections.singletonList(item))));
    }
}
