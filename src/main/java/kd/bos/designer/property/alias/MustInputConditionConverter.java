package kd.bos.designer.property.alias;

import java.util.Map;

/**
 * A must-input condition, as PreConditionEdit returns it ({RuleDescription, RuleCondition}), as its
 * description.
 */
public class MustInputConditionConverter extends AbstractPropertyConverter {

    @Override
    public Object convert(Object value) {
        // Only the description is shown; RuleCondition is ignored, and non-maps give null.
        return value instanceof Map ? text(((Map<?, ?>) value).get("RuleDescription")) : null;
    }
}
