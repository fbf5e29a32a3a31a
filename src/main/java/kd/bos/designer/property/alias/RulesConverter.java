package kd.bos.designer.property.alias;

import kd.bos.dataentity.utils.StringUtils;

/**
 * The rules of a form, as the rule editors return them ([{Enabled, Description, PreDescription}]):
 * the descriptions of the enabled ones joined with "; ", as the rule editor's own alias; a rule
 * without a description shows its condition's description.
 */
public class RulesConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // Enabled may be Boolean or text; disabled rules map to null, and a blank Description
        // falls back to PreDescription.
        return join(value, "; ", rule -> !Boolean.parseBoolean(String.valueOf(rule.get("Enabled"))) ? null
                : StringUtils.isNotBlank(rule.get("Description")) ? rule.get("Description") : rule.get("PreDescription"));
    }
}
