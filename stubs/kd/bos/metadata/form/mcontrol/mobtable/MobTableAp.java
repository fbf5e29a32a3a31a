// Stand-in for the platform's mobile table: its type and data source.
package kd.bos.metadata.form.mcontrol.mobtable;

import java.util.Map;
import kd.bos.metadata.form.ContainerAp;

public class MobTableAp extends ContainerAp<Object> {
    public String getMobTableType() {
        return str("MobTableType");
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getMobTableDataSource() {
        return (Map<String, Object>) props.get("MobTableDataSource");
    }
}
