// TEMPORARY placeholder for the project's ListDesignerValidator until the property editors L to R join the build: delete this file then. It checks nothing.
package kd.bos.designer.property;

import java.util.List;
import java.util.Map;

public class ListDesignerValidator {
    public String validate(Map<String, Object> content, String propName, List<Map<String, Object>> context) {
        return null;
    }
}
