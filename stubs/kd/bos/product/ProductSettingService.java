// Stand-in for the platform's product settings: the fields of a form that the context's
// "formDisVisitFields" ({form: [field, ...]}) hides at design time.
package kd.bos.product;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;

public class ProductSettingService {
    public List<String> getFormDisVisitField(String formNumber) {
        Object all = RequestContext.get().getSetting("formDisVisitFields");
        Object fields = all instanceof Map ? ((Map<?, ?>) all).get(formNumber) : null;
        List<String> names = new ArrayList<>();
        if (fields instanceof List) {
            ((List<?>) fields).forEach(f -> names.add(String.valueOf(f)));
        }
        return names;
    }
}
