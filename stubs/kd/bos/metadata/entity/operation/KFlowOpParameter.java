// Stand-in for the platform's flow operation parameter: its settings as a map.
package kd.bos.metadata.entity.operation;

import java.util.HashMap;
import java.util.Map;

import kd.bos.metadata.entity.EntityMetadata;

public class KFlowOpParameter {
    private final Map<String, Object> settings = new HashMap<>();

    public void setRefId(String refId) {
        settings.put("RefId", refId);
    }

    public Map<String, Object> createEntityOperateParameter(EntityMetadata entityMetadata) {
        return new HashMap<>(settings);
    }
}
