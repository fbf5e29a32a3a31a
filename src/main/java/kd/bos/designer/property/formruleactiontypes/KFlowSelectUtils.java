package kd.bos.designer.property.formruleactiontypes;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;

/**
 * Limits the flow picker of a rule's K-flow reference to the flows of the rule's application
 * (their "bizappid"); with no application every flow is offered.
 */
public class KFlowSelectUtils {
    private KFlowSelectUtils() {
    }

    public static void init(String appId, BeforeF7SelectEvent evt) {
        if (StringUtils.isNotBlank(appId)) {
            // Appended to the event's custom filters, so filters already set there still apply
            // alongside it.
            evt.getCustomQFilters().add(new QFilter("bizappid", "=", appId));
        }
    }
}
