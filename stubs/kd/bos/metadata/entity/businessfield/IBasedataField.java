// Stand-in for the platform's basedata field contract of entity metadata: the referenced entity and the
// properties of it that the field carries (its RefProps' names).
package kd.bos.metadata.entity.businessfield;

import java.util.List;

public interface IBasedataField {
    String getBaseEntityId();

    List<String> getRuntimeRefProps();
}
