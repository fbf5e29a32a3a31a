// Stand-in for the platform's permission dimension of an entity: control dimension and data dimension field.
package kd.bos.metadata.perm;

import kd.bos.metadata.AbstractElement;

public class PermissionDimension extends AbstractElement {
    /** The control dimension, kept under the designer's name "DimensionControl". */
    public String getDimension() {
        return str("DimensionControl");
    }

    public void setDimensionControl(String value) {
        props.put("DimensionControl", value);
    }

    public String getDataDimension() {
        return str("DataDimension");
    }

    public void setDataDimension(String value) {
        props.put("DataDimension", value);
    }

    public String getDataDimensionField() {
        return str("DataDimensionField");
    }

    public void setDataDimensionField(String value) {
        props.put("DataDimensionField", value);
    }

    public void setDimension(String value) {
        setDimensionControl(value);
    }

    public String getDataAssistDimension() {
        return str("DataAssistDimension");
    }

    public void setDataAssistDimension(String value) {
        props.put("DataAssistDimension", value);
    }

    public String getDataAssistDimensionField() {
        return str("DataAssistDimensionField");
    }

    public void setDataAssistDimensionField(String value) {
        props.put("DataAssistDimensionField", value);
    }

    /** The ids of the apps the permission is published to, as a JSON list. */
    public String getPublishApps() {
        return str("PublishApps");
    }

    public void setPublishApps(String value) {
        props.put("PublishApps", value);
    }
}
