// Stand-in for the platform's basedata field: the basedata type it refers to.
package kd.bos.metadata.entity.businessfield;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BasedataField extends AbstractBasedataField implements IBasedataField {
    public String getBaseEntityId() {
        return str("BaseEntityId");
    }

    /** The names of the field's RefProps. */
    public List<String> getRuntimeRefProps() {
        List<String> names = new ArrayList<>();
        for (Object p : list("RefProps")) {
            names.add(String.valueOf(((Map<?, ?>) p).get("Name")));
        }
        return names;
    }
}
