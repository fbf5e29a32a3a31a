// Stand-in for the platform's plug-in row of a query entity: class name and whether it is on.
package kd.bos.entity.mulentities;

import kd.bos.metadata.AbstractElement;

public class QueryPlugInField extends AbstractElement {
    public String getPluginName() {
        return str("PluginName");
    }

    public void setPluginName(String value) {
        props.put("PluginName", value);
    }

    public String getPluginStatus() {
        return str("PluginStatus");
    }

    public void setPluginStatus(String value) {
        props.put("PluginStatus", value);
    }
}
